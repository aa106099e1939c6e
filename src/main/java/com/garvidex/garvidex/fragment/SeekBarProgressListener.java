/*
 * Passes each new seek bar preference value to the static
 * SettingsPreferenceFragment.playRingtonePreviewFor, supplying the captured fragment instance
 * explicitly as its first argument.
 */
package com.garvidex.garvidex.fragment;

import com.pavelsikun.seekbarpreference.SeekBarPreferenceCompat;

public final class SeekBarProgressListener implements SeekBarPreferenceCompat.OnValueChangedListener {

    public final SettingsPreferenceFragment fragment;

    public SeekBarProgressListener(SettingsPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onValueChanged(int i) {
        SettingsPreferenceFragment.playRingtonePreviewFor(this.fragment, i);
    }
}
