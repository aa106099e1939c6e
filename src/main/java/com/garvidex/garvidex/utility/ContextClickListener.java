package com.garvidex.garvidex.utility;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog click handler that opens this app's system settings page for the stored Context.
 */
public final class ContextClickListener implements DialogInterface.OnClickListener {
    public final Context context;

    public ContextClickListener(Context context) {
        super();
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PermissionUtils.openAppDetailsSettings(context, dialog, which);
    }
}
