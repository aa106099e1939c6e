/*
 * Main screen: three tabs in a ViewPager under a toolbar, and a navigation drawer. onCreate runs a
 * chain of start-up steps: notification-access prompt, license check (PRO), rate prompt after a
 * week, free-copy warning, runtime permissions, reset of executed events when the ringer is normal
 * again, an alarm note on API 21–22, and first-run help. A static instance lets services reach the
 * live screen through getInstance and refreshUi. The rename and SMS dialogs hand their results
 * here to be passed on to the profiles fragment. The edition in AppEdition picks licensing (PRO)
 * or ads and a service start on each resume (FREE). onDestroy releases the ad and license objects,
 * clears the instance, and starts the events service.
 */
package com.garvidex.garvidex.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.ads.interstitial.InterstitialConfig;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.appnext.appnextsdk.AppnextTrack;
import com.garvidex.garvidex.AppEdition;
import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.calendar.ScheduleItem;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.fragment.ProfileListFragment;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.service.ServiceNotificationListener;
import com.garvidex.garvidex.utility.AppUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.ArrayList;
import java.util.List;

public class ActivityMain extends BaseActivity implements TabLayout.OnTabSelectedListener {


    TabLayout tabLayout;
    private ViewPager viewPager;
    private Snackbar snackbar;

    DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;

    // Salt for the license obfuscator
    private static final byte[] licenseKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The ad API and interstitial are built only by setupAppnext, which runs only in the FREE
     * edition.
     */
    AppnextAPI appnextApi;
    protected ArrayList ads;
    Interstitial interstitial;
    InterstitialConfig interstitialConfig;

    /**
     * Request code passed with every runtime permission batch.
     */
    final byte permissionRequestCode = 124;
    private Handler handler;
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCallback;
    private Tracker tracker;

    /**
     * Counts back presses since the exit snackbar appeared: the first press shows it and sets 1,
     * and a press while it is 1 resets it to 0 and lets the default back handling run.
     */
    byte backPressCount = 0;
    byte unusedFlag = 0;

    /**
     * The main screen while it exists, for the services that refresh it.
     */
    private static ActivityMain instance;

    // INTERSTIZIALE
    String appnextPlacementId = "YOUR_APPNEXT_PLACEMENT_ID";
    /**
     * Set to false in onCreate and to true in onStop.
     */
    boolean stopped = false;


