/*
 * Binds the calendar info dialog's inflated view to its button press. On click it passes that
 * view, the dialog and the button id to the fragment's onDontShowAgainClick, so the fragment can
 * read the checkbox inside the view.
 */
package com.garvidex.garvidex.fragment;

import android.content.DialogInterface;
import android.view.View;

/**
 * @see CalendarFragment#onCalendarToggled(CompoundButton, boolean)
 */
public final class CalendarDialogClickListener implements DialogInterface.OnClickListener {

    public final CalendarFragment fragment;
    public final View dialogView;

    public CalendarDialogClickListener(CalendarFragment fragment, View dialogView) {
        this.fragment = fragment;
        this.dialogView = dialogView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.onDontShowAgainClick(dialogView, dialog, which);
    }
}
