package com.garvidex.garvidex.utility;

import android.content.DialogInterface;

import java.io.File;

/**
 * Restores the backup picked in the restore list; the list rows follow the order of the files.
 */
public final class RestoreClickListener implements DialogInterface.OnClickListener {
    private final DatabaseBackupHelper helper;
    private final File[] backups;

    public RestoreClickListener(final DatabaseBackupHelper helper, final File[] backups) {
        this.helper = helper;
        this.backups = backups;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // which is the tapped row's index and is used directly into backups. The array must keep
        // the list's order and must not change while the dialog is open.
        helper.restore(backups, dialog, which);
    }
}
