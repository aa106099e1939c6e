/*
 * Click listener placed on a snack bar's action view; each click runs the bar's action through
 * handleActionClick.
 */
package com.garvidex.garvidex.g;

import android.view.View;

public final class SnackActionClickListener implements View.OnClickListener {
    public final SnackBar snackBar;

    public SnackActionClickListener(SnackBar snackBar) {
        this.snackBar = snackBar;
    }

    @Override public final void onClick(View view) {
        snackBar.handleActionClick(view);
    }
}
