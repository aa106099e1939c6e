/*
 * Shared single instance in the static field, with a private constructor; it passes each dialog
 * button click to NotificationHelper.onDismissClick with the dialog and button index.
 */
package com.garvidex.garvidex.utility;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener instance = new DismissClickListener();

    private DismissClickListener() {
        super();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NotificationHelper.onDismissClick(dialog, which);
    }
}
