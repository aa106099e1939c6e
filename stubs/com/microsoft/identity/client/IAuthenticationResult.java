/*
 * Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service, which is not
 * served here. Plain stand-in: only the members the app calls.
 */
package com.microsoft.identity.client;

/**
 * A token request's result.
 */
public interface IAuthenticationResult {

    String getAccessToken();
}
