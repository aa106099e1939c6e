/*
 * Builds one snack bar view from the snack_bar layout and holds its settings: message, optional
 * action, auto-hide duration, extra animations and anchor view. The static make methods build a
 * bar through the manager's builder and hand it to SnackManager.show, which owns display, timing
 * and dismissal. Text and visibility are fixed once in the constructor. Clicking the action runs
 * its Runnable, then tells the listener the manager installed, which dismisses the bar.
 */
package com.garvidex.garvidex.g;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvidex.garvidex.premium.R;

import java.util.ArrayList;
import java.util.List;

public class SnackBar {

    public interface DismissListener {
        void onDismissed();
    }

    /**
     * Pairs the Runnable run on an action click with the label shown on the action view; instances
     * come only from create.
     */
    public static class SnackAction {

        private final Runnable runnable;

        private final String label;

        @NonNull
        public static SnackAction create(@NonNull Runnable runnable, @NonNull String label) {
            return new SnackAction(runnable, label);
        }

        private SnackAction(@NonNull Runnable action, @NonNull String actionLabel) {
            this.runnable = action;
            this.label = actionLabel;
        }

        String getLabel() {
            return label;
        }

        Runnable getRunnable() {
            return runnable;
        }
    }

    /**
     * Null until setListener; while null, an action click runs the Runnable but sends no dismiss
     * notice.
     */
    private DismissListener listener;

    private ViewProvider callback;

    private final List<SnackAnimation> animations;

    private final SnackAction action;

    private final View anchor;

    private final Context context;

    private final int duration;

    private final String message;

    /**
     * Root of the inflated layout and the popup's content; bar is the inner view that slides and
     * receives the translations.
     */
    private final View layout;

    private final TextView actionView;

    private final TextView messageView;

    private final View bar;

    private final FrameLayout wrapper;

    public static class ViewProvider {
        public View getView() {
            throw null;
        }
    }

    public static class Builder {

        private String message;

        private SnackAction action;

        /**
         * Auto-hide delay in milliseconds used when setDuration is never called.
         */
        private int duration = 10000;

        private final Context context;

        private ViewProvider callback;

        /**
         * Shared static empty list; a bar built without setAnimations keeps this same reference.
         */
        private List<SnackAnimation> animations = emptyAnimations;

        private static final List<SnackAnimation> emptyAnimations = new ArrayList<>();

        private final View anchor;

        /**
         * The manager argument is not stored; the Context used for inflation and resources comes
         * from the anchor.
         */
        public Builder(SnackManager manager, @NonNull View anchor) {
            this.context = anchor.getContext();
            this.anchor = anchor;
        }

        @NonNull
        SnackBar build() {
            return new SnackBar(this);
        }

        Builder setAction(final SnackAction action) {
            this.action = action;
            return this;
        }

        Builder setDuration(final int duration) {
            this.duration = duration;
            return this;
        }

        Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        Builder setAnimations(@NonNull final List<SnackAnimation> animations) {
            this.animations = animations;
            return this;
        }

        // The provider is not kept by the builder.
        Builder setCallback(@NonNull final ViewProvider callback) {
            return this;
        }
    }

    /**
     * All builder values are copied here and the views are set up once, so later builder changes
     * never reach this bar.
     */
    private SnackBar(@NonNull Builder builder) {
        this.context = builder.context;
        this.layout = LayoutInflater.from(context).inflate(R.layout.snack_bar, null);
        this.bar = layout.findViewById(R.id.snack_bar);
        this.message = builder.message;
        this.duration = builder.duration;
        this.action = builder.action;
        this.callback = builder.callback;
        this.anchor = builder.anchor;

        // A null list becomes a fresh empty list, so SnackManager can loop over getAnimations
        // without a null check.
        if(builder.animations == null) {
            this.animations = new ArrayList<>();
        } else {
            this.animations = builder.animations;
        }

        this.actionView = layout.findViewById(R.id.snack_bar_action);
        this.messageView = layout.findViewById(R.id.snack_bar_message);
        this.wrapper = layout.findViewById(R.id.snack_bar_message_wrapper);

        updateActionView();
        updateMessageView();
    }

