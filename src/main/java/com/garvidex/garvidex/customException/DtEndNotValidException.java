package com.garvidex.garvidex.customException;

/**
 * The end of a scheduled run is not after its start.
 */
public class DtEndNotValidException extends Exception {

    /**
     * This is a checked exception, so every caller must catch or declare it.
     */
    public DtEndNotValidException(String message) {
        super(message);
    }
}
