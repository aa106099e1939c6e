/*
 * On the positive button it only cancels the dialog; the held activity plays no part in the click.
 */
package com.garvidex.garvidex.activity;

import android.content.DialogInterface;

/**
 * OK of the first-run help dialog.
 */
public final class HelpOkClickListener implements DialogInterface.OnClickListener {

    public final ActivityMain activity;

    public HelpOkClickListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
