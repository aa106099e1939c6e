/*
 * Binds one Profile to a CustomSwitchButton checked callback so that the shared
 * ProfileListActions.onBlockCallsChanged receives that profile, the switch and its new state.
 */
package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;

public final class SwitchButtonCheckListener implements CustomSwitchButton.OnSwitchCheckedListener {

    public final ProfileListActions fragment;
    /**
     * Fixed at construction, so each profile needs its own listener instance.
     */
    public final Profile item;

    public SwitchButtonCheckListener(ProfileListActions fragment, Profile item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public final void onSwitchChecked(CustomSwitchButton button, boolean checked) {
        this.fragment.onBlockCallsChanged(this.item, button, checked);
    }
}
