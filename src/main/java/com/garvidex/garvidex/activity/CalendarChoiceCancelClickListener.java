/*
 * Finishes the owner activity on click without setting a result.
 */
package com.garvidex.garvidex.activity;

import android.view.View;

/**
 * Closes the calendar chooser.
 */
public final class CalendarChoiceCancelClickListener implements View.OnClickListener {

    public final ActivitySceltaCalendari owner;

    public CalendarChoiceCancelClickListener(ActivitySceltaCalendari owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.finish();
    }
}
