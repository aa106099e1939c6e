package com.garvidex.garvidex.calendar;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;

import androidx.annotation.NonNull;

import com.garvidex.garvidex.customException.DtEndNotValidException;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.ServiceUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Base for all scheduled items.
 *
 */
public abstract class ScheduleItem implements Serializable {

    /**
     * Fields are package-private so subclasses in this package set them directly.
     */
    String uniqueId;
    boolean active;
    public String label;
    public String note;
    long scheduledTime;
    long id;
    /**
     * A boxed Boolean starts as null, so isPinned throws until setPinned has been called.
     */
    Boolean pinned;

    /**
     * Checks if there is any active profile or calendar event
     *
     * @param context
     *         Context used to get the ContentResolver
     *
     * @return true if there is at least one profile or event activated.
     */
    public static boolean hasActiveSchedules(Context context) {

        // Short-circuits, so events are queried only when no profile is active.
        return (Profile.hasActiveProfiles(context.getContentResolver()) || FollowedCalendarEvent.hasActiveEvents(context.getContentResolver()));

    }

    public static boolean isAnyRunning(Context context) {

        return (Profile.hasExecutedProfile(context.getContentResolver()) || FollowedCalendarEvent.hasExecutedEvent(context.getContentResolver()));

    }

    /**
     * The returned list comes from the profile query and event items are added to it, so profiles
     * come first.
     */
    public static List<ScheduleItem> getAllSchedules(@NonNull Context appContext) {

        // Profiles
        List<ScheduleItem> schedules = Profile.getActiveCurrentProfiles(appContext, true);

        //noinspection SpellCheckingInspection
        if(AppPreferences.isOptionA25(appContext) && FollowedCalendarEvent.hasActiveEvents(appContext.getContentResolver())) {

            // The second argument is passed through unchanged from the profile call above.
            List<? extends ScheduleItem> events = FollowedCalendarEvent.getActiveCurrent(appContext, true);

            // Calendar events
            schedules.addAll(events);

        }

        return schedules;

    }

    /**
     * Reset all scheduled items
     *
     * @param context
     *         Context
     */
    public static void resetAll(Context context) {

        // Profiles are reset before calendar events.
        Profile.resetAll(context);
        FollowedCalendarEvent.resetAll(context);

    }

    /**
     * Enables the item.
     *
     * @param context
     *         Context
     */
    public abstract void enable(Context context);

    /**
     * Sets all the parameters related to the state and schedule coherently with it
     *
     * @param context
     *         Context
     * @param b
     *         Whether the item is enabled (run/schedule)
     */
    public abstract void setEnabledState(Context context, boolean b);

    /**
     * Called when the related state changes.
     *
     * @param enabled
     *         True if the state has (has to be) set the item on, false otherwise;
     */
    protected abstract void onEnabledChanged(final boolean enabled);

    /**
     * Delegates the ScheduleItem to manage the visibility of each specific item
     *
     * @param cr
     *         ContentResolver
     * @param show
     *         If the item should be shown on calendar or not
     */
    public abstract void updateCalendarVisibility(final ContentResolver cr, final boolean show);

    /**
     * Set or restore the state to the specified one.
     *
     * @param context
     *         Context
     * @param on
     *         If the state has to be on or not
     */
    public abstract void applyState(Context context, boolean on);

    public void setPinned(final boolean b) {
        pinned = b;
    }

    public void setTime(long time) {
        scheduledTime = time;
    }

