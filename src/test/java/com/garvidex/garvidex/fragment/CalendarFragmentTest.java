/*
 * Opens the main activity, moves its pager to the calendar tab and clicks that tab's controls,
 * checking each against AppPreferences. openCalendarTab takes the views from the CalendarFragment
 * itself. click and idle drain the main looper after each action, so listeners and dialogs have
 * run before the asserts. One test grants calendar and phone permissions first; the other grants
 * none and checks that the calendar stays off.
 */
package com.garvidex.garvidex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garvidex.garvidex.activity.ActivityElegibleEvents;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's calendar tab: each switch lands in its setting.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    private final Application app = androidx.test.core.app.ApplicationProvider.getApplicationContext();

    /**
     * Set by openCalendarTab and used later to read started activities and permission requests.
     */
    private ActivityMain activity;

    /** The calendar tab's view (the other tabs hold views of the same ids). */
    private View openCalendarTab() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Idling lets the pager create that page's fragment before the code searches for it.
        idle();
        // Views are taken from the fragment because the other tabs reuse the same ids, and a
        // lookup across the whole activity could return their views.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CalendarFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no calendar tab");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    @Test
    public void theCalendarTabsSwitchesLandInTheirSettings() {
        // Granted before the tab opens, so enabling the calendar does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS);
        View tab = openCalendarTab();

        click(tab.findViewById(R.id.layout_abilita_calendario));
        assertTrue(AppPreferences.isOptionA25(app));
        // Enabling the calendar shows the settings scroll view.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.calendar_scrollView).getVisibility());

        click(tab.findViewById(R.id.calend_vibrate_onoff));
        click(tab.findViewById(R.id.calend_bluetooth_onoff));
        assertTrue(AppPreferences.isOptionA26(app));
        assertTrue(AppPreferences.isOptionA36(app));
        // The vibrate and bluetooth switches set only their own options; A34 stays off.
        assertFalse(AppPreferences.isOptionA34(app));

        click(tab.findViewById(R.id.lyt_abilita_blocco_chiamate));
        assertTrue(AppPreferences.isOptionA4147(app));

        // before/after minutes: the dialog's pickers are stored as indexes, shown as minutes
        CustomSwitchButton offsets = tab.findViewById(R.id.lyt_abilita_inizio_fine_evento_antic_post);
        click(offsets);
        // The click opens a dialog that holds the two pickers.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.pik_minuts_before)).setValue(4);
        ((NumberPicker) dialog.findViewById(R.id.pik_minuts_after)).setValue(5);
        // Picker index 4 (before) and 5 (after) are stored as 30 and 60 minutes, and the summary
        // shows those minutes.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(30, AppPreferences.getRoundRobinDelayAlt(app));
        assertEquals(60, AppPreferences.getRoundRobinDelay(app));
        assertEquals(app.getString(R.string.string_abilita_inizio_fine_evento_antic_post_summary, 30, 60),
                ((TextView) offsets.findViewById(R.id.custom_switch_button_summary)).getText().toString());

        // the radius is stored only once the user touches the spinner
        Spinner radius = tab.findViewById(R.id.spinner_luogo);
        int storedRadius = AppPreferences.getOptionKt01(app);
        // A selection made in code, with no touch first, leaves the stored radius alone.
        radius.setSelection(3);
        idle();
        assertEquals(storedRadius, AppPreferences.getOptionKt01(app));
        long now = SystemClock.uptimeMillis();
        // A touch down on the spinner marks the next selection as the user's.
        radius.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        radius.setSelection(4);
        idle();
        // Position 4 stores a radius of 10000.
        assertEquals(10000, AppPreferences.getOptionKt01(app));

        click(tab.findViewById(R.id.lyt_cal_visualize_eligible_events));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The eligible-events row starts ActivityElegibleEvents.
        assertEquals(ActivityElegibleEvents.class.getName(), next.getComponent().getClassName());

        // A second click switches the calendar off and shows the disabled label.
        click(tab.findViewById(R.id.layout_abilita_calendario));
        assertFalse(AppPreferences.isOptionA25(app));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.lbl_calend_disabled).getVisibility());
    }

    @Test
    public void withoutCalendarPermissionTheCalendarStaysOff() {
        View tab = openCalendarTab();

        click(tab.findViewById(R.id.layout_abilita_calendario));

        // With no permissions granted, the click only asks for them.
        assertFalse(AppPreferences.isOptionA25(app));
        // the permission is asked for and the switch is left off
        assertEquals(1946, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The switch itself stays unchecked, not only the stored option.
        assertFalse(((CompoundButton) tab.findViewById(R.id.switch_abilita_calendario)).isChecked());
    }
}
