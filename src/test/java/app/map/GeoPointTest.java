/*
 * Converts a WGS-84 point into kinds 2 and 3 with GeoPoint.convert and checks that the point
 * really moves. It then wraps the result in a GeoPoint of that kind and expects getLatitudeWgs and
 * getLongitudeWgs to give back the original within 1e-6. A Paris point must pass through
 * unchanged.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The coordinate kinds the map views draw in: 1 WGS-84, 2 GCJ-02, 3 BD-09. */
public class GeoPointTest {

    @Test
    public void shiftedPointsComeBackToWgs84AndOnlyChinaIsShifted() {
        double lat = 22.543096;
        double lng = 114.057865;
        for (int kind : new int[]{2, 3}) {
            double[] shifted = GeoPoint.convert(1, kind, lat, lng);
            // The summed latitude and longitude change must exceed 1e-3 degrees, so a conversion
            // that returns its input fails here.
            assertTrue("kind " + kind + " moves the point", Math.abs(shifted[0] - lat) + Math.abs(shifted[1] - lng) > 1e-3);
            GeoPoint point = new GeoPoint(kind, shifted[0], shifted[1]);
            assertEquals(lat, point.getLatitudeWgs(), 1e-6);
            assertEquals(lng, point.getLongitudeWgs(), 1e-6);
        }
        double[] paris = GeoPoint.convert(1, 2, 48.8566, 2.3522);
        // A tolerance of 0: outside the shifted area, convert must return the exact inputs.
        assertEquals(48.8566, paris[0], 0);
        assertEquals(2.3522, paris[1], 0);
    }
}
