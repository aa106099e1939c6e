/*
 * Creates a new fragment for each page position and reports three pages. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the resumed state.
 */
package com.garvidex.garvidex.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garvidex.garvidex.fragment.CalendarFragment;
import com.garvidex.garvidex.fragment.FragmWhiteListProf;
import com.garvidex.garvidex.fragment.ProfileListFragment;

/**
 * The pages of the main screen, in the order of its tabs: profiles, whitelist, calendar.
 */
public final class MainPagerAdapter extends FragmentPagerAdapter {

    public final ActivityMain activity;

    public MainPagerAdapter(ActivityMain activity, FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 and 1 are matched explicitly, and every other position, including 2, gets
        // the calendar page. getCount must therefore stay at 3.
        switch (position) {
            case 0:
                return new ProfileListFragment();
            case 1:
                return new FragmWhiteListProf();
            default:
                return new CalendarFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
