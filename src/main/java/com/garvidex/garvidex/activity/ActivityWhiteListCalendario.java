/*
 * Lists calendar exception rows read from a content provider, each pairing a contact, a contact
 * group or every incoming call with one calendar event or with all of them, and lets the user add,
 * switch on and off, re-target, sort and delete them. A CursorLoader with id 0 queries
 * CALENDAR_EXCEPTIONS_URI in the sort order kept in preferences and hands its cursor to the
 * CursorAdapter that setupList rebuilds on every onResume. New rows come from a popup menu that
 * leads through the contact picker (1001), the group picker (1002) or straight to
 * ActivitySceltaEventi (123). For request code 123, onActivityResult inserts or updates depending
 * on the static m_UpdateException flag, which is set just before each launch. While the activity
 * is resumed, a DataSetObserver rebuilds the white list when the list data changes.
 */
package com.garvidex.garvidex.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.calendar.ScheduleItem;
import com.garvidex.garvidex.customView.AuthorizationDialog;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.g.SnackBar;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.ContactsLookup;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.TextFormatter;
import com.garvidex.garvidex.utility.WhiteListLoader;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity per la gestione delle eccezioni legate agli eventi del calendario.
 * <p>
 * Permette di aggiungere, eliminare e modificare le eccezioni impostate.
 */

