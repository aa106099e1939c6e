/*
 * Holds calendars and events in an in-memory SQLite database and serves them under
 * CalendarContract.AUTHORITY, so code that queries the calendar through a ContentResolver reads
 * rows the test wrote. Tests call install(), which registers the provider and returns it, then add
 * rows with addCalendar and addEvent. The query, insert, delete and update overrides map a URI's
 * first path segment straight to a table name and pass selections and projections to SQLite as
 * given.
 */
package com.garvidex.garvidex.service;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/**
 * The system calendar provider for the tests: its calendars and events tables in memory, under
 * CalendarContract's authority.
 */
public class SystemCalendar extends ContentProvider {

    /**
     * Set in onCreate, so the add methods work only on an instance that Robolectric has created,
     * as install() returns.
     */
    private SQLiteDatabase db;

    public static SystemCalendar install() {
        // JobIntentService keeps the job scheduler of the first application it saw; each test
        // has its own application, so that cache is emptied for the sync jobs to reach this one.
        try {
            // The private static map is reached by name; if it cannot be found, the AssertionError
            // below stops the test before it runs against a stale scheduler.
            java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // create(authority) registers this provider for CalendarContract.AUTHORITY in the current
        // application's resolver.
        return Robolectric.buildContentProvider(SystemCalendar.class).create(CalendarContract.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        // create(null) opens a database held only in memory, so each installed provider starts
        // with empty tables.
        db = SQLiteDatabase.create(null);
        // Column names follow CalendarContract's; visible defaults to 1, so a calendar added with
        // just a name counts as visible.
        db.execSQL("create table calendars (_id integer primary key, visible integer default 1,"
                + " calendar_displayName text, account_name text, account_type text, ownerAccount text)");
        // With these defaults, an event added through addEvent gets deleted 0, allDay 0,
        // availability 0 and eventStatus 1 without setting them.
        db.execSQL("create table events (_id integer primary key, calendar_id integer, title text,"
                + " dtstart integer, dtend integer, allDay integer default 0, lastDate integer,"
                + " deleted integer default 0, rrule text, rdate text, exrule text, exdate text,"
                + " duration text, availability integer default 0, eventStatus integer default 1,"
                + " eventLocation text, eventTimezone text, calendar_displayName text)");
        return true;
    }

    /** Adds a calendar; the id is the new row's. */
    public long addCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        // SQLite's insert returns the new row id, or -1 if the row could not be written.
        return db.insert("calendars", null, values);
    }

    /** Adds an event of the calendar; dtend 0 leaves DTEND empty (a recurring event has DURATION). */
    public long addEvent(long calendarId, String title, long dtstart, long dtend, String rrule, String duration) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, dtstart);
        // For example, dtend 0 with an rrule and a duration stores DTSTART, RRULE and DURATION
        // only; any other dtend also goes into LAST_DATE.
        if (dtend != 0) {
            values.put(CalendarContract.Events.DTEND, dtend);
            values.put(CalendarContract.Events.LAST_DATE, dtend);
        }
        // A null rrule or duration is stored as SQL NULL.
        values.put(CalendarContract.Events.RRULE, rrule);
        values.put(CalendarContract.Events.DURATION, duration);
        // The event's timezone is the test JVM's default zone.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        return db.insert("events", null, values);
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // groupBy and having are always null.
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the new row id to the given URI; inserting row 3 through .../events returns
        // .../events/3.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }
}
