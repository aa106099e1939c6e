/*
 * Moves one other view vertically alongside a snack bar; a null view gives no animator, which the
 * manager skips.
 */
package com.garvidex.garvidex.g;

import android.view.View;
import android.view.ViewPropertyAnimator;

public class ViewAnimation implements SnackAnimation {

    private final View view;

    public ViewAnimation(View view) {
        this.view = view;
    }

    @Override
    public ViewPropertyAnimator animateIn(SnackBar snackBar) {
        return view == null ? null : view.animate().translationY(0);
    }

    @Override
    public ViewPropertyAnimator animateOut(SnackBar snackBar) {
        View snackBarView = snackBar.getView();
        // E.g. a measured content height of 144px gives translationY -144.
        return view == null ? null : view.animate().translationY(-snackBarView.getMeasuredHeight());
    }
}
