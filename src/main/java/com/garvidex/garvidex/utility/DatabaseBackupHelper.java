/*
 * Copies the app's database file "dbGarvidex" and its default shared-preferences XML to and from
 * named folders under the app's external files directory. showBackupDialog and showRestoreDialog
 * first check storage permissions and the backup root folder. They then open a BackupDialog given
 * a BackupCallback, or an AlertDialog list given a RestoreClickListener, and both of these receive
 * this helper. A restore overwrites the live files, schedules ActivityMain to start about 100 ms
 * later, and exits the process.
 */
package com.garvidex.garvidex.utility;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.customView.BackupDialog;
import com.garvidex.garvidex.premium.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DatabaseBackupHelper {
    /**
     * Supplies the package name, the external files directory and the context for toasts and
     * dialogs.
     */
    private final AppCompatActivity activity;
    /**
     * Requested together, with request code 2, when either permission check fails.
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public DatabaseBackupHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    // Backs up database and shared preferences as BACKUP_NAME/BACKUP_NAME.db and BACKUP_NAME/BACKUP_NAME.sp
    private boolean backupDatabase(Context context, String backupFileName) {
        String currentDBPath = context.getDatabasePath("dbGarvidex").toString();
        // Derives the preferences path by cutting the database path at the first "/database" and
        // appending shared_prefs/<package>_preferences.xml; for example,
        // /data/data/pkg/databases/dbGarvidex becomes
        // /data/data/pkg/shared_prefs/pkg_preferences.xml.
        String currentSPPath = currentDBPath.substring(0,currentDBPath.indexOf("/database")) + "/shared_prefs/"+ activity.getPackageName() + "_preferences.xml";
        FileInputStream fis = null;
        OutputStream output = null;

        try {
            String APP_PATH = activity.getExternalFilesDir(null) + File.separator + "com.garvidex.garvidex.premium";
            File f = new File(APP_PATH + File.separator + backupFileName);
            // mkdirs returns false when the folder already exists, so a backup with the same name
            // is never overwritten; a failed creation is reported with the same message.
            if (!f.mkdirs()) {
                Toast.makeText(context, "Backup name already present", Toast.LENGTH_SHORT).show();
                return false;
            }

            // Both files use the folder's name as their base name and differ only by the .db and
            // .sp extensions added below; the name "monday" gives monday/monday.db and
            // monday/monday.sp.
            String backupDBPath = f.getAbsolutePath() + File.separator + backupFileName;
            String backupSPPath = f.getAbsolutePath() +  File.separator + backupFileName;
            File currentDBFile = new File(currentDBPath);
            File currentSPFile = new File(currentSPPath);
            fis = new FileInputStream(currentDBFile);
            output = new FileOutputStream(backupDBPath + ".db");
            byte[] dbBuffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((length = fis.read(dbBuffer)) > 0) {
                output.write(dbBuffer, 0, length);
            }
            output.flush();
            output.close();
            fis.close();

            // The preferences copy runs only after the database copy finished; an exception in
            // either step lands in the catch below, and the finally closes the open streams.
            fis = new FileInputStream(currentSPFile);
            output = new FileOutputStream(backupSPPath + ".sp");
            byte[] spBuffer = new byte[1024];
            while ((length = fis.read(spBuffer)) > 0) {
                output.write(spBuffer, 0, length);
            }
            output.flush();
            output.close();
            fis.close();
            Toast.makeText(context, "Backup Completed", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // The folder made by mkdirs stays in place after a failed copy, so retrying with the
            // same name hits the duplicate-name check.
            Toast.makeText(context, "Unable to backup database. Retry", Toast.LENGTH_SHORT).show();
            {
                e.printStackTrace();
            }
            return false;
        } finally {
            // Closing a stream the copy already closed does nothing.
            try { if (fis != null) fis.close(); } catch (IOException ignored) {}
            try { if (output != null) output.close(); } catch (IOException ignored) {}
        } // end try/catch
        // Reached once both copies finished; false comes from the duplicate-name check or a
        // copy failure.
        return true;
    }

    private void restoreDatabase(Context context, File backupFile) {
        String newDBPath = context.getDatabasePath("dbGarvidex").toString();
        String newSPPath = newDBPath.substring(0,newDBPath.indexOf("/database")) + "/shared_prefs/"+ activity.getPackageName() + "_preferences.xml";
        // Expects a backup to be a folder whose files repeat the folder's own name, which is the
        // layout backupDatabase writes.
        String oldDBPath = backupFile.getPath() +  File.separator + backupFile.getName()+ ".db";
        String oldSPPath = backupFile.getPath() +  File.separator + backupFile.getName()+ ".sp";
        FileInputStream fis = null;
        OutputStream output = null;

        try {
            File restoreDBFile = new File(oldDBPath);
            fis = new FileInputStream(restoreDBFile);
            // FileOutputStream truncates the live database file before the backup bytes are copied
            // over it.
            output = new FileOutputStream(newDBPath);
            byte[] dbBuffer = new byte[1024];
            int length;
            while ((length = fis.read(dbBuffer)) > 0) {
                output.write(dbBuffer, 0, length);
            } // end while
            output.flush();
            output.close();
            fis.close();

            // The database is replaced first; if the preferences copy then fails, the restored
            // database is left next to the old preferences.
            File restoreSPFile = new File(oldSPPath);
            fis = new FileInputStream(restoreSPFile);
            output = new FileOutputStream(newSPPath);
            byte[] spBuffer = new byte[1024];
            while ((length = fis.read(spBuffer)) > 0) {
                output.write(spBuffer, 0, length);
            } // end while
            output.flush();
            output.close();
            fis.close();

            Toast.makeText(context, "Import Completed", Toast.LENGTH_SHORT).show();

            Intent mStartActivity = new Intent(context, ActivityMain.class);
            // Fixed request code; with FLAG_CANCEL_CURRENT, an earlier pending intent using the
            // same code is replaced.
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Schedules ActivityMain about 100 ms ahead in wall-clock time, then exits the process
            // so the app restarts and reads the replaced files.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);

        } catch (Exception e) {
            Toast.makeText(context, "Unable to import database. Retry", Toast.LENGTH_SHORT).show();
            {
                e.printStackTrace();
            }
        } finally {
            // Closing a stream the copy already closed does nothing.
            try { if (fis != null) fis.close(); } catch (IOException ignored) {}
            try { if (output != null) output.close(); } catch (IOException ignored) {}
        } // end try/catch
    }

    private void backupAndDismiss(BackupDialog dialog, String backupName) {
        // The dialog stays open when the backup fails, so the user can enter another name.
        if (backupDatabase(activity, backupName))
            dialog.dismiss();
    }

    /**
     * which is the tapped list position and indexes fList directly, so fList must keep the same
     * order as the adapter items built in showRestoreDialog.
     */
    private void restoreFromFile(File[] fList, DialogInterface dialogInterface, int which) {
        try {
            // restoreDatabase catches errors inside its own try, so this catch sees failures
            // outside it, such as an out-of-range index or the path derivation that runs before
            // its try.
            restoreDatabase(activity, fList[which]);
        } catch (Exception e) {
            Toast.makeText(activity, "Unable to restore. Retry", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false and starts the system permission request when either permission is missing;
     * the show methods then return, so the user must reopen them after granting.
     */
    private boolean checkStoragePermissions() {
        int permissionWrite = ContextCompat.checkSelfPermission(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionWrite != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this.activity,
                    storagePermissions,
                    2
            );
            return false;
        }
        return true;
    }

    /**
     * Public wrapper that delegates to the private backup-and-dismiss step.
     */
    public void backup(BackupDialog dialog, String backupName) {
        backupAndDismiss(dialog, backupName);
    }

    public void restore(File[] fList, DialogInterface dialogInterface, int which) {
        restoreFromFile(fList, dialogInterface, which);
    }

    public void showBackupDialog() {
        if(!checkStoragePermissions())
            return;
        boolean result = true;
        // The root folder is created if absent; the dialog opens only if the folder already
        // existed or mkdirs succeeded.
        File APP_FOLDER = new File(activity.getExternalFilesDir(null) + File.separator + "com.garvidex.garvidex.premium");
        if (!APP_FOLDER.exists()) result = APP_FOLDER.mkdirs();
        if (result) {
            BackupDialog backupDialogFrag = new BackupDialog(new BackupCallback(this));
            BackupDialog.show(activity, backupDialogFrag);
        } else {
            Toast.makeText(activity, "Unable to create directory. Retry", Toast.LENGTH_SHORT).show();
        }
    }

    public void showRestoreDialog() {
        if(!checkStoragePermissions())
            return;
        File APP_FOLDER = new File(activity.getExternalFilesDir(null) + File.separator + "com.garvidex.garvidex.premium");
        if (!APP_FOLDER.exists()) {
            Toast.makeText(activity, "Backup folder not present.\nDo a backup before a restore!", Toast.LENGTH_SHORT).show();
            return;
        }

        // listFiles returns every entry in the folder, and the adapter keeps that order so a
        // tapped position maps back into fList.
        File[] fList = APP_FOLDER.listFiles();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.select_dialog_item_custom);
        // Get backup file names
        for (File f : fList) {
            arrayAdapter.add(f.getName());
        }

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle("Restore:");
        // Cancel only dismisses the dialog; nothing is restored.
        alertDialog.setNegativeButton("cancel", (dialog, which) -> dialog.dismiss());
        alertDialog.setAdapter(arrayAdapter, new RestoreClickListener(this, fList));
        alertDialog.create().show();
    }

}
