/*
 * Click listener tying one Profile to a ProfileListFragment.ProfileListActions callback, so each
 * click reports both the captured Profile and the clicked view through onWifiChanged.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

import com.garvidex.garvidex.calendar.Profile;

public final class ProfileSecondaryClickListener implements View.OnClickListener {

    public final ProfileListFragment.ProfileListActions callback;
    public final Profile profile;

    public ProfileSecondaryClickListener(ProfileListFragment.ProfileListActions callback, Profile profile) {
        this.callback = callback;
        this.profile = profile;
    }

    @Override
    public final void onClick(View view) {
        this.callback.onWifiChanged(this.profile, view);
    }
}
