/*
 * Runs one backup and restore through DatabaseBackupHelper from a live ActivitySettings. A profile
 * row and a string preference are written, a backup named first is made through BackupDialog and
 * its files are checked. A second backup under the same name is refused, and after the row is
 * deleted the restore list puts the database file back. The dialogs are driven by typing into the
 * first EditText and clicking, with the main looper idled after each step so that dialogs and
 * toasts have run. The restore ends the process, so its click runs while a SecurityManager turns
 * System.exit into an exception.
 */
package com.garvidex.garvidex.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.activity.ActivitySettings;
import com.garvidex.garvidex.customView.BackupDialog;
import com.garvidex.garvidex.database.ProviderUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

/**
 * Backup and restore of the database and the settings, as the settings screen starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseBackupHelperTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    /** The restore ends the process to restart the app; here the exit is refused instead. */
    private static final class NoExit extends SecurityManager {
        /**
         * All permission checks pass, so exit is the only thing blocked and the rest of the
         * restore runs normally.
         */
        @Override public void checkPermission(Permission perm) { }
        @Override public void checkPermission(Permission perm, Object context) { }
        /**
         * Throwing here keeps System.exit from ending the JVM that runs the tests.
         */
        @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    }

    /**
     * Runs every task queued on the main looper, such as showing a dialog or a toast posted by the
     * helper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree that returns the first EditText in child order, or null
     * if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Opens the backup dialog, types the name and presses the positive button; whether the
     * returned dialog is still showing tells whether the name was accepted.
     */
    private AlertDialog backupNamed(ActivitySettings activity, String name) {
        new DatabaseBackupHelper(activity).showBackupDialog();
        idle();
        // The fragment exists only after the idle above has run its transaction; it is found by
        // the tag BackupDialog.
        BackupDialog fragment = (BackupDialog) activity.getSupportFragmentManager().findFragmentByTag("BackupDialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * Counts tbEventi rows whose nomeEvento equals the name, in a database opened directly rather
     * than through the app's provider.
     */
    private int profilesNamed(SQLiteDatabase db, String name) {
        try (Cursor c = db.query("tbEventi", null, "nomeEvento=?", new String[]{name}, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void aBackupHoldsTheDataOfItsTimeAndRestoringPutsItBackAndRestartsTheApp() throws Exception {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // show dialogs.
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // The helper writes and reads its backup folder in external storage, which needs both
        // permissions granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContentValues profile = new ContentValues();
        profile.put("nomeEvento", "Kept");
        profile.put("oraInizio", "09:00");
        profile.put("oraFine", "10:00");
        // Inserted through the app's provider, so the row is in the database before the backup
        // copies it.
        app.getContentResolver().insert(ProviderUris.EVENTS_URI, profile);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("A23", "Back soon").commit();

        // A closed dialog means the name was accepted and the backup written.
        AlertDialog first = backupNamed(activity, "first");
        assertFalse(first.isShowing());
        // A backup is a folder with the backup's name under the app's external files dir, holding
        // name.db, the database copy, and name.sp, the settings.
        File folder = new File(activity.getExternalFilesDir(null), "com.garvidex.garvidex.premium/first");
        File db = new File(folder, "first.db");
        File sp = new File(folder, "first.sp");
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(1, profilesNamed(copy, "Kept"));
        }
        // The settings file is read as UTF-8 text and only has to contain the stored value.
        assertTrue(new String(Files.readAllBytes(sp.toPath()), "UTF-8").contains("Back soon"));

        // the same name again is refused and the dialog stays open
        AlertDialog again = backupNamed(activity, "first");
        assertTrue(again.isShowing());
        assertEquals("Backup name already present", ShadowToast.getTextOfLatestToast());
        again.dismiss();

        // After this delete, the backup is the only copy that still holds the row.
        app.getContentResolver().delete(ProviderUris.EVENTS_URI, "nomeEvento=?", new String[]{"Kept"});
        new DatabaseBackupHelper(activity).showRestoreDialog();
        idle();
        // The restore choice is a list dialog, found as the latest dialog shown; its item 0 is the
        // backup first.
        AlertDialog restore = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("first", restore.getListView().getAdapter().getItem(0));
        // Installed only around the click and removed in finally, so no other test runs with exit
        // blocked.
        System.setSecurityManager(new NoExit());
        try {
            shadowOf(restore.getListView()).performItemClick(0);
            idle();
        } finally {
            System.setSecurityManager(null);
        }
        // The restore copies the backup file over dbGarvidex byte for byte.
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(app.getDatabasePath("dbGarvidex").toPath()));
        // The restart is checked as an alarm scheduled before the exit.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }
}
