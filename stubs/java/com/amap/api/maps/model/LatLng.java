// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this(latitude, longitude, true);
    }

    /** isCheck: whether the values are first brought into range (-90..90, -180..180). */
    public LatLng(double latitude, double longitude, boolean isCheck) {
        if (isCheck) {
            latitude = Math.max(-90, Math.min(90, latitude));
            longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
