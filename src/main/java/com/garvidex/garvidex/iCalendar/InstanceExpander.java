package com.garvidex.garvidex.iCalendar;

import android.text.TextUtils;
import android.text.format.Time;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recurrenceset.RecurrenceList;
import org.dmfs.rfc5545.recurrenceset.RecurrenceRuleAdapter;
import org.dmfs.rfc5545.recurrenceset.RecurrenceSet;
import org.dmfs.rfc5545.recurrenceset.RecurrenceSetIterator;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Expands the recurrence of an event (its RRULE and RDATE instances, less the EXRULE and EXDATE
 * ones) from its start, in the time zone of the start.
 */
public class InstanceExpander {

    /**
     * The start times of the instances that begin between rangeStart and rangeEnd (both included),
     * in ascending order; an empty array when there is none.
     */
    public long[] expand(Time dtstart, EventData data, long rangeStart, long rangeEnd) throws DateException {
        // An unknown zone id gives GMT.
        TimeZone timeZone = TimeZone.getTimeZone(dtstart.timezone);
        long start = dtstart.toMillis(false);
        RecurrenceSetIterator iterator = buildSet(data, timeZone, start).iterator(timeZone, start);
        // Skips ahead toward rangeStart; the >= check below still drops any earlier instance it
        // leaves.
        iterator.fastForward(rangeStart);

        ArrayList<Long> instances = new ArrayList<>();
        while (iterator.hasNext()) {
            long instance = iterator.next();
            // Instances come in ascending order, so the first one past rangeEnd ends the loop.
            // Without this break an infinite rule would never stop.
            if (instance > rangeEnd) {
                break;
            }
            if (instance >= rangeStart) {
                instances.add(instance);
            }
        }
        long[] result = new long[instances.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = instances.get(i);
        }
        return result;
    }

    /**
     * The start time of the last instance of a recurrence that ends (by UNTIL or COUNT), or -1
     * when the recurrence never ends or has no instance.
     */
    public long expandNext(Time dtstart, EventData data) throws DateException {
        TimeZone timeZone = TimeZone.getTimeZone(dtstart.timezone);
        long start = dtstart.toMillis(false);
        RecurrenceSet set = buildSet(data, timeZone, start);
        // An infinite set would never leave the loop below.
        if (set.isInfinite()) {
            return -1;
        }
        long last = -1;
        RecurrenceSetIterator iterator = set.iterator(timeZone, start);
        // Visits every instance, so a large COUNT or a far UNTIL costs that many steps.
        while (iterator.hasNext()) {
            last = iterator.next();
        }
        return last;
    }

    private static RecurrenceSet buildSet(EventData data, TimeZone timeZone, long start) throws DateException {
        RecurrenceSet set = new RecurrenceSet();
        if (TextUtils.isEmpty(data.rrule)) {
            // without a rule the start itself is the first instance, next to the RDATEs
            set.addInstances(new RecurrenceList(new long[]{start}));
        } else {
            // Each RRULE line adds its own instances.
            for (String rule : lines(data.rrule)) {
                set.addInstances(new RecurrenceRuleAdapter(parseRule(rule)));
            }
        }
        for (String list : lines(data.rdate)) {
            set.addInstances(parseList(list, timeZone));
        }
        for (String rule : lines(data.exrule)) {
            set.addExceptions(new RecurrenceRuleAdapter(parseRule(rule)));
        }
        for (String list : lines(data.exdate)) {
            set.addExceptions(parseList(list, timeZone));
        }
        return set;
    }

    private static String[] lines(String value) {
        if (TextUtils.isEmpty(value)) {
            return new String[0];
        }
        // One value per line, with blanks around the line breaks dropped: " a \n b " gives {"a",
        // "b"}.
        return value.trim().split("\\s*\n\\s*");
    }

    private static RecurrenceRule parseRule(String rule) throws DateException {
        // Everything up to the first colon is dropped, so "EXRULE:FREQ=DAILY" is read as
        // "FREQ=DAILY".
        String value = rule.contains(":") ? rule.substring(rule.indexOf(':') + 1) : rule;
        try {
            return new RecurrenceRule(value, RecurrenceRule.RfcMode.RFC2445_LAX);
        } catch (InvalidRecurrenceRuleException | IllegalArgumentException e) {
            // The message carries the whole line, because the cause is not kept.
            throw new DateException("Recurrence rule is not valid: " + rule);
        }
    }

    /**
     * An RDATE or EXDATE list: comma separated date-times, with the time zone id in front of them
     * ("Europe/Rome;20240101T090000,...") when they are not in UTC.
     */
    private static RecurrenceList parseList(String list, TimeZone timeZone) throws DateException {
        String values = list;
        TimeZone listZone = timeZone;
        // Text before the first ';' is the list's zone id and wins over the event's zone. Without
        // a ';' the event's zone is used.
        int separator = list.indexOf(';');
        if (separator >= 0) {
            // An unknown id gives GMT here as well.
            listZone = TimeZone.getTimeZone(list.substring(0, separator));
            values = list.substring(separator + 1);
        }
        try {
            return new RecurrenceList(values, listZone);
        } catch (IllegalArgumentException e) {
            throw new DateException("Date list is not valid: " + list);
        }
    }
}
