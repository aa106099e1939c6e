package com.garvidex.garvidex.graph;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.PublicClientApplication;

import java.util.List;

/**
 * Microsoft account sign-in over MSAL: one shared client, tokens for reading the user and the
 * calendars through Microsoft Graph.
 */
public class MsAuthClient {

    /**
     * Silent and interactive requests ask for the same scopes.
     */
    private static final String[] SCOPES = {"User.Read", "Calendars.Read"};

    private static MsAuthClient instance;

    private final PublicClientApplication msalClient;

    private MsAuthClient(Context context) {
        msalClient = new PublicClientApplication(context.getApplicationContext());
    }

    /**
     * Creates the shared client once; later calls keep it.
     */
    public static synchronized void init(Context context) {
        // Passes the context to the Graph client on every call, even when the MSAL client already
        // exists.
        GraphCalendarClient.init(context);
        if (instance == null) {
            instance = new MsAuthClient(context);
        }
    }

    public static synchronized MsAuthClient getInstance(Context context) {
        init(context);
        return instance;
    }

    /**
     * Token of the account already signed in, without showing anything.
     */
    public void acquireTokenSilently(AuthenticationCallback callback) {
        List<IAccount> accounts = msalClient.getAccounts();
        // Only the first account is used. With no account, a null account is passed on to MSAL.
        IAccount account = accounts.isEmpty() ? null : accounts.get(0);
        msalClient.acquireTokenSilentAsync(SCOPES, account, callback);
    }

    /**
     * Sign-in with the user, from the given activity.
     */
    public void acquireTokenInteractively(Activity activity, AuthenticationCallback callback) {
        msalClient.acquireToken(activity, SCOPES, callback);
    }

    /**
     * Removes every signed-in account from this device.
     */
    public void signOut() {
        // Removes all accounts, not just the one acquireTokenSilently picks.
        for (IAccount account : msalClient.getAccounts()) {
            msalClient.removeAccount(account);
        }
    }
}
