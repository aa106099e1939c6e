/*
 * Shows and edits the rows of the table at WIDGET_WHITELIST_URI. A CursorLoader reads the rows,
 * sorted by persona, into a CursorAdapter that is rebuilt on each resume. Tapping a row's switch
 * sets its attivato flag, and tapping its image opens the contact or lists the group's members.
 * New rows come from the contact picker (1001), the group picker (1002) or the allCalls menu item,
 * all started through AddButtonListener, which reads adapter and popupMenu directly. Each resume
 * first copies current names and photos from the contacts provider into the table. Switching a row
 * on needs phone and contacts permissions, and an attempt made without them is finished in
 * onRequestPermissionsResult through pendingId.
 */
package com.garvidex.garvidex.activity;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.calendar.ScheduleItem;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.g.SnackBar;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.ContactsLookup;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.TextFormatter;
import com.garvidex.garvidex.utility.WhiteListLoader;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Screen listing the entries stored at WIDGET_WHITELIST_URI. A row is one of three kinds: a
 * contact (_idContatto non-zero), a group (_idContatto 0 with _idGruppo set), or the single
 * "allCalls" entry. The loader callbacks below feed the CursorAdapter.
 */
public class ActivityWhiteListAvvioRapido extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Package-private so AddButtonListener can read the row count. Because a new instance replaces
     * it on every resume, a reference to it must not be kept across pauses.
     */
    CursorAdapter adapter;
    /**
     * Built by AddButtonListener on each add-button click and kept here so that listener can reach
     * the current menu.
     */
    PopupMenu popupMenu;
    private ListView listView;
    /**
     * Kept from onCreate so onResume can force a reload instead of restarting the loader.
     */
    private Loader<Cursor> loader;
    /**
     * Id of the row whose switch was turned back off while phone and contacts permissions were
     * being requested; it is switched on once they are granted.
     */
    private String pendingId;

    /**
     * Static, so one permissions snackbar is shared by all instances. isShown is checked before
     * another one is created.
     */
    private static SnackBar dialog;

    private final View.OnClickListener addClickListener = new AddButtonListener(this);
    /**
     * Registered on the adapter in onResume and removed in onPause, so the rebuild below runs only
     * while the screen is in front.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            AppLogger.logInfo(ActivityWhiteListAvvioRapido.this, "ActivityWhiteListAvvioRapido", "DataSet whitelist onChanged!!!");
            Context context = ActivityWhiteListAvvioRapido.this;
            // Ricrea la white list
            if (ServiceEventsHandler.isServiceRunning(context) && AppPreferences.getOptionC01(context)) {
                // Runs only when the service is running and option C01 is on. The list is cleared
                // before it is rebuilt for FAST_RUN with a null third argument.
                WhiteListLoader.clearWhiteList();
                WhiteListLoader.createWhiteList(context, ScheduleItem.ScheduleType.FAST_RUN, null);
            }
        }
    };
    private final View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is resolved at click time because row views are recycled. A view that
            // no longer maps to a row gives INVALID_POSITION, and the tap is ignored.
            int position = listView.getPositionForView(v);
            if (position == AdapterView.INVALID_POSITION)
                return;
            adapter.getCursor().moveToPosition(listView.getPositionForView(v));
            // Reads by column index, not name. Index 1 is the contact id and index 5 the group id,
            // which depends on the provider's column order because onCreateLoader requests a null
            // projection.
            // A contact id of 0 marks a group row.
            long contactId = adapter.getCursor().getLong(1);
            if (contactId == 0) {
                // A group id of 0 leaves nothing to show, so the tap does nothing.
                long id_group = adapter.getCursor().getLong(5);
                if (id_group != 0)
                    showGroupContacts(id_group);
            } else {//contatto
                // Opens the contact card for the stored id; for example, id 42 appends /42 to
                // Contacts.CONTENT_URI.
                Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                Intent openIntent = new Intent(Intent.ACTION_VIEW, lookupUri);
                startActivity(openIntent);
            }
        }
    };

    private final View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // CursorAdapter.getItemId returns the row's _id, which becomes the last path segment
            // of the update URI.
            int position = listView.getPositionForView(v);
            String id = Long.toString(adapter.getItemId(position));
            ContentValues values = new ContentValues();
            // v is the switch itself, so this lookup returns v. By the time onClick runs, the
            // switch already shows its new state, so isChecked means the user is turning the row
            // on.
            SwitchCompat swt_Attivato = v.findViewById(R.id.ckb_Attivato_row_List_Eccezioni);
            // Controlla se il contatto è stato cliccato per essere attivato o disattivato
            if (swt_Attivato.isChecked()) {
                // Controlla i permessi in caso di attivazione
                if (AppUtils.isMarshmallowOrLater() &&
                        !PermissionUtils.requestPhoneAndContactsPermissionsWithCode(ActivityWhiteListAvvioRapido.this, 1958)) {
                    // Se viene ritornato falso allora i permessi non ci sono quindi salva l'id
                    pendingId = id;
                    // Annulla il click sullo switch e usciamo
                    ((SwitchCompat) v).setChecked(false);
                    return;
                }
                // Reached only when the permissions are present or the device predates
                // Marshmallow.
                values.put("attivato", 1);

            } else
                values.put("attivato", 0);

            // Addresses one row by id; for example, id 7 gives WIDGET_WHITELIST_URI/7. The same
            // form is used for delete and for the pending update.
            getContentResolver().update(
                    Uri.parse(ProviderUris.WIDGET_WHITELIST_URI + "/" + id),
                    values,
                    null,
                    null);

            // The message follows the switch's final state and stays for 5000 ms.
            if (swt_Attivato.isChecked()) {
                SnackBar.make(v, getString(R.string.string_6), null, 5000, null);
            } else {
                SnackBar.make(v, getString(R.string.string_7), null, 5000, null);
            }
        }
    };
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new ItemLongClickListener(this);

    /**
     * Deletes one row by id, then re-queries the table to set the empty-list label. removeEntry is
     * the public way in.
     */
    private void deleteEntry(String id, AdapterView parent) {
        getContentResolver().delete(
                Uri.parse(ProviderUris.WIDGET_WHITELIST_URI + "/" + id),
                null,
                null);

        updateEmptyView();
        SnackBar.make(parent, getString(R.string.string_2), null, 2000, null);
    }

    private void setupAdapter() {
        // A fresh adapter with no cursor is built on every resume. Rows appear once the loader
        // delivers a cursor through onLoadFinished().
        adapter = new CursorAdapter(this, null, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Rows are recycled, so every visual property is set again on each bind. The
                // colour filter is cleared first so a grey tint from a disabled row does not carry
                // over.
                CircleImageView img = view.findViewById(R.id.CircleImageView);
                String photo = cursor.getString(cursor.getColumnIndex("photo_uri"));
                img.setColorFilter(null);
                TextView txt = view.findViewById(R.id.txt_Contatto_Row_List_Eccezioni);
                final int isAttivato = cursor.getInt(cursor.getColumnIndex("attivato"));
                // Voce disattivata
                if (isAttivato == 0) {
                    txt.setText(cursor.getString(cursor.getColumnIndex("persona")));
                    txt.setEnabled(false);
                    img.setEnabled(false);
                    if (photo != null) {
                        // The stored value iconaGruppi marks group and allCalls rows and selects a
                        // bundled drawable instead of loading a URI.
                        if (photo.equals("iconaGruppi"))
                            img.setImageResource(R.drawable.ic_gruppi_disabled);
                        else {
                            // The contact photo loads through Picasso without a fade and is tinted
                            // grey to match the disabled state.
                            Picasso.get().load(Uri.parse(photo)).noFade().into(img);
                            img.setColorFilter(AppUtils.getColorCompat(R.color.grigio_molto_chiaro, context));
                        }
                    } else
                        img.setImageResource(R.drawable.ic_contatto_disabled);
                } else {
                    txt.setText(cursor.getString(cursor.getColumnIndex("persona")));
                    txt.setEnabled(true);
                    img.setEnabled(true);
                    if (photo != null) {
                        if (photo.equals("iconaGruppi"))
                            img.setImageResource(R.drawable.ic_gruppi_enabled);
                        else
                            Picasso.get().load(Uri.parse(photo)).noFade().into(img);
                    } else
                        img.setImageResource(R.drawable.ic_contatto_enabled);
                }
                // Set on every bind because a recycled row may still hold the previous row's
                // state. Only the value 1 counts as on.
                SwitchCompat swt_Attivato = view.findViewById(R.id.ckb_Attivato_row_List_Eccezioni);
                // Controlla se il contatto è stato attivato
                if (cursor.getInt(cursor.getColumnIndex("attivato")) == 1)
                    swt_Attivato.setChecked(true);
                else
                    swt_Attivato.setChecked(false);
                // Setta i listener per entrambi gli oggetti
                view.findViewById(R.id.ckb_Attivato_row_List_Eccezioni).setOnClickListener(switchClickListener);
                // These listeners are shared by all rows and find the row by view position when
                // clicked, so nothing row-specific is captured here.
                img.setOnClickListener(photoClickListener);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {

                // Inflated against the parent but not attached, because ListView adds the view
                // itself.
                View rowView = getLayoutInflater().inflate(R.layout.row_list_whitelist_widget, parent, false);

                return rowView;
            }
        };
        // The ListView takes the new adapter on each resume, and the long-press listener is set
        // again with it.
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * Lists the members of one group in a dialog, in the order ContactsLookup returns them.
     */
    private void showGroupContacts(Long groupId) {

        String[] groupContactsName;
        ArrayList<ContactsLookup.GroupInfo> array = new ContactsLookup(this).getGroupContacts(groupId);
        // An empty group shows a single placeholder entry, and the loop below then does nothing.
        if (array.size() == 0)
            groupContactsName = new String[]{"Vuoto"};
        else
            groupContactsName = new String[array.size()];
        int i = 0;
        for (ContactsLookup.GroupInfo groupInfo : array) {
            groupContactsName[i] = groupInfo.name;
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(TextFormatter.formatHtml(getString(R.string.string_visualizza_contatti_gruppi)));
        builder.setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        // Reuses the conflicts layout, filling only its listView_Conflitti.
        View convertView = inflater.inflate(R.layout.inflate_conflitti, null);
        builder.setView(convertView);
        ListView lv = convertView.findViewById(R.id.listView_Conflitti);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.row_list_dialog_gruppi, R.id.list_content, groupContactsName);
        lv.setAdapter(adapter);
        // OK only cancels the dialog. Because it is cancelable, back also closes it.
        builder.setPositiveButton("OK", (dialogInterface, which) -> dialogInterface.cancel());
        builder.show();
    }

    /**
     * Counts rows with a separate query instead of using the adapter, so the result is right even
     * before the loader delivers. INVISIBLE keeps the label's layout space. A null cursor leaves
     * the label as it was.
     */
    private void updateEmptyView() {
        Cursor cursor;
        cursor = getContentResolver().query(
                ProviderUris.WIDGET_WHITELIST_URI,
                null,
                null,
                null,
                null);
        if (cursor != null) {
            TextView textView = findViewById(R.id.lbl_Lista_Vuota_Eccezione);
            if (cursor.getCount() == 0)
                textView.setVisibility(View.VISIBLE);
            else
                textView.setVisibility(View.INVISIBLE);
            cursor.close();
        }
    }

    /**
     * Runs on every resume to copy current names and photos from the contacts provider into the
     * table. The "allCalls" row is skipped. Group rows (contact id "0") get only their name. A
     * contact that no longer resolves keeps its stored values.
     */
    private void refreshContactNames() {
        // Index 0 is _idContatto and index 1 is _idGruppo, as listed in this projection.
        Cursor cursor = getContentResolver().query(
                ProviderUris.WIDGET_WHITELIST_URI,
                new String[]{"_idContatto", "_idGruppo"},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContactsLookup cl = new ContactsLookup(this);
                // Crea i valori da aggiornare nel database
                ContentValues values = new ContentValues();
                String idContatto = String.valueOf(cursor.getLong(0));
                String groupName = cursor.getString(1);

                // The allCalls row has no contact or group behind it, so it is left as inserted.
                if ("allCalls".equals(groupName)) {
                    continue;
                }

                // A contact id of 0 marks a group row. Its _idGruppo value is passed to
                // getGroupName to fetch the current name.
                if (idContatto.equals("0")) {
                    // Inserisce il nome del gruppo
                    values.put("persona", cl.getGroupName(groupName));
                } else {
                    ArrayList<ContactsLookup.ContactEntry> contacts = cl.getContactNumbers(idContatto);
                    // Only the first entry is used. A contact that returns no entries is skipped,
                    // so its row keeps the old name and photo.
                    if (contacts.size() > 0) {
                        values.put("persona", contacts.get(0).name);
                        values.put("photo_uri", contacts.get(0).photoUri);
                    } else {
                        continue;
                    }
                }

                // A group row holds no contact id and is matched by its group.
                String whereArg = idContatto.equals("0") ? "_idGruppo=?" : "_idContatto".concat("=").concat(idContatto);
                // Can update several rows if the same contact or group was added more than once.
                // For contact 42 the selection is _idContatto=42 with no arguments. For a group it
                // is _idGruppo=? bound to the group id.
                getContentResolver().update(ProviderUris.WIDGET_WHITELIST_URI, values, whereArg, idContatto.equals("0") ? new String[]{groupName} : null);
            }
            cursor.close();
        }

    }

    /**
     * Package-private for AddButtonListener's menu. The _idGruppo value allCalls makes
     * refreshContactNames skip this row, and the iconaGruppi marker makes bindView draw the group
     * icon.
     */
    void insertAllCallsEntry() {
        ContentValues values = new ContentValues();
        values.put("_idGruppo", "allCalls");
        values.put("persona", getString(R.string.string_all_incoming_calls));
        values.put("photo_uri", "iconaGruppi");
        getContentResolver().insert(ProviderUris.WIDGET_WHITELIST_URI, values);
    }

    /**
     * Stores one picked contact, using lastPathSegment as the CONTACT_ID in the phone-data query.
     */
    private void insertContact(String lastPathSegment) {

        // Without READ_CONTACTS, the permission is requested with code 124 and the pick is
        // dropped, so the contact must be picked again after granting.
        if (AppUtils.isMarshmallowOrLater())
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 124);
                return;
            }

        Cursor cur;
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        cur = getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                        new String[]{lastPathSegment}, null);

        // Only the first phone row is read, so a contact with several numbers stores just one
        // numeroContatto.
        if (cur != null && cur.moveToFirst()) {

            // HAS_PHONE_NUMBER is read as text and parsed. A value of 0 shows the toast instead of
            // inserting a row.
            if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER))) > 0) {

                ContentValues values = new ContentValues();

                long id = cur.getLong(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String photo = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));

                values.put("persona", name);
                values.put("photo_uri", photo);
                values.put("_idContatto", id);
                values.put("numeroContatto", phoneNumber);

                getContentResolver().insert(ProviderUris.WIDGET_WHITELIST_URI, values);

            } else {
                Toast.makeText(this, getString(R.string.string_snackbar_msg_4), Toast.LENGTH_LONG).show();
            }
        }
        if (cur != null)
            cur.close();
    }

    /**
     * Group rows get no contact id. The iconaGruppi marker selects the group drawable in bindView.
     */
    private void insertGroup(String idGruppo, String nomeGruppo) {
        ContentValues values = new ContentValues();
        values.put("persona", nomeGruppo);
        values.put("photo_uri", "iconaGruppi");
        values.put("_idGruppo", idGruppo);

        getContentResolver().insert(ProviderUris.WIDGET_WHITELIST_URI, values);
    }

    /**
     * Nothing is deleted until the snackbar action runs, and that action holds the row id and the
     * list. Returning true consumes the long press.
     */
    private boolean confirmDelete(AdapterView parent, View v, int position, long id) {
        String idOgg = String.valueOf(id);
        SnackBar.make(parent, getString(R.string.string_1), SnackBar.SnackAction.create(new DeleteEntryListener(this, idOgg, parent), getString(R.string.string_ok)), 5000, null);
        return true;
    }

    public void removeEntry(String id, AdapterView parent) {
        deleteEntry(id, parent);
    }

    /**
     * The null check covers a delivery that arrives before setupAdapter has run. changeCursor
     * closes the cursor it replaces.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (adapter != null)
            adapter.changeCursor(data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorted by persona, which gives the order of the list rows.
        return new CursorLoader(this, ProviderUris.WIDGET_WHITELIST_URI, null, null, null,
                "persona");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter keeps no reference after the loader releases it.
        if (adapter != null)
            adapter.changeCursor(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1001 and 1002 are the contact and group picks started by AddButtonListener. Code 0
        // only shows an error toast.
        switch (requestCode) {
            case 0: {
                Toast.makeText(this, getString(R.string.string_errore), Toast.LENGTH_LONG).show();
                break;
            }
            case 1001: {//Inserisci contatto
                // A result that returns no Intent inserts nothing.
                if (data == null)
                    return;
                // Any exception, such as one from a missing data URI, is logged and the insert is
                // skipped.
                try {
                    insertContact(data.getData().getLastPathSegment());
                    break;
                } catch (Exception e) {
                    AppLogger.logInfo(this, "ActivityWhiteListAvvioRapido", e.getMessage());
                    break;
                }
            }
            case 1002: {//Inserisci gruppo
                if (data == null)
                    return;
                // The group picker returns its id under the package name plus .ID, and its name
                // under nomeGruppo.
                String idGruppo = data.getExtras().getString(this.getPackageName() + ".ID");
                String nomeGruppo = data.getExtras().getString("nomeGruppo");

                insertGroup(idGruppo, nomeGruppo);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_whitelist_widget);

        // Nascondiamo le opzioni SMS
        (findViewById(R.id.layout_sms_options)).setVisibility(View.GONE);

        FloatingActionButton addB = findViewById(R.id.actWhiteListWidget_button_add);
        addB.setOnClickListener(addClickListener);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(AppUtils.getTitleSpannable(this, R.string.string_title_activity_white_list_widget));
            Drawable d = AppUtils.getDrawableCompat(R.drawable.ic_back, this);
            getSupportActionBar().setHomeAsUpIndicator(d);
        }

        listView = findViewById(R.id.list_Eccezioni);

        // Loader id 0 is the only loader here. onResume later forces it to reload, or restarts it
        // if it is null.
        loader = LoaderManager.getInstance(this).initLoader(0, null, this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, which always sets adapter before any pause.
        adapter.unregisterDataSetObserver(dataSetObserver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // permissions and grantResults are parallel arrays, walked together by counter.
        int counter = 0;
        for (int grantResult : grantResults) {
            if ((permissions[counter].equals(Manifest.permission.READ_PHONE_STATE)
                    || permissions[counter].equals(Manifest.permission.CALL_PHONE)
                    || permissions[counter].equals(Manifest.permission.READ_CONTACTS)
                    || (AppUtils.isOreoOrLater() &&
                    permissions[counter].equals(Manifest.permission.ANSWER_PHONE_CALLS)))
                    && grantResult == PackageManager.PERMISSION_DENIED) {
                // Any denied phone or contacts permission deactivates every rule;
                // ANSWER_PHONE_CALLS counts from Oreo on.
                AppUtils.deactivateAllRules(getContentResolver());

                if (dialog == null || !dialog.isShown()) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[counter]))
                        dialog = PermissionUtils.showPermissionsSnackbar(this);
                }
            }
            counter++;
        }
        // The row switched on while the permissions were missing is switched on once they are
        // all granted.
        if (requestCode == 1958 && pendingId != null) {
            // An empty result array counts as not granted. Otherwise every entry must be granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults)
                granted &= result == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                ContentValues values = new ContentValues();
                values.put("attivato", 1);
                getContentResolver().update(Uri.parse(ProviderUris.WIDGET_WHITELIST_URI + "/" + pendingId), values, null, null);
            }
            // Cleared whether or not the grant succeeded, so a later result cannot switch the row
            // on.
            pendingId = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the reload so the new cursor already carries the refreshed names and photos.
        refreshContactNames();
        // loader is set in onCreate, so forceLoad is the usual path. restartLoader covers a null
        // loader.
        if (loader != null) {
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
        // A new adapter with no cursor replaces the old one. The observer must be registered after
        // this call, because it belongs on the new instance.
        setupAdapter();
        adapter.registerDataSetObserver(dataSetObserver);
        updateEmptyView();

    }

    /**
     * Entry point for the long-click listener; it forwards to confirmDelete.
     */
    public boolean handleItemLongClick(AdapterView parent, View v, int position, long id) {
        return confirmDelete(parent, v, position, id);
    }
}
