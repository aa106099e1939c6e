package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.calendar.Profile;

/**
 * Runnable that calls onClearEvents with the Profile and name captured when it was created,
 * so it can be posted for later.
 */
public final class ProfileDelayedAction implements Runnable {

    public final ProfileListFragment fragment;
    public final Profile profile;
    public final String profileName;

    public ProfileDelayedAction(ProfileListFragment fragment, Profile profile, String profileName) {
        this.fragment = fragment;
        this.profile = profile;
        this.profileName = profileName;
    }

    @Override
    public final void run() {
        this.fragment.onClearEvents(this.profile, this.profileName);
    }
}
