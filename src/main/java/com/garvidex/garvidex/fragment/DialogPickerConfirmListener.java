/*
 * Holds a CalendarFragment, two NumberPickers and a switch, all captured when the dialog is built.
 * On a button click it hands all of them, plus the dialog and button index, to the fragment's
 * onOffsetPicked.
 */
package com.garvidex.garvidex.fragment;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.garvidex.garvidex.customView.CustomSwitchButton;

public final class DialogPickerConfirmListener implements DialogInterface.OnClickListener {

    public final CalendarFragment dialogFragment;
    /**
     * The picker object itself is passed on, not a number read from it at construction.
     */
    public final NumberPicker startPicker;
    public final NumberPicker endPicker;
    public final CustomSwitchButton switchButton;

    public DialogPickerConfirmListener(CalendarFragment fragment, NumberPicker start, NumberPicker end, CustomSwitchButton switchButton) {
        this.dialogFragment = fragment;
        this.startPicker = start;
        this.endPicker = end;
        this.switchButton = switchButton;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.dialogFragment.onOffsetPicked(this.startPicker, this.endPicker, this.switchButton, dialog, which);
    }
}
