package com.garvidex.garvidex.iCalendar;

import org.dmfs.rfc5545.Duration;

/**
 * The DURATION of a calendar event (RFC 2445 / 5545, e.g. "PT1H", "P1D", "-PT15M") in
 * milliseconds. Until a value is parsed it holds a zero length.
 */
public class RecurrenceDuration {

    private long millis;

    /**
     * Reads a DURATION value. The calendar provider also writes seconds without the time
     * designator ("P3600S"), which is read as "PT3600S".
     */
    public void parse(String value) throws DateException {
        if (value == null) {
            throw new DateException("Duration is null");
        }
        String duration = value.trim();
        // Applies only to values with no 'T' that end in S: "P3600S" becomes "PT3600S" and
        // "-P3600S" becomes "-PT3600S".
        if (duration.indexOf('T') < 0 && duration.endsWith("S")) {
            duration = duration.replace("P", "PT");
        }
        try {
            // On failure millis keeps its previous value.
            millis = Duration.parse(duration).toMillis();
        } catch (IllegalArgumentException e) {
            throw new DateException("Duration is not valid: " + value);
        }
    }

    public long getMillis() {
        return millis;
    }
}
