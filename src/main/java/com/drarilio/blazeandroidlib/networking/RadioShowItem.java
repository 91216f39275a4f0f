/*
 * Models one radio show whose per-day times come as strings such as "15:00 ET", each ending in a
 * zone tag. parseDate turns each string into a Date in that zone, and reading it back through a
 * Calendar converts it to the device zone. Tuesday to Friday share the Monday fields: isNow maps
 * those days to Monday. getActiveDay picks the first of Monday, Saturday and Sunday that has a
 * start time. That day drives the display time and compareTo, which RadioShowSchedule uses to sort
 * and de-duplicate shows.
 */
package com.drarilio.blazeandroidlib.networking;

import android.support.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Raw Comparable, so compareTo receives Object and casts it. Comparing with anything other than a
 * RadioShowItem throws ClassCastException.
 */
public class RadioShowItem implements Comparable {

    public static final String SHOW_TYPE_LIVE = "live";
    public static final String SHOW_TYPE_ON_DEMAND = "on_demand";
    public static final String SHOW_TYPE_LIVE_AND_ON_DEMAND = "live_and_on_demand";

    public String show_name;
    public String hero_image_url;
    public String description;
    public String monday_start_time;
    public String monday_end_time;
    public String tuesday_start_time;
    public String tuesday_end_time;
    public String wednesday_start_time;
    public String wednesday_end_time;
    public String thursday_start_time;
    public String thursday_end_time;
    public String friday_start_time;
    public String friday_end_time;
    public String saturday_start_time;
    public String saturday_end_time;
    public String sunday_start_time;
    public String sunday_end_time;
    public String show_type;
    public String channel_id;
    public String itunes_link;
    public String soundcloud_link;

    /**
     * Null or empty gives "". Values starting with http or file: pass through unchanged, and any
     * other value is treated as a site-relative path, so "/img/a.jpg" gets the site host prefixed.
     */
    public String imageURL() {
        String translatedURL;

        if (hero_image_url == null || hero_image_url.isEmpty()) {
            translatedURL = "";
        } else if (hero_image_url.startsWith("http") || hero_image_url.startsWith("file:")) {
            translatedURL = hero_image_url;
        } else {
            translatedURL = "http://www.publisher.example" + hero_image_url;
        }
        return translatedURL;
    }

    /**
     * NONE leaves the result null, the default branch falls back to Monday's fields, and a null
     * day throws NullPointerException at the switch.
     */
    public Date getStartForDay(APIFactory.ApiDayOfWeek day) {
        Date startDate = null;
        switch (day) {
            case MONDAY:
                startDate = parseDate(monday_start_time);
                break;
            case TUESDAY:
                startDate = parseDate(tuesday_start_time);
                break;
            case WEDNESDAY:
                startDate = parseDate(wednesday_start_time);
                break;
            case THURSDAY:
                startDate = parseDate(thursday_start_time);
                break;
            case FRIDAY:
                startDate = parseDate(friday_start_time);
                break;
            case SATURDAY:
                startDate = parseDate(saturday_start_time);
                break;
            case SUNDAY:
                startDate = parseDate(sunday_start_time);
                break;
            case NONE:
                break;
            default:
                startDate = parseDate(monday_start_time);
                break;
        }
        return startDate;
    }

    /**
     * Mirrors getStartForDay but reads the end-time fields.
     */
    public Date getEndForDay(APIFactory.ApiDayOfWeek day) {
        Date endDate = null;
        switch (day) {
            case MONDAY:
                endDate = parseDate(monday_end_time);
                break;
            case TUESDAY:
                endDate = parseDate(tuesday_end_time);
                break;
            case WEDNESDAY:
                endDate = parseDate(wednesday_end_time);
                break;
            case THURSDAY:
                endDate = parseDate(thursday_end_time);
                break;
            case FRIDAY:
                endDate = parseDate(friday_end_time);
                break;
            case SATURDAY:
                endDate = parseDate(saturday_end_time);
                break;
            case SUNDAY:
                endDate = parseDate(sunday_end_time);
                break;
            case NONE:
                break;
            default:
                endDate = parseDate(monday_end_time);
                break;
        }
        return endDate;
    }

