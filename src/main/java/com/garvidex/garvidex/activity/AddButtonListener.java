/*
 * Handles the add button of the whitelist screen. It checks phone and contacts permissions, may
 * show a storage authorization dialog, then opens a popup menu for adding a contact, a group or
 * the allCalls entry, or for clearing the table. It stores the menu in owner.popupMenu and reads
 * owner.adapter for the free-version limit, so the activity must have been resumed first. The
 * short public methods forward to private ones for use by the listener objects it creates.
 */
package com.garvidex.garvidex.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;

import com.garvidex.garvidex.customView.AuthorizationDialog;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.TextFormatter;

class AddButtonListener implements View.OnClickListener {

    /**
     * The activity whose content resolver, adapter and popup menu this listener uses.
     */
    final ActivityWhiteListAvvioRapido owner;

    AddButtonListener(ActivityWhiteListAvvioRapido owner) {
        this.owner = owner;
    }

    private void clearAll(DialogInterface dialog, int id) {
        // A null selection deletes every row, the allCalls entry included.
        owner.getContentResolver().delete(ProviderUris.WIDGET_WHITELIST_URI, null, null);
        dialog.dismiss();
    }

    private void showPermissionHelp() {
        // Requests storage with code 1960 and turns option Fr89 off, after which only the
        // rationale check in onClick can bring the dialog back.
        PermissionUtils.requestStoragePermission(owner, 1960);
        AppPreferences.setOptionFr89(owner, false);
    }

    private void showPopupMenu() {
        owner.popupMenu.show();
    }

    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_inserisci_contatto:
                // The limit counts every adapter row, groups and allCalls included, so with three
                // rows of any kind another contact is refused.
                if (AppUtils.isFreeVersionLimited(owner) && owner.adapter.getCount() >= 3) {

                    NotificationHelper.showPremiumInfoDialog(owner, owner.getString(R.string.string_attenzione),
                            owner.getString(R.string.string_dialog_freeVersion_max_eccezioni),
                            AppUtils.getDrawableCompat(R.drawable.ic_attenzione, owner));
                    return false;
                }
                try {
                    // The picked contact comes back to the activity's onActivityResult under code
                    // 1001.
                    owner.startActivityForResult(new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI), 1001);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // With no contact picker available, the error is logged and false is returned.
                    AppLogger.logInfo(owner, "ActivityWhiteListAvvioRapido", e.getMessage());
                }
                break;
            case R.id.item_all_incoming_calls:
                owner.insertAllCallsEntry();
                return true;
            case R.id.item_inserisci_gruppo:
                // A true result from showFreeVersionDialog blocks group selection.
                if (AppUtils.showFreeVersionDialog(owner))
                    return false;
                owner.startActivityForResult(new Intent(owner, ActivitySceltaGruppi.class), 1002);
                return true;
            case R.id.item_clear_whitelist:
                final AlertDialog.Builder builder = new AlertDialog.Builder(owner, R.style.AlertDialog);
                builder.setTitle(TextFormatter.formatHtml(owner.getString(R.string.string_attenzione)));
                builder.setMessage(TextFormatter.formatHtml(owner.getString(R.string.string_1)));
                builder.setCancelable(true);
                // The table is cleared only after this confirmation.
                builder.setPositiveButton("OK", new ClearAllListener(this));
                builder.setNegativeButton(owner.getString(R.string.string_btAnnulla), (dialog, which) -> dialog.dismiss());
                builder.show();
                break;
        }
        return false;
    }

    public void onClearConfirm(DialogInterface dialog, int id) {
        clearAll(dialog, id);
    }

    public void onPermissionHelp() {
        showPermissionHelp();
    }

    public void openMenu() {
        showPopupMenu();
    }

    public boolean onMenuItem(MenuItem menuItem) {
        return handleMenuItem(menuItem);
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.isMarshmallowOrLater()) {
            // If phone or contacts permissions are missing, they are requested with code 1945 and
            // no menu opens.
            if (!PermissionUtils.requestPhoneAndContactsPermissionsWithCode(owner, 1945))
                return;
            else if (AppPreferences.isOptionFr89(owner) || ActivityCompat.shouldShowRequestPermissionRationale(owner, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Shown alongside the menu, not instead of it, when option Fr89 is set or the
                // storage rationale applies.
                final AuthorizationDialog dAuth = new AuthorizationDialog(owner, R.string.string_autorizzazioni_external_data,
                        "DIALOG_EX_STORAGE_PERMISSION",
                        null,
                        new PermissionGrantListener(this),
                        new PermissionDenyListener(this));
                dAuth.show();
            }
        }

        // A new menu is built on each click and stored on the activity.
        owner.popupMenu = new PopupMenu(owner, v);


        owner.popupMenu.setOnMenuItemClickListener(new PopupDismissListener(this));

        // Aggiungiamo le voci
        owner.popupMenu.getMenuInflater().inflate(R.menu.menu_scegli_tipo_ins, owner.popupMenu.getMenu());


        Cursor cur = owner.getContentResolver().query(ProviderUris.WIDGET_WHITELIST_URI, null, null, null, null);
        if (cur == null || cur.getCount() == 0) {
            // Item 3 of the inflated menu is disabled when the table is empty or the query returns
            // null.
            owner.popupMenu.getMenu().getItem(3).setEnabled(false);
        }
        if (cur != null) cur.close();

        owner.popupMenu.show();

        Handler handler = new Handler();
        // A task holding the menu is posted 5000 ms ahead. new Handler() binds to the UI thread's
        // looper because onClick runs there.
        handler.postAtTime(new PopupMenuDismissTask(owner.popupMenu), SystemClock.uptimeMillis() + 5000);
    }
}
