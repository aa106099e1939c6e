/*
 * Maps rows of the app's followed-calendars table, reached through ProviderUris.CAL_TO_FOLLOW_URI,
 * to CalendarToFollow objects and back. Reads go through the content resolver with PROJECTION,
 * whose column order the Cursor constructor depends on. Writes go through toContentValues, which
 * leaves out _id while it is -1, so the provider assigns one on insert. Objects can also travel as
 * Parcelables, and writeToParcel and the Parcel constructor must keep the same field order. An id
 * of -1 marks an object that has not been stored, and equality and hashing use only that id.
 */
package com.garvidex.garvidex.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;

import com.garvidex.garvidex.database.ProviderUris;

import java.util.LinkedList;
import java.util.List;

/**
 * Hold the Calendar's data that must be followed in Calendar events
 *
 */
public final class CalendarToFollow implements Parcelable {

    /**
     * Required by Parcelable; each object is rebuilt through the private Parcel constructor.
     */
    public static final Creator<CalendarToFollow> CREATOR = new Creator<CalendarToFollow>() {
        @Override
        public CalendarToFollow createFromParcel(final Parcel source) {
            return new CalendarToFollow(source);
        }

        @Override
        public CalendarToFollow[] newArray(final int count) {
            return new CalendarToFollow[count];
        }
    };
    /**
     * Order matches the indexes 0 to 5 read by the Cursor constructor.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "_id_cal_da_seguire",
            "visibile",
            "name",
            "type",
            "account_name"
    };

    /**
     * Stays -1 until insert stores the provider-assigned id.
     */
    public long id;
    /**
     * Kept as text in the same _id_cal_da_seguire column that CalendarEvent.loadFromCalendars uses
     * as its CALENDAR_ID filter.
     */
    public String calendarId;
    public boolean visible;
    public String name;
    /**
     * Null after the default constructor, but toContentValues and writeToParcel call ordinal(), so
     * set it before storing or parcelling.
     */
    public CalendarType type;
    public String accountName;

    public CalendarToFollow() {
        id = -1L;
        calendarId = String.valueOf(-1L);
        visible = false;
        name = "";
        type = null;
        accountName = "";
    }

