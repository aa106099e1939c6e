/*
 * Adapts a LicenseGate.LicenseCallback to DialogInterface.OnClickListener. It passes the clicked
 * dialog and the button index unchanged to buttonListener.
 */
package com.garvidex.garvidex.utility;

import android.content.DialogInterface;

public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final LicenseGate.LicenseCallback listener;

    public ButtonClickListener(LicenseGate.LicenseCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.listener.buttonListener(dialog, which);
    }
}
