/*
 * Forwards each checked-state change of a CompoundButton to
 * CalendarEventsFragment.onExcludeChecked, passing the button and its new checked state unchanged.
 */
package com.garvidex.garvidex.fragment;

import android.widget.CompoundButton;

public final class PrefsCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final CalendarEventsFragment prefsFragment;

    public PrefsCheckChangeListener(CalendarEventsFragment prefsFragment) {
        this.prefsFragment = prefsFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.prefsFragment.onExcludeChecked(buttonView, isChecked);
    }
}
