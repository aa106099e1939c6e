/*
 * Forwards every click on a view it is attached to straight to WidgetSettings.onOptionClicked,
 * which applies that choice.
 */
package com.garvidex.garvidex.widget;

import android.view.View;

public final class WidgetSettingsClickListener implements View.OnClickListener {
    public final WidgetSettings settings;

    public WidgetSettingsClickListener(WidgetSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        settings.onOptionClicked(view);
    }
}
