/*
 * Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service, which is not
 * served here. Plain stand-in: only the members the app calls.
 */
package com.microsoft.identity.client.exception;

/**
 * No token can be had without the user: an interactive sign-in is needed.
 */
public class MsalUiRequiredException extends MsalServiceException {

    public static final String NO_ACCOUNT_FOUND = "no_account_found";

    public MsalUiRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
