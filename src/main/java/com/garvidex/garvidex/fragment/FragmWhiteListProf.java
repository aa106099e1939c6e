/*
 * Shows and edits the whitelist of exceptions stored at the exceptions content URI. Each row links
 * a contact, a contact group or "all incoming calls" to an event id, or to "tutti". A CursorLoader
 * with id 2 feeds a custom CursorAdapter and sorts by a column name kept in preferences. Adding a
 * row follows one path: the add button opens a popup menu, which leads to the contact picker
 * (request 1001) or the group chooser (request 1002), then to the event chooser (request 123), and
 * onActivityResult inserts the row. The static flag updModEccezione tells the 123 result whether
 * to insert a new row or only change the event of a row tapped in the list. onResume refreshes
 * names from contacts, reloads, rebuilds the adapter and registers an observer that rebuilds the
 * running whitelist on every data change; onPause removes that observer.
 */
package com.garvidex.garvidex.fragment;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.activity.ActivitySceltaEventi;
import com.garvidex.garvidex.activity.ActivitySceltaGruppi;
import com.garvidex.garvidex.activity.BaseActivity;
import com.garvidex.garvidex.customView.AuthorizationDialog;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.calendar.ScheduleItem;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.database.ProviderUris;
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

public class FragmWhiteListProf extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private View rootView;
    private ListView listView;

    private CursorAdapter mCursorAdapter;
    /**
     * Being static, this flag is shared by every instance of the fragment. The row tap sets it to
     * true, and the three add paths set it to false; onActivityResult reads it for request 123 to
     * choose between updating an event and inserting a row.
     */
    private static boolean updModEccezione;
    /**
     * Kept so that onResume can force a reload of the same loader instead of restarting it.
     */
    private Loader<Cursor> loader;
    /**
     * Rebuilt on each tap of the add button; the storage dialog's dismiss listener also shows it.
     */
    private PopupMenu popupMenu;


    /**
     * Static entry point used by the order button; it only forwards to the instance method.
     */
    public static void openOrderMenu(FragmWhiteListProf prof, View v) {
        prof.showOrderMenu(v);
    }

    private final View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // On API 23 and later, the click ends here while the helper reports that the
            // phone/contacts permissions (request 1944) are missing, so the menu opens only on a
            // later tap.
            if (AppUtils.isMarshmallowOrLater()) {
                // Verifica permessi Contatti
                if (!PermissionUtils.requestPhoneAndContactsPermissionsWithCode((BaseActivity) getActivity(), 1944))
                    return;
                // il permesso Contatti è stato concesso procedo con la 2° parte
                // Verifica permessi External Storage
                if (AppPreferences.isOptionFr89(getActivity())
                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.READ_EXTERNAL_STORAGE")) {
                    AuthorizationDialog dialogPermission = new AuthorizationDialog(getActivity(),
                            R.string.string_autorizzazioni_external_data,
                            "DIALOG_EX_STORAGE_PERMISSION", null,
                            new AuthorizationDialog.Action() {
                                @Override
                                public void execute() {
                                    requestPermissionAndDisable();
                                }
                            }, new AuthorizationDialog.DismissListener() {
                        @Override
                        public void onDismiss() {
                            // The dialog is not modal to this method, so by the time it is
                            // dismissed popupMenu already holds the menu built further down in
                            // this same click.
                            popupMenu.show();
                        }
                    });
                    dialogPermission.show();
                }
            }
            // A new menu is built on every click, so its enabled items always reflect the current
            // data.
            popupMenu = new PopupMenu(getContext(), v);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.item_inserisci_contatto:
                            // In the free version the limit applies only to contacts: with 4 rows
                            // already listed, a fifth contact is refused, but groups and all-calls
                            // rows are not counted here.
                            if ((AppUtils.isFreeVersion()) && (mCursorAdapter.getCount() >= 4)) {
                                NotificationHelper.showPremiumInfoDialog(getContext(), getContext().getString(R.string.string_attenzione), getContext().getString(R.string.string_dialog_freeVersion_max_eccezioni),
                                        AppUtils.getDrawableCompat(R.drawable.ic_attenzione, getContext()));
                                return false;
                            }
                            pickContact();
                            break;
                        case R.id.item_inserisci_gruppo:
                            // The group chooser result comes back under request 1002 and goes on
                            // to addGroup.
                            if (!PermissionUtils.requestContactsPermission(getActivity()))
                                return false;
                            Intent intent = new Intent(getContext(), ActivitySceltaGruppi.class);
                            startActivityForResult(intent, 1002);
                            break;
                        case R.id.item_all_incoming_calls:
                            pickAllCalls();
                            break;
                        // After confirmation, deletes every exceptions row, since the selection is
                        // null; returning false leaves the menu item unmarked as handled.
                        case R.id.item_clear_whitelist:
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
                            builder.setTitle(TextFormatter.formatHtml(getString(R.string.string_attenzione)))
                                    .setMessage(TextFormatter.formatHtml(getString(R.string.string_1)))
                                    .setCancelable(true)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            getContext().getContentResolver().delete
                                                    (ProviderUris.EXCEPTIONS_URI, null, null);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.string_btAnnulla), (dialog, id) -> dialog.dismiss());
                            builder.show();
                            return false;
                        default:
                            return false;
                    }
                    // Reached only by the contact, group and all-calls items, which report the
                    // click as handled.
                    return true;
                }
            });
            popupMenu.getMenuInflater().inflate(R.menu.menu_scegli_tipo_ins, popupMenu.getMenu());
            // A quick row count decides whether the fourth menu item is usable; an empty or null
            // result disables it, and the cursor is closed either way.
            Cursor cursor = getContext().getContentResolver().query
                    // Controllo se eccezioni inserite, x abilitare Svuota Lista
                    (ProviderUris.EXCEPTIONS_URI, null, null, null, null);
            if ((cursor == null) || (cursor.getCount() == 0))
                popupMenu.getMenu().getItem(3).setEnabled(false);
            if (cursor != null)
                cursor.close();
            popupMenu.show();
        }

        // Asks for storage permission under request 1955, then clears the option flag so that the
        // flag alone no longer brings the dialog back.
        private void requestPermissionAndDisable() {
            PermissionUtils.requestStoragePermission(getActivity(), 1955);
            AppPreferences.setOptionFr89(getActivity(), false);
        }
    };

    /**
     * Fires whenever the adapter's data changes. If the events service is running and a profile
     * has been executed, the in-memory whitelist is cleared and rebuilt for the internal profile
     * scheduler, so edits take effect without waiting for a reschedule.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            AppLogger.logInfo(getContext(), "FragmWhiteListProf", "DataSet whitelist onChanged!!!");
            if (ServiceEventsHandler.isServiceRunning(getContext()) &&
                    Profile.hasExecutedProfile(getContext().getContentResolver())) {
                WhiteListLoader.clearWhiteList();
                WhiteListLoader.createWhiteList(
                        getContext(), ScheduleItem.ScheduleType.INTERNAL_PROFILE_SCHEDULER, null);
            }
        }
    };

    /**
     * Tapping a row reopens the event chooser for that row, passing the row id as text in
     * "id_eccezione". With no events stored it only shows a snackbar; a null events cursor still
     * opens the chooser.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Cursor cursorEvent = getContext().getContentResolver().query(ProviderUris.EVENTS_URI, null, null, null, null);
            if ((cursorEvent != null) && (cursorEvent.getCount() == 0)) {
                SnackBar.make(rootView, getString(R.string.string_5), null, 2000, null);
                cursorEvent.close();
            } else {
                if (cursorEvent != null)
                    cursorEvent.close();
                Intent intent = new Intent(getContext(), ActivitySceltaEventi.class);
                intent.putExtra("id_eccezione", Long.toString(l));
                intent.putExtra("Activity", FragmWhiteListProf.class.getName());
                startActivityForResult(intent, 123);
                // Set so that the 123 result updates the event of this existing row instead of
                // inserting a new one.
                updModEccezione = true;
            }
        }
    };


    /**
     * This listener is attached to the switch itself in bindView, so itemLayout is the switch.
     * getPositionForView still finds its row, and findViewById on the switch returns the switch
     * because the ids match.
     */
    private final View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View itemLayout) {
            String rowId;
            ContentValues values;
            int posizione = listView.getPositionForView(itemLayout); //La posizione dell'item nella vista
            rowId = Long.toString(mCursorAdapter.getItemId(posizione)); // prendo id della riga
            values = new ContentValues();
            SwitchCompat s = (SwitchCompat) itemLayout.findViewById(R.id.ckb_Attivato_row_List_Eccezioni);
            // By the time onClick runs, isChecked already holds the new state produced by the tap.
            if (s.isChecked()) {
                if (AppUtils.isMarshmallowOrLater())
                    if (!PermissionUtils.requestPhoneAndContactsPermissionsWithCode
                            ((BaseActivity) getActivity(), 1944)) {
                        ((SwitchCompat) itemLayout).setChecked(false);
                        return;
                    }
                values.put("attivato", 1);
            } else
                values.put("attivato", 0);
            // Updates only the "attivato" column of this one row, addressed by appending its id to
            // the exceptions URI.
            getContext().getContentResolver().update(Uri.parse(ProviderUris.EXCEPTIONS_URI + "/" + rowId), values, null, null);
            if (s.isChecked())
                SnackBar.make(rootView, getString(R.string.string_6), null, 2000, null);
            else
                SnackBar.make(rootView, getString(R.string.string_7), null, 2000, null);
        }
    };

    /**
     * Builds the sort menu each time. A Handler posts a dismissal at uptime plus 10000 ms, so a
     * menu left open closes itself after 10 seconds.
     */
    private void showOrderMenu(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.setOnMenuItemClickListener(item -> onOrderItemSelected(item));
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_act_ecc_order, popup.getMenu());
        popup.show();
        Handler handler = new Handler();
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // Chiude il menu se dopo 10 s e' ancora aperto
                popup.dismiss();
            }
        }, SystemClock.uptimeMillis() + 10000);
    }

    /**
     * Saves the column name to sort by, "persona" or "_idEvento", and restarts loader 2, so
     * onCreateLoader builds a new CursorLoader that reads this order back.
     */
    private boolean handleOrderMenu(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_act_ecc_order_name:
                AppPreferences.setOptionA48("persona", getContext());
                getLoaderManager().restartLoader(2, null, this);
                return true;
            case R.id.menu_act_ecc_order_events:
                AppPreferences.setOptionA48("_idEvento", getContext());
                getLoaderManager().restartLoader(2, null, this);
                return true;
            default:
                return false;
        }
    }


    /**
     * Inserts one row whose kind depends on the result extras. With "idGruppo" it writes a group
     * row; with "allCalls" it writes an all-calls row whose _idGruppo holds the text "allCalls";
     * otherwise it writes a contact row. Without extras, nothing is inserted.
     */
    private void addFromIntent(Intent data) {
        ContentValues values;
        if (data.getExtras() != null) {
            if (data.getExtras().containsKey("idGruppo")) {
                Long idGruppo = Long.valueOf(data.getExtras().getString("idGruppo"));
                values = new ContentValues();
                values.put("persona", data.getExtras().getString("nomeGruppo"));
                // The chosen event id arrives under the package name plus ".ID".
                values.put("_idEvento", data.getExtras().getString(getContext().getPackageName() + ".ID"));
                // The marker "iconaGruppi" in photo_uri is what bindView checks to draw the group
                // icon instead of loading a photo.
                values.put("photo_uri", "iconaGruppi");
                values.put("_idGruppo", idGruppo);
                getContext().getContentResolver().insert(ProviderUris.EXCEPTIONS_URI, values);
            } else if (data.getExtras().containsKey("allCalls")) {
                values = new ContentValues();
                values.put("_idEvento", data.getExtras().getString(getContext().getPackageName() + ".ID"));
                // refreshNames skips rows holding this text, so the localized label written below
                // is never replaced by a contact lookup.
                values.put("_idGruppo", "allCalls");
                values.put("persona", getString(R.string.string_all_incoming_calls));
                values.put("photo_uri", "iconaGruppi");
                getContext().getContentResolver().insert(ProviderUris.EXCEPTIONS_URI, values);
            } else {
                values = new ContentValues();
                values.put("_idEvento", data.getExtras().getString(getContext().getPackageName() + ".ID"));
                values.put("persona", data.getExtras().getString("nomeContatto"));
                values.put("photo_uri", data.getExtras().getString("photoUri"));
                values.put("_idContatto", data.getExtras().getLong("idContatto"));
                values.put("numeroContatto", data.getExtras().getString("number"));
                getContext().getContentResolver().insert(ProviderUris.EXCEPTIONS_URI, values);
            }
        }
    }

    /**
     * A long press deletes nothing by itself: it shows a 5-second snackbar, and only its OK action
     * removes the row.
     */
    private final AdapterView.OnItemLongClickListener deleteRowClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
            final String rowToDeleteId = String.valueOf(id);
            SnackBar.make(parent, getString(R.string.string_1),
                    SnackBar.SnackAction.create(new Runnable() {
                        @Override
                        public void run() {
                            deleteRow(rowToDeleteId, parent);
                        }
                    }, getString(R.string.string_ok)), 5000, null);
            return true;
        }

        // Deletes the row by appending its id to the exceptions URI, refreshes the empty label
        // from the adapter's current cursor and confirms with a snackbar.
        private void deleteRow(String id, AdapterView v) {
            String uriDelRow = ProviderUris.EXCEPTIONS_URI + "/" + id;
            getContext().getContentResolver().delete(Uri.parse(uriDelRow), null, null);
            updateEmptyLabel();
            SnackBar.make(v, getString(R.string.string_2), null, 2000, null);
        }
    };


    /**
     * Mostra la finestra di aiuto della whitelist
     **/
    private void showHelp(View v) {
        CharSequence help = getText(R.string.string_help_Activity_Eccezione);
        String title = getString(R.string.string_whitelist_profil);
        NotificationHelper.showHelpDialog(getActivity(), help, title);
    }

    /**
     * Lists the members of a group in a dialog. A null list from the lookup shows nothing. An
     * empty list shows a single "Vuoto" entry: items has length 1, the loop does not run, and
     * items[0] keeps that text. With 3 members, items has length 3 and holds their names in order.
     */
    private void showGroupMembers(Long idGruppo) {
        ContactsLookup contactsL = new ContactsLookup(getContext());
        AlertDialog.Builder builder;
        ArrayList<ContactsLookup.GroupInfo> listaGruppi = contactsL.getGroupContacts(idGruppo);
        if (listaGruppi == null)
            return;
        String[] items;
        int i = 0;
        if (listaGruppi.size() == 0) {
            items = new String[1];
            items[i] = "Vuoto";
        } else
            items = new String[listaGruppi.size()];
        for (ContactsLookup.GroupInfo cte : listaGruppi) {
            items[i] = cte.name;
            i++;
        }
        builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
        builder.setTitle(TextFormatter.formatHtml(getString(R.string.string_visualizza_contatti_gruppi)))
                .setCancelable(true);
        // add a list
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.inflate_conflitti, null);
        builder.setView(dialogView);
        ListView list = (ListView) dialogView.findViewById(R.id.listView_Conflitti);
        final ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>
                (getContext(), R.layout.row_list_dialog_gruppi, R.id.list_content, items);
        list.setAdapter(modeAdapter);
        builder.setPositiveButton("OK", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Shows the label when the adapter's cursor has 0 rows and hides it otherwise. Without an
     * adapter or cursor the label keeps its state, and any exception while counting hides it.
     */
    private void updateEmptyLabel() {
        TextView lblEmpty = (TextView) rootView.findViewById(R.id.lbl_Lista_Vuota_Eccezione);
        try {
            if (mCursorAdapter != null && mCursorAdapter.getCursor() != null) {
                if (mCursorAdapter.getCursor().getCount() == 0)
                    lblEmpty.setVisibility(View.VISIBLE);
                else
                    lblEmpty.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            lblEmpty.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Rereads the name of each whitelist row from device contacts, plus the photo for contact
     * rows, so the list shows current names. A contact id of "0" marks a group row, which takes
     * the group name. All-calls rows and contacts that return no phone entries stay as they are.
     */
    private void refreshNames() {
        String idContatto, idGruppo;
        Cursor c = getContext().getContentResolver().query(ProviderUris.EXCEPTIONS_URI, new String[]{"_idContatto", "_idGruppo"}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                ContactsLookup contactsL = new ContactsLookup(getContext());
                ContentValues toUpadte = new ContentValues();
                idContatto = String.valueOf(c.getLong(0));
                idGruppo = c.getString(1);
                if ("allCalls".equals(idGruppo))
                    continue;
                // Controllo se ha nomi di gruppi associati
                if (idContatto.equals("0")) {
                    toUpadte.put("persona", contactsL.getGroupName(idGruppo));
                } else {
                    // Controllo se ha nomi di contatti associati
                    ArrayList<ContactsLookup.ContactEntry> contactEntries = contactsL.getContactNumbers(idContatto);
                    if (contactEntries.size() <= 0)
                        continue;
                    // Only the first phone entry supplies the name and photo.
                    toUpadte.put("persona", contactEntries.get(0).name);
                    toUpadte.put("photo_uri", contactEntries.get(0).photoUri);
                }
                // The update matches by contact id, so every row for the same contact gets the new
                // name; a group row holds no contact id and is matched by its group.
                String clause = idContatto.equals("0") ? "_idGruppo=?" : "_idContatto" + "=" + idContatto;
                getContext().getContentResolver().update(ProviderUris.EXCEPTIONS_URI, toUpadte, clause, idContatto.equals("0") ? new String[]{idGruppo} : null);
            }
            c.close();
        }
    }

    /**
     * Creates a new adapter each time it is called; the adapter starts with no cursor, and rows
     * appear once onLoadFinished hands it the loaded cursor.
     */
    private void setupList() {
        listView = (ListView) rootView.findViewById(R.id.list_Eccezioni);
        // Setup cursor adapter
        mCursorAdapter = new CursorAdapter(getContext(), null, 0) {

            // Caches the row's child views in its tag, so bindView skips the lookups on recycled
            // rows.
            ViewHolder createHolder(View row_view) {
                ViewHolder holder = new ViewHolder();
                holder.avatar = (CircleImageView) row_view.findViewById(R.id.CircleImageView);
                holder.name = (TextView) row_view.findViewById(R.id.txt_Contatto_Row_List_Eccezioni);
                holder.eventName = (TextView) row_view.findViewById(R.id.txt_evento_row_list_eccezioni);
                holder.eventLabel = (TextView) row_view.findViewById(R.id.txt_lbl_evento_row_list_eccezioni);
                holder.switchView = (SwitchCompat) row_view.findViewById(R.id.ckb_Attivato_row_List_Eccezioni);
                row_view.setTag(holder);
                return holder;
            }

            // Draws one row. Disabled rows (attivato 0) use disabled icons or a light grey tint.
            // Enabled rows load the photo URI with Picasso or show the group icon. A null photo
            // URI falls back to the contact icon. The event text and the switch follow the same
            // column.
            @Override
            public void bindView(View row_view, Context context, Cursor cursor) {
                ViewHolder holder = null;

                if (row_view.getTag() == null)
                    holder = createHolder(row_view);
                else
                    holder = (ViewHolder) row_view.getTag();

                //Mettici immagine contatto
                String uriString = cursor.getString(cursor.getColumnIndex("photo_uri"));
                // Clears any tint left from an earlier disabled row drawn in this recycled view.
                holder.avatar.setColorFilter(null);
                TextView txt_Row_Contatto = (TextView) row_view.findViewById(R.id.txt_Contatto_Row_List_Eccezioni);

                if (cursor.getInt(cursor.getColumnIndex("attivato")) == 0) {
                    txt_Row_Contatto.setText(cursor.getString(cursor.getColumnIndex("persona")));
                    txt_Row_Contatto.setEnabled(false);
                    holder.avatar.setEnabled(false);
                    if (uriString != null) {
                        // icona gruppi
                        if (uriString.equals("iconaGruppi")) {
                            holder.avatar.setImageResource(R.drawable.ic_gruppi_disabled);
                            //icona contatto
                        } else {
                            holder.avatar.setColorFilter(AppUtils.getColorCompat(R.color.grigio_molto_chiaro, context));
                        }
                    } else
                        holder.avatar.setImageResource(R.drawable.ic_contatto_disabled);
                } else {
                    holder.name.setText(cursor.getString(cursor.getColumnIndex("persona")));
                    holder.name.setEnabled(true);
                    holder.avatar.setEnabled(true);
                    if (uriString != null) {
                        // icona gruppi
                        if (uriString.equals("iconaGruppi")) {
                            holder.avatar.setImageResource(R.drawable.ic_gruppi_enabled);
                            //icona contatto
                        } else {
                            Picasso.get().load(Uri.parse(uriString)).noFade().into(holder.avatar);
                        }
                    } else
                        holder.avatar.setImageResource(R.drawable.ic_contatto_enabled);
                }

                // "tutti" stands for every event. Any other value is an event id, looked up with
                // one query per bound row, and a blank title is replaced by the "senza titolo"
                // text.
                if (cursor.getString(cursor.getColumnIndex("_idEvento")).equals("tutti")) {
                    holder.eventName.setText(getString(R.string.string_tutti));
                } else {
                    Cursor cursorEvent = getContext().getContentResolver().query(ProviderUris.EVENTS_URI, null, "_id = " + cursor.getString(cursor.getColumnIndex("_idEvento")), null, null);
                    if ((cursorEvent != null) && (cursorEvent.getCount() > 0)) {
                        cursorEvent.moveToFirst();
                        String eventTitle = cursorEvent.getString(cursorEvent.getColumnIndex("nomeEvento"));
                        if (eventTitle.trim().isEmpty()) eventTitle = getString(R.string.string_senza_titolo);

                        holder.eventName.setText(eventTitle);
                    }

                    if (cursorEvent != null)
                        cursorEvent.close();
                }

                if (cursor.getInt(cursor.getColumnIndex("attivato")) == 0) {
                    holder.eventName.setEnabled(false);
                    holder.eventLabel.setEnabled(false);
                } else {
                    holder.eventName.setEnabled(true);
                    holder.eventLabel.setEnabled(true);
                }

                if (cursor.getInt(cursor.getColumnIndex("attivato")) == 1)
                    holder.switchView.setChecked(true);
                else
                    holder.switchView.setChecked(false);

                // Listeners are set again on each bind because views are recycled between rows;
                // the click handlers find their row from the view's position.
                holder.switchView.setOnClickListener(switchClickListener);

                holder.avatar.setOnClickListener(photoClickListener);
            }

            // Clears the current focus before each row is drawn. It returns null when the cursor
            // cannot reach the position, and otherwise reuses or inflates a view before binding
            // it.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null)
                    focusedView.clearFocus();
                // Move cursor to current position
                if (!mCursorAdapter.getCursor().moveToPosition(position)) return null;
                // Reuse current view if available
                View v = (convertView == null) ? newView(getContext(), mCursorAdapter.getCursor(), parent) : convertView;
                // Bind the data to the view
                bindView(v, getContext(), mCursorAdapter.getCursor());
                // Return the view
                return v;
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View rowView = getActivity().getLayoutInflater().inflate(R.layout.row_list_whitelist, parent, false);
                createHolder(rowView);
                return rowView;
            }


            class ViewHolder {
                CircleImageView avatar;
                TextView name;
                TextView eventName;
                TextView eventLabel;
                SwitchCompat switchView;
            }
        };

        // Assign adapter to ListView
        listView.setAdapter(mCursorAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(deleteRowClickListener);
    }


    /**
     * Changes only the _idEvento of the row whose id comes back under "id_eccezione"; the other
     * columns of that row stay as they were.
     */
    private void updateEventFromIntent(Intent data) {
        ContentValues values = new ContentValues();
        values.put("_idEvento", data.getExtras().getString(getContext().getPackageName() + ".ID"));
        String clause = ProviderUris.EXCEPTIONS_URI + "/" + data.getExtras().getString("id_eccezione");
        //Aggiorno solo l'evento associato all'eccezione
        getContext().getContentResolver().update(Uri.parse(clause), values, null, null);
    }

    /**
     * Hides the SMS options section of the shared layout and wires the add, order and help
     * buttons. initLoader reconnects to loader 2 if it exists, or creates it.
     */
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inf, container, savedInstanceState);
        rootView = inf.inflate(R.layout.fragment_whitelist_profili, container, false);
        rootView.findViewById(R.id.layout_sms_options).setVisibility(View.GONE);
        rootView.findViewById(R.id.actEccApp_button_add).setOnClickListener(addClickListener);
        rootView.findViewById(R.id.actEccApp_button_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrderMenu(FragmWhiteListProf.this, v);
            }
        });
        rootView.findViewById(R.id.whitelist_profili_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(v);
            }
        });

        // Prepare the loader. Either re-connect with an existing one, or start a new one.
        loader = getLoaderManager().initLoader(2, null, this);
        return rootView;
    }

    /**
     * Pairs with the registration in onResume, so the whitelist is not rebuilt while the fragment
     * is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        mCursorAdapter.unregisterDataSetObserver(mDataObserver);
    }

    /**
     * The order matters: names are refreshed first so the reload reads them, then a new adapter is
     * built and the observer is registered on that new adapter, since onPause unregistered it from
     * the old one.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshNames();
        // Ricarica le eccezioni inserite in Cursor Loader
        if (loader != null)
            loader.forceLoad();
        else
            loader = getLoaderManager().restartLoader(2, null, this);
        setupList();
        mCursorAdapter.registerDataSetObserver(mDataObserver);
    }

    /**
     * Public so the order menu's lambda, and any other caller, can pass a selection to
     * handleOrderMenu.
     */
    public boolean onOrderItemSelected(MenuItem item) {
        return handleOrderMenu(item);
    }


    //region CONTENT PROVIDER ITEMS
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mCursorAdapter != null)
            mCursorAdapter.changeCursor(data);
        updateEmptyLabel();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 2:
                // Returns a new CursorLoader
                return new CursorLoader(
                        getContext(),
                        ProviderUris.EXCEPTIONS_URI,        // Table to query
                        null,     // Projection to return
                        null,            // No selection clause
                        null,            // No selection arguments
                        AppPreferences.getOptionA48(getContext())        // Sort order
                );
            default:
                // An invalid id was passed in
                return null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Delete the reference to the existing Cursor
        if (mCursorAdapter != null)
            mCursorAdapter.changeCursor(null);
    }

    //endregion
    private final View.OnClickListener photoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The adapter cursor is moved to the tapped row, and columns are then read by
            // position: index 2 is treated as the contact id and index 6 as the group id.
            int i = listView.getPositionForView(v);
            if (i == AdapterView.INVALID_POSITION) return;
            mCursorAdapter.getCursor().moveToPosition(listView.getPositionForView(v));
            long contactId = mCursorAdapter.getCursor().getLong(2);
            // A contact id of 0 means a group row, whose members are listed if the group id is not
            // 0; any other id opens that contact in the system contacts viewer.
            if (contactId == 0) { //Se ha associato un gruppo
                long groupId = mCursorAdapter.getCursor().getLong(6);
                if (groupId != 0)
                    showGroupMembers(groupId);
            } else {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        contactId);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String contactId;

        // Request code 0 only shows an error; resultCode is never checked, so each case relies on
        // data being non-null.
        if (requestCode == 0) {
            Toast.makeText(getContext(), getString(R.string.string_errore), Toast.LENGTH_LONG).show();
            return;
        }

        switch (requestCode) {
            // The event chooser's result either inserts a new row or updates an existing one,
            // depending on updModEccezione.
            case 123:
                if (!updModEccezione) {
                    if (data != null)
                        addFromIntent(data);
                } else {
                    if (data != null)
                        updateEventFromIntent(data);
                }

                break;
            case 1001:
                if (data == null)
                    return;
                try {
                    // The last path segment of the picked contact URI is its contact id; any
                    // failure is only logged.
                    contactId = data.getData().getLastPathSegment();
                    addContactById(contactId);
                } catch (Exception exc) {
                    AppLogger.logInfo(getContext(), "FragmWhiteListProf", exc.getMessage());
                }
                break;
            case 1002:
                if (data == null)
                    return;
                // The group chooser returns the group id under the package name plus ".ID" and the
                // name under "nomeGruppo"; both are forwarded to the event chooser.
                addGroup(data.getExtras().getString(getContext().getPackageName() + ".ID"),
                        data.getExtras().getString("nomeGruppo"));
                break;
        }
    }

    /**
     * Opens the event chooser marked with "allCalls", so its result takes the all-calls branch of
     * addFromIntent.
     */
    private void pickAllCalls() {
        Intent intent = new Intent(getContext(), ActivitySceltaEventi.class);
        intent.putExtra("Activity", FragmWhiteListProf.class.getName());
        intent.putExtra("allCalls", "allCalls");
        startActivityForResult(intent, 123);
        updModEccezione = false;
    }

    /**
     * Picking a contact requires at least one stored event; otherwise a snackbar is shown. The
     * contact picker returns under request 1001, and a failed launch is only logged.
     */
    private void pickContact() {

        Cursor cursor = getContext().getContentResolver().query(ProviderUris.EVENTS_URI, null, null, null, null);

        if ((cursor == null) || (cursor.getCount() == 0))
            SnackBar.make(rootView, getString(R.string.string_5), null, 2000, null);
        else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            try {
                startActivityForResult(intent, 1001);
            } catch (Exception exc) {
                AppLogger.logInfo(getContext(), "FragmWhiteListProf", exc.getMessage());
            }

        }
        if (cursor != null)
            cursor.close();

    }

    /**
     * Inserisce un contatto nella lista contatti/gruppi della whitelist
     * da un contatto selezionato dall'utente
     *
     * @param contactId, l'id del contatto da inserire nella lista
     */

    private void addContactById(String contactId) {
        // Without READ_CONTACTS it requests the permission under code 124 and returns, so this
        // pick is dropped and the user has to choose again.
        if (AppUtils.isMarshmallowOrLater()) {
            // Verifica permessi Contatti
            if (getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 124);
                return;
            }
        }
        String[] phoneProjection = new String[]{

                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER,

        };

        ContentResolver cr = getContext().getContentResolver();
        // Query dei dati del contatto selezionato
        Cursor cursorPhones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection
                , ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        // posiziono il cursore sulla prima riga ritornata dalla query di ContentResolver
        if (cursorPhones == null)
            return;
        if (!cursorPhones.moveToFirst()) {
            cursorPhones.close();
            return;
        }
        // HAS_PHONE_NUMBER is read as text and parsed; 0 leads to the toast below and nothing is
        // added.
        if (Integer.parseInt(cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER))) > 0) {
            long pickedContactId = cursorPhones.getLong(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            String name = cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String number = cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String photoUri = cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
            Intent intent = new Intent(getContext(), ActivitySceltaEventi.class);
            intent.putExtra("Activity", FragmWhiteListProf.class.getName());
            intent.putExtra("nomeContatto", name);
            intent.putExtra("photoUri", photoUri);
            intent.putExtra("idContatto", pickedContactId);
            intent.putExtra("number", number);
            // The contact's id, name, photo URI and number go to the event chooser; its 123 result
            // then takes the contact branch of addFromIntent.
            startActivityForResult(intent, 123);
            updModEccezione = false; // reset della condizione
            cursorPhones.close();
        } else {
            Toast.makeText(getContext(), getString(R.string.string_snackbar_msg_4), Toast.LENGTH_LONG).show();
            cursorPhones.close();
        }
    }

    /**
     * Aggiunge un gruppo nella lista contatti/gruppi della whitelist
     * da un gruppo selezionato dall'utente
     *
     * @param idGruppo, l'id del gruppo da inserire nella lista
     */
    private void addGroup(String idGruppo, String nomeGruppo) {
        // Passes the group id and name to the event chooser; its 123 result takes the group branch
        // of addFromIntent.
        Intent intent = new Intent(getContext(), ActivitySceltaEventi.class);
        intent.putExtra("Activity", FragmWhiteListProf.class.getName());
        intent.putExtra("idGruppo", idGruppo);
        intent.putExtra("nomeGruppo", nomeGruppo);
        startActivityForResult(intent, 123);
        updModEccezione = false;
    }


}
