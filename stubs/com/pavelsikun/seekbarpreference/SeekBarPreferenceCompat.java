package com.pavelsikun.seekbarpreference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

/**
 * Stand-in for SeekBarPreferenceCompat of material-seekbar-preference (com.pavelsikun, not served
 * here). A small working replacement on androidx's SeekBarPreference: a seek bar that stores its
 * int value under the preference key while it moves and tells a listener each value it takes.
 */
public class SeekBarPreferenceCompat extends SeekBarPreference {

    /** Told each value the user moves the seek bar to. */
    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private OnValueChangedListener valueChangedListener;

    public SeekBarPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpdatesContinuously(true);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        valueChangedListener = listener;
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        boolean accepted = super.callChangeListener(newValue);
        if (accepted && valueChangedListener != null) {
            valueChangedListener.onValueChanged((Integer) newValue);
        }
        return accepted;
    }
}
