/*
 * Forwards every checked-state change of the CompoundButton it is set on to
 * CalendarFragment.onCalendarCheckedChanged, passing the button and its new state.
 */
package com.garvidex.garvidex.fragment;

import android.widget.CompoundButton;

public final class FragmentCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final CalendarFragment fragment;

    public FragmentCheckChangeListener(CalendarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.fragment.onCalendarCheckedChanged(buttonView, isChecked);
    }
}
