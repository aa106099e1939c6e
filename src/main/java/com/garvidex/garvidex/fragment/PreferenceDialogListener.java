/*
 * Carries a Preference into a dialog button click and hands it, with the dialog and button index,
 * to the static SettingsPreferenceFragment.recheckPreference, so no fragment instance is held.
 */
package com.garvidex.garvidex.fragment;

import android.content.DialogInterface;

import androidx.preference.Preference;

public final class PreferenceDialogListener implements DialogInterface.OnClickListener {

    public final Preference preference;

    public PreferenceDialogListener(Preference preference) {
        this.preference = preference;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsPreferenceFragment.recheckPreference(this.preference, dialog, which);
    }
}
