package com.garvidex.garvidex.exceptions;

/**
 * The location permission that geofencing needs is not granted.
 */
public class LocationPermissionException extends AppException {

    /**
     * This is the only constructor, so the message is always this fixed text.
     */
    public LocationPermissionException() {
        super("Location permission not granted");
    }
}
