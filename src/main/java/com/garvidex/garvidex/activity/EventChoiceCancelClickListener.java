/*
 * Sets RESULT_CANCELED with no data intent and finishes, so the caller receives no event id or
 * name.
 */
package com.garvidex.garvidex.activity;

import android.app.Activity;
import android.view.View;

/**
 * Closes the event picker with no result.
 */
public final class EventChoiceCancelClickListener implements View.OnClickListener {

    public final ActivitySceltaEventi activity;

    public EventChoiceCancelClickListener(ActivitySceltaEventi activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
