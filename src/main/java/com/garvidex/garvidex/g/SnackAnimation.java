/*
 * Extra animations run alongside a snack bar's slide; either method may return null to add no
 * animator, and the manager skips it.
 */
package com.garvidex.garvidex.g;

import android.view.ViewPropertyAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface SnackAnimation {

    @Nullable
    ViewPropertyAnimator animateIn(@NonNull SnackBar bar);

    @Nullable
    ViewPropertyAnimator animateOut(@NonNull SnackBar bar);
}
