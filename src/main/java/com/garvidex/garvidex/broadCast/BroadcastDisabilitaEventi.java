/*
 * Turns a tap on a notification action into a change of the running profile or calendar event; the
 * "notifica" extra picks the action and the intent's data gives the row or system event. onReceive
 * finds the target and hands it to handleProfile or handleCalendarEvent, which share setFlag to
 * write columns through the content resolver. Disabling sets the row's flag and sends a stop
 * broadcast to BroadcastAlarmsHandler. Pausing and resuming flip the ringer, a stored preference
 * and the row's "pause" column, then redraw the notification.
 */
package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.utility.AppLogger;

/**
 * Actions of the notifications built by NotificationHelper, told apart by the "notifica" extra:
 * stop of the quick start; for the running profile (data: its row) or calendar event (data: the
 * system calendar event), disable this run, pause it (ringer back, the notification shows it
 * suspended) and resume it.
 */
public class BroadcastDisabilitaEventi extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String notifica = intent.getStringExtra("notifica");
        AppLogger.logInfo(context, "BroadcastDisabilitaEventi", "onReceive() -> " + notifica);
        // An intent without the extra is only logged and does nothing else.
        if (notifica == null)
            return;
        // Any failure below is logged and swallowed, so a bad row or provider error ends only this
        // action.
        try {
            switch (notifica) {
                case "AVVIO_RAPIDO":
                    ServiceEventsHandler.stopEvents(context);
                    break;
                case "EVENTO_DISABILITA_PROFILO":
                case "EVENTO_PAUSA_PROFILO":
                case "EVENTO_RESUME_PROFILO":
                    // The profile comes from the intent's data URI; with no data, or no row found,
                    // the action is dropped.
                    Profile profilo = intent.getData() != null ? Profile.getProfileByUri(context.getContentResolver(), intent.getData()) : null;
                    if (profilo != null)
                        handleProfile(context, notifica, profilo);
                    break;
                case "EVENTO_DISABILITA_CALENDARIO":
                case "EVENTO_PAUSA_CALENDARIO":
                case "EVENTO_RESUME_CALENDARIO":
                    // Calendar actions act on whichever followed event is running now, not on the
                    // intent's data, which is kept only as the system event to mark free.
                    FollowedCalendarEvent evento = FollowedCalendarEvent.getRunningEvent(context.getContentResolver());
                    if (evento != null)
                        handleCalendarEvent(context, notifica, evento, intent.getData());
                    break;
            }
        } catch (Exception e) {
            AppLogger.logError(context, "BroadcastDisabilitaEventi", "onReceive()", e, true);
        }
    }

    private void handleProfile(Context context, String notifica, Profile profilo) throws Exception {
        Uri riga = Profile.getContentUri(profilo.getId());
        switch (notifica) {
            case "EVENTO_DISABILITA_PROFILO":
                // Only this run ends: the stop alarm restores the phone and sets the next run
                setFlag(context, riga, "disattivatoDaNotifica", true);
                // The stop action is the category joined to the id by "@", the same form
                // BroadcastEventiSistema sends when a run's window is over.
                context.sendBroadcast(new Intent(context, BroadcastAlarmsHandler.class)
                        .setAction(Profile.STOP_CATEGORY + "@" + profilo.getId()));
                break;
            case "EVENTO_PAUSA_PROFILO":
                profilo.restoreRinger(context);
                // Profiles toggle the Zu99 preference (false on pause, true on resume), while
                // calendar events toggle Zu19 below.
                AppPreferences.setOptionZu99(false, context);
                setFlag(context, riga, "pause", true);
                // The second argument is true while paused and false after resume, so the
                // notification matches the "pause" column just written.
                profilo.showNotification(context, true, false);
                break;
            case "EVENTO_RESUME_PROFILO":
                profilo.applyRinger(context, true);
                AppPreferences.setOptionZu99(true, context);
                setFlag(context, riga, "pause", false);
                profilo.showNotification(context, false, false);
                break;
        }
    }

    private void handleCalendarEvent(Context context, String notifica, FollowedCalendarEvent evento, Uri eventoSistema) throws Exception {
        Uri riga = FollowedCalendarEvent.getContentUri(evento.getId());
        switch (notifica) {
            case "EVENTO_DISABILITA_CALENDARIO":
                setFlag(context, riga, "disattivatoDaNotifica", true);
                context.sendBroadcast(new Intent(context, BroadcastAlarmsHandler.class)
                        .setAction(FollowedCalendarEvent.STOP_CATEGORY + "@" + evento.getId()));
                // The system calendar event is marked free (availability 1), so it no longer
                // counts as busy time
                if (eventoSistema != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("availability", 1);
                    // The update has no selection, so it changes only the event the URI names.
                    context.getContentResolver().update(eventoSistema, cv, null, null);
                }
                break;
            case "EVENTO_PAUSA_CALENDARIO":
                FollowedCalendarEvent.restoreRinger(context);
                AppPreferences.setOptionZu19(false, context);
                setFlag(context, riga, "pause", true);
                evento.showNotification(context, true, false);
                break;
            case "EVENTO_RESUME_CALENDARIO":
                FollowedCalendarEvent.applyRinger(context, true);
                AppPreferences.setOptionZu19(true, context);
                setFlag(context, riga, "pause", false);
                evento.showNotification(context, false, false);
                break;
        }
    }

    /**
     * Stores the boolean as 1 or 0 in the given column of the single row the URI names, for
     * example "pause" becoming 1 on pause.
     */
    private static void setFlag(Context context, Uri riga, String colonna, boolean valore) {
        ContentValues cv = new ContentValues();
        cv.put(colonna, valore ? 1 : 0);
        context.getContentResolver().update(riga, cv, null, null);
    }
}
