/*
 * Computes the distance between two latitude/longitude points with the haversine formula on a
 * sphere.
 */
package geo;

/** Distances on the earth's surface. */
public class DistanceUtil {
    /**
     * Sphere radius in metres, which makes the result come out in metres.
     */
    private static final double EARTH_RADIUS = 6378137.0D;

    /** Great-circle distance in metres between two points given in degrees. */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = Math.sin((radLat1 - radLat2) / 2);
        double b = Math.sin(Math.toRadians(lng1 - lng2) / 2);
        // Example: from (0,0) to (1,0), a = sin(-0.5°) ≈ -0.0087265 and b = 0, so 2 × 6378137 ×
        // asin(0.0087265) ≈ 111319 m, one degree of latitude.
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a * a + Math.cos(radLat1) * Math.cos(radLat2) * b * b));
    }
}
