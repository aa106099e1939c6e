package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.calendar.Profile;

/**
 * Runnable that calls onDeleteConfirmed with the Profile and id captured when it was created,
 * so it can be posted for later.
 */
public final class ProfileDelayedAction implements Runnable {

    public final ProfileListFragment fragment;
    public final Profile profile;
    public final String profileId;

    public ProfileDelayedAction(ProfileListFragment fragment, Profile profile, String profileId) {
        this.fragment = fragment;
        this.profile = profile;
        this.profileId = profileId;
    }

    @Override
    public final void run() {
        this.fragment.onDeleteConfirmed(this.profile, this.profileId);
    }
}
