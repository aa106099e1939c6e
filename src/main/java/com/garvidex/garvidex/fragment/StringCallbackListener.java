/*
 * Receives the text entered in an input dialog and hands it unchanged to
 * CalendarEventsFragment.onExcludeKeysEntered.
 */
package com.garvidex.garvidex.fragment;

public final class StringCallbackListener implements CalendarEventsFragment.InputDialog.InputCallback {

    public final CalendarEventsFragment presenter;

    public StringCallbackListener(CalendarEventsFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onInput(String string) {
        presenter.onExcludeKeysEntered(string);
    }
}
