/*
 * Forwards a CustomSwitchButton click to CalendarEventsFragment.onSignInClick with the clicked
 * button; this is the click callback, separate from the checked-change one.
 */
package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.customView.CustomSwitchButton;

public final class SwitchButtonSelectDelegate implements CustomSwitchButton.OnSwitchClickListener {

    public final CalendarEventsFragment prefsFragment;

    public SwitchButtonSelectDelegate(CalendarEventsFragment prefsFragment) {
        this.prefsFragment = prefsFragment;
    }

    @Override
    public final void onSwitchClick(CustomSwitchButton button) {
        this.prefsFragment.onSignInClick(button);
    }
}
