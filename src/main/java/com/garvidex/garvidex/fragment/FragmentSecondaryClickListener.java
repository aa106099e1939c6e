/*
 * Binds one Profile to a view click listener so that the shared ProfileListActions handler,
 * onVibrateChanged, receives both that profile and the clicked view.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;

public final class FragmentSecondaryClickListener implements View.OnClickListener {

    public final ProfileListActions fragment;
    /**
     * Fixed at construction, so a row showing another profile needs its own listener.
     */
    public final Profile item;

    public FragmentSecondaryClickListener(ProfileListActions fragment, Profile item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onVibrateChanged(this.item, view);
    }
}
