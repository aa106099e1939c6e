/*
 * Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service, which is not
 * served here. Plain stand-in: only the members the app calls.
 */
package com.microsoft.identity.client;

/**
 * An account signed in on this device.
 */
public interface IAccount {
}
