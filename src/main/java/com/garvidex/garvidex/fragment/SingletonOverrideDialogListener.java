/*
 * Stateless dialog click listener shared through INSTANCE; it forwards the dialog and button index
 * to the static SettingsPreferenceFragment.cancelDialog.
 */
package com.garvidex.garvidex.fragment;

import android.content.DialogInterface;

public final class SingletonOverrideDialogListener implements DialogInterface.OnClickListener {

    public static final SingletonOverrideDialogListener INSTANCE = new SingletonOverrideDialogListener();

    /**
     * Private, so INSTANCE stays the only object.
     */
    private SingletonOverrideDialogListener() { }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsPreferenceFragment.cancelDialog(dialog, which);
    }
}
