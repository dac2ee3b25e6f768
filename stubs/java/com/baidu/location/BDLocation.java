// Stand-in for Baidu's location SDK (not served): fixes come from the platform's GPS provider.
package com.baidu.location;

import android.location.Location;

/** A fix. */
public class BDLocation {
    private final Location location;

    BDLocation(Location location) {
        this.location = location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getRadius() {
        return location.getAccuracy();
    }
}
