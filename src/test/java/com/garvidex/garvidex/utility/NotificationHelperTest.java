/*
 * Builds and posts notifications through NotificationHelper's static methods and reads them back
 * from Robolectric's shadow NotificationManager and AlarmManager. Event notifications are checked
 * through the intents behind their action buttons, each reduced by extra() to its notifica extra
 * and data URI. The quick-start test pairs the notification with its stop alarm and checks that
 * stopping removes both. Two more tests check whether posting a warning again or cancelling it
 * leaves the expected number of notifications.
 */
package com.garvidex.garvidex.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.CalendarContract;

import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.premium.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The notifications of running events and of a quick start, with their actions and alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private static String extra(Notification.Action action) {
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        return intent.getStringExtra("notifica") + " " + intent.getData();
    }

    @Test
    public void aCalendarEventNotificationOffersStopAndPauseAndOncePausedResume() {
        // The expected data URI is the events URI with 42 appended, the same id passed to the
        // builder.
        String event = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 42).toString();

        // Only the third boolean differs between this call and the paused one below.
        Notification running = NotificationHelper.buildEventNotification(app, "Meeting", "10:00", "11:00",
                42, true, false, false, false, null);
        // While running, action 0 stops the event and action 1 pauses it.
        assertEquals(2, running.actions.length);
        assertEquals("EVENTO_DISABILITA_CALENDARIO " + event, extra(running.actions[0]));
        assertEquals("EVENTO_PAUSA_CALENDARIO " + event, extra(running.actions[1]));
        assertEquals("Meeting - from 10:00 to 11:00", running.extras.getString(Notification.EXTRA_TITLE));

        Notification paused = NotificationHelper.buildEventNotification(app, "Meeting", "10:00", "11:00",
                42, true, false, true, false, null);
        // Once paused, the second action resumes instead of pausing.
        assertEquals("EVENTO_RESUME_CALENDARIO " + event, extra(paused.actions[1]));
        // The sub text joins the paused label and the calendar label with " - ".
        assertEquals(app.getString(R.string.string_notifica_evento_sospeso) + " - " + app.getString(R.string.string_notifica_calendario),
                paused.extras.getString(Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void aTimedQuickStartShowsItsNotificationAndStopAlarmAndStoppingRemovesBoth() {
        // Allows exact alarms on Android versions that ask apps for that permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Taken before scheduling, so the trigger time should fall about 15 minutes after it.
        long before = System.currentTimeMillis();

        NotificationHelper.scheduleTimedQuickStart(app, 15);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        ShadowAlarmManager.ScheduledAlarm stop = alarms.peekNextScheduledAlarm();
        assertEquals("ACTION_STOP_ALLARME_AVVIO_RAPIDO", shadowOf(stop.operation).getSavedIntent().getAction());
        // 15 minutes is 15 * 60000 = 900000 ms; the 1000 ms delta covers the time that passes
        // between before and the scheduling.
        assertEquals(before + 15 * 60000L, stop.triggerAtTime, 1000);

        NotificationHelper.stopQuickStart(app);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // Stopping must cancel the stop alarm as well as the notification.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void theAlarmsErrorIsNotifiedOnlyOnce() {
        NotificationHelper.showAlarmsErrorNotification(app);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        notifications.cancelAll();
        // Nothing is posted after cancelAll, so the helper remembers that it has already warned,
        // not just whether the notice is showing.
        NotificationHelper.showAlarmsErrorNotification(app);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theInterruptionsWarningGoesAwayWhenCancelled() {
        NotificationHelper.showInterruptionsNotification(app);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The cancel removes the only posted notification, so no other notification is left
        // behind.
        NotificationHelper.cancelInterruptionsNotification(app);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
