/*
 * Holds one place record: a name, latitude, longitude, a radius and a linked event id, with -1 ids
 * marking unsaved records. A record can be built from a Cursor row or a Parcel and written back to
 * a Parcel, while its subclasses add the provider access. Equality and hashing depend only on id.
 */
package com.garvidex.garvidex.calendar;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Place implements Parcelable {
    public long id;
    public String name;
    public double latitude;
    public double longitude;
    public double radius;
    public long eventId;

    /**
     * Defaults give id and eventId -1 and a fixed default name, with coordinates and radius at
     * zero.
     */
    public Place() {
        id = -1;
        name = "Nuovo Profilo";
        latitude = 0;
        longitude = 0;
        radius = 0;
        eventId = -1;
    }

    /**
     * Package-private and positional, so subclasses must pass cursors whose projection lists _id,
     * nome, latitude, longitude, raggio, idEvento in that order.
     */
    Place(Cursor cur) {
        id = cur.getLong(0);
        name = cur.getString(1);
        latitude = cur.getDouble(2);
        longitude = cur.getDouble(3);
        radius = cur.getDouble(4);
        eventId = cur.getLong(5);
    }

    /**
     * Field order must mirror writeToParcel exactly.
     */
    private Place(Parcel parcel) {
        id = parcel.readLong();
        name = parcel.readString();
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        radius = parcel.readDouble();
        eventId = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeDouble(radius);
        parcel.writeLong(eventId);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel parcel) {
            return new Place(parcel);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses instanceof, so a subclass instance with the same id counts as equal, even across
        // different subclasses.
        if (!(o instanceof Place)) {
            return false;
        }

        Place p = (Place) o;
        return id == p.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does; for example id 5 gives
        // 5, keeping hashCode consistent with the id-only equals.
        return (int)(id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Place{" +
                "id=" + id +
                ", nome='" + name + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", raggio=" + radius +
                ", idEvento=" + eventId +
                '}';
    }
}
