/*
 * Forwards a CustomSwitchButton checked-state change to CalendarFragment.onOptionChecked, passing
 * the button and its new state so the fragment can tell which switch changed.
 */
package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.customView.CustomSwitchButton;

public final class SwitchButtonCheckDelegate implements CustomSwitchButton.OnSwitchCheckedListener {

    public final CalendarFragment fragment;

    public SwitchButtonCheckDelegate(CalendarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSwitchChecked(CustomSwitchButton button, boolean checked) {
        this.fragment.onOptionChecked(button, checked);
    }
}
