/*
 * Settings screen built from preference XML: the root screen's category entries each open a new
 * instance of this fragment for another XML resource, passed through the "category" argument.
 * onCreate inflates that resource and links dependent switches: A1278 enables A06, A03 and A04,
 * and A03 enables A04. In the limited free version it also unchecks and marks the pro switches,
 * and onStart registers the shared-preference listener and attaches click listeners to those
 * switches. onPreferenceTreeClick dispatches clicks by preference key to category navigation, the
 * ringtone picker, permission requests, confirmation dialogs and backup or restore. A static weak
 * reference records the category fragment most recently opened, readable through getInstance.
 */
package com.garvidex.garvidex.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garvidex.garvidex.activity.ActivitySettings;
import com.garvidex.garvidex.activity.ActivityWhiteListAvvioRapido;
import com.garvidex.garvidex.activity.BaseActivity;
import com.garvidex.garvidex.customView.AuthorizationDialog;
import com.garvidex.garvidex.customView.CustomSwitchPreferEmergencyCalls;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.AudioPlayer;
import com.garvidex.garvidex.utility.DatabaseBackupHelper;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.TextFormatter;
import com.pavelsikun.seekbarpreference.SeekBarPreferenceCompat;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsPreferenceFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {


    public static final String TAG = "Garvidex: " + SettingsPreferenceFragment.class.getSimpleName();
    /**
     * Weak, so this static field does not keep a fragment alive after it leaves the back stack; it
     * is only assigned when onPreferenceTreeClick opens a category.
     */
    private static WeakReference<SettingsPreferenceFragment> instance;
    /**
     * Cast from getActivity in onCreatePreferences, so the host must be an ActivitySettings; used
     * as the context for the backup and restore dialogs.
     */
    private ActivitySettings activity;

    /**
     * Returns null both before any category has been opened and after the referenced fragment has
     * been garbage-collected, so callers must check the result.
     */
    public static SettingsPreferenceFragment getInstance() {
        return instance != null ? instance.get() : null;
    }

    /**
     * Runs from onStart only in the limited free version; setProClickListener's null check skips
     * keys missing from the currently loaded XML.
     */
    private void addProFeatureListeners() {
        setProClickListener("X50");
        setProClickListener("K010");
        setProClickListener("Q01");
        setProClickListener("WE52");
        setProClickListener("A19");
        setProClickListener("A21");
    }

    /**
     * Each key has its own try block, so a key absent from the loaded XML (findPreference returns
     * null and the call throws) or of another type only skips that key, and the remaining ones are
     * still unchecked and marked.
     */
    private void disableProPreferences() {

        try {
            ((SwitchPreferenceCompat) findPreference("X50")).setChecked(false);
            markAsPro("X50");
        } catch (Exception e) {
            //Non fare nulla
        }

        try {
            ((SwitchPreferenceCompat) findPreference("K010")).setChecked(false);
            markAsPro("K010");
        } catch (Exception e) {
            //Non fare nulla
        }

        try {
            ((SwitchPreferenceCompat) findPreference("Q01")).setChecked(false);
            markAsPro("Q01");
        } catch (Exception e) {
            //Non fare nulla
        }

        try {
            ((SwitchPreferenceCompat) findPreference("WE52")).setChecked(false);
            markAsPro("WE52");
        } catch (Exception e) {
            //Non fare nulla
        }

        try {
            ((SwitchPreferenceCompat) findPreference("A19")).setChecked(false);
            markAsPro("A19");
        } catch (Exception e) {
            //Non fare nulla
        }

        try {
            ((SwitchPreferenceCompat) findPreference("A21")).setChecked(false);
            markAsPro("A21");
        } catch (Exception e) {
            //Non fare nulla
        }
    }

    /**
     * Shows the premium-info dialog, forces the switch back off and returns false; newValue is not
     * read.
     */
    private boolean showProWarning(SwitchPreferenceCompat preference, Preference newValue) {

        //mostra una finestra di warning
        NotificationHelper.showPremiumInfoDialog(
                getContext(),
                getContext().getString(R.string.string_attenzione),
                getContext().getString(R.string.string_dialog_freeVersion_summary),
                AppUtils.getDrawableCompat(R.drawable.ic_attenzione, getContext()));

        preference.setChecked(false); //disabilita lo switch

        return false;

    }

    /**
     * Static bridge to the private, synchronized playRingtonePreview for code outside this class
     * that holds a fragment reference.
     */
    public static void playRingtonePreviewFor(SettingsPreferenceFragment settingsFragment, int value) {
        settingsFragment.playRingtonePreview(value);
    }

    /**
     * Uses request code 1957, then clears option Fr89, which onPreferenceTreeClick reads when
     * deciding whether to show the external-storage authorization dialog for Z01.
     */
    private void requestStoragePermission() {
        PermissionUtils.requestStoragePermission(getActivity(), 1957);
        AppPreferences.setOptionFr89(getActivity(), false);
    }

    // Pulsante positivo del dialog di avviso: chiude il dialog
    static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    // Pulsante negativo del dialog di avviso: riattiva lo switch e le opzioni che ne dipendono
    static void recheckPreference(Preference preference, DialogInterface dialog, int which) {
        ((SwitchPreferenceCompat) preference).setChecked(true);
        // The preference's own manager is used because this static method has no fragment to call
        // findPreference on; A04 follows A03's current state, as in onCreate.
        PreferenceManager manager = preference.getPreferenceManager();
        manager.findPreference("A06").setEnabled(true);
        manager.findPreference("A03").setEnabled(true);
        manager.findPreference("A04").setEnabled(((SwitchPreferenceCompat) manager.findPreference("A03")).isChecked());
    }

    /**
     * The XML resource id goes into the arguments under "category"; onCreate falls back to
     * R.xml.settings when that key is missing.
     */
    public static SettingsPreferenceFragment newInstance(int res) {

        SettingsPreferenceFragment frag = new SettingsPreferenceFragment();
        Bundle b = new Bundle();
        b.putInt("category", res);
        frag.setArguments(b);
        return frag;

    }

    /**
     * The argument is a preference key; a key not present in the loaded XML gets no listener.
     */
    private void setProClickListener(final String profileId) {
        final SwitchPreferenceCompat preference = (SwitchPreferenceCompat) findPreference(profileId);
        if (preference != null) {

            preference.setOnPreferenceClickListener(new PreferenceChangeListener(this, preference));

        }

    }

    /**
     * Appends " (PRO)" to the current title and colors from "(" through ")"; a title "Foo" becomes
     * "Foo (PRO)" with a span from 4 to 9. indexOf finds the first parenthesis in the whole title,
     * so a title that already has parentheses gets a different span.
     */
    private void markAsPro(String keyPref) { //Evidenzia come PRO la Preference

        String titleString = findPreference(keyPref).getTitle() + " (PRO)";
        Spannable s = new SpannableString(titleString);

        s.setSpan(
                new ForegroundColorSpan(AppUtils.getColorCompat(R.color.colore_floating_Button, getContext())),
                titleString.indexOf("("),
                titleString.indexOf(")") + 1,

                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        (findPreference(keyPref)).setTitle(s);

    }

    /**
     * Hides the SMS-options category before the adapter is built, so it never appears in the list.
     */
    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        hideUnusedPrefs(preferenceScreen);
        return super.onCreateAdapter(preferenceScreen);
    }

    /**
     * Converts volume as a percentage to a 0 to 1 gain, so 40 gives 0.4F. When no preview is
     * playing it saves the alarm stream volume into slot Z33 and starts a 3-second preview; while
     * one is playing, it only changes that preview's volume. The method is synchronized, so the
     * check and set of the static flag run one at a time for calls on the same fragment.
     */
    private synchronized void playRingtonePreview(int volume) {

        float level;
        if (volume == 0)
            level = 0.0F;
        else
            level = volume / 100.0F;

        final AudioPlayer audioPlayer = AudioPlayer.getInstance(this.getContext());
        Uri suoneria_notifica;
        // If reading or parsing the stored URI throws, no preview is played and the flag is left
        // untouched.
        try {
            suoneria_notifica = Uri.parse(AppPreferences.getRingtoneUri(this.getContext()));
        } catch (Exception e) {
            return;
        }

        // AudioPlayer.playing is shared static state, set here and cleared by the timer thread
        // after stopping playback.
        if (!AudioPlayer.playing) {

            AudioPlayer.playing = true; //Lo metto prima del settaggio del volume

            //Salva il valore del volume del canale riproduzione file (canale alarm)
            AppPreferences.setSlotZ33(((AudioManager) (getContext().getSystemService(Context.AUDIO_SERVICE)))
                    .getStreamVolume(AudioManager.STREAM_ALARM), getContext());

            audioPlayer.play(suoneria_notifica, false, level, false, false);
            // A new Timer is made for each preview; its task stops playback after 3000 ms and
            // clears the flag, so the next call starts a fresh preview instead of adjusting the
            // volume.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    audioPlayer.stop();

                    AudioPlayer.playing = false;
                }

            }, 3000);

        } else {
            audioPlayer.setVolume(level);
        }
    }

    /**
     * Does nothing when the loaded XML has no Z01, as on any screen that does not declare it.
     */
    public void setZ01Checked(boolean checked) {
        SwitchPreferenceCompat preferenceZ01 = (SwitchPreferenceCompat) findPreference("Z01");
        if (preferenceZ01 != null) {
            preferenceZ01.setChecked(checked);
        }
    }

    /**
     * Does nothing when the loaded XML has no Q01.
     */
    public void setQ01Checked(boolean checked) {
        SwitchPreferenceCompat preferenceQ01 = (SwitchPreferenceCompat) findPreference("Q01");
        if (preferenceQ01 != null) {
            preferenceQ01.setChecked(checked);
        }
    }

    /**
     * X50 is cast to the custom emergency-calls switch, the same type onCreate registers this
     * fragment on as change listener.
     */
    public void setX50Checked(boolean checked) {
        CustomSwitchPreferEmergencyCalls preferenceX50 =
                (CustomSwitchPreferEmergencyCalls) findPreference("X50");
        if (preferenceX50 != null) {
            preferenceX50.setChecked(checked);
        }
    }

    /**
     * Public wrapper so callers outside the class can repeat the storage-permission request; it
     * also clears Fr89.
     */
    public void reRequestPermissions() {
        requestStoragePermission();
    }

    /**
     * Asked by the emergency-calls switch when it is turned on: requests the phone and contacts
     * permissions its check needs, true when they are already granted.
     */
    public boolean areRequirementsMet() {
        return PermissionUtils.requestPhoneAndContactsPermissions((BaseActivity) getActivity());
    }

    /**
     * Always returns false, after the premium dialog is shown and the switch is reset.
     */
    public boolean onProPreferenceChanged(SwitchPreferenceCompat preference, Preference newValue) {
        return showProWarning(preference, newValue);
    }

    /**
     * Checks the key in sequence. Category keys open a sub-screen, and A20-BIS opens the ringtone
     * picker and returns true at once. Several switches are checked against permissions and return
     * false with the switch reset when these are refused. Every other path ends in super. A null
     * key becomes "" so the switch statement and equals calls never see null.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        SettingsPreferenceFragment f;
        int res = 0;
        String key = "";

        if (preference.getKey() != null)
            key = preference.getKey();

        // Each category key maps to one XML resource; res stays 0 for any other key, which skips
        // navigation.
        switch (key) {
            case "pref_key_category_notifiche":
                res = R.xml.settings_notifiche;
                break;
            case "pref_key_category_generale":
                res = R.xml.settings_ricezione_chiamate;
                break;
            case "pref_key_category_suoneria":
                res = R.xml.settings_suoneria;
                break;
            case "pref_key_category_backup":
                res = R.xml.settings_backup;
                break;
            case "pref_key_category_localizzazione":
                res = R.xml.settings_localizzazione;
                break;
            case "pref_key_category_widget":
                res = R.xml.settings_widget;
                break;
        }

        // A new fragment is created on every category click and becomes the weak instance before
        // the transaction commits; adding it to the back stack lets Back return to the parent
        // list.
        if (res != 0) {
            f = newInstance(res);
            instance = new WeakReference<>(f);
            if (!f.isAdded()) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.content_frame, f, "settings_categ_fragm_tag");
                fragmentTransaction.commit();
            }
        }

        // A20-BIS is handled in full here and returns true without reaching super or any later key
        // check.
        if (key.equals("A20-BIS")) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_RINGTONE_URI);

            // Request code 1 below is matched in onActivityResult, which stores the picked URI.
            String existingValue = AppPreferences.getRingtoneUri(getContext());
            if (existingValue != null) {
                if (existingValue.length() == 0) {
                    // Select "Silent"
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingValue));
                }
            } else {
                // No ringtone has been selected, set to the default
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_RINGTONE_URI);
            }
            startActivityForResult(intent, 1);
            return true;
        }

        // isChecked already holds the toggled state here. Off disables A06, A03 and A04; on
        // enables the first two, and A04 only if A03 is checked.
        if (key.equals("A1278")) {
            if (((SwitchPreferenceCompat) preference).isChecked()) {
                findPreference("A06").setEnabled(true);
                findPreference("A03").setEnabled(true);
                findPreference("A04").setEnabled(((SwitchPreferenceCompat) findPreference("A03")).isChecked());
            } else {
                findPreference("A06").setEnabled(false);
                findPreference("A03").setEnabled(false);
                findPreference("A04").setEnabled(false);
            }
        }

        if (key.equals("A03")) { //Dipende dall'opzione A1278
            findPreference("A04").setEnabled(((SwitchPreferenceCompat) preference).isChecked());
        }

        // On Marshmallow and later, turning Z01 on first requests phone and contacts permissions.
        // When these are granted, the storage authorization dialog appears if Fr89 is set or the
        // system would show a rationale for READ_EXTERNAL_STORAGE. When they are not granted, the
        // switch is reset and false is returned, skipping super.
        if (key.equals("Z01")) {

            if (AppUtils.isMarshmallowOrLater() && ((SwitchPreferenceCompat) preference).isChecked()) {

                if (PermissionUtils.requestPhoneAndContactsPermissions(((BaseActivity) getActivity()))) {

                    if (AppPreferences.isOptionFr89(getActivity())
                            || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {

                        new AuthorizationDialog(getActivity(), R.string.string_autorizzazioni_external_data,
                                "DIALOG_EX_STORAGE_PERMISSION", null, new PrefsExecuteCallback(this), null).show();

                    }

                } else {
                    ((SwitchPreferenceCompat) findPreference(key)).setChecked(false);
                    return false;
                }
            }

        }

        // A486 needs the same phone and contacts permissions, but only on Marshmallow and later
        // and only when turned on.
        if (key.equals("A486") && AppUtils.isMarshmallowOrLater()) {
            if (((SwitchPreferenceCompat) preference).isChecked()) {
                if (!PermissionUtils.requestPhoneAndContactsPermissions(((BaseActivity) getActivity()))) {
                    ((SwitchPreferenceCompat) findPreference(key)).setChecked(false);
                    return false;
                }
            }
        }

        // Opening the whitelist activity does not return early, so the click still reaches super.
        if (key.equals("X86")) {
            startActivity(new Intent(getActivity(), ActivityWhiteListAvvioRapido.class));
        }

        // On a restricted device the click on Q01 is rejected outright and the switch reset. On
        // Marshmallow and later, turning Q01 on needs contacts permission, or the switch is reset.
        if (key.equals("Q01")) {

            if (AppUtils.isOnePlus()) {
                ((SwitchPreferenceCompat) findPreference(key)).setChecked(false);
                return false;
            }

            if (AppUtils.isMarshmallowOrLater()) {
                if (((SwitchPreferenceCompat) preference).isChecked()) {
                    if (!PermissionUtils.requestContactsPermission(getActivity())) {
                        ((SwitchPreferenceCompat) findPreference(key)).setChecked(false);
                        return false;
                    }
                }
            }

        }

        // Shown only when the click turned A1278 off, after the earlier A1278 block has already
        // disabled A06, A03 and A04.
        if (key.equals("A1278")) {
            if (!((SwitchPreferenceCompat) preference).isChecked()) {

                TextView textView = new TextView(getContext());
                textView.setTextColor(AppUtils.getColorCompat(R.color.bianco, getContext()));
                textView.setPadding(20, 20, 20, 20);
                textView.setTextSize(17f);
                textView.setText(TextFormatter.formatHtml(getText(R.string.string_avviso_notif_servizio)));


                new AlertDialog.Builder(this.getContext(), R.style.AlertDialog).setTitle(TextFormatter.formatHtml(getString(R.string.string_app_name)))
                        .setIcon(R.drawable.ic_attenzione)
                        .setView(textView)
                        .setPositiveButton("Ok", SingletonOverrideDialogListener.INSTANCE)
                        .setNegativeButton(getString(R.string.string_btAnnulla), new PreferenceDialogListener(preference))
                        .show();
            }
        }

        if (key.equals("BK01")) {//Backup
            new DatabaseBackupHelper(activity).showBackupDialog();
        }

        if (key.equals("BK02")) {//Restore
            new DatabaseBackupHelper(activity).showRestoreDialog();
        }
        // Reached by every key except A20-BIS and the refused permission cases, including after
        // category navigation.
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * The try is needed because the category exists only on some screens; elsewhere findPreference
     * returns null and the setVisible call throws.
     */
    private void hideUnusedPrefs(PreferenceScreen preferenceScreen) {

        try {
            preferenceScreen.findPreference("pref_key_category_opz_invio_sms").setVisible(false);
        } catch (Exception e) {
            //Non fare nulla
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the ringtone picker (request code 1) with data is handled here. A cancelled picker
        // returns no data and falls through to super, and a null picked URI leaves the stored
        // value unchanged.
        if (requestCode == 1 && data != null) {
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (ringtone != null) {
                AppPreferences.setRingtoneUri(ringtone.toString(), this.getContext());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Order matters: super.onCreate runs onCreatePreferences, which stores activity, and
     * preferences must be added before any findPreference call below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();

        setHasOptionsMenu(true);

        //Impostazione preferenze
        addPreferencesFromResource(args.getInt("category", R.xml.settings));

        // Disabilita preferenza B02 per Android < 5
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SwitchPreferenceCompat lpPrefActAutomaticaBluetooth =
                    (SwitchPreferenceCompat) findPreference("B02");
            if (lpPrefActAutomaticaBluetooth != null) {
                lpPrefActAutomaticaBluetooth.setEnabled(false);
                lpPrefActAutomaticaBluetooth.setVisible(false);
            }
        }

        // Applies the same dependency rule as onPreferenceTreeClick, but from the persisted value;
        // screens without A1278 skip both branches.
        SwitchPreferenceCompat A1278Pref = (SwitchPreferenceCompat) findPreference("A1278");
        if (A1278Pref != null && A1278Pref.isChecked()) { //abilitato
            findPreference("A06").setEnabled(true);
            findPreference("A03").setEnabled(true);
            findPreference("A04").setEnabled(((SwitchPreferenceCompat) findPreference("A03")).isChecked());
        } else if (A1278Pref != null) {
            findPreference("A06").setEnabled(false);
            findPreference("A03").setEnabled(false);
            findPreference("A04").setEnabled(false);
        }

        //Listener Preferenza X50
        CustomSwitchPreferEmergencyCalls preferenceX50 =
                (CustomSwitchPreferEmergencyCalls) findPreference("X50");
        if (preferenceX50 != null) {
            preferenceX50.setChangeListener(this);
        }


        // In the limited free version the pro switches are unchecked and titled. Otherwise J04 is
        // hidden, and on screens without J04 the NullPointerException is swallowed.
        if (AppUtils.isFreeVersionLimited(getContext())) {
            disableProPreferences();
        } else {
            //Se pagata, nascondo l'opzione J04
            try {
                (findPreference("J04")).setVisible(false);
            } catch (NullPointerException e) {
                //Non fare nulla
            }
        }

        SeekBarPreferenceCompat displayPreferenceW763 = (SeekBarPreferenceCompat) findPreference("W763");

        if (displayPreferenceW763 != null) {
            displayPreferenceW763.setOnValueChangedListener(new SeekBarProgressListener(this));
        }

    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Pro click listeners are attached here, after onCreate has marked the switches, and again at
     * every start; each call replaces the previous listener on that switch.
     */
    @Override
    public void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);

        if (AppUtils.isFreeVersionLimited(getContext())) {
            addProFeatureListeners();
        }

    }

    /**
     * Only stores the host activity. Preferences are loaded in onCreate from the "category"
     * argument, not from rootKey.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        activity = (ActivitySettings) getActivity();
    }

}
