/*
 * Tests BroadcastAlarmsHandler with the event service through EngineFixture. The fixture inserts
 * profiles, finds and fires scheduled alarms by action, and reads the ringer, posted notifications
 * and interruption filter. Each test starts a profile or a quick start the way the app does: the
 * profiles-tab switch, the quick-start button, a category broadcast or fx.runProfile. It then
 * checks the device state, fires the stop alarm or action, and checks the state comes back. The
 * last test sends an alarm action with no id and checks the wake lock is released.
 */
package com.garvidex.garvidex.broadCast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.garvidex.garvidex.EngineFixture;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceEventsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The alarm dispatcher with the event service: a profile's start and stop alarms and the quick
 * start, each set off the way the app sets it off.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastAlarmsHandlerTest {

    /**
     * JUnit builds a new instance per test method, so each test gets its own fixture.
     */
    private final EngineFixture fx = new EngineFixture();
    private final ContentResolver cr = fx.app.getContentResolver();

    private ActivityMain startMain() {
        // The idle lets the profiles list fill before rowSwitch searches it.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        EngineFixture.idle();
        return main;
    }

    /** The on/off switch of the profile's row in the profiles tab. */
    private static CompoundButton rowSwitch(ActivityMain main, long profileId) {
        ListView list = main.findViewById(R.id.profili_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children cover only visible rows, so child i is adapter position firstVisible + i;
            // its item id is compared with the profile id.
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == profileId) {
                return list.getChildAt(i).findViewById(R.id.onoff);
            }
        }
        throw new AssertionError("no row for profile " + profileId);
    }

    @Test
    public void profileSwitchedOnInTheProfilesTabSilencesAtItsStartAlarmAndItsStopAlarmRestores() throws Exception {
        Profile profile = fx.insertCurrentProfile("Meeting");
        ActivityMain main = startMain();

        rowSwitch(main, profile.getId()).performClick();

        // Alarm actions carry the profile id after @, e.g. START_ALLARME_PROFILO@5 for profile 5;
        // only the start alarm is awaited, and the stop alarm is read at once.
        ShadowAlarmManager.ScheduledAlarm start = fx.awaitAlarm("START_ALLARME_PROFILO@" + profile.getId());
        ShadowAlarmManager.ScheduledAlarm stop = fx.alarm("STOP_ALLARME_PROFILO@" + profile.getId());
        assertNotNull(start);
        assertNotNull(stop);
        // Firing the start alarm silences the ringer, posts the profile notification, marks the
        // profile running and starts ServiceEventsHandler.
        fx.fire(start);

        assertEquals(AudioManager.RINGER_MODE_SILENT, fx.audio.getRingerMode());
        assertNotNull(fx.posted(Profile.NOTIFICATION_ID));
        assertTrue(Profile.getById(cr, profile.getId()).isRunning());
        assertEquals(ServiceEventsHandler.class.getName(), shadowOf(fx.app).getNextStartedService().getComponent().getClassName());

        // The stop alarm restores the normal ringer, removes the notification and clears the
        // running flag.
        fx.fire(stop);

        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
        assertNull(fx.posted(Profile.NOTIFICATION_ID));
        assertFalse(Profile.getById(cr, profile.getId()).isRunning());
    }

    @Test
    @Config(instrumentedPackages = "com.garvidex.garvidex.calendar")
    public void aDailyProfileGetsTheAlarmsOfItsNextRunAtItsStop() throws Exception {
        fx.useRobolectricClock();
        // a daily window that ends within the minute, as when its stop alarm fires
        Profile profile = fx.insertProfile("Night", -30, 1);
        profile.setRecurrence("FREQ=DAILY");
        Profile.update(cr, profile);
        fx.runProfile(profile);
        // The window runs from 30 minutes before now to 1 minute after, 31 minutes in all, so its
        // start is the stop trigger minus 1,860,000 ms.
        long start = fx.alarm("STOP_ALLARME_PROFILO@" + profile.getId()).triggerAtTime - 31 * 60000L;

        fx.fire(fx.alarm("STOP_ALLARME_PROFILO@" + profile.getId()));

        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
        ShadowAlarmManager.ScheduledAlarm next = fx.alarm("START_ALLARME_PROFILO@" + profile.getId());
        // For FREQ=DAILY the next start is one day later: start plus 86,400,000 ms.
        assertEquals(start + 24 * 3600000L, next.triggerAtTime);
        assertTrue(Profile.getById(cr, profile.getId()).isEnabled());
    }

    @Test
    public void aProfileWithVibrateAndWifiOffVibratesTurnsWifiOffAndItsStopTurnsWifiBackOn() throws Exception {
        WifiManager wifi = fx.app.getSystemService(WifiManager.class);
        // Wi-Fi starts on so both the turn-off at start and the turn-on at stop can be seen.
        wifi.setWifiEnabled(true);
        Profile profile = fx.insertCurrentProfile("Gym");
        profile.setVibrate(true);
        profile.setWifiOff(true);
        Profile.update(cr, profile);

        fx.runProfile(profile);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, fx.audio.getRingerMode());
        assertFalse(wifi.isWifiEnabled());

        fx.fire(fx.alarm("STOP_ALLARME_PROFILO@" + profile.getId()));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void inMultiRingModeASilentProfileSetsDoNotDisturbAndItsStopPutsTheFilterBack() throws Exception {
        // Policy access lets the profile change the interruption filter, which starts at ALL.
        shadowOf(fx.notifications).setNotificationPolicyAccessGranted(true);
        fx.notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // ring system 3: silent profiles let only alarms through
        PreferenceManager.getDefaultSharedPreferences(fx.app).edit().putString("B020", "3").commit();
        Profile profile = fx.runProfile(fx.insertCurrentProfile("Exam"));
        // A silent profile in this ring system sets the alarms-only filter.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, fx.notifications.getCurrentInterruptionFilter());

        fx.fire(fx.alarm("STOP_ALLARME_PROFILO@" + profile.getId()));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, fx.notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void withoutNotificationAccessTheStartLeavesTheRingerAndAsksForAccess() throws Exception {
        fx.setListenerAccess(false);

        fx.runProfile(fx.insertCurrentProfile("Library"));

        // Without listener access the ringer is left as it was.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
        // the warning whose tap opens the notification access settings
        assertNotNull(fx.posted(13489));
    }

    @Test
    public void aFifteenMinuteQuickStartFromTheProfilesTabSilencesUntilItsStopAlarm() throws Exception {
        ActivityMain main = startMain();
        // Read before the click, so the 15-minute stop alarm is measured from here.
        long before = fx.now();

        main.findViewById(R.id.fab15Minuti).performClick();
        EngineFixture.idle();

        assertEquals(AudioManager.RINGER_MODE_SILENT, fx.audio.getRingerMode());
        assertNotNull(fx.posted(3487));
        ShadowAlarmManager.ScheduledAlarm stop = fx.alarm("ACTION_STOP_ALLARME_AVVIO_RAPIDO");
        assertNotNull(stop);
        // Expects 900,000 ms after before, within 5,000 ms for the time the click takes.
        assertEquals(before + 15 * 60000L, stop.triggerAtTime, 5000L);

        fx.fire(stop);

        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
        assertNull(fx.posted(3487));
    }

    @Test
    public void anUnlimitedQuickStartHasNoStopAlarmAndItsNotificationActionStopsIt() throws Exception {
        // A duration of 0 starts a quick start with no end.
        fx.app.sendBroadcast(new Intent(fx.app, BroadcastAlarmsHandler.class)
                .addCategory("CATEGORY_START_AVVIO_RAPIDO").putExtra("durata", 0));
        EngineFixture.idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, fx.audio.getRingerMode());
        // No stop alarm is scheduled for duration 0; only the notification action ends it.
        assertNull(fx.alarm("ACTION_STOP_ALLARME_AVVIO_RAPIDO"));

        // the stop action of the quick start notification
        fx.posted(3487).actions[0].actionIntent.send();
        EngineFixture.idle();

        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
        assertNull(fx.posted(3487));
    }

    @Test
    public void anAlarmWhoseActionCarriesNoIdIsHandledAndLetsItsWakeLockGo() {
        // The action has no @id suffix, so the handler must still finish and release its wake
        // lock.
        fx.app.sendBroadcast(new Intent(fx.app, BroadcastAlarmsHandler.class).setAction("ACTION_STOP_ALLARME_AVVIO_RAPIDO"));
        EngineFixture.idle();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
    }
}
