package com.garvidex.garvidex.fragment;

import android.view.View;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;

/**
 * Click listener for a group's model entry; both the profile and its group are bound for the
 * handler.
 */
public final class FragmentGroupModelClickListener implements View.OnClickListener {

    public final ProfileListActions fragment;
    public final Profile item;
    public final ProfileListActions.Group group;

    public FragmentGroupModelClickListener(ProfileListActions fragment, Profile item, ProfileListActions.Group group) {
        this.fragment = fragment;
        this.item = item;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        // Argument order is item, then group, then view.
        this.fragment.onGroupModelClick(this.item, this.group, view);
    }
}
