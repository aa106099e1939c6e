/*
 * Binds one Profile to a CustomSwitchButton click callback so that the shared
 * ProfileListActions.onOpenSystemApps receives that profile together with the clicked switch.
 */
package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;

public final class SwitchButtonSelectListener implements CustomSwitchButton.OnSwitchClickListener {

    public final ProfileListActions fragment;
    /**
     * Final, so the listener always reports the profile it was built with.
     */
    public final Profile item;

    public SwitchButtonSelectListener(ProfileListActions fragment, Profile item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public final void onSwitchClick(CustomSwitchButton button) {
        this.fragment.onOpenSystemApps(this.item, button);
    }
}
