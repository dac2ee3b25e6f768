// Stand-in for AMap's location SDK (served with the 3D map, whose renderer is native code that can't load in this JVM): fixes come from the platform's GPS provider.
package com.amap.api.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import stubmap.ChinaCoordinates;

/** Reports the platform's GPS fixes, in GCJ-02 as AMap gives them, to its listener while started. */
public class AMapLocationClient {
    private final LocationManager locationManager;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private final LocationListener platformListener = location -> {
        if (listener != null)
            listener.onLocationChanged(new AMapLocation(ChinaCoordinates.shift(location, false)));
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        // Asks only the GPS provider whatever the location mode; AMap's high-accuracy mode also
        // uses network positioning.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0, platformListener, Looper.getMainLooper());
    }

    public void stopLocation() {
        locationManager.removeUpdates(platformListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
