package com.garvidex.garvidex.fragment;

import android.widget.CompoundButton;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;

/**
 * Check change listener bound to both a group and a profile, so the handler knows which item in
 * which group changed.
 */
public final class GroupCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final ProfileListActions fragment;
    public final ProfileListActions.Group group;
    public final Profile item;

    public GroupCheckChangeListener(ProfileListActions fragment, ProfileListActions.Group group, Profile item) {
        this.fragment = fragment;
        this.group = group;
        this.item = item;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Argument order is group, item, button, then the new state.
        this.fragment.onGroupCheckedChanged(this.group, this.item, buttonView, isChecked);
    }
}
