/*
 * Forwards each checked-state change of a CompoundButton to
 * CalendarEventsFragment.onOptionCheckedChanged, with the button and its new state, so one
 * fragment method serves the toggle.
 */
package com.garvidex.garvidex.fragment;

import android.widget.CompoundButton;

public final class PreferenceCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final CalendarEventsFragment prefsFragment;

    public PreferenceCheckChangeListener(CalendarEventsFragment prefsFragment) {
        this.prefsFragment = prefsFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.prefsFragment.onOptionCheckedChanged(buttonView, isChecked);
    }
}