    public CalendarToFollow(final Cursor c) {
        id = c.getLong(0);
        calendarId = c.getString(1);
        visible = c.getInt(2) == 1;
        name = c.getString(3);
        // Stored 0 maps to ANDROID_CALENDAR, and any other value maps to OFFICE365_CALENDAR.
        type = c.getInt(4) == 0 ? CalendarType.ANDROID_CALENDAR : CalendarType.OFFICE365_CALENDAR;
        accountName = c.getString(5);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private CalendarToFollow(final Parcel source) {
        id = source.readLong();
        calendarId = source.readString();
        visible = source.readInt() != 0;
        name = source.readString();
        type = source.readInt() == 0 ? CalendarType.ANDROID_CALENDAR : CalendarType.OFFICE365_CALENDAR;
        accountName = source.readString();
    }

    private static ContentValues toContentValues(CalendarToFollow ct2f) {
        ContentValues args = new ContentValues(6);
        // Left out while -1, so an insert gets a new id; on update the known id is written back
        // unchanged.
        if(ct2f.id != -1L) {
            args.put("_id", ct2f.id);
        }
        args.put("_id_cal_da_seguire", ct2f.calendarId);
        args.put("visibile", ct2f.visible);
        args.put("name", ct2f.name);
        // Stores the enum ordinal, so reordering CalendarType would reinterpret existing rows.
        args.put("type", ct2f.type.ordinal());
        args.put("account_name", ct2f.accountName);
        return args;
    }

    /**
     * Delete a CalendarToFollow by id.
     *
     * @param cr
     *         ContentResolver used to call the ContentProvider
     * @param calId
     *         Id of the Calendar to delete
     *
     * @return true if exactly one row was deleted
     */
    public static boolean deleteById(ContentResolver cr, long calId) {

        // An unsaved object cannot match a row, so no delete is attempted.
        if(calId == -1L) {
            return false;
        }

        // The id is carried in the URI, so no selection is needed; the result is true only for
        // exactly one deleted row.
        return (cr.delete(buildUri(calId), "", null) == 1);

    }

    /**
     * Delete all the rows ({@link CalendarToFollow} having the type = <I>OFFICE365_CALENDAR</I>
     *
     * @param cr
     *          The Content Resolver
     */
    public static void deleteOffice365Calendars(ContentResolver cr) {

        @SuppressWarnings("SpellCheckingInspection")
        String selection = "type=" + CalendarType.OFFICE365_CALENDAR.ordinal();
        cr.delete(getContentUri(), selection, null);

    }

    public static List<CalendarToFollow> getByType(ContentResolver cr, CalendarType type) {


        // Any other type, including null, falls through to the OFFICE365_CALENDAR query.
        if(type == CalendarType.ANDROID_CALENDAR) {

            @SuppressWarnings("SpellCheckingInspection")
            String selection = "type=" + CalendarType.ANDROID_CALENDAR.ordinal();
            return queryList(cr, selection);
        }

        @SuppressWarnings("SpellCheckingInspection")
        String selection = "type=" + CalendarType.OFFICE365_CALENDAR.ordinal();
        return queryList(cr, selection);

    }

    /**
     * Query the Content Provider based on a specified _ID.
     *
     * @param cr
     *            ContentResolver used to query the ContentProvider.
     *
     * @param calendarId
     *            The _Id of the CalendarToFollow to retrieve.
     *
     * @return The Calendar or {@code null} if it doesn't exist
     *
     */
    public static CalendarToFollow getById(final ContentResolver cr, final long calendarId) {

        final Cursor c = cr.query(buildUri(calendarId), CalendarToFollow.PROJECTION, null, null, null);

        if(c == null) {
            return null;
        }

        try {
            // Only the first row is used, and an empty result gives null. The finally block closes
            // the cursor even if construction throws.
            return (c.moveToFirst() ? new CalendarToFollow(c) : null);
        } finally {
            c.close();
        }

    }

    public static CalendarToFollow getByCalendarId(final ContentResolver cr, final String calendarId) {

        // A null id returns null without querying.
        if(calendarId == null) {
            return null;
        }

        @SuppressWarnings("SpellCheckingInspection")
        final String selection = "_id_cal_da_seguire=?";

        final Cursor c = cr.query(getContentUri(), PROJECTION, selection, new String[] {calendarId}, null);

        if(c == null) {
            return null;
        }

        try {
            return (c.moveToFirst() ? new CalendarToFollow(c) : null);
        } finally {
            c.close();
        }
    }

    /**
     * Never returns null: a missing cursor or no matching rows gives an empty list.
     */
    public static List<CalendarToFollow> queryList(ContentResolver cr, String selection, String ...args) {

        final Cursor c = cr.query(getContentUri(), PROJECTION, selection, args, null);

        final List<CalendarToFollow> calendars = new LinkedList<>();

        if(c == null) {
            return calendars;
        }

        try {
            // False on an empty cursor, so the do-while body only runs when a row exists.
            if(c.moveToFirst()) {

                do {

                    CalendarToFollow ct2f = new CalendarToFollow(c);
                    calendars.add(ct2f);


                } while(c.moveToNext());

            }
        } finally {
            c.close();
        }

        return calendars;

    }

    public static CursorLoader createCursorLoader(final Context context) {

        final String sortOrder = "_id DESC";
        // Newest rows first, assuming ids grow with each insert.
        return new CursorLoader(context, getContentUri(), PROJECTION, null, null, sortOrder);

    }

    private static long parseId(Uri uri) {
        return ContentUris.parseId(uri);
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static Uri getContentUri() {
        return ProviderUris.CAL_TO_FOLLOW_URI;
    }

    private static Uri buildUri(long id) {
        return ContentUris.withAppendedId(getContentUri(), id);
    }

    public static CalendarToFollow insert(ContentResolver cr, CalendarToFollow ct2f) {

        final ContentValues args = toContentValues(ct2f);

        final Uri uri = cr.insert(getContentUri(), args);

        // The provider reports a duplicate key by returning a URI whose text is exactly
        // "SQLiteConstraintException"; here it becomes an exception.
        if(uri.toString().equals("SQLiteConstraintException")) {
            throw new SQLiteConstraintException("Existing key");
        }

        // The id comes from the last path segment of the returned URI, and the same object is
        // updated and returned.
        ct2f.id = parseId(uri);

        return ct2f;

    }

    public static boolean update(ContentResolver cr, CalendarToFollow ct2f) {

        // An unsaved object has no row to update.
        if(ct2f.id == -1L)
            return false;

        final ContentValues args = toContentValues(ct2f);

        // True only when exactly one row changed.
        return cr.update(buildUri(ct2f.id), args, null, null) == 1L;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeLong(id);
        out.writeString(calendarId);
        out.writeInt(visible ? 1 : 0);
        out.writeString(name);
        // The ordinal is read back by the Parcel constructor as 0 or not 0.
        out.writeInt(type.ordinal());
        out.writeString(accountName);

    }

    @Override
    public boolean equals(@Nullable Object o) {

        if(this == o) return true;

        // The class is final, so instanceof works the same as an exact class check.
        if(!(o instanceof CalendarToFollow)) return false;

        CalendarToFollow that = (CalendarToFollow) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {

        // Folds the 64-bit id into an int, matching what Long.hashCode computes.
        return (int) (id ^ (id >>> 32));

    }

    @Override
    public String toString() {

        return "CalendarToFollow{" +
                       "id=" + id +
                       ", calendarId='" + calendarId + '\'' +
                       ", visible=" + visible +
                       ", name='" + name + '\'' +
                       ", type=" + type +
                       ", accountName='" + accountName + '\'' +
                       '}';

    }


    //<editor-fold defaultstate="collapsed" desc="CalendarType">

    public enum CalendarType {
        /**
         * Enum order is part of the stored data: ANDROID_CALENDAR is 0 and OFFICE365_CALENDAR is
         * 1.
         */
        ANDROID_CALENDAR,
        OFFICE365_CALENDAR
    }
    //</editor-fold>


}
