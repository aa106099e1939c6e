/*
 * Passes a click on a profile-list row's secondary view to the presenter's onStartTimeClick
 * together with that row's holder, so each listener instance carries which row was tapped.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

public final class ItemSecondaryClickListener implements View.OnClickListener {

    public final ProfileListFragment.ProfileListActions.RowHolder item;
    public final ProfileListFragment.ProfileListActions presenter;

    public ItemSecondaryClickListener(ProfileListFragment.ProfileListActions presenter, ProfileListFragment.ProfileListActions.RowHolder item) {
        this.presenter = presenter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        presenter.onStartTimeClick(item, v);
    }
}
