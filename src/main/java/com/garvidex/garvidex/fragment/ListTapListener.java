/*
 * Keeps only the ProfileListFragment given at construction; every click on the attached view
 * reaches that instance's onAddClick.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

/**
 * Click listener that forwards the view to ProfileListFragment.onAddClick.
 */
public final class ListTapListener implements View.OnClickListener {

    public final ProfileListFragment fragment;

    public ListTapListener(ProfileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onAddClick(view);
    }
}
