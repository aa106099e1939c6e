package com.garvidex.garvidex.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garvidex.garvidex.trial.TrialCallBack;
import com.garvidex.garvidex.utility.AppLogger;

import java.util.concurrent.TimeUnit;

/**
 * Periodic WorkManager job that checks the trial status again while a trial runs. TrialCallBack
 * schedules it when the trial is active and cancels it when the free version is restored.
 */
public class CheckTrialWorker extends Worker {
    /**
     * Tag for the log lines of schedule and cancel.
     */
    private static final String logTag = "CheckTrialWorker";
    private static final String WORK_NAME = "CheckTrialWorkerTAG";

    public CheckTrialWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    public static void schedule(Context context) {
        AppLogger.logInfo(context, logTag, "schedule() => Trial check scheduled");
        // Same period as the trial status cache: the server is asked at most once a day.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckTrialWorker.class, 24, TimeUnit.HOURS).build();
        // KEEP leaves an already enqueued check as it is.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static void cancel(Context context) {
        AppLogger.logInfo(context, logTag, "cancel() => Trial check cancelled");
        // Cancels by unique name, so a later schedule starts a new period.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Returns success whatever the check found, so WorkManager does not retry before the next
        // period.
        TrialCallBack.checkTrialStatus(getApplicationContext(), null);
        return Result.success();
    }
}
