/*
 * Gives Place records read and write access to the provider table at ProviderUris.PLACES_URI
 * through a ContentResolver. Static methods convert objects to ContentValues for insert and
 * update, and build PlaceRepository objects from cursors queried with PROJECTION for single
 * lookups, lists, counts and a display list of names. An id of -1 means not yet stored: insert
 * sets the id from the returned URI, while update and delete refuse such objects. createLoader
 * hands the same projection to a CursorLoader for asynchronous loading sorted by name.
 */
package com.garvidex.garvidex.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.premium.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class PlaceRepository extends Place {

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

    public PlaceRepository() {
        super();
    }

    public PlaceRepository(Cursor cur) {
        super(cur);
    }

    /**
     * The passed object is changed in place: its id is set from the trailing segment of the URI
     * the provider returns.
     */
    public static PlaceRepository insert(ContentResolver cr, PlaceRepository placeRepository) {
        ContentValues values = toContentValues(placeRepository);
        Uri result = cr.insert(ProviderUris.PLACES_URI, values);
        // The provider reports a constraint violation through this special result
        if (result.toString().equals("SQLiteConstraintException")) {
            throw new SQLiteConstraintException("Existing key");
        }
        placeRepository.id = idFromUri(result);
        return placeRepository;
    }

    private static ContentValues toContentValues(PlaceRepository placeRepository) {
        ContentValues values = new ContentValues(6);
        // Omitting _id for an unsaved object lets the provider assign it.
        if (placeRepository.id != -1) {
            values.put("_id", placeRepository.id);
        }
        values.put("nome", placeRepository.name);
        values.put("latitude", placeRepository.latitude);
        values.put("longitude", placeRepository.longitude);
        values.put("raggio", placeRepository.radius);
        values.put("idEvento", placeRepository.eventId);
        return values;
    }

    public static boolean delete(ContentResolver cr, long placeId) {
        // -1 is the unsaved marker, so no provider call is made.
        if (placeId == -1)
            return false;

        // Returns true only when exactly one row was removed.
        if (1 == cr.delete(uriForId(placeId), "", null)) {
            return true;
        }

        return false;
    }

    public static List<String> getPlaceNames(ContentResolver cr, Context context) {
        List<String> names = new ArrayList<>();
        // The localized entry from string_nessun_luogo always sits at index 0, so the place at
        // position k of the query result ends up at index k+1.
        names.add(0, context.getString(R.string.string_nessun_luogo));
        List<PlaceRepository> list = queryList(cr, null);
        for (PlaceRepository place : list) {
            names.add(place.name);
        }
        return names;
    }

    private static long idFromUri(Uri uri) {
        return ContentUris.parseId(uri);
    }

    public static PlaceRepository findById(ContentResolver cr, long id) {
        // Selects by id through the appended-id URI, so no where clause is needed.
        Cursor cursor = cr.query(uriForId(id), PROJECTION, null, null, null);

        if (null == cursor) {
            return null;
        }

        try {
            if (cursor.moveToFirst()) {
                return new PlaceRepository(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    public static PlaceRepository findByName(ContentResolver cr, String name) {
        // Null returns null before any query; otherwise each single quote is doubled, for example
        // l'orto becomes l''orto, so the name stays inside the SQL literal.
        if (name != null && name.contains("'")) {
            name = name.replace("'", "''");
        } else if (name == null) {
            return null;
        }

        String where = "nome" + "='" + name + "'";

        // If several places share the name, only the first returned row is used.
        Cursor cursor = cr.query(contentUri(), PROJECTION, where, null, null);
        if (null == cursor) {
            return null;
        }

        try {
            if (cursor.moveToFirst()) {
                return new PlaceRepository(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    private static List<PlaceRepository> queryList(ContentResolver cr, String where, String... whereArgs) {
        Cursor cursor = cr.query(ProviderUris.PLACES_URI, PROJECTION, where, whereArgs, null);

        // An empty list is returned when the provider gives no cursor or no rows.
        List<PlaceRepository> places = new LinkedList<>();

        if (null == cursor) {
            return places;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    places.add(new PlaceRepository(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return places;
    }

    public static CursorLoader createLoader(Context c) {
        return new CursorLoader(c,
                ProviderUris.PLACES_URI,
                PROJECTION,
                null,
                null,
                "nome" + " DESC");
    }

    public static int count(ContentResolver cr) {
        // Reads every row just to count them.
        return queryList(cr, null).size();
    }

    private static Uri contentUri() {
        return ProviderUris.PLACES_URI;
    }

    private static Uri uriForId(long id) {
        return ContentUris.withAppendedId(ProviderUris.PLACES_URI, id);
    }

    public static boolean update(ContentResolver cr, PlaceRepository placeRepository) {
        if (placeRepository.id == -1) {
            return false;
        }

        ContentValues values = toContentValues(placeRepository);
        // Writes all columns, including _id, to the row addressed by id; true only when exactly
        // one row changed.
        if (1 == cr.update(uriForId(placeRepository.id), values, null, null)) {
            return true;
        }

        return false;
    }
}
