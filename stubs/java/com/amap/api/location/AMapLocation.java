// Stand-in for AMap's location SDK (served with the 3D map, whose renderer is native code that can't load in this JVM): fixes come from the platform's GPS provider.
package com.amap.api.location;

import android.location.Location;

/** A fix; error code 0 means a good one. */
public class AMapLocation extends Location {
    /**
     * Never set, so always 0, unlike AMap's nonzero codes on failure.
     */
    private int errorCode;

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