    /**
     * Fills the banner views from one loaded ad; the image is fetched by BannerImageTask, and the
     * store rating must be a numeric string for parseFloat.
     */
    void showAppnextAd(AppnextAd ad) {
        // Sets the banner image
        new BannerImageTask(this, (ImageView) findViewById(R.id.banner)).execute(new String[]{ad.getImageURL()});
        // Sets the banner title
        ((TextView) findViewById(R.id.title)).setText(ad.getAdTitle());
        // Sets the download count
        ((TextView) findViewById(R.id.downloads)).setText(ad.getStoreDownloads() + " downloads");
        // Sets the description text
        ((TextView) findViewById(R.id.description)).setText(ad.getAdDescription());
        // Sets the Ratings on stars display
        ((RatingBar) findViewById(R.id.ratingBar)).setRating(Float.parseFloat(ad.getStoreRating()));
        // The whole banner layout is the click target, handled with the ad it shows.
        findViewById(R.id.bannerLayout).setOnClickListener(new BannerClickListener(this, ad));
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setMessage(text).setPositiveButton("OK", positiveListener).setNegativeButton("Cancel", null);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts through the handler built in setupLicense, so the visibility change runs on the main
     * thread that created it.
     */
    void postUiUpdate(boolean show) {
        handler.post(new AdVisibilityRunnable(this, show));
    }

    @SuppressLint({"NewApi"})
    private boolean addMissingPermission(List<String> permissionsNeeded, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // Check for Rationale Option
            permissionsNeeded.add(permission);
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    @SuppressLint("NewApi")
    public void requestMissingPermissions() {
        // permissionsList gets every missing permission; permissionsNames gets only the labels of
        // those whose check returned false.
        final List<String> permissionsList = new ArrayList<String>();
        List<String> permissionsNames = new ArrayList<String>();

        if (!addMissingPermission(permissionsList, Manifest.permission.READ_CALENDAR))
            permissionsNames.add(getString(R.string.string_permessi_calendario));
        if (!addMissingPermission(permissionsList, Manifest.permission.READ_CONTACTS))
            permissionsNames.add(getString(R.string.string_permessi_contatti));
        if (!addMissingPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNames.add(getString(R.string.string_permessi_telefono));
        if (!addMissingPermission(permissionsList, Manifest.permission.SEND_SMS))
            permissionsNames.add(getString(R.string.string_permessi_sms));
        if (permissionsList.size() > 0) {

            // With no names to explain, the request goes straight out. Otherwise the message
            // reads, for calendar and SMS: prefix 'Calendar', 'SMS'. suffix.
            if (!(permissionsNames.size() > 0)) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), permissionRequestCode);

            } else {
                String message = getString(R.string.string_permessi);
                message += " '" + permissionsNames.get(0);
                for (byte i = 1; i < permissionsNames.size(); i++)
                    message += "', '" + permissionsNames.get(i);
                message += "'. " + getString(R.string.string_permessi_2);
                showConfirmDialog(message, new PermissionsOkClickListener(this, permissionsList));
                // The system request follows the dialog at once rather than waiting for its OK
                // button; the OK listener also gets the list.
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), permissionRequestCode);
            }
        }
    }

    /**
     * Configures a muted interstitial that back can close and starts loading it. It then calls the
     * SDK's tracking hook and asks for one native ad, whose result arrives at AppnextAdListener.
     */
    private void setupAppnext() {
        interstitialConfig = new InterstitialConfig();
        interstitialConfig.setMute(true);
        interstitialConfig.setBackButtonCanClose(true);

        interstitial = new Interstitial(this, appnextPlacementId, interstitialConfig);
        interstitial.loadAd();

        AppnextTrack.track(this);


        appnextApi = new AppnextAPI(getApplicationContext(), appnextPlacementId);

        // Appnext listener
        appnextApi.setAdListener(new AppnextAdListener(this));


        appnextApi.loadAds(new AppnextAdRequest().setCount(1));
    }


    /**
     * The rate prompt cannot be dismissed by tapping outside; rate, remind later and never again
     * each have their own listener.
     */
    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setTitle(getString(R.string.string_vota_app_title))
                .setMessage(getString(R.string.string_vota_app_message))
                .setPositiveButton(R.string.string_vota_app_bt_ok, new RateAppClickListener(this))
                .setNegativeButton(R.string.string_vota_app_bt_rimanda, new RateLaterClickListener(this))
                .setNeutralButton(R.string.string_vota_app_bt_non_visualizzare, new RateNeverClickListener(this))
                .show();
    }

    /**
     * Shows the FAQ text with e-mail addresses linkified; LinkMovementMethod is what makes those
     * links respond to taps inside a plain TextView.
     */
    final void showHelpDialog() {


        final TextView message = new TextView(this);
        final SpannableString s =
                new SpannableString(this.getText(R.string.string_help_Activity_FAQ));
        Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);

        //Setto il testo della textview in modo da renderlo un link nel caso sia colorato
        message.setTextColor(AppUtils.getColorCompat(R.color.bianco, this));
        message.setPadding(20, 20, 20, 20);
        message.setTextSize(17.0F);
        message.setText(s);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this, R.style.AlertDialog);
        builder.setTitle(getString(R.string.string_Title_Help));
        builder.setIcon(R.drawable.ic_help_dialog);
        builder.setView(message);
        builder.setPositiveButton("Ok", new HelpOkClickListener(this));
        builder.show();
    }

    /**
     * Hides the buy-PRO item in the PRO edition, then builds the drawer toggle and the item
     * listener.
     */
    private void setupNavigation() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (AppEdition.edition == AppEdition.Edition.PRO) {
            navigationView.getMenu().findItem(R.id.menu_Main_acquista_pro).setVisible(false);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new MainDrawerToggle(this, this, drawerLayout, R.string.string_drawer_open, R.string.string_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        if (navigationView != null)
            navigationView.setNavigationItemSelectedListener(new NavigationItemListener(this));


    }

    /**
     * When the ringer is back to normal, every event row marked eseguito='1' is set to '0' through
     * its EVENTS_URI/<_id> URI. The events service is started once per row, so those events run
     * again. The stored silent flag is then cleared.
     */
    private void handleSilentMode() {
        //Se eravamo nella modalità SILENZIOSA
        AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(
                Context.AUDIO_SERVICE);
        // A normal ringer mode means the phone is no longer silent, so events already run are
        // reset.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

            // Dobbiamo riccaricare e riattivare l'evento precedentemente disattivato
            // Lo faccio per tutti perche in caso il telefono si riavviasse devo
            // impostare l'evento a riesegui.
            Cursor eventi = getContentResolver()
                    .query(ProviderUris.EVENTS_URI, null, "eseguito='1'", null, null);

            // Se ci sono dei risultati
            if (eventi != null && eventi.getCount() > 0) {
                while (eventi.moveToNext()) {
                    ContentValues val = new ContentValues();
                    val.put("eseguito", "0");
                    getContentResolver().update(
                            Uri.parse(ProviderUris.EVENTS_URI + "/"
                                    + eventi.getString(eventi.getColumnIndex("_id"))), val, null, null);

                    startService(new Intent(getApplicationContext(),
                            ServiceEventsHandler.class));
                }

            }
            // The cursor is closed whether or not it had rows.
            if (eventi != null)
                eventi.close();
            // Ora che ho disattivato la modalità silenziosa disattivala anche
            // sul file Settings
            if (AppPreferences.isOptionZu99(this)) {
                AppPreferences.setOptionZu99(false, this);
            }
        }
    }

    private void setupLicense() {
        if (AppEdition.edition == AppEdition.Edition.PRO) {
            handler = new Handler();

            // Try to use more data here. ANDROID_ID is a single point of attack.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // Library calls this when it's done.
            licenseCallback = new MainLicenseCallback(this);

            // Construct the LicenseChecker with a Policy.
            licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(
                    licenseKey, this.getPackageName(), deviceId)), "YOUR_BASE64_LICENSE_PUBLIC_KEY");

            checkLicense();
        }
    }

    /**
     * Requires setupLicense to have built the checker and callback.
     */
    final void checkLicense() {
        licenseChecker.checkAccess(licenseCallback);
    }

    /**
     * PRO only: a NameNotFoundException from the package lookup means the free package is absent.
     * Otherwise a warning dialog is shown, and its two buttons are handled by their own listener
     * classes.
     */
    private void checkCopyOfFree() {
        if (AppEdition.edition == AppEdition.Edition.PRO) {
            // Cerco se è installata una lite
            PackageManager pm = getApplicationContext().getPackageManager();
            // Verificherà la presenza della lite
            Boolean installed;
            try {
                pm.getPackageInfo("com.garvidex.garvidex.free", PackageManager.GET_ACTIVITIES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }

            // se trovo una lite installata do informazioni all'utente della
            // possibilità di disinstallare quest'applicazione.
            if (installed) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMain.this, R.style.AlertDialog);
                alertDialog.setTitle(getString(R.string.string_attenzione));
                alertDialog.setIcon(R.drawable.ic_attenzione);
                alertDialog.setMessage(getString(R.string.string_trovato_copia_free));
                alertDialog.setPositiveButton("Ok", new FreeCopyOkClickListener(this));
                alertDialog.setNegativeButton("Cancel", new FreeCopyCancelClickListener(this));

                alertDialog.show();

            }

        }
    }

    /**
     * If inflating the note or setting its text throws, nothing is shown; the inflated view is
     * passed to the OK listener.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showAlarmMessage() {
        // ####### DA UTILIZARE SOLO PER API >= 21
        // ####### LOLLIPOP < 5.1

        View messageView;

        try {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            messageView = inflater.inflate(R.layout.inflate_messaggio_sveglia, null, false);
            ((TextView) messageView.findViewById(R.id.infl_inter_messaggio)).setText(getString(R.string.string_infl_sveglia_textbox));
        } catch (Exception e) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this, R.style.AlertDialog);
        builder.setView(messageView);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.string_importante));
        builder.setPositiveButton("Ok", new AlarmMessageOkClickListener(this, messageView));
        builder.show();
    }

    /**
     * Moves the pager to the tapped tab and records a screen view named after the tab text;
     * tracker is assigned at the end of onCreate.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());

        // Analytics tracker
        tracker.setScreenName("Fragment: " + tab.getText());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle needs configuration changes to keep its icon in step.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so refreshUi from a service can reach this activity while the rest of setup
        // runs.
        instance = this;

        setContentView(R.layout.fragment_main);



        // Controllo se l'utente ha abilitato i permessi per accedere alle
        // notifiche.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!ServiceNotificationListener.isListenerAccessGranted(this)) {
                new AlertDialog.Builder(this).setCancelable(true).setTitle(getString(R.string.string_attenzione))
                        .setMessage(getString(R.string.string_interruzioni))
                        .setPositiveButton(R.string.string_abilitare, new NotificationAccessClickListener(this)).show();
            }
        }

        // Starts the license check early; its result comes back later through the callback, not
        // here.
        setupLicense();

        // Suggerimento di valutare l'applicazione
        if (!AppPreferences.getOptionA50(this)) {
            // Aggiorna il momento in cui è stata creata la main activity solo
            // se è la prima volta che viene awiato
            if (AppPreferences.isOptionA29(this))
                AppPreferences.setOptionA51(System.currentTimeMillis(), this);

            // Altrimenti controlla se devo mostrare il messaggio di vota
            // l'applicazioni
            else if ((AppPreferences.getOptionA51(this) + DateUtils.WEEK_IN_MILLIS) <= System.currentTimeMillis())
                showRateDialog();
        }
        // Controllo se abbiamo una copia free
        checkCopyOfFree();

        // Richiedo i permessi che mi mancano
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestMissingPermissions();

        // ### GESTIONE DELLA MODALITA SILENZIOSA ###
        // Gestisce l'eventuale modalità silenziosa.. (Riattiva vecchi eventi
        // disattivati)
        handleSilentMode();

        // Set up here, so drawerToggle exists before onPostCreate and onConfigurationChanged use
        // it.
        setupNavigation();

        // Messaggio importate x API 21-22
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            if (AppPreferences.isOptionA37(this))
                showAlarmMessage();

        // Mostra help alla prima esecuzione
        if (AppPreferences.isOptionA29(this)) {
            // The first-run flag is cleared before help is shown, so help appears once. On that
            // same first run the rate block above stored the start time; the prompt is due once a
            // week has passed since then.
            AppPreferences.setOptionA29(false, this); // Non mostrarlo mai più
            showHelpDialog();
        }


        // INTERSTITIAL APPNEXT
        stopped = false;

        // Ads are loaded only in the FREE edition.
        if (AppEdition.edition == AppEdition.Edition.FREE)
            setupAppnext();


        // Toolbar + tab
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be set as the action bar before getSupportActionBar() is used below.
        setSupportActionBar(toolbar);

        // getSupportActionBar can be null when the theme gives none; the home button then reaches
        // drawerToggle through onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The adapter supplies the tab fragments, and the page-change listener moves the selected
        // tab when the user swipes.
        MainPagerAdapter adapter = new MainPagerAdapter(this, getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Aggiungo i tablayout all'activity
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.string_tab_lista_eventi)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.string_tab_eccezioni)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.string_tab_gest_calendario)));

        // Registered after the tabs are added, so adding them fires no selection callback before
        // tracker is assigned below.
        tabLayout.setOnTabSelectedListener(this);

        // Analytics tracker
        tracker = ((MainApplication) getApplication()).getTracker();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        boolean retry = id == 1;
        // id 1 gives the retry text and retry button, any other id the buy variant. Both are
        // non-cancelable and both offer quit.
        return new AlertDialog.Builder(this).setTitle(R.string.unlicensed_dialog_title).setMessage(retry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body).setCancelable(false)
                .setPositiveButton(retry ? R.string.retry_button : R.string.buy_button, new UnlicensedPositiveClickListener(this, retry))
                .setNegativeButton(R.string.quit_button, new QuitClickListener(this)).create();
    }

    @Override
    protected void onDestroy() {

        // Ad and license resources are released before the FREE interstitial is shown and before
        // super.onDestroy.
        if (appnextApi != null)
            appnextApi.finish();

        if (licenseChecker != null)
            licenseChecker.onDestroy();

        // Mostra interstitial appnext
        if (AppEdition.edition == AppEdition.Edition.FREE) {
            // interstitial exists only in the FREE edition, which is the only path that reaches
            // it.
            if (interstitial.isAdLoaded())
                interstitial.showAd();
        }

        super.onDestroy();
        // A newer ActivityMain may already have set instance in its own onCreate; clearing only
        // this activity's reference keeps that one reachable.
        if (instance == this)
            instance = null;
        startService(new Intent(getApplicationContext(), ServiceEventsHandler.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu toggles the drawer. Back first closes a visible snackbar, then an open drawer, and
        // only then counts presses toward leaving.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.closeDrawers();
                else
                    drawerLayout.openDrawer(navigationView);
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (snackbar != null && snackbar.isShown())
                    snackbar.dismiss();
                else if (drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.closeDrawers();
                else {
                    if (backPressCount >= 1) {
                        backPressCount = 0;
                        // Second press: the key goes to the default handling, which performs the
                        // usual back action.
                        return super.onKeyDown(keyCode, event);
                    } else {
                        // First press: shows the exit hint and waits for another back press.
                        Snackbar exitSnackbar = Snackbar.make(drawerLayout.getRootView(), getString(R.string.string_main_uscita), Snackbar.LENGTH_LONG)
                                .setAction("Action", null);
                        exitSnackbar.addCallback(new ExitSnackbarCallback(this));
                        exitSnackbar.show();
                        backPressCount++;
                    }
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the drawer toggle handles items; anything it does not handle returns false.
        return drawerToggle.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after restore so the toggle icon matches the drawer's restored open state.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        drawerLayout.isDrawerOpen(navigationView);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // In FREE the events service is started on every resume, before super.onResume.
        if (AppEdition.edition == AppEdition.Edition.FREE)
            startService(new Intent(getApplicationContext(), ServiceEventsHandler.class));

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    public static ActivityMain getInstance() {
        return instance;
    }

    /**
     * Called by the services when a profile, an event or a quick start begins or ends: the quick
     * start button of the profiles tab is set again on the UI thread.
     */
    public static void refreshUi() {
        // Read once into a local, so a concurrent onDestroy clearing the field cannot null it
        // between the check and the call.
        final ActivityMain activity = instance;
        if (activity != null)
            activity.runOnUiThread(activity::updateQuickStartButton);
    }

    private void updateQuickStartButton() {
        // rootView stays null until the fragment has built its view, so the button is updated only
        // once the tab exists.
        ProfileListFragment fragment = findProfileListFragment();
        if (fragment != null && fragment.rootView != null)
            ProfileListFragment.updateQuickStartButton(fragment.rootView, this, AppPreferences.getOptionCe01(this));
    }

    /**
     * True while the search for the running events goes on.
     */
    public boolean isSearchActive() {
        return ScheduleItem.isAnyRunning(this);
    }

    /**
     * Result of the rename dialog, handed on to the profiles tab.
     */
    public void setProfileName(Profile profile, String name) {
        // If the profiles fragment is not attached, the result is dropped.
        ProfileListFragment fragment = findProfileListFragment();
        if (fragment != null)
            fragment.saveProfileLabel(profile, name);
    }

    /**
     * Result of the SMS text dialog, handed on to the profiles tab.
     */
    public void setSmsText(Profile profile, String text) {
        // If the profiles fragment is not attached, the text is dropped.
        ProfileListFragment fragment = findProfileListFragment();
        if (fragment != null)
            fragment.saveProfileText(profile, text);
    }

    private ProfileListFragment findProfileListFragment() {
        // Returns the first ProfileListFragment the fragment manager holds, or null if there is
        // none.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileListFragment)
                return (ProfileListFragment) fragment;
        }
        return null;
    }
}
