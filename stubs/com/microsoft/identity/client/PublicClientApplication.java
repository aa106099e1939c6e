/*
 * Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service, which is not
 * served here. Plain stand-in: only the members the app calls. No sign-in can happen through it,
 * so it never holds an account: a silent token request answers that the user must sign in, an
 * interactive one answers as cancelled, and there is nothing to sign out.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.util.Collections;
import java.util.List;

public class PublicClientApplication {

    public PublicClientApplication(Context context) {
    }

    /**
     * The accounts signed in on this device: none, as no sign-in is served.
     */
    public List<IAccount> getAccounts() {
        return Collections.emptyList();
    }

    /**
     * Interactive sign-in: the sign-in pages are not served, so it ends as cancelled.
     */
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        // Answers before returning, on the caller's thread; MSAL answers later, asynchronously.
        callback.onCancel();
    }

    /**
     * A token from the cache for the account: there is none, so the user must sign in.
     */
    public void acquireTokenSilentAsync(String[] scopes, IAccount account, AuthenticationCallback callback) {
        callback.onError(new MsalUiRequiredException(MsalUiRequiredException.NO_ACCOUNT_FOUND,
                "No account signed in; interactive sign-in required"));
    }

    /**
     * Removes the account from this device; false when it is not signed in here.
     */
    public boolean removeAccount(IAccount account) {
        return false;
    }
}
