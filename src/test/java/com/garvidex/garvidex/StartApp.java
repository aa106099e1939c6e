/*
 * Gets the launch intent from the package manager, runs that activity through Robolectric, then
 * looks views up by app ids and skips any the layout lacks instead of failing. Each dialog still
 * showing is then drawn, centred, over the activity's window in one bitmap.
 */
package com.garvidex.garvidex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.premium.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: the launcher entry of the manifest opens its
 * activity, then what the screen shows (title, tabs, drawer items, dialogs) is printed and drawn
 * into target/start-screen.png. Left out of the normal test run (pom: surefire exclude); README
 * gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest at run time, so the test follows whichever
        // activity the manifest names as its launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        // Idling the main looper runs work posted during start-up, such as dialogs shown on
        // launch, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("=== " + launcher.getName());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Uses the toolbar title when the layout has one, otherwise the activity's own title.
        System.out.println("Title: " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // The null check in the loop condition makes the loop do nothing for a layout without
        // tabs.
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + tabs.getTabAt(i).getText()
                    + (tabs.getSelectedTabPosition() == i ? "  (selected)" : ""));
        }
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        Menu menu = drawer != null ? drawer.getMenu() : null;
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Prints only the visible drawer items.
            if (item.isVisible())
                System.out.println("Drawer item: " + item.getTitle());
        }

        View screen = activity.getWindow().getDecorView();
        // Math.max keeps each side at least 1 pixel because createBitmap rejects a zero size, so a
        // 0x0 view still gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The list of shown dialogs can still hold dialogs that were dismissed, so only those
            // still showing are printed and drawn.
            if (!dialog.isShowing())
                continue;
            printDialog(dialog);
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            // Centres the dialog, so a 900x600 dialog on a 1080x1920 screen is drawn at (90, 660).
            // save and restore undo the shift before the next dialog.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }

        File png = new File("target/start-screen.png");
        // Creates the target folder when it is missing; the path is relative to the working
        // directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printDialog(Dialog dialog) {
        StringBuilder text = new StringBuilder("Dialog:");
        // Title and message are added only when their views exist and hold text, so empty parts
        // are not printed.
        TextView title = dialog.findViewById(R.id.alertTitle);
        if (title != null && title.getText().length() > 0)
            text.append(" [").append(title.getText()).append("]");
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null && message.getText().length() > 0)
            text.append(" ").append(message.getText());
        if (dialog instanceof AlertDialog) {
            // Lists the buttons in positive, neutral, negative order, and only those that are
            // visible.
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE)
                    text.append("  <").append(button.getText()).append(">");
            }
        }
        System.out.println(text);
    }
}