public class ActivityWhiteListCalendario extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Built anew by setupList on every onResume, so it is still null before the first resume;
     * onLoadFinished and onLoaderReset check for that.
     */
    private CursorAdapter adapter;
    /**
     * Assigned in setupList; the switch and avatar listeners use it to map a tapped child view
     * back to its row position, and it anchors several snackbars.
     */
    private ListView listView;
    /**
     * The add menu from the latest showPopupMenu call, kept so a refused storage dialog can show
     * it again; null until the menu has been built once.
     */
    private PopupMenu popupMenu;
    /**
     * The loader returned by initLoader in onCreate, reloaded by onResume.
     */
    private Loader<Cursor> loader;
    /**
     * Row id whose switch was turned on while phone and contacts permissions were missing; read
     * and cleared by onRequestPermissionsResult for request code 1943.
     */
    private String pendingExceptionId = null;
    /**
     * Chooses how a request-code-123 result is applied: true (set by openEventPicker) updates the
     * event of an existing row, false (set by the other three launchers) inserts a new row. Being
     * static, it is shared by every instance of the activity.
     */
    private static boolean m_UpdateException;
    /**
     * Shown by openEventPickerDelayed while a calendar sync runs and cancelled from its timer
     * task.
     */
    private ProgressDialog progressDialog;
    /**
     * Static so that a permissions snackbar already on screen is not stacked with another one.
     */
    private static SnackBar permissionSnackbar;


    /**
     * Reached through addClickListener, which onCreate sets on the add button.
     */
    public void onAddButtonClick(View view) {
        showPopupMenu(view);
    }

    /**
     * Does the same as itemLongClickListener; both lead to handleItemLongClick.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return handleItemLongClick(parent, view, position, id);
    }

    // Avvio finestra con la scelta dei tipi di eccezioni da aggiungere
    private void showPopupMenu(View view) {
        // On Marshmallow and later, when the phone and contacts check returns false the method
        // returns and no menu opens; the permission result comes back to
        // onRequestPermissionsResult with code 1943.
        if (AppUtils.isMarshmallowOrLater()) {
            if (!PermissionUtils.requestPhoneAndContactsPermissionsWithCode(this, 1943)) {
                return;
            }

            // The storage rationale dialog is shown over the menu; the menu still opens below it,
            // and a refusal calls redisplayPopupMenu() to show it again.
            if (AppPreferences.isOptionFr89(this)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Accepting runs handleStoragePermission through onStoragePermissionAccepted;
                // dismissing runs onStoragePermissionDenied.
                AuthorizationDialog dialog = new AuthorizationDialog(
                        this,
                        R.string.string_autorizzazioni_external_data,
                        "DIALOG_EX_STORAGE_PERMISSION",
                        null,
                        new AuthorizationDialog.Action() {
                            @Override
                            public void execute() {
                                onStoragePermissionAccepted();
                            }
                        },
                        new AuthorizationDialog.DismissListener() {
                            @Override
                            public void onDismiss() {
                                onStoragePermissionDenied();
                            }
                        });


                dialog.show();
            }
        }

        // A new menu is built on every call and the field is overwritten, so redisplayPopupMenu
        // always shows the latest one.
        popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(item -> onAddMenuItemSelected(item));
        popupMenu.getMenuInflater().inflate(R.menu.menu_scegli_tipo_ins, popupMenu.getMenu());

        // Controllo se ci sono eccezioni a calendario
        final Cursor cursor = getContentResolver().query(ProviderUris.CALENDAR_EXCEPTIONS_URI, null, null, null, null);
        if (cursor == null || cursor.getCount() == 0) {
            // The item at position 3 of the inflated menu is disabled when the exceptions query
            // returns null or no rows; the cursor is used only for its count and closed right
            // after.
            popupMenu.getMenu().getItem(3).setEnabled(false);
        }
        if (cursor != null) {
            cursor.close();
        }

        popupMenu.show();

        final Handler handler = new Handler();
        // A Handler made here uses the looper of the calling UI thread, and PopupMenuDismissTask
        // is posted for this menu to run 5000 ms of uptime after the menu opens.
        handler.postAtTime(new PopupMenuDismissTask(popupMenu), SystemClock.uptimeMillis() + 5000L);

    }

    /**
     * The id is the row _id that the CursorAdapter takes from the cursor, turned into text for the
     * row URI. Returning true consumes the long press, so no item click follows it. The row is
     * deleted only if the snackbar action is pressed during the 5000 ms the snackbar stays up.
     */
    private boolean handleItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
        final String id_exc = String.valueOf(id);

        // Snackbar per chiedere conferma sull'eliminazione dell'eccezione
        SnackBar.SnackAction snackAction = SnackBar.SnackAction.create(new Runnable() {
            @Override
            public void run() {
                onDeleteExceptionConfirmed(id_exc, view);
            }
        }, getString(R.string.string_ok));
        SnackBar.make(parent, getString(R.string.string_1), snackAction, 5000, null);
        return true;

    } // handleItemLongClick

    /**
     * Requests storage with code 1956 and clears the option flag, so afterwards the rationale
     * dialog in showPopupMenu appears only when the system says a rationale should be shown. The
     * loop in onRequestPermissionsResult reacts only to phone and contact permissions, so this
     * result takes no step there.
     */
    private void handleStoragePermission() {
        PermissionUtils.requestStoragePermission(
                ActivityWhiteListCalendario.this,
                1956);
        AppPreferences.setOptionFr89(ActivityWhiteListCalendario.this, false);
    }

    public void onStoragePermissionAccepted() {
        handleStoragePermission();
    }

    public boolean onAddMenuItemSelected(MenuItem item) {
        return handleAddMenuItem(item);
    }

    /**
     * Each branch that starts a flow returns true. In the free version the contact branch refuses
     * once the adapter holds 3 or more rows: with 3 rows the premium dialog is shown, the method
     * returns false and no contact is picked. The clear branch has no return of its own and
     * reaches the final return false after showing its dialog.
     */
    private boolean handleAddMenuItem(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.item_all_incoming_calls:
                openEventPickerForAllCalls();
                return true;

            case R.id.item_inserisci_contatto:
                if (AppUtils.isFreeVersion()) {
                    // getCount is the number of rows in the cursor the loader last delivered,
                    // which is every exception row.
                    if (adapter.getCount() >= 3) {
                        NotificationHelper.showPremiumInfoDialog(this, getString(R.string.string_attenzione),
                                getString(R.string.string_dialog_freeVersion_max_eccezioni),
                                AppUtils.getDrawableCompat(R.drawable.ic_attenzione, this));
                        return false;
                    }
                }
                addContact();
                return true;

            case R.id.item_inserisci_gruppo:
                // The group branch leaves the free-version check to AppUtils.isFreeVersionLimited
                // and stops when it returns true.
                if (AppUtils.isFreeVersionLimited(this)) {
                    return false;
                }
                startActivityForResult(new Intent(this, ActivitySceltaGruppi.class), 1002);
                return true;

            case R.id.item_clear_whitelist:
                // Eliminazione di tutte le eccezioni
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
                builder.setTitle(TextFormatter.formatHtml(getString(R.string.string_attenzione)));

                builder.setMessage(TextFormatter.formatHtml(getString(R.string.string_1)));
                builder.setCancelable(true);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onDeleteAllConfirmed(dialog, id);
                    }
                });
                builder.setNegativeButton(getString(R.string.string_btAnnulla), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismissDialog(dialog, id);
                    }
                });

                builder.show();

        }
        return false;
    }

    /**
     * Static helper for the negative button of the delete-all dialog.
     */
    static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Static helper for the OK button of the group members dialog; cancel on an Android Dialog
     * also dismisses it.
     */
    static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public void onDeleteExceptionConfirmed(String id_exc, View view) {
        deleteException(id_exc, view);
    }

    /**
     * Deletes the single row by appending its id to the exceptions URI, for example ".../12" for
     * id 12.
     */
    private void deleteException(String id_exc, View view) {
        getContentResolver().delete(Uri.parse(ProviderUris.CALENDAR_EXCEPTIONS_URI + "/" + id_exc), null, null);
        try {
            // If the confirmation snackbar cannot be shown, the IllegalArgumentException is
            // ignored; the row has already been deleted by then.
            SnackBar.make(view, getString(R.string.string_2), null, 2000, null);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Static bridge used by the listener that onCreate puts on the sort button.
     */
    public static void openOrderMenu(ActivityWhiteListCalendario activity, View view) {
        activity.showOrderMenu(view);
    }

    public boolean onOrderMenuItemSelected(MenuItem item) {
        return handleOrderMenuItem(item);
    }

    /**
     * Stores the column name to sort on and restarts loader 0, so onCreateLoader builds a new
     * CursorLoader with that sort order: "persona" sorts by name and "_idEventoCalendario" by
     * event id. Any other item returns false and the loader is left as it is.
     */
    private boolean handleOrderMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_act_ecc_order_name:
                AppPreferences.setOptionA49("persona", ActivityWhiteListCalendario.this);
                LoaderManager.getInstance(ActivityWhiteListCalendario.this).restartLoader(0, null, ActivityWhiteListCalendario.this);
                break;
            case R.id.menu_act_ecc_order_events:
                AppPreferences.setOptionA49("_idEventoCalendario", ActivityWhiteListCalendario.this);
                LoaderManager.getInstance(ActivityWhiteListCalendario.this).restartLoader(0, null, ActivityWhiteListCalendario.this);
                break;
            default:
                return false;
        }
        return true;
    }

    public void onStoragePermissionDenied() {
        redisplayPopupMenu();
    }

    /**
     * Shows the menu held in the field, that is the one built by the latest showPopupMenu call.
     */
    private void redisplayPopupMenu() {
        popupMenu.show();
    }

    /**
     * The listener sits on the switch, so view is the switch itself; findViewById on it returns
     * that same view because a view matches its own id, and getPositionForView accepts any view
     * inside a row. By the time the click arrives, isChecked already holds the new state, which is
     * written as attivato 1 or 0 to the row URI and then chooses the snackbar text.
     */
    private void handleSwitchClick(View view) {
        final View row = view;
        final int position = listView.getPositionForView(row);
        final String idException = Long.toString(adapter.getItemId(position));
        final ContentValues contentValues = new ContentValues();
        final SwitchCompat ckbAttivato;
        ckbAttivato = row.findViewById(R.id.ckb_Attivato_row_List_Eccezioni);

        if (ckbAttivato.isChecked()) {

            if (AppUtils.isMarshmallowOrLater()) {
                // Without the required permissions the exception cannot be activated: the switch
                // is turned back off, nothing is written, and the row id is kept in
                // pendingExceptionId until the permissions are granted.
                if (!PermissionUtils.requestPhoneAndContactsPermissionsWithCode(this, 1943)) {
                    pendingExceptionId = idException;
                    ((SwitchCompat) view).setChecked(false);

                    return;
                }
            }
            contentValues.put("attivato", 1);
        } else {
            contentValues.put("attivato", 0);
        }
        getContentResolver().update(Uri.parse(ProviderUris.CALENDAR_EXCEPTIONS_URI + "/"
                + idException), contentValues, null, null);

        //mostro snackbar con messaggio attiva/disattiva
        if (ckbAttivato.isChecked()) {
            SnackBar.make(view, getString(R.string.string_6), null, 2000, null);
        } else {
            SnackBar.make(view, getString(R.string.string_7),
                    null, 2000, null);
        }

    } // handleSwitchClick

    /**
     * Tapping a row opens the event picker to change the event of that row; while
     * ServiceCalendarEventsHandler.syncRunning is set, the opening waits until the sync ends.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
            if (ServiceCalendarEventsHandler.syncRunning) {
                // Progress Dialog
                HandlerThread handlerThread = new HandlerThread("ThreadProgressDialog");
                handlerThread.start();
                Handler handler = new Handler(handlerThread.getLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        openEventPickerDelayed(id);
                    }
                });
            } else {
                openEventPicker(id);
            }

        }

        public void openEventPickerDelayed(final long id) {
            // progressDialog + ActivitySceltaEventi, on the looper thread that is ended with it
            final Looper looper = Looper.myLooper();
            if (AppUtils.isLollipopOrLater()) {
                progressDialog = new ProgressDialog(ActivityWhiteListCalendario.this, R.style.AlertDialog);
            } else {
                progressDialog = new ProgressDialog(ActivityWhiteListCalendario.this);
            }
            progressDialog.setTitle(getString(R.string.string_loading));
            progressDialog.setMessage(getString(R.string.string_searching));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.show();

            // For example, if the sync ends 2.5 s after the tap, the checks at 1 s and 2 s still
            // see the flag set, and the check at 3 s opens the picker.
            Timer myTimer = new Timer();
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    // Runs on the timer thread, not the UI thread, so the picker is opened on the
                    // UI thread; the task keeps firing every second until the busy flag clears.
                    if (!ServiceCalendarEventsHandler.syncRunning) {
                        runOnUiThread(() -> openEventPicker(id));
                        myTimer.cancel();
                        progressDialog.cancel();
                        looper.quitSafely();
                    }
                }

            };
            // Checks the busy flag every 1000 ms after a first 1000 ms delay; the task stops its
            // timer, cancels the dialog and ends its thread once the picker has been opened.
            myTimer.scheduleAtFixedRate(timerTask, 1000, 1000);
        }

    }; // itemClickListener

    /**
     * Tapping the avatar opens the system contact viewer for a contact row, or a dialog with the
     * members of a group row.
     */
    private final View.OnClickListener avatarClickListener = new View.OnClickListener() {
        public void onClick(final View view) {

            // INVALID_POSITION means the tapped view is no longer attached to a list row, so there
            // is no cursor position to read.
            if (listView.getPositionForView(view) == AdapterView.INVALID_POSITION) {
                return;
            }

            // Columns 3 and 7 are read by position from a cursor queried with a null projection,
            // so they follow the provider's column order. Moving the shared adapter cursor here
            // does not disturb drawing, because getView moves it to each row before binding.
            adapter.getCursor().moveToPosition(listView.getPositionForView(view));
            final long idContatto = adapter.getCursor().getLong(3);
            // A contact id of 0 marks a group row; when the group id is also 0, the tap does
            // nothing.
            if (idContatto == 0) {
                final long idGruppo = adapter.getCursor().getLong(7);
                if (idGruppo != 0) {
                    showGroupContacts(idGruppo);
                }
            } else {
                final Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, idContatto);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }
    };

    private final View.OnClickListener switchClickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            handleSwitchClick(view);
        }
    }; // switchClickListener

    /**
     * Registered in onResume and unregistered in onPause, so it reacts only while the activity is
     * in the foreground.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            final ActivityWhiteListCalendario activity = ActivityWhiteListCalendario.this;
            AppLogger
                    .logInfo(activity, "ActivityWhiteListCalendario", "DataSet whitelist onChanged!!!");

            // The white list is rebuilt only when the events service is running and a followed
            // calendar event has already been executed; otherwise a change just logs.
            if (ServiceEventsHandler.isServiceRunning(activity)
                    && FollowedCalendarEvent.hasExecutedEvent(getContentResolver())) {
                // Rigenerazione della white list
                WhiteListLoader.clearWhiteList();
                WhiteListLoader.createWhiteList(activity, ScheduleItem.ScheduleType.CALENDAR_EVENT, null);
            }
        }
    };

    /**
     * The adapter does not exist until onResume, so a load that finishes before then is dropped by
     * the null check in onLoadFinished, and onResume loads again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_whitelist_calendario);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(AppUtils.getTitleSpannable(
                    ActivityWhiteListCalendario.this,
                    R.string.string_lbl_white_list_calendario));

            Drawable backButton = AppUtils.getDrawableCompat(R.drawable.ic_back, this);
            getSupportActionBar().setHomeAsUpIndicator(backButton);

        }


        // Field initializers run when the activity is constructed, so addClickListener is set by
        // now even though it is declared further down.
        findViewById(R.id.actEccCal_button_add).setOnClickListener(addClickListener);

        findViewById(R.id.actEccCal_button_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrderMenu(ActivityWhiteListCalendario.this, v);
            }
        });

        // Nasconde le opzioni relative agli sms
        final View layoutSmsOption;
        layoutSmsOption = findViewById(R.id.layout_sms_options);
        layoutSmsOption.setVisibility(View.GONE);


        // initLoader reuses a loader that already has id 0, for example after a configuration
        // change, and otherwise calls onCreateLoader.
        loader = LoaderManager.getInstance(this).initLoader(0, null, this);
    } // onCreate

    /**
     * Only id 0 is known; its sort order is the column name stored by the sort menu. Any other id
     * returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final CursorLoader cursorLoader;
        switch (id) {
            case 0:
                cursorLoader = new CursorLoader(this, ProviderUris.CALENDAR_EXCEPTIONS_URI,
                        null, null, null, AppPreferences.getOptionA49(this));
                return cursorLoader;
            default:
                break;
        }
        return null;
    } // onCreateLoader

    /**
     * changeCursor replaces the adapter's cursor and closes the previous one. updateEmptyLabel
     * then runs a query of its own instead of counting this cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (adapter != null) {
            adapter.changeCursor(cursor);
        }

        updateEmptyLabel();

    } // onLoadFinished

    /**
     * Drops the adapter's reference to the cursor that the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    } // onLoaderReset

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow in the action bar closes the activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs with the registration in onResume; since setupList builds a new adapter on each
     * resume, the observer is taken off the same adapter it was put on.
     */
    @Override
    public void onPause() {
        super.onPause();
        adapter.unregisterDataSetObserver(dataObserver);
    }

    /**
     * For any request code, each denied phone or contacts permission, with ANSWER_PHONE_CALLS
     * counted only on Oreo and later, deactivates the calendar exception rules. For example, with
     * READ_CONTACTS denied and a rationale due, the rules are deactivated and the snackbar
     * appears; a second denied permission in the same result finds the snackbar already shown and
     * shows no other.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if ((permissions[i].equals(Manifest.permission.READ_PHONE_STATE)
                    || permissions[i].equals(Manifest.permission.CALL_PHONE)
                    || permissions[i].equals(Manifest.permission.READ_CONTACTS)
                    || (AppUtils.isOreoOrLater() && permissions[i].equals(Manifest.permission.ANSWER_PHONE_CALLS)))
                    && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                AppUtils.deactivateCalendarExceptionRules(getContentResolver());

                if ((permissionSnackbar == null || !permissionSnackbar.isShown())
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    permissionSnackbar = PermissionUtils.showPermissionsSnackbar(this);
                }
            }
        }
        // The exception switched on while the permissions were missing is switched on once they
        // are all granted.
        if (requestCode == 1943 && pendingExceptionId != null) {
            // An empty result, as from a cancelled request, starts as not granted; [GRANTED,
            // DENIED] also ends false, so the row stays off.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("attivato", 1);
                getContentResolver().update(Uri.parse(ProviderUris.CALENDAR_EXCEPTIONS_URI + "/"
                        + pendingExceptionId), contentValues, null, null);
            }
            // Cleared whatever the outcome, so a later 1943 result cannot switch this row on.
            pendingExceptionId = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Contact and group names and photos are rewritten in the provider before the list loads,
        // so the rows show current names.
        refreshContactNames();

        if (loader != null) {
            // forceLoad works asynchronously; setupList runs right after it on the UI thread, so
            // the new adapter is in place when onLoadFinished delivers the cursor.
            loader.forceLoad();
        } else {
            final LoaderManager loaderManager = LoaderManager.getInstance(this);
            loader = loaderManager.restartLoader(0, null, this);
        }
        setupList();
        adapter.registerDataSetObserver(dataObserver);
    } // onResume

    /**
     * Builds a new adapter with no cursor, which replaces the adapter of the list, and binds the
     * item, long-press and row listeners again.
     */
    private void setupList() {
        listView = (ListView) findViewById(R.id.list_Eccezioni_Calendario);

        adapter = new CursorAdapter(this, null, 0) {

            // Clears any focused view before each row is drawn, reuses convertView or inflates a
            // new row, and binds the row from the cursor moved to position; a position the cursor
            // cannot reach yields null.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View currentFocus = ActivityWhiteListCalendario.this.getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }

                if (!getCursor().moveToPosition(position)) {
                    return null;
                }

                View v = convertView;
                if (v == null) {
                    v = newView(ActivityWhiteListCalendario.this, getCursor(), parent);
                }

                bindView(v, ActivityWhiteListCalendario.this, getCursor());
                return v;
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View rowView = getLayoutInflater().inflate(R.layout.row_list_whitelist, parent, false);
                return rowView;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                CircleImageView ivAvatar = (CircleImageView) view.findViewById(R.id.CircleImageView);


                // A null photo_uri means no photo and shows the default contact icon;
                // "iconaGruppi" marks the group and all-calls rows written by
                // insertExceptionFromIntent.
                String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));

                ivAvatar.setColorFilter(null);
                TextView tvNome = (TextView) view.findViewById(R.id.txt_Contatto_Row_List_Eccezioni);

                // Rows with attivato 0 get disabled text and grey icons and any other value gets
                // the enabled look, while the switch below is checked only when attivato is
                // exactly 1.
                if (cursor.getInt(
                        cursor.getColumnIndex("attivato")) == 0) {
                    // Aggiorno il nome del contatto
                    tvNome.setText(cursor.getString(cursor
                            .getColumnIndex("persona")));
                    tvNome.setEnabled(false);
                    // Aggiorno l'avatar del contatto
                    ivAvatar.setEnabled(false);
                    if (photoUri != null) {
                        if (photoUri.equals("iconaGruppi")) {
                            ivAvatar.setImageResource(R.drawable.ic_gruppi_disabled);
                        } else {
                            // A disabled contact with a photo shows it under a light grey filter;
                            // the filter is cleared above on every bind because views are reused.
                            Picasso.get().load(Uri.parse(photoUri)).noFade().into(ivAvatar);
                            ivAvatar.setColorFilter(AppUtils.getColorCompat(R.color.grigio_molto_chiaro, context));
                        }
                    } else {
                        ivAvatar.setImageResource(R.drawable.ic_contatto_disabled);
                    }
                } else {
                    // Aggiorno il nome del contatto
                    tvNome.setText(cursor.getString(cursor
                            .getColumnIndex("persona")));
                    tvNome.setEnabled(true);
                    // Aggiorno l'avatar del contatto
                    ivAvatar.setEnabled(true);

                    if (photoUri != null) {
                        if (photoUri.equals("iconaGruppi")) {
                            ivAvatar.setImageResource(R.drawable.ic_gruppi_enabled);
                        } else {
                            Picasso.get().load(Uri.parse(photoUri))
                                    .noFade().into(ivAvatar);
                        }
                    } else {
                        ivAvatar.setImageResource(R.drawable.ic_contatto_enabled);
                    }
                }

                // Aggiorno il nome dell'evento
                TextView tvEvento = (TextView) view.findViewById(R.id.txt_evento_row_list_eccezioni);
                // The event value "tutti" marks a row that covers all events and shows
                // string_tutti; other rows show the event name, or the untitled text when the name
                // is null.
                if (cursor
                        .getString(
                                cursor.getColumnIndex("_idEventoCalendario"))
                        .equals("tutti")) {
                    tvEvento.setText(getString(R.string.string_tutti));
                } else {
                    // Controllo se ha un nome, altrimenti uso un placeholder
                    if (cursor.getString(
                            cursor.getColumnIndex("NomeEventoCAlAndroid")) == null) {
                        tvEvento.setText(getString(R.string.string_senza_titolo));
                    } else {
                        tvEvento.setText(cursor.getString(
                                cursor.getColumnIndex("NomeEventoCAlAndroid")));
                    }
                }

                TextView lblEvento = (TextView) view
                        .findViewById(R.id.txt_lbl_evento_row_list_eccezioni);
                lblEvento.setText(getString(R.string.string_txt_row_list_calendario));

                // Disattivo la label se il contatto è disattivato
                if (cursor.getInt(cursor.getColumnIndex("attivato")) == 0) {
                    tvEvento.setEnabled(false);
                    lblEvento.setEnabled(false);
                } else {
                    tvEvento.setEnabled(true);
                    lblEvento.setEnabled(true);
                }

                // Controllo se l'eccezione è attiva o meno
                SwitchCompat ckbAttivato = (SwitchCompat) view
                        .findViewById(R.id.ckb_Attivato_row_List_Eccezioni);
                if (cursor.getInt(cursor.getColumnIndex("attivato")) == 1) {
                    ckbAttivato.setChecked(true);
                } else {
                    ckbAttivato.setChecked(false);
                }

                // Rows are recycled, so the listeners are set on every bind; they find their row
                // through the list position rather than holding data of their own.
                ckbAttivato.setOnClickListener(switchClickListener);
                ivAvatar.setOnClickListener(avatarClickListener);

            }

        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);

        listView.setOnItemLongClickListener(itemLongClickListener);

    }// fine setupList


    /**
     * Initialized with the activity, before onResume binds it through setupList.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return handleItemLongClick(parent, view, position, id);
        }

    };

    // Avvio finestra con la scelta dell'evento per le eccezioni
    private void openEventPicker(long id) {
        // When countEvents reports no followed events, a snackbar shows string_5 and no picker
        // opens.
        if (FollowedCalendarEvent.countEvents(getContentResolver()) == 0) {
            SnackBar.make(listView, getString(R.string.string_5), null, 2000, null);
        } else {
            final Intent intent;
            intent = new Intent(ActivityWhiteListCalendario.this, ActivitySceltaEventi.class);
            // The row id goes as text under "id_eccezione"; updateExceptionFromIntent later reads
            // the row to update from the "id_eccezione" extra of the result.
            intent.putExtra("id_eccezione", Long.toString(id));
            intent.putExtra("Activity", ActivityWhiteListCalendario.class.getName());
            startActivityForResult(intent, 123);
            m_UpdateException = true;
        }
    }

    // Aggiunta delle eccezioni al calendario
    private void insertExceptionFromIntent(Intent data) {
        final ContentValues value = new ContentValues();

        if (data.getExtras() != null) {
            if (data.getExtras().containsKey("idGruppo")) {
                // Long.valueOf throws NumberFormatException if the group id is not numeric; "5",
                // for example, gives 5.
                final Long idGruppo = Long.valueOf(data.getExtras().getString("idGruppo"));
                final String nomeGruppo = data.getExtras().getString("nomeGruppo");

                value.put("_idEventoCalendario",
                        data.getExtras().getString(getPackageName() + ".ID"));
                value.put("NomeEventoCAlAndroid",
                        data.getExtras().getString(getPackageName() + "NOME_EVENTO_CAL_ANDROID"));
                value.put("persona", nomeGruppo);
                value.put("photo_uri", "iconaGruppi");
                value.put("_idGruppo", idGruppo);

                getContentResolver().insert(
                        ProviderUris.CALENDAR_EXCEPTIONS_URI, value);
            } else if (data.getExtras().containsKey("allCalls")) {
                value.put("_idEventoCalendario",
                        data.getExtras().getString(getPackageName() + ".ID"));
                value.put("NomeEventoCAlAndroid",
                        data.getExtras().getString(getPackageName() + "NOME_EVENTO_CAL_ANDROID"));
                // _idGruppo holds the text "allCalls" here, which refreshContactNames checks for
                // so that it skips this row.
                value.put("_idGruppo", "allCalls");
                value.put("persona", getString(R.string.string_all_incoming_calls));
                value.put("photo_uri", "iconaGruppi");

                getContentResolver().insert(
                        ProviderUris.CALENDAR_EXCEPTIONS_URI, value);
            } else {
                value.put("_idEventoCalendario",
                        data.getExtras().getString(getPackageName() + ".ID"));
                value.put("NomeEventoCAlAndroid",
                        data.getExtras().getString(getPackageName() + "NOME_EVENTO_CAL_ANDROID"));
                // A contact row keeps its name, photo URI, contact id and phone number as they
                // came from loadContactById through the picker.
                value.put("persona",
                        data.getExtras().getString("nomeContatto"));
                value.put("photo_uri", data.getExtras().getString("photoUri"));
                value.put("_idContatto", data.getExtras().getLong("idContatto"));
                value.put("numeroContatto", data.getExtras().getString("number"));

                getContentResolver().insert(
                        ProviderUris.CALENDAR_EXCEPTIONS_URI, value);
            }

        }
    }

    // Mostra i contatti in un gruppo
    private void showGroupContacts(Long idGruppo) {
        final ArrayList<ContactsLookup.GroupInfo> listaContatti;
        final ContactsLookup contactsLookup;
        contactsLookup = new ContactsLookup(this);

        listaContatti = contactsLookup.getGroupContacts(idGruppo);

        final String[] items;
        if (listaContatti.size() == 0) {
            items = new String[]{getString(R.string.string_vuoto)};
        } else {
            items = new String[listaContatti.size()];
        }
        int j = 0;
        for (ContactsLookup.GroupInfo item : listaContatti) {
            items[j] = item.name;
            j++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(TextFormatter.formatHtml(getString(R.string.string_visualizza_contatti_gruppi)));

        builder.setCancelable(true);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.inflate_conflitti, null);
        builder.setView(dialogLayout);
        // This local listView is the dialog's own list and hides the field of the same name.
        ListView listView = (ListView) dialogLayout.findViewById(R.id.listView_Conflitti);

        listView.setAdapter(new ArrayAdapter<String>(ActivityWhiteListCalendario.this,
                R.layout.row_list_dialog_gruppi, R.id.list_content, items));

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelDialog(dialog, which);
            }
        });

        builder.show();

    } // showGroupContacts

    /**
     * Target of the OK button in the delete-all dialog.
     */
    public void onDeleteAllConfirmed(DialogInterface dialog, int id) {
        deleteAllExceptions(dialog, id);
    }

    // Eliminazione di tutte le eccezioni
    private void deleteAllExceptions(DialogInterface dialog, int id) {
        // A null selection deletes every exception row; the dialog is dismissed afterwards.
        getContentResolver().delete(ProviderUris.CALENDAR_EXCEPTIONS_URI, null, null);
        dialog.dismiss();
    }

    // Avvio finestra col menu di ordinamento
    private void showOrderMenu(View view) {
        final PopupMenu popupMenu;
        popupMenu = new PopupMenu(ActivityWhiteListCalendario.this, view);
        popupMenu.setOnMenuItemClickListener(item -> onOrderMenuItemSelected(item));
        popupMenu.getMenuInflater().inflate(R.menu.menu_act_ecc_order, popupMenu.getMenu());
        popupMenu.show();

        final Handler handler = new Handler();
        handler.postAtTime(new PopupMenuDismissTask(popupMenu),
                SystemClock.uptimeMillis() + 10000L);
    }

    // Carica infoContatto dall'indice
    private void loadContactById(String id) {
        // On Marshmallow and later without READ_CONTACTS, the method requests it with code 124 and
        // returns without querying; onRequestPermissionsResult handles code 124 only through its
        // per-permission loop.
        if (AppUtils.isMarshmallowOrLater()
                && checkSelfPermission(
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_CONTACTS}, 124);
            return;
        }

        final String[] PROJECTION = new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME,
                Phone.PHOTO_THUMBNAIL_URI, Phone.HAS_PHONE_NUMBER, Phone.NUMBER};
        // The selection argument is bound through "?", and only the first phone row of the contact
        // is used when it has several numbers.
        final String selection = Phone.CONTACT_ID + "=?";
        final String[] selectionArgs = {id};

        final Cursor cursor;
        cursor = getContentResolver().query(Phone.CONTENT_URI, PROJECTION,
                selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            // HAS_PHONE_NUMBER is read as text and parsed; 0 leads to the toast instead of the
            // event picker.
            if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(Phone.HAS_PHONE_NUMBER))) > 0) {
                final String contactName = cursor.getString(cursor
                        .getColumnIndex(Phone.DISPLAY_NAME));
                final String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                final long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
                final String photoUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));

                final Intent intent;
                intent = new Intent(ActivityWhiteListCalendario.this, ActivitySceltaEventi.class);
                intent.putExtra("Activity", ActivityWhiteListCalendario.class.getName());
                intent.putExtra("nomeContatto", contactName);
                intent.putExtra("photoUri", photoUri);
                intent.putExtra("idContatto", contactId);
                intent.putExtra("number", number);
                startActivityForResult(intent, 123);
                // False makes the picker's result insert a new contact row.
                m_UpdateException = false;

                cursor.close();
            } else {

                Toast.makeText(ActivityWhiteListCalendario.this,
                        getString(R.string.string_snackbar_msg_4), Toast.LENGTH_LONG).show();

                cursor.close();
            }
        }
    }

    // Aggiornamento dell'eccezione
    private void updateExceptionFromIntent(Intent data) {
        final ContentValues value = new ContentValues();
        value.put("_idEventoCalendario",
                data.getExtras().getString(getPackageName() + ".ID"));
        value.put("NomeEventoCAlAndroid",
                data.getExtras().getString(getPackageName() + "NOME_EVENTO_CAL_ANDROID"));

        getContentResolver().update(
                Uri.parse(ProviderUris.CALENDAR_EXCEPTIONS_URI + "/"
                        + data.getExtras().getString("id_eccezione")), value, null, null);
    }


    // Aggiorna i nomi di contatti e gruppi
    private void refreshContactNames() {
        String[] FROM = new String[]{"_idContatto", "_idGruppo"};

        Cursor cursor = getContentResolver().query(ProviderUris.CALENDAR_EXCEPTIONS_URI,
                FROM, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {

                final ContactsLookup contactsLookup = new ContactsLookup(this);
                ArrayList<ContactsLookup.ContactEntry> listaContatti;
                final ContentValues value = new ContentValues();

                String idContatto = String.valueOf(cursor.getLong(0));
                // Read as text, so the "allCalls" row is skipped.
                String idGruppo = cursor.getString(1);

                if ("allCalls".equals(idGruppo))
                    continue;

                // Se id è 0 allora è un gruppo, altrimenti un contatto
                if (idContatto.equals("0")) {
                    value.put("persona", contactsLookup.getGroupName(idGruppo));
                } else {
                    listaContatti = contactsLookup.getContactNumbers(idContatto);
                    if (listaContatti.size() > 0) {
                        // Aggiorna dati nel database
                        value.put("persona", listaContatti.get(0).name);
                        value.put("photo_uri", listaContatti.get(0).photoUri);
                    } else {
                        // A contact no longer found keeps its stored name and photo.
                        continue;
                    }
                }
                // A group row holds no contact id and is matched by its group.
                String where = idContatto.equals("0") ? "_idGruppo=?" : "_idContatto".concat("=").concat(idContatto);
                getContentResolver().update(ProviderUris.CALENDAR_EXCEPTIONS_URI, value, where, idContatto.equals("0") ? new String[]{idGruppo} : null);
            }

            cursor.close();
        }
    }

    // Avvia finestra di scelta del contatto
    private void pickContact() {
        final Intent intent;
        intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The branches look only at whether an intent came back, not at resultCode.
        switch (requestCode) {
            case 123:
                // The flag set by the launcher chooses insert for new rows and update for a
                // re-targeted row.
                if (!m_UpdateException) {
                    if (intent != null) {
                        insertExceptionFromIntent(intent);
                    }
                } else {
                    if (intent != null) {
                        updateExceptionFromIntent(intent);
                    }
                }
                break;
            case 1001:
                if (intent == null) {
                    return;
                }
                try {
                    // A result without data throws here; the exception is caught and only its
                    // message is logged.
                    String idContatto = intent.getData().getLastPathSegment();
                    loadContactById(idContatto);
                } catch (Exception ex) {
                    AppLogger.logInfo(this, "FragmCalendario", ex.getMessage());
                }
                break;
            case 1002:
                if (intent == null) {
                    return;
                }

                // The group picker's id, stored under the package name plus ".ID", and its name
                // are passed on to the event picker.
                openEventPickerForGroup(
                        intent.getExtras().getString(getPackageName() + ".ID"),
                        intent.getExtras().getString("nomeGruppo"));
                break;
            // Request code 0 shows a generic error toast.
            case 0:
                Toast.makeText(ActivityWhiteListCalendario.this, getString(R.string.string_errore),
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        } // switch

    } // fine onActivityResult

    // Avvia la scelta del contatto solo se la query sul calendario restituisce righe
    private void addContact() {
        // The calendar cursor is used only for its row count and is closed on both paths.
        final Cursor c = getContentResolver().query(ProviderUris.CALENDAR_URI, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            pickContact();
        } else {
            SnackBar.make(listView, getString(R.string.string_5), null, 2000, null);
        }
        if (c != null) {
            c.close();
        }
    }

    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            onAddButtonClick(view);
        }
    };

    /**
     * Runs its own count query: 0 rows show the empty-list label, any other count hides it with
     * INVISIBLE, which keeps its layout space. A null cursor leaves the label as it was.
     */
    private void updateEmptyLabel() {
        final Cursor c = getContentResolver().query(
                ProviderUris.CALENDAR_EXCEPTIONS_URI, null, null, null, null);
        if (c != null) {
            final TextView lblListaVuota = (TextView) findViewById(R.id.lbl_Lista_Vuota_Eccezione);
            if (c.getCount() == 0) {
                lblListaVuota.setVisibility(View.VISIBLE);
            } else {
                lblListaVuota.setVisibility(View.INVISIBLE);
            }
            c.close();
        }
    } // updateEmptyLabel

    /**
     * insertExceptionFromIntent treats the result as a group row only if it carries an "idGruppo"
     * extra.
     */
    private void openEventPickerForGroup(String groupId, String groupName) {
        final Intent intent;
        intent = new Intent(ActivityWhiteListCalendario.this, ActivitySceltaEventi.class);
        intent.putExtra("Activity", ActivityWhiteListCalendario.class.getName());
        intent.putExtra("idGruppo", groupId);
        intent.putExtra("nomeGruppo", groupName);
        startActivityForResult(intent, 123);
        m_UpdateException = false;
    }

    /**
     * The result becomes an all-calls row only if it carries an "allCalls" extra, which
     * insertExceptionFromIntent checks after "idGruppo".
     */
    private void openEventPickerForAllCalls() {
        final Intent intent;
        intent = new Intent(this, ActivitySceltaEventi.class);
        intent.putExtra("Activity", ActivityWhiteListCalendario.class.getName());
        intent.putExtra("allCalls", "allCalls");
        startActivityForResult(intent, 123);
        m_UpdateException = false;
    }

}
