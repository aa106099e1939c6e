/*
 * Queries contact groups, with member counts in SUMMARY_COUNT, from the Contacts Provider group
 * summary URI through a background CursorLoader. Only groups that have an account type and name
 * and are not flagged deleted are returned. They are ordered by account type, account name, data
 * set, then title in locale-aware ascending order.
 */
package com.garvidex.garvidex.utility;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.loader.content.CursorLoader;

public class GroupSummaryLoader extends CursorLoader {
    private static final String[] PROJECTION = {ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE,
            ContactsContract.Groups.DATA_SET, ContactsContract.Groups._ID,
            ContactsContract.Groups.TITLE, ContactsContract.Groups.SUMMARY_COUNT};
    private static final Uri GROUP_SUMMARY_URI = ContactsContract.Groups.CONTENT_SUMMARY_URI;

    public GroupSummaryLoader(Context context) {
        // The selection has no ? placeholders, so its argument array is null; COLLATE LOCALIZED
        // applies to the title key only.
        super(context, GROUP_SUMMARY_URI, PROJECTION,
                ContactsContract.Groups.ACCOUNT_TYPE+" NOT NULL AND " +
                        ContactsContract.Groups.ACCOUNT_NAME+" NOT NULL AND " +
                        ContactsContract.Groups.DELETED+"=0 ",
                null,
                ContactsContract.Groups.ACCOUNT_TYPE+", " +
                        ContactsContract.Groups.ACCOUNT_NAME+", " +
                        ContactsContract.Groups.DATA_SET+", "+
                        ContactsContract.Groups.TITLE+" COLLATE LOCALIZED ASC");
    }
}
