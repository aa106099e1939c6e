/*
 * Click listener that keeps a permission name and an Activity and passes both, along with the
 * clicked dialog and button index, to NotificationHelper.onPermissionDialogClick on every click.
 */
package com.garvidex.garvidex.utility;

import android.app.Activity;
import android.content.DialogInterface;

public final class PermissionRationaleListener implements DialogInterface.OnClickListener {
    public final String permission;
    public final Activity activity;

    public PermissionRationaleListener(String permission, Activity activity) {
        this.permission = permission;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NotificationHelper.onPermissionDialogClick(permission, this.activity, dialog, which);
    }
}
