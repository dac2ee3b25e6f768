// Stand-in for Baidu's location SDK (not served): fixes come from the platform's GPS provider.
package com.baidu.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import stubmap.ChinaCoordinates;

/**
 * Reports the platform's GPS fixes to its listeners while started, in the frame the option names
 * ("gcj02", "bd09ll" or "wgs84"); it can't be made before privacy consent.
 */
public class LocationClient {
    private static boolean agreePrivacy;
    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private final LocationListener platformListener = location -> {
        for (BDLocationListener listener : listeners)
            listener.onReceiveLocation(new BDLocation("wgs84".equals(option.coorType) ? location
                    : ChinaCoordinates.shift(location, "bd09ll".equals(option.coorType))));
    };

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public LocationClient(Context context) throws Exception {
        if (!agreePrivacy)
            throw new Exception("privacy terms not agreed");
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        // Always periodic from GPS alone: a scanSpan under 1000, including Baidu's default 0 for a
        // single fix, repeats every second, and openGps is never read.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(1000, option.scanSpan), 0, platformListener, Looper.getMainLooper());
    }

    public void stop() {
        locationManager.removeUpdates(platformListener);
    }
}
