/*
 * Maps rows of the package-name table, each tying an application package name to a profile id,
 * between the content provider at ProviderUris.PACKAGE_NAME_URI, Cursor rows and Parcels. Static
 * helpers query, insert and delete through a ContentResolver, and every read path builds objects
 * through the Cursor constructor, which depends on the column order in PROJECTION. A rowId of -1
 * marks an object not yet stored, and insert fills in the id the provider assigns.
 * removeUninstalledPackages checks each stored name against the PackageManager and deletes the
 * rows whose package it cannot find.
 */
package com.garvidex.garvidex.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvidex.garvidex.database.ProviderUris;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public final class PackageName implements Parcelable {
    /**
     * Column order matters: the Cursor constructor reads index 0 as the row id, 1 as the profile
     * id and 2 as the package name.
     */
    private static final String[] PROJECTION =
            new String[]{"_id",
                    "_id_profile",
                    "package_name"};

    private long rowId;
    private long profileId;
    private String packageName;

    /**
     * Starts unsaved: rowId -1 makes toContentValues leave out _id and makes delete return false
     * without calling the provider.
     */
    public PackageName() {
        rowId = -1;
        profileId = -1;
        packageName = "";
    }

    /**
     * Reads the current cursor row by position, so the cursor must come from a query using
     * PROJECTION and already be positioned on a row.
     */
    public PackageName(Cursor cur) {
        rowId = cur.getLong(0);
        profileId = cur.getLong(1);
        packageName = cur.getString(2);
    }

    /**
     * Reads fields in the same order writeToParcel writes them: row id, profile id, package name.
     */
    private PackageName(Parcel parcel) {
        rowId = parcel.readLong();
        profileId = parcel.readLong();
        packageName = parcel.readString();
    }

    public long getRowId() {
        return rowId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Starts a new background thread on each call; nothing here waits on it or keeps a reference
     * to it.
     */
    public static void scheduleCleanup(final Context context) {
        new Thread(new PackageCleanupRunnable(context)).start();
    }

    /**
     * Deletes the stored package names whose application is no longer installed.
     */
    static void removeUninstalledPackages(Context context) {
        // A null selection fetches every stored row, across all profiles.
        List<PackageName> packageNames = queryList(context.getContentResolver(), null);
        PackageManager packageManager = context.getPackageManager();
        for (PackageName packageName : packageNames) {
            boolean installed;
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, which the catch turns into installed = false.
                installed = packageManager.getApplicationInfo(packageName.getPackageName(),
                        PackageManager.GET_META_DATA) != null;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            if (!installed) {
                // Deletes by row id, so only this row goes even if the same package name is stored
                // under other profiles.
                delete(context.getContentResolver(), packageName.getRowId());
            }
        }
    }

    private static ContentValues toContentValues(PackageName packageName) {
        ContentValues values = new ContentValues(3);
        // Leaving _id out when the object is unsaved lets the provider choose the id.
        if (packageName.rowId != -1)
            values.put("_id", packageName.rowId);
        values.put("_id_profile", packageName.profileId);
        values.put("package_name", packageName.packageName);
        return values;
    }

    public static boolean delete(ContentResolver cr, long packageNameId) {
        // -1 is the unsaved marker, so no provider call is made; otherwise the result is true only
        // when exactly one row was deleted.
        if (packageNameId == -1) return false;
        return 1 == cr.delete(uriForId(packageNameId), "", null);
    }

    public static List<String> getPackageNamesForProfile(ContentResolver cr, long profileId) {
        List<String> packages = new ArrayList<>();
        // Builds a plain selection such as "_id_profile=7" by concatenating the long, so no
        // selection args are passed.
        String where = "_id_profile" + "=" + profileId;
        List<PackageName> packageNames = queryList(cr, where);
        for (PackageName packageName : packageNames) {
            packages.add(packageName.packageName);
        }
        return packages;
    }

    private static long idFromUri(Uri uri) {
        return ContentUris.parseId(uri);
    }

    public static PackageName findByPackageName(ContentResolver cr, long idProfile, String packageName) {
        // Doubles each single quote so it stays inside the SQL string literal; for example o'x
        // becomes o''x.
        if (packageName.contains("'")) {
            packageName = packageName.replace("'", "''");
        }

        String where = "package_name"
                + "='" + packageName + "'"
                + "AND " + "_id_profile" + "=" + idProfile;

        // Only the first matching row is returned; any further rows are ignored.
        Cursor cursor = cr.query(contentUri(), PROJECTION, where, null, null);
        if (null == cursor) {
            return null;
        }

        try {
            if (cursor.moveToFirst()) {
                return new PackageName(cursor);
            } else {
                return null;
            }
        } finally {
            // The finally block closes the cursor on both the found and not-found paths, after the
            // new object has copied its values.
            cursor.close();
        }
    }

    static List<PackageName> queryList(ContentResolver cr, String where, String... whereArgs) {
        Cursor cursor = cr.query(ProviderUris.PACKAGE_NAME_URI, PROJECTION, where, whereArgs, null);

        // An empty list, not null, is returned when the provider gives no cursor or no rows.
        List<PackageName> packageNames = new LinkedList<>();

        if (null == cursor) {
            return packageNames;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    packageNames.add(new PackageName(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return packageNames;
    }

    public static int countForProfile(ContentResolver cr, long profileId) {
        // Loads every matching row and counts them rather than asking the provider for a count.
        return getPackageNamesForProfile(cr, profileId).size();
    }

    private static Uri contentUri() {
        return ProviderUris.PACKAGE_NAME_URI;
    }


    private static Uri uriForId(long id) {
        return ContentUris.withAppendedId(ProviderUris.PACKAGE_NAME_URI, id);
    }

    public static PackageName insert(ContentResolver cr, PackageName packageName) {
        ContentValues values = toContentValues(packageName);
        Uri result = cr.insert(ProviderUris.PACKAGE_NAME_URI, values);
        // The provider reports a constraint violation through this special result
        if (result != null && result.toString().equals("SQLiteConstraintException")) {
            throw new SQLiteConstraintException("Existing key");
        }
        // A failed insert (null result) returns null.
        if (result == null) {
            return null;
        }
        // Parses the trailing id segment of the returned URI and stores it on the same object that
        // was passed in, which is then returned.
        packageName.rowId = idFromUri(result);
        return packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PackageName> CREATOR = new Creator<PackageName>() {
        @Override
        public PackageName createFromParcel(Parcel parcel) {
            return new PackageName(parcel);
        }

        @Override
        public PackageName[] newArray(int size) {
            return new PackageName[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PackageName that = (PackageName) o;

        if (rowId != that.rowId) return false;
        if (profileId != that.profileId) return false;
        return Objects.equals(packageName, that.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rowId, profileId, packageName);
    }

    @Override
    public String toString() {
        return "PackageName{" +
                "Id=" + rowId +
                ", IdProfile=" + profileId +
                ", PackageName='" + packageName + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(rowId);
        parcel.writeLong(profileId);
        parcel.writeString(packageName);
    }
}
