package com.garvidex.garvidex.activity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.premium.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helpers for the whitelist screens: popup menus, pickers, lists filled by loaders and the
 * app's snackbar, all driven through their real views.
 */
public final class WhiteListUi {

    private WhiteListUi() {
    }

    private static ShadowLooper main() {
        return shadowOf(Looper.getMainLooper());
    }

    /**
     * This is the last popup the app created, which may already be dismissed. Callers check
     * isShowing where that matters.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).getLatestPopupWindow();
    }

    /**
     * Depth-first search that returns the first ListView found, or null when the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the item with this id in the popup menu on screen. */
    public static void clickPopupItem(int itemId) {
        // Idling first lets a popup posted by the previous click reach the screen.
        main().idle();
        PopupWindow popup = latestPopup();
        assertTrue("no popup menu shown", popup != null && popup.isShowing());
        ListView list = findList(popup.getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A popup menu's adapter yields MenuItems. Matching by id keeps this independent of
            // the order of the items.
            if (((android.view.MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                // No row view is passed, so the click listener must not rely on one.
                list.performItemClick(null, i, adapter.getItemId(i));
                main().idle();
                return;
            }
        }
        fail("menu item not in the popup");
    }

    /** Whether the item with this id is enabled in the popup menu on screen. */
    public static boolean popupItemEnabled(int itemId) {
        main().idle();
        ListAdapter adapter = findList(latestPopup().getContentView()).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.MenuItem item = (android.view.MenuItem) adapter.getItem(i);
            if (item.getItemId() == itemId) return item.isEnabled();
        }
        throw new AssertionError("menu item not in the popup");
    }

    /** Starts a picker with the intent its caller sent, taps one row and returns its result. */
    public static Intent pickRow(Class<? extends Activity> picker, Intent intent, int listId, int position) {
        // setup() takes the picker through create, start and resume, so its list is filled before
        // the tap.
        Activity activity = Robolectric.buildActivity(picker, intent).setup().get();
        ListView list = activity.findViewById(listId);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        // One tap must make the picker finish with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        return shadowOf(activity).getResultIntent();
    }

    public static Intent pickFirstRow(Class<? extends Activity> picker, Intent intent, int listId) {
        return pickRow(picker, intent, listId, 0);
    }

    /**
     * Each round idles the main looper, so results posted back from background threads are
     * delivered before the condition is checked again. Polls every 10 ms.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // background loads run on real threads: give them up to a minute on a busy machine
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            main().idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the loader to fill the list with this many rows, then lays the rows out. */
    public static void waitForRows(ListView list, int rows) {
        waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        // Rows only become child views once the list is measured and laid out, and getChildAt
        // relies on that. A 1080×1920 frame fits the rows the tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Presses a button of the showing dialog with this message. */
    public static void pressDialog(String message, int which) {
        // The first showing AlertDialog whose message equals the text wins. The which argument is
        // one of the DialogInterface.BUTTON_* values.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && dialog instanceof androidx.appcompat.app.AlertDialog && text != null
                    && message.contentEquals(text.getText())) {
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
                main().idle();
                return;
            }
        }
        fail("no dialog saying " + message);
    }

    /** A long press on a row, as the list hands it to its item long-click listener. */
    public static void longPressRow(ListView list, int position) {
        // getChildAt takes an index among the laid-out children. The position matches it only
        // while the list is scrolled to the top and the row is on screen.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        main().idle();
    }

    public static int count(Uri uri, String where) {
        // The where clause takes no arguments, so any values must be written into it.
        try (Cursor c = ApplicationProvider.getApplicationContext().getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    public static String column(Uri uri, String where, String column) {
        try (Cursor c = ApplicationProvider.getApplicationContext().getContentResolver().query(uri, null, where, null, null)) {
            assertTrue("no row where " + where, c.moveToFirst());
            // getColumnIndex gives -1 for a column the cursor lacks.
            return c.getString(c.getColumnIndex(column));
        }
    }

    /** Waits for the app's snackbar offering an action, then taps the action. */
    public static void clickSnackAction() {
        // Sixty rounds of 500 ms is up to 30 seconds of main-looper time, not wall time.
        for (int i = 0; i < 60; i++) {
            PopupWindow popup = latestPopup();
            if (popup != null && popup.isShowing()) {
                View action = popup.getContentView().findViewById(R.id.snack_bar_action);
                if (action != null && action.getVisibility() == View.VISIBLE) {
                    main().idleFor(Duration.ofSeconds(1));
                    action.performClick();
                    main().idle();
                    return;
                }
            }
            main().idleFor(Duration.ofMillis(500));
        }
        fail("no snackbar with an action");
    }

    /** Lets every snackbar and popup time out, so none is left for the next test. */
    public static void settle() {
        // Moves the looper clock 30 seconds ahead, so delayed hide callbacks within that span run
        // now.
        main().idleFor(Duration.ofSeconds(30));
    }
}
