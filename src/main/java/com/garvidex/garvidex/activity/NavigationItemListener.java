/*
 * Routes the main screen's drawer choices. The buy item opens the store address kept in resources,
 * and the settings and calendar exception items open their screens. An unknown id starts nothing,
 * yet the drawer still closes and the choice is reported as handled.
 */
package com.garvidex.garvidex.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.garvidex.garvidex.premium.R;
import com.google.android.material.navigation.NavigationView;

/**
 * Drawer items of the main screen: buy the premium version, settings, calendar exceptions. The
 * drawer closes after each choice.
 */
public final class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {

    public final ActivityMain activity;

    public NavigationItemListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_Main_acquista_pro) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(activity.getString(R.string.string_market_premium_adresse))));
        } else if (id == R.id.menu_Main_impostazioni) {
            activity.startActivity(new Intent(activity, ActivitySettings.class));
        } else if (id == R.id.menu_Main_eccezioni_calendario) {
            activity.startActivity(new Intent(activity, ActivityWhiteListCalendario.class));
        }
        // Runs after every branch, including ids that match none of them.
        activity.drawerLayout.closeDrawers();
        // Returning true tells the NavigationView to show the item as selected.
        return true;
    }
}
