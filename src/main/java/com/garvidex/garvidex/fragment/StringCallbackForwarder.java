/*
 * Receives the string an InputDialog reports and forwards it unchanged to onIncludeKeysEntered on
 * the captured CalendarEventsFragment.
 */
package com.garvidex.garvidex.fragment;

public final class StringCallbackForwarder implements CalendarEventsFragment.InputDialog.InputCallback {

    public final CalendarEventsFragment prefsFragment;

    public StringCallbackForwarder(CalendarEventsFragment prefsFragment) {
        this.prefsFragment = prefsFragment;
    }

    @Override
    public final void onInput(String input) {
        this.prefsFragment.onIncludeKeysEntered(input);
    }
}
