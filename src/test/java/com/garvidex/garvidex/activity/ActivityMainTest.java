/*
 * Starts ActivityMain the way the launcher does and checks what it shows first: the three tabs
 * bound to the pager, the drawer's targets, and the dialogs raised at start-up for the licence,
 * first-run help, rating, missing permissions and notification access. State between starts is
 * carried in the default shared preferences, which notFirstRun writes directly. It is also carried
 * in ShadowDialog's list of shown dialogs, which tests reset before a second start so that an
 * earlier dialog cannot satisfy a lookup. Each start and each button press idles the main looper,
 * so dialogs posted during start-up exist when they are looked up by title.
 */
package com.garvidex.garvidex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.garvidex.garvidex.fragment.ProfileListFragment;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceNotificationListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen: started as the launcher starts it, with its tabs, drawer and start-up dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The long literal keeps the product in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application app = ApplicationProvider.getApplicationContext();

    private ActivityMain start() {
        // Takes the launch intent from the package manager and first asserts that it targets
        // ActivityMain, so the test fails if the manifest's launcher entry points elsewhere.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivityMain.class.getName(), launch.getComponent().getClassName());
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        idle();
        return activity;
    }

    /** A start after the first one, so the first-run help and the rate clock are already set. */
    private void notFirstRun(long rateClock) {
        // Writes A29 as false and A51 as the given time in milliseconds. commit is synchronous, so
        // both values are stored before the next start reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("A29", false).putLong("A51", rateClock).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(String title) {
        // Returns the first dialog that is still showing, is an AlertDialog, and has alertTitle
        // text equal to the title. Returns null when none matches, which tests use to assert that
        // a dialog is absent.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView titleView = dialog.findViewById(R.id.alertTitle);
            if (dialog.isShowing() && dialog instanceof AlertDialog && titleView != null
                    && title.contentEquals(titleView.getText()))
                return (AlertDialog) dialog;
        }
        return null;
    }

    private static void press(AlertDialog dialog, int which) {
        // Clicks the button itself and idles, so its handler, the dismissal and any started
        // activity complete before the caller checks them.
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void theLauncherOpensTheTabsAndTheRefusedLicenceDialog() {
        ActivityMain activity = start();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Profiles", tabs.getTabAt(0).getText());
        assertEquals("Whitelist", tabs.getTabAt(1).getText());
        assertEquals("Calendar", tabs.getTabAt(2).getText());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof ProfileListFragment);
        // Selecting the third tab must move the ViewPager to item 2, which shows the tabs and the
        // pager are wired together.
        tabs.getTabAt(2).select();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // the licence server stand-in refuses: the check stays in force
        AlertDialog licence = dialog(app.getString(R.string.unlicensed_dialog_title));
        assertNotNull(licence);
        assertEquals(app.getString(R.string.unlicensed_dialog_body),
                ((TextView) licence.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Buy", licence.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The licence dialog's negative button finishes the activity.
        press(licence, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHelpShowsOnTheFirstRunOnly() {
        // With no preferences written, the help dialog appears. After it is confirmed, a second
        // start with the dialog list reset shows none, so the first run has been recorded by then.
        start();
        AlertDialog help = dialog(app.getString(R.string.string_Title_Help));
        assertNotNull(help);
        press(help, DialogInterface.BUTTON_POSITIVE);

        ShadowDialog.reset();
        start();
        assertNull(dialog(app.getString(R.string.string_Title_Help)));
    }

    @Test
    public void theRateDialogComesSevenDaysAfterTheFirstRunAndLaterPutsItOff() {
        // A rate clock 6 days old gives no rate dialog, and one 8 days old gives one, so the
        // threshold lies between them. Pressing negative restarts the clock, which the final check
        // finds within 60 seconds of now.
        notFirstRun(System.currentTimeMillis() - 6 * DAY);
        start();
        assertNull(dialog(app.getString(R.string.string_vota_app_title)));

        notFirstRun(System.currentTimeMillis() - 8 * DAY);
        start();
        AlertDialog rate = dialog(app.getString(R.string.string_vota_app_title));
        assertNotNull(rate);
        press(rate, DialogInterface.BUTTON_NEGATIVE);
        long clock = PreferenceManager.getDefaultSharedPreferences(app).getLong("A51", 0);
        assertTrue(System.currentTimeMillis() - clock < 60_000);
    }

    @Test
    public void theMissingPermissionsAreRequestedAtStart() {
        // Only contacts access is granted, so the request under code 124 lists the remaining three
        // in order: calendar, phone state and SMS.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowActivity.PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
        assertEquals(124, request.requestCode);
        assertEquals(java.util.Arrays.asList(Manifest.permission.READ_CALENDAR,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS),
                java.util.Arrays.asList(request.requestedPermissions));
        // the explanation names each missing permission in quotes
        boolean explained = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            explained |= message != null && message.getText().toString().contains(" 'calendar', 'phone', 'SMS'. ");
        }
        assertTrue(explained);
    }

    @Test
    public void withoutNotificationAccessThePromptOpensTheSystemList() {
        // Notification listener access is not granted, so the warning appears, and its positive
        // button must start the system's listener settings.
        ActivityMain activity = start();
        AlertDialog prompt = dialog(app.getString(R.string.string_attenzione));
        assertNotNull(prompt);
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        ShadowDialog.reset();
        // Granting listener access to ServiceNotificationListener through the NotificationManager
        // shadow makes the next start skip the prompt.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, ServiceNotificationListener.class), true);
        start();
        assertNull(dialog(app.getString(R.string.string_attenzione)));
    }

    @Test
    public void backTwiceExits() {
        // The rate clock set to now and the first-run flag written keep the help and rate dialogs
        // from opening, so the back keys reach the activity.
        notFirstRun(System.currentTimeMillis());
        // the user touches the screen: no view holds the key focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityMain activity = start();
        // The first back press leaves the activity running and the second one finishes it.
        back(activity);
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    private static void back(ActivityMain activity) {
        // Sends both the down and the up event of the key, as a real press delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void theDrawerOpensSettingsAndCalendarExceptions() {
        ActivityMain activity = start();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // this build is the premium one: nothing to buy
        assertFalse(drawer.getMenu().findItem(R.id.menu_Main_acquista_pro).isVisible());

        // performIdentifierAction runs the drawer's item handler. Each started intent is then
        // taken from the shadow in the order it was started.
        drawer.getMenu().performIdentifierAction(R.id.menu_Main_impostazioni, 0);
        assertEquals(ActivitySettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.menu_Main_eccezioni_calendario, 0);
        assertEquals(ActivityWhiteListCalendario.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
