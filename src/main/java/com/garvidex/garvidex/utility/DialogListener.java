/*
 * Dialog click listener that hands every click, with its dialog and which value, to the owning
 * LicenseGate's dismiss method.
 */
package com.garvidex.garvidex.utility;

import android.content.DialogInterface;

public final class DialogListener implements DialogInterface.OnClickListener {
    public final LicenseGate owner;

    public DialogListener(LicenseGate owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.owner.dismiss(dialog, which);
    }
}
