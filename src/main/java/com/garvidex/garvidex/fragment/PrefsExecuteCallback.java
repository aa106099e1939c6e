/*
 * Serves as the action an AuthorizationDialog runs and forwards it to
 * SettingsPreferenceFragment.reRequestPermissions; execute takes no arguments, so the fragment
 * reference is all it carries.
 */
package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.customView.AuthorizationDialog;

public final class PrefsExecuteCallback implements AuthorizationDialog.Action {

    public final SettingsPreferenceFragment prefsFragment;

    public PrefsExecuteCallback(SettingsPreferenceFragment prefsFragment) {
        this.prefsFragment = prefsFragment;
    }

    @Override
    public final void execute() {
        this.prefsFragment.reRequestPermissions();
    }
}
