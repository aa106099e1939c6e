package com.garvidex.garvidex.customView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * A list preference whose values are numbers kept as int, for settings read with getInt (the
 * notification light colour A04, read by AppPreferences.getOptionA04).
 */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        // Every entry value must parse as an int, or this throws NumberFormatException.
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // A missing key returns the caller's default instead of "0", so an unset setting does not
        // show as 0.
        if (getSharedPreferences() == null || !getSharedPreferences().contains(getKey()))
            return defaultReturnValue;
        return String.valueOf(getPersistedInt(0));
    }
}
