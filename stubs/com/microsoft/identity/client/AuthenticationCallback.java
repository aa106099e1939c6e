/*
 * Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service, which is not
 * served here. Plain stand-in: only the members the app calls.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

/**
 * Answer of a token request: a token, an error, or the user's cancel.
 */
public interface AuthenticationCallback {

    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
