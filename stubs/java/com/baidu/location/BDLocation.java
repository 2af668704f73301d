// Stand-in for the Baidu location SDK: a location result as LocationClient hands it to its listeners.
package com.baidu.location;

public class BDLocation {

    /** No fix could be had. Every other type is a usable fix. */
    public static final int TypeServerError = 2;
    /** A fix taken from Android's last known location. */
    static final int TypeLastKnownLocation = 1;

    private final int locType;
    private final double latitude;
    private final double longitude;

    BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
