/*
 * Sorts radio shows into weekday, Saturday and Sunday lists for display and for finding what is on
 * air. addShows routes each show by the first of Monday, Saturday or Sunday that has a start time,
 * the same order getActiveDay uses. Within a list, a show with the same start replaces or yields
 * to the one already there, and on-demand shows are also collected separately. Each call ends by
 * re-sorting the day lists by start hour. getShowList maps a tab label to its list, and clear
 * empties all four before a reload.
 */
package com.drarilio.blazeandroidlib.networking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RadioShowSchedule {
    public static final String SCHEDULE_WEEKDAY = "Mon - Fri";
    public static final String SCHEDULE_SATURDAY = "Saturday";
    public static final String SCHEDULE_SUNDAY = "Sunday";
    public static final String SCHEDULE_ON_DEMAND = "On Demand";

    public List<RadioShowItem> weekdayShows = new ArrayList<>();
    public List<RadioShowItem> saturdayShows = new ArrayList<>();
    public List<RadioShowItem> sundayShows = new ArrayList<>();
    public List<RadioShowItem> onDemandShows = new ArrayList<>();

    public RadioShowSchedule() {
    }

    public void clear() {
        weekdayShows.clear();
        saturdayShows.clear();
        sundayShows.clear();
        onDemandShows.clear();
    }

    /**
     * A null or unknown label falls back to the weekday list. The list itself is returned, so
     * changes the caller makes show up in this schedule.
     */
    public List<RadioShowItem> getShowList(String schedule) {

        List<RadioShowItem> radioShows;

        if (SCHEDULE_SATURDAY.equals(schedule)) {
            radioShows = saturdayShows;
        } else if (SCHEDULE_SUNDAY.equals(schedule)) {
            radioShows = sundayShows;
        } else if (SCHEDULE_ON_DEMAND.equals(schedule)) {
            radioShows = onDemandShows;
        } else {
            radioShows = weekdayShows;
        }

        return radioShows;
    }

    public void addShows(List<RadioShowItem> shows, boolean overwrite) {

        if (shows == null) {
            // no shows
            return;
        }

        // figure out which list to store it in
        for (RadioShowItem entry : shows) {
            // A show with none of these three start times lands in no day list but can still be
            // added as on demand below.
            if (entry.getStartForDay(APIFactory.ApiDayOfWeek.MONDAY) != null) {
                addShowToList(entry, weekdayShows, overwrite);
            } else if (entry.getStartForDay(APIFactory.ApiDayOfWeek.SATURDAY) != null) {
                addShowToList(entry, saturdayShows, overwrite);
            } else if (entry.getStartForDay(APIFactory.ApiDayOfWeek.SUNDAY) != null) {
                addShowToList(entry, sundayShows, overwrite);
            }

            if(entry.isOnDemand()) {
                // Appended with no duplicate check and left unsorted, in arrival order.
                onDemandShows.add(entry);
            }
        }

        // Sorting uses RadioShowItem.compareTo, so shows are ordered by start hour only.
        Collections.sort(weekdayShows);
        Collections.sort(saturdayShows);
        Collections.sort(sundayShows);
    }

    /**
     * Two entries count as the same show when their active day and exact start Date match. The
     * existing entry is kept unless overwrite is set; then the new one replaces it, and the
     * later sort restores order.
     */
    private void addShowToList(RadioShowItem newEntry, List<RadioShowItem> list, boolean overwrite) {

        RadioShowItem matched = null;
        for (RadioShowItem item : list) {
            APIFactory.ApiDayOfWeek thisDay = item.getActiveDay();
            APIFactory.ApiDayOfWeek newDay = newEntry.getActiveDay();
            if (thisDay != newDay) {
                // not the same list
                continue;
            } else {
                // in the same list
                Date thisStartTime = item.getStartForDay(thisDay);
                // Because getActiveDay only returns a day that has a start, newEntry's start on
                // the shared day is non-null when this compareTo runs.
                if (thisStartTime != null && thisStartTime.compareTo(newEntry.getStartForDay(thisDay)) == 0) {
                    // the items have the same start time, so they're the same item
                    matched = item;
                    break;
                }
            }
        }

        if (matched == null) {
            list.add(newEntry);
        } else {
            if (overwrite) {
                // RadioShowItem does not override equals, so remove drops the exact matched
                // object.
                list.remove(matched);
                list.add(newEntry);
            }
        }
    }

    public RadioShowItem getCurrentShow() {
        List<RadioShowItem> items = weekdayShows;
        // Any day other than Saturday or Sunday searches the weekday list. The first show in
        // sorted order whose isNow is true wins, and null means nothing is on.
        APIFactory.ApiDayOfWeek dayOfWeek = APIFactory.getDayOfWeek();
        if (dayOfWeek == APIFactory.ApiDayOfWeek.SATURDAY) {
            items = saturdayShows;
        } else if (dayOfWeek == APIFactory.ApiDayOfWeek.SUNDAY) {
            items = sundayShows;
        }
        for (RadioShowItem item : items) {
            if (item.isNow()) {
                return item;
            }
        }
        return null;
    }
}
