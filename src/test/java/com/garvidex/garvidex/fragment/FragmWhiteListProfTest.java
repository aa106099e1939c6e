/*
 * Drives ActivityMain's whitelist tab through one long scenario, with two phone contacts and one
 * group seeded through WhiteListContacts and ServiceEventsHandler reported as a running service.
 * The UI is driven through WhiteListUi helpers and real Robolectric activity results. Each step is
 * checked against rows read back from EXCEPTIONS_URI, or against MainApplication.whiteList. The
 * steps share the rows that earlier steps wrote, so they must run in this order: the retarget,
 * toggle, rename and delete steps find their rows only because the add steps created them.
 */
package com.garvidex.garvidex.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.activity.ActivitySceltaEventi;
import com.garvidex.garvidex.activity.ActivitySceltaGruppi;
import com.garvidex.garvidex.activity.WhiteListContacts;
import com.garvidex.garvidex.activity.WhiteListUi;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

/**
 * The whitelist tab of the main screen: a contact and a group are added for a profile chosen in
 * ActivitySceltaEventi, land in tbEccezioni, are moved to another profile, switched off, renamed
 * from the contacts provider, deleted and cleared; the running profile's whitelist follows them.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmWhiteListProfTest {

    private Application app;
    private WhiteListContacts contacts;

    @Before
    public void setUp() {
        // The application context serves the permission grants, the content resolver and the
        // ActivityManager shadow below.
        app = ApplicationProvider.getApplicationContext();
        // Contact ids 1 and 2 and group id 7 seeded here reappear later as the _idContatto and
        // _idGruppo values the assertions select on.
        contacts = WhiteListContacts.install();
        contacts.addPhone(1, "Anna", "+39111111");
        contacts.addPhone(2, "Bruno", "+39222222");
        // The group holds both contacts, so contact 1's number reaches the running profile's
        // whitelist twice, once directly and once as a group member; that is why the later check
        // expects three entries.
        contacts.addGroup(7, "Family", 1, 2);
        // The grants are made on the application shadow before any activity is built in the test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS);
        // Set before the activity opens so the tab starts with this option already off.
        AppPreferences.setOptionFr89(app, false);
        // the event service is up
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        // The shadow ActivityManager then lists exactly one running service, ServiceEventsHandler.
        service.service = new ComponentName(app, ServiceEventsHandler.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including a failed one.
        WhiteListUi.settle();
    }

    @Test
    public void theWhitelistTabAddsRetargetsTogglesRenamesDeletesAndClears() {
        // setup() takes the activity through create, start and resume before any view is looked
        // up.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // the first seeded profile ("Night") is running
        ContentValues running = new ContentValues();
        running.put("eseguito", "1");
        // The raw selection string marks Night as running by setting its eseguito column to "1".
        app.getContentResolver().update(ProviderUris.EVENTS_URI, running, "nomeEvento='Night'", null);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The list view exists only after the tab selection has been processed, so it is looked up
        // only once the wait succeeds.
        WhiteListUi.waitUntil("whitelist tab", () -> activity.findViewById(R.id.list_Eccezioni) != null);
        ListView list = activity.findViewById(R.id.list_Eccezioni);
        // Both ids are read as strings so they can be compared directly with the _idEvento column
        // of tbEccezioni.
        String night = WhiteListUi.column(ProviderUris.EVENTS_URI, "nomeEvento='Night'", "_id");
        String office = WhiteListUi.column(ProviderUris.EVENTS_URI, "nomeEvento='Office'", "_id");

        // Anna for "Night": contact picker, then the profile picker
        activity.findViewById(R.id.actEccApp_button_add).performClick();
        WhiteListUi.clickPopupItem(R.id.item_inserisci_contatto);
        // The contact picker is started by the popup item; its result carries the content URI of
        // contact 1.
        Intent pick = shadow.getNextStartedActivity();
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
        // The profile picker starts only after the contact result has been delivered, so the two
        // results must be fed in this order.
        Intent profilePick = shadow.getNextStartedActivity();
        // Row 0 of the picker is Night, as the next assertion confirms.
        shadow.receiveResult(profilePick, Activity.RESULT_OK,
                WhiteListUi.pickRow(ActivitySceltaEventi.class, profilePick, R.id.ListView_Scelta_Evento, 0));
        assertEquals(night, WhiteListUi.column(ProviderUris.EXCEPTIONS_URI, "_idContatto=1", "_idEvento"));
        assertEquals("Anna", WhiteListUi.column(ProviderUris.EXCEPTIONS_URI, "_idContatto=1", "persona"));

        // the group "Family" for every profile
        activity.findViewById(R.id.actEccApp_button_add).performClick();
        WhiteListUi.clickPopupItem(R.id.item_inserisci_gruppo);
        Intent groupPick = shadow.getNextStartedActivity();
        shadow.receiveResult(groupPick, Activity.RESULT_OK,
                WhiteListUi.pickFirstRow(ActivitySceltaGruppi.class, groupPick, R.id.ListView_Scelta_Cal));
        Intent allPick = shadow.getNextStartedActivity();
        // Here the real picker activity is built from the started intent, so that its all-profiles
        // button produces the result intent that is handed back.
        ActivitySceltaEventi picker = Robolectric.buildActivity(ActivitySceltaEventi.class, allPick).setup().get();
        picker.findViewById(R.id.bt_Tutti_Eventi).performClick();
        shadow.receiveResult(allPick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Group rows are keyed by _idGruppo and contact rows by _idContatto; choosing every
        // profile stores the literal "tutti" instead of an event id.
        assertEquals("tutti", WhiteListUi.column(ProviderUris.EXCEPTIONS_URI, "_idGruppo='7'", "_idEvento"));
        assertEquals("Family", WhiteListUi.column(ProviderUris.EXCEPTIONS_URI, "_idGruppo='7'", "persona"));

        // "Night" runs: its whitelist holds Anna and the group's members
        WhiteListUi.waitForRows(list, 2);
        WhiteListUi.waitUntil("whitelist of Night", () -> MainApplication.whiteList != null
                && MainApplication.whiteList.size() == 3);

        // tapping Anna's row (sorted by name: first) moves her to "Office"
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Tapping a row reopens the profile picker; its row 1 is Office.
        Intent retarget = shadow.getNextStartedActivity();
        shadow.receiveResult(retarget, Activity.RESULT_OK,
                WhiteListUi.pickRow(ActivitySceltaEventi.class, retarget, R.id.ListView_Scelta_Evento, 1));
        assertEquals(office, WhiteListUi.column(ProviderUris.EXCEPTIONS_URI, "_idContatto=1", "_idEvento"));
        // Once contact 1 belongs to Office, only the group's two numbers remain, in this exact
        // order, in the whitelist of the running Night.
        WhiteListUi.waitUntil("whitelist of the group only", () -> MainApplication.whiteList != null
                && MainApplication.whiteList.equals(Arrays.asList("+39111111", "+39222222")));

        // the group is switched off
        WhiteListUi.waitForRows(list, 2);
        // Child 1 is the group row, because the contact row sorts first by name.
        list.getChildAt(1).findViewById(R.id.ckb_Attivato_row_List_Eccezioni).performClick();
        assertEquals("0", WhiteListUi.column(ProviderUris.EXCEPTIONS_URI, "_idGruppo='7'", "attivato"));

        // a contact and a group renamed in the contacts app show their new names when the tab comes back
        contacts.rename(1, "Anna Rossi");
        contacts.renameGroup(7, "Ufficio Milano");
        // Pausing and resuming brings the tab back, and that re-reads the renamed names from the
        // contacts provider into the persona column.
        controller.pause().resume();
        assertEquals("Anna Rossi", WhiteListUi.column(ProviderUris.EXCEPTIONS_URI, "_idContatto=1", "persona"));
        assertEquals("Ufficio Milano", WhiteListUi.column(ProviderUris.EXCEPTIONS_URI, "_idGruppo='7'", "persona"));

        // Anna is deleted after the snackbar's OK
        list = activity.findViewById(R.id.list_Eccezioni);
        WhiteListUi.waitForRows(list, 2);
        // A long press only shows the snackbar; the row is deleted once its action is clicked.
        WhiteListUi.longPressRow(list, 0);
        WhiteListUi.clickSnackAction();
        assertEquals(0, WhiteListUi.count(ProviderUris.EXCEPTIONS_URI, "_idContatto=1"));

        // "clear the list" empties the table after its dialog
        activity.findViewById(R.id.actEccApp_button_add).performClick();
        WhiteListUi.clickPopupItem(R.id.item_clear_whitelist);
        // The confirmation dialog is found by the text of string_1, and its positive button
        // empties the table; a null selection then counts every remaining row.
        WhiteListUi.pressDialog(app.getString(R.string.string_1), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, WhiteListUi.count(ProviderUris.EXCEPTIONS_URI, null));
    }
}
