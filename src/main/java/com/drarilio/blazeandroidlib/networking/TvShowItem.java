/*
 * Holds one TV show's listing as public fields and derives from them an absolute image address,
 * start and end times for each weekday, and whether the show is on air now. isNow asks APIFactory
 * for the current weekday and fetches that day's start and end through getStartForDay and
 * getEndForDay. Both of those parse the raw strings with parseDate. compareTo orders shows by
 * position, so sorting a list of them gives ascending position order.
 */
package com.drarilio.blazeandroidlib.networking;

import android.support.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TvShowItem implements Comparable {
    
    public String id;
    public String thumbnail_url;
    public String show_name;
    public String description;
    public String schedule_text;
    public String jw_playlist_id;
    public String jw_free_feed_url;
    public String jw_premium_feed_url;
    public Date updated;
    public String status;
    /**
     * Sort key read by compareTo; lower values sort first.
     */
    public int position;

    /**
     * Each weekday has a start and end string whose first 8 characters must read as "hh:mm a",
     * such as "07:30 PM"; a null string means no time for that day.
     */
    public String monday_start;
    public String monday_end;

    public String tuesday_start;
    public String tuesday_end;

    public String wednesday_start;
    public String wednesday_end;

    public String thursday_start;
    public String thursday_end;

    public String friday_start;
    public String friday_end;

    public String saturday_start;
    public String saturday_end;

    public String sunday_start;
    public String sunday_end;

    public String imageURL() {
        // An empty string comes back for a null or empty thumbnail. A value starting with "http"
        // (which also covers https) is returned unchanged. Anything else gets the fixed site host
        // in front, so "/img/a.jpg" becomes an absolute address on that host.
        return thumbnail_url == null || thumbnail_url.isEmpty() ? "" :
                (thumbnail_url.startsWith("http") ? thumbnail_url :
                    "http://www.newsportal.example" + thumbnail_url
                );
    }

    /**
     * Picks the start string for the given weekday and parses it. Any unmatched value falls back
     * to Monday. The result is null when that string is null or does not parse.
     */
    public Date getStartForDay(APIFactory.ApiDayOfWeek dayOfWeek) {
        Date date;
        switch (dayOfWeek) {
            case MONDAY:    date = parseDate(monday_start);     break;
            case TUESDAY:   date = parseDate(tuesday_start);    break;
            case WEDNESDAY: date = parseDate(wednesday_start);  break;
            case THURSDAY:  date = parseDate(thursday_start);   break;
            case FRIDAY:    date = parseDate(friday_start);     break;
            case SATURDAY:  date = parseDate(saturday_start);   break;
            case SUNDAY:    date = parseDate(sunday_start);     break;
            default:        date = parseDate(monday_start);     break;
        }
        return date;
    }

    /**
     * Mirrors getStartForDay using the end strings, including the Monday fallback and a null
     * result for a missing or unparseable time.
     */
    public Date getEndForDay(APIFactory.ApiDayOfWeek dayOfWeek) {
        Date date;
        switch (dayOfWeek) {
            case MONDAY:    date = parseDate(monday_end);       break;
            case TUESDAY:   date = parseDate(tuesday_end);      break;
            case WEDNESDAY: date = parseDate(wednesday_end);    break;
            case THURSDAY:  date = parseDate(thursday_end);     break;
            case FRIDAY:    date = parseDate(friday_end);       break;
            case SATURDAY:  date = parseDate(saturday_end);     break;
            case SUNDAY:    date = parseDate(sunday_end);       break;
            default:        date = parseDate(monday_end);       break;
        }
        return date;
    }

    /**
     * Compares only minutes since midnight, with the current time taken in New York. A show whose
     * end is at or before its start runs past midnight, so 11:00 PM to 12:00 AM is current at
     * 11:30 PM.
     */
    public boolean isNow() {
        // The start and end are both looked up for the one weekday that APIFactory reports.
        APIFactory.ApiDayOfWeek apiDay = APIFactory.getDayOfWeek();
        Date startDate = getStartForDay(apiDay);
        Date endDate = getEndForDay(apiDay);

        boolean now = false;
        // A missing start or end on that day leaves the result false.
        if (startDate != null && endDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("America/New_York"));
            calendar.setTimeInMillis(System.currentTimeMillis());

            // Minutes since midnight, so 19:30 gives 19*60+30 = 1170.
            int timeNow = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            // Show times are read in the default time zone, as they were parsed
            Calendar showCalendar = Calendar.getInstance();
            showCalendar.setTime(startDate);
            int timeStart = showCalendar.get(Calendar.HOUR_OF_DAY) * 60 + showCalendar.get(Calendar.MINUTE);
            showCalendar.setTime(endDate);
            int timeEnd = showCalendar.get(Calendar.HOUR_OF_DAY) * 60 + showCalendar.get(Calendar.MINUTE);

            // Equal start and end also take this branch, so a show whose start and end are the
            // same minute counts as current all day.
            if (timeEnd <= timeStart) {
                now = (timeNow >= timeStart) || (timeNow < timeEnd);
            } else {
                // Start is inclusive and end exclusive, so 1170 to 1230 matches 1170 through 1229.
                now = (timeNow >= timeStart) && (timeNow < timeEnd);
            }
        }
        return now;
    }

    /**
     * Only the first 8 characters are parsed, as "hh:mm a". For example, "07:30 PM ..." gives
     * 19:30 on 1 Jan 1970 in the default zone, with the English AM and PM whatever the device
     * language. A string shorter than 8 characters throws
     * StringIndexOutOfBoundsException, which is not caught. A parse failure returns null.
     */
    private Date parseDate(String timeString) {
        if (timeString != null) {
            timeString = timeString.substring(0,8);
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            try {
                return sdf.parse(timeString);
            } catch (ParseException e) {
            }
        }
        return null;
    }


    @Override
    public int compareTo(@NonNull Object otherObject) {
        // Comparable is used raw, so anything other than a TvShowItem throws ClassCastException
        // here.
        TvShowItem other = (TvShowItem)otherObject;
        // Equal positions give 0, so ties keep their relative order under a stable sort such as
        // Collections.sort.
        return (position < other.position ? -1 : (position > other.position ? 1 : 0));
    }
}
