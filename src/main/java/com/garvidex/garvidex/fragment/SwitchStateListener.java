/*
 * Forwards each checked-state change of a custom switch, with the switch and its new state, to
 * CalendarEventsFragment.onAllDayChanged.
 */
package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.customView.CustomSwitchButton;

public final class SwitchStateListener implements CustomSwitchButton.OnCustomCheckedChangeListener {

    public final CalendarEventsFragment presenter;

    public SwitchStateListener(CalendarEventsFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onCustomCheckedChanged(CustomSwitchButton b, boolean toggle) {
        presenter.onAllDayChanged(b, toggle);
    }
}
