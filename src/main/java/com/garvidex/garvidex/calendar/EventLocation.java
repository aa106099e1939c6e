package com.garvidex.garvidex.calendar;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvidex.garvidex.preferences.AppPreferences;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of a Calendar Event Location
 */
public class EventLocation implements Serializable {

    /**
     * Distance from the {@link EventLocation#latLng} of the Location
     */
    private double radius;
    /**
     * Latitude and Longitude of the Location
     * (LatLng is only parcelable: writeObject and readObject carry it as two doubles)
     */
    private transient LatLng latLng;
    /**
     * Id of the owner Event or Profile.
     */
    private final long id;
    /**
     * Whether the device is inside or outside the Location
     */
    private LocationState state = LocationState.OUTSIDE;
    /**
     * Origin of this Location
     */
    private ScheduleItem.ScheduleType scheduleType;

    public EventLocation(long id) {
        this.id = id;
    }

    public EventLocation(long id, double radius, LatLng latLng, ScheduleItem.ScheduleType scheduleType) {
        this.radius = radius;
        this.latLng = latLng;
        this.id = id;
        this.scheduleType = scheduleType;
    }

    public EventLocation(long id, double latitude, double longitude, double radius, ScheduleItem.ScheduleType scheduleType) {
        this.radius = radius;
        this.scheduleType = scheduleType;
        this.latLng = new LatLng(latitude, longitude);
        this.id = id;
    }

    /**
     * Copies radius and coordinates from the place; the place itself is not kept.
     */
    public EventLocation(Place place, long id, ScheduleItem.ScheduleType scheduleType) {
        this.radius = place.radius;
        this.latLng = new LatLng(place.latitude, place.longitude);
        this.id = id;
        this.scheduleType = scheduleType;
    }

    /**
     * Throws when the device has no geocoder but returns null on network or I/O failure or no
     * match.
     */
    public static EventLocation geocode(Context context, String address) throws Exception {

        if(!Geocoder.isPresent()) {

            throw new Exception("Geocoder is not present on device!!");

        } else {
            final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses;
            try {
                // Asks for at most one result; only the first match is used.
                addresses = geocoder.getFromLocationName(address, 1);
            } catch(IOException e) {
                return null;
            }

            if(addresses != null && addresses.size() > 0) {

                // A geocoded location has no owner yet (id -1) and uses the radius from app
                // preferences.
                return new EventLocation(-1L, addresses.get(0).getLatitude(), addresses.get(0).getLongitude(), AppPreferences.getOptionKt01(context), ScheduleItem.ScheduleType.CALENDAR_EVENT);

            }

            return null;

        }

    }

    public static EventLocation forId(long id) {

        return new EventLocation(id);

    }

    public static EventLocation fromEvent(long eventId, Place place, ScheduleItem.ScheduleType scheduleType) {

        return new EventLocation(place, eventId, scheduleType);

    }

    /**
     * Check if the event status with specified ID was already shown
     *
     * @param context
     *         Context
     * @param eventId
     *         Id of the event
     *
     * @return true if the alert was previously set
     */
    public static boolean isAlertDisplayed(Context context, long eventId) {

        // Each event has its own preference key made of this prefix and the event id; the three
        // methods must share the prefix.
        @SuppressWarnings("SpellCheckingInspection") final String ALERT_DISPLAYED = "NOT_POS_ALR_DISP_";
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ALERT_DISPLAYED + eventId, false);

    }

    /**
     * Clear the flag that check if the alert was previously displayed
     *
     * @param context
     *         Context User to instantiate an {@code SharedPreferences}
     * @param eventId
     *         Id of the event
     */
    public static void clearAlertDisplayed(@NonNull Context context, long eventId) {

        @SuppressWarnings("SpellCheckingInspection") final String ALERT_DISPLAYED = "NOT_POS_ALR_DISP_";
        // Removing the key makes isAlertDisplayed return its default, false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(ALERT_DISPLAYED + eventId).apply();

    }

    /**
     * Set the flag to check if the alert was previously displayed
     *
     * @param context
     *         Context User to instantiate an {@code SharedPreferences}
     * @param eventId
     *         Id of the event
     */
    public static void setAlertDisplayed(@NonNull Context context, long eventId, boolean b) {

        @SuppressWarnings("SpellCheckingInspection") final String ALERT_DISPLAYED = "NOT_POS_ALR_DISP_";
        // apply writes asynchronously, so a read straight afterwards in another process may not
        // see it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ALERT_DISPLAYED + eventId, b).apply();

    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // An instance made from an id alone has no coordinates.
        out.writeBoolean(latLng != null);
        if (latLng != null) {
            out.writeDouble(latLng.latitude);
            out.writeDouble(latLng.longitude);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (in.readBoolean()) {
            latLng = new LatLng(in.readDouble(), in.readDouble());
        }
    }

    public long getId() {
        return id;
    }
    @SuppressWarnings({"SpellCheckingInspection", "unused"})
    public double getLatitude() {
        return latLng.latitude;
    }
    @SuppressWarnings({"SpellCheckingInspection", "unused"})
    public double getLongitude() {
        return latLng.longitude;
    }

    public double getRadius() {
        return radius;
    }

    /**
     * Check if the device is inside this Location
     *
     * @return true if the device is estimated to be inside this location
     */
    public boolean isInside() {
        return state == LocationState.INSIDE;
    }

    /**
     * Check if the device is outside this Location
     *
     * @return true if the device is estimated to be outside this location
     */
    public boolean isOutside() {
        return state == LocationState.OUTSIDE;
    }

    public ScheduleItem.ScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setInside() {

        // Writes are synchronized but reads in isInside and isOutside are not, so a reader may see
        // an older state.
        synchronized(this) {

            this.state = LocationState.INSIDE;

        }

    }

    public void setOutside() {

        synchronized(this) {
            this.state = LocationState.OUTSIDE;
        }

    }

    @Override
    public boolean equals(@Nullable Object o) {

        if(this == o) return true;

        if(o == null || EventLocation.class != o.getClass()) return false;

        EventLocation that = (EventLocation) o;

        // Identity is the owner id only; radius, position and state are ignored.
        return id == that.id;

    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "EventLocation{" +
                       "mRadius=" + radius +
                       ", mLatLng=" + latLng +
                       ", mId=" + id +
                       '}';
    }

    //<editor-fold defaultstate="collapsed" desc="LocationState">

    /**
     * Define the Location State
     */
    private enum LocationState {INSIDE, OUTSIDE}
    //</editor-fold>


}
