/*
 * The changed CustomSwitchButton itself is handed to onAddEventClick on the CalendarFragment given
 * at construction.
 */
package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.customView.CustomSwitchButton;

/**
 * Passes a CustomSwitchButton change on to CalendarFragment.onAddEventClick.
 */
public final class SettingsSwitchListener implements CustomSwitchButton.SwitchChangeListener {

    /**
     * Set once in the constructor; every switch change is routed to this same CalendarFragment.
     */
    public final CalendarFragment settingsFragment;

    public SettingsSwitchListener(CalendarFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void onSwitchChanged(CustomSwitchButton switchButton) {
        this.settingsFragment.onAddEventClick(switchButton);
    }
}
