/*
 * Exercises the eligible-events screen under Robolectric. Each test fills the calendar installed
 * by SystemCalendar and runs the calendar sync directly through the Sync subclass, so its rows are
 * stored before ActivityElegibleEvents is built. The tests then read the rows the screen's
 * ListView has laid out. After every interaction the helpers idle the main looper, so that posted
 * work, dialogs and list updates land before the next assertion. The popup menu is reached through
 * the window manager's root views and dialogs through ShadowDialog. Tests that change the rules or
 * the calendar while the screen is open poll the list, because its reload does not finish on the
 * main thread.
 */
package com.garvidex.garvidex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.service.SystemCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The eligible-events screen: the synced tbCalendario rows, the keyword rule, the Microsoft
 * account row with the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityElegibleEventsTest {

    /** The calendar sync, run here at once instead of through the job queue. */
    public static class Sync extends ServiceCalendarEventsHandler {
        /**
         * Calls onHandleWork synchronously with the intent from createIntent, so the whole sync
         * has finished when run returns. sync() creates the service through Robolectric first, so
         * it is attached to the application before this runs.
         */
        void run() {
            onHandleWork(createIntent(this));
        }
    }

    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Assigned by each test that opens the screen, and read afterwards for its views.
     */
    private ActivityElegibleEvents activity;

    @Before
    public void setUp() {
        // Every test starts with calendar read access granted, for both the sync and the screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper, so clicks, shown dialogs and adapter
        // updates have taken effect before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private void sync() {
        // Builds and creates the service before run, then idles so any main-thread work the sync
        // posted is delivered.
        Robolectric.buildService(Sync.class).create().get().run();
        idle();
    }

    /**
     * Reads only the child views currently laid out, not the adapter, so it reports what is on
     * screen. A list with no laid-out children gives an empty result.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_Evento_Row_List_Eventi)).getText().toString());
        }
        return titles;
    }

    /** The window added last: the shown popup menu. */
    private static View lastWindow() {
        // Reads WindowManagerGlobal's private mViews list by reflection and returns its last root
        // view. Reflection failures become an AssertionError so the test fails loudly. With no
        // window added, roots.get(-1) would throw.
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<?> roots = (List<?>) views.get(instance);
            return (View) roots.get(roots.size() - 1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree has
     * none. findEditText below works the same way for EditText.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Two events of a followed calendar, synced into tbCalendario; the screen open on them. */
    private ListView openOnTwoEvents() {
        // Both events start a day ahead, and Meeting starts two hours before Lunch. So the name
        // order (Lunch, Meeting) differs from the date order (Meeting, Lunch), which lets the sort
        // test tell the two apart.
        SystemCalendar calendar = SystemCalendar.install();
        long work = calendar.addCalendar("Work");
        long start = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
        calendar.addEvent(work, "Meeting", start, start + DateUtils.HOUR_IN_MILLIS, null, null);
        calendar.addEvent(work, "Lunch", start + 2 * DateUtils.HOUR_IN_MILLIS, start + 3 * DateUtils.HOUR_IN_MILLIS, null, null);
        sync();
        activity = Robolectric.buildActivity(ActivityElegibleEvents.class).setup().get();
        idle();
        return activity.findViewById(R.id.list);
    }

    @Test
    public void theFollowedEventsAreListedAndSortedByDate() {
        ListView list = openOnTwoEvents();
        assertEquals(Arrays.asList("Lunch", "Meeting"), titles(list)); // by name at first

        click(activity.findViewById(R.id.button_order));
        // The order button's popup menu lives in its own window, so its list is found through the
        // last added root view.
        ListView menu = findListView(lastWindow());
        menu.performItemClick(menu.getChildAt(0), 0, 0); // by date
        idle();

        assertEquals(Arrays.asList("Meeting", "Lunch"), titles(list));
    }

    @Test
    public void theExcludeRuleDropsTheEventWithItsWord() {
        ListView list = openOnTwoEvents();

        // Types the word into the exclude-keys dialog and confirms it, then turns on the exclude
        // checkbox. The two asserts check that both values reached AppPreferences before the sync
        // runs.
        click(activity.findViewById(R.id.lyt_act_cal_rule_exclude_keys_button));
        AlertDialog words = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(words.getWindow().getDecorView()).setText("Lunch");
        click(words.getButton(DialogInterface.BUTTON_POSITIVE));
        click(activity.findViewById(R.id.checkbox_rule_exclude));
        assertEquals("Lunch", AppPreferences.getExcludeMode(app));
        assertTrue(AppPreferences.isOptionB01(app));
        // Syncs with the rule stored. The loop below then polls up to 100 times, 50 ms apart
        // (about 5 seconds in all), idling each time until exactly one row shows.
        sync();

        // the list's loader reloads on a background thread
        for (int i = 0; i < 100 && titles(list).size() != 1; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertEquals(Arrays.asList("Meeting"), titles(list));
    }

    @Test
    public void aRowOfAOneOffEventReusedForARecurringOneShowsItsRecurrence() {
        SystemCalendar calendar = SystemCalendar.install();
        long work = calendar.addCalendar("Work");
        long start = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
        // A single one-off event is synced first, so the list holds one row before the calendar
        // changes under it.
        calendar.addEvent(work, "Lunch", start, start + DateUtils.HOUR_IN_MILLIS, null, null);
        sync();
        activity = Robolectric.buildActivity(ActivityElegibleEvents.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(Arrays.asList("Lunch"), titles(list));

        // Lunch leaves the calendar and a daily stand-up comes in: the list reloads into Lunch's row
        app.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, "title='Lunch'", null);
        // Standup starts at the same time with end 0, the RFC 5545 rule FREQ=DAILY and the ISO
        // 8601 duration PT15M, making it a recurring event rather than one with a fixed end.
        calendar.addEvent(work, "Standup", start, 0, "FREQ=DAILY", "PT15M");
        sync();
        // Polls like the exclude test until Standup is the only title, then checks the row that
        // now shows it.
        for (int i = 0; i < 100 && !titles(list).equals(Arrays.asList("Standup")); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertEquals(Arrays.asList("Standup"), titles(list));

        // The recurrence field must be visible and non-empty, so a row first bound to a one-off
        // event must not keep that field hidden when rebound.
        TextView recurrence = list.getChildAt(0).findViewById(R.id.events_Info2);
        assertNotNull(recurrence);
        assertEquals(View.VISIBLE, recurrence.getVisibility());
        assertFalse(TextUtils.isEmpty(recurrence.getText()));
    }

    @Test
    public void signingInWithTheStandInEndsSignedOut() {
        // No sync is run here, because only the account switch is exercised.
        activity = Robolectric.buildActivity(ActivityElegibleEvents.class).setup().get();
        CustomSwitchButton account = activity.findViewById(R.id.microsoft_graph_signin);

        click(account);

        // After the click the switch is unchecked, a cancel toast is shown and the switch's info
        // line is gone. A canceled sign-in therefore leaves no signed-in state on the row.
        assertFalse(account.isChecked());
        assertEquals("Authentication canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, account.findViewById(R.id.custom_switch_button_info).getVisibility());
    }
}
