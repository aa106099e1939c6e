package com.garvidex.garvidex.customView;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.TextFormatter;

/**
 * Explains why a permission is needed before it is asked. The positive button runs the action
 * (usually the permission request), the negative button the dismiss listener; either may be null.
 */
public class AuthorizationDialog {

    public interface Action {
        void execute();
    }

    public interface DismissListener {
        void onDismiss();
    }

    private final Activity activity;
    private final int messageId;
    private final String tag;
    private final String title;
    private final Action action;
    private final DismissListener dismissListener;

    /**
     * A null title shows the generic authorizations title; the tag names the dialog in the log.
     */
    public AuthorizationDialog(final Activity activity, final int messageId, final String tag, final String title,
                               final Action action, final DismissListener dismissListener) {
        this.activity = activity;
        this.messageId = messageId;
        this.tag = tag;
        this.title = title;
        this.action = action;
        this.dismissListener = dismissListener;
    }

    public AlertDialog show() {
        // messageId must be a string resource. The title and the message both go through
        // formatHtml, so either may hold HTML markup.
        return new AlertDialog.Builder(activity, R.style.AlertDialog)
                .setCancelable(false)
                .setTitle(TextFormatter.formatHtml(title != null ? title : activity.getString(R.string.string_autorizzazioni)))
                .setMessage(TextFormatter.formatHtml(activity.getString(messageId)))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    AppLogger.logInfo(activity, tag, "Authorization accepted");
                    // The dialog is dismissed before the action runs. A null action or listener
                    // just closes the dialog.
                    dialog.dismiss();
                    if (action != null) {
                        action.execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    AppLogger.logInfo(activity, tag, "Authorization refused");
                    dialog.dismiss();
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                })
                .show();
    }
}
