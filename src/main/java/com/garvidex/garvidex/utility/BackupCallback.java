package com.garvidex.garvidex.utility;

import com.garvidex.garvidex.customView.BackupDialog;

/**
 * Hands the name typed in the backup dialog to the backup helper.
 */
public final class BackupCallback implements BackupDialog.BackupListener {
    private final DatabaseBackupHelper helper;

    public BackupCallback(final DatabaseBackupHelper helper) {
        this.helper = helper;
    }

    /**
     * The name is not checked here. It is passed unchanged, together with the dialog, to
     * DatabaseBackupHelper.backup.
     */
    @Override
    public void onBackup(final BackupDialog dialog, final String backupName) {
        helper.backup(dialog, backupName);
    }
}
