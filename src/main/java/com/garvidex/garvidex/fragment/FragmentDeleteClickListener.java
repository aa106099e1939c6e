package com.garvidex.garvidex.fragment;

import android.view.View;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;

/**
 * Binds one profile to a row's delete button so each row forwards its own item; the item is
 * fixed at construction and never changes.
 */
public final class FragmentDeleteClickListener implements View.OnClickListener {

    public final ProfileListActions fragment;
    public final Profile item;

    /**
     * Neither argument is checked for null; a null fragment fails only when the button is clicked.
     */
    public FragmentDeleteClickListener(ProfileListActions fragment, Profile item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // Passes the clicked view along with the bound item.
        fragment.onDeleteClick(this.item, view);
    }
}
