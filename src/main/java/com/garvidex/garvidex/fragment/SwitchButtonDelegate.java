/*
 * Forwards a CustomSwitchButton click, not a checked change, to
 * CalendarFragment.onEligibleEventsClick with the clicked button.
 */
package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.customView.CustomSwitchButton;

public final class SwitchButtonDelegate implements CustomSwitchButton.OnSwitchClickListener {

    public final CalendarFragment fragment;

    public SwitchButtonDelegate(CalendarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSwitchClick(CustomSwitchButton button) {
        this.fragment.onEligibleEventsClick(button);
    }
}
