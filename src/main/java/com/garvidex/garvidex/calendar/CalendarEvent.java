/*
 * Loads events from the Android Calendar provider into plain objects and filters them for the
 * calendars the app follows. loadFromCalendars walks a cursor of followed-calendar rows and runs
 * one Events query per row with PROJECTION. It builds an event from each result row through the
 * Cursor constructor and keeps those that are not deleted, not ended and not left out by
 * isExcludedByRules. The Cursor constructor reads by fixed index, so PROJECTION and that
 * constructor must change together. Equality and hashing use only the event id.
 */
package com.garvidex.garvidex.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.garvidex.garvidex.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Represents a Calendar Event.
 *
 */
public class CalendarEvent {

    // Columns read by the Cursor constructor, with their index
    public static final String[] PROJECTION = new String[] {
            CalendarContract.Events._ID,                    // 0
            CalendarContract.Events.TITLE,                  // 1
            CalendarContract.Events.DTEND,                  // 2
            CalendarContract.Events.DTSTART,                // 3
            CalendarContract.Events.ALL_DAY,                // 4
            CalendarContract.Events.CALENDAR_ID,            // 5
            CalendarContract.Events.LAST_DATE,              // 6
            CalendarContract.Events.DELETED,                // 7
            CalendarContract.Events.RRULE,                  // 8
            CalendarContract.Events.RDATE,                  // 9
            CalendarContract.Events.EXRULE,                 // 10
            CalendarContract.Events.EXDATE,                 // 11
            CalendarContract.Events.DURATION,               // 12
            CalendarContract.Events.AVAILABILITY,           // 13
            CalendarContract.Events.STATUS,                 // 14
            CalendarContract.Events.EVENT_LOCATION,         // 15
            CalendarContract.Events.EVENT_TIMEZONE          // 16
    };
    /**
     * Raw AVAILABILITY value, stored as the provider returns it.
     */
    public int availability;
    public long id;
    public String title;
    public long dtEnd;
    public long dtStart;
    /**
     * True only when the column holds exactly 1.
     */
    public boolean allDay;
    public long calendarId;
    /**
     * loadFromCalendars treats a value of 0 or less as unset and then falls back to rrule and
     * dtEnd.
     */
    public long lastDate;
    public boolean deleted;
    /**
     * A null rule marks a non-recurring event for the ended check in loadFromCalendars.
     */
    public String rrule;
    public String rdate;
    public String exrule;
    public String exdate;
    public String duration;
    public String eventLocation;

    public String eventTimezone;

    /**
     * Leaves every field at its Java default: 0, false or null.
     */
    public CalendarEvent() {
    }

    /**
     * The cursor must already be on a row, and its columns must be in PROJECTION order.
     */
    public CalendarEvent(Cursor data) {

        this.id = data.getLong(0);
        this.title = data.getString(1);
        this.dtEnd = data.getLong(2);
        this.dtStart = data.getLong(3);
        this.allDay = data.getInt(4) == 1;
        this.calendarId = data.getLong(5);
        this.lastDate = data.getLong(6);
        this.deleted = data.getInt(7) == 1;
        this.rrule = data.getString(8);
        this.rdate = data.getString(9);
        this.exrule = data.getString(10);
        this.exdate = data.getString(11);
        this.duration = data.getString(12);
        this.availability = data.getInt(13);
        data.getInt(14); // event status, read but not stored
        this.eventLocation = data.getString(15);
        this.eventTimezone = data.getString(16);

    }

    /**
     * The events of the followed calendars (a cursor over tbCalDaSeguire rows) that are not
     * deleted and have not ended. Null when there is no cursor (no calendar permission).
     */
    public static ArrayList<CalendarEvent> loadFromCalendars(Context context, Cursor calendarsToFollow) {
        // Returns null rather than an empty list, so callers can tell a missing cursor apart from
        // no events.
        if (calendarsToFollow == null) {
            return null;
        }
        ArrayList<CalendarEvent> events = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Looked up by name because the followed-calendar cursor has its own column layout.
        int column = calendarsToFollow.getColumnIndex("_id_cal_da_seguire");
        // Rewinds first, so every row is visited even if the caller has already moved the cursor.
        calendarsToFollow.moveToPosition(-1);
        while (calendarsToFollow.moveToNext()) {
            // One query per followed calendar, bound to that calendar's id as the selection
            // argument.
            Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, PROJECTION,
                    CalendarContract.Events.CALENDAR_ID + "=?", new String[]{calendarsToFollow.getString(column)}, null);
            // A calendar whose query yields no cursor is skipped, and the others are still read.
            if (c == null) {
                continue;
            }
            while (c.moveToNext()) {
                CalendarEvent event = new CalendarEvent(c);
                // With now = 1000: lastDate 900 means ended. With lastDate 0, no rrule and dtEnd
                // 900 it is also ended. With lastDate 0 and any rrule it counts as running, since
                // a recurring event may still have future instances.
                boolean ended = event.lastDate > 0 ? event.lastDate < now
                        : event.rrule == null && event.dtEnd > 0 && event.dtEnd < now;
                if (!event.deleted && !ended && !isExcludedByRules(context, event.title, event.allDay)) {
                    events.add(event);
                }
            }
            // Only the per-calendar cursor is closed here; calendarsToFollow stays open for its
            // caller.
            c.close();
        }
        return events;
    }

    /**
     * Whether the eligible-events rules leave the event out: the all-day rule, the exclude words,
     * or the include words that the title lacks. Words are comma-separated and matched without
     * regard to case.
     */
    public static boolean isExcludedByRules(Context context, String title, boolean allDay) {
        // The all-day rule is checked first and settles the result on its own.
        if (allDay && AppPreferences.isOptionA37f(context)) {
            return true;
        }
        // A null title matches as empty text. Locale.ROOT keeps the lowercasing the same whatever
        // the device language is.
        String text = title == null ? "" : title.toLowerCase(Locale.ROOT);
        if (AppPreferences.isOptionB01(context) && containsAnyWord(text, AppPreferences.getExcludeMode(context))) {
            return true;
        }
        // When the include option is on and no include word appears, the event is left out. An
        // empty include list therefore leaves out every event.
        return AppPreferences.isOptionA147(context) && !containsAnyWord(text, AppPreferences.getDndIncludeText(context));
    }

    /**
     * Matches substrings, not whole words. For example, " Gym, ,Work" yields "gym", "" and "work";
     * the empty entry is skipped, and the title "homework" matches "work".
     */
    private static boolean containsAnyWord(String text, String words) {
        for (String word : words.toLowerCase(Locale.ROOT).split(",")) {
            if (!word.trim().isEmpty() && text.contains(word.trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {

        if(this == o) return true;

        // Uses an exact class check, so a subclass instance never equals a CalendarEvent.
        if(o == null || CalendarEvent.class != o.getClass()) return false;

        CalendarEvent ce = (CalendarEvent) o;

        return id == ce.id;

    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares.
        return Objects.hash(id);
    }
}
