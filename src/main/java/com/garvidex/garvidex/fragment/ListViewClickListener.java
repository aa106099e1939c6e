/*
 * Holds one ProfileListFragment and forwards every click, with the clicked view, to its
 * onListViewClick method.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

public final class ListViewClickListener implements View.OnClickListener {

    public final ProfileListFragment fragment;

    public ListViewClickListener(ProfileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onListViewClick(view);
    }
}
