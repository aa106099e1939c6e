package com.garvidex.garvidex.fragment;

import android.widget.CompoundButton;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;

/**
 * Check change listener of a row's on/off switch, bound to both the row's holder and its profile,
 * so the handler knows which row changed.
 */
public final class SwitchItemCheckListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Keeps the holder and the profile it was created with, so a row shown again for another
     * profile needs a new listener or it reports the old profile.
     */
    public final ProfileListActions fragment;
    public final ProfileListActions.RowHolder group;
    public final Profile item;

    public SwitchItemCheckListener(ProfileListActions fragment, ProfileListActions.RowHolder group, Profile item) {
        this.fragment = fragment;
        this.group = group;
        this.item = item;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Argument order is group, item, button, then the new state.
        this.fragment.onEnabledToggled(this.group, this.item, buttonView, isChecked);
    }
}
