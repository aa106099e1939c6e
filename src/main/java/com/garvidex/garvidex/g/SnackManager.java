/*
 * Keeps one snack bar on screen at a time in a PopupWindow at the bottom of the anchor's window,
 * as a lazily created singleton. show displays a bar at once when none is current; otherwise it
 * stores the bar as pending and starts dismissing the current one, and dismissCurrent later shows
 * the pending bar. Each shown bar gets an auto-hide timer on the Handler and slides in and out
 * over 300 ms. Once the slide-in ends, a touch also dismisses it.
 */
package com.garvidex.garvidex.g;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvidex.garvidex.utility.AndroidVersion;
import com.garvidex.garvidex.utility.CubicBezierInterpolator;
import com.garvidex.garvidex.utility.StringUtil;
import com.google.common.base.Joiner;

public class SnackManager {

    public interface DismissCallback {
        void onDismiss();
    }

    private SnackBar current;

    /**
     * Only one bar can wait; a show made while another bar waits, or while a dismiss is running,
     * overwrites it.
     */
    private SnackBar pending;

    @SuppressLint("StaticFieldLeak") private static SnackManager instance;

    private final SnackBar.DismissListener dismissListener = new ManagerDismissCallback(this);

    /**
     * Bound to the Looper of the thread that first calls getInstance; every timer and hide
     * runnable runs there.
     */
    private final Handler handler;

    private final Runnable hideRunnable = new HideSnackRunnable(this);

    private PopupWindow popupWindow;

    private final int duration = 300;

    /**
     * Set when a slide-out starts and cleared in dismissCurrent; while set, dismiss only cancels
     * the auto-hide timer.
     */
    private boolean dismissing;

    private static final Interpolator interpolator = new CubicBezierInterpolator(0.4f, 0.0f, 0.2f, 1.0f);

    private DismissCallback callback;

    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener touchListener = new SnackTouchListener(this);

    /**
     * Gives each non-null animator from the bar's animations the shared interpolator and 300 ms
     * duration; null entries and null animators are skipped.
     */
    private void animateIn(@NonNull SnackBar bar) {
        for(SnackAnimation animation : bar.getAnimations()) {
            if(animation != null) {
                final ViewPropertyAnimator animator = animation.animateIn(bar);
                if(animator != null) {
                    configure(animator);
                }
            }
        }
    }

    private void animateOut(@NonNull SnackBar bar) {
        for(SnackAnimation animation : bar.getAnimations()) {
            if(animation != null) {
                final ViewPropertyAnimator animator = animation.animateOut(bar);
                if(animator != null) {
                    configure(animator);
                }
            }
        }
    }

    /**
     * Slides the inner bar down by the content view's current height; e.g. a 144px tall content
     * view moves the bar 144px below its rest position.
     */
    @NonNull
    private ViewPropertyAnimator slideOut(@NonNull SnackBar bar) {
        final View view = bar.getView();
        return configure(bar.getBar().animate())
                .translationY(view.getHeight());
    }

    @NonNull
    private ViewPropertyAnimator slideIn(@NonNull SnackBar bar) {
        return configure(bar.getBar().animate())
                .translationX(0).translationY(0);
    }

    @NonNull
    public static SnackManager getInstance() {
        if(instance == null) {
            synchronized(SnackManager.class) {
                if(instance == null) {
                    instance = new SnackManager();
                }
            }
        }
        return instance;
    }

    private SnackManager() {
        this.handler = new Handler();
    }

    /**
     * A new lambda per call, so removeCallbacks(hideRunnable) cannot cancel a hide that dismiss
     * has already scheduled.
     */
    @NonNull
    private Runnable createHideRunnable() {
        return this::dismissCurrent;
    }

    /**
     * Gap between the real display bottom and the bottom of the visible window frame, used as the
     * popup's y offset; e.g. a 2400px display with frame bottom 2274 gives 126. Below Lollipop it
     * is 0.
     */
    private int computeYOffset(@NonNull SnackBar bar) {
        final WindowManager manager = getWindowManager(bar.getContext());
        final DisplayMetrics metrics = new DisplayMetrics();
        if(AndroidVersion.isAtLeastLollipop()) {
            manager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            manager.getDefaultDisplay().getMetrics(metrics);
        }
        final int height = metrics.heightPixels;
        int offset = 0;
        if(AndroidVersion.isAtLeastLollipop()) {
            final Rect rect = new Rect();
            final View anchor = bar.getAnchor();
            anchor.getRootView().getWindowVisibleDisplayFrame(rect);
            final int bottom = rect.bottom;
            offset = height - bottom;
        }
        return offset;
    }

