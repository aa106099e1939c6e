package com.garvidex.garvidex.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.job.CheckTrialWorker;
import com.garvidex.garvidex.premium.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;


import lib.prefs.store.core.PrefsStore;
import trialserver.TrialServerStandIn;

/**
 * The trial status check (TrialCallBack.checkTrialStatus) against the licence-server stand-in on
 * this machine, which always refuses, at the address the setting R.string.trial_server_url names.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialCheckTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The port of the configured server address; the servers below listen on it.
     */
    private final int port = Uri.parse(context.getString(R.string.trial_server_url)).getPort();
    private TrialServerStandIn standIn;
    private HttpServer unavailable;

    @Before
    public void setUp() throws Exception {
        // The manifest's androidx.startup provider, which starts WorkManager as the process starts.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // No main screen is open (one left by an earlier test would take the dialog path).
        java.lang.reflect.Field main = com.garvidex.garvidex.activity.ActivityMain.class.getDeclaredField("instance");
        // The static main-screen instance is cleared through reflection.
        main.setAccessible(true);
        main.set(null, null);
        // The checks below must go to this machine only.
        assertEquals("127.0.0.1", Uri.parse(context.getString(R.string.trial_server_url)).getHost());
        // A PRO option that the free version turns off again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("X50", true).commit();
    }

    @After
    public void tearDown() {
        // Both servers are stopped so the port is free for the next test; stop(0) waits for no
        // exchange.
        if (standIn != null) standIn.stop();
        if (unavailable != null) unavailable.stop(0);
    }

    @Test
    public void theServerRefusesAndTheExpiredPathRuns() throws Exception {
        standIn = new TrialServerStandIn(port);
        standIn.start();
        // Two profile rows before the check, the same count expected after it.
        assertEquals(2, profileCount());

        // a run of the periodic trial check, as WorkManager makes it
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(context, CheckTrialWorker.class.getName(), parameters);
        // doWork reports success even when the server refuses.
        assertEquals(ListenableWorker.Result.success(), ((CheckTrialWorker) worker).doWork());
        // Waits until a status has been stored.
        waitFor(() -> TrialCachedStatusHandler.getStoredStatus(context) != -1);

        assertEquals(1, standIn.getRequestCount());
        // The refusal (status 3) is cached with the time of the check.
        assertEquals(3, TrialCachedStatusHandler.getStoredStatus(context));
        assertTrue(new TrialCachedStatusHandler(context).getElapsedSinceServerCheck() >= 0);
        // Expired path: the notice, the PRO options off, the PRO data gone and the defaults back.
        assertEquals(context.getString(R.string.string_trial_expired_message), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("X50", true));
        assertFalse(TrialCallBack.isTrialEndedFlagSet(context));
        // Still two profiles: the defaults replace the removed PRO data.
        assertEquals(2, profileCount());
    }

    @Test
    public void aStatusCheckedWithin24HoursIsNotAskedAgain() throws Exception {
        standIn = new TrialServerStandIn(port);
        standIn.start();
        TrialCachedStatusHandler cache = new TrialCachedStatusHandler(context);
        // A trial that the server reported 23 hours ago and whose expiry has passed since.
        cache.saveServerStatus(2);
        // 23 × 3600 × 1000 = 82,800,000 ms, inside the 24-hour window; the L keeps the product a
        // long.
        setLastCheck(System.currentTimeMillis() - 23 * 3600 * 1000L);
        // The expiry is in seconds, a minute in the past.
        cache.setTrialExpiry(System.currentTimeMillis() / 1000L - 60);

        TrialCallBack.checkTrialStatus(context, null);
        // Lets the toast posted to the main looper show.
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh cache answers without a server request.
        assertEquals(0, standIn.getRequestCount());
        // Reported as over (3) and cached as blocked (4): no later check asks the server.
        assertEquals(4, TrialCachedStatusHandler.getStoredStatus(context));
        assertEquals(context.getString(R.string.string_trial_expired_message), ShadowToast.getTextOfLatestToast());
        // A blocked status (4) never asks again, so the count stays at 0.
        TrialCallBack.checkTrialStatus(context, null);
        assertEquals(0, standIn.getRequestCount());

        // Past 24 hours a check asks the server again.
        cache.saveServerStatus(2);
        // 25 hours, 90,000,000 ms, outside the window.
        setLastCheck(System.currentTimeMillis() - 25 * 3600 * 1000L);
        TrialCallBack.checkTrialStatus(context, null);
        waitFor(() -> TrialCachedStatusHandler.getStoredStatus(context) == 3);
        assertEquals(1, standIn.getRequestCount());
    }

    @Test
    public void moreThanTenFailedChecksEndAnActiveTrial() throws Exception {
        // The server answers with an error status instead of a status.
        unavailable = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        unavailable.createContext("/", exchange -> {
            // 503 with length -1 sends a response with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        unavailable.start();
        TrialCachedStatusHandler cache = new TrialCachedStatusHandler(context);
        cache.saveServerStatus(2);
        setLastCheck(System.currentTimeMillis() - 25 * 3600 * 1000L);
        // Nine failures already counted under KKL01, so the next one is the tenth.
        new PrefsStore(context).edit().putInt("KKL01", 9).apply();

        // The tenth failure keeps the cached status, and the trial check stays scheduled.
        TrialCallBack.checkTrialStatus(context, null);
        waitFor(() -> cache.getConnErrorCount() == 10);
        assertEquals(2, TrialCachedStatusHandler.getStoredStatus(context));
        // After ten failures the periodic check is still queued.
        assertEquals(WorkInfo.State.ENQUEUED, trialCheckState());

        // The eleventh ends the trial with the connection-error notice.
        TrialCallBack.checkTrialStatus(context, null);
        waitFor(() -> TrialCachedStatusHandler.getStoredStatus(context) == -1);
        assertEquals(11, cache.getConnErrorCount());
        assertEquals(context.getString(R.string.string_trial_expired_message) + " "
                + context.getString(R.string.string_msg_errore_conn), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("X50", true));
        // The trial's end cancels the periodic check.
        assertEquals(WorkInfo.State.CANCELLED, trialCheckState());
    }

    private WorkInfo.State trialCheckState() throws Exception {
        // The last entry of the unique work is the current one.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("CheckTrialWorkerTAG").get();
        return work.get(work.size() - 1).getState();
    }

    private void setLastCheck(long millis) {
        // WSX09 holds the time of the last server check, in milliseconds.
        new PrefsStore(context).edit().putLong("WSX09", millis).apply();
    }

    private int profileCount() {
        try (Cursor c = context.getContentResolver().query(ProviderUris.EVENTS_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The HTTP answer comes on the client's thread and is handed to the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A deadline of 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the deadline, so a timeout fails here.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
