package com.garvidex.garvidex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * OK of the dialog about an installed free copy: asks the system to uninstall it.
 */
public final class FreeCopyOkClickListener implements DialogInterface.OnClickListener {

    public final ActivityMain activity;

    public FreeCopyOkClickListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // ACTION_DELETE hands removal to the system's uninstall screen, where the user still has
        // to confirm it.
        activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.garvidex.garvidex.free")));
        dialog.cancel();
    }
}