    @NonNull
    private WindowManager getWindowManager(@NonNull Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private void dismissCurrent() {
        current.getView().setVisibility(View.GONE);
        // An IllegalArgumentException from closing the popup is ignored, so the resets below still
        // run.
        try { popupWindow.dismiss(); }
        catch(IllegalArgumentException ignored) {}

        // Cleared before the pending bar is shown, so show takes its immediate-display path
        // instead of queueing the bar again.
        current = null;
        dismissing = false;

        final SnackBar bar = pending;
        if(bar != null) {
            pending = null;
            show(bar);
        }
    }

    /**
     * Any touch dismisses the current bar; returning false lets the touched view's own handling
     * continue.
     */
    private boolean onTouchEvent(View view, MotionEvent motionEvent) {
        dismiss();
        return false;
    }

    /**
     * Runs when the slide-in ends; it re-enables the current bar's action and installs the
     * dismiss-on-touch listener on its content and inner bar.
     */
    private void notifyAction(@NonNull SnackBar bar) {
        if(current != null) {
            current.setActionClickable(true);
        }
        setTouchListeners();
        final String message = bar.getMessage();
        if (!TextUtils.isEmpty(message) && TextUtils.getTrimmedLength(message) > 0) {
            final String trimmed = message.trim();
            final String actionLabel = bar.getActionLabel();
            if(!StringUtil.isEmpty(actionLabel)) {
                Joiner.on(", ").join(trimmed, actionLabel);
            }
        }
    }

    private void setTouchListeners() {
        current.getView().setOnTouchListener(touchListener);
        current.getBar().setOnTouchListener(touchListener);
    }

    /**
     * Measures the content at exactly the display width and at most the display height, so its
     * measured height exists before the popup lays it out; e.g. 1080x2400 gives width 1080 exactly
     * and height up to 2400.
     */
    private void measure(@NonNull SnackBar bar) {
        final View view = bar.getView();
        final Point point = new Point();
        getWindowManager(bar.getContext()).getDefaultDisplay().getSize(point);
        final int width = View.MeasureSpec.makeMeasureSpec(point.x, View.MeasureSpec.EXACTLY);
        final int height = View.MeasureSpec.makeMeasureSpec(point.y, View.MeasureSpec.EXACTLY);
        view.measure(ViewGroup.getChildMeasureSpec(width, 0, ViewGroup.LayoutParams.MATCH_PARENT),
                ViewGroup.getChildMeasureSpec(height, 0, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @NonNull
    private ViewPropertyAnimator configure(@NonNull ViewPropertyAnimator animator) {
        return animator
                .setInterpolator(interpolator)
                .setDuration(duration);
    }

    private void positionOffscreen(@NonNull SnackBar bar) {
        final View view = bar.getView();
        final View snackBar = bar.getBar();
        final int offsetY = view.getMeasuredHeight();
        snackBar.setTranslationY(offsetY);
    }

    /**
     * Cancels the auto-hide timer; then, if a bar is current and not already leaving, calls the
     * dismiss callback, disables the action, starts the slide-out and schedules dismissCurrent 300
     * ms later.
     */
    public void dismiss() {
        handler.removeCallbacks(hideRunnable);
        if(current != null && !dismissing) {
            if(callback != null) {
                callback.onDismiss();
            }
            final SnackBar bar = current;
            dismissing = true;
            bar.setActionClickable(false);
            final ViewPropertyAnimator animator = slideOut(bar);
            handler.postDelayed(createHideRunnable(), duration);
            animateIn(bar);
        }
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        return onTouchEvent(view, motionEvent);
    }

    public void onActionNotify(SnackBar bar) {
        notifyAction(bar);
    }

    @NonNull
    public SnackBar.Builder createBuilder(@NonNull View anchor) {
        return new SnackBar.Builder(this, anchor);
    }

    public void setCallback(@Nullable DismissCallback callback) {
        this.callback = callback;
    }

    /**
     * If a bar is current, the new one becomes pending and the current one is dismissed; otherwise
     * the new bar is displayed right away.
     */
    public void show(@NonNull SnackBar bar) {
        if (current != null) {
            pending = bar;
            dismiss();
        } else {
            current = bar;
            current.setListener(dismissListener);

            handler.removeCallbacks(hideRunnable);
            // Counted from now, not from the end of the slide-in; e.g. 10000 ms by default, 20000
            // ms through makeWithCallback.
            handler.postDelayed(hideRunnable, bar.getDuration());

            bar.setActionClickable(false);

            final View view = bar.getView();

            measure(bar);

            popupWindow = new PopupWindow(bar.getContext());
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(null);
            popupWindow.setContentView(view);

            final SnackBar.ViewProvider provider = bar.getCallback();
            if(provider != null) {
                provider.getView();
                throw null;
            }

            try {
                popupWindow.showAtLocation(bar.getAnchor(), Gravity.BOTTOM | Gravity.START, 0, computeYOffset(bar));
            } catch(Exception ignored) {}

            // Starts the bar one measured content height below rest, so slideIn brings it up into
            // view; measure must run first.
            positionOffscreen(bar);

            final ViewPropertyAnimator animator = slideIn(bar).withEndAction(new ShowSnackRunnable(this, bar));

            animateOut(bar);
        }
    }
}
