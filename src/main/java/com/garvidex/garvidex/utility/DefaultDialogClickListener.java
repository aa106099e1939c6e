/*
 * Adapts dialog clicks to a static PermissionUtils handler. One INSTANCE is shared, and the
 * private constructor stops other instances.
 */
package com.garvidex.garvidex.utility;

import android.content.DialogInterface;

/**
 * Stateless shared listener; every click is routed to PermissionUtils.dismissDialog.
 */
public final class DefaultDialogClickListener implements DialogInterface.OnClickListener {
    public static final DefaultDialogClickListener INSTANCE = new DefaultDialogClickListener();

    private DefaultDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        PermissionUtils.dismissDialog(dialog, id);
    }
}
