package com.garvidex.garvidex.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Reads contacts, their phone numbers and the members of contact groups from the system contacts
 * provider. Every lookup that finds nothing returns an empty list, -1 or null.
 */
public class ContactsLookup {

    /**
     * A contact that belongs to a group.
     */
    public static class GroupInfo {
        public final long contactId;
        public final String name;

        GroupInfo(final long contactId, final String name) {
            this.contactId = contactId;
            this.name = name;
        }
    }

    /**
     * One phone number of a contact, with the contact's name and photo.
     */
    public static class ContactEntry {
        public final String name;
        public final String number;
        public final String photoUri;

        ContactEntry(final String name, final String number, final String photoUri) {
            this.name = name;
            this.number = number;
            this.photoUri = photoUri;
        }
    }

    private final ContentResolver resolver;

    public ContactsLookup(final Context context) {
        this.resolver = context.getContentResolver();
    }

    /**
     * True when the number belongs to no contact.
     */
    public static boolean isUnknownNumber(final String number, final Context context) {
        // A null or empty number also counts as unknown.
        return new ContactsLookup(context).getContactId(number) == -1;
    }

    /**
     * Id of the contact that owns the number, -1 when none does.
     */
    public long getContactId(final String number) {
        if (number == null || number.isEmpty()) {
            return -1;
        }
        // The number is encoded because it becomes a path segment, so characters such as '/' or
        // '#' cannot break the URI.
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        final Cursor cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            // When several contacts share the number, only the first row's id is returned.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * The phone numbers of a contact, one entry each.
     */
    public ArrayList<ContactEntry> getContactNumbers(final String contactId) {
        final ArrayList<ContactEntry> entries = new ArrayList<>();
        // A contact with several numbers gives several entries, each repeating the name and photo.
        final Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // PHOTO_URI can be null for a contact without a photo, so callers must allow a
                // null photoUri.
                entries.add(new ContactEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
            cursor.close();
        }
        return entries;
    }

    /**
     * The contacts in a group.
     */
    public ArrayList<GroupInfo> getGroupContacts(final long groupId) {
        final ArrayList<GroupInfo> members = new ArrayList<>();
        // Keeps only group-membership data rows for this group, sorted by display name.
        final Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME},
                ContactsContract.Data.MIMETYPE + "=? AND "
                        + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)},
                ContactsContract.Data.DISPLAY_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                members.add(new GroupInfo(cursor.getLong(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return members;
    }

    /**
     * Title of a group, null when the group is gone.
     */
    public String getGroupName(final String groupId) {
        final Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups.TITLE},
                ContactsContract.Groups._ID + "=?", new String[]{groupId}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Null when no group has this id.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The ringtone set on a contact, null when it has none.
     */
    public Uri getRingtoneUri(final String contactId) {
        final Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE},
                ContactsContract.Contacts._ID + "=?", new String[]{contactId}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Checked first because Uri.parse does not accept null. No custom ringtone means a
            // null result.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return Uri.parse(cursor.getString(0));
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
