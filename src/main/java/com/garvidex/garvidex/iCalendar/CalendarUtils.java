package com.garvidex.garvidex.iCalendar;

/**
 * Recurrence helpers in the RFC 5545 terms of the iCalendar package.
 */
public class CalendarUtils {

    private static final String[] WEEKDAY_NAMES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /**
     * The weekday of a 0-based index that starts on Sunday (0 = Sunday ... 6 = Saturday), as the
     * Calendar constant of that day (SUNDAY = 1 ... SATURDAY = 7).
     */
    public static int weekdayFromIndex(int index) {
        return index % 7 + 1;
    }

    /**
     * The RFC 5545 two-letter name of a Calendar weekday constant ("SU" for SUNDAY).
     */
    public static String weekdayName(int calendarDay) {
        return WEEKDAY_NAMES[(calendarDay - 1) % 7];
    }
}
