/*
 * Opens ActivitySettings and walks SettingsPreferenceFragment by clicking category rows on the
 * root screen. Each click puts the category screen in content_frame, and popBackStackImmediate
 * returns to the root. Tests then click preferences and check what follows: the value written
 * through AppPreferences or the default shared preferences, the activity started, or the dialog
 * shown. Other entry points are covered too: a round widget's clock click that starts the screen,
 * the ringtone picker result with its volume preview, and the repeated-caller rule read back
 * through AppUtils.
 */
package com.garvidex.garvidex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.customView.BackupDialog;
import com.garvidex.garvidex.fragment.SettingsPreferenceFragment;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.AudioPlayer;
import com.garvidex.garvidex.widget.WidgetRoundProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The settings screen: ActivitySettings hosting SettingsPreferenceFragment and its six categories.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsPreferenceFragment shown(ActivitySettings activity) {
        // The fragment currently in content_frame: the category screen after a category click, and
        // the root again after a pop.
        return (SettingsPreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the root screen's category row and returns the category screen it opens. */
    private static SettingsPreferenceFragment open(ActivitySettings activity, String category) {
        // The category row is looked up on the current screen, so this must be called while the
        // root is shown.
        shown(activity).findPreference(category).performClick();
        idle();
        return shown(activity);
    }

    private static ActivitySettings start(Intent intent) {
        // A null intent builds the activity with its default intent. An intent from the widget
        // opens the screen as the widget asked.
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void eachCategoryOpensAndItsSwitchesLandUnderTheKeysTheirReadersUse() {
        ActivitySettings activity = start(null);
        // Each pair holds a category row key and a preference that must exist on that category's
        // screen. Popping after each pair returns to the root for the next row.
        String[][] categories = {
                {"pref_key_category_notifiche", "A1278"},
                {"pref_key_category_generale", "X50"},
                {"pref_key_category_suoneria", "W763"},
                {"pref_key_category_backup", "BK01"},
                {"pref_key_category_localizzazione", "L01"},
                {"pref_key_category_widget", "X86"}};
        for (String[] category : categories) {
            SettingsPreferenceFragment screen = open(activity, category[0]);
            assertNotNull(category[0], screen.findPreference(category[1]));
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        // the unused SMS category stays hidden
        assertFalse(shown(activity).findPreference("pref_key_category_opz_invio_sms").isVisible());

        SettingsPreferenceFragment widget = open(activity, "pref_key_category_widget");
        // Clicking A46 turns its option on, and clicking X86 starts the quick-start whitelist
        // activity.
        widget.findPreference("A46").performClick();
        assertTrue(AppPreferences.isOptionA46(app));
        widget.findPreference("X86").performClick();
        assertEquals(ActivityWhiteListAvvioRapido.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.getSupportFragmentManager().popBackStackImmediate();

        // With storage access granted, the backup row shows BackupDialog, which is found by its
        // fragment tag.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(activity, "pref_key_category_backup").findPreference("BK01").performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("BackupDialog") instanceof BackupDialog);
    }

    @Test
    public void theRoundWidgetsClockOpensTheWidgetCategory() {
        // Creates a round widget and clicks its clock view. The intent it starts is taken from the
        // application shadow and used to build ActivitySettings, which must then show A45.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetRoundProvider.class, R.layout.widget_round_layout);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_round_time_clock).performClick();
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), started.getComponent().getClassName());

        assertNotNull(shown(start(started)).findPreference("A45"));
    }

    @Test
    public void turningTheServiceNotificationOffWarnsAndCancelTurnsItBackOn() {
        SettingsPreferenceFragment screen = open(start(null), "pref_key_category_notifiche");
        SwitchPreferenceCompat notification = screen.findPreference("A1278");
        // A03 starts enabled. Switching A1278 off stores false, disables A03 and A04, and shows a
        // warning. The warning's negative button then restores both the switch and the stored
        // value to true.
        assertTrue(screen.findPreference("A03").isEnabled());

        notification.performClick();
        assertFalse(AppPreferences.isOptionA1278(app));
        assertFalse(screen.findPreference("A03").isEnabled());
        assertFalse(screen.findPreference("A04").isEnabled());
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());

        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(notification.isChecked());
        assertTrue(AppPreferences.isOptionA1278(app));
    }

    @Test
    public void checkingCallersAgainstContactsWithoutTheirPermissionLeavesTheSwitchOff() {
        SettingsPreferenceFragment screen = open(start(null), "pref_key_category_generale");
        SwitchPreferenceCompat contacts = screen.findPreference("Q01");

        // Contacts access is not granted, so the click leaves Q01 unchecked and its stored value
        // false.
        contacts.performClick();
        idle();
        assertFalse(contacts.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Q01", false));
    }

    @Test
    public void aPickedRingtoneIsStoredAndItsVolumePreviewPlaysForThreeSeconds() throws Exception {
        ActivitySettings activity = start(null);
        SettingsPreferenceFragment screen = open(activity, "pref_key_category_suoneria");

        screen.findPreference("A20-BIS").performClick();
        // The picker is started for a result and answered with a content URI. That URI's string is
        // what getRingtoneUri then returns.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), AppPreferences.getRingtoneUri(app));

        // Registers 30,000 ms of media for the picked URI, so the shadow MediaPlayer has something
        // to play for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(30000, 0));
        SeekBar volume = activity.findViewById(R.id.seekbar);
        volume.setProgress(40);
        // The listener is called directly with fromUser true, as a drag would call it. Afterwards
        // W763 holds 40 and the preview is playing.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(app).getInt("W763", 0));
        assertTrue(AudioPlayer.getInstance(app).isPlaying());

        // Waits 3.5 s of real time, half a second past the three-second preview, before checking
        // that both the instance and the static flag report stopped.
        Thread.sleep(3500);
        assertFalse(AudioPlayer.getInstance(app).isPlaying());
        assertFalse(AudioPlayer.playing);
    }

    @Test
    public void theEmergencyCallsPreferenceSetsTheRepeatedCallerRule() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG);
        ActivitySettings activity = start(null);
        SettingsPreferenceFragment screen = open(activity, "pref_key_category_generale");

        // the switch on the row turns the rule on
        activity.findViewById(R.id.custom_switch_preference_switch).performClick();
        assertTrue(AppPreferences.isOptionX50(app));

        // the row opens the dialog of calls and minutes: 3 calls in 10 minutes
        Preference emergency = screen.findPreference("X50");
        emergency.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.pik_Numero_Chiamate)).setValue(3);
        ((NumberPicker) dialog.findViewById(R.id.pik_Range_Minuti)).setValue(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, AppPreferences.getOptionA09(app));
        assertEquals(10, AppPreferences.getOptionA10(app));

        // the call handler's rule: the third call of a number within the minutes rings
        assertFalse(AppUtils.isExceptionNumber(app, "+390612345678"));
        assertFalse(AppUtils.isExceptionNumber(app, "+390612345678"));
        assertTrue(AppUtils.isExceptionNumber(app, "+390612345678"));
    }
}
