/*
 * The held fragment is passed explicitly as the first argument because onSortButtonClick is called
 * as a static method of ProfileListFragment.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

/**
 * Click listener that forwards the view to ProfileListFragment.onSortButtonClick.
 */
public final class ListButtonClickListener implements View.OnClickListener {

    public final ProfileListFragment fragment;

    public ListButtonClickListener(ProfileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        ProfileListFragment.onSortButtonClick(this.fragment, view);
    }
}
