package com.garvidex.garvidex.fragment;

import android.view.View;

import com.garvidex.garvidex.calendar.Profile;

/**
 * Click listener that binds one Profile to its owner's onLabelClick, passing the clicked
 * view along.
 */
public final class ButtonClickListener
        implements android.view.View.OnClickListener {

    public ButtonClickListener(ProfileListFragment.ProfileListActions profilelistactions, Profile profile) {
        owner = profilelistactions;
        target = profile;
    }

    @Override
    public final void onClick(View view) {
        owner.onLabelClick(target, view);
    }

    public final ProfileListFragment.ProfileListActions owner;
    public final Profile target;
}
