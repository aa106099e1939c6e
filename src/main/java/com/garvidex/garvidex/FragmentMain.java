package com.garvidex.garvidex;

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
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.a.e;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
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

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.ads.interstitial.InterstitialConfig;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.appnext.appnextsdk.AppnextTrack;
import com.garvidex.garvidex.ClassiDiUtilita.AnalyticsApplication;
import com.garvidex.garvidex.ClassiDiUtilita.ColorUtils;
import com.garvidex.garvidex.Service.NotificListner;
import com.garvidex.garvidex.Service.ServiceHandleEvents;
import com.garvidex.garvidex.Service.ServicePrincipale;
import com.garvidex.garvidex.data.EventUris;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.settings.AppSettings;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class FragmentMain extends android.support.v7.a.ag implements android.support.design.widget.ca {


    TabLayout tabLayout;
    private ViewPager viewPager;
    private Snackbar snackbar;

    DrawerLayout drawerLayout;
    private e drawerToggle;
    private NavigationView navigationView;

    // Salt for the license obfuscator
    private static final byte[] licenseKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    AppnextAPI appnextApi;
    protected ArrayList ads;
    Interstitial interstitial;
    InterstitialConfig interstitialConfig;

    /**
     * Request code passed to requestPermissions for the bundle of startup permissions.
     */
    private final byte permissionRequestCode = 124;
    private Handler handler;
    private com.google.android.a.a.i licenseChecker;
    private com.google.android.a.a.m licenseCallback;
    private Tracker tracker;

    /**
     * Counts back presses on the main screen: the first shows the exit snackbar, the second exits.
     */
    byte backPressCount = 0;
    byte unusedFlag = 0;

    // INTERSTIZIALE
    String appnextPlacementId = "YOUR_APPNEXT_PLACEMENT_ID";
    boolean stopped = false;


    private void showAppnextAd(AppnextAd ad) {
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
        findViewById(R.id.bannerLayout).setOnClickListener(new BannerClickListener(this, ad));
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener positiveListener) {
        android.support.v7.a.af builder = new android.support.v7.a.af(this, R.style.AlertDialog);
        builder.b(text).a("OK", positiveListener).b("Cancel", null);
        Dialog dialog = builder.b();
        dialog.show();
    }

    private void postUiUpdate(boolean show) {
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

            // No permission needs a rationale, so the request is made without explaining it first.
            if (!(permissionsNames.size() > 0)) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), permissionRequestCode);

            } else {
                // Builds the message as the prefix 'A', 'B'. suffix; for example, calendar and SMS
                // give "... 'calendar', 'sms'. ...".
                String message = getString(R.string.string_permessi);
                message += " '" + permissionsNames.get(0);
                for (byte i = 1; i < permissionsNames.size(); i++)
                    message += "', " + permissionsNames.get(i);
                message += "'. " + getString(R.string.string_permessi_2);
                showConfirmDialog(message, new PermissionsOkClickListener(this, permissionsList));
                // The permission request runs straight after the dialog is shown, without waiting
                // for the user to press OK.
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), permissionRequestCode);
            }
        }
    }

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


        // Only one native ad is requested; the listener receives it.
        appnextApi.loadAds(new AppnextAdRequest().setCount(1));
    }


    private void showRateDialog() {
        android.support.v7.a.af builder = new android.support.v7.a.af(this);
        builder.a(false)
                .a(getString(R.string.string_vota_app_title))
                .b(getString(R.string.string_vota_app_message))
                .a(R.string.string_vota_app_bt_ok, new RateAppClickListener(this))
                .b(R.string.string_vota_app_bt_rimanda, new RateLaterClickListener(this))
                .c(R.string.string_vota_app_bt_non_visualizzare, new RateNeverClickListener(this))
                .c();
    }

    final void showHelpDialog() {


        final TextView message = new TextView(this);
        final SpannableString s =
                new SpannableString(this.getText(R.string.string_help_Activity_FAQ));
        Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);

        //Setto il testo della textview in modo da renderlo un link nel caso sia colorato
        message.setTextColor(ColorUtils.getColor(R.color.bianco, this));
        message.setPadding(20, 20, 20, 20);
        message.setTextSize(17.0F);
        message.setText(s);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        android.support.v7.a.af builder = new android.support.v7.a.af(FragmentMain.this, R.style.AlertDialog);
        builder.a(getString(R.string.string_Title_Help));
        builder.c(R.drawable.ic_help_dialog);
        builder.b(message);
        builder.a("Ok", new HelpOkClickListener(this));
        builder.c();
    }

    private void setupNavigation() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (AppEdition.current == tipoAPP.PRO) {
            navigationView.getMenu().findItem(R.id.menu_Main_acquista_pro).setVisible(false);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new MainDrawerToggle(this, this, drawerLayout, R.string.string_drawer_open, R.string.string_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        if (navigationView != null)
            navigationView.setNavigationItemSelectedListener(new NavigationItemListener(this));


    }

    private void handleSilentMode() {
        //Se eravamo nella modalità SILENZIOSA
        AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(
                Context.AUDIO_SERVICE);
        // Ringer mode 2 is AudioManager.RINGER_MODE_NORMAL: the phone is no longer silent, so
        // events already run are reset.
        if (audioManager.getRingerMode() == 2) {

            // Dobbiamo riccaricare e riattivare l'evento precedentemente disattivato
            // Lo faccio per tutti perche in caso il telefono si riavviasse devo
            // impostare l'evento a riesegui.
            Cursor eventi = getContentResolver()
                    .query(EventUris.EVENTS_URI, null, "eseguito='1'", null, null);

            // Se ci sono dei risultati
            if (eventi != null && eventi.getCount() > 0) {
                // Each run event gets eseguito set to 0 so it can fire again, including after a
                // reboot; the service is started once per row, and repeat starts reach the running
                // service.
                while (eventi.moveToNext()) {
                    ContentValues val = new ContentValues();
                    val.put("eseguito", "0");
                    getContentResolver().update(
                            Uri.parse(EventUris.EVENTS_URI + "/"
                                    + eventi.getString(eventi.getColumnIndex("_id"))), val, null, null);

                    startService(new Intent(getApplicationContext(),
                            ServiceHandleEvents.class));
                }

            }
            if (eventi != null)
                eventi.close();
            // Ora che ho disattivato la modalità silenziosa disattivala anche
            // sul file Settings
            if (AppSettings.isSilentModeActive()) {
                AppSettings.setSilentModeActive(false);
            }
        }
    }

    private void setupLicense() {
        if (AppEdition.current == tipoAPP.PRO) {
            handler = new Handler();

            // Try to use more data here. ANDROID_ID is a single point of attack.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // Library calls this when it's done.
            licenseCallback = new MainLicenseCallback(this);

            // Construct the LicenseChecker with a Policy.
            licenseChecker = new com.google.android.a.a.i(this, new com.google.android.a.a.t(this, new com.google.android.a.a.a_2(
                    licenseKey, this.getPackageName(), deviceId)), "YOUR_BASE64_LICENSE_PUBLIC_KEY");

            checkLicense();
        }
    }

    final void checkLicense() {
        // Runs the asynchronous license check; the result arrives in licenseCallback, which may
        // later call this again to retry.
        licenseChecker.a(licenseCallback);
    }

    private void checkCopyOfFree() {
        if (AppEdition.current == tipoAPP.PRO) {
            // Cerco se è installata una lite
            PackageManager pm = getApplicationContext().getPackageManager();
            // Verificherà la presenza della lite
            Boolean installed;
            try {
                // A NameNotFoundException means the free package is not installed.
                pm.getPackageInfo("com.garvidex.garvidex.free", PackageManager.GET_ACTIVITIES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }

            // se trovo una lite installata do informazioni all'utente della
            // possibilità di disinstallare quest'applicazione.
            if (installed) {
                android.support.v7.a.af alertDialog = new android.support.v7.a.af(FragmentMain.this, R.style.AlertDialog);
                alertDialog.a(getString(R.string.string_attenzione));
                alertDialog.c(R.drawable.ic_attenzione);
                alertDialog.b(getString(R.string.string_trovato_copia_free));
                alertDialog.a("Ok", new FreeCopyOkClickListener(this));
                alertDialog.b("Cancel", new FreeCopyCancelClickListener(this));

                alertDialog.c();

            }

        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showAlarmMessage() {
        // ####### DA UTILIZARE SOLO PER API >= 21
        // ####### LOLLIPOP < 5.1

        View messageView;

        // If the layout cannot be inflated, no message is shown and nothing else happens.
        try {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            messageView = inflater.inflate(R.layout.inflate_messaggio_sveglia, null, false);
            ((TextView) messageView.findViewById(R.id.infl_inter_messaggio)).setText(getString(R.string.string_infl_sveglia_textbox));
        } catch (Exception e) {
            return;
        }

        android.support.v7.a.af builder = new android.support.v7.a.af(FragmentMain.this, R.style.AlertDialog);
        builder.b(messageView);
        builder.a(true);
        builder.a(getString(R.string.string_importante));
        builder.a("Ok", new AlarmMessageOkClickListener(this, messageView));
        builder.c();
    }

    @Override
    public void a(android.support.design.widget.cf tab) {
        // The tab position maps directly to the pager page, so tab order must match the adapter's
        // page order.
        viewPager.setCurrentItem(tab.c());

        // Analytics tracker
        tracker.setScreenName("Fragment: " + tab.d());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void b(android.support.design.widget.cf tab) {

    }

    @Override
    public void c(android.support.design.widget.cf tab) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.a(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_main);

        AppSettings.init(getApplicationContext());


        // Controllo se l'utente ha abilitato i permessi per accedere alle
        // notifiche.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the notification-listener permission is needed; the dialog is
            // cancelable, so the user may skip it.
            if (!NotificListner.isListening()) {
                new android.support.v7.a.af(this).a(true).a(getString(R.string.string_attenzione))
                        .b(getString(R.string.string_interruzioni))
                        .a(R.string.string_abilitare, new NotificationAccessClickListener(this)).c();
            }
        }

        setupLicense();

        // Suggerimento di valutare l'applicazione
        if (!AppSettings.isRateDialogDisabled()) {
            // Aggiorna il momento in cui è stata creata la main activity solo
            // se è la prima volta che viene awiato
            if (AppSettings.isFirstRun())
                AppSettings.setFirstLaunchTime(System.currentTimeMillis());

            // Altrimenti controlla se devo mostrare il messaggio di vota
            // l'applicazioni
            else if ((AppSettings.getFirstLaunchTime() + 604800000L) <= System.currentTimeMillis())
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

        setupNavigation();

        // Messaggio importate x API 21-22
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= 22)
            if (AppSettings.isAlarmMessageEnabled())
                showAlarmMessage();

        // Mostra help alla prima esecuzione
        if (AppSettings.isFirstRun()) {
            AppSettings.setFirstRun(false); // Non mostrarlo mai più
            showHelpDialog();
        }


        // INTERSTITIAL APPNEXT
        stopped = false;

        if (AppEdition.current == tipoAPP.FREE)
            setupAppnext();


        // Toolbar + tab
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be set as the action bar before c() is used below.
        a(toolbar);

        if (c() != null) {
            c().a(true);
            c().b(true);
        }

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        MainPagerAdapter adapter = new MainPagerAdapter(this, getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // Keeps the tab selection in step when the user swipes between pages.
        viewPager.a(new android.support.design.widget.cg(tabLayout));

        // Aggiungo i tablayout all'activity
        tabLayout.a(tabLayout.a().a(getString(R.string.string_tab_lista_eventi)));
        tabLayout.a(tabLayout.a().a(getString(R.string.string_tab_eccezioni)));
        tabLayout.a(tabLayout.a().a(getString(R.string.string_tab_gest_calendario)));

        // Needs three tabs in the same order as the pager pages.
        tabLayout.setOnTabSelectedListener(this);

        // Analytics tracker
        tracker = ((AnalyticsApplication) getApplication()).getTracker();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 1 shows the retry variant; any other id offers to buy.
        boolean retry = id == 1;
        return new android.support.v7.a.af(this).a(R.string.unlicensed_dialog_title).b(retry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body).a(false)
                .a(retry ? R.string.retry_button : R.string.buy_button, new UnlicensedPositiveClickListener(this, retry))
                .b(R.string.quit_button, new QuitClickListener(this)).b();
    }

    @Override
    protected void onDestroy() {

        if (appnextApi != null)
            appnextApi.finish();

        if (licenseChecker != null)
            licenseChecker.a();

        // Mostra interstitial appnext
        if (AppEdition.current == tipoAPP.FREE) {
            // In the free edition interstitial is set in onCreate, so it is not null here.
            if (interstitial.isAdLoaded())
                interstitial.showAd();
        }

        super.onDestroy();
        // The main service is restarted when the screen closes so background handling continues.
        startService(new Intent(getApplicationContext(), ServicePrincipale.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (drawerLayout.j(navigationView))
                    drawerLayout.b();
                else
                    drawerLayout.h(navigationView);
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (snackbar != null && snackbar.c())
                    snackbar.b();
                else if (drawerLayout.j(navigationView))
                    drawerLayout.b();
                else {
                    // The second back press is passed to the superclass, which exits; the count
                    // then resets.
                    if (backPressCount >= 1) {
                        backPressCount = 0;
                        return super.onKeyDown(keyCode, event);
                    } else {
                        Snackbar exitSnackbar = Snackbar.a(drawerLayout.getRootView(), getString(R.string.string_main_uscita), Snackbar.LENGTH_LONG)
                                .a("Action", null);
                        exitSnackbar.a(new ExitSnackbarCallback(this));
                        exitSnackbar.a();
                        // The exit snackbar callback is expected to reset the counter when the
                        // snackbar is dismissed.
                        backPressCount++;
                    }
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // Back presses consumed by the snackbar or drawer return false instead of true.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.a(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.a();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        drawerLayout.j(navigationView);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Only the free edition restarts the main service on resume; both editions restart it on
        // destroy.
        if (AppEdition.current == tipoAPP.FREE)
            startService(new Intent(getApplicationContext(), ServicePrincipale.class));

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }


}
