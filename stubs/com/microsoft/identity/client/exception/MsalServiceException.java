/*
 * Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service, which is not
 * served here. Plain stand-in: only the members the app calls.
 */
package com.microsoft.identity.client.exception;

/**
 * An error answered by the sign-in service.
 */
public class MsalServiceException extends MsalException {

    public MsalServiceException(String errorCode, String message) {
        super(errorCode, message);
    }
}
