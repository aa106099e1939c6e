package com.garvidex.garvidex.customException;

import com.garvidex.garvidex.exceptions.AppException;

/**
 * From Android 7 on, Do Not Disturb may be changed only with notification policy access, which the
 * app has not been given.
 */
public class Android7NotAllowedDNDException extends AppException {

    /**
     * The no-argument form carries a fixed message, so the log always says which access is
     * missing.
     */
    public Android7NotAllowedDNDException() {
        super("Do Not Disturb access not granted");
    }

    public Android7NotAllowedDNDException(String message) {
        super(message);
    }
}
