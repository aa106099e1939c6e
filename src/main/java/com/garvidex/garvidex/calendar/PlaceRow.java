/*
 * Stores Place records in the provider table at ProviderUris.PLACE_CAL_EVENT_URI, using the same
 * column names and ContentValues layout as the places table. Insert sets the new id on the passed
 * object, and lookups, updates and deletes address a single row by appending the id to that URI.
 * An id of -1 marks an unsaved object.
 */
package com.garvidex.garvidex.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import com.garvidex.garvidex.database.ProviderUris;

public final class PlaceRow extends Place {

    /**
     * Order must match the positional reads in Place(Cursor).
     */
    private static final String[] PROJECTION =
            new String[]{
                    "_id",
                    "nome",
                    "latitude",
                    "longitude",
                    "raggio",
                    "idEvento"
            };

    public PlaceRow() {
        super();
    }

    public PlaceRow(Cursor cur) {
        super(cur);
    }

    public static PlaceRow insert(ContentResolver cr, PlaceRow placeRow) {
        ContentValues values = toContentValues(placeRow);
        Uri result = cr.insert(ProviderUris.PLACE_CAL_EVENT_URI, values);
        // The provider reports a constraint violation through this special result
        if (result.toString().equals("SQLiteConstraintException")) {
            throw new SQLiteConstraintException("Existing key");
        }
        // Stores the id parsed from the returned URI on the passed object and returns that same
        // object.
        placeRow.id = idFromUri(result);
        return placeRow;
    }

    private static ContentValues toContentValues(PlaceRow placeRow) {
        ContentValues values = new ContentValues(6);
        // Leaving _id out for unsaved objects lets the provider choose it.
        if (placeRow.id != -1) {
            values.put("_id", placeRow.id);
        }
        values.put("nome", placeRow.name);
        values.put("latitude", placeRow.latitude);
        values.put("longitude", placeRow.longitude);
        values.put("raggio", placeRow.radius);
        values.put("idEvento", placeRow.eventId);
        return values;
    }

    public static boolean delete(ContentResolver cr, long placeId) {
        if (placeId == -1)
            return false;

        // -1 skips the provider; otherwise true only when exactly one row was deleted.
        return 1 == cr.delete(uriForId(placeId), "", null);
    }

    private static long idFromUri(Uri uri) {
        return ContentUris.parseId(uri);
    }

    public static PlaceRow findById(ContentResolver cr, long id) {
        Cursor cursor = cr.query(uriForId(id), PROJECTION, null, null, null);

        if (null == cursor) {
            return null;
        }

        try {
            // Returns only the first row, or null when none matches or the provider gives no
            // cursor.
            if (cursor.moveToFirst()) {
                return new PlaceRow(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    private static Uri uriForId(long placeId) {
        return ContentUris.withAppendedId(ProviderUris.PLACE_CAL_EVENT_URI, placeId);
    }

    public static boolean update(ContentResolver cr, PlaceRow placeRow) {
        if (placeRow.id == -1) {
            return false;
        }
        ContentValues values = toContentValues(placeRow);
        // True only when exactly one row was updated; unsaved objects return false earlier without
        // any provider call.
        return 1 == cr.update(uriForId(placeRow.id), values, null, null);
    }
}
