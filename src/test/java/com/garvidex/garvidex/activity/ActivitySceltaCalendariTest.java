/*
 * Tests the calendar chooser, ActivitySceltaCalendari, against calendars added through
 * SystemCalendar. The first test taps one row twice. After each tap it reads the stored
 * CalendarToFollow row and the JobScheduler's pending jobs, and finally the row's checkbox. The
 * second test opens the screen before calendar access is granted and checks that the list stays
 * empty until a pause and resume after the grant.
 */
package com.garvidex.garvidex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.calendar.CalendarToFollow;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.service.SystemCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The chooser of the calendars to follow: a tap turns following on or off in tbCalDaSeguire and
 * queues the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySceltaCalendariTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Reads the stored CalendarToFollow rows by calendar id.
     */
    private final ContentResolver cr = app.getContentResolver();

    @Test
    public void choosingACalendarLandsInTbCalDaSeguire() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        SystemCalendar calendar = SystemCalendar.install();
        long work = calendar.addCalendar("Work");
        long home = calendar.addCalendar("Home");
        ActivitySceltaCalendari activity = Robolectric.buildActivity(ActivitySceltaCalendari.class).setup().get();
        ListView list = activity.findViewById(R.id.ListView_Scelta_Cal);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());

        // a calendar not stored yet is followed, so the first tap leaves it
        shadowOf(list).performItemClick(1);
        // The tap stores the row as not visible, with the calendar's name and the Android type.
        // Work was never tapped, so it has no stored row and the lookup gives null.
        CalendarToFollow homeRow = CalendarToFollow.getByCalendarId(cr, String.valueOf(home));
        assertFalse(homeRow.visible);
        assertEquals("Home", homeRow.name);
        assertEquals(CalendarToFollow.CalendarType.ANDROID_CALENDAR, homeRow.type);
        assertEquals(null, CalendarToFollow.getByCalendarId(cr, String.valueOf(work)));
        boolean syncQueued = false;
        // Passes if any pending job targets ServiceCalendarEventsHandler, which shows the tap
        // queued a calendar sync.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            syncQueued |= job.getService().getClassName().equals(ServiceCalendarEventsHandler.class.getName());
        }
        assertTrue(syncQueued);

        // A second tap on the same row flips the stored flag back to visible. The idle then lets
        // the list redraw, so the row's checkbox shows checked.
        shadowOf(list).performItemClick(1);
        assertTrue(CalendarToFollow.getByCalendarId(cr, String.valueOf(home)).visible);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.chk_Calendario_Seguito)).isChecked());
    }

    @Test
    public void withoutThePermissionTheCalendarsAreReadOnceItIsGranted() {
        SystemCalendar calendar = SystemCalendar.install();
        calendar.addCalendar("Work");
        ActivityController<ActivitySceltaCalendari> controller = Robolectric.buildActivity(ActivitySceltaCalendari.class).setup();
        ListView list = controller.get().findViewById(R.id.ListView_Scelta_Cal);
        shadowOf(Looper.getMainLooper()).idle();
        // the calendars wait for the answer to the request
        assertEquals(123, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        assertEquals(0, list.getCount());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // After the grant, a pause and resume is enough for the list to load the single calendar.
        // No new screen is built.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
    }
}
