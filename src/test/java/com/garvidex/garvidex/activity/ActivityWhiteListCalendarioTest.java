/*
 * Drives the calendar-exceptions whitelist screen under Robolectric, end to end through its real
 * views. Setup installs a fake contacts provider with one phone contact and one group. It also
 * inserts two calendar events, Meeting with eseguito 1 and Dentist with 0, and makes the
 * ActivityManager list ServiceEventsHandler as a running service. The main test adds, retargets,
 * switches off and deletes exceptions through the popup menu and the ActivitySceltaEventi and
 * ActivitySceltaGruppi pickers, checking each step against the exceptions provider and
 * MainApplication.whiteList. The other two tests seed exception rows directly, to check avatar
 * reuse in recycled rows and the message shown after a tap during a sync.
 */
package com.garvidex.garvidex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.service.ServiceEventsHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/**
 * The calendar exceptions: a contact and "all calls" are added for calendar events chosen in
 * ActivitySceltaEventi, land in tbEccezioniCalendario, are moved to another event, switched off
 * and deleted; the whitelist of the running calendar event follows them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWhiteListCalendarioTest {

    private Application app;
    /**
     * Fake contacts provider, kept so a test can rename a group while the activity is paused.
     */
    private WhiteListContacts contacts;
    /**
     * Provider ids of the two events; the tests compare them as strings with the
     * _idEventoCalendario column.
     */
    private long meeting;
    private long dentist;

    /**
     * Inserts one calendar row and returns the id parsed from the trailing segment of the URI the
     * provider returns; running goes into eseguito.
     */
    private long addEvent(String title, int running) {
        ContentValues v = new ContentValues();
        // The title's hash only has to differ between the two titles, so each event gets its own
        // system id.
        v.put("_idEventoCalSistema", String.valueOf(title.hashCode()));
        v.put("nomeEvento", title);
        v.put("dataInizio", 1_700_000_000_000L);
        // Both events share one window: dataFine minus dataInizio is 3,600,000 ms, one hour, and
        // the effective times repeat it.
        v.put("dataFine", 1_700_003_600_000L);
        v.put("dataInizioEffettiva", 1_700_000_000_000L);
        v.put("dataFineEffettiva", 1_700_003_600_000L);
        v.put("eseguito", running);
        v.put("calendarOwner", "me@example.org");
        Uri uri = app.getContentResolver().insert(ProviderUris.CALENDAR_URI, v);
        return ContentUris.parseId(uri);
    }

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // The provider must be installed before addPhone and addGroup, because its database is
        // only created in onCreate.
        contacts = WhiteListContacts.install();
        contacts.addPhone(1, "Anna", "+39111111");
        // Group 7 has contact 1 as its only member; addGroup reads that member's display name, so
        // Anna must already exist.
        contacts.addGroup(7, "Lavoro", 1);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS);
        AppPreferences.setOptionFr89(app, false);
        meeting = addEvent("Meeting", 1);
        dentist = addEvent("Dentist", 0);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceEventsHandler.class);
        // With this service in the list, any check the screen makes for a running
        // ServiceEventsHandler finds it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    @After
    public void tearDown() {
        // Advances the main looper 30 seconds so leftover snackbars and popups time out before the
        // next test.
        WhiteListUi.settle();
    }

    @Test
    public void exceptionsArePickedRetargetedToggledAndDeleted() {
        // setup() takes the activity through create, start and resume, so its list loader is
        // already started.
        ActivityController<ActivityWhiteListCalendario> controller = Robolectric.buildActivity(ActivityWhiteListCalendario.class).setup();
        ActivityWhiteListCalendario activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ListView list = activity.findViewById(R.id.list_Eccezioni_Calendario);

        // Anna for "Meeting": contact picker, then the calendar event picker
        activity.findViewById(R.id.actEccCal_button_add).performClick();
        // The clear-whitelist item is disabled while no exception exists.
        assertFalse("nothing to clear yet", WhiteListUi.popupItemEnabled(R.id.item_clear_whitelist));
        WhiteListUi.clickPopupItem(R.id.item_inserisci_contatto);
        // The first started activity is the contact picker; its result is the URI of contact 1,
        // Anna.
        Intent pick = shadow.getNextStartedActivity();
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
        // Accepting a contact makes the screen start the event picker next, so the two results
        // must come in this order.
        Intent eventPick = shadow.getNextStartedActivity();
        assertEquals(ActivitySceltaEventi.class.getName(), eventPick.getComponent().getClassName());
        // Row 0 of the event picker is Meeting, as the next assertions show.
        shadow.receiveResult(eventPick, Activity.RESULT_OK,
                WhiteListUi.pickRow(ActivitySceltaEventi.class, eventPick, R.id.ListView_Scelta_Evento, 0));
        assertEquals(String.valueOf(meeting), WhiteListUi.column(ProviderUris.CALENDAR_EXCEPTIONS_URI, "persona='Anna'", "_idEventoCalendario"));
        assertEquals("Meeting", WhiteListUi.column(ProviderUris.CALENDAR_EXCEPTIONS_URI, "persona='Anna'", "NomeEventoCAlAndroid"));
        assertEquals("+39111111", WhiteListUi.column(ProviderUris.CALENDAR_EXCEPTIONS_URI, "persona='Anna'", "numeroContatto"));

        // all calls, for every event
        activity.findViewById(R.id.actEccCal_button_add).performClick();
        // The all-incoming-calls item needs no contact, so the event picker is started directly.
        WhiteListUi.clickPopupItem(R.id.item_all_incoming_calls);
        Intent allPick = shadow.getNextStartedActivity();
        // The picker is built by hand because its all-events button is pressed here instead of a
        // row.
        ActivitySceltaEventi picker = Robolectric.buildActivity(ActivitySceltaEventi.class, allPick).setup().get();
        picker.findViewById(R.id.bt_Tutti_Eventi).performClick();
        shadow.receiveResult(allPick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The all-calls exception is stored with _idGroppo 'allCalls' and the event id 'tutti'.
        assertEquals("tutti", WhiteListUi.column(ProviderUris.CALENDAR_EXCEPTIONS_URI, "_idGruppo='allCalls'", "_idEventoCalendario"));

        // the running event's whitelist holds Anna and all calls
        WhiteListUi.waitForRows(list, 2);
        WhiteListUi.waitUntil("whitelist of Meeting", () -> MainApplication.whiteList != null
                && MainApplication.whiteList.contains("+39111111") && MainApplication.whiteList.contains("allCalls"));

        // tapping Anna's row moves her exception to "Dentist"
        int anna = "Anna".equals(((android.database.Cursor) list.getItemAtPosition(0)).getString(4)) ? 0 : 1;
        // Tapping an existing exception restarts the event picker to move it to another event.
        list.performItemClick(list.getChildAt(anna), anna, list.getItemIdAtPosition(anna));
        Intent retarget = shadow.getNextStartedActivity();
        shadow.receiveResult(retarget, Activity.RESULT_OK,
                WhiteListUi.pickRow(ActivitySceltaEventi.class, retarget, R.id.ListView_Scelta_Evento, 1));
        assertEquals(String.valueOf(dentist), WhiteListUi.column(ProviderUris.CALENDAR_EXCEPTIONS_URI, "persona='Anna'", "_idEventoCalendario"));
        assertEquals("Dentist", WhiteListUi.column(ProviderUris.CALENDAR_EXCEPTIONS_URI, "persona='Anna'", "NomeEventoCAlAndroid"));
        // Dentist is not running, so Anna's number leaves the whitelist while the all-calls marker
        // stays.
        WhiteListUi.waitUntil("whitelist without Anna", () -> MainApplication.whiteList != null
                && !MainApplication.whiteList.contains("+39111111") && MainApplication.whiteList.contains("allCalls"));

        // the all-calls switch is turned off
        WhiteListUi.waitForRows(list, 2);
        // Tapping the checkbox of the all-calls row writes attivato straight to the provider.
        list.getChildAt(1 - anna).findViewById(R.id.ckb_Attivato_row_List_Eccezioni).performClick();
        assertEquals("0", WhiteListUi.column(ProviderUris.CALENDAR_EXCEPTIONS_URI, "_idGruppo='allCalls'", "attivato"));

        // Anna's exception is deleted after the snackbar's OK
        WhiteListUi.waitForRows(list, 2);
        // A long press only offers deletion in a snackbar; the row goes away once its action is
        // tapped.
        WhiteListUi.longPressRow(list, anna);
        WhiteListUi.clickSnackAction();
        assertEquals(0, WhiteListUi.count(ProviderUris.CALENDAR_EXCEPTIONS_URI, "persona='Anna'"));
        // Only the all-calls exception is left.
        assertTrue(WhiteListUi.count(ProviderUris.CALENDAR_EXCEPTIONS_URI, null) == 1);

        // the group "Lavoro" for "Meeting"; renamed in the contacts, it shows its new name on resume
        activity.findViewById(R.id.actEccCal_button_add).performClick();
        WhiteListUi.clickPopupItem(R.id.item_inserisci_gruppo);
        Intent groupPick = shadow.getNextStartedActivity();
        // A group exception takes two pickers in turn, first the group and then the event.
        shadow.receiveResult(groupPick, Activity.RESULT_OK,
                WhiteListUi.pickFirstRow(ActivitySceltaGruppi.class, groupPick, R.id.ListView_Scelta_Cal));
        Intent groupEvent = shadow.getNextStartedActivity();
        shadow.receiveResult(groupEvent, Activity.RESULT_OK,
                WhiteListUi.pickRow(ActivitySceltaEventi.class, groupEvent, R.id.ListView_Scelta_Evento, 0));
        // For a group the persona column holds the group's title.
        assertEquals("Lavoro", WhiteListUi.column(ProviderUris.CALENDAR_EXCEPTIONS_URI, "_idGruppo='7'", "persona"));
        contacts.renameGroup(7, "Ufficio Milano");
        // Pausing and resuming makes the screen reread group titles; the all-calls row keeps its
        // localized label.
        controller.pause().resume();
        assertEquals("Ufficio Milano", WhiteListUi.column(ProviderUris.CALENDAR_EXCEPTIONS_URI, "_idGruppo='7'", "persona"));
        assertEquals(app.getString(R.string.string_all_incoming_calls),
                WhiteListUi.column(ProviderUris.CALENDAR_EXCEPTIONS_URI, "_idGruppo='allCalls'", "persona"));
    }

    /**
     * Writes an exception for Meeting straight into the provider, skipping the pickers; photoUri
     * may be null and on becomes attivato.
     */
    private void addContactException(String name, long contactId, String photoUri, int on) {
        ContentValues v = new ContentValues();
        v.put("_idEventoCalendario", String.valueOf(meeting));
        v.put("NomeEventoCAlAndroid", "Meeting");
        v.put("persona", name);
        v.put("photo_uri", photoUri);
        v.put("_idContatto", contactId);
        v.put("attivato", on);
        app.getContentResolver().insert(ProviderUris.CALENDAR_EXCEPTIONS_URI, v);
    }

    @Test
    public void aSwitchedOffContactWithAPhotoDoesNotKeepTheAvatarOfTheRowItReuses() {
        contacts.addPhone(2, "Bruno", "+39222222");
        contacts.setPhoto(2, "content://com.android.contacts/contacts/2/photo");
        // the device starts Picasso's provider with the app; Robolectric only on first use
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Anna is on and has no photo; Bruno is off and has one, so the reused row must swap
        // avatars.
        addContactException("Anna", 1, null, 1);
        addContactException("Bruno", 2, "content://com.android.contacts/contacts/2/photo", 0);
        ActivityWhiteListCalendario activity = Robolectric.buildActivity(ActivityWhiteListCalendario.class).setup().get();
        ListView list = activity.findViewById(R.id.list_Eccezioni_Calendario);
        // Waiting also lays the list out, so child 0 is Anna's real row view.
        WhiteListUi.waitForRows(list, 2);
        View row = list.getChildAt(0);
        Drawable annasAvatar = ((ImageView) row.findViewById(R.id.CircleImageView)).getDrawable();

        // as the list scrolls, Anna's row is reused for Bruno
        list.getAdapter().getView(1, row, list);
        // Passing Anna's row as convertView makes the adapter rebind it for position 1, Bruno.
        assertEquals("Bruno", ((TextView) row.findViewById(R.id.txt_Contatto_Row_List_Eccezioni)).getText().toString());
        // The avatar must be a different drawable object, not the one left over from Anna.
        assertNotSame(annasAvatar, ((ImageView) row.findViewById(R.id.CircleImageView)).getDrawable());
    }

    @Test
    public void aTapWhileTheSyncRunsTellsOnceItEndsThatThereAreNoEvents() {
        // One exception gives the list a row to tap, and the emptied calendar table leaves no
        // event to choose.
        addContactException("Anna", 1, null, 1);
        app.getContentResolver().delete(ProviderUris.CALENDAR_URI, null, null);
        ActivityWhiteListCalendario activity = Robolectric.buildActivity(ActivityWhiteListCalendario.class).setup().get();
        ListView list = activity.findViewById(R.id.list_Eccezioni_Calendario);
        WhiteListUi.waitForRows(list, 1);

        // The flag is set only around the tap, so the screen sees a sync in progress and must
        // report later, once it ends.
        ServiceCalendarEventsHandler.syncRunning = true;
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ServiceCalendarEventsHandler.syncRunning = false;
        String noEvents = app.getString(R.string.string_5);
        WhiteListUi.waitUntil("the snackbar saying there are no events", () -> {
            // The app's snackbar is a PopupWindow, found as the latest popup on the application
            // shadow.
            android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            return popup != null && popup.isShowing()
                    && noEvents.contentEquals(((TextView) popup.getContentView().findViewById(R.id.snack_bar_message)).getText());
        });
    }
}
