/*
 * Opens ActivityMain under Robolectric with its two seeded profiles, Night and Office, and drives
 * the profiles list one test per feature. open() waits until the list's row count matches the
 * EVENTS_URI rows, and waitFor polls by idling the main looper until a condition holds or ten
 * seconds pass. Every save reloads the list and may rebind row views, so tests look rows up again
 * by label through row() instead of keeping views. Popup menus and snackbars live in windows
 * outside the activity's view tree, so windows() reads them by reflection. Results are checked
 * through tbEventi columns, preferences, dialogs, started activities or broadcasts.
 */
package com.garvidex.garvidex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.calendar.PlaceRepository;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.recurrence.RecurrencePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The profiles tab as the main screen hosts it: each change made on a row lands in tbEventi.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileListFragmentTest {

    /**
     * JUnit builds a fresh instance per test, so each test gets this field anew.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Only set by open(); any helper that reads it needs open() to have run first.
     */
    private ActivityMain activity;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.SEND_SMS);
        // not the first run: no help dialog over the tab
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("A29", false).putLong("A51", System.currentTimeMillis()).commit();
    }

    private ListView open(Intent intent) {
        // setup() runs create, start and resume, but the list is filled later, so callers rely on
        // the wait below.
        activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.profili_list);
        // Both checks are needed: the adapter must hold every provider row, and at least one row
        // must be laid out, because row() searches only attached children.
        waitFor(() -> list.getCount() == count() && list.getChildCount() > 0);
        return list;
    }

    private ListView open() {
        return open(new Intent(app, ActivityMain.class));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // The ten-second deadline is wall-clock time; each round runs the due main-looper tasks,
        // then sleeps 10 ms so that work on other threads can progress.
        long end = System.currentTimeMillis() + 10_000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs any callbacks posted just as the condition became true, before the
        // caller asserts.
        idle();
    }

    /** A row not yet bound counts as a condition not yet reached. */
    private static boolean holds(BooleanSupplier condition) {
        // row() throws AssertionError while a row is not yet attached; here that error counts as
        // false, so the polling goes on.
        try {
            return condition.getAsBoolean();
        } catch (AssertionError notYet) {
            return false;
        }
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private int count() {
        // With no projection and no selection, every profile row is counted.
        try (Cursor c = app.getContentResolver().query(ProviderUris.EVENTS_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The value of a tbEventi column for the profile with this name. */
    private String column(String name, String column) {
        try (Cursor c = app.getContentResolver().query(ProviderUris.EVENTS_URI, new String[]{column},
                "nomeEvento = ?", new String[]{name}, null)) {
            // Returns null when no profile has this name; the delete test relies on that.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private View row(ListView list, String name) {
        // Only attached children are searched, so a profile scrolled out of view is not found; the
        // label text is trimmed before it is compared.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (((TextView) child.findViewById(R.id.label)).getText().toString().trim().equals(name))
                return child;
        }
        throw new AssertionError("no row " + name);
    }

    /** Opens the row of this profile; returns the (possibly new) row view. */
    private View expand(ListView list, String name) {
        // After the click the list may rebind, so the row is looked up again once the expand area
        // shows.
        click(row(list, name).findViewById(R.id.profilo_item));
        waitFor(() -> row(list, name).findViewById(R.id.expand_area).getVisibility() == View.VISIBLE);
        return row(list, name);
    }

    /** The profile that the row of this name is bound to. */
    private Profile bound(ListView list, String name) {
        // Reads the Profile held by the row's RowHolder tag, which is the object the row was last
        // bound to.
        return ((ProfileListFragment.ProfileListActions.RowHolder) row(list, name).getTag()).profile;
    }

    private void waitForColumn(String name, String column, String value) {
        // Calling equals on value keeps a null column (no such profile) from throwing.
        waitFor(() -> value.equals(column(name, column)));
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            // WindowManagerGlobal's mViews holds every window's root view, including popups and
            // snackbars; the list is copied so later window changes do not touch the copy being
            // iterated.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(global));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The item with this title in the open popup menu. */
    private static void chooseMenuItem(String title) {
        // In each window the first ListView found depth-first is taken as a menu; windows without
        // one are skipped.
        for (View window : windows()) {
            ListView menu = find(window, ListView.class);
            if (menu == null)
                continue;
            ListAdapter adapter = menu.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // contentEquals is used because a MenuItem title is a CharSequence, not
                // necessarily a String.
                if (adapter.getItem(i) instanceof android.view.MenuItem
                        && title.contentEquals(((android.view.MenuItem) adapter.getItem(i)).getTitle())) {
                    menu.performItemClick(null, i, adapter.getItemId(i));
                    idle();
                    return;
                }
            }
        }
        // Reached only when no window's list holds an item with this title.
        throw new AssertionError("no menu item " + title);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that can return the given view itself.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static AlertDialog latestAlertDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Failing here gives an assertion message where a cast would only throw
        // ClassCastException.
        assertTrue(dialog instanceof AlertDialog);
        return (AlertDialog) dialog;
    }

    @Test
    public void theSeededProfilesAreListedAndTheEmptyViewShowsWithoutAny() {
        ListView list = open();
        assertEquals(2, list.getCount());
        row(list, "Night");
        row(list, "Office");

        // Deleting every row must switch the list to its empty view.
        app.getContentResolver().delete(ProviderUris.EVENTS_URI, null, null);
        View empty = activity.findViewById(R.id.profili_empty_view);
        waitFor(() -> list.getCount() == 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void addingInsertsAProfile() {
        ListView list = open();
        click(activity.findViewById(R.id.actMain_button_add));
        // The add button's insert must reach both the provider and the adapter: 2 seeded rows plus
        // 1 gives 3.
        waitFor(() -> count() == 3 && list.getCount() == 3);
    }

    @Test
    public void theRenameDialogSavesTheNameCapitalised() {
        ListView list = open();
        click(expand(list, "Night").findViewById(R.id.edit_label));
        AlertDialog rename = latestAlertDialog();
        EditText field = find(rename.getWindow().getDecorView(), EditText.class);
        // The field starts with the current name, "Night".
        assertEquals("Night", field.getText().toString());
        field.setText("bedroom");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The lowercase entry "bedroom" is stored as "Bedroom", so the wait selects on the
        // capitalised name.
        waitForColumn("Bedroom", "nomeEvento", "Bedroom");
    }

    @Test
    public void theCalendarsSmsTextDialogSavesTheSmsBody() {
        open();
        // This dialog is built directly with a new Profile and the CALENDARIO target, and it edits
        // the SMS body preference rather than a tbEventi column.
        EditProfileDialogFragment.newInstance(new Profile(app), EditProfileDialogFragment.EditTarget.CALENDARIO)
                .show(activity.getSupportFragmentManager(), "calendarSms");
        idle();
        AlertDialog edit = latestAlertDialog();
        EditText field = find(edit.getWindow().getDecorView(), EditText.class);
        assertEquals(AppPreferences.getSmsBody(app), field.getText().toString());
        field.setText("In a meeting");
        click(edit.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("In a meeting", AppPreferences.getSmsBody(app));
    }

    @Test
    public void theStartTimeComesFromThePicker() {
        ListView list = open();
        click(row(list, "Office").findViewById(R.id.oraStart));
        TimePickerDialog picker = (TimePickerDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("TimerPickerDialog");
        assertNotNull(picker);
        // the picker opens at the profile's time; its OK hands the chosen time on
        assertEquals(8, picker.getSelectedTime().getHour());
        // The listener is called directly with 9:45:00; the column then holds "09:45", zero-padded
        // to two digits.
        picker.getOnTimeSetListener().onTimeSet(picker, 9, 45, 0);
        waitForColumn("Office", "oraInizio", "09:45");
    }

    @Test
    public void aWeeklyRecurrenceIsStoredAsItsRule() {
        ListView list = open();
        click(expand(list, "Office").findViewById(R.id.lyt_ripetizioni));
        RecurrencePickerDialog picker = (RecurrencePickerDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("recurrencePickerDialogFragment");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ((Spinner) dialog.findViewById(R.id.recurrence_freq)).setSelection(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            String rrule = column("Office", "rrule");
            return rrule != null && rrule.startsWith("FREQ=WEEKLY");
        });
    }

    @Test
    public void theSwitchTurnsTheProfileOnAndOff() {
        ListView list = open();
        click(row(list, "Office").findViewById(R.id.onoff));
        waitForColumn("Office", "attivato", "1");
        // the switch stays disabled for two seconds against double taps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> row(list, "Office").findViewById(R.id.onoff).isEnabled());
        click(row(list, "Office").findViewById(R.id.onoff));
        waitForColumn("Office", "attivato", "0");
    }

    @Test
    public void deletingWaitsForTheSnackbarsOk() {
        ListView list = open();
        click(expand(list, "Night").findViewById(R.id.delete));
        // Before the snackbar's action is clicked, both profiles are still stored.
        assertEquals(2, count());
        View ok = null;
        for (View window : windows()) {
            // The snackbar is found in whichever window holds its action view; if several do, the
            // last one wins.
            if (window.findViewById(R.id.snack_bar_action) != null)
                ok = window.findViewById(R.id.snack_bar_action);
        }
        assertNotNull(ok);
        click(ok);
        waitFor(() -> count() == 1 && column("Night", "_id") == null);
    }

    @Test
    public void theOptionsLandInTheirColumns() {
        ContentValues running = new ContentValues();
        running.put("eseguito", "1");
        // while a profile runs (the phone silent) the mobile data option is offered
        app.getContentResolver().update(ProviderUris.EVENTS_URI, running, "nomeEvento = ?", new String[]{"Night"});
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ListView list = open();
        View office = expand(list, "Office");
        int[] ids = {R.id.vibrate_onoff, R.id.bluetooth_onoff, R.id.data_onoff};
        // Paired by index with ids: the vibrate, bluetooth and data clicks are checked by these
        // three getters.
        List<Predicate<Profile>> saved = Arrays.asList(Profile::isVibrate, Profile::isBluetoothOff, Profile::isDataOff);
        for (int i = 0; i < ids.length; i++) {
            Profile clicked = bound(list, "Office");
            assertEquals(View.VISIBLE, row(list, "Office").findViewById(ids[i]).getVisibility());
            click(row(list, "Office").findViewById(ids[i]));
            // each save reloads the list: the next click goes to the row bound from the saved values
            Predicate<Profile> option = saved.get(i);
            // The != is a reference check: a reload binds a new Profile object, so this waits for
            // the rebind, then tests the option on it.
            waitFor(() -> bound(list, "Office") != clicked && option.test(bound(list, "Office")));
        }
        // from Android Q an app cannot switch Wi-Fi off: the option is not offered
        assertEquals(View.GONE, office.findViewById(R.id.wireless_onoff).getVisibility());
        // Each option's column holds "1" once its click has been saved.
        waitForColumn("Office", "vibrazioneOnOff", "1");
        waitForColumn("Office", "bluetoothOnOff", "1");
        waitForColumn("Office", "dataOnOff", "1");
    }

    @Test
    public void blockingCallsNeedsTheCallScreeningRole() {
        ListView list = open();
        CustomSwitchButton block = expand(list, "Office").findViewById(R.id.cust_swc_btn_blocco_chiamate);
        click(block);
        // without the role the switch goes back off, nothing is saved and the role is asked for
        assertFalse(block.isChecked());
        AlertDialog ask = latestAlertDialog();
        assertEquals(app.getString(R.string.string_notif_request_app_dialer_default),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        // The dialog's positive button starts the role request.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.getAction());
        // The refused click wrote nothing, so the column is still "0".
        assertEquals("0", column("Office", "bloccaChiamataInArrivo"));

        // Once the shadow RoleManager reports the call screening role as held, the same click
        // keeps the switch on and saves "1".
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        click(block);
        assertTrue(block.isChecked());
        waitForColumn("Office", "bloccaChiamataInArrivo", "1");
    }

    @Test
    public void theListSortsByStartTimeOrByName() {
        ListView list = open();
        click(activity.findViewById(R.id.frgProf_Sort_Btn));
        // Sorted by start time, Office comes before Night; sorted by name, Night comes first
        // because N sorts before O.
        chooseMenuItem(app.getString(R.string.string_ordina_ora_inizio));
        waitFor(() -> "Office".equals(name(list, 0)));
        assertEquals("Night", name(list, 1));

        click(activity.findViewById(R.id.frgProf_Sort_Btn));
        chooseMenuItem(app.getString(R.string.string_ordina_nome));
        waitFor(() -> "Night".equals(name(list, 0)));
    }

    private static String name(ListView list, int position) {
        // The adapter's item is a Cursor moved to this position, so the name is read from the
        // nomeEvento column.
        Cursor c = (Cursor) list.getAdapter().getItem(position);
        return c.getString(c.getColumnIndexOrThrow("nomeEvento"));
    }

    @Test
    public void quickStartSendsItsMinutesToTheAlarmHandler() {
        open();
        click(activity.findViewById(R.id.actMain_button_avvio_rapido));
        // One second of looper time passes after the quick start button, before the 15-minute
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(activity.findViewById(R.id.fab15Minuti));
        Intent sent = null;
        // Only broadcasts aimed at BroadcastAlarmsHandler are kept; if there are several, the last
        // one is checked.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null
                    && BroadcastAlarmsHandler.class.getName().equals(intent.getComponent().getClassName()))
                sent = intent;
        }
        assertNotNull(sent);
        assertTrue(sent.hasCategory("CATEGORY_START_AVVIO_RAPIDO"));
        // The -1 default makes a missing durata extra fail the check instead of matching 15.
        assertEquals(15, sent.getIntExtra("durata", -1));
    }

    @Test
    public void inQuickStartModeTheButtonIsUsableAgainOnceTheSearchEnds() {
        // With option Ce01 on, the quick start button follows whether any profile is running.
        AppPreferences.setOptionCe01(true, app);
        open();
        View quickStart = activity.findViewById(R.id.actMain_button_avvio_rapido);
        // a run starts, then ends; each time the services refresh the button
        ContentValues running = new ContentValues();
        running.put("eseguito", "1");
        app.getContentResolver().update(ProviderUris.EVENTS_URI, running, "nomeEvento = ?", new String[]{"Night"});
        // The button state changes only when refreshUi runs: disabled while Night has eseguito
        // "1", enabled again at "0".
        ActivityMain.refreshUi();
        idle();
        assertFalse(quickStart.isEnabled());

        running.put("eseguito", "0");
        app.getContentResolver().update(ProviderUris.EVENTS_URI, running, "nomeEvento = ?", new String[]{"Night"});
        ActivityMain.refreshUi();
        idle();
        assertTrue(quickStart.isEnabled());
    }

    @Test
    public void theIntentsProfileIsOpenedAtStart() {
        long office = Long.parseLong(column("Office", "_id"));
        // The profile's _id goes in the extra as a long; the row of that profile must be expanded
        // without any click.
        ListView list = open(new Intent(app, ActivityMain.class).putExtra("garvidex.scroll.to.profilo", office));
        waitFor(() -> row(list, "Office").findViewById(R.id.expand_area).getVisibility() == View.VISIBLE);
    }

    @Test
    public void helpExplainsTheTab() {
        open();
        click(activity.findViewById(R.id.profili_help));
        AlertDialog help = latestAlertDialog();
        TextView title = help.findViewById(R.id.alertTitle);
        // Only the ending of the help title is compared to the profiles string.
        assertTrue(title.getText().toString().endsWith(app.getString(R.string.string_profiles)));
    }

    @Test
    public void aRecycledRowShowsNoPlaceForAProfileWithout() {
        PlaceRepository home = new PlaceRepository();
        home.name = "Home";
        // The place's id is set by insert and then stored in Office's id_luogo column.
        PlaceRepository.insert(app.getContentResolver(), home);
        ContentValues place = new ContentValues();
        place.put("id_luogo", home.id);
        app.getContentResolver().update(ProviderUris.EVENTS_URI, place, "nomeEvento = ?", new String[]{"Office"});
        ListView list = open();
        View office = row(list, "Office");
        // Office's place spinner shows position 1, the inserted place.
        assertEquals(1, ((Spinner) office.findViewById(R.id.spinner_luogo)).getSelectedItemPosition());

        // the row view that showed Office is reused for Night
        int night = "Night".equals(name(list, 0)) ? 0 : 1;
        // Passing Office's row as convertView makes the adapter rebind that very view for Night,
        // which has no place, so its spinner must show position 0.
        View reused = list.getAdapter().getView(night, office, list);
        assertEquals(0, ((Spinner) reused.findViewById(R.id.spinner_luogo)).getSelectedItemPosition());
    }

    @Test
    public void theDataOptionIsHiddenWhileNothingRuns() {
        ListView list = open();
        // With no profile running, the data option stays hidden; this is the reverse of
        // theOptionsLandInTheirColumns.
        assertEquals(View.GONE, expand(list, "Office").findViewById(R.id.data_onoff).getVisibility());
    }
}
