/*
 * Hosts SettingsPreferenceFragment in content_frame. The preference XML is chosen from the intent
 * action.
 */
package com.garvidex.garvidex.activity;

import android.os.Bundle;

import com.garvidex.garvidex.fragment.SettingsPreferenceFragment;
import com.garvidex.garvidex.premium.R;

public class ActivitySettings extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        if (savedInstanceState == null)
        {
            // The round widget's clock sends "settings_widget": it opens the widget category.
            SettingsPreferenceFragment fragment = SettingsPreferenceFragment.newInstance(
                    "settings_widget".equals(getIntent().getAction()) ? R.xml.settings_widget : R.xml.settings);
            // The tag is the fragment's simple class name, "SettingsPreferenceFragment".
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, fragment.getClass().getSimpleName()).commit();
        }
    }

}
