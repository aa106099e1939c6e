package com.garvidex.garvidex.fragment;

import android.view.View;

/**
 * Click listener that passes both the fragment and the view to the static handleStaticClick.
 */
public final class ListStaticClickListener implements View.OnClickListener {

    public final ProfileListFragment fragment;

    public ListStaticClickListener(ProfileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        ProfileListFragment.handleStaticClick(fragment, view);
    }
}
