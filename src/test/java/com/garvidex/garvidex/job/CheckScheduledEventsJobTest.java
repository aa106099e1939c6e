/*
 * Checks the check job through WorkManager's unique work named "CheckScheduledEventsJobTAG".
 * Creating ServiceEventsHandler must leave one enqueued entry. A worker built by the default
 * factory and run directly must then set the start alarm of an enabled current profile, and firing
 * that alarm silences the ringer. The static "scheduled" flag is cleared by reflection to act as a
 * fresh process, so cancelJob is shown to reach work enqueued earlier.
 */
package com.garvidex.garvidex.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.AudioManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.garvidex.garvidex.EngineFixture;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.service.ServiceEventsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The periodic check of the scheduled events: the event service enqueues it, and a run of it
 * starts a switched-on profile that should be running.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckScheduledEventsJobTest {

    private final EngineFixture fx = new EngineFixture();

    @Test
    public void theEventServiceEnqueuesTheCheckWhoseRunStartsAProfileInItsWindow() throws Exception {
        // Only onCreate runs and no start command is sent, so creation alone has to enqueue the
        // check.
        Robolectric.buildService(ServiceEventsHandler.class).create();
        List<WorkInfo> work = WorkManager.getInstance(fx.app).getWorkInfosForUniqueWork("CheckScheduledEventsJobTAG").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        Profile profile = fx.insertCurrentProfile("Church");
        // The profile is enabled and saved before the worker runs, so the run reads it switched
        // on.
        profile.setEnabled(true);
        Profile.update(fx.app.getContentResolver(), profile);
        // the worker as WorkManager makes it, run once
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // The factory builds the job class by its name, with parameters holding a random id and no
        // input; Runnable::run is an executor that runs each task at once on the calling thread.
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(fx.app, CheckScheduledEventsJob.class.getName(), parameters);
        // doWork is called directly on the test thread, so its effects are in place when it
        // returns.
        assertEquals(ListenableWorker.Result.success(), ((CheckScheduledEventsJob) worker).doWork());

        assertNotNull(fx.alarm(Profile.START_CATEGORY + "@" + profile.getId()));
        fx.fire(fx.alarm(Profile.START_CATEGORY + "@" + profile.getId()));
        assertEquals(AudioManager.RINGER_MODE_SILENT, fx.audio.getRingerMode());
    }

    /** The job class's flag as a new process of the app has it: unset. */
    private static void newProcess() throws ReflectiveOperationException {
        // The field is static, so it is written with a null receiver; setAccessible lets the test
        // write it whatever its access.
        Field scheduled = CheckScheduledEventsJob.class.getDeclaredField("scheduled");
        scheduled.setAccessible(true);
        scheduled.setBoolean(null, false);
    }

    @Test
    public void aCancelInALaterProcessStopsTheCheckEnqueuedByAnEarlierOne() throws Exception {
        newProcess();
        Robolectric.buildService(ServiceEventsHandler.class).create();
        // Cleared again after the service enqueued, so cancelJob runs with the flag unset, like a
        // later process that enqueued nothing.
        newProcess();

        CheckScheduledEventsJob.cancelJob(fx.app);

        List<WorkInfo> work = WorkManager.getInstance(fx.app).getWorkInfosForUniqueWork("CheckScheduledEventsJobTAG").get();
        // The cancelled entry stays listed under the unique name with CANCELLED state rather than
        // being removed.
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
    }
}
