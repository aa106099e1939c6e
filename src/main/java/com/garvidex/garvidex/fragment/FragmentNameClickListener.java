package com.garvidex.garvidex.fragment;

import android.view.View;

/**
 * Forwards a click on a row's title to the presenter, together with the row's holder.
 */
public final class FragmentNameClickListener implements View.OnClickListener {

    public final ProfileListFragment.ProfileListActions.RowHolder item;
    public final ProfileListFragment.ProfileListActions presenter;

    /**
     * The constructor takes the presenter first and then the item, the reverse of the field order.
     */
    public FragmentNameClickListener(ProfileListFragment.ProfileListActions presenter, ProfileListFragment.ProfileListActions.RowHolder item) {
        this.presenter = presenter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        presenter.onTitleClick(item, v);
    }
}
