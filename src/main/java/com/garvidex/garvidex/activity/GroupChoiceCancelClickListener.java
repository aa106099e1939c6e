/*
 * Sets RESULT_CANCELED with no data intent and finishes, so the caller receives no group id or
 * title.
 */
package com.garvidex.garvidex.activity;

import android.app.Activity;
import android.view.View;

/**
 * Closes the group picker with no result.
 */
public final class GroupChoiceCancelClickListener implements View.OnClickListener {

    public final ActivitySceltaGruppi activity;

    public GroupChoiceCancelClickListener(ActivitySceltaGruppi activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
