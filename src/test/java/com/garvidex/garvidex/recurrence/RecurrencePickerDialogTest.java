/*
 * Shows RecurrencePickerDialog in a bare AppCompatActivity with its bundle arguments (start, zone
 * and an optional stored rule). The test sets the widgets as a user would, presses OK and reads
 * what the change listener received. setUp fixes the UK locale and the UTC default zone, and
 * tearDown restores both values captured at construction.
 */
package com.garvidex.garvidex.recurrence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.premium.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The profiles tab's recurrence dialog: the user's choices come back as the RRULE tbEventi
 * stores, with the start of the first run.
 */
@RunWith(RobolectricTestRunner.class)
public class RecurrencePickerDialogTest {

    private final Locale savedLocale = Locale.getDefault();
    private final TimeZone savedZone = TimeZone.getDefault();
    /**
     * Starts as a marker rather than null, so a null after OK shows that the listener was called
     * with null.
     */
    private String rrule = "unset";
    private Time time;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.UK); // weeks start on Monday
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(savedLocale);
        TimeZone.setDefault(savedZone);
    }

    /**
     * The listener copies the rule and the first-run time into the test's fields. The main looper
     * is idled after show so the fragment transaction commits and getDialog returns the built
     * dialog.
     */
    private AlertDialog show(Bundle arguments) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecurrencePickerDialog dialog = new RecurrencePickerDialog();
        dialog.setArguments(arguments);
        dialog.setRecurrenceChangeListener(new RecurrencePicker.OnRecurrenceChangedListener() {
            @Override
            public void onTimeChanged(String recurrence, Time firstTime) {
                rrule = recurrence;
                time = firstTime;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "recurrencePickerDialogFragment");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Idling after the click runs any work the button posted before the fields are read.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWeeklyChoiceGivesTheRuleAndTheStart() {
        // 6 January 2031 is a Monday
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
        start.clear();
        // This is 08:30 in Rome on 6 January 2031, which is 07:30 UTC; the dialog is told the Rome
        // zone through the bundle.
        start.set(2031, Calendar.JANUARY, 6, 8, 30);
        Bundle arguments = new Bundle();
        arguments.putLong("bundle_event_start_time", start.getTimeInMillis());
        arguments.putString("bundle_event_time_zone", "Europe/Rome");
        AlertDialog dialog = show(arguments);

        ((Spinner) dialog.findViewById(R.id.recurrence_freq)).setSelection(2);
        ((EditText) dialog.findViewById(R.id.recurrence_interval)).setText("2");
        // In the UK locale's Monday-first week, child 0 is Monday, so children 2 and 4 are
        // Wednesday and Friday. Frequency position 2 and end position 2 mean weekly and by count,
        // as the asserted rule shows.
        LinearLayout days = dialog.findViewById(R.id.recurrence_weekdays);
        // Monday (the start's day) is on; Wednesday and Friday are added
        ((ToggleButton) days.getChildAt(2)).setChecked(true);
        ((ToggleButton) days.getChildAt(4)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.recurrence_end)).setSelection(2);
        ((EditText) dialog.findViewById(R.id.recurrence_count)).setText("6");
        ok(dialog);

        assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE,FR;COUNT=6", rrule);
        // Monday is among the chosen days, so the first run is the start day itself.
        assertEquals(2031, time.year);
        assertEquals(Calendar.JANUARY, time.month);
        assertEquals(6, time.monthDay);
    }

    @Test
    public void aStoredRuleIsShownAndCanBeEndedOrDropped() {
        Bundle arguments = new Bundle();
        arguments.putLong("bundle_event_start_time", System.currentTimeMillis());
        arguments.putString("bundle_event_time_zone", "UTC");
        arguments.putString("bundle_event_rrule", "FREQ=MONTHLY;INTERVAL=3;UNTIL=20310630T235959Z");
        // OK with nothing changed hands back the stored rule as it was.
        ok(show(arguments));
        assertEquals("FREQ=MONTHLY;INTERVAL=3;UNTIL=20310630T235959Z", rrule);

        // A fresh dialog is built from the same arguments; frequency position 0 drops the
        // recurrence and the listener gets null.
        AlertDialog dialog = show(arguments);
        ((Spinner) dialog.findViewById(R.id.recurrence_freq)).setSelection(0);
        ok(dialog);
        assertNull(rrule);
    }
}
