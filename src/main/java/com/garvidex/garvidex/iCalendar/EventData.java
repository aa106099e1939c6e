package com.garvidex.garvidex.iCalendar;

import android.content.ContentValues;
import android.provider.CalendarContract.Events;

/**
 * The recurrence values of one calendar event (RRULE, RDATE, EXRULE, EXDATE as the calendar
 * provider stores them) that InstanceExpander expands.
 */
public class EventData {

    public final String rrule;
    public final String rdate;
    public final String exrule;
    public final String exdate;

    /**
     * Each field is null when the values have no such key.
     */
    public EventData(ContentValues values) {
        rrule = values.getAsString(Events.RRULE);
        rdate = values.getAsString(Events.RDATE);
        exrule = values.getAsString(Events.EXRULE);
        exdate = values.getAsString(Events.EXDATE);
    }
}
