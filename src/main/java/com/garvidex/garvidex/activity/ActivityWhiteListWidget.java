/*
 * Shows and edits a whitelist of contacts, contact groups and a single "all incoming calls" entry,
 * each row with an on/off flag, all stored behind WhitelistContract.CONTENT_URI. A CursorLoader
 * queries that provider sorted by "persona" and hands each cursor to a CursorAdapter that onResume
 * rebuilds every time. The add button, the row checkboxes, long clicks and the SMS switch write
 * back through the ContentResolver, and the loader then delivers the refreshed cursor. A
 * DataSetObserver, registered in onResume and removed in onPause, restarts the event service when
 * the list changes while widget or quick-start mode is active. Runtime permission answers come
 * back through onRequestPermissionsResult, which updates the SMS setting and finishes a row
 * activation left pending.
 */
package com.garvidex.garvidex.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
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
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvidex.garvidex.billing.PremiumChecker;
import com.garvidex.garvidex.classiDiUtilita.ContactsHelper;
import com.garvidex.garvidex.classiDiUtilita.DebugLog;
import com.garvidex.garvidex.classiDiUtilita.DeviceUtils;
import com.garvidex.garvidex.classiDiUtilita.DialogUtils;
import com.garvidex.garvidex.classiDiUtilita.HtmlFormatter;
import com.garvidex.garvidex.classiDiUtilita.PermissionUtils;
import com.garvidex.garvidex.customView.ConfirmationDialog;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.provider.WhitelistContract;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.settings.ServiceStatus;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Uses one loader, id 0. Its callbacks only swap cursors into whitelistAdapter and skip any result
 * that arrives before onResume has created the adapter.
 */
