package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.calendar.PlaceRepository;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.calendar.ScheduleItem;
import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.customException.DtEndNotValidException;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.service.ServiceLocationHandler;
import com.garvidex.garvidex.service.ServiceNotificationListener;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.ServiceUtils;
import com.garvidex.garvidex.utility.WakeLockFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles every scheduled alarm intent: profile start/next/stop, calendar event start/next/stop
 * and quick start/stop. The target is carried either as the intent data URI or as an action of the
 * form "CATEGORY@id".
 */
public class BroadcastAlarmsHandler extends BroadcastReceiver {

    /**
     * Kept as fields so the catch blocks can still reach the profile or event that was loaded
     * before the failure. They carry over between broadcasts and are reassigned only when the
     * matching category arrives.
     */
    private Profile profile;
    private FollowedCalendarEvent calendarEvent;

    /**
     * Three stages run in turn inside one synchronized block: profile alarms, calendar event
     * alarms, then quick start. The profile and calendar stages each have their own catch, so a
     * failure in one is logged and recovered without stopping the next. One intent may match a
     * category in more than one stage. Locking on this only serializes broadcasts delivered to the
     * same receiver instance. When the intent has no categories, the part of the action before the
     * first '@' is added as its category, so "CAT@42" gets category "CAT". An intent that already
     * has categories takes nothing from its action except the id, and only when there is no data
     * URI.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppLogger.logInfo(context, "BroadcasrAllarmi", "onReceive()");


        // A sticky broadcast replayed at registration is not a real alarm, so it is ignored.
        if (isInitialStickyBroadcast()) {
            // This return comes before the wake lock is acquired, so there is nothing to release.
            return;
        }

        // From here on, every return must release the lock itself, because a return skips the
        // release at the end of the synchronized block.
        PowerManager.WakeLock wakeLock = WakeLockFactory.createWakeLock(context);
        // The 60 second timeout caps how long the lock is held if a path returns or throws without
        // calling release.
        wakeLock.acquire(60000);

        //Test dell'intent se un Profilo o Evento Calendario NON è vuoto
        if (intent.getCategories() == null) {
            //Controllo che l'Action non sia nullo
            if (intent.getAction() == null) {

                // With no categories and no action there is nothing to route on. The whole
                // schedule is rebuilt so the next alarms still get set.
                AppLogger.logError(context, "BroadcasrAllarmi", "gestioneOnReceive() - > Error: -> Empty Intent!!!", null, true);

                //Faccio ripartire il sistema
                Profile.rescheduleAll(context);
                //Allarmi più imposto il prossimo
                ServiceCalendarEventsHandler.enqueueWork(context, ServiceCalendarEventsHandler.createUpdateAlarmsIntent(context));
                //rilastio wakelock
                wakeLock.release();
                //Termino gestioneOnReceive();
                return;
            } else intent.addCategory(intent.getAction().split("@", 2)[0]);
        }
        //Lancio gestioneOnReceive in maniera SINCRONIZZATA(e non in modalità multithreads)
        synchronized (this) {
            // Inizio a gestire il Profilo
            try {

                // Azione è START (o NEXT) profilo
                if (intent.getCategories().contains(Profile.START_CATEGORY) || intent.getCategories().contains("NEXT_ALLARME_PROFILO")) {


                    //Recupero l'evento(o gli eventi)
                    profile = retrieveProfilo(context, intent);


                    //Questo insieme di profili almeno uno sarà attivo e il suo stato modificherà la mid di profili attivi il sistema
                    List<ScheduleItem> activeProfileEventSet = new ArrayList<>();
                    // This only receives a value in the branches below. It is 1 for a single
                    // resolved profile, or the list size when the profile is looked up from the
                    // database.
                    int activeProfileEventSetListSize;
                    // A null profile (no URI and no usable id) falls back to every enabled profile
                    // that is current right now.
                    if (profile == null) {
                        //+Recupero tutti i profili ATTIVI da impostare
                        activeProfileEventSet = Profile.getActiveCurrentProfiles(context, true);
                        //Dimensione dell'insieme di profili (evebti profili)
                        activeProfileEventSetListSize = activeProfileEventSet.size();
                        AppLogger.logInfo(context, "BroadcasrAllarmi", "Profile null, retrieve profiles from db, enabled and current => list size => " + activeProfileEventSetListSize);

                    } else {
                        //Nel caso di singolo profileEvent
                        activeProfileEventSet.add(profile);
                        // A profile loaded directly is added even if it is disabled. The isEnabled
                        // check in the loop below then skips it.
                        activeProfileEventSetListSize = 1;
                    }


                    //Se nessun profilo è stato trovato
                    if ((profile == null) && (activeProfileEventSetListSize == 0)) {
                        // A null profile that also finds no current profiles means the alarm has
                        // no target, so every alarm is rescheduled instead.
                        AppLogger.logError(context, "BroadcasrAllarmi", "onReceive Start Profile error: mProfilo == null", null, true);
                        //Faccio ripartire il sistema
                        Profile.rescheduleAll(context);
                        //rilastio wakelock
                        wakeLock.release();
                        //Termino gestioneOnReceive();
                        return;
                    }

                    // Disabled profiles in the set are skipped without being rescheduled.
                    for (int i = 0; i < activeProfileEventSetListSize; i++) {
                        //Se il profilo non è disabilitato verifico quale azione attuare START | NEXT
                        if (activeProfileEventSet.get(i).isEnabled()) {
                            // When postponing fails, a repeating profile moves on to its next
                            // occurrence and a one-shot profile is disabled. In both cases it is
                            // not applied.
                            try {
                                //Ricavo l'eventuale posticipo
                                activeProfileEventSet.get(i).postpone(context);
                            } catch (DtEndNotValidException e) {
                                //Se posticipo FALLISCE

                                AppLogger.logError(context, "BroadcasrAllarmi", "Start/Next Profile error: DtEndNotValidException", e, true);
                                //Se è NEXT gestisco il prossimo profilo
                                if (activeProfileEventSet.get(i).isRepeating())
                                    activeProfileEventSet.get(i).scheduleNext(context, false);
                                else
                                    //Faccio ripartire il sistema
                                    activeProfileEventSet.get(i).disable(context);

                                // A profile whose postponement failed must not go on to be applied
                                // or start location tracking.
                                continue;
                            }

                            //Se il profilo è associato ad un luogo Avvio il LoocationService altrimenti setto il prossimo Profilo
                            if (activeProfileEventSet.get(i).hasPlace()) {
                                //Profilo ASSOCIATO A LUOGO

                                //Disapplico il profilo in modo da rimuover eil property eliminata dal broadcast
                                AppLogger.logInfo(context, "BroadcasrAllarmi", "Profile with place!!!");
                                ((Profile) activeProfileEventSet.get(i)).setRunning(context.getContentResolver(), false);
                                //Disattivo in fomdo il profilo
                                activeProfileEventSet.get(i).setActive(context, false);
                                //Lancio localizzazione
                                ServiceLocationHandler.startLocation(context, ScheduleItem.ScheduleType.INTERNAL_PROFILE_SCHEDULER, activeProfileEventSet.get(i).getId(), activeProfileEventSet.get(i).getPlace(context.getContentResolver()));

                            } else {
                                //Profilo con SOLO TIMER

                                AppLogger.logInfo(context, "BroadcasrAllarmi", "Profile without place!!!");
                                //Applico DND
                                if (ServiceEventsHandler.toggleProfile(context, true, (Profile) activeProfileEventSet.get(i), true, true)) {
                                    // The foreground service starts only after applyProfile
                                    // reports success.
                                    ServiceEventsHandler.startEventService(context, "com.garvidex.garvidex.intent.action.start.from.profile.event", activeProfileEventSet.get(i));
                                }

                            }

                        }
                    }


                } else if (intent.getCategories().contains(Profile.STOP_CATEGORY)) {
                    //Recupero profilo
                    profile = retrieveProfilo(context, intent);

                    // A stop without an identifiable profile falls back to whichever profile is
                    // currently active.
                    if (profile == null)
                        profile = Profile.getRunningProfile(context.getContentResolver());

                    if (profile == null) {
                        //Faccio ripartire il sistema
                        resetAlarms(context);
                        // Alarms are reset first, so DND is cleared even though the exception then
                        // sends control to the generic catch, which reschedules everything.
                        throw new Exception("onReceive Stop Profile error: mProfilo == null");
                    } else {
                        //Disapplico il profilo
                        if (ServiceEventsHandler.toggleProfile(context, false, profile, true, true)) {
                            //Cambio action del servizio
                            ServiceEventsHandler.stopService(context);
                        }
                    }

                    //Se il profilo è associato ad LUOGO disabilito il LocationListener
                    if (profile.hasPlace()) {
                        // The location listener is stopped only for profiles tied to a place.
                        ServiceLocationHandler.deletePosition(context, profile);
                    }

                    //Disabilito il profilo a meno che non sia singleshot
                    profile.scheduleNext(context, false);
                }


            } catch (Exception e) {
                //Errore generico, non rilevabile
                AppLogger.logError(context, "BroadcasrAllarmi", "onReceive profil generic Exception", e, true);
                // Only a non-repeating profile is disabled after a failure, because a repeating
                // one is put back by rescheduleAll.
                if (profile != null && !profile.isRepeating()) {
                    profile.disable(context);
                }
                //Faccio ripartire il sistema
                Profile.rescheduleAll(context);

            }


            //---------EVENTI CALENDARIO
            try {

                // Azione è START (o NEXT) evento calendario
                if (intent.getCategories().contains(FollowedCalendarEvent.START_CATEGORY) || intent.getCategories().contains("NEXT_ALLARME_CALENDARIO")) {

                    //Recupero eventoCalendario
                    calendarEvent = retrieveEventoCalendario(context, intent);


                    // Returning here also skips the quick-start handling below. That path is
                    // reached only through calendar categories, so nothing is lost.
                    if (calendarEvent == null) {
                        AppLogger.logError(context, "BroadcasrAllarmi", "onReceive => Start calendar evet error: mEventoCalendario == null", null, true);
                        //CERCO GLI EVENTI A CUI ATTIVARE LA NOTIFICA
                        ServiceCalendarEventsHandler.enqueueWork(context, ServiceCalendarEventsHandler.createUpdateAlarmsIntent(context));
                        //rilastio wakelock
                        wakeLock.release();
                        //Termino intent
                        return;
                    }


                    // Presence in the system calendar is checked with the eventId field, while
                    // cancelling passes getId(). The return also skips the quick-start stage.
                    if (!ServiceCalendarEventsHandler.isEventInCalendar(context, calendarEvent.eventId)) {
                        // An event gone from the system calendar is cancelled and processing stops.
                        FollowedCalendarEvent.cancelEvent(context, calendarEvent.getId());

                        //rilascio wakelock
                        wakeLock.release();
                        return;
                    }


                    // A skipped occurrence returns before postpone, so nothing is applied for it.
                    try {
                        //Verifico se è periodico e se lo skip è valido (se la data successiva esiste)
                        if (calendarEvent.isSkipped()) {
                            wakeLock.release();
                            return;
                        }

                        //Se è un eventoCalendario che non si ripete, ma con un DTend non valido eccezione
                        calendarEvent.postpone(context);

                    } catch (DtEndNotValidException e) {
                        //Se posticipo FALLISCE
                        AppLogger.logError(context, "BroadcasrAllarmi", "Start/Next calendar event error: DtEndNotValidException", e, true);
                        // When the end date is invalid, a recurring event advances to its next
                        // occurrence. A one-shot event has its rules applied and is marked
                        // inactive.
                        if (!calendarEvent.isOneShot()) {
                            calendarEvent.scheduleNext(context, false);
                        } else {
                            calendarEvent.applyRules(context, true);
                            calendarEvent.setActive(context, false);
                        }

                        //rilascio wakelock
                        wakeLock.release();
                        return;
                    }


                    //Applico uno dei tre casi calendar-event, location-event, solo-calendar-event
                    //Nota: se c'è un evento calendario non è possibile avere sia location che altro evento calendario, perciò quando lo salvo elimino altre associazioni possibili

                    if (calendarEvent.hasPlaceAssigned(context)) {
                        // Passing false to applyRules is needed here. Location handling decides
                        // activation later.
                        AppLogger.logInfo(context, "BroadcasrAllarmi", "CAlendar event has place");
                        //NON DOVREBBE esser presente in DB, ma dal update() può capitare che ci sia!!!
                        //Faccio la set delle regole ora perchè so che è associato al luogo (è importante settare DEVO a FALSE in questa azione!!!)
                        //e la seguente funzione SETTA a TRUE se ho assegnato SOLAMENTE un luogo.
                        calendarEvent.applyRules(context, false);
                        //Disattivo in fomdo il profilo
                        calendarEvent.setActive(context, false);
                        //Lancio localizzazione
                        ServiceLocationHandler.startLocation(context, ScheduleItem.ScheduleType.CALENDAR_EVENT, calendarEvent.getId(), PlaceRepository.findById(context.getContentResolver(), calendarEvent.getPlaceId()));
                    } else {
                        //SOLO SUIONO, SOLO TESTO o TUTT0 NULLA
                        if (ServiceEventsHandler.toggleCalendarEvent(context, calendarEvent, true, true)) {
                            // As in the profile branch, the event service starts only when
                            // toggleCalendarEvent returns true.
                            ServiceEventsHandler.startEventService(context, "com.garvidex.garvidex.intent.action.start.from.calendar.event", calendarEvent);
                        }
                    }

                } else if (intent.getCategories().contains(FollowedCalendarEvent.STOP_CATEGORY)) {

                    //Recupero eventoCalendario
                    calendarEvent = retrieveEventoCalendario(context, intent);

                    // A stop without an identifiable event falls back to the currently active
                    // calendar event.
                    if (calendarEvent == null)
                        calendarEvent = FollowedCalendarEvent.getRunningEvent(context.getContentResolver());

                    if (calendarEvent == null) {
                        //Faccio ripartire il sistema
                        resetAlarms(context);
                        // Alarms are reset before throwing so DND is turned off. The catch then
                        // deactivates nothing and re-arms the notifications.
                        throw new Exception("onReceive => Stop calendar evet error: mEventoCalendario == null");
                    } else {
                        // Passing false turns the event off. The service is stopped only when this
                        // returns true. On false it keeps running, and the code still goes on to
                        // location and the next occurrence.
                        if (ServiceEventsHandler.toggleCalendarEvent(context, calendarEvent, false, true)) {
                            //Cambio action del servizio
                            ServiceEventsHandler.stopService(context);
                        }
                    }

                    // Location tracking is stopped only when it is active for this event.
                    if (ServiceLocationHandler.isLocationActive(calendarEvent)) {
                        ServiceLocationHandler.deletePosition(context, calendarEvent);
                    }

                    //Aggiorno la prossima occorrenza
                    if (!calendarEvent.isOneShot()) {
                        // A one-shot event gets no next occurrence after it stops.
                        calendarEvent.scheduleNext(context, false);
                    }
                }


            } catch (Exception e) {
                //Errore generico, non rilevabile
                AppLogger.logError(context, "BroadcasrAllarmi", "onReceive calendar event generic Exception", e, true);
                // After an error, an event that is still active is deactivated so it does not stay
                // applied.
                if (calendarEvent != null) {
                    if (calendarEvent.isActive()) {
                        calendarEvent.deactivate(context, false);
                    }
                }

                //CERCO GLI EVENTI A CUI ATTIVARE LA NOTIFICA
                ServiceCalendarEventsHandler.enqueueWork(context, ServiceCalendarEventsHandler.createUpdateAlarmsIntent(context));

            }


            //---------------AVVIO RAPIDO
            if (intent.getCategories().contains("CATEGORY_START_AVVIO_RAPIDO")) {
                // If toggleQuickStart throws, the event service is not started. The exception is
                // only logged, and the wake lock is still released after this block.
                try {
                    // The "durata" extra defaults to 0 when it is absent.
                    int duration = intent.getIntExtra("durata", 0);
                    ServiceEventsHandler.toggleQuickStart(context, true, duration);
                    ServiceEventsHandler.startEventService(context, "com.garvidex.garvidex.intent.action.start.from.widget", null);
                } catch (Android7NotAllowedDNDException e) {
                    AppLogger.logInfo(context, "BroadcasrAllarmi", "Quick start: start error: " + e.getMessage());
                }
            } else if (intent.getCategories().contains("CATEGORY_STOP_AVVIO_RAPIDO")) {
                // This is reached only when the start category is absent, so an intent carrying
                // both categories only starts a quick start.
                AppLogger.logInfo(context, "BroadcasrAllarmi", "Quick start: stopped!!!");
                try {
                    // The notification and the status bar icon are cleared in finally, so they are
                    // removed even when turning DND off is refused. The round widget's timed quick
                    // start shares this stop alarm.
                    if (AppPreferences.getOptionCe01(context))
                        ServiceEventsHandler.toggleTimedQuickStart(context, false, 0);
                    else
                        ServiceEventsHandler.toggleQuickStart(context, false, 0);
                } catch (Android7NotAllowedDNDException e) {
                    AppLogger.logInfo(context, "BroadcasrAllarmi", "Quick start: stop error: " + e.getMessage());
                } finally {
                    ServiceEventsHandler.stopService(context);

                    //-Disattivo vibrazione esclusa icona da barra di stato
                    NotificationHelper.stopQuickStart(context);
                }
            }


            //rilascio wakelock
            wakeLock.release();

        }
    }


    //Permette di recuperare il profilo in base all'istanza.
    private Profile retrieveProfilo(final Context context, final Intent intent) {
        // The data URI takes precedence over an id embedded in the action.
        Uri profileUri = intent.getData();
        // Returns null when there is neither a data URI nor an action. Unlike
        // retrieveEventoCalendario, a non-numeric id is not caught here. The NumberFormatException
        // from parseLong leaves this method and lands in the caller's generic profile catch, which
        // reschedules everything.
        Profile profile = null;
        if (profileUri != null) {
            profile = Profile.getProfileByUri(context.getContentResolver(), intent.getData());
        } else {
            if (intent.getAction() != null) {

                String action = intent.getAction();
                String retrivedID = null;
                try {
                    // With no '@', indexOf gives -1, so this substring is the whole action.
                    // parseLong then throws and the caller's generic catch handles it. Example:
                    // "X@42" gives "42".
                    retrivedID = action.substring(action.indexOf("@") + 1);
                } catch (Exception e) {
                    AppLogger.logError(context, "BroadcasrAllarmi", "retrieveProfilo()", e, true);
                }

                if (retrivedID != null)
                    profile = Profile.getById(context.getContentResolver(), Long.parseLong(retrivedID));


            }
        }
        return profile;
    }


    /**
     * Same lookup as for profiles: the URI first, then the id after '@'. A non-numeric id is
     * logged and null is returned.
     */
    private FollowedCalendarEvent retrieveEventoCalendario(final Context context, final Intent intent) {
        Uri eventUri = intent.getData();
        FollowedCalendarEvent calendarEvent = null;
        if (eventUri != null) {
            calendarEvent = FollowedCalendarEvent.getById(context.getContentResolver(), FollowedCalendarEvent.getIdFromUri(intent.getData()));
        } else {
            if (intent.getAction() != null) {

                String action = intent.getAction();

                String retrivedID = null;
                try {
                    // Example: "CAT@7" gives "7". Only the first '@' splits, so "CAT@7@1" gives
                    // "7@1", which parseLong rejects below, and null is returned.
                    retrivedID = action.substring(action.indexOf("@") + 1);
                } catch (Exception e) {
                    AppLogger.logError(context, "BroadcasrAllarmi", "retrieveEventoCalendario()", e, true);
                }


                if (retrivedID != null) {
                    try {
                        calendarEvent = FollowedCalendarEvent.getById(context.getContentResolver(), Long.parseLong(retrivedID));
                    } catch (NumberFormatException nfe) {
                        AppLogger.logError(context, "BroadcasrAllarmi", "retrieveEventoCalendario()", nfe, true);
                    }
                }
            }
        }
        return calendarEvent;
    }


    /**
     * Clears the active notification and DND set by the app, then turns system DND off. A refusal
     * to turn DND off is ignored.
     */
    private void resetAlarms(final Context context) {
        //Cancello notifica di "attivo" e con essa il DND
        ServiceEventsHandler.stopService(context);

        //Rimuovo DND impostato da Garvidex (system DND || app PDD)
        ServiceNotificationListener.broadcastFilterMode(context, NotificationManager.INTERRUPTION_FILTER_ALL);

        //DND
        try {
            ServiceUtils.restoreRingMode(context);
        } catch (Exception e) {
            //Non sono riuscito a spegnere il DND
        }
    }


}
