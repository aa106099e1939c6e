package com.garvidex.garvidex.activity;

import com.garvidex.garvidex.customView.AuthorizationDialog;

/**
 * Positive answer of the storage-permission dialog: asks for the permission.
 */
public final class PermissionGrantListener implements AuthorizationDialog.Action {

    public final AddButtonListener listener;

    public PermissionGrantListener(AddButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public final void execute() {
        // Delegates to the add button listener, which performs the permission request.
        listener.onPermissionHelp();
    }
}
