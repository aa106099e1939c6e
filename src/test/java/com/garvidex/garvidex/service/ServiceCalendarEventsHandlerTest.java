/*
 * Checks the sync of the system calendar into FollowedCalendarEvent rows. Each test grants
 * READ_CALENDAR and installs a SystemCalendar to add calendars and events. Calendars are marked
 * followed or not through CalendarToFollow rows. runSync creates the service and calls
 * onHandleWork itself, so a sync runs fully on the test thread; rows are then read back keyed by
 * event id, and alarms are read from Robolectric's AlarmManager by intent action. The last test
 * fires an event's alarms to check the ringer and the running flag.
 */
package com.garvidex.garvidex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.broadCast.BroadcastProviderChanged;
import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.calendar.CalendarToFollow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sync of the followed calendars from the system calendar into tbCalendario, as a calendar
 * change starts it, with the alarms of each event.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCalendarEventsHandlerTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private final ContentResolver cr = app.getContentResolver();
    private SystemCalendar calendar;
    private long now;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        calendar = SystemCalendar.install();
        // Cut to a whole minute, so 12:34:56.789 becomes 12:34:00.000 and every start built from
        // now falls on a minute.
        now = System.currentTimeMillis() / DateUtils.MINUTE_IN_MILLIS * DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * Only the visible flag differs between calendars; an unfollowed calendar's events must not be
     * synced.
     */
    private void follow(long calendarId, boolean followed) {
        CalendarToFollow row = new CalendarToFollow();
        row.calendarId = String.valueOf(calendarId);
        row.visible = followed;
        row.name = "calendar " + calendarId;
        row.type = CalendarToFollow.CalendarType.ANDROID_CALENDAR;
        CalendarToFollow.insert(cr, row);
    }

    private void runSync() {
        ServiceCalendarEventsHandler service = Robolectric.buildService(ServiceCalendarEventsHandler.class).create().get();
        service.onHandleWork(ServiceCalendarEventsHandler.createIntent(app));
    }

    /**
     * Keyed by the system event id, so each event is expected to have one row.
     */
    private Map<Long, FollowedCalendarEvent> rowsByEvent() {
        Map<Long, FollowedCalendarEvent> rows = new HashMap<>();
        for (FollowedCalendarEvent row : FollowedCalendarEvent.query(cr, null, null)) {
            rows.put(row.eventId, row);
        }
        return rows;
    }

    /** The START_/STOP_ALLARME_CALENDARIO alarms set, as "category@row id" -> trigger time. */
    private Map<String, Long> calendarAlarms() {
        // Alarms without a PendingIntent are skipped. The action of each PendingIntent's saved
        // intent, such as START_ALLARME_CALENDARIO@12, becomes the key.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        Map<String, Long> result = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String action = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent().getAction();
            if (action != null && action.contains("ALLARME_CALENDARIO@")) {
                result.put(action, alarm.triggerAtTime);
            }
        }
        return result;
    }

    @Test
    public void aCalendarChangeSyncsTheFollowedCalendarWithItsAlarms() {
        long work = calendar.addCalendar("Work");
        long home = calendar.addCalendar("Home");
        follow(work, true);
        follow(home, false);
        long meetingStart = now + DateUtils.DAY_IN_MILLIS;
        long meeting = calendar.addEvent(work, "Meeting", meetingStart, meetingStart + DateUtils.HOUR_IN_MILLIS, null, null);
        // weekly since three days ago: its next run is in four days
        long weeklyStart = now - 3 * DateUtils.DAY_IN_MILLIS;
        // DTEND is 0 with DURATION P3600S, so the length is one hour. If now is a Thursday, for
        // example, the runs fall on Mondays and the next is four days ahead.
        long weekly = calendar.addEvent(work, "Team call", weeklyStart, 0, "FREQ=WEEKLY", "P3600S");
        // Set at the same time in the unfollowed calendar, so it must be left out.
        calendar.addEvent(home, "Dentist", meetingStart, meetingStart + DateUtils.HOUR_IN_MILLIS, null, null);

        // the calendar tab registers the receiver; the system calendar's change reaches it and
        // it queues the sync
        BroadcastProviderChanged.register(app);
        // Idling the main looper delivers the broadcast to the receiver before the pending jobs
        // are read.
        app.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
        shadowOf(Looper.getMainLooper()).idle();
        // The sync is expected as a JobScheduler job, matched by its service class name.
        List<String> jobs = new ArrayList<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            jobs.add(job.getService().getClassName());
        }
        assertTrue(jobs.contains(ServiceCalendarEventsHandler.class.getName()));
        // The queued job is not run by the test, so the sync is run directly.
        runSync();

        Map<Long, FollowedCalendarEvent> rows = rowsByEvent();
        // Two rows: Meeting and Team call. Dentist is in the unfollowed calendar.
        assertEquals(2, rows.size());
        FollowedCalendarEvent meetingRow = rows.get(meeting);
        assertEquals("Meeting", meetingRow.title);
        assertEquals(meetingStart, meetingRow.startTime);
        assertEquals(meetingStart + DateUtils.HOUR_IN_MILLIS, meetingRow.endTime);
        FollowedCalendarEvent weeklyRow = rows.get(weekly);
        // The row holds the next run, weeklyStart plus 7 days (that is, now plus 4 days), and ends
        // one hour later from the duration.
        assertEquals(weeklyStart + 7 * DateUtils.DAY_IN_MILLIS, weeklyRow.startTime);
        assertEquals(weeklyRow.startTime + DateUtils.HOUR_IN_MILLIS, weeklyRow.endTime);

        Map<String, Long> alarms = calendarAlarms();
        // Each row gets a start alarm at its start and a stop alarm at its end, keyed by the row's
        // id rather than the event id.
        assertEquals(Long.valueOf(meetingStart), alarms.get("START_ALLARME_CALENDARIO@" + meetingRow.getId()));
        assertEquals(Long.valueOf(meetingStart + DateUtils.HOUR_IN_MILLIS), alarms.get("STOP_ALLARME_CALENDARIO@" + meetingRow.getId()));
        assertEquals(Long.valueOf(weeklyRow.startTime), alarms.get("START_ALLARME_CALENDARIO@" + weeklyRow.getId()));
        assertEquals(Long.valueOf(weeklyRow.endTime), alarms.get("STOP_ALLARME_CALENDARIO@" + weeklyRow.getId()));
    }

    @Test
    public void aFortnightlyEventWhoseUntilLacksItsZoneLetterGetsItsNextRun() {
        long work = calendar.addCalendar("Work");
        follow(work, true);
        // every other week since three days ago, until a date written without its final Z and
        // followed by another part of the rule: its next run is in eleven days
        long weeklyStart = now - 3 * DateUtils.DAY_IN_MILLIS;
        // With INTERVAL=2 the runs fall every 14 days from weeklyStart, so the next is weeklyStart
        // plus 14 days.
        long weekly = calendar.addEvent(work, "Team call", weeklyStart, 0, "FREQ=WEEKLY;UNTIL=20991231T235959;INTERVAL=2", "P3600S");
        runSync();

        FollowedCalendarEvent weeklyRow = rowsByEvent().get(weekly);
        assertEquals(weeklyStart + 14 * DateUtils.DAY_IN_MILLIS, weeklyRow.startTime);
        assertEquals(Long.valueOf(weeklyRow.startTime), calendarAlarms().get("START_ALLARME_CALENDARIO@" + weeklyRow.getId()));
    }

    @Test
    public void aLaterSyncUpdatesChangedEventsAndDropsDeletedOnes() {
        long work = calendar.addCalendar("Work");
        follow(work, true);
        long start = now + DateUtils.DAY_IN_MILLIS;
        long renamed = calendar.addEvent(work, "Review", start, start + DateUtils.HOUR_IN_MILLIS, null, null);
        long removed = calendar.addEvent(work, "Lunch", start, start + DateUtils.HOUR_IN_MILLIS, null, null);
        runSync();
        // The row id is taken before the event is deleted, so its alarm can be checked afterwards.
        long removedRow = rowsByEvent().get(removed).getId();

        ContentValues change = new ContentValues();
        change.put(CalendarContract.Events.TITLE, "Design review");
        change.put(CalendarContract.Events.DTSTART, start + DateUtils.HOUR_IN_MILLIS);
        change.put(CalendarContract.Events.DTEND, start + 2 * DateUtils.HOUR_IN_MILLIS);
        // LAST_DATE is moved along with DTEND to the new end.
        change.put(CalendarContract.Events.LAST_DATE, start + 2 * DateUtils.HOUR_IN_MILLIS);
        cr.update(CalendarContract.Events.CONTENT_URI, change, "_id=?", new String[]{String.valueOf(renamed)});
        ContentValues deleted = new ContentValues();
        // DELETED set to 1 marks the event deleted in the provider.
        deleted.put(CalendarContract.Events.DELETED, 1);
        cr.update(CalendarContract.Events.CONTENT_URI, deleted, "_id=?", new String[]{String.valueOf(removed)});
        runSync();

        Map<Long, FollowedCalendarEvent> rows = rowsByEvent();
        assertEquals(1, rows.size());
        FollowedCalendarEvent row = rows.get(renamed);
        assertEquals("Design review", row.title);
        assertEquals(start + DateUtils.HOUR_IN_MILLIS, row.startTime);
        Map<String, Long> alarms = calendarAlarms();
        // The start alarm follows the moved start, one hour later than before.
        assertEquals(Long.valueOf(row.startTime), alarms.get("START_ALLARME_CALENDARIO@" + row.getId()));
        // No start alarm is left for the deleted event's row.
        assertFalse(alarms.containsKey("START_ALLARME_CALENDARIO@" + removedRow));
    }

    @Test
    public void anEventsStartAlarmSilencesAndItsEndRestores() throws Exception {
        com.garvidex.garvidex.EngineFixture fx = new com.garvidex.garvidex.EngineFixture();
        long work = calendar.addCalendar("Work");
        follow(work, true);
        // The event began a minute ago and ends in an hour.
        long event = calendar.addEvent(work, "Meeting", now - DateUtils.MINUTE_IN_MILLIS, now + DateUtils.HOUR_IN_MILLIS, null, null);
        runSync();
        long row = rowsByEvent().get(event).getId();

        // Firing the start alarm silences the ringer and marks the row running.
        fx.fire(fx.alarm("START_ALLARME_CALENDARIO@" + row));
        assertEquals(android.media.AudioManager.RINGER_MODE_SILENT, fx.audio.getRingerMode());
        assertTrue(FollowedCalendarEvent.getById(cr, row).running);

        // The stop alarm puts the ringer back to normal and clears running.
        fx.fire(fx.alarm("STOP_ALLARME_CALENDARIO@" + row));
        assertEquals(android.media.AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
        assertFalse(FollowedCalendarEvent.getById(cr, row).running);
    }
}
