package com.garvidex.garvidex.activity;

import com.garvidex.garvidex.customView.AuthorizationDialog;

/**
 * Negative answer of the storage-permission dialog: shows the insert popup again.
 */
public final class PermissionDenyListener implements AuthorizationDialog.DismissListener {

    public final AddButtonListener listener;

    public PermissionDenyListener(AddButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onDismiss() {
        // Declining returns the user to the insert popup instead of ending the flow.
        listener.openMenu();
    }
}
