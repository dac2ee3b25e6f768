package app.map;

/**
 * A latitude/longitude in one of three coordinate kinds: 1 WGS-84 (GPS, Tianditu), 2 GCJ-02
 * (China's shifted frame, AMap and Google in China), 3 BD-09 (Baidu). The conversions are the
 * published GCJ-02 and BD-09 formulas; outside China GCJ-02 equals WGS-84.
 */
public class GeoPoint {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private final int type;
    private final double latitude;
    private final double longitude;

    public GeoPoint(int type, double latitude, double longitude) {
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The latitude in the frame the point was made in. */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The latitude with the GCJ-02 shift (and a BD-09 one) taken out: WGS-84. */
    public double getLatitudeWgs() {
        return convert(type, 1, latitude, longitude)[0];
    }

    public double getLongitudeWgs() {
        return convert(type, 1, latitude, longitude)[1];
    }

    public int getLatE6() {
        return (int) (latitude * 1E6);
    }

    public int getLonE6() {
        return (int) (longitude * 1E6);
    }

    /** {latitude, longitude} of a point of kind from, in kind to. */
    static double[] convert(int from, int to, double lat, double lng) {
        double[] p = {lat, lng};
        if (from == to)
            return p;
        if (from == 1)
            p = wgsToGcj(lat, lng);
        else if (from == 3)
            p = bdToGcj(lat, lng);
        if (to == 1)
            return gcjToWgs(p[0], p[1]);
        if (to == 3)
            return gcjToBd(p[0], p[1]);
        return p;
    }

    private static double[] wgsToGcj(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271)
            return new double[]{lat, lng};
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }

    /** The inverse of wgsToGcj, by a few correction steps. */
    private static double[] gcjToWgs(double lat, double lng) {
        double[] wgs = {lat, lng};
        for (int i = 0; i < 5; i++) {
            double[] gcj = wgsToGcj(wgs[0], wgs[1]);
            wgs[0] += lat - gcj[0];
            wgs[1] += lng - gcj[1];
        }
        return wgs;
    }

    private static double[] bdToGcj(double lat, double lng) {
        double x = lng - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }

    private static double[] gcjToBd(double lat, double lng) {
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
