package com.garvidex.garvidex.iCalendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The calendar display settings kept in one preferences file: the time zone that event times
 * are shown in (the device's own unless a home time zone is saved there) and the formatting of
 * a time range in that zone.
 */
public class CalendarPreferences {

    static final String KEY_HOME_TIME_ZONE = "home_time_zone";

    private final String preferencesName;

    public CalendarPreferences(String preferencesName) {
        this.preferencesName = preferencesName;
    }

    /**
     * The id of the time zone to show event times in. The setting is read at once, so the
     * callback (to run again once a late value arrives) is never needed.
     */
    public String fetchCalendarPreference(Context context, Runnable callback) {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // With no saved home time zone, the device default is read on each call, so a change of
        // device zone shows at once.
        return preferences.getString(KEY_HOME_TIME_ZONE, TimeZone.getDefault().getID());
    }

    /**
     * The range from startMillis to endMillis, formatted with the DateUtils flags in the time
     * zone of fetchCalendarPreference.
     */
    public String formatRange(Context context, long startMillis, long endMillis, int flags) {
        // The callback is null because the value is read synchronously.
        String timeZone = fetchCalendarPreference(context, null);
        // Uses a new Formatter on every call, because formatDateRange appends to it and a shared
        // one would keep earlier output.
        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()),
                startMillis, endMillis, flags, timeZone).toString();
    }
}
