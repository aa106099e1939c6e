/*
 * Works out which runtime permissions an activity still lacks and asks the system for them. Each
 * request method gathers the ungranted permissions into a list and returns true when the list is
 * empty. Otherwise it reads and clears a one-time flag and hands the list to
 * requestPermissionsWithExplanation, which may show a combined explanation dialog and then calls
 * ActivityCompat.requestPermissions. The flag is stored either in the default SharedPreferences
 * under the request code or in an AppPreferences option. Results come back to the activity under
 * the same request code, where isPermissionGranted can read them. Two DialogFragments cover the
 * location rationale and a location denial, and either can finish the host activity when
 * dismissed.
 */
package com.garvidex.garvidex.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.garvidex.garvidex.activity.BaseActivity;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.g.SnackBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility that verify permissions.
 *
 */
public abstract class PermissionUtils {

    /**
     * Request codes given to ActivityCompat.requestPermissions. The system returns them to the
     * activity's permission-result callback so the caller can tell which request finished.
     */
    public static final int REQUEST_TELEPHONY_PERMISSIONS_MAIN = 1948;

    public static final int REQUEST_CONTACTS_PERMISSION_MAIN = 1951;

    public static final int REQUEST_CONTACTS_PERMISSION_EDIT_FRAGMENT = 1952;


