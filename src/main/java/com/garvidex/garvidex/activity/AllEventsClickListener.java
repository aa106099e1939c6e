package com.garvidex.garvidex.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Returns "tutti" (every event) as the chosen event id, with the caller's own extras.
 */
public final class AllEventsClickListener implements View.OnClickListener {

    public final ActivitySceltaEventi activity;

    public AllEventsClickListener(ActivitySceltaEventi activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent result = new Intent();
        // Copying the caller's extras back, "Activity" included, lets the caller tell which
        // request this answers.
        result.putExtras(activity.getIntent().getExtras());
        // The receiver must accept this non-numeric value in the slot that otherwise holds an
        // event id.
        result.putExtra(activity.getPackageName() + ".ID", "tutti");
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
