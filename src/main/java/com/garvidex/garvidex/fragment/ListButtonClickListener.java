package com.garvidex.garvidex.fragment;

import android.view.View;

/**
 * Click listener that forwards the view to ProfileListFragment.onListButtonClick.
 */
public final class ListButtonClickListener implements View.OnClickListener {

    public final ProfileListFragment fragment;

    public ListButtonClickListener(ProfileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onListButtonClick(view);
    }
}
