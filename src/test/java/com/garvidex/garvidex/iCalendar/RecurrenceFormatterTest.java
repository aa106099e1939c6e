/*
 * Checks the English text RecurrenceFormatter.format builds from an RRULE parsed by
 * EventRecurrence, with a fixed start on a Monday. setUp sets the US locale and tearDown restores
 * the one captured at construction, so the wording and date format do not follow the host.
 */
package com.garvidex.garvidex.iCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.text.format.Time;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * The recurrence text the eligible-events list shows for an event's RRULE.
 */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceFormatterTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private final Locale saved = Locale.getDefault();

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    /**
     * The start supplies the weekday when the rule has no BYDAY, which is why plain FREQ=WEEKLY
     * reads "on Monday".
     */
    private String text(String rrule) {
        EventRecurrence rule = new EventRecurrence();
        rule.setRrule(rrule);
        Time start = new Time("UTC");
        start.set(1894006800000L); // Monday 7 January 2030, 09:00 UTC
        rule.setStart(start);
        return RecurrenceFormatter.format(app, app.getResources(), rule, true, 0L);
    }

    @Test
    public void rulesReadAsText() {
        assertEquals("Weekly on Monday", text("FREQ=WEEKLY"));
        // A leading "RRULE:" is accepted as part of the rule text.
        assertEquals("Every 2 weeks on Tuesday, Thursday; 5 times", text("RRULE:FREQ=WEEKLY;INTERVAL=2;BYDAY=TU,TH;COUNT=5"));
        assertEquals("Monthly (on the last Friday)", text("FREQ=MONTHLY;BYDAY=-1FR"));
        assertEquals("Every 3 days; until January 31, 2030", text("FREQ=DAILY;INTERVAL=3;UNTIL=20300131"));
        assertEquals("Yearly", text("FREQ=YEARLY"));
        // HOURLY has no text and gives null.
        assertNull(text("FREQ=HOURLY"));
    }
}
