package com.garvidex.garvidex.fragment;

import android.view.View;

import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;

/**
 * Listener for a row's days label; only the row's holder is bound, no profile.
 */
public final class FragmentGroupClickListener implements View.OnClickListener {

    public final ProfileListActions fragment;
    public final ProfileListActions.RowHolder group;

    public FragmentGroupClickListener(ProfileListActions fragment, ProfileListActions.RowHolder group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        // Passes the bound holder and the clicked view.
        this.fragment.onExpandClick(this.group, view);
    }
}
