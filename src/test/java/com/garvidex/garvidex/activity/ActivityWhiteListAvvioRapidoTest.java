/*
 * Drives ActivityWhiteListAvvioRapido with contacts filled through WhiteListContacts: two people
 * and a group of both. A quick start is marked as running. The test adds entries through the
 * contact and group pickers and checks the stored columns through
 * ProviderUris.WIDGET_WHITELIST_URI. It refreshes names on resume, then switches off and deletes
 * entries. MainApplication.whiteList changes asynchronously, so it is polled with waits.
 * WhiteListUi carries out the popup, snackbar and long-press steps, and tearDown lets their
 * pending work settle.
 */
package com.garvidex.garvidex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceEventsHandler;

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
 * The quick-start whitelist: entries added through the contact and group pickers land in
 * tbWhiteListWidget, can be switched off and deleted, and the running quick-start whitelist
 * follows them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWhiteListAvvioRapidoTest {

    private Application app;
    /**
     * Kept so the test can rename a contact and the group after they are stored.
     */
    private WhiteListContacts contacts;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        contacts = WhiteListContacts.install();
        contacts.addPhone(1, "Anna", "+39111111");
        contacts.addPhone(2, "Bruno", "+39222222");
        // Group 7 holds contacts 1 and 2, so adding the group brings both numbers into the running
        // whitelist.
        contacts.addGroup(7, "Family", 1, 2);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS);
        AppPreferences.setOptionFr89(app, false);
        // a quick start is running: the event service is up and C01 is set
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceEventsHandler.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        AppPreferences.setOptionC01(true, app);
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passes or fails.
        WhiteListUi.settle();
    }

    @Test
    public void entriesArePickedToggledAndDeleted() {
        ActivityController<ActivityWhiteListAvvioRapido> controller = Robolectric.buildActivity(ActivityWhiteListAvvioRapido.class).setup();
        ActivityWhiteListAvvioRapido activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ListView list = activity.findViewById(R.id.list_Eccezioni);

        // a contact, through the system contact picker
        activity.findViewById(R.id.actWhiteListWidget_button_add).performClick();
        // The add button opens a popup, and its contact item starts an ACTION_PICK. Answering it
        // with contact 1's URI stores Anna's number and name.
        WhiteListUi.clickPopupItem(R.id.item_inserisci_contatto);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
        assertEquals("+39111111", WhiteListUi.column(ProviderUris.WIDGET_WHITELIST_URI, "_idContatto=1", "numeroContatto"));
        assertEquals("Anna", WhiteListUi.column(ProviderUris.WIDGET_WHITELIST_URI, "_idContatto=1", "persona"));

        // a group, through ActivitySceltaGruppi
        activity.findViewById(R.id.actWhiteListWidget_button_add).performClick();
        WhiteListUi.clickPopupItem(R.id.item_inserisci_gruppo);
        Intent groupPick = shadow.getNextStartedActivity();
        // The group result comes from running ActivitySceltaGruppi on the pick intent and taking
        // its first row. The stored row gets the group name as persona and iconaGruppi as
        // photo_uri.
        shadow.receiveResult(groupPick, Activity.RESULT_OK,
                WhiteListUi.pickFirstRow(ActivitySceltaGruppi.class, groupPick, R.id.ListView_Scelta_Cal));
        assertEquals("Family", WhiteListUi.column(ProviderUris.WIDGET_WHITELIST_URI, "_idGruppo='7'", "persona"));
        assertEquals("iconaGruppi", WhiteListUi.column(ProviderUris.WIDGET_WHITELIST_URI, "_idGruppo='7'", "photo_uri"));

        // renamed in the contacts, the group and Anna show their new names on resume
        contacts.rename(1, "Anna Rossi");
        contacts.renameGroup(7, "Ufficio Milano");
        // Resuming re-reads the names from contacts, updating persona in both the contact row and
        // the group row.
        controller.pause().resume();
        assertEquals("Ufficio Milano", WhiteListUi.column(ProviderUris.WIDGET_WHITELIST_URI, "_idGruppo='7'", "persona"));
        assertEquals("Anna Rossi", WhiteListUi.column(ProviderUris.WIDGET_WHITELIST_URI, "_idContatto=1", "persona"));

        // the running whitelist now holds Anna and the group's members
        WhiteListUi.waitForRows(list, 2);
        // Anna's row gives +39111111 and the group gives +39111111 and +39222222. That makes size
        // 3, with a number listed twice when it comes from both.
        WhiteListUi.waitUntil("whitelist with both rows", () -> MainApplication.whiteList != null
                && MainApplication.whiteList.size() == 3);

        // switching Anna off is stored and leaves only the group's numbers
        list.getChildAt(0).findViewById(R.id.ckb_Attivato_row_List_Eccezioni).performClick();
        assertEquals("0", WhiteListUi.column(ProviderUris.WIDGET_WHITELIST_URI, "_idContatto=1", "attivato"));
        WhiteListUi.waitUntil("whitelist without Anna's row", () -> MainApplication.whiteList != null
                && MainApplication.whiteList.equals(Arrays.asList("+39111111", "+39222222")));

        // long press on the group, then the snackbar's OK deletes it
        WhiteListUi.waitForRows(list, 2);
        // The long press alone deletes nothing, so both rows remain. Only the snackbar action
        // removes the group row, and the whitelist then empties because Anna is switched off.
        WhiteListUi.longPressRow(list, 1);
        assertEquals(2, WhiteListUi.count(ProviderUris.WIDGET_WHITELIST_URI, null));
        WhiteListUi.clickSnackAction();
        assertEquals(0, WhiteListUi.count(ProviderUris.WIDGET_WHITELIST_URI, "_idGruppo='7'"));
        WhiteListUi.waitUntil("empty whitelist", () -> MainApplication.whiteList != null
                && MainApplication.whiteList.isEmpty());
        // Deleting the last active entry leaves the screen open.
        assertFalse(activity.isFinishing());
    }
}
