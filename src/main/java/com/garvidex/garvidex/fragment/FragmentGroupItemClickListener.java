package com.garvidex.garvidex.fragment;

import android.view.View;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;

/**
 * Click listener for a profile row's arrow; both the profile and its row's holder are bound so
 * the handler knows which row to open or close.
 */
public final class FragmentGroupItemClickListener implements View.OnClickListener {

    public final ProfileListActions fragment;
    public final Profile item;
    public final ProfileListActions.RowHolder group;

    public FragmentGroupItemClickListener(ProfileListActions fragment, Profile item, ProfileListActions.RowHolder group) {
        this.fragment = fragment;
        this.item = item;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        // Argument order is item, then group, then view.
        this.fragment.onHeaderClick(this.item, this.group, view);
    }
}
