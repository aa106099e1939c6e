/*
 * Tests ServiceUtils.setRingerMode and restoreRingMode against Robolectric's audio manager.
 * Silencing records the ringer mode and stream volumes, and a second silencing keeps the first
 * record. Restoring puts back the recorded ringer mode, ring volume and, when the "WE52"
 * preference is set, the music volume. A third test uses a shadow that refuses every ringer
 * change. It checks that the refusal reaches the caller as Android7NotAllowedDNDException and that
 * ServiceEventsHandler still has a RingerModeReceiver registered. Each test first grants
 * notification-listener access to the app's own ServiceNotificationListener.
 */
package com.garvidex.garvidex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.media.AudioManager;

import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.broadCast.RingerModeReceiver;
import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.service.ServiceNotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Silencing saves the ringer mode and the volumes once, and restoring puts them back.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceUtilsTest {

    /**
     * Robolectric gives each test a fresh application, so preferences and audio state do not carry
     * over between tests.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void restoringAfterTwoSilencingsGivesBackTheRingerAndVolumesOfBeforeTheFirst() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, ServiceNotificationListener.class), true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Ring and music start at different levels, 3 and 5, so a restore that mixed up the
        // streams would fail.
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // the option that mutes music too
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WE52", true).commit();

        // As the asserts show, a second argument of false gives silent and true gives vibrate.
        ServiceUtils.setRingerMode(app, false, true);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Music drops to 0 only because "WE52" was set above.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // a second start while silent keeps the first snapshot
        ServiceUtils.setRingerMode(app, true, true);
        // The mode does change to vibrate; only the recorded snapshot stays as before.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        // The expected values are those from before the first call (normal, 3, 5), not the silent
        // state the second call started from.
        ServiceUtils.restoreRingMode(app);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void musicMutedWhileTheRingerWasOnVibrateGetsItsLevelBack() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, ServiceNotificationListener.class), true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The ringer starts on vibrate, not normal, to check that the music level is recorded and
        // restored in that case as well.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WE52", true).commit();

        ServiceUtils.setRingerMode(app, false, true);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        ServiceUtils.restoreRingMode(app);
        // The ringer returns to vibrate, the mode it had before silencing.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The ringer as Android 7 and later keep it from an app that lacks Do Not Disturb access. */
    @Implements(AudioManager.class)
    public static class RefusingAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setRingerMode(int ringerMode) {
            // Every ringer change fails with the SecurityException Android raises when Do Not
            // Disturb access is missing.
            throw new SecurityException("Not allowed to change Do Not Disturb state");
        }
    }

    /**
     * Runs with the refusing shadow, so the setRingerMode call below always fails.
     */
    @Test
    @Config(shadows = RefusingAudioManager.class)
    public void aRingerChangeTheSystemRefusesLeavesTheEventServiceListeningToRingerChanges() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, ServiceNotificationListener.class), true);
        // the manifest's androidx.startup provider, which starts WorkManager as the process starts
        Robolectric.setupContentProvider(InitializationProvider.class);
        // Creating the event service lets it register its broadcast receivers with the
        // application.
        Robolectric.buildService(ServiceEventsHandler.class).create();

        try {
            // The SecurityException from the shadow has to surface as
            // Android7NotAllowedDNDException; any other outcome fails the test.
            ServiceUtils.setRingerMode(app, false, true);
            fail("the refusal is passed on");
        } catch (Android7NotAllowedDNDException expected) {
            // the user is told to grant the access
        }
        // The scan goes through every registered receiver, and the |= makes one RingerModeReceiver
        // enough.
        boolean listening = false;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            listening |= receiver.broadcastReceiver instanceof RingerModeReceiver;
        }
        assertTrue(listening);
    }
}
