package com.garvidex.garvidex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.service.ServiceNotificationListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.Calendar;

/**
 * Shared set-up of the scheduling engine tests: a phone with the ringer on, notification access
 * given, event notifications on; profiles whose window is now; the alarms set and their firing.
 */
public final class EngineFixture {

    public final Application app = ApplicationProvider.getApplicationContext();
    public final AudioManager audio = app.getSystemService(AudioManager.class);
    public final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    public EngineFixture() {
        // Lets code that checks canScheduleExactAlarms set exact alarms in every test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.POST_NOTIFICATIONS);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // notifications of the running events on
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("A1278", true).commit();
        // Notification access is on by default; tests that need it off call this again with false.
        setListenerAccess(true);
        // the manifest's androidx.startup provider, which starts WorkManager as the process starts
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    public void setListenerAccess(boolean granted) {
        shadowOf(notifications).setNotificationListenerAccessGranted(
                new ComponentName(app, ServiceNotificationListener.class), granted);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean robolectricClock;

    /**
     * For a test class whose calendar package Robolectric instruments
     * (@Config(instrumentedPackages)): its System.currentTimeMillis() is Robolectric's clock, set
     * here to the real time, which fire() moves on to each alarm's time.
     */
    public void useRobolectricClock() {
        robolectricClock = true;
        // Seeds Robolectric's clock with the real time, so profiles made from now() match what the
        // instrumented code reads.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    public long now() {
        return robolectricClock ? ShadowSystem.currentTimeMillis() : System.currentTimeMillis();
    }

    /** A profile, switched off, whose window began half an hour ago and ends in an hour. */
    public Profile insertCurrentProfile(String name) {
        return insertProfile(name, -30, 60);
    }

    /** A profile, switched off, from the given minutes from now (this minute's start) to the other. */
    public Profile insertProfile(String name, int startMinutes, int endMinutes) {
        Profile profile = new Profile(app);
        profile.setName(name);
        Calendar start = Calendar.getInstance();
        // The long literal keeps the product in long arithmetic: -30 gives -1,800,000 ms.
        start.setTimeInMillis(now() + startMinutes * 60000L);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(now() + endMinutes * 60000L);
        // Only hour and minute are kept, so the seconds drop. At 10:17:42, -30 and 60 give a 09:47
        // to 11:17 window.
        profile.getStartTime().setTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        profile.getEndTime().setTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
        return Profile.insert(app.getContentResolver(), profile);
    }

    /** Runs the main looper until the alarm with this action is set (work done on AsyncTask threads). */
    public ShadowAlarmManager.ScheduledAlarm awaitAlarm(String action) throws InterruptedException {
        // Gives up after 100 rounds of 50 ms, about 5 s, and returns null.
        for (int i = 0; i < 100; i++) {
            idle();
            ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
            if (alarm != null) {
                return alarm;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * The alarm whose intent has this action, or null; the last one set, as AlarmManager replaces an
     * alarm set again with an equal intent (Robolectric keeps both when the two were made from
     * different Context objects).
     */
    public ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        // The loop does not stop at a match, so the last alarm in the list wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found = alarm;
            }
        }
        return found;
    }

    /** The alarm whose intent goes to this component, or null. */
    public ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> component) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent() != null
                    && component.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm goes off at its time: the clock moves on to it first. */
    public void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws PendingIntent.CanceledException {
        boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
        // Elapsed-time alarms are measured against SystemClock.elapsedRealtime, and wall-clock
        // alarms against now().
        long wait = alarm.triggerAtTime - (elapsed ? SystemClock.elapsedRealtime() : now());
        if (wait > 0) {
            // Moves the main looper's clock forward and runs every task due by then. An alarm
            // already due is sent at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        }
        alarm.operation.send();
        idle();
    }

    /** A profile switched on, its start alarm fired. */
    public Profile runProfile(Profile profile) throws PendingIntent.CanceledException {
        profile.setEnabledState(app, true);
        // The start alarm's action is the category and the profile id joined by "@".
        fire(alarm(Profile.START_CATEGORY + "@" + profile.getId()));
        // Read again from the provider, because firing the alarm changes the stored profile.
        return Profile.getById(app.getContentResolver(), profile.getId());
    }

    public Notification posted(int id) {
        for (StatusBarNotification sbn : shadowOf(notifications).getActiveNotifications()) {
            if (sbn.getId() == id) {
                return sbn.getNotification();
            }
        }
        return null;
    }
}
