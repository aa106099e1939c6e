/*
 * Builds the shared MainApplication.whiteList of phone numbers from a content-provider table
 * chosen by schedule type. createWhiteList clears any current list, picks the URI and selection,
 * and starts an AsyncTask. doInBackground skips disabled rows, expands groups and single contacts
 * into numbers through ContactsLookup, and stops early on an allCalls row. onPostExecute replaces
 * the shared list only when numbers were found, so between the clear and that step the list stays
 * empty.
 */
package com.garvidex.garvidex.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.calendar.ScheduleItem;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.service.ServiceEventsHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WhiteListLoader extends AsyncTask<Void, Void, ArrayList<String>> {


    /**
     * The weak reference lets the context be collected while the task is still pending.
     */
    final WeakReference<Context> contextRef;
    /**
     * The selection is the WHERE clause for the query. Null selects every row of the table.
     */
    final String selection;
    final Uri uri;


    public WhiteListLoader(final Context context, final String selection, final Uri uri) {
        contextRef = new WeakReference<>(context);

        this.uri = uri;
        this.selection = selection;
    }

    /**
     * Clears the shared list in place, so any code holding the same reference also sees it empty.
     * Any exception thrown while clearing or logging is ignored.
     */
    public static void clearWhiteList() {
        try {
            MainApplication.whiteList.clear();
            AppLogger.logInfo(ServiceEventsHandler.getInstance(),
                    "ValorizzaArrayWhiteList",
                    "clearArrayWhiteList()" + " -> Cancellazione lista");
        } catch (Exception e) {
        }
    }

    public static void createWhiteList(final Context context,
                                       final ScheduleItem.ScheduleType type,
                                       ScheduleItem item) {

        // Una lista già presente viene svuotata prima di crearne una nuova
        ArrayList<String> currentList = MainApplication.whiteList;
        if (currentList != null && currentList.size() > 0) {
            AppLogger.logInfo(context,
                    "ValorizzaArrayWhiteList",
                    "createArrayWhiteList()" + " -> Lista non vuota!!!");

            WhiteListLoader.clearWhiteList();
        }

        AppLogger.logInfo(context,
                "ValorizzaArrayWhiteList",
                "createArrayWhiteList()" + " -> Avvio creazione lista");

        // A type not handled by this switch starts no loader and leaves the list cleared.
        switch (type) {
            case INTERNAL_PROFILE_SCHEDULER:
                AppLogger.logInfo(context,
                        "ValorizzaArrayWhiteList",
                        "createArrayWhiteList()"
                                + " -> Case: Profile!!");

                // Recupera il profilo in esecuzione
                if (item == null) {
                    // With no item passed in, the running profile is used. If none is running the
                    // else branch logs and loads nothing.
                    item = Profile.getRunningProfile(context.getContentResolver());
                }

                if (item != null) {

                    // recupera l'elenco delle whiteList associate a quel profilo
                    String sql = String.format("%s='%s' or %s='tutti'", "_idEvento", item.getId(), "_idEvento");

                    // For an item with id 7 the selection is "_idEvento='7' or _idEvento='tutti'",
                    // which matches that profile's rows plus rows holding the literal 'tutti'.
                    new WhiteListLoader(context, sql, ProviderUris.EXCEPTIONS_URI).execute();
                } else {
                    AppLogger.logInfo(context,
                            "ValorizzaArrayWhiteList",
                            "createArrayWhiteList() => NULL event OR no running events!!!!");
                }
                break;
            case CALENDAR_EVENT:
                AppLogger.logInfo(context,
                        "ValorizzaArrayWhiteList",
                        "createArrayWhiteList()"
                                + " -> Case: Calendar Events!!");

                if (item == null) {
                    // Same fallback as the profile case, using the running followed calendar
                    // event.
                    item = FollowedCalendarEvent.getRunningEvent(context.getContentResolver());
                }

                if (item != null) {

                    // recupera l'elenco delle whiteList associate a quell'evento
                    String sql = String.format("%s='%s' or %s='tutti'", "_idEventoCalendario", item.getId(), "_idEventoCalendario");
                    new WhiteListLoader(context, sql,
                            ProviderUris.CALENDAR_EXCEPTIONS_URI).execute();
                } else {
                    AppLogger.logInfo(context,
                            "ValorizzaArrayWhiteList",
                            "createArrayWhiteList()"
                                    + " => NULL event OR no running events!!!!");
                }
                break;
            case FAST_RUN:
                AppLogger.logInfo(context,
                        "ValorizzaArrayWhiteList",
                        "createArrayWhiteList()"
                                + " -> Case: Fast Run!!");

                // A null selection loads every row of the widget whitelist table.
                new WhiteListLoader(context, null, ProviderUris.WIDGET_WHITELIST_URI).execute();
                break;
        }
    }


    @Override
    protected ArrayList<String> doInBackground(Void... params) {

        synchronized (this) {
            ArrayList<String> ar = new ArrayList<>();
            Cursor cursor = contextRef.get().getContentResolver().query(this.uri, null, this.selection, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        // Only rows whose attivato column is exactly 1 count. A row holding 0 or
                        // any other value is skipped.
                        if (!(cursor.getInt(cursor.getColumnIndex("attivato")) == 1)) {
                            AppLogger.logInfo(this.contextRef.get(),
                                    "ValorizzaArrayWhiteList",
                                    "ValorizzaArrayWhiteList -> doInBackground()"
                                            + " -> Record not enabled!!");
                            continue;
                        }
                        String storedContactId = cursor.getString(cursor.getColumnIndex("_idContatto"));
                        String contactNumber = cursor.getString(cursor.getColumnIndex("numeroContatto"));
                        String group = cursor.getString(cursor.getColumnIndex("_idGruppo"));

                        // An allCalls group adds that marker and stops reading further rows. If
                        // earlier rows added "111" and "222", the result is ["111", "222",
                        // "allCalls"].
                        if (group != null && group.equals("allCalls")) {
                            ar.add("allCalls");
                            break;
                        }

                        // nessun contatto singolo: si aggiungono i numeri di tutti i contatti del gruppo
                        if (storedContactId == null) {
                            // The group id is parsed as a long. A null or non-numeric value
                            // throws, and the catch below then ends the whole load with null.
                            ArrayList<ContactsLookup.GroupInfo> array = new ContactsLookup(contextRef.get()).getGroupContacts(Long.valueOf(group));
                            for (ContactsLookup.GroupInfo ci : array) {
                                long memberId = ci.contactId;
                                ArrayList<ContactsLookup.ContactEntry> groupContacts = new ContactsLookup(contextRef.get()).getContactNumbers(String.valueOf(memberId));
                                // A member with no numbers adds nothing. A number reached through
                                // several groups or rows is added once for each, since duplicates
                                // are kept.
                                if (groupContacts.size() == 0)
                                    continue;
                                for (ContactsLookup.ContactEntry z : groupContacts) {
                                    ar.add(z.number);
                                }
                            }
                            continue;
                        }
                        // recupera il contatto oppure verifica se è stato cancellato
                        if (new ContactsLookup(contextRef.get()).getContactNumbers(storedContactId).size() > 0) {
                            long contactId = new ContactsLookup(contextRef.get()).getContactId(contactNumber);
                            ArrayList<ContactsLookup.ContactEntry> singleContact = new ContactsLookup(contextRef.get()).getContactNumbers(String.valueOf(contactId));
                            if (singleContact.size() == 0)
                                continue;
                            for (ContactsLookup.ContactEntry z : singleContact) {
                                ar.add(z.number);
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.logError(this.contextRef.get(),
                                "ValorizzaArrayWhiteList",
                                "ValorizzaArrayWhiteList -> doInBackground()"
                                        + " -> Errore bloccante!!", e, true);
                        // Any failure discards the numbers collected so far and returns null, so
                        // onPostExecute leaves the shared list as createWhiteList cleared it.
                        cursor.close();
                        return null;
                    }
                }
                cursor.close();
            } else {
                AppLogger.logInfo(this.contextRef.get(),
                        "ValorizzaArrayWhiteList",
                        "ValorizzaArrayWhiteList -> doInBackground() -> "
                                + this.uri + "=> Empty table!!!");
            }

            // An empty result is returned as null, so the shared list is never replaced by an
            // empty one.
            if (ar.size() <= 0) {
                return null;
            }
            return ar;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        if (result != null) {
            AppLogger.logInfo(contextRef.get(),
                    "ValorizzaArrayWhiteList",
                    "ValorizzaArrayWhiteList -> onPostExecute()"
                            + " -> Lista creata con successo,numero elementi: "
                            + result.size());

            // Runs on the main thread and assigns a new list with a copy of the result, so code
            // holding the old reference keeps the cleared list.
            MainApplication.whiteList = new ArrayList<>(result);
        } else {
            AppLogger.logInfo(contextRef.get(),
                    "ValorizzaArrayWhiteList",
                    "ValorizzaArrayWhiteList -> onPostExecute()" + " -> Lista == Null!!!");
        }
    }
}
