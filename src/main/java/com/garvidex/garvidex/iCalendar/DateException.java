package com.garvidex.garvidex.iCalendar;

/**
 * An RFC 5545 value (a DURATION, a date) that cannot be read.
 */
public class DateException extends Exception {

    /**
     * Carries only a message. The cause of the parse failure is not kept.
     */
    public DateException(String message) {
        super(message);
    }
}
