/*
 * Checks how InstanceExpander turns an event's RRULE and EXDATE into run start times, and how
 * ServiceCalendarEventsHandler finds a synced event's run and adds a DURATION string to a start.
 * Every instant is built in Europe/Rome. setUp makes Rome the JVM default zone and tearDown puts
 * back the zone it saved, so the helpers, the expander and the handler all read wall-clock hours
 * the same way.
 */
package com.garvidex.garvidex.iCalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.CalendarContract.Events;
import android.text.format.Time;

import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.service.SystemCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The recurrence rules the calendar sync expands (RRULE with UNTIL or COUNT, EXDATE) and the
 * event durations it adds.
 */
@RunWith(RobolectricTestRunner.class)
public class InstanceExpanderTest {

    private static final TimeZone ROME = TimeZone.getTimeZone("Europe/Rome");
    private final Application app = ApplicationProvider.getApplicationContext();
    private TimeZone saved;

    @Before
    public void setUp() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(ROME);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
    }

    /**
     * Month is 1-based here and shifted to Calendar's 0-based field; clear() zeroes seconds and
     * milliseconds so results compare exactly. For example at(2030, 1, 7, 9) is 09:00 in Rome,
     * which is 08:00 UTC in winter.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance(ROME);
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    private static Time start(long millis) {
        Time time = new Time(ROME.getID());
        time.set(millis);
        return time;
    }

    /**
     * Only RRULE and EXDATE are put, so EventData sees no other event column; a null exdate is
     * stored as a null value.
     */
    private static EventData data(String rrule, String exdate) {
        ContentValues values = new ContentValues();
        values.put(Events.RRULE, rrule);
        values.put(Events.EXDATE, exdate);
        return new EventData(values);
    }

    @Test
    public void countAndExdateBoundTheInstances() throws DateException {
        long first = at(2030, 1, 7, 9);
        // The EXDATE 14 January 08:00 UTC is 09:00 in Rome, exactly the second weekly run, so that
        // run is removed.
        EventData weekly = data("FREQ=WEEKLY;COUNT=4", "20300114T080000Z");
        InstanceExpander expander = new InstanceExpander();

        // COUNT counts the excluded week too: 7, 21 and 28 January are left
        assertArrayEquals(new long[]{first, at(2030, 1, 21, 9), at(2030, 1, 28, 9)},
                expander.expand(start(first), weekly, first, at(2030, 12, 31, 0)));
        // The window ends at 21 January 09:00 and that run is still returned, so a run starting on
        // the end bound is included; 7 January lies before the 8 January start.
        assertArrayEquals(new long[]{at(2030, 1, 21, 9)},
                expander.expand(start(first), weekly, at(2030, 1, 8, 0), at(2030, 1, 21, 9)));
        // Here expandNext gives the last run of a bounded rule: 28 January, the fourth COUNT slot.
        assertEquals(at(2030, 1, 28, 9), expander.expandNext(start(first), weekly));

        // UNTIL 08:00 UTC equals 09:00 in Rome on 10 January, so that day's run is kept as the
        // last.
        assertEquals(at(2030, 1, 10, 9), expander.expandNext(start(first), data("FREQ=DAILY;UNTIL=20300110T080000Z", null)));
        // A rule with neither COUNT nor UNTIL has no last run and gives -1.
        assertEquals(-1, expander.expandNext(start(first), data("FREQ=DAILY", null)));
        // An unknown FREQ must throw DateException; fail() is reached only when nothing is thrown.
        try {
            expander.expand(start(first), data("FREQ=SOMETIMES", null), first, first);
            fail();
        } catch (DateException expected) {
        }
    }

    @Test
    public void theSyncKeepsTheRunOnADateOnlyUntilDay() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        SystemCalendar calendar = SystemCalendar.install();
        long calendarId = calendar.addCalendar("Work");
        // daily at 10:00 up to the date 5 January 2030 (no time): the run of that day is the last
        long event = calendar.addEvent(calendarId, "Stand-up", at(2030, 1, 1, 10), 0, "FREQ=DAILY;UNTIL=20300105", "PT15M");

        // With false the last run comes back, 5 January at 10:00; with true the first, 1 January.
        assertEquals(at(2030, 1, 5, 10), ServiceCalendarEventsHandler.expandEventInstance(app, event, false));
        assertEquals(at(2030, 1, 1, 10), ServiceCalendarEventsHandler.expandEventInstance(app, event, true));
    }

    @Test
    public void durationsAreAddedToTheStart() {
        assertEquals(1000 + 3600000, ServiceCalendarEventsHandler.addDurationToTime(app, "PT1H", 1000));
        // the calendar provider's form without the time designator
        assertEquals(1000 + 5400000, ServiceCalendarEventsHandler.addDurationToTime(app, "P5400S", 1000));
        // an all-day event of no length lasts the day
        assertEquals(1000 + 86400000, ServiceCalendarEventsHandler.addDurationToTime(app, "P0D", 1000));
        // A leading minus subtracts: 15 minutes is 900000 ms, taken from 1000.
        assertEquals(1000 - 900000, ServiceCalendarEventsHandler.addDurationToTime(app, "-PT15M", 1000));
        // Text that is not a duration gives 0, not the unchanged start.
        assertEquals(0, ServiceCalendarEventsHandler.addDurationToTime(app, "one hour", 1000));
    }
}
