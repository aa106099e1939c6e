/*
 * Starts a GraphMeServerStandIn on the port and path of the configured Graph service root, with
 * one user registered under a token, then initialises MsAuthClient. The server is started before
 * init, and it is stopped after each test. me() calls GraphCalendarClient.getUser and completes
 * one future with either the User or the ClientException, so a single test can check both the
 * known and the unknown token.
 */
package com.garvidex.garvidex.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.premium.R;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import graphserver.GraphMeServerStandIn;

/**
 * The signed-in account's name comes from Graph's /me at the service root the setting names.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphCalendarClientTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private GraphMeServerStandIn server;

    @Before
    public void setUp() throws Exception {
        URI root = URI.create(app.getString(R.string.graph_service_root));
        // Taking port and path from graph_service_root makes the client's requests reach this
        // server.
        server = new GraphMeServerStandIn(root.getPort(), root.getPath());
        server.addUser("token-ada", "Ada", null, "ada@example.com");
        server.start();
        MsAuthClient.init(app);
    }

    @After
    public void tearDown() {
        // Stopping after each test frees the port for the next server.
        server.stop();
    }

    private static CompletableFuture<Object> me(String token) {
        // The future is typed Object so it can hold either callback's value; callers cast or use
        // instanceof.
        CompletableFuture<Object> answer = new CompletableFuture<>();
        GraphCalendarClient.getInstance().getUser(token, new ICallback<User>() {
            @Override
            public void success(User user) {
                answer.complete(user);
            }

            @Override
            public void failure(ClientException ex) {
                answer.complete(ex);
            }
        });
        return answer;
    }

    @Test
    public void theUserIsReadWithTheTokenFromTheConfiguredServiceRoot() throws Exception {
        // The ten-second timeout fails the test if neither callback is ever called.
        User user = (User) me("token-ada").get(10, TimeUnit.SECONDS);
        assertEquals("Ada", user.displayName);
        assertEquals("ada@example.com", user.userPrincipalName);

        // An unregistered token must end in the failure callback with a ClientException.
        assertTrue(me("unknown-token").get(10, TimeUnit.SECONDS) instanceof ClientException);
    }
}
