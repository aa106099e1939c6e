/*
 * Binds one Profile to a view click listener so that the shared
 * ProfileListActions.onRecurrenceClick receives that profile together with the clicked view.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;

public final class FragmentToggleClickListener implements View.OnClickListener {

    public final ProfileListActions fragment;
    /**
     * Final, so the profile reported never changes after the listener is built.
     */
    public final Profile item;

    public FragmentToggleClickListener(ProfileListActions fragment, Profile item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onRecurrenceClick(this.item, view);
    }
}
