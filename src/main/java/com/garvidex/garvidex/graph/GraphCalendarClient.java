package com.garvidex.garvidex.graph;

import android.content.Context;

import com.garvidex.garvidex.preferences.AppPreferences;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.GraphServiceClient;

/**
 * Microsoft Graph requests made with the signed-in account's token. The service root is the
 * setting AppPreferences.getGraphServiceRoot.
 */
public class GraphCalendarClient {

    private static GraphCalendarClient instance;

    private static Context appContext;

    private GraphCalendarClient() {
    }

    /**
     * Must run before getUser, because appContext stays null until then and the service root is
     * read through it. MsAuthClient.init calls this.
     */
    static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized GraphCalendarClient getInstance() {
        if (instance == null) {
            instance = new GraphCalendarClient();
        }
        return instance;
    }

    /**
     * Reads the signed-in user (/me); the callback runs on a background thread.
     */
    public void getUser(final String accessToken, ICallback<User> callback) {
        // Builds a new client on every call, so each request carries this call's token in its
        // Authorization header.
        IGraphServiceClient graphClient = GraphServiceClient.builder()
                .authenticationProvider(request -> request.addHeader("Authorization", "Bearer " + accessToken))
                .buildClient();
        graphClient.setServiceRoot(AppPreferences.getGraphServiceRoot(appContext));
        graphClient.me().buildRequest().get(callback);
    }
}