    /**
     * The action's Runnable runs before the listener is told, so the action's work starts before
     * the manager begins the slide-out.
     */
    private void performAction(final View view) {
        action.getRunnable().run();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    private void updateActionView() {
        // Without an action or Runnable, the action view leaves the layout and the message wrapper
        // gets snack_bar_left_right_margin on both sides; e.g. a 48px dimension sets both margins
        // to 48.
        if(action == null || action.getRunnable() == null) {
            actionView.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) wrapper.getLayoutParams();
            final int size = context.getResources().getDimensionPixelSize(R.dimen.snack_bar_left_right_margin);
            layoutParams.leftMargin = size;
            layoutParams.rightMargin = size;
            wrapper.setLayoutParams(layoutParams);
        } else {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(action.getLabel());
            actionView.setOnClickListener(new SnackActionClickListener(this));
        }
    }

    private void updateMessageView() {
        // Only null hides the text view; an empty string keeps it visible with no text.
        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }

    /**
     * The callback replaces whatever the shared manager held and stays there after this bar is
     * gone, firing on each later dismiss until a later make or makeWithAnimations call replaces
     * it.
     */
    @NonNull
    public static SnackBar make(final View view,
                                final String message, final SnackAction snackAction, final int durationMillis,
                                final SnackManager.DismissCallback callback) {
        final SnackBar.Builder builder = SnackManager.getInstance().createBuilder(view);
        builder.setDuration(durationMillis);
        builder.setMessage(message);
        builder.setAction(snackAction);
        final SnackBar snackBar = builder.build();
        SnackManager.getInstance().setCallback(callback);
        SnackManager.getInstance().show(snackBar);
        return snackBar;
    }

    /**
     * Like make, plus extra animations run by the manager; a null list is swapped for an empty one
     * in the constructor.
     */
    @NonNull
    public static SnackBar makeWithAnimations(final View view,
                                              final String message,
                                              final SnackAction snackAction,
                                              final int durationMillis,
                                              final SnackManager.DismissCallback callback,
                                              final List<SnackAnimation> animations) {
        final SnackBar.Builder builder = SnackManager.getInstance().createBuilder(view);
        builder.setDuration(durationMillis);
        builder.setAnimations(animations);
        builder.setMessage(message);
        builder.setAction(snackAction);
        final SnackBar snackBar = builder.build();
        SnackManager.getInstance().setCallback(callback);
        SnackManager.getInstance().show(snackBar);
        return snackBar;
    }

    /**
     * Fixes the duration at 20000 ms and leaves the manager's dismiss callback alone, so one set
     * by an earlier make call still fires.
     */
    @NonNull
    public static SnackBar makeWithCallback(final View view,
                                            final String message,
                                            final SnackAction snackAction,
                                            final List<SnackAnimation> animations,
                                            @NonNull final ViewProvider callback) {
        final SnackBar.Builder builder = SnackManager.getInstance().createBuilder(view);
        builder.setDuration(20000);
        builder.setMessage(message);
        builder.setAction(snackAction);
        builder.setAnimations(animations);
        builder.setCallback(callback);
        final SnackBar snackBar = builder.build();
        SnackManager.getInstance().show(snackBar);
        return snackBar;
    }

    /**
     * Acts on whichever bar the manager currently shows, not necessarily this instance.
     */
    public void dismiss() {
        SnackManager.getInstance().dismiss();
    }

    @Nullable
    public String getActionLabel() {
        if (action == null) return null;
        return action.getLabel();
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    public int getDuration() {
        return duration;
    }

    @NonNull
    public List<SnackAnimation> getAnimations() {
        return animations;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @NonNull
    public View getAnchor() {
        return anchor;
    }

    @Nullable
    public SnackBar.ViewProvider getCallback() {
        return callback;
    }

    @NonNull
    public View getView() {
        return layout;
    }

    @NonNull
    public View getBar() {
        return bar;
    }

    /**
     * Reads the manager's latest popup, so it reflects the most recently shown bar rather than
     * this one.
     */
    public boolean isShown() {
        return SnackManager.getInstance().isShowing();
    }

    public void handleActionClick(View view) {
        performAction(view);
    }

    /**
     * The manager turns the action off at show and at dismiss, and back on when the slide-in ends.
     */
    public void setActionClickable(final boolean state) {
        actionView.setClickable(state);
    }

    public void setListener(@NonNull final SnackBar.DismissListener listener) {
        this.listener = listener;
    }
}
