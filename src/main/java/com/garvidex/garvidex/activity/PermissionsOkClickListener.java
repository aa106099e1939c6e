/*
 * Requests the listed runtime permissions when OK is pressed; the result comes back to the
 * activity under its permissionRequestCode.
 */
package com.garvidex.garvidex.activity;

import android.content.DialogInterface;

import java.util.List;

/**
 * OK of the dialog that explains the start-up permissions: requests them.
 */
public final class PermissionsOkClickListener implements DialogInterface.OnClickListener {

    public final ActivityMain activity;
    public final List<String> permissions;

    public PermissionsOkClickListener(ActivityMain activity, List<String> permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // requestPermissions takes an array, so the list is turned into one.
        activity.requestPermissions(permissions.toArray(new String[permissions.size()]), activity.permissionRequestCode);
    }
}
