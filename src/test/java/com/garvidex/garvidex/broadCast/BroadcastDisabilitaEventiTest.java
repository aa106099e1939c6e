/*
 * Drives the action buttons on a running profile's notification and checks what each does to the
 * ringer, the notification, the stored profile and its alarms. Each test first starts a profile
 * through the shared EngineFixture. The tap helper then finds and fires the matching action and
 * idles the fixture, so the broadcast is handled before the asserts run.
 */
package com.garvidex.garvidex.broadCast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.media.AudioManager;

import com.garvidex.garvidex.EngineFixture;
import com.garvidex.garvidex.calendar.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The actions of a running profile's notification: pause and resume, and disable for this run.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastDisabilitaEventiTest {

    private final EngineFixture fx = new EngineFixture();

    /** The action of the profile's notification whose intent carries this "notifica" extra. */
    private void tap(String notifica) throws Exception {
        Notification notification = fx.posted(Profile.NOTIFICATION_ID);
        for (Notification.Action action : notification.actions) {
            // The action is matched by the "notifica" extra of the intent saved inside its
            // PendingIntent, so the order of the buttons on the notification does not matter.
            if (notifica.equals(org.robolectric.Shadows.shadowOf(action.actionIntent).getSavedIntent().getStringExtra("notifica"))) {
                action.actionIntent.send();
                // Idling runs the broadcast the action sends before the caller checks the ringer
                // or the stored profile.
                EngineFixture.idle();
                return;
            }
        }
        // Reaching here means no action carried that extra, and the test fails with the name it
        // looked for.
        throw new AssertionError("no action " + notifica);
    }

    @Test
    public void pauseGivesTheRingerBackAndResumeSilencesAgain() throws Exception {
        fx.runProfile(fx.insertCurrentProfile("Lesson"));

        tap("EVENTO_PAUSA_PROFILO");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());

        tap("EVENTO_RESUME_PROFILO");
        assertEquals(AudioManager.RINGER_MODE_SILENT, fx.audio.getRingerMode());
    }

    @Test
    public void disableEndsThisRunButLeavesTheProfileSwitchedOn() throws Exception {
        Profile profile = fx.insertCurrentProfile("Match");
        // The daily recurrence is stored before the run, so after the run is disabled a start
        // alarm for this profile, keyed START_CATEGORY plus "@" plus its id, is still expected.
        profile.setRecurrence("FREQ=DAILY");
        Profile.update(fx.app.getContentResolver(), profile);
        fx.runProfile(profile);

        tap("EVENTO_DISABILITA_PROFILO");

        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
        assertNull(fx.posted(Profile.NOTIFICATION_ID));
        Profile stored = Profile.getById(fx.app.getContentResolver(), profile.getId());
        assertFalse(stored.isRunning());
        // Disabling only ends this run: the profile stops running but stays enabled.
        assertTrue(stored.isEnabled());
        assertNotNull(fx.alarm(Profile.START_CATEGORY + "@" + profile.getId()));
    }
}
