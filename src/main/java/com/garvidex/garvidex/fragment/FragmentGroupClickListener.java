package com.garvidex.garvidex.fragment;

import android.view.View;

import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;

/**
 * Listener for a group header; only the group is bound, no profile.
 */
public final class FragmentGroupClickListener implements View.OnClickListener {

    public final ProfileListActions fragment;
    public final ProfileListActions.Group group;

    public FragmentGroupClickListener(ProfileListActions fragment, ProfileListActions.Group group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        // Passes the bound group and the clicked view.
        this.fragment.onGroupClick(this.group, view);
    }
}
