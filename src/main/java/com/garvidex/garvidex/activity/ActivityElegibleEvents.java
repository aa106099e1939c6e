/*
 * Inflates the eligible-events layout and places a new CalendarEventsFragment in its container,
 * doing so only on a first creation.
 */
package com.garvidex.garvidex.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.fragment.CalendarEventsFragment;
import com.garvidex.garvidex.premium.R;

/**
 * Screen of the calendar events eligible for silencing: it hosts CalendarEventsFragment.
 */
public class ActivityElegibleEvents extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elegible_events);
        // On re-creation the fragment manager has already restored the fragment; replacing it
        // again would discard its saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.elegible_events_container, CalendarEventsFragment.newInstance())
                    .commit();
        }
    }
}
