/*
 * Tests WhiteListLoader.createWhiteList for a FAST_RUN quick start. Rows are inserted into the
 * widget whitelist table through the content resolver. The loader runs and the test waits for it,
 * then reads MainApplication.whiteList. The static list is the shared state between the loader and
 * the asserts.
 */
package com.garvidex.garvidex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.calendar.ScheduleItem;
import com.garvidex.garvidex.database.ProviderUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The running whitelist of a quick start, built from the quick-start whitelist table.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteListLoaderTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Writes one whitelist row that uses the same text as group and person; active is 1 for on and
     * 0 for off.
     */
    private void addRow(String group, int active) {
        ContentValues row = new ContentValues();
        row.put("_idGruppo", group);
        row.put("persona", group);
        row.put("attivato", active);
        app.getContentResolver().insert(ProviderUris.WIDGET_WHITELIST_URI, row);
    }

    /** Builds the list and waits for the loader: AsyncTask runs its tasks one after the other. */
    private void build() throws InterruptedException {
        // The third argument is null in every call of this test.
        WhiteListLoader.createWhiteList(app, ScheduleItem.ScheduleType.FAST_RUN, null);
        CountDownLatch loaded = new CountDownLatch(1);
        // The latch task is queued on the serial executor behind the loader's work, so it counts
        // down only after that work has run.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        // The test fails if the loader has not finished within 10 seconds.
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Runs the results posted back to the main thread, where the list is assigned.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchedOffRowsAreSkippedAndAnActiveAllCallsRowIsTheWholeList() throws InterruptedException {
        addRow("allCalls", 0);
        // Clearing the static first keeps a value left from earlier work from passing the null
        // check.
        MainApplication.whiteList = null;
        build();
        // nothing active: the list stays as it was
        assertNull(MainApplication.whiteList);

        // The switched-off row stays in the table. The expected list has exactly one "allCalls",
        // which shows the off row was skipped rather than added.
        addRow("allCalls", 1);
        build();
        assertEquals(new ArrayList<>(Collections.singletonList("allCalls")), MainApplication.whiteList);
    }
}
