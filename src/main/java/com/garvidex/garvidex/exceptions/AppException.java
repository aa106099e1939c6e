package com.garvidex.garvidex.exceptions;

/**
 * A failure of the app's own logic that its callers handle (a permission or a setting missing).
 */
public class AppException extends Exception {

    /**
     * This is a checked exception, so callers must handle or declare every subclass.
     */
    public AppException() {
        super();
    }

    public AppException(String message) {
        super(message);
    }
}
