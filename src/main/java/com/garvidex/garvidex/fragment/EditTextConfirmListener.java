/*
 * Dialog button listener that pairs a CalendarEventsFragment.InputDialog callback with the
 * EditText given at construction, so a click hands that field, the dialog and the button index to
 * onConfirm.
 */
package com.garvidex.garvidex.fragment;

import android.content.DialogInterface;
import android.widget.EditText;

public final class EditTextConfirmListener implements DialogInterface.OnClickListener {

    public final CalendarEventsFragment.InputDialog callback;
    public final EditText input;

    public EditTextConfirmListener(CalendarEventsFragment.InputDialog callback, EditText input) {
        this.callback = callback;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.callback.onConfirm(this.input, dialog, which);
    }
}