    // returns true if this show is active now
    public boolean isNow() {
        APIFactory.ApiDayOfWeek day = APIFactory.getDayOfWeek();

        // Only the monday_* fields hold weekday times, so every weekday is looked up as Monday.
        if (day == APIFactory.ApiDayOfWeek.TUESDAY || day == APIFactory.ApiDayOfWeek.WEDNESDAY ||
        day == APIFactory.ApiDayOfWeek.THURSDAY || day == APIFactory.ApiDayOfWeek.FRIDAY) {
            day = APIFactory.ApiDayOfWeek.MONDAY;
        }

        Date startDate = getStartForDay(day);
        Date endDate = getEndForDay(day);

        // With no time on today's fields, such as a Sunday-only show on a Saturday, the show is
        // never current.
        if (startDate == null || endDate == null) {
            return false;
        }

        // Only hour and minute are compared, as minutes since midnight in the device zone. For
        // example, 14:30 gives 870. The end minute itself is outside the window. A "15:00 ET"
        // start on a device set to Central time gives 840. An end at or before the start runs
        // past midnight, so "22:00 ET" to "00:00 ET" is current at 23:00.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        int nowMin = cal.get(Calendar.MINUTE);
        int now = nowHour * 60 + nowMin;

        cal.setTime(startDate);
        int startHour = cal.get(Calendar.HOUR_OF_DAY);
        int startMin = cal.get(Calendar.MINUTE);
        int start = startHour * 60 + startMin;

        cal.setTime(endDate);
        int endHour = cal.get(Calendar.HOUR_OF_DAY);
        int endMin = cal.get(Calendar.MINUTE);
        int end = endHour * 60 + endMin;

        if (end <= start) {
            return (now >= start || now < end);
        }
        return (now >= start && now < end);
    }

    public boolean isOnDemand() {
        return SHOW_TYPE_ON_DEMAND.equalsIgnoreCase(show_type) || SHOW_TYPE_LIVE_AND_ON_DEMAND.equalsIgnoreCase(show_type);
    }

    /**
     * The input needs exactly one space, as in "HH:mm ZONE". "CT" selects Chicago, and any other
     * tag, "ET" included, selects New York. A wrong part count or unparsable time gives null.
     */
    private Date parseDate(String input) {
        Date parsed = null;

        if (input != null) {
            String[] parts = input.split(" ");
            if (parts.length == 2) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                if ("CT".equals(parts[1])) {
                    sdf.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
                } else {
                    sdf.setTimeZone(TimeZone.getTimeZone("America/New_York"));
                }
                try {
                    // Only hour and minute are parsed, so the Date is that clock time on the epoch
                    // day in the chosen zone; callers read back only its hour and minute.
                    parsed = sdf.parse(parts[0]);
                } catch (ParseException e) {
                    // ignore
                }
            }
        }

        return parsed;
    }

    /**
     * Only Monday, Saturday and Sunday are checked, in that order, so a show with both Monday and
     * Saturday times reports MONDAY. NONE means none of them has a start.
     */
    public APIFactory.ApiDayOfWeek getActiveDay() {
        APIFactory.ApiDayOfWeek day;
        if (getStartForDay(APIFactory.ApiDayOfWeek.MONDAY) != null) {
            day = APIFactory.ApiDayOfWeek.MONDAY;
        } else if (getStartForDay(APIFactory.ApiDayOfWeek.SATURDAY) != null) {
            day = APIFactory.ApiDayOfWeek.SATURDAY;
        } else if (getStartForDay(APIFactory.ApiDayOfWeek.SUNDAY) != null) {
            day = APIFactory.ApiDayOfWeek.SUNDAY;
        } else {
            day = APIFactory.ApiDayOfWeek.NONE;
        }
        return day;
    }

    public String getDisplayTime() {
        // A show with no active day yields NONE, whose start is null, so this returns null.
        return getDisplayTime(getStartForDay(getActiveDay()));
    }

    /**
     * Shows only the hour, in the device zone: 0 gives "12 AM", 9 gives "9 AM", 12 gives "12 PM",
     * 15 gives "3 PM". Minutes are dropped, so 14:30 also shows "2 PM".
     */
    public String getDisplayTime(Date time) {
        String displayTime;

        if (time == null) {
            displayTime = null;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour == 0) {
                displayTime = "12 AM";
            } else if (hour < 12) {
                displayTime = hour + " AM";
            } else if (hour == 12) {
                displayTime = hour + " PM";
            } else {
                displayTime = (hour - 12) + " PM";
            }
        }

        return displayTime;
    }

    /**
     * Each item's start comes from its own active day, and only the hour is compared. Shows at
     * 9:00 and 9:30 therefore tie, and Collections.sort, being stable, leaves tied shows in their
     * prior order.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        // if o.startTime < this return 1 else if o.startTime > this return -1 else return 0
        RadioShowItem other = (RadioShowItem)o;
        Date otherStart = other.getStartForDay(other.getActiveDay());
        Date thisStart = getStartForDay(getActiveDay());

        if (otherStart != null && thisStart != null) {   // sanity check
            Calendar cal = Calendar.getInstance();
            cal.setTime(otherStart);
            int otherTime = cal.get(Calendar.HOUR_OF_DAY);

            cal.setTime(thisStart);
            int thisTime = cal.get(Calendar.HOUR_OF_DAY);

            if (thisTime > otherTime) {
                return 1;
            } else if (thisTime < otherTime) {
                return -1;
            }
        }
        return 0;
    }

}
