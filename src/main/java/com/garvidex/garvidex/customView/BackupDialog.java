package com.garvidex.garvidex.customView;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.garvidex.garvidex.premium.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Asks the name of a new backup. OK hands the name to the listener and leaves the dialog open; the
 * listener dismisses it once the backup is written.
 */
public class BackupDialog extends DialogFragment {

    public interface BackupListener {
        void onBackup(BackupDialog dialog, String backupName);
    }

    private BackupListener listener;

    /**
     * The empty constructor lets the system recreate the fragment. Such a copy has no listener, so
     * OK then does nothing.
     */
    public BackupDialog() {
    }

    public BackupDialog(final BackupListener listener) {
        this.listener = listener;
    }

    public static void show(final AppCompatActivity activity, final BackupDialog dialog) {
        dialog.show(activity.getSupportFragmentManager(), "BackupDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final EditText nameView = new EditText(requireContext());
        nameView.setSingleLine(true);
        // Locale.US keeps the digits of the default name in ASCII form whatever the device
        // language is.
        nameView.setText(new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date()));
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.string_backup_title)
                .setView(nameView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.dismiss())
                .create();
        // The OK button is wired after showing so that it does not close the dialog by itself.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The name is trimmed. A blank or empty name leaves the dialog open and calls nothing.
            final String name = nameView.getText().toString().trim();
            if (!name.isEmpty() && listener != null) {
                listener.onBackup(this, name);
            }
        }));
        return dialog;
    }
}