public class ActivityWhiteListWidget extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private ListView listView;
	private PopupMenu popupMenu;
	/**
	 * Static, so it is shared by every instance. It keeps a second settings snackbar from being
	 * shown while one is already on screen.
	 */
	private static Snackbar smsPermissionSnackbar;
	/**
	 * Kept so that onResume can call forceLoad on the same loader instead of creating a new one.
	 */
	private Loader<Cursor> cursorLoader;
	/**
	 * Replaced by a new adapter on every onResume. It is null until the first onResume, which is
	 * why the loader callbacks check it.
	 */
	private CursorAdapter whitelistAdapter;
	/**
	 * Provider row id, as text, whose activation waits for the answer to permission request 1958.
	 * onRequestPermissionsResult clears it whether or not the permissions were granted.
	 */
	private String pendingRowId;

	private final View.OnClickListener addButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			// When PermissionUtils.checkPermissions reports false for request 1945, this tap opens
			// no menu at all.
			if (DeviceUtils.hasRuntimePermissions()) {
				if (!PermissionUtils.checkPermissions(ActivityWhiteListWidget.this, 1945))
					return;

				// The storage rationale dialog is shown on top of the popup that opens below. Its
				// dismiss callback shows that popup again.
				boolean shouldShowPermDialog = ServiceStatus.shouldShowStorageDialog(ActivityWhiteListWidget.this) ||
						ActivityCompat.shouldShowRequestPermissionRationale(ActivityWhiteListWidget.this, Manifest.permission.READ_EXTERNAL_STORAGE);

				// The popup below is still built and shown after this dialog opens, so both are on
				// screen together.
				if (shouldShowPermDialog) {
					int title = R.string.string_autorizzazioni_external_data;

					ConfirmationDialog permissionRationaleDialog = new ConfirmationDialog(ActivityWhiteListWidget.this, title, "DIALOG_EX_STORAGE_PERMISSION", null, this::onStorageAccessAccepted, this::showPopupMenuAgain);
					permissionRationaleDialog.show();
				}

			}
			// A new popup is built on every tap. It is stored in the field so that
			// showPopupMenuAgain and the five-second dismiss act on this tap's menu.
			popupMenu = new PopupMenu(ActivityWhiteListWidget.this, v);
			popupMenu.setOnMenuItemClickListener(this::handlePopupMenuItem);
			popupMenu.getMenuInflater().inflate(R.menu.menu_scegli_tipo_ins, popupMenu.getMenu());

			// se la whitelist è vuota disabilita la quarta voce del menu
			Cursor c = getContentResolver().query(WhitelistContract.CONTENT_URI, null, null, null, null);
			// A null cursor counts as an empty list. Index 3 is a position in
			// menu_scegli_tipo_ins, so reordering that menu changes which item gets disabled.
			if (c == null || c.getCount() == 0)
				popupMenu.getMenu().getItem(3).setEnabled(false);

			if (c != null)
				c.close();

			popupMenu.show();
			final Handler handler = new Handler();// Handler per cancellare il popup menu se rimane visibile
			handler.postAtTime(popupMenu::dismiss, SystemClock.uptimeMillis() + 5000);// cancella il popupmenu dopo 5 secondi
		}

		// Accepting asks for storage permission with request code 1960 and clears the stored flag.
		// After that, only the platform's rationale check can bring the dialog back.
		private void onStorageAccessAccepted() {
			PermissionUtils.requestPermission(ActivityWhiteListWidget.this, 1960);
			ServiceStatus.setShowStorageDialog(ActivityWhiteListWidget.this, false);
		}

		// popupMenu is assigned later in the same onClick, before the dialog can be dismissed, so
		// this re-shows the menu built for the current tap.
		private void showPopupMenuAgain() {
			popupMenu.show();
		}

		// Returns true only when an activity was started or the all-calls row was inserted. The
		// clear case breaks out and returns false even though its dialog is shown.
		private boolean handlePopupMenuItem(final MenuItem menuItem) {
			switch (menuItem.getItemId()) {
				case R.id.item_inserisci_contatto:
					// getCount includes group rows and the all-calls row. For example, with two
					// contacts and one group already listed, the free limit refuses a further
					// contact.
					if (DeviceUtils.isEntryLimitEnabled() && !PremiumChecker.isPremium(ActivityWhiteListWidget.this) && whitelistAdapter.getCount() >= 3) {// nella versione free sono consentite al massimo 3 eccezioni
						DialogUtils.showDialog(ActivityWhiteListWidget.this, getString(R.string.string_attenzione), getString(R.string.string_dialog_freeVersion_max_eccezioni), DeviceUtils.getDrawable(R.drawable.ic_attenzione, ActivityWhiteListWidget.this));
						return false;
					} else {
						// The picked contact comes back to onActivityResult under request code
						// 1001.
						final Intent startIntent = new Intent(android.content.Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						try {
							startActivityForResult(startIntent, 1001);
							return true;
						} catch (final ActivityNotFoundException ex) {
							DebugLog.log(ActivityWhiteListWidget.this, "ActivityWhiteListWidget", ex.getMessage());
							return false;
						}
					}
				case R.id.item_inserisci_gruppo:
					// When group selection is blocked, the tap does nothing and shows no message.
					if (DeviceUtils.isGroupSelectionBlocked(ActivityWhiteListWidget.this)) return false;

					final Intent intent = new Intent(ActivityWhiteListWidget.this, ActivitySceltaGruppi.class);
					// onActivityResult reads the chosen group id and name under request code 1002.
					startActivityForResult(intent, 1002);
					return true;
				case R.id.item_all_incoming_calls:
					// Nothing checks for an existing all-calls row, so each tap inserts another
					// one.
					addAllCallsEntry();
					return true;
				case R.id.item_clear_whitelist:
					// Display a dialog to confirm this action
					final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityWhiteListWidget.this, R.style.AlertDialog);
					builder.setTitle(HtmlFormatter.fromHtml(ActivityWhiteListWidget.this.getString(R.string.string_attenzione)));
					builder.setMessage(HtmlFormatter.fromHtml(ActivityWhiteListWidget.this.getString(R.string.string_1)));
					builder.setCancelable(true);
					builder.setPositiveButton("OK", this::clearWhitelistConfirmed);
					builder.setNegativeButton(ActivityWhiteListWidget.this.getString(R.string.string_btAnnulla), this::dismissDialog);
					builder.show();
					break;
			}
			return false;
		}

		private void clearWhitelistConfirmed(final DialogInterface dialog, final int which) {
			// A null selection deletes every row. The loader then reloads an empty list, and the
			// observer may restart the service.
			getContentResolver().delete(WhitelistContract.CONTENT_URI, null, null);
			dialog.dismiss();
		}

		private void dismissDialog(final DialogInterface dialog, final int which) {
			dialog.dismiss();
		}
	};

	/**
	 * A click only shows a snackbar. Saving the setting is left to the checked-change listener
	 * below.
	 */
	private final View.OnClickListener switchClickListener = this::onSmsSwitchClicked;

	private final CompoundButton.OnCheckedChangeListener switchCheckedListener = this::onSmsSwitchCheckedChanged;

	/*
	 * Riavvia il servizio quando i dati della whitelist cambiano
	 */
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			DebugLog.log(ActivityWhiteListWidget.this, "ActivityWhiteListWidget", "DataSet whitelist onChanged!!!");

			// The service is restarted only when it is already running and one of the two modes is
			// active. It is stopped first, then started again with the widget/quick-start event
			// type.
			if (ServiceEventsHandler.isRunning(ActivityWhiteListWidget.this) && (ServiceStatus.isWidgetActive(ActivityWhiteListWidget.this) || ServiceStatus.isQuickStartActive(ActivityWhiteListWidget.this))) {
				ServiceEventsHandler.stop();
				ServiceEventsHandler.start(ActivityWhiteListWidget.this, ServiceEventsHandler.ServiceEventType.WIDGET_E_AVVIO_RAPIDO);
			}
		}
	};

	private final View.OnClickListener smsRowClickListener = this::toggleSmsSwitch;

	private final View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// -1 means the tapped view is no longer mapped to a list position, so the tap is
			// ignored.
			if (listView.getPositionForView(v) == -1)
				return;


			// Columns 1 and 5 are read by position from the loader's full projection, so they
			// depend on the provider's column order.
			whitelistAdapter.getCursor().moveToPosition(listView.getPositionForView(v));
			final long idContatto = whitelistAdapter.getCursor().getLong(1);

			// A row with contact id 0 is not a contact. Only a nonzero group id then opens the
			// member dialog; otherwise the tap does nothing.
			if (idContatto == 0) {
				//se il contatto è un gruppo
				final Long idGruppo = whitelistAdapter.getCursor().getLong(5);
				if (idGruppo != 0)
					showGroupMembersDialog(idGruppo);
			} else {
				// Opens the contact card for that contacts-provider id.
				final Uri uri = ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, idContatto);
				final Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		}
	};

	private final View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Get ID
			final int position = listView.getPositionForView(v);
			// The adapter's item id is the provider row id, which is used to build a per-row URI.
			final long id = whitelistAdapter.getItemId(position);

			// update database
			final String sID = Long.toString(id);
			// Update database
			final ContentValues vals = new ContentValues();
			// Trova la checkbox
			final CheckBox activeCheckBox = (CheckBox) v.findViewById(R.id.ckb_Attivato_row_List_Eccezioni);
			// isChecked already reflects the state after this click toggled the box.
			if (activeCheckBox.isChecked()) {
				// If enabling needs permissions that are missing, the row id is stored in
				// pendingRowId and the database is not changed until they are granted. The box
				// stays checked on screen until the list is rebound.
				if (DeviceUtils.hasRuntimePermissions() && !PermissionUtils.checkPermissions(ActivityWhiteListWidget.this, 1958)) {
					pendingRowId = sID;// save the ID
					return;
				}

				vals.put("attivato", 1);
			} else
				vals.put("attivato", 0);
			// Targets a single row through a URI of the form CONTENT_URI/rowId. The loader then
			// rebinds the list.
			getContentResolver().update(Uri.parse(WhitelistContract.CONTENT_URI + "/" + sID), vals, null, null);

			if (activeCheckBox.isChecked())
				Snackbar.make(v, getString(R.string.string_6), Snackbar.LENGTH_LONG)
						.setAction("Action", null).show();
			else
				Snackbar.make(v, getString(R.string.string_7), Snackbar.LENGTH_LONG)
						.setAction("Action", null).show();
		}
	};

	/**
	 * Deletion waits for the OK action on the snackbar. If it is ignored for five seconds, the row
	 * stays.
	 */
	private final AdapterView.OnItemLongClickListener rowLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

			// Il Long click viene usato per cancellare le eccezioni inserite
			// Prima di cancellare l'eccezione viene mostrata una Snackbar con una richiesta di conferma
			final String entryId = String.valueOf(id);
			final Snackbar snackbar;
			snackbar = Snackbar.make(view, getString(R.string.string_1), Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction("OK", button -> deleteWhitelistEntry(view, entryId));
			// Overrides the indefinite length passed to make, so the confirmation closes after
			// five seconds.
			snackbar.setDuration(5000);// set display duration to 5 seconds
			snackbar.setActionTextColor(DeviceUtils.getColor(R.color.colore_snackBar_ok, ActivityWhiteListWidget.this));
			snackbar.show();
			return true;
		}

		// The empty label is updated right away, while the list itself refreshes when the loader
		// delivers the new cursor.
		private void deleteWhitelistEntry(final View view, final String entryID) {
			getContentResolver().delete(Uri.parse(WhitelistContract.CONTENT_URI + "/" + entryID),
					null, null);
			updateEmptyLabel();

			Snackbar.make(view, getString(R.string.string_2), Snackbar.LENGTH_LONG)
					.setAction("Action", null).show();
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whitelist_widget);

		final RelativeLayout smsRow = (RelativeLayout) findViewById(R.id.lyt_Abilita_Sms);
		smsRow.setOnClickListener(smsRowClickListener);

		final SwitchCompat sw = (SwitchCompat) findViewById(R.id.white_list_widget_chk_Abilita_Sms);
		sw.setOnCheckedChangeListener(switchCheckedListener);
		sw.setOnClickListener(switchClickListener);
		// The checked listener is attached first. When the stored value is true, this call runs
		// onSmsSwitchCheckedChanged, which may check SMS permissions again.
		sw.setChecked(ServiceStatus.isSmsEnabled(ActivityWhiteListWidget.this));
		setSmsLabelsEnabled(ServiceStatus.isSmsEnabled(ActivityWhiteListWidget.this));
		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.actWhiteListWidget_button_add);
		fab.setOnClickListener(addButtonListener);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setElevation(0.0F);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setTitle(DeviceUtils.getText(this, R.string.string_title_activity_white_list_widget));
			final Drawable icon = DeviceUtils.getDrawable(R.drawable.ic_back, ActivityWhiteListWidget.this);
			getSupportActionBar().setHomeAsUpIndicator(icon);
		}
		listView = (ListView) findViewById(R.id.list_Eccezioni);

		// Initialize the Loader
		cursorLoader = getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onOptionsItemSelected(final android.view.MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rereads each row's name and photo from the contacts and groups and writes them back, so
	 * renamed contacts show their current names. All-calls rows are skipped.
	 */
	private void refreshWhitelistEntries() {
		String[] projection = {"_idContatto", "_idGruppo"};
		final Cursor c = getContentResolver().query(WhitelistContract.CONTENT_URI, projection, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				final ContactsHelper cc = new ContactsHelper(this);
				final ContentValues vals = new ContentValues();
				// A row whose contact id reads as 0 is treated as a group row in the branch below.
				final String idContatto = String.valueOf(c.getLong(0));
				final String idGruppo = c.getString(1);

				if (!"allCalls".equals(idGruppo)) {
					if (idContatto.equals("0")) {
						vals.put("persona", cc.getGroupName(idGruppo));
					} else {
						final ArrayList<ContactsHelper.ContactEntry> lst = cc.getContacts(idContatto);
						if (lst.size() > 0) {
							vals.put("persona", lst.get(0).name);
							vals.put("photo_uri", lst.get(0).photoUri);
						} else {
							// A contact no longer found keeps its stored name and photo.
							continue;
						}
					}

					// The update targets every row with this contact id, so duplicate entries for
					// the same contact are all renamed together. A group row holds no contact id and
					// is matched by its group.
					final String where = idContatto.equals("0") ? "_idGruppo=?" : "_idContatto".concat("=").concat(idContatto);
					getContentResolver().update(WhitelistContract.CONTENT_URI, vals, where, idContatto.equals("0") ? new String[]{idGruppo} : null);
				}
			}
			c.close();
		}
	}

	/**
	 * Gives only feedback. The setting itself is saved by onSmsSwitchCheckedChanged.
	 */
	private void onSmsSwitchClicked(final View view) {
		// Is the toggle on?
		final SwitchCompat enableSmsSw = (SwitchCompat) findViewById(R.id.white_list_widget_chk_Abilita_Sms);
		final int id = view.getId();
		if (id == R.id.white_list_widget_chk_Abilita_Sms) {
			if (enableSmsSw.isChecked())
				Snackbar.make(view, getString(R.string.string_abilita_sms), Snackbar.LENGTH_LONG).setAction("Action", null).show();
			else
				Snackbar.make(view, getString(R.string.string_disabilita_sms), Snackbar.LENGTH_LONG).setAction("Action", null).show();
		}
	}

	/**
	 * If SMS permissions are missing, nothing is saved and the switch stays on screen. The answer
	 * to request 1959 then either saves true or turns the switch back off.
	 */
	private void onSmsSwitchCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (isChecked && DeviceUtils.hasRuntimePermissions()) {
			if (!PermissionUtils.checkSmsPermissions(ActivityWhiteListWidget.this, 1959))
				return;
		}

		// Is the toggle on
		final int id = buttonView.getId();
		if (id == R.id.white_list_widget_chk_Abilita_Sms) {
			ServiceStatus.setSmsEnabled(isChecked, ActivityWhiteListWidget.this);
			setSmsLabelsEnabled(isChecked);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		whitelistAdapter.unregisterDataSetObserver(dataSetObserver);

	}

	/**
	 * Names are refreshed before the reload so the new cursor carries them. forceLoad delivers its
	 * result later on the main thread, after setupListAdapter below has created the adapter that
	 * receives it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshWhitelistEntries();
		// onCreate always sets cursorLoader, so restartLoader runs only if that field was never
		// assigned.
		if (cursorLoader != null)
			cursorLoader.forceLoad();
		else
			cursorLoader = getSupportLoaderManager().restartLoader(0, null, this);
		setupListAdapter();
		// Register the observer
		whitelistAdapter.registerDataSetObserver(dataSetObserver);
		updateEmptyLabel();
	}

	// Abilita o Disabilita le label Sms
	private void setSmsLabelsEnabled(final boolean isChecked) {
		if (isChecked) {
			findViewById(R.id.lyt_invia_sms_label_title).setEnabled(true);
			findViewById(R.id.lyt_invia_sms_label_summary).setEnabled(true);
		} else {
			findViewById(R.id.lyt_invia_sms_label_title).setEnabled(false);
			findViewById(R.id.lyt_invia_sms_label_summary).setEnabled(false);
		}
	}

	/**
	 * A row tap flips the switch. setChecked fires the checked-change listener, which saves the
	 * setting, but not the click listener, so the snackbar is shown here instead.
	 */
	private void toggleSmsSwitch(final View view) {
		final SwitchCompat smsSwitch = (SwitchCompat) findViewById(R.id.white_list_widget_chk_Abilita_Sms);

		if (smsSwitch.isChecked()) {
			smsSwitch.setChecked(false);
			Snackbar.make(view, getString(R.string.string_disabilita_sms), Snackbar.LENGTH_LONG).setAction("Action", null).show();
		} else {
			smsSwitch.setChecked(true);
			Snackbar.make(view, getString(R.string.string_abilita_sms), Snackbar.LENGTH_LONG).setAction("Action", null).show();
		}
	}

	/**
	 * resultCode is not checked. A cancelled pick normally returns null data and so ends at the
	 * null checks below.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 0:
				final Toast toast = Toast.makeText(ActivityWhiteListWidget.this, getString(R.string.string_errore), Toast.LENGTH_LONG);
				toast.show();
				break;
			case 1001:
				String contactID;
				if (data == null) {
					return;
				}
				try {
					// get the contact id from the Uri
					contactID = data.getData().getLastPathSegment();
					addContactFromUri(contactID);
				} catch (final Exception e) {
					DebugLog.log(this, "ActivityWhiteListWidget", e.getMessage());
				}
				break;
			case 1002:
				if (data == null) {
					return;
				}

				// The group id is read under the package-name-prefixed ".ID" key, and the name
				// under "nomeGruppo".
				final String idGruppo = data.getExtras().getString(this.getPackageName() + ".ID");
				final String nomeGruppo = data.getExtras().getString("nomeGruppo");
				addGroupEntry(idGruppo, nomeGruppo);
				break;
		}
	}

	/**
	 * The "iconaGruppi" marker in photo_uri makes bindView show the group icon instead of loading
	 * a photo.
	 */
	private void addGroupEntry(final String idGruppo, final String nomeGruppo) {
		final ContentValues values = new ContentValues();
		values.put("persona", nomeGruppo);
		values.put("photo_uri", "iconaGruppi");
		values.put("_idGruppo", idGruppo);
		getContentResolver().insert(WhitelistContract.CONTENT_URI, values);
	}

	/**
	 * Uses "allCalls" as its group value, which refreshWhitelistEntries recognises and skips.
	 */
	private void addAllCallsEntry() {
		final ContentValues values = new ContentValues();
		values.put("_idGruppo", "allCalls");
		values.put("persona", getString(R.string.string_all_incoming_calls));
		values.put("photo_uri", "iconaGruppi");
		getContentResolver().insert(WhitelistContract.CONTENT_URI, values);
	}

	/**
	 * If READ_CONTACTS is missing, the permission is requested with code 124 and this pick is
	 * dropped, so the user has to pick the contact again after granting.
	 */
	private void addContactFromUri(final String contactID) {

		if (DeviceUtils.hasRuntimePermissions() && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
					124);
			return;
		}

		final String[] projection = {Phone.CONTACT_ID, Phone.DISPLAY_NAME,
				Phone.PHOTO_THUMBNAIL_URI, Phone.HAS_PHONE_NUMBER, Phone.NUMBER};
		final String selection = Phone.CONTACT_ID + "=?";
		// Queries phone rows, so a contact with several numbers gives several rows and only the
		// first is stored. A contact with no phone rows gives an empty cursor: nothing is inserted
		// and no toast is shown.
		final Cursor cursore = getContentResolver().query(Phone.CONTENT_URI, projection, selection, new String[]{contactID}, null);

		if (cursore != null) {
			if (cursore.moveToFirst()) {
				// The column is read as text and parsed, so a value such as "1" gives 1.
				final int hasPhoneNumber = Integer.parseInt(cursore.getString(cursore.getColumnIndex(Phone.HAS_PHONE_NUMBER)));
				if (hasPhoneNumber > 0) {
					final ContentValues values = new ContentValues();
					// SELEZIONA - INSERISCI
					final long idContatto = cursore.getLong(cursore.getColumnIndex(Phone.CONTACT_ID));
					final String nomeCompleto = cursore.getString(cursore.getColumnIndex(Phone.DISPLAY_NAME));
					final String phoneNumber = cursore.getString(cursore.getColumnIndex(Phone.NUMBER));

					final String immagine = cursore.getString(cursore.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));

					values.put("persona", nomeCompleto);
					values.put("photo_uri", immagine);
					values.put("_idContatto", idContatto);
					values.put("numeroContatto", phoneNumber);
					getContentResolver().insert(WhitelistContract.CONTENT_URI, values);
				} else { // il contatto non ha alcun numero di telefono
					final Toast toast = Toast.makeText(this, getString(R.string.string_snackbar_msg_4), Toast.LENGTH_LONG);
					toast.show();
				}
			}
			cursore.close();
		}
	}

	/**
	 * When the group has no members, the loop never runs and the list shows a single placeholder
	 * item.
	 */
	private void showGroupMembersDialog(final Long idGruppo) {
		final ContactsHelper cc = new ContactsHelper(this);
		final ArrayList<ContactsHelper.GroupMember> members = cc.getGroupMembers(idGruppo);
		String[] finalItems;
		int i = 0;

		if (members.size() == 0)
			finalItems = new String[]{"Vuoto"};
		else
			finalItems = new String[members.size()];

		for (final ContactsHelper.GroupMember member : members) {
			finalItems[i] = member.name;
			i++;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
		builder.setTitle(HtmlFormatter.fromHtml(this.getString(R.string.string_visualizza_contatti_gruppi)));
		builder.setCancelable(true);
		final View dialogView = getLayoutInflater().inflate(R.layout.inflate_conflitti, null);
		builder.setView(dialogView);
		final ListView conflictsList = (ListView) dialogView.findViewById(R.id.listView_Conflitti);
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.row_list_dialog_gruppi, R.id.list_content, finalItems);
		conflictsList.setAdapter(adapter);
		builder.setPositiveButton("OK", ActivityWhiteListWidget::cancelDialog);
		builder.show();
	}

	private static void cancelDialog(final DialogInterface dialog, final int which) {
		dialog.cancel();
	}

	/**
	 * Starts with a null cursor. The next onLoadFinished fills it, and the list and long-click
	 * listener are pointed at the new adapter.
	 */
	private void setupListAdapter() {
		whitelistAdapter = new CursorAdapter(this, null, 0) {

			@Override
			public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
				return getLayoutInflater().inflate(R.layout.row_list_whitelist_widget, parent, false);
			}

			@Override
			public void bindView(final View view, final Context context, final Cursor cursor) {
				final CircleImageView circleImg = (CircleImageView) view.findViewById(R.id.CircleImageView);
				// A null photo_uri shows the default contact icon, "iconaGruppi" shows the group
				// icon, and any other value is loaded as an image URI with Picasso.
				final String uri = cursor.getString(cursor.getColumnIndex("photo_uri"));
				// Recycled row views may still carry the grey tint from a disabled row, so the
				// filter is cleared before each bind.
				circleImg.setColorFilter(null);

				final TextView lblContatto = (TextView) view.findViewById(R.id.txt_Contatto_Row_List_Eccezioni);

				if (cursor.getInt(cursor.getColumnIndex("attivato")) == 0) {
					lblContatto.setText(cursor.getString(cursor.getColumnIndex("persona")));
					lblContatto.setEnabled(false);
					circleImg.setEnabled(false);
					if (uri != null) {
						if (uri.equals("iconaGruppi")) {
							circleImg.setImageResource(R.drawable.ic_gruppi_disabled);
						} else {
							Picasso.get().load(Uri.parse(uri)).noFade().into(circleImg);
							// Disabled rows keep their photo but tint it, because no disabled
							// drawable exists for a loaded image.
							circleImg.setColorFilter(DeviceUtils.getColor(R.color.grigio_molto_chiaro, context));
						}
					} else {
						circleImg.setImageResource(R.drawable.ic_contatto_disabled);
					}
				} else {
					lblContatto.setText(cursor.getString(cursor.getColumnIndex("persona")));
					lblContatto.setEnabled(true);
					circleImg.setEnabled(true);
					if (uri != null) {
						if (uri.equals("iconaGruppi")) {
							circleImg.setImageResource(R.drawable.ic_gruppi_enabled);
						} else
							Picasso.get().load(Uri.parse(uri)).noFade().into(circleImg);
					} else {
						circleImg.setImageResource(R.drawable.ic_contatto_enabled); // rimuove l'immagine precedente se presente
					}
				}

				final CheckBox chk = (CheckBox) view.findViewById(R.id.ckb_Attivato_row_List_Eccezioni);
				// Only the value 1 checks the box. Any other value leaves it unchecked.
				if (cursor.getInt(cursor.getColumnIndex("attivato")) == 1) {
					chk.setChecked(true);
				} else {
					chk.setChecked(false);
				}

				final CheckBox activeCheckBox = (CheckBox) view.findViewById(R.id.ckb_Attivato_row_List_Eccezioni);

				// The listeners are shared by every row and find their row through
				// listView.getPositionForView, so they do not depend on this cursor position.
				activeCheckBox.setOnClickListener(checkBoxClickListener);
				circleImg.setOnClickListener(rowClickListener);
			}
		};
		listView.setAdapter(whitelistAdapter);
		listView.setOnItemLongClickListener(rowLongClickListener);
	}

	/**
	 * Runs its own query instead of using the adapter, so it is correct even before the loader has
	 * delivered. INVISIBLE keeps the label's layout space.
	 */
	private void updateEmptyLabel() {
		final Cursor c = getContentResolver().query(WhitelistContract.CONTENT_URI, null, null, null, null);
		if (c != null) {
			final TextView emptyView = (TextView) findViewById(R.id.lbl_Lista_Vuota_Eccezione);
			if (c.getCount() == 0)
				emptyView.setVisibility(View.VISIBLE);
			else
				emptyView.setVisibility(View.INVISIBLE);

			c.close();
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// permissions and grantResults are parallel arrays, and i keeps the matching index into
		// permissions.
		int i = 0;
		for (final int result : grantResults) {
			// A denied SMS permission turns the setting off on every request code. A grant saves
			// it as on only for request 1959, which the SMS switch raises.
			if (permissions[i].equals(Manifest.permission.SEND_SMS) || permissions[i].equals(Manifest.permission.RECEIVE_SMS)) {
				if (result == PackageManager.PERMISSION_DENIED) {
					// Disable the SMS part of the service if SMS permission is denied
					ServiceStatus.setSmsEnabled(false, ActivityWhiteListWidget.this);
					SwitchCompat smsSwitch = (SwitchCompat) findViewById(R.id.white_list_widget_chk_Abilita_Sms);
					if (smsSwitch != null)
						smsSwitch.setChecked(false);

					// Show the permission snackbar if it is not already shown and the rationale should be shown
					if (smsPermissionSnackbar == null || !smsPermissionSnackbar.isShown())
						if (ActivityCompat.shouldShowRequestPermissionRationale(ActivityWhiteListWidget.this, permissions[i]))
							smsPermissionSnackbar = PermissionUtils.showSettingsSnackbar(ActivityWhiteListWidget.this);
				} else if (result == PackageManager.PERMISSION_GRANTED && requestCode == 1959) {
					ServiceStatus.setSmsEnabled(true, ActivityWhiteListWidget.this);
					SwitchCompat smsSwitch = (SwitchCompat) findViewById(R.id.white_list_widget_chk_Abilita_Sms);
					if (smsSwitch != null)
						smsSwitch.setChecked(true);
				}
			}

			// READ_CALL_LOG counts only when DeviceUtils.requiresCallLogPermission is true. Denial
			// of any of these is passed to DeviceUtils.handlePermissionDenied with the content
			// resolver.
			if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE) ||
					(DeviceUtils.requiresCallLogPermission() && permissions[i].equals(Manifest.permission.READ_CALL_LOG)) ||
					permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
				if (result == PackageManager.PERMISSION_DENIED) {
					DeviceUtils.handlePermissionDenied(getContentResolver());
					// Show the permission snackbar if it is not already shown and the rationale should be shown
					if (smsPermissionSnackbar == null || !smsPermissionSnackbar.isShown())
						if (ActivityCompat.shouldShowRequestPermissionRationale(ActivityWhiteListWidget.this, permissions[i]))
							smsPermissionSnackbar = PermissionUtils.showSettingsSnackbar(ActivityWhiteListWidget.this);
				}
			}
			i++;
		}
		// The row checked while the permissions were missing is enabled once they are all granted.
		if (requestCode == 1958 && pendingRowId != null) {
			// An empty result, as from an interrupted request, counts as denied. For example,
			// {GRANTED, DENIED} gives false, so the pending row stays inactive in the database.
			boolean granted = grantResults.length > 0;
			for (final int result : grantResults)
				granted &= result == PackageManager.PERMISSION_GRANTED;
			if (granted) {
				final ContentValues vals = new ContentValues();
				vals.put("attivato", 1);
				getContentResolver().update(Uri.parse(WhitelistContract.CONTENT_URI + "/" + pendingRowId), vals, null, null);
			}
			pendingRowId = null;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// A null projection returns every column, which the positional reads in rowClickListener
		// depend on. Rows are sorted by name.
		return new CursorLoader(ActivityWhiteListWidget.this, WhitelistContract.CONTENT_URI, null, null, null, "persona");
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// A result that arrives before onResume has built the adapter is dropped. The forceLoad in
		// onResume delivers a fresh one.
		if (whitelistAdapter != null)
			whitelistAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Releases the old cursor so the adapter holds no reference to data the loader is about to
		// close.
		if (whitelistAdapter != null)
			whitelistAdapter.changeCursor(null);
	}
}
