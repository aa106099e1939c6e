/*
 * Simulates calls and SMS arriving while a call-blocking profile runs, against a fake contacts
 * provider that knows one contact, and checks the allowed flag, the missed-calls table,
 * notifications and SMS replies. setUp stores the profile with Anna as an exception, waits for the
 * shared static whitelist to load, and registers the call receiver. The call helper then
 * broadcasts phone-state changes and idles the main looper, so the receiver finishes before each
 * assert. SMS results reach ListenerSmsSent as ordered broadcasts: their initial result code plays
 * the radio's reply, and the number travels as the intent action.
 */
package com.garvidex.garvidex.broadCast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.activity.ActivityChiamatePerse;
import com.garvidex.garvidex.calendar.IncomingCall;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.calendar.ScheduleItem;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.sms.listener.ListenerSmsSent;
import com.garvidex.garvidex.utility.WhiteListLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

/**
 * Calls and SMS while a profile runs: BroadcastChiamateInArrivo registered with its own filter,
 * as the event service registers it, the missed-calls screen from the manifest, and the SMS
 * reply with its sent result through ListenerSmsSent.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallsTest {

    /**
     * Anna's number, present both in the fake contacts and on the profile's exception list.
     */
    private static final String ANNA = "+390212345678";
    /**
     * A number that no contact has, so it never enters the whitelist.
     */
    private static final String STRANGER = "+390299887766";

    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * The running profile made in setUp; later tests change its SMS settings through its id.
     */
    private Profile profile;

    /** The contacts provider: one contact, Anna (id 7), with one number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // Phone-lookup queries match when the decoded last path segment is Anna's number; any
            // other query matches when its first selection argument is "7", Anna's contact id.
            boolean anna = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())
                    ? Uri.decode(uri.getLastPathSegment()).equals(ANNA)
                    : args != null && "7".equals(args[0]);
            if (anna) {
                // The row follows the caller's projection: the number, id or contact id, and
                // display name columns get Anna's values, and every other column gets null.
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    row[i] = col.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? ANNA
                            : col.equals(ContactsContract.PhoneLookup._ID) || col.equals(ContactsContract.Data.CONTACT_ID) ? 7L
                            : col.equals(ContactsContract.Contacts.DISPLAY_NAME) ? "Anna" : null;
                }
                c.addRow(row);
            }
            // A query that does not match returns an empty cursor with the same columns, so
            // lookups of any other number find nothing.
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The whitelist is static and outlives each test, so it is cleared here to let the wait
        // below detect the freshly loaded list.
        MainApplication.whiteList = null;
        // Sets the preference key A486 to true; commit writes it at once, before the receiver
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("A486", true).commit();

        // A running profile that blocks calls, with Anna on its whitelist.
        profile = new Profile(app);
        profile.setName("Meeting");
        profile.setBlockCalls(true);
        Profile.insert(app.getContentResolver(), profile);
        // Marks the stored profile as running, the state the receiver checks when a call comes in.
        profile.setRunning(app.getContentResolver(), true);
        ContentValues contact = new ContentValues();
        // The exception row ties contact 7 and Anna's number to this profile's id.
        contact.put("_idEvento", String.valueOf(profile.getId()));
        contact.put("_idContatto", "7");
        contact.put("persona", "Anna");
        contact.put("numeroContatto", ANNA);
        app.getContentResolver().insert(ProviderUris.EXCEPTIONS_URI, contact);

        WhiteListLoader.createWhiteList(app, ScheduleItem.ScheduleType.INTERNAL_PROFILE_SCHEDULER, null);
        // The whitelist loads on a background thread.
        for (int i = 0; i < 250 && MainApplication.whiteList == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Registered with the receiver's own filter instead of through the manifest, the same way
        // the event service registers it.
        app.registerReceiver(new BroadcastChiamateInArrivo(), BroadcastChiamateInArrivo.createIntentFilter());
    }

    private void call(String number, String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Idling here makes the receiver run before the call returns, so the test reads its
        // effects synchronously.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void unansweredCall(String number) {
        call(number, TelephonyManager.EXTRA_STATE_RINGING);
        // Ringing followed straight by idle, with no off-hook state between, is the sequence of a
        // call that was never answered.
        call(number, TelephonyManager.EXTRA_STATE_IDLE);
    }

    private int missedCalls() {
        try (Cursor c = app.getContentResolver().query(ProviderUris.MISSED_CALLS_URI, null, null, null, null)) {
            // Counts the rows of the missed-calls table.
            return c.getCount();
        }
    }

    @Test
    public void whitelistedContactRingsThroughAndIsNoMissedCall() {
        // Confirms setUp loaded Anna's number as the first whitelist entry before the call
        // arrives.
        assertEquals(ANNA, MainApplication.whiteList.get(0));
        call(ANNA, TelephonyManager.EXTRA_STATE_RINGING);
        // The call is let through: the number is marked allowed while it rings.
        assertTrue(com.garvidex.garvidex.preferences.AppPreferences.isOptionA28(app));
        call(ANNA, TelephonyManager.EXTRA_STATE_IDLE);
        // An allowed call leaves nothing in the missed-calls table.
        assertEquals(0, missedCalls());
    }

    @Test
    public void otherCallerIsSilencedAndShowsOnTheMissedCallsScreenAndNotification() {
        // The stranger's call is not allowed, so it ends as one missed call with one notification.
        unansweredCall(STRANGER);
        assertFalse(com.garvidex.garvidex.preferences.AppPreferences.isOptionA28(app));
        assertEquals(1, missedCalls());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // The notification opens the missed-calls screen.
        Intent opened = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Building the activity from the notification's saved intent reproduces a tap on that
        // notification.
        ActivityController<ActivityChiamatePerse> screen = Robolectric.buildActivity(ActivityChiamatePerse.class, opened).setup();
        ListView list = screen.get().findViewById(R.id.actChiamPerse_ListView);
        assertEquals(1, list.getAdapter().getCount());
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals(STRANGER, row.getString(row.getColumnIndexOrThrow("numero")));
    }

    @Test
    public void missedCallsScreenListsNewestFirstDialsATappedRowAndClearsAll() {
        // Rows are inserted out of time order (1000, 3000, 2000) so that newest-first sorting is
        // visible; each number ends in its millis, for example "+390200003000".
        for (long millis : new long[]{1000L, 3000L, 2000L}) {
            ContentValues v = new ContentValues();
            v.put("numero", "+39020000" + millis);
            v.put("millisChiamata", millis);
            app.getContentResolver().insert(ProviderUris.MISSED_CALLS_URI, v);
        }
        ActivityChiamatePerse screen = Robolectric.buildActivity(ActivityChiamatePerse.class).setup().get();
        ListView list = screen.findViewById(R.id.actChiamPerse_ListView);
        // Populates the list's child views so that row 0 has a view to click.
        shadowOf(list).populateItems();
        Cursor first = (Cursor) list.getAdapter().getItem(0);
        assertEquals(3000L, first.getLong(first.getColumnIndexOrThrow("millisChiamata")));

        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialed URI carries the newest row's number after Uri.encode.
        assertEquals("tel:" + Uri.encode("+390200003000"), dial.getData().toString());

        // The clear button empties both the list adapter and the table.
        screen.findViewById(R.id.actChiamPerse_Bt_Cancella).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, missedCalls());
    }

    @Test
    public void blockedCallerGetsTheProfileSmsOnceAndItsSentTimeIsStored() {
        ContentValues sms = new ContentValues();
        sms.put("inviaSms", 1);
        sms.put("testoSms", "In a meeting");
        // Turns on the profile's SMS reply and sets its text by updating the events row under the
        // profile's id.
        app.getContentResolver().update(ContentUris.withAppendedId(ProviderUris.EVENTS_URI, profile.getId()), sms, null, null);

        // A call with no number is silenced, gets no SMS and is not listed.
        unansweredCall(null);
        // The call with no number is still silenced, even though no SMS can go out.
        assertFalse(com.garvidex.garvidex.preferences.AppPreferences.isOptionA28(app));
        ShadowSmsManager shadowSms = shadowOf(SmsManager.getDefault());
        assertNull(shadowSms.getLastSentTextMessageParams());
        assertEquals(0, missedCalls());

        unansweredCall(STRANGER);
        // The stranger's call is answered by SMS with the profile's stored text.
        ShadowSmsManager.TextSmsParams sent = shadowSms.getLastSentTextMessageParams();
        assertEquals(STRANGER, sent.getDestinationAddress());
        assertEquals("In a meeting", sent.getText());

        // The radio reports the SMS sent: the time is stored and the next call gets no second SMS.
        app.sendOrderedBroadcast(new Intent(app, ListenerSmsSent.class).setAction(STRANGER), null,
                null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // After the RESULT_OK reply, the caller's row in the incoming-calls table holds a positive
        // sent time.
        assertTrue(IncomingCall.getByNumber(app.getContentResolver(), STRANGER).smsSentMillis > 0);
        // Clearing the last message lets the next assert tell whether the repeat call sent another
        // one.
        shadowSms.clearLastSentTextMessageParams();
        unansweredCall(STRANGER);
        assertNull(shadowSms.getLastSentTextMessageParams());
    }

    @Test
    public void smsNotSentForLackOfServiceIsSentAgainLater() {
        // A no-service result for a number that has no stored call record.
        app.sendOrderedBroadcast(new Intent(app, ListenerSmsSent.class).setAction(STRANGER), null,
                null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager shadowSms = shadowOf(SmsManager.getDefault());
        // Nothing is sent at once; the retry waits.
        assertNull(shadowSms.getLastSentTextMessageParams());
        // Advancing the main looper one minute runs the pending retry, which sends the app's
        // default SMS body to the same number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNotNull(shadowSms.getLastSentTextMessageParams());
        assertEquals(STRANGER, shadowSms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(app.getString(R.string.string_corpo_sms), shadowSms.getLastSentTextMessageParams().getText());
    }

    @Test
    public void smsToAShortNumberNotSentForLackOfServiceIsSentAgainLater() {
        // The same retry path for a three-digit number; the destination is kept exactly as given.
        app.sendOrderedBroadcast(new Intent(app, ListenerSmsSent.class).setAction("555"), null,
                null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        ShadowSmsManager shadowSms = shadowOf(SmsManager.getDefault());
        assertNotNull(shadowSms.getLastSentTextMessageParams());
        assertEquals("555", shadowSms.getLastSentTextMessageParams().getDestinationAddress());
        // the SMS manager is one for the whole run
        shadowSms.clearLastSentTextMessageParams();
    }

    @Test
    public void aListedNumberTheContactNoLongerHasLeavesTheRestOfTheWhitelist() throws Exception {
        // Anna's old number, still listed for the profile
        ContentValues old = new ContentValues();
        // A second exception row for contact 7, with a number the fake provider does not return
        // for Anna.
        old.put("_idEvento", String.valueOf(profile.getId()));
        old.put("_idContatto", "7");
        old.put("persona", "Anna");
        old.put("numeroContatto", "+390211111111");
        app.getContentResolver().insert(ProviderUris.EXCEPTIONS_URI, old);

        // Rebuilds the whitelist through the event service, again on a background thread.
        ServiceEventsHandler.createWhiteList(app, ServiceEventsHandler.StartSource.PROGRAMMA);
        // The whitelist loads on a background thread.
        for (int i = 0; i < 250 && MainApplication.whiteList.isEmpty(); i++) {
            // The same wait as in setUp, but it ends as soon as the list is non-empty.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the number the contact still has stays listed; the stale one is dropped and Anna's
        // current number is kept.
        assertEquals(java.util.Collections.singletonList(ANNA), MainApplication.whiteList);
    }

    /** An SMS-DELIVER PDU from the international number (12 digits) with the text "Hi". */
    private void smsFrom(String number) {
        // Builds the PDU as hex text from a fixed prefix, the sender's digits and a fixed suffix.
        StringBuilder hex = new StringBuilder("00040C91");
        // Drops the leading "+". The loop reads the digits in pairs, so their count must be even,
        // as the 12 digits here are.
        String digits = number.substring(1);
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written swapped, so "39" becomes "93", which is the semi-octet order of
            // PDU addresses.
            hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        hex.append("00002101010100000002C834");
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            // Two hex characters make one byte, so the array is half the length of the string.
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Sent as the system SMS_RECEIVED broadcast, with the "pdus" and "format" extras that the
        // platform's message parsing reads.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsFromAWhitelistedSenderBreaksThroughWhileTheProfileHasItsSmsOption() {
        ContentValues sms = new ContentValues();
        sms.put("inviaSms", 1);
        // Enables the profile's SMS option, this time with no text.
        app.getContentResolver().update(ContentUris.withAppendedId(ProviderUris.EVENTS_URI, profile.getId()), sms, null, null);
        // The ringer is set silent first, so a break-through shows as the allowed flag turning on.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);

        smsFrom(ANNA);
        assertTrue(com.garvidex.garvidex.preferences.AppPreferences.isOptionA28(app));
        smsFrom(STRANGER);
        // The stranger's SMS turns the flag back off.
        assertFalse(com.garvidex.garvidex.preferences.AppPreferences.isOptionA28(app));
    }

    @Test
    public void repeatedCallerRingsThroughWithinTheSetMinutesOnly() {
        // Sets the preference key X50 to true before any call arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("X50", true).commit();
        // Two calls within three minutes (the defaults) ring through on the second.
        unansweredCall(STRANGER);
        // The second ring within the window is let through.
        call(STRANGER, TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(com.garvidex.garvidex.preferences.AppPreferences.isOptionA28(app));
        call(STRANGER, TelephonyManager.EXTRA_STATE_IDLE);
        // Only the first, unanswered call counts as missed; the second also ended idle, but it had
        // been allowed.
        assertEquals(1, missedCalls());

        // Once the minutes have passed, the count starts again and the call stays silent.
        IncomingCall history = IncomingCall.getByNumber(app.getContentResolver(), STRANGER);
        // Moves the stored call time back four minutes (4 × 60000 = 240000 ms), past the
        // three-minute window.
        history.time -= 4 * 60000L;
        IncomingCall.update(app.getContentResolver(), history);
        call(STRANGER, TelephonyManager.EXTRA_STATE_RINGING);
        // The count starts again, so this ring stays silent.
        assertFalse(com.garvidex.garvidex.preferences.AppPreferences.isOptionA28(app));
        call(STRANGER, TelephonyManager.EXTRA_STATE_IDLE);
    }
}
