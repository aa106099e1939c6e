package com.garvidex.garvidex.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;

/**
 * OK of the alarm warning: when its "don't show again" box is ticked the warning is turned off.
 */
public final class AlarmMessageOkClickListener implements DialogInterface.OnClickListener {

    public final ActivityMain activity;
    public final View messageView;

    public AlarmMessageOkClickListener(ActivityMain activity, View messageView) {
        this.activity = activity;
        this.messageView = messageView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If the box is left unticked, OK only closes the dialog and the warning comes back next
        // time.
        if (((CheckBox) messageView.findViewById(R.id.infl_inter_checkbox)).isChecked())
            AppPreferences.setOptionA37(false, activity);
        // cancel() also runs any cancel listener set on the dialog, then dismisses it.
        dialog.cancel();
    }
}
