/*
 * Runs a background check of scheduled events through WorkManager and lets callers start or stop
 * it. scheduleJob enqueues unique periodic work under a fixed name and uses a static flag so
 * repeat calls in the same process do nothing. cancelJob cancels that same name and clears the
 * flag. Each run calls BroadcastEventiSistema.checkScheduledEvents and returns success, or failure
 * if it throws.
 */
package com.garvidex.garvidex.job;

import android.content.Context;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garvidex.garvidex.broadCast.BroadcastEventiSistema;
import com.garvidex.garvidex.utility.AppLogger;

import java.util.concurrent.TimeUnit;

public class CheckScheduledEventsJob extends Worker {
    private static final String logTag = "CheckScheduledEventsJob";
    /**
     * Held only in memory, so it resets when the process restarts; the KEEP policy then keeps an
     * already queued job from being duplicated.
     */
    private static boolean scheduled = false;

    public CheckScheduledEventsJob(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    public static void scheduleJob(Context context) {
        if (scheduled)
            return;

        scheduled = true;

        AppLogger.logInfo(context, logTag, "scheduleJob() => Job schedule!!!");


        //Schedule check every 15 minutes
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(CheckScheduledEventsJob.class, 15, TimeUnit.MINUTES);

        Constraints.Builder constraints = new Constraints.Builder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The device-idle requirement exists only from API 23, so older devices run the job
            // without any constraint.
            constraints.setRequiresDeviceIdle(true);
        }
        builder.setConstraints(constraints.build());


        PeriodicWorkRequest job = builder.build();
        // This unique name must match the one in cancelJob, or the cancel will not reach this
        // work.
        WorkManager.getInstance().enqueueUniquePeriodicWork("CheckScheduledEventsJobTAG", ExistingPeriodicWorkPolicy.KEEP, job);
    }

    public static void cancelJob(Context context) {
        // The work persists across process restarts while the flag does not, so the cancel is
        // sent whatever the flag says.
        AppLogger.logInfo(context, logTag, "cancelJob() => Job cancelled!!!");

        WorkManager.getInstance().cancelUniqueWork("CheckScheduledEventsJobTAG");

        // Cleared so that a later scheduleJob call enqueues the work again.
        scheduled = false;
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            AppLogger.logInfo(getApplicationContext(), logTag, "DO WORKS....");
            BroadcastEventiSistema.checkScheduledEvents(getApplicationContext());
            return ListenableWorker.Result.success();
        } catch (Throwable e) {
            AppLogger.logInfo(getApplicationContext(), logTag, "Error: => " + e.getMessage());
            return ListenableWorker.Result.failure();
        }
    }

}
