/*
 * Extends the drawer toggle so that each open and each close, after the base class handling, asks
 * the activity to rebuild its options menu.
 */
package com.garvidex.garvidex.activity;

import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer toggle of the main screen; opening or closing the drawer has the options menu prepared
 * again.
 */
public final class MainDrawerToggle extends ActionBarDrawerToggle {

    public final ActivityMain activity;

    /**
     * host is given to the base toggle, while activity is the one whose menu is invalidated.
     * Callers normally pass the same screen for both.
     */
    public MainDrawerToggle(ActivityMain activity, ActivityMain host, DrawerLayout drawerLayout, int openDescription, int closeDescription) {
        super(host, drawerLayout, openDescription, closeDescription);
        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        activity.invalidateOptionsMenu();
    }
}
