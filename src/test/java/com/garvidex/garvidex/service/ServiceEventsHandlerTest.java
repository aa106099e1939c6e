/*
 * Drives ServiceEventsHandler and ServiceNotificationListener under Robolectric through the shared
 * EngineFixture, which supplies the application and audio manager along with helpers to insert and
 * run profiles and to find and fire pending alarms. Each test sets up a running profile or a
 * preference, creates the service (directly or from the intent startService queued), then checks
 * what can be seen afterwards. That is the foreground notification, the ringer mode after the
 * watchdog alarm fires, the boot start, or which notifications the listener leaves active. The
 * restart tests turn the ringer back to normal first, so only the service's own work can silence
 * it again.
 */
package com.garvidex.garvidex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import androidx.preference.PreferenceManager;

import com.garvidex.garvidex.EngineFixture;
import com.garvidex.garvidex.calendar.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The event service's life: the foreground option, the watchdog that restarts it, the boot
 * restart, and the notification listener beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsHandlerTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own fixture and no profile
     * or alarm carries over.
     */
    private final EngineFixture fx = new EngineFixture();

    @Test
    public void withTheForegroundOptionTheServiceRunsInTheForeground() {
        // commit() writes synchronously, so the option is in place before the service is started
        // and created below.
        PreferenceManager.getDefaultSharedPreferences(fx.app).edit().putBoolean("PP1", true).commit();

        ServiceEventsHandler.startService(fx.app);
        // startService only queues the intent in the shadow application; the service is not
        // created until Robolectric builds it from that same intent.
        Intent started = shadowOf(fx.app).getNextStartedService();
        ServiceEventsHandler service = Robolectric.buildService(ServiceEventsHandler.class, started).create().get();

        // The service must have called startForeground with id 1248 and a non-null notification.
        assertEquals(1248, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aServiceKilledDuringAProfileArmsTheWatchdogWhichSilencesTheRingerAgain() throws Exception {
        // The running profile is what the destroy below depends on to leave a watchdog alarm
        // behind.
        fx.runProfile(fx.insertCurrentProfile("Office"));
        ServiceController<ServiceEventsHandler> service = Robolectric.buildService(ServiceEventsHandler.class).create();
        // Set after the profile started, so if the ringer is silent at the end, the watchdog's run
        // is what silenced it.
        fx.audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // the system ends the service without stopService
        service.destroy();

        // alarmFor looks up the pending alarm aimed at the watchdog receiver, and fire delivers it
        // as if its time had come.
        fx.fire(fx.alarmFor(ServiceEventsHandler.BroadcastRiavviaControlloEventi.class));
        assertEquals(AudioManager.RINGER_MODE_SILENT, fx.audio.getRingerMode());
        // and the service itself is started again
        assertNotNull(fx.alarmFor(ServiceEventsHandler.class));
    }

    @Test
    public void aRingerTurnedBackOnByTheUserDuringAProfileIsSilencedAgain() throws Exception {
        fx.runProfile(fx.insertCurrentProfile("Theatre"));
        Robolectric.buildService(ServiceEventsHandler.class).create();

        // A plain create during a profile schedules no watchdog alarm; only the ringer broadcast
        // below does.
        assertNull(fx.alarmFor(ServiceEventsHandler.BroadcastRiavviaControlloEventi.class));

        fx.audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The new mode travels as the extra, the way a ringer change is announced.
        fx.app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
        // Lets the queued broadcast reach its receivers on the main looper before the alarm is
        // looked up.
        EngineFixture.idle();

        fx.fire(fx.alarmFor(ServiceEventsHandler.BroadcastRiavviaControlloEventi.class));
        assertEquals(AudioManager.RINGER_MODE_SILENT, fx.audio.getRingerMode());
    }

    @Test
    public void atBootTheServiceStartsAndASwitchedOnProfileInItsWindowStarts() throws Exception {
        // setEnabled changes only this object; Profile.update writes it through the content
        // resolver before the boot broadcast.
        Profile profile = fx.insertCurrentProfile("Sleep");
        profile.setEnabled(true);
        Profile.update(fx.app.getContentResolver(), profile);

        // The broadcast goes to receivers declared for BOOT_COMPLETED; the idle call below runs
        // them.
        fx.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        EngineFixture.idle();

        // The first service the application started after boot must be ServiceEventsHandler.
        assertEquals(ServiceEventsHandler.class.getName(), shadowOf(fx.app).getNextStartedService().getComponent().getClassName());
        // Start alarms are keyed by the category, '@' and the profile id, so a profile with id 5
        // would give START_CATEGORY + "@5"; firing it runs the profile, which silences the ringer.
        fx.fire(fx.alarm(Profile.START_CATEGORY + "@" + profile.getId()));
        assertEquals(AudioManager.RINGER_MODE_SILENT, fx.audio.getRingerMode());
    }

    @Test
    public void theListenerHidesTheSystemMissedCallNoticeWhileAProfileRuns() throws Exception {
        // hide the missed-call notice (K010)
        PreferenceManager.getDefaultSharedPreferences(fx.app).edit().putBoolean("K010", true).commit();
        fx.runProfile(fx.insertCurrentProfile("Cinema"));
        ServiceNotificationListener listener = Robolectric.buildService(ServiceNotificationListener.class).create().get();
        // A notification shaped like the telecom missed-call notice: package and op package
        // com.android.server.telecom, id 1, tag MissedCallNotifierImpl, uid 1000, for the current
        // user.
        StatusBarNotification missedCall = new StatusBarNotification("com.android.server.telecom", "com.android.server.telecom",
                1, "MissedCallNotifierImpl", 1000, 0, new Notification(), UserHandle.CURRENT, null, System.currentTimeMillis());
        // The shadow lists only notifications added to it, so the notice is made active before it
        // is posted to the listener.
        shadowOf(listener).addActiveNotification(missedCall);

        listener.onNotificationPosted(missedCall);

        // An empty active list means the listener cancelled the notice it was given.
        assertTrue(listener.getActiveNotifications().length == 0);
    }
}
