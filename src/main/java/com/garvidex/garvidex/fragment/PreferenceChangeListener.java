/*
 * Handles a preference click, not a value change. It passes a switch preference captured at
 * construction, plus the clicked preference, to SettingsPreferenceFragment.onProPreferenceChanged.
 */
package com.garvidex.garvidex.fragment;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

public final class PreferenceChangeListener implements Preference.OnPreferenceClickListener {

    public final SettingsPreferenceFragment prefsFragment;
    public final SwitchPreferenceCompat switchPreference;

    public PreferenceChangeListener(SettingsPreferenceFragment prefsFragment, SwitchPreferenceCompat switchPreference) {
        this.prefsFragment = prefsFragment;
        this.switchPreference = switchPreference;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The returned boolean tells the preference framework whether the click was handled.
        return this.prefsFragment.onProPreferenceChanged(this.switchPreference, preference);
    }
}
