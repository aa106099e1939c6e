package com.garvidex.garvidex.fragment;

import android.view.View;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;

/**
 * Click listener for a whole profile row; both the profile and its row's holder are bound for
 * the handler.
 */
public final class FragmentRowClickListener implements View.OnClickListener {

    public final ProfileListActions fragment;
    public final Profile item;
    public final ProfileListActions.RowHolder group;

    /**
     * The fields are final, so a recycled row that shows another profile needs a new listener, or
     * clicks report the old one.
     */
    public FragmentRowClickListener(ProfileListActions fragment, Profile item, ProfileListActions.RowHolder group) {
        this.fragment = fragment;
        this.item = item;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        // Argument order is item, then group, then view.
        this.fragment.onRowHeaderClick(this.item, this.group, view);
    }
}
