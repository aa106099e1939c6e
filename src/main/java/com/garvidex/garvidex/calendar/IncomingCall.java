/*
 * Stores call records in the app's calls table at ProviderUris.CALLS_URI: a number, a time, a call
 * counter and an SMS-sent time, keyed by row id. getByNumber reads the first matching row through
 * PROJECTION, whose order the Cursor constructor follows. insert and update write through
 * toContentValues, and an id of -1 marks a record that has not been stored. Records can also
 * travel as Parcelables, and writeToParcel and the Parcel constructor must keep one field order.
 */
package com.garvidex.garvidex.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.garvidex.garvidex.database.ProviderUris;

/**
 * Helper class for an Incoming Call, a Number that has called the device in a specified time.
 *
 */
public final class IncomingCall implements Parcelable {

    /**
     * Order matches the indexes 0 to 4 read by the Cursor constructor.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",                      // 0
            "numero",                   // 1
            "time",                     // 2
            "contatoreChiamate",        // 3
            "invioSmsMillis",           // 4
    };

    public static final Creator<IncomingCall> CREATOR = new Creator<IncomingCall>() {
        @Override
        public IncomingCall createFromParcel(final Parcel source) {
            return new IncomingCall(source);
        }

        @Override
        public IncomingCall[] newArray(final int count) {
            return new IncomingCall[count];
        }
    };
    public int callCount;
    public String number;
    public long time;
    public long smsSentMillis;
    /**
     * Set only by the Cursor and Parcel constructors and by insert, so callers cannot point a
     * record at another row.
     */
    private long id;

    /**
     * Marks the record as not yet stored, with an empty number and zeroed counters.
     */
    public IncomingCall() {
        this.id = -1L;
        this.number = "";
        this.time =0L;
        this.callCount = 0;
        this.smsSentMillis = 0L;
    }

    private IncomingCall(final Cursor c) {
        id              = c.getLong(0);
        number          = c.getString(1);
        time            = c.getLong(2);
        callCount       = c.getInt(3);
        smsSentMillis   = c.getLong(4);
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private IncomingCall(final Parcel source) {
        id              = source.readLong();
        number          = source.readString();
        time            = source.readLong();
        callCount       = source.readInt();
        smsSentMillis   = source.readLong();
    }

    private static ContentValues toContentValues(final IncomingCall call) {
        final ContentValues args = new ContentValues(5);

        if(call.id != -1L) {
            args.put("_id", call.id); //nel caso effettuassi l'update
        }
        args.put("numero", call.number);
        args.put("time", call.time);
        args.put("contatoreChiamate", call.callCount);
        args.put("invioSmsMillis", call.smsSentMillis);

        return args;
    }

    public static IncomingCall getByNumber(final ContentResolver cr, final String number) {

        @SuppressWarnings("SpellCheckingInspection") final String selection = "numero=?";

        // String.valueOf turns a null number into the text "null", which is then matched
        // literally.
        final Cursor c = cr.query(getContentUri(), PROJECTION, selection, new String[] {String.valueOf(number)}, null);

        if(c == null) {
            return null;
        }

        try {
            // If several rows share the number, only the first one the provider returns is used.
            return (c.moveToFirst() ? new IncomingCall(c) : null);
        } finally {
            c.close();
        }

    }

    private static long parseId(Uri uri) {
        return ContentUris.parseId(uri);
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static Uri getContentUri() {
        return ProviderUris.CALLS_URI;
    }

    private static Uri buildUri(long id) {
        return ContentUris.withAppendedId(getContentUri(), id);
    }

    public static IncomingCall insert(ContentResolver cr, IncomingCall call) {

        final ContentValues args = toContentValues(call);

        final Uri uri = cr.insert(getContentUri(), args);

        // A failed insert (null URI) returns null.
        if(uri == null) {
            return null;
        }

        // The provider reports a duplicate key through this URI text, and it is turned into an
        // exception.
        if(uri.toString().equals("SQLiteConstraintException")) {
            throw new SQLiteConstraintException("Existing key");
        }

        // Stores the new row id on the same object that is returned.
        call.id = parseId(uri);

        return call;

    }

    public static boolean update(ContentResolver cr, IncomingCall call) {

        // A record that was never inserted cannot be updated.
        if(call.id == -1L)
            return false;

        final ContentValues args = toContentValues(call);

        // True only when exactly one row changed.
        return cr.update(buildUri(call.id), args, null, null) == 1L;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object obj) {

        // instanceof is also false for null, so a null argument returns false.
        if(!(obj instanceof IncomingCall)) return false;

        IncomingCall that = (IncomingCall) obj;

        return (this.id == that.id);

    }

    @Override
    public int hashCode() {

        // Combines only the id, using the usual 17 and 31 factors, to stay consistent with equals.
        int hash = 17;

        hash = 31 * hash + (int) (this.id ^ (this.id >>> 32));

        return hash;

    }

    @Override
    public String toString() {

        // The phone number is not part of this text.
        return "IncomingCall{" +
                       "id=" + id +
                       ", time=" + time +
                       ", contatoreChiamate=" + callCount +
                       ", invioSmsMillis=" + smsSentMillis +
                       '}';

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Write order must match the Parcel constructor.
        dest.writeLong(id);
        dest.writeString(number);
        dest.writeLong(time);
        dest.writeInt(callCount);
        dest.writeLong(smsSentMillis);

    }
}
