/*
 * Drives the shortcut widget and the round countdown widget the way a launcher does. Robolectric's
 * widget manager creates each widget, and its configure activity runs with the widget id. The test
 * then clicks views in the widget's rendered layout and idles the engine. Afterwards it checks the
 * ringer mode, the quick-start stop alarm and the posted notifications. Widget views are fetched
 * again after each action, because a click can redraw the widget.
 */
package com.garvidex.garvidex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.EngineFixture;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The shortcut widget (WidgetProvider, WidgetSettings, BroadcastWidgetsHandler) and the round
 * countdown widget (WidgetRoundProvider, ActivityWidgetRoundSettings, WidgetRoundService), placed
 * and tapped as a launcher does it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The action the tests use to find the alarm that ends a quick start.
     */
    private static final String QUICK_STOP = "ACTION_STOP_ALLARME_AVVIO_RAPIDO";
    /**
     * Notification id the tests look up while a timed quick start runs.
     */
    private static final int TIMED_QUICK_START = 10101;

    private final EngineFixture fx = new EngineFixture();
    /**
     * Shadow of the app's widget manager: it creates widgets and returns the views last rendered
     * for them.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(fx.app));

    @Test
    public void aFifteenMinuteShortcutSilencesThePhoneAndSetsItsStopAlarm() throws Exception {
        int id = placeShortcut(R.id.image_15);
        View widget = widgets.getViewFor(id);
        ImageView image = widget.findViewById(R.id.widget_image);
        // The shortcut must show the icon of the 15-minute option.
        assertEquals(R.mipmap.ic_15, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("+15 min", ((TextView) widget.findViewById(R.id.widget_text)).getText().toString());

        // Taken before the click, so the alarm's delay is measured from no later than the moment
        // it was set.
        long now = System.currentTimeMillis();
        image.performClick();
        EngineFixture.idle();

        assertEquals(AudioManager.RINGER_MODE_SILENT, fx.audio.getRingerMode());
        ShadowAlarmManager.ScheduledAlarm stop = fx.alarm(QUICK_STOP);
        assertNotNull(stop);
        // The delay is rounded to whole minutes. A trigger 869,000 ms away gives 14.48, which
        // rounds to 14, so a stop alarm slightly short of fifteen minutes also passes.
        long minutes = Math.round((stop.triggerAtTime - now) / 60000d);
        assertTrue("stop in " + minutes + " minutes", minutes == 14 || minutes == 15);

        // The stop alarm ends the quick start and gives the ringer back.
        fx.fire(stop);
        // Firing the stop alarm must bring the ringer back from silent to normal.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
    }

    @Test
    public void theStopShortcutEndsARunningQuickStart() throws Exception {
        int fifteen = placeShortcut(R.id.image_15);
        // A second shortcut, configured with the stop option, sits beside the 15-minute one.
        int stop = placeShortcut(R.id.image_stop_service);
        widgets.getViewFor(fifteen).findViewById(R.id.widget_image).performClick();
        EngineFixture.idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, fx.audio.getRingerMode());

        widgets.getViewFor(stop).findViewById(R.id.widget_image).performClick();
        EngineFixture.idle();

        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
        // The stop shortcut must also remove the pending stop alarm.
        assertNull(fx.alarm(QUICK_STOP));
    }

    @Test
    public void theRoundWidgetCountsDownFifteenMinutesAndItsEndRestoresTheRinger() throws Exception {
        int id = widgets.createWidget(WidgetRoundProvider.class, R.layout.widget_round_layout);
        // An option id of 0 clicks nothing in the settings screen, and the screen must still end
        // with RESULT_OK.
        assertEquals(Activity.RESULT_OK, configure(ActivityWidgetRoundSettings.class, id, 0));
        View widget = widgets.getViewFor(id);
        // Before any start, the round widget shows its clock.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_round_time_clock).getVisibility());

        widget.findViewById(R.id.widget_round_add_15).performClick();
        EngineFixture.idle();

        // The widget is read again, since the click made the provider render new views.
        widget = widgets.getViewFor(id);
        assertEquals(AudioManager.RINGER_MODE_SILENT, fx.audio.getRingerMode());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_round_time).getVisibility());
        // The countdown shows the 15 minutes just added.
        assertEquals("15", ((TextView) widget.findViewById(R.id.widget_round_time)).getText().toString());
        assertNotNull(shadowOf(fx.app).getNextStartedService());
        assertNotNull(fx.posted(TIMED_QUICK_START));

        // At the end the stop alarm restores the ringer; the next minute check shows the clock again
        // (the countdown's times moved 17 minutes back, as if they had passed).
        fx.fire(fx.alarm(QUICK_STOP));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
        // Ending the quick start must remove its notification.
        assertNull(fx.posted(TIMED_QUICK_START));
        long minutes17 = 17 * 60000L;
        // Moving both times back 17 minutes puts the end of the 15-minute countdown 2 minutes in
        // the past (start minus 17, end at start + 15 - 17 = start - 2), so the check treats the
        // countdown as over.
        AppPreferences.setWidgetRoundTimeStart(fx.app, AppPreferences.getWidgetRoundTimeStart(fx.app) - minutes17);
        AppPreferences.setWidgetRoundTimeEnd(fx.app, AppPreferences.getWidgetRoundTimeEnd(fx.app) - minutes17);
        fx.fire(fx.alarm("garvidex.intent.action.ACTION_CHECK_WIDGET"));

        widget = widgets.getViewFor(id);
        // Once the countdown is over, the time text is hidden and the clock is shown again.
        assertEquals(View.GONE, widget.findViewById(R.id.widget_round_time).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_round_time_clock).getVisibility());
    }

    @Test
    public void theRoundWidgetsAudioModeButtonSwitchesTheModeAndLeavesTheOtherButtonsWorking() throws Exception {
        int id = widgets.createWidget(WidgetRoundProvider.class, R.layout.widget_round_layout);
        configure(ActivityWidgetRoundSettings.class, id, 0);
        // The starting mode is read rather than assumed, so the test holds whatever the default
        // is.
        boolean vibration = AppPreferences.isWidgetRoundAudioMode(fx.app);

        widgets.getViewFor(id).findViewById(R.id.widget_round_audio_mode_button).performClick();
        EngineFixture.idle();
        assertEquals(!vibration, AppPreferences.isWidgetRoundAudioMode(fx.app));

        // the launcher draws the widget again from the views it was last given
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        View widget = widgets.getViewFor(id);
        // The widget rebuilt from its last views still shows the clock.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_round_time_clock).getVisibility());
        widget.findViewById(R.id.widget_round_add_15).performClick();
        EngineFixture.idle();
        // The start button still works after the rebuild; the ringer becomes silent or vibrate,
        // depending on the mode chosen above.
        assertNotEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
    }

    @Test
    public void aProfileStartingDuringTheRoundWidgetsQuickStartTakesTheNotificationOver() throws Exception {
        int id = widgets.createWidget(WidgetRoundProvider.class, R.layout.widget_round_layout);
        configure(ActivityWidgetRoundSettings.class, id, 0);
        widgets.getViewFor(id).findViewById(R.id.widget_round_add_15).performClick();
        EngineFixture.idle();
        assertNotNull(fx.posted(TIMED_QUICK_START));

        // A current profile named "Meeting" is inserted and started while the quick start runs.
        fx.runProfile(fx.insertCurrentProfile("Meeting"));

        assertNull(fx.posted(TIMED_QUICK_START));
        // The profile's own notification replaces the quick-start one.
        assertNotNull(fx.posted(Profile.NOTIFICATION_ID));
    }

    /** A shortcut widget placed and set up with the option of this view id. */
    private int placeShortcut(int optionId) {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        assertEquals(Activity.RESULT_OK, configure(WidgetSettings.class, id, optionId));
        return id;
    }

    /** Runs the widget's configure screen as the launcher starts it; returns its result code. */
    private int configure(Class<? extends AppCompatActivity> screen, int id, int optionId) {
        // Mirrors the launcher's start of a configure screen: the configure action, with the new
        // widget's id as an extra.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(fx.app, screen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        AppCompatActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // An option id of 0 means only opening the screen, with no option clicked.
        if (optionId != 0) {
            activity.findViewById(optionId).performClick();
        }
        // The screen must finish by itself once set up.
        assertTrue(activity.isFinishing());
        // The result has to carry back the same widget id; -1 shows it is missing.
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return shadowOf(activity).getResultCode();
    }
}
