/*
 * Fills each contact-group row from a ContactsContract.Groups cursor: the group title goes in one
 * text view and the account name in the other.
 */
package com.garvidex.garvidex.activity;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.garvidex.garvidex.premium.R;

/**
 * One row per contact group: its title and the account it belongs to.
 */
public class GroupChoiceAdapter extends CursorAdapter {

    /**
     * Provides the layout inflater used in newView.
     */
    private final ActivitySceltaGruppi activity;

    public GroupChoiceAdapter(Context context, ActivitySceltaGruppi activity, Cursor c, int flags) {
        super(context, c, flags);
        this.activity = activity;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent is passed for layout parameters only; false leaves attaching the row to the
        // list.
        return activity.getLayoutInflater().inflate(R.layout.row_list_scelta_gruppi, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.txt_Nome_Gruppo)).setText(
                cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE)));
        ((TextView) view.findViewById(R.id.txt_Account_Gruppo)).setText(
                cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME)));
    }
}
