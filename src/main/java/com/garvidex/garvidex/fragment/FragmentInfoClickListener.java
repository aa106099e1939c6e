/*
 * Routes a view click to CalendarFragment.onEnableClick with the clicked view; the fragment
 * reference is its only state.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

public final class FragmentInfoClickListener implements View.OnClickListener {

    public final CalendarFragment fragment;

    public FragmentInfoClickListener(CalendarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onEnableClick(view);
    }
}
