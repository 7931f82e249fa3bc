/*
 * Describes a place as an id, name, address, latitude, longitude and radius, and passes it through
 * Android Parcels. writeToParcel writes the six values as long, String, String, double, double,
 * float. The Parcel constructor reads them back in that same order, so the two must be edited
 * together.
 */
package com.zensadex.velbevo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class MSPlace implements Parcelable {
    /**
     * Holds the simple class name, "MSPlace".
     */
    public static final String TAG = MSPlace.class.getSimpleName();

    private long placeID;
    private String name;
    private String address;
    private double latitude;
    private double longitude;
    private float radius;
    /**
     * Set only by the Context constructor and never written to the parcel, so a place rebuilt from
     * a Parcel has it null.
     */
    private Context mContext;

    /**
     * Leaves every field at its default: id 0, Strings null, and coordinates and radius 0.
     */
    public MSPlace() {}

    public MSPlace(Context context) {
        mContext = context;
    }

    /**
     * Sets all six parcelled values; the context stays null.
     */
    public MSPlace(long placeID, String name, String address, double latitude, double longitude, float radius) {
        this.placeID = placeID;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    /**
     * Any new field must be read here at the same position writeToParcel writes it.
     */
    public MSPlace(Parcel p) {
        this.placeID = p.readLong();
        this.name = p.readString();
        this.address = p.readString();
        this.latitude = p.readDouble();
        this.longitude = p.readDouble();
        this.radius = p.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(placeID);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(radius);
    }

    /**
     * Android looks up this static field to rebuild places; newArray only allocates an array of
     * null slots.
     */
    public static final Parcelable.Creator<MSPlace> CREATOR = new Parcelable.Creator<MSPlace>() {

        @Override
        public MSPlace createFromParcel(Parcel source) {
            return new MSPlace(source);
        }

        @Override
        public MSPlace[] newArray(int size) {
            return new MSPlace[size];
        }

    };

    // set ID
    public void setID(long place_id) {
        // Stores the value that getPlaceID returns; there is no getID to pair with this setter.
        this.placeID = place_id;
    }

    // get ID
    public long getPlaceID() {
        return this.placeID;
    }

    // set name
    public void setName(String place_Name) {
        this.name = place_Name;
    }

    // get name
    public String getName() {
        return this.name;
    }

    // set address
    public void setAddress(String place_Address) {
        this.address = place_Address;
    }

    // get address
    public String getAddress() {
        return this.address;
    }

    // set latitude
    public void setLatitude(double place_Latitude) {
        this.latitude = place_Latitude;
    }

    // get latitude
    public double getLatitude() {
        return this.latitude;
    }

    // set longitude
    public void setLongitude(double place_Longitude) {
        this.longitude = place_Longitude;
    }

    // get longitude
    public double getLongitude() {
        return this.longitude;
    }

    // set radius
    public void setRadius(float place_Radius) {
        this.radius = place_Radius;
    }

    // get radius
    public float getRadius() {
        return this.radius;
    }
}
