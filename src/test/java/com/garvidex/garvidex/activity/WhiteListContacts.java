/*
 * Serves contact queries under the contacts authority from an in-memory SQLite database. The data
 * table holds phone and group-membership rows told apart by mimetype, beside a groups table. Tests
 * seed and change it through addPhone, addGroup, setPhoto, rename and renameGroup, which write to
 * the database directly. query maps the URI path to a table, while insert, delete and update
 * through a ContentResolver all throw.
 */
package com.garvidex.garvidex.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * Test fixture: a contacts provider over an in-memory database with the columns the whitelist
 * screens read (phones, group memberships, groups, phone lookup). Robolectric has none of its own.
 */
public class WhiteListContacts extends ContentProvider {

    /**
     * Created in onCreate; every helper needs it, so install must run before any seeding.
     */
    private SQLiteDatabase db;

    /**
     * Robolectric creates the provider, calls onCreate and registers it under
     * ContactsContract.AUTHORITY.
     */
    public static WhiteListContacts install() {
        return Robolectric.setupContentProvider(WhiteListContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each install starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table data (_id integer primary key autoincrement, contact_id integer,"
                + " display_name text, mimetype text, data1 text, photo_uri text, photo_thumb_uri text,"
                + " has_phone_number integer default 1)");
        db.execSQL("create table groups (_id integer primary key, title text, account_name text,"
                + " account_type text, data_set text, deleted integer default 0, summ_count integer default 0)");
        return true;
    }

    /**
     * data1 holds the number for a phone row.
     */
    public void addPhone(long contactId, String name, String number) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId);
        v.put("display_name", name);
        v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        v.put("data1", number);
        db.insert("data", null, v);
    }

    /**
     * Inserts the group, then one membership row per member whose data1 is the group id as a
     * string; summ_count counts members as passed, duplicates included.
     */
    public void addGroup(long groupId, String title, long... members) {
        ContentValues v = new ContentValues();
        v.put("_id", groupId);
        v.put("title", title);
        v.put("account_name", "me@example.org");
        v.put("account_type", "example");
        v.put("summ_count", members.length);
        db.insert("groups", null, v);
        for (long member : members) {
            Cursor c = db.rawQuery("select display_name from data where contact_id=?", new String[]{String.valueOf(member)});
            // The member must have been added with addPhone first, or the cursor is empty and
            // getString throws.
            c.moveToFirst();
            ContentValues m = new ContentValues();
            m.put("contact_id", member);
            m.put("display_name", c.getString(0));
            m.put("mimetype", GroupMembership.CONTENT_ITEM_TYPE);
            m.put("data1", String.valueOf(groupId));
            db.insert("data", null, m);
            c.close();
        }
    }

    /**
     * Updates every data row of the contact, phone and membership rows alike.
     */
    public void rename(long contactId, String name) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        db.update("data", v, "contact_id=?", new String[]{String.valueOf(contactId)});
    }

    public void setPhoto(long contactId, String photoUri) {
        ContentValues v = new ContentValues();
        v.put("photo_uri", photoUri);
        v.put("photo_thumb_uri", photoUri);
        db.update("data", v, "contact_id=?", new String[]{String.valueOf(contactId)});
    }

    public void renameGroup(long groupId, String title) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        db.update("groups", v, "_id=?", new String[]{String.valueOf(groupId)});
    }

    /**
     * Routes by path: /groups reads groups, /data/phones reads phone rows only, with any caller
     * selection ANDed in parentheses, and /phone_lookup/<number> returns matching contact ids; any
     * other path reads the whole data table.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        String table = "data";
        String where = selection;
        String[] args = selectionArgs;
        if (path.startsWith("/groups")) {
            table = "groups";
        } else if (path.startsWith("/data/phones")) {
            where = "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'" + (selection == null ? "" : " AND (" + selection + ")");
        } else if (path.startsWith("/phone_lookup/")) {
            // Phone lookup matches data1 exactly and ignores projection, selection and sort order.
            return db.rawQuery("select contact_id as _id from data where mimetype=? and data1=?",
                    new String[]{Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()});
        }
        // Drops COLLATE LOCALIZED from the sort order, so "display_name COLLATE LOCALIZED ASC"
        // becomes "display_name  ASC"; a null order stays null.
        String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "");
        return db.query(table, projection, where, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through a resolver are refused; tests change data only through the helpers above.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
