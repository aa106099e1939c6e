/*
 * Routes a view click to CalendarFragment.onEnableInfoClick with the clicked view; the fragment
 * reference is its only state.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

public final class FragmentViewClickDelegate implements View.OnClickListener {

    public final CalendarFragment fragment;

    public FragmentViewClickDelegate(CalendarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onEnableInfoClick(view);
    }
}
