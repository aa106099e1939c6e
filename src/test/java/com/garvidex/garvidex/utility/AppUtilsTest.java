/*
 * Checks AppUtils.isExceptionNumber, which decides whether an incoming number may ring while calls
 * are silenced. It tests the decision against MainApplication.whiteList, the Z01 preference and a
 * contacts provider registered by the test. The SIM country is set to "it", and that region is
 * what lets a whitelisted number written with +39 match a caller in national form. The whitelist
 * is a static field, so each test sets it before its first check.
 */
package com.garvidex.garvidex.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rule that decides whether a caller rings through a silenced phone (AppUtils.isExceptionNumber).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    /** A contacts provider that holds one number, 02 1234 5678. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The caller's projection becomes the cursor's columns; a known number gets one row
            // whose value is 7, and any other number gets an empty cursor.
            MatrixCursor c = new MatrixCursor(projection);
            // Lookup URIs end with the encoded number, so it is decoded before the exact compare
            // with 0212345678, which has no spaces or prefix.
            if (Uri.decode(uri.getLastPathSegment()).equals("0212345678")) {
                c.addRow(new Object[]{7L});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // The SIM country sets the region used to turn numbers into national or international
        // form.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("it");
        // Registered under the contacts authority, so contact lookups go to the Contacts class
        // above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void whitelistedNumbersMatchInNationalOrInternationalFormAndAllCallsLetsEveryoneThrough() {
        // The entry that is not a number must be passed over without ending the search; the second
        // is the contact's number in international form.
        MainApplication.whiteList = new ArrayList<>(Arrays.asList("not a number", "+39 02 1234 5678"));

        // It matches because +39 02 1234 5678 and 0212345678 are the same number in the Italian
        // region; isOptionA28 is read after each call and follows its result, true after a match
        // and false after a miss.
        assertTrue(AppUtils.isExceptionNumber(app, "0212345678"));
        assertTrue(AppPreferences.isOptionA28(app));
        assertFalse(AppUtils.isExceptionNumber(app, "+390299887766"));
        assertFalse(AppPreferences.isOptionA28(app));

        // allCalls added to the list lets through a number that matches no entry.
        MainApplication.whiteList.add("allCalls");
        assertTrue(AppUtils.isExceptionNumber(app, "+390299887766"));
    }

    @Test
    public void numbersMissingFromTheContactsRingThroughOnlyWithTheUnknownNumbersOption() {
        // With no whitelist, 0299887766, which is not a contact, stays silenced.
        MainApplication.whiteList = null;
        assertFalse(AppUtils.isExceptionNumber(app, "0299887766"));

        // With Z01 on, the unknown number rings through while the contact 0212345678 does not, so
        // the option admits only numbers missing from the contacts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Z01", true).commit();
        assertTrue(AppUtils.isExceptionNumber(app, "0299887766"));
        assertFalse(AppUtils.isExceptionNumber(app, "0212345678"));
    }
}
