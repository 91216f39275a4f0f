/*
 * Parses a bare schedule map, from hour labels such as "3PM" to show titles, into shows with
 * 24-hour start and end hours. parseResponse must run first, because convertToFull and
 * getCurrentShow read parsedShows, which stays null until a non-null map is parsed. Each show ends
 * when the next entry starts, and the last runs two hours, capped at 24. convertToFull turns the
 * result into RadioShowItems with "HH:00 ET" times on the fields for the given day, and
 * getCurrentShow matches the current New York hour directly.
 */
package com.drarilio.blazeandroidlib.networking;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SimpleRadioShowSchedule {

    /**
     * Keys are an hour followed by a two-letter AM/PM suffix, and values are show titles.
     */
    public Map<String, String> shows;

    public class Show {
        public String title;
        public int startHour;
        public int endHour;
    }

    public ArrayList<Show> parsedShows;

    public void parseResponse() {
        if (shows != null) {
            // parse the mess that is the response format
            parsedShows = new ArrayList<>();
            for (Map.Entry<String, String> entry : shows.entrySet()) {
                String time = entry.getKey();

                // The last two characters are the suffix and the rest is the hour, so "10AM"
                // splits into "10" and "AM". A key shorter than two characters or a non-numeric
                // hour throws.
                String hourPart = time.substring(0, time.length() - 2);
                String ampmPart = time.substring(time.length() - 2);

                int hour = Integer.parseInt(hourPart);
                // "3PM" becomes 15, "12PM" stays 12, and "12AM" becomes 0. A suffix other than AM
                // or PM leaves the hour unchanged.
                if ("PM".equals(ampmPart) && hour != 12) {
                    hour += 12;
                }
                if ("AM".equals(ampmPart) && hour == 12) {
                    hour = 0;
                }

                Show show = new Show();
                show.title = entry.getValue();
                show.startHour = hour;
                parsedShows.add(show);
            }

            // fill in end times
            for (int i=0; i < parsedShows.size(); i++) {
                Show show = parsedShows.get(i);
                if (i+1 < parsedShows.size()) {
                    Show next = parsedShows.get(i+1);
                    show.endHour = next.startHour;
                } else {
                    show.endHour = show.startHour + 2;
                }
                // if past midnight, use 24 as end time so it does not loop back to top of the list
                if (show.endHour > 24) {
                    show.endHour = 24;
                }
            }
        }
    }

    /**
     * Saturday and Sunday fill their own fields, and every other day, NONE included, fills the
     * Monday fields that RadioShowSchedule routes to weekdays.
     */
    public List<RadioShowItem> convertToFull(APIFactory.ApiDayOfWeek day) {

        List<RadioShowItem> items = new ArrayList<>();

        for (Show show : parsedShows) {
            RadioShowItem item = new RadioShowItem();
            String start = show.startHour + ":00 ET";
            // Zero-pads single-digit hours, so 9 gives "09:00 ET". An end of 24 gives "24:00 ET",
            // which lenient parsing reads as midnight, so RadioShowItem.isNow treats that show as
            // running until midnight.
            if (show.startHour < 10) {
                start = "0" + start;
            }
            String end = show.endHour + ":00 ET";
            if (show.endHour < 10) {
                end = "0" + end;
            }
            if (day == APIFactory.ApiDayOfWeek.SATURDAY) {
                item.saturday_start_time = start;
                item.saturday_end_time = end;
            } else if (day == APIFactory.ApiDayOfWeek.SUNDAY) {
                item.sunday_start_time = start;
                item.sunday_end_time = end;
            } else {
                item.monday_start_time = start;
                item.monday_end_time = end;
            }
            item.show_name = show.title;
            // Marked live only, so isOnDemand is false and these shows never enter the on-demand
            // list.
            item.show_type = RadioShowItem.SHOW_TYPE_LIVE;
            item.hero_image_url = getShowImage(show.title);

            items.add(item);
        }
        return items;
    }

    public Show getCurrentShow() {
        Calendar cal = Calendar.getInstance();
        // Reads the hour in New York time, matching the ET hours parsed above. The start is
        // inclusive and the end exclusive, so a 24 end covers up to midnight.
        cal.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);

        for (Show item : parsedShows) {
            if (nowHour >= item.startHour && nowHour < item.endHour) {
                return item;
            }
        }
        return null;
    }

    /**
     * The first matching title prefix wins. An unknown title falls back to a bundled asset, whose
     * file: URL RadioShowItem.imageURL passes through unchanged, and a null title throws.
     */
    public static String getShowImage(String title) {
        final String BASE = "http://www.publisher.example";
        String url;
        if (title.startsWith("The Morning Blaze")) {
            url = BASE + "/wp-content/uploads/2015/04/Doc-Thompson-16x9-500x300.jpg";
        } else if (title.startsWith("America Now with Buck Sexton")) {
            url = BASE + "/wp-content/uploads/2015/04/buck-thumb-3.jpg";
        } else if (title.startsWith("The Glenn Beck Radio Program")) {
            url = BASE + "/wp-content/uploads/2017/10/gb_radio_blaze-radio_small1.jpg";
        } else if (title.startsWith("Pat Gray Unleashed")) {
            url = BASE + "/wp-content/uploads/2017/08/PGU_500x300_NO-LOGO.jpg";
        } else if (title.startsWith("The Conservative Cartel")) {
            url = BASE + "/wp-content/uploads/2018/01/thecartel_matt-chris2_1158x650-1-500x300.jpg";
        } else if (title.startsWith("The Yaron Brook Show")) {
            url = BASE + "/wp-content/uploads/2017/06/yaron-brook-small.jpg";
        } else if (title.startsWith("The Weekend with Joe Pags")) {
            url = BASE + "/wp-content/uploads/2015/04/thumb_0014_pags.jpg";
        } else if (title.startsWith("Wallbuilders with David Barton")) {
            url = BASE + "/wp-content/uploads/2015/04/rickgreen.jpg";
        } else if (title.startsWith("Handel on the Law")) {
            url = BASE + "/wp-content/uploads/2015/04/handel-thumb.jpg";
        } else if (title.startsWith("The Jacki Daily Show")) {
            url = BASE + "/wp-content/uploads/2015/04/thumb_0011_jacki.jpg";
        } else if (title.startsWith("Gun Talk")) {
            url = BASE + "/wp-content/uploads/2015/04/gresham-thumb.jpg";
        } else if (title.startsWith("Hollywood 360")) {
            url = BASE + "/wp-content/uploads/2015/04/thumb_hollywood-360.jpg";
        } else {
             url = "file:///android_asset/schedule3.png";
        }
        return url;
    }
}
