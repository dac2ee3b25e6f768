/*
 * Only shift() does work: it copies the fix with Location's copy constructor and then overwrites
 * just latitude and longitude, so time, accuracy and the fix's other fields stay as they were.
 */
package stubmap;

import android.location.Location;

/**
 * Not an SDK class: the shift the location SDK stand-ins (com.amap.api.location,
 * com.baidu.location) apply to a GPS fix, as the real SDKs do: WGS-84 to GCJ-02 (China's shifted
 * frame, by the published formula; no shift outside China), and GCJ-02 to Baidu's BD-09.
 */
public final class ChinaCoordinates {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private ChinaCoordinates() {
    }

    /** A copy of the fix in GCJ-02, or BD-09 when bd09 is set. */
    public static Location shift(Location fix, boolean bd09) {
        double lat = fix.getLatitude();
        double lng = fix.getLongitude();
        Location shifted = new Location(fix);
        if (!(lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271)) {
            double x = lng - 105.0;
            double y = lat - 35.0;
            double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                    + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                    + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                    + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
            double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                    + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                    + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                    + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
            double radLat = lat / 180.0 * Math.PI;
            double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
            double sqrtMagic = Math.sqrt(magic);
            lat += (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
            lng += (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        }
        if (bd09) {
            double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
            double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
            lat = z * Math.sin(theta) + 0.006;
            lng = z * Math.cos(theta) + 0.0065;
        }
        shifted.setLatitude(lat);
        shifted.setLongitude(lng);
        return shifted;
    }
}
