package com.talvato.android.quinoa.lib.helpers;

import java.util.Calendar;

/**
 * The clock, and the restricted hours in which no survey notification is shown.
 */
public class TimeHelper {

    public long getCurrentTimeInMills() {
        return System.currentTimeMillis();
    }

    /**
     * The window runs from startHour up to endHour (hours of the day, 0-23); a start after the end
     * means the window runs across midnight (22 to 6 holds 23:00 and 5:59, not 6:00). -1 for
     * either hour means there is no window.
     */
    public boolean isWithinRestrictedTimeWindow(Calendar calendar, int startHour, int endHour) {
        if (startHour < 0 || endHour < 0) {
            return false;
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (startHour <= endHour) {
            return hour >= startHour && hour < endHour;
        }
        return hour >= startHour || hour < endHour;
    }
}
