/*
 * Routes a view click to CalendarFragment.onCheckboxClick with the clicked view; the fragment
 * reference is its only state.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

public final class FragmentViewClickListener implements View.OnClickListener {

    public final CalendarFragment fragment;

    public FragmentViewClickListener(CalendarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onCheckboxClick(view);
    }
}