    /**
     * Request phone permissions that are not granted yet. Only the first request for a
     * given request code skips the explanation dialog.
     *
     * @param activity    Activity used.
     * @param requestCode integer identifies to permissions request
     * @return true if all the permissions are already granted
     */
    public static boolean requestPhonePermissions(final Activity activity, final int requestCode) {
        // Collects the three telephony permissions that are still missing, in a fixed order:
        // READ_PHONE_STATE, CALL_PHONE, then ANSWER_PHONE_CALLS.
        List<String> permessi = new ArrayList<>();
        // Verifica se i permessi sono tutti stati garantiti
        if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.READ_PHONE_STATE);
        if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.CALL_PHONE);
        // ANSWER_PHONE_CALLS was added in Android 8.0, so it is only checked when
        // AppUtils.isOreoOrLater reports true.
        if (AppUtils.isOreoOrLater()) {
            if (activity.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED && !permessi.contains(Manifest.permission.ANSWER_PHONE_CALLS))
                permessi.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }

        if (!permessi.isEmpty()) {
            // The flag key is the request code as text, so code 1948 uses key "1948". A missing
            // key reads as true, which means the first call sees true and at once stores false for
            // every later call.
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String requestCodeString = String.valueOf(requestCode);
            boolean shouldShowRequest;
            if (mPrefs.getBoolean(requestCodeString, true)) {
                shouldShowRequest = true;
                mPrefs.edit().putBoolean(requestCodeString, false).apply();
            } else {
                shouldShowRequest = false;
            }
            // The flag goes in as skipExplanation, so the first request for a code skips the
            // explanation dialog and later ones may show it.
            requestPermissionsWithExplanation(activity, permessi.toArray(new String[0]), shouldShowRequest, requestCode);
            // False means a request was started, not that permission was refused. The real answer
            // arrives later in the activity's permission-result callback.
            return false;
        } else return true;


    }

    /**
     * Asks for the same telephony set as requestPhonePermissions, but the code is fixed at
     * REQUEST_TELEPHONY_PERMISSIONS_MAIN and the first-request flag lives in AppPreferences option
     * A8126 rather than a key built from the code.
     */
    public static boolean requestPhonePermissionsForMain(final BaseActivity activity) {
        List<String> permessi = new ArrayList<>();
        final int requestCode = REQUEST_TELEPHONY_PERMISSIONS_MAIN;
        // Verifica se i permessi sono tutti stati garantiti
        if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.READ_PHONE_STATE);
        if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.CALL_PHONE);
        if (AppUtils.isOreoOrLater()) {
            if (activity.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED && !permessi.contains(Manifest.permission.ANSWER_PHONE_CALLS))
                permessi.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }
        // On Marshmallow and later, when BaseActivity.isPermissionFlowEnabled returns false, the
        // method returns false without requesting anything. Callers therefore cannot take false to
        // mean a request is pending.
        if (AppUtils.isMarshmallowOrLater() && !BaseActivity.isPermissionFlowEnabled(activity))
            return false;

        if (!permessi.isEmpty()) {
            boolean shouldShowRequest;
            // Reading the option and clearing it together means only the first call after the
            // option was set passes true, so only that request skips the explanation.
            if (AppPreferences.isOptionA8126(activity)) {
                shouldShowRequest = true;
                AppPreferences.setOptionA8126(false, activity);
            } else {
                shouldShowRequest = false;
            }
            requestPermissionsWithExplanation(activity, permessi.toArray(new String[0]), shouldShowRequest, requestCode);
            return false;
        } else return true;
    }

    /**
     * Asks only for READ_CONTACTS, always with REQUEST_CONTACTS_PERMISSION_EDIT_FRAGMENT and
     * option A8636. Unlike requestContactsPermissions, it never checks isPermissionFlowEnabled.
     */
    public static boolean requestContactsPermission(Activity activity) {
        int contactsPermission = activity.checkSelfPermission(Manifest.permission.READ_CONTACTS);
        if (contactsPermission != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.READ_CONTACTS};
            boolean shouldShowRequest;
            if (AppPreferences.isOptionA8636(activity)) {
                shouldShowRequest = true;
                AppPreferences.setOptionA8636(false, activity);
            } else {
                shouldShowRequest = false;
            }
            requestPermissionsWithExplanation(activity, permissions, shouldShowRequest, REQUEST_CONTACTS_PERMISSION_EDIT_FRAGMENT);
            return false;
        } else return true;
    }

    /**
     * Telephony permissions plus READ_CONTACTS under REQUEST_CONTACTS_PERMISSION_MAIN.
     * READ_CONTACTS is appended last and only after the flow check has passed.
     */
    public static boolean requestPhoneAndContactsPermissions(final BaseActivity activity) {
        List<String> permessi = new ArrayList<>();
        final int requestCode = REQUEST_CONTACTS_PERMISSION_MAIN;
        if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.READ_PHONE_STATE);
        if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.CALL_PHONE);
        if (AppUtils.isOreoOrLater()) {
            if (activity.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED && !permessi.contains(Manifest.permission.ANSWER_PHONE_CALLS))
                permessi.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }
        if (AppUtils.isMarshmallowOrLater() && !BaseActivity.isPermissionFlowEnabled(activity))
            return false;

        if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.READ_CONTACTS);
        if (!permessi.isEmpty()) {
            boolean shouldShowRequest;
            // Option A4141 is also read and cleared by the calendar, SMS and location requests.
            // Whichever of those four runs first uses up the one skipped explanation for all of
            // them.
            if (AppPreferences.isOptionA4141(activity)) {
                shouldShowRequest = true;
                AppPreferences.setOptionA4141(false, activity);
            } else {
                shouldShowRequest = false;
            }
            requestPermissionsWithExplanation(activity, permessi.toArray(new String[0]), shouldShowRequest, requestCode);
            return false;
        } else return true;
    }

    /**
     * The flow check comes before the permission check here, so when the flow is disabled this
     * returns false even if READ_CONTACTS is already granted.
     */
    public static boolean requestContactsPermissions(final Activity activity, final int requestCode) {
        List<String> permessi = new ArrayList<>();
        if (AppUtils.isMarshmallowOrLater() && !BaseActivity.isPermissionFlowEnabled(activity))
            return false;

        if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.READ_CONTACTS);
        if (!permessi.isEmpty()) {
            // The key depends only on the request code. If this method is called with the same
            // code as requestPhonePermissions, requestStoragePermission or
            // requestPhoneAndContactsPermissionsWithCode, they all share one first-request flag.
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String requestCodeString = String.valueOf(requestCode);
            boolean shouldShowRequest;
            if (mPrefs.getBoolean(requestCodeString, true)) {
                shouldShowRequest = true;
                mPrefs.edit().putBoolean(requestCodeString, false).apply();
            } else {
                shouldShowRequest = false;
            }
            requestPermissionsWithExplanation(activity, permessi.toArray(new String[0]), shouldShowRequest, requestCode);
            return false;
        }
        return true;
    }

    /**
     * READ_CALENDAR and WRITE_CALENDAR are checked separately, so only the one still missing is
     * requested. Both map to a single calendar message in the explanation.
     */
    public static boolean requestCalendarPermissions(Activity activity, int requestCode) {
        List<String> permessi = new ArrayList<>();
        if (activity.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.READ_CALENDAR);
        if (activity.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.WRITE_CALENDAR);
        if (!permessi.isEmpty()) {
            boolean shouldShowRequest;

            if (AppPreferences.isOptionA4141(activity)) {
                shouldShowRequest = true;
                AppPreferences.setOptionA4141(false, activity);
            } else {
                shouldShowRequest = false;
            }
            requestPermissionsWithExplanation(activity, permessi.toArray(new String[0]), shouldShowRequest, requestCode);

            return false;
        }
        return true;
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE alone and keeps its flag under the caller's request code. The
     * explanation builder has no message for this permission, so the request is never preceded by
     * a dialog.
     */
    public static boolean requestStoragePermission(Activity activity, int requestCode) {
        int storage = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (storage != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String requestCodeString = String.valueOf(requestCode);
            boolean shouldShowRequest;
            if (mPrefs.getBoolean(requestCodeString, true)) {
                shouldShowRequest = true;
                mPrefs.edit().putBoolean(requestCodeString, false).apply();
            } else {
                shouldShowRequest = false;
            }
            requestPermissionsWithExplanation(activity, permissions, shouldShowRequest, requestCode);
            return false;
        } else return true;
    }

    @SuppressWarnings("SameParameterValue")
    public static boolean requestSmsPermissions(BaseActivity activity, int requestCode) {
        List<String> permissionsToAsk = new ArrayList<>();

        // This runs before any SMS check, so a disabled flow makes the method return false even
        // when SEND_SMS and RECEIVE_SMS are both granted.
        if (AppUtils.isMarshmallowOrLater() && !BaseActivity.isPermissionFlowEnabled(activity))
            return false;

        if (activity.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
            permissionsToAsk.add(Manifest.permission.SEND_SMS);

        if (activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
            permissionsToAsk.add(Manifest.permission.RECEIVE_SMS);

        if (!permissionsToAsk.isEmpty()) {
            boolean shouldShowRequest;

            if (AppPreferences.isOptionA4141(activity)) {
                shouldShowRequest = true;
                AppPreferences.setOptionA4141(false, activity);
            } else {
                shouldShowRequest = false;
            }
            requestPermissionsWithExplanation(activity, permissionsToAsk.toArray(new String[0]),
                    shouldShowRequest, requestCode);
            return false;
        }
        return true;
    }

    /**
     * Fine location is always checked, and background location is added on top where it exists.
     * Neither path checks isPermissionFlowEnabled.
     */
    public static boolean requestLocationPermissions(Activity activity, int requestCode) {
        List<String> permissionsToAsk = new ArrayList<>();

        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissionsToAsk.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // ACCESS_BACKGROUND_LOCATION was introduced in Android 10, so it is only considered when
        // AppUtils.isQOrLater reports true. It gets no explanation message of its own.
        if (AppUtils.isQOrLater()) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                permissionsToAsk.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        if (!permissionsToAsk.isEmpty()) {
            boolean shouldShowRequest;

            if (AppPreferences.isOptionA4141(activity)) {
                shouldShowRequest = true;
                AppPreferences.setOptionA4141(false, activity);
            } else {
                shouldShowRequest = false;
            }
            requestPermissionsWithExplanation(activity, permissionsToAsk.toArray(new String[0]),
                    shouldShowRequest, requestCode);
            return false;
        }
        return true;
    }

    @SuppressWarnings({"SameParameterValue", "BooleanMethodIsAlwaysInverted"})
    public static boolean requestPhoneAndContactsPermissionsWithCode(final BaseActivity activity, final int requestCode) {
        List<String> permessi = new ArrayList<>();
        // Verifica se i permessi sono tutti stati garantiti
        if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.READ_PHONE_STATE);
        if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.CALL_PHONE);
        if (AppUtils.isOreoOrLater()) {
            if (activity.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED && !permessi.contains(Manifest.permission.ANSWER_PHONE_CALLS))
                permessi.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }
        if (AppUtils.isMarshmallowOrLater() && !BaseActivity.isPermissionFlowEnabled(activity))
            return false;

        if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            permessi.add(Manifest.permission.READ_CONTACTS);
        if (!permessi.isEmpty()) {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String requestCodeString = String.valueOf(requestCode);
            boolean shouldShowRequest;
            if (mPrefs.getBoolean(requestCodeString, true)) {
                shouldShowRequest = true;
                mPrefs.edit().putBoolean(requestCodeString, false).apply();
            } else {
                shouldShowRequest = false;
            }
            requestPermissionsWithExplanation(activity, permessi.toArray(new String[0]), shouldShowRequest, requestCode);
            return false;
        } else return true;
    }

    /**
     * Checks a single permission against the context with no dialog and no request.
     */
    public static boolean hasPermission(final Context ctx, final String requiredPermission) {
        return (ctx.checkSelfPermission(requiredPermission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Reads the parallel arrays passed to onRequestPermissionsResult, and the first matching name
     * decides the answer. For example, with permissions {READ_CONTACTS, CALL_PHONE} and results
     * {GRANTED, DENIED}, asking about CALL_PHONE returns false. Empty arrays, as from a cancelled
     * request, also give false.
     */
    public static boolean isPermissionGranted(final String[] permissions,
                                              final int[] grantResults, final String requiredPermission) {
        for (int i = 0; i < permissions.length; ++i)
            if (requiredPermission.equals(permissions[i]))
                return (grantResults[i] == PackageManager.PERMISSION_GRANTED);
        return false;
    }

    /**
     * Has the same arguments as DialogInterface.OnClickListener.onClick. It only dismisses the
     * dialog and ignores which.
     */
    static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Opens the system's app details screen for this package through a "package:" URI built from
     * getPackageName. There the user can change permissions the app can no longer request.
     */
    static void openAppDetailsSettings(Context context, DialogInterface dialog, int which) {
        context.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + context.getPackageName())));
    }

    /**
     * Shows the rationale only when the system says one is due, which usually means the user
     * refused before without choosing not to be asked again. Otherwise it goes straight to the
     * system request. When the dialog is confirmed, it always requests ACCESS_FINE_LOCATION,
     * whatever requiredPermission holds.
     */
    public static void requestPermissionWithRationale(AppCompatActivity activity, int requestCode,
                                                      String requiredPermission,
                                                      boolean finishOnDismiss) {
        boolean showDialog = ActivityCompat.shouldShowRequestPermissionRationale(activity, requiredPermission);
        if (showDialog) {
            LocationRationaleDialog.newInstance(requestCode, finishOnDismiss)
                    .show(activity.getSupportFragmentManager(), "dialog");
        } else {
            // Request the permission directly.
            ActivityCompat.requestPermissions(activity, new String[]{requiredPermission}, requestCode);
        }
    }

    /**
     * Requests the given permissions, first showing an explanation dialog for the
     * permissions the system does not explain by itself.
     *
     * @param activity
     * @param permissions list of permissions to require
     *                    <br>
     * @param skipExplanation if true no explanation dialog is shown, only the system request
     *                    <br>
     * @return the dialog shown or null
     */
    public static Dialog requestPermissionsWithExplanation(final Activity activity, final String[] permissions, boolean skipExplanation, int requestCode) {
            /*
             popoliamo una lista di stringhe di messaggi di spiegazione con le
             spiegazioni da dare all'utente sul perche' servono i permessi
             */
        List<String> messaggi_spiegazione = new ArrayList<>();

        // A mutable list copy of the input. It is the set that gets requested, whether or not a
        // message was found for each entry.
        List<String> array_permessi = new ArrayList<>(Arrays.asList(permissions));
        if (!skipExplanation) {
            for (String s : permissions) {
                // Only permissions the system would not explain get a message; a group of several
                // permissions (telephony, SMS, calendar) adds its message once.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, s)) {// se android non mostra una propria spiegazione
                    //allora le diciamo in quale insieme rientra il permesso
                    switch (s) {
                        case Manifest.permission.READ_PHONE_STATE:
                        case Manifest.permission.CALL_PHONE:
                        case Manifest.permission.ANSWER_PHONE_CALLS:
                            String phoneMessage = activity.getString(R.string.string_permessi_telefono);
                            if (!messaggi_spiegazione.contains(phoneMessage))
                                messaggi_spiegazione.add(phoneMessage);
                            break;
                        case Manifest.permission.SEND_SMS:
                        case Manifest.permission.RECEIVE_SMS:
                            String smsMessage = activity.getString(R.string.string_permessi_sms);
                            if (!messaggi_spiegazione.contains(smsMessage))
                                messaggi_spiegazione.add(smsMessage);
                            break;
                        case Manifest.permission.READ_CALENDAR:
                        case Manifest.permission.WRITE_CALENDAR:
                            String calendarMessage = activity.getString(R.string.string_permessi_calendario);
                            if (!messaggi_spiegazione.contains(calendarMessage))
                                messaggi_spiegazione.add(calendarMessage);
                            break;
                        // Location and contacts messages are added with no duplicate check.
                        // Permissions not listed in this switch, such as storage or background
                        // location, add no message.
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            messaggi_spiegazione.add(activity.getString(R.string.string_permission_location));
                            break;
                        case Manifest.permission.READ_CONTACTS:
                            messaggi_spiegazione.add(activity.getString(R.string.string_permessi_contatti));
                            break;
                    }
                }
            }
        }

        // An empty permissions array does nothing and returns null.
        if (array_permessi.size() > 0) {
            if (messaggi_spiegazione.size() > 0) {
                // Wraps each message in quotes between the two string resources. For example,
                // messages phone and SMS give "<string_permessi> 'phone', 'SMS'.
                // <string_permessi_2>".
                StringBuilder info_permessi = new StringBuilder((activity.getString(R.string.string_permessi) + " '" + messaggi_spiegazione.get(0)));
                for (byte i = 1; i < messaggi_spiegazione.size(); i++) {
                    info_permessi.append("', '");
                    info_permessi.append((messaggi_spiegazione.get(i)));
                }
                info_permessi.append("'. ");
                info_permessi.append(activity.getString(R.string.string_permessi_2));
                // The dialog is shown first and the system request is started right after, with
                // the same request code. The result therefore reaches the activity's callback no
                // matter which dialog button is pressed.
                Dialog dialog = showPermissionDialog(activity,
                        info_permessi.toString(),
                        DefaultDialogClickListener.INSTANCE);
                ActivityCompat.requestPermissions(activity,
                        array_permessi.toArray(new String[0]),
                        requestCode);
                // The dialog is returned so the caller can dismiss it, for instance once the
                // permission result arrives.
                return dialog;

            } else {
                ActivityCompat.requestPermissions(activity,
                        array_permessi.toArray(new String[0]),
                        requestCode);
                return null;
            }
        }
        return null;
    }

    /**
     * Builds the explanation alert with the app name as title and the body sent through
     * TextFormatter.formatHtml. OK goes to a ContextClickListener for the context, and Cancel goes
     * to the caller's listener. The button labels are fixed English text, not resources.
     */
    private static Dialog showPermissionDialog(final Context context, final String body,
                                               final DialogInterface.OnClickListener negativeButtonListener) {

        AlertDialog build = (new AlertDialog.Builder(context, R.style.AlertDialog))
                .setTitle(TextFormatter.formatHtml(context.getString(R.string.app_name)))
                .setMessage(TextFormatter.formatHtml(body))
                .setPositiveButton("OK", new ContextClickListener(context))
                .setNegativeButton("Cancel", negativeButtonListener).create();
        // The dialog is shown here, so callers receive one already on screen.
        build.show();
        return build;
    }

    /**
     * When the window has no android.R.id.content view, nothing is built and null is returned.
     * Callers must handle a null result.
     */
    public static SnackBar showPermissionsSnackbar(Activity activity) {

        if (activity.getWindow()
                .getDecorView()
                .findViewById(android.R.id.content) == null) {
            return null;
        }

        // The bar is attached to the decor's root view and carries the string_autorizzazioni text.
        return SnackBar.make(activity.getWindow().getDecorView().getRootView(),
                activity.getString(R.string.string_autorizzazioni),
                null,
                5000,
                null);
    }

    /**
     * Explains why fine location is needed before asking for it. Its finishOnDismiss setting
     * decides whether closing the dialog also finishes the host activity.
     */
    public static class LocationRationaleDialog extends DialogFragment {

        /**
         * Loaded from the arguments in onCreateDialog and cleared once the request is made.
         * Confirming therefore never finishes the activity, while cancelling or dismissing does
         * whenever the flag was true.
         */
        private boolean finishOnDismiss = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            // The fragment must be created through newInstance. Otherwise getArguments returns
            // null and this line throws.
            int requestCode = arguments.getInt("requestCode");
            finishOnDismiss = arguments.getBoolean("finish");

            // OK is given to a ChoiceClickListener holding this fragment and the request code.
            // Cancel has no listener, so it only closes the dialog and leaves finishOnDismiss
            // unchanged.
            return new AlertDialog.Builder(getContext())
                    .setMessage(TextFormatter.formatHtml(getString(R.string.string_permission_rationale_location)))
                    .setPositiveButton(android.R.string.ok, new ChoiceClickListener(this, requestCode))
                    .setNegativeButton(android.R.string.cancel, null /* Do nothing */)
                    .create();
        }

        /**
         * Values are stored in the arguments Bundle because the framework recreates fragments with
         * the no-argument constructor and restores only their arguments.
         */
        static LocationRationaleDialog newInstance(int requestCode, boolean finishOnDismiss) {

            Bundle arguments = new Bundle();
            arguments.putInt("requestCode", requestCode);
            arguments.putBoolean("finish", finishOnDismiss);

            LocationRationaleDialog dialog = new LocationRationaleDialog();
            dialog.setArguments(arguments);

            return dialog;
        }

        /**
         * Callback for when the user decides to allow the permission.
         */
        public void onRationaleConfirmed(int requestCode, DialogInterface dialog, int which) {
            requestLocationPermission(requestCode, dialog, which);
        }

        private void requestLocationPermission(int requestCode, DialogInterface dialog, int which) {
            // The permission is fixed here rather than taken from a caller, and the result goes to
            // the host activity under requestCode.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    requestCode);
            // The click runs before the dialog closes, so clearing the flag here stops onDismiss
            // from finishing the activity after the user agreed.
            finishOnDismiss = false;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // When the flag is still set, the user left the dialog without agreeing. The toast
            // says the permission is required, and the activity is closed.
            if (finishOnDismiss) {
                Toast.makeText(getContext(), R.string.string_permission_required_toast,
                        Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }


    /**
     * Tells the user that location permission was refused. Its only button simply closes it, and
     * dismissal can also close the host activity.
     */
    public static class LocationDeniedDialog extends DialogFragment {

        private boolean finishOnDismiss = false;

        public static LocationDeniedDialog newInstance(boolean finishOnDismiss) {

            Bundle arguments = new Bundle();
            arguments.putBoolean("finish", finishOnDismiss);

            LocationDeniedDialog dialog = new LocationDeniedDialog();
            dialog.setArguments(arguments);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Like the rationale dialog, it relies on arguments set by newInstance, because
            // getArguments is read without a null check.
            finishOnDismiss = getArguments().getBoolean("finish");

            return new AlertDialog.Builder(getContext())
                    .setMessage(TextFormatter.formatHtml(
                            getActivity().getString(R.string.string_location_permission_denied)))
                    .setPositiveButton(android.R.string.ok, null /* Do nothing on click. */)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (finishOnDismiss) {
                // The toast and the finish each have their own try block, so an exception from the
                // toast does not stop the finish from being attempted. A failure from finish
                // itself is dropped silently.
                try {
                    Toast.makeText(
                            getContext(),
                            R.string.string_permission_required_toast,
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    getActivity().finish();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
