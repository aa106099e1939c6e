/*
 * Keeps only the ProfileListFragment given at construction, and each click reaches onHelpClick on
 * that same fragment instance.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

/**
 * Click listener that forwards the view to ProfileListFragment.onHelpClick.
 */
public final class ListItemClickListener implements View.OnClickListener {

    public final ProfileListFragment fragment;

    public ListItemClickListener(ProfileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onHelpClick(view);
    }
}
