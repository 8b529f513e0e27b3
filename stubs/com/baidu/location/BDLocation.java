/*
 * Stand-in for the Baidu location SDK, which can't be had here: a location fix (latitude,
 * longitude, fix type and street address) that can travel as a Parcelable extra.
 */
package com.baidu.location;

import android.os.Parcel;
import android.os.Parcelable;

public class BDLocation implements Parcelable {

    /**
     * These values are not the Baidu SDK's own (61 GPS fix, 62 criteria error, 63 network error,
     * 161 network fix, 167 server error), so a raw code from one will not match the other.
     */
    public static final int TypeGpsLocation = 1;
    public static final int TypeNetWorkLocation = 2;
    public static final int TypeServerError = 3;
    public static final int TypeNetWorkException = 4;
    public static final int TypeCriteriaException = 5;

    private int locType;
    private double latitude;
    private double longitude;
    private Address address = new Address();

    public BDLocation() {
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(locType);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(address.street);
        out.writeString(address.streetNumber);
    }

    public static final Creator<BDLocation> CREATOR = new Creator<BDLocation>() {
        @Override
        public BDLocation createFromParcel(Parcel in) {
            BDLocation location = new BDLocation();
            location.locType = in.readInt();
            location.latitude = in.readDouble();
            location.longitude = in.readDouble();
            location.address = new Address(in.readString(), in.readString());
            return location;
        }

        @Override
        public BDLocation[] newArray(int size) {
            return new BDLocation[size];
        }
    };
}
