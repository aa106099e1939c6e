/*
 * Keeps only the ProfileListFragment given at construction; each click calls onHideClick on that
 * instance, not a static method.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

/**
 * Click listener that forwards the view to ProfileListFragment.onHideClick.
 */
public final class ListStaticClickListener implements View.OnClickListener {

    public final ProfileListFragment fragment;

    public ListStaticClickListener(ProfileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.onHideClick(view);
    }
}
