/*
 * Builds a new RecurrencePicker each time the dialog is created and fills it from the fragment
 * arguments, or with defaults when there are none. OK passes the picker's RRULE and start time to
 * the listener set by setRecurrenceChangeListener; Cancel only closes the dialog. The listener is
 * held only in a field, not in the arguments.
 */
package com.garvidex.garvidex.recurrence;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garvidex.garvidex.premium.R;

import java.util.TimeZone;

/**
 * The dialog of a RecurrencePicker. Its arguments (none for an item that does not repeat yet):
 * "bundle_event_start_time" (millis), "bundle_event_time_zone" and "bundle_event_rrule". OK hands
 * the chosen RRULE and the start to the listener.
 */
public class RecurrencePickerDialog extends DialogFragment {

    private RecurrencePicker.OnRecurrenceChangedListener recurrenceChangeListener;

    public void setRecurrenceChangeListener(RecurrencePicker.OnRecurrenceChangedListener listener) {
        recurrenceChangeListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The picker is built from scratch on each call, so its current state is whatever
        // setRecurrence below puts in it.
        final RecurrencePicker picker = new RecurrencePicker(requireContext());
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing rrule gives null ("does not repeat"); a missing start gives now and a
            // missing zone gives the device zone.
            picker.setRecurrence(arguments.getString("bundle_event_rrule"),
                    arguments.getLong("bundle_event_start_time", System.currentTimeMillis()),
                    arguments.getString("bundle_event_time_zone", TimeZone.getDefault().getID()));
        } else {
            picker.setRecurrence(null, System.currentTimeMillis(), TimeZone.getDefault().getID());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.recurrence_dialog_title)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener OK just closes the dialog.
                        if (recurrenceChangeListener != null) {
                            // getRecurrence returns null when "does not repeat" is selected; the
                            // start is the Time set up from the arguments.
                            recurrenceChangeListener.onTimeChanged(picker.getRecurrence(), picker.getStartTime());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
