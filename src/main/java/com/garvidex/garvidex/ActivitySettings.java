package com.garvidex.garvidex;

import android.app.Activity;
import android.os.Bundle;

import com.garvidex.garvidex.settings.SettingsFragment;

public class ActivitySettings extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the existing fragment; adding it again would
        // stack a second copy.
        if (savedInstanceState == null)
        {
            SettingsFragment fragment = new SettingsFragment();
            // The fragment is tagged with its simple class name so it can be looked up later.
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, fragment.getClass().getSimpleName()).commit();
        }
    }

}
