package com.garvidex.garvidex.iCalendar;

import android.text.format.Time;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;

import java.util.List;

/**
 * Recurrence helpers in the RFC 5545 terms of the iCalendar package; an instance is one parsed
 * RRULE (its frequency, interval, end and BYDAY / BYMONTHDAY parts) with the start of its event.
 */
public class EventRecurrence {

    private static final String[] WEEKDAY_NAMES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    public static final int FREQ_SECONDLY = 1;
    public static final int FREQ_MINUTELY = 2;
    public static final int FREQ_HOURLY = 3;
    public static final int FREQ_DAILY = 4;
    public static final int FREQ_WEEKLY = 5;
    public static final int FREQ_MONTHLY = 6;
    public static final int FREQ_YEARLY = 7;

    /** FREQ_SECONDLY (1) ... FREQ_YEARLY (7). */
    public int freq;
    /** The UNTIL value as written in the rule (yyyyMMdd, yyyyMMddTHHmmss or ...Z), or null. */
    public String until;
    /** COUNT, 0 when the rule has none. */
    public int count;
    /** INTERVAL, 0 when the rule has none. */
    public int interval;
    /** BYDAY weekdays as Calendar constants (SUNDAY = 1 ... SATURDAY = 7), empty when none. */
    public int[] byday = new int[0];
    /** The ordinal of each BYDAY weekday (1 = first, -1 = last), 0 for every such weekday. */
    public int[] bydayNum = new int[0];
    /** BYMONTHDAY values, empty when none. */
    public int[] bymonthday = new int[0];
    /** The start of the event the rule repeats. */
    public Time startDate;

    /**
     * Reads an RRULE value ("FREQ=WEEKLY;BYDAY=MO,WE", with or without the "RRULE:" name).
     *
     * @throws IllegalArgumentException when the value is no recurrence rule
     */
    public void parse(String rrule) {
        // Only the exact upper-case prefix is dropped; 6 is the length of "RRULE:".
        String value = rrule.startsWith("RRULE:") ? rrule.substring(6) : rrule;
        RecurrenceRule rule;
        try {
            // Uses the same lax RFC 2445 mode as InstanceExpander.
            rule = new RecurrenceRule(value, RecurrenceRule.RfcMode.RFC2445_LAX);
        } catch (InvalidRecurrenceRuleException e) {
            // This is unchecked, unlike the DateException thrown by InstanceExpander. Fields set
            // before a failure keep their earlier values.
            throw new IllegalArgumentException("Recurrence rule is not valid: " + rrule, e);
        }
        // Relies on Freq declaring YEARLY first and SECONDLY last: ordinal 0 (YEARLY) gives 7 and
        // ordinal 6 (SECONDLY) gives 1.
        freq = FREQ_YEARLY - rule.getFreq().ordinal();
        DateTime untilDate = rule.getUntil();
        until = untilDate != null ? untilDate.toString() : null;
        count = rule.getCount() != null ? rule.getCount() : 0;
        // Without an INTERVAL part, 0 is stored, as the field documents.
        interval = rule.hasPart(RecurrenceRule.Part.INTERVAL) ? rule.getInterval() : 0;
        List<RecurrenceRule.WeekdayNum> days = rule.getByDayPart();
        int size = days != null ? days.size() : 0;
        byday = new int[size];
        bydayNum = new int[size];
        for (int i = 0; i < size; i++) {
            // Relies on Weekday starting at SU, so ordinal + 1 matches Calendar.SUNDAY = 1 ...
            // SATURDAY = 7.
            byday[i] = days.get(i).weekday.ordinal() + 1;
            // pos is 0 for a plain "MO", 2 for "2MO" and -1 for "-1FR".
            bydayNum[i] = days.get(i).pos;
        }
        List<Integer> monthDays = rule.getByPart(RecurrenceRule.Part.BYMONTHDAY);
        bymonthday = new int[monthDays != null ? monthDays.size() : 0];
        for (int i = 0; i < bymonthday.length; i++) {
            bymonthday[i] = monthDays.get(i);
        }
    }

    public void setRrule(String rrule) {
        parse(rrule);
    }

    public void setStart(Time start) {
        startDate = start;
    }

    /**
     * The weekday of a 0-based index that starts on Sunday (0 = Sunday ... 6 = Saturday), as the
     * Calendar constant of that day (SUNDAY = 1 ... SATURDAY = 7).
     */
    public static int weekdayFromIndex(int index) {
        // Wraps past 6, so 7 gives SUNDAY again. A negative index gives a value below 1, e.g. -1
        // gives 0.
        return index % 7 + 1;
    }

    /**
     * The RFC 5545 two-letter name of a Calendar weekday constant ("SU" for SUNDAY).
     */
    public static String weekdayName(int calendarDay) {
        // calendarDay 8 wraps to "SU". A value of 0 or less makes a negative index and throws
        // ArrayIndexOutOfBoundsException.
        return WEEKDAY_NAMES[(calendarDay - 1) % 7];
    }
}