    public void setUniqueId(final String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Computes the next time of this item.
     *
     * @return The next time
     */
    public abstract long computeNextTime(Context context);

    /**
     * Check the validity of the dt End, it must be after dt start
     *
     * This function throws a {@code DtEndNotValidException}.
     *
     * @param context
     *          Context
     */
    public abstract void checkDtEnd(Context context) throws DtEndNotValidException;

    public void setNote(String note) {
        this.note = note;
    }

    public abstract void runNow(Context context);

    /**
     * Set the active status of this scheduler.
     *
     * @param in
     *         The {@code boolean} value to set.
     */
    public abstract void setActive(@NonNull Context context, boolean in);

    /**
     * Perform some actions on the Schedule before starting reschedule and run (i.e. re-loading schedule based on current time)
     *
     * @param context
     *         Context
     */
    public abstract void refresh(Context context);

    public long getId() {
        return id;
    }

    /**
     * Builds a Notification with the specified data
     *
     * @param context
     *         Context used to retrieve the Resource/Notification Manager/Intent
     */
    public abstract Notification buildNotification(final Context context, final boolean forRun);

    /**
     * Returns the Place of this item.
     */
    public abstract Place getLinkedPlace(final ContentResolver cr);

    public long getTime() {
        return scheduledTime;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The item may not directly refer to the calendar but only have some optional data related to a calendar
     *
     * @return If the item directly references the calendar
     */
    public abstract boolean isCalendarBased();

    public String getNote() {
        return note;
    }

    public abstract ScheduleType getScheduleType();

    /**
     * Schedule without time checks as in {@link #tryReschedule(Context, boolean)}.
     *
     * @param context
     *          Context
     */
    public abstract void schedule(Context context);

    /**
     * Checks if a time is set for this schedule item
     *
     * @return true if there is a time value
     */
    public boolean hasTime() {

        // Zero and negative times both count as no time set.
        return scheduledTime > 0L;

    }

    /**
     * If the schedule item is supposed to run, i.e. it schedule time has passed
     * @param context
     *          Context
     *
     * @return true if it should run, false otherwise
     */
    public abstract boolean isDue(Context context);

    /**
     * Check if the Schedule has a label
     *
     * @return True if it has a label
     */
    public boolean hasLabel() {

        // Null and empty labels both count as no label.
        return (label != null && !getLabel().isEmpty());

    }

    public abstract boolean isRunnable();

    /**
     * Checks if the schedule item should run before trying to run it.
     *
     * @param context
     *         Context
     * @param override
     *         Run even if the item is not active
     * @return If the item has run or not
     */
    public abstract boolean tryRun(Context context, boolean override) throws Exception;

    /**
     * Indicates if the ScheduleItem is active or not
     *
     * @return true if it's active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Try to reschedule the item, starting from now
     *
     * @param context
     *         The Context
     * @param override
     *         Override the activation state
     * @return true if a re-schedule has been made
     * @throws Exception
     *         Unable to re-schedule
     */
    public abstract boolean tryReschedule(Context context, boolean override) throws Exception;

    public abstract boolean isEnabled();

    public abstract boolean isRepeating();

    public abstract boolean hasPlace();

    public abstract Place getPlace(ContentResolver cr);

    public abstract String getTitle();

    public abstract String getTimeRange();

    /**
     * Called when the item's start alarm fires; throws when the run has no valid end.
     */
    public abstract void postpone(Context context) throws DtEndNotValidException;

    /**
     * After a run: schedules the next one, or switches a one-off item off.
     */
    public abstract void scheduleNext(Context context, boolean override);

    public abstract void disable(Context context);

    /**
     * Turns back on (on) or off the wifi, bluetooth and mobile data that the item switches off.
     */
    static void switchRadios(Context context, boolean wifi, boolean bluetooth, boolean data, boolean on) {
        if (wifi) {
            ServiceUtils.toggleWifi(context, on);
        }
        if (bluetooth) {
            ServiceUtils.toggleBluetooth(context, on);
        }
        if (data) {
            ServiceUtils.toggleMobileData(context, on);
        }
    }

    public boolean isPinned() {
        // Unboxing throws NullPointerException if pinned was never set.
        return pinned;
    }

    //<editor-fold defaultstate="collapsed" desc="ScheduleType">

    /**
     * Defines which is the time scheduled
     */
    public enum ScheduleType {INTERNAL_PROFILE_SCHEDULER, CALENDAR_EVENT, FAST_RUN}


    //</editor-fold>


}
