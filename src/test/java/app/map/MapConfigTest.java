/*
 * Checks which view MapConfig.newInstance builds and what getMapType reports. With
 * setMapProvider(0, 0) the choice follows the map type stored in AppSettings. Once a provider is
 * set, it wins over the stored type. The provider is set through static MapConfig calls, so each
 * test resets it afterwards.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppSettings;

/** Which map view a screen gets, and which MapType it sends the server. */
@RunWith(RobolectricTestRunner.class)
public class MapConfigTest {

    /**
     * Runs after each test so the provider chosen here does not carry over into other tests that
     * run in the same JVM.
     */
    @After
    public void followTheStoredMapTypeAgain() {
        MapConfig.setMapProvider(0, 0);
    }

    @Test
    public void theStoredMapTypeUntilAProviderIsChosen() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        MapConfig.setMapProvider(0, 0);
        settings.setMapType(2);
        assertTrue(MapConfig.newInstance() instanceof BaiduMapView);
        assertEquals("Baidu", MapConfig.getMapType());
        settings.setMapType(5);
        // Stored type 5 gives an AmapView that reports provider 5 and layer 2.
        MapConfig tianditu = MapConfig.newInstance();
        assertTrue(tianditu instanceof AmapView);
        assertEquals(5, tianditu.getMapProvider());
        assertEquals(2, tianditu.getMapLayer());
        assertEquals("Tianditu", MapConfig.getMapType());
        settings.setMapType(1);
        assertTrue(MapConfig.newInstance() instanceof GoogleMapView);
        assertEquals("Google", MapConfig.getMapType());

        // From here the stored type, still 1, is ignored: provider 4 draws in AmapView yet reports
        // "Google", and provider 3 reports "AMap".
        MapConfig.setMapProvider(4, 1);
        MapConfig googleTiles = MapConfig.newInstance();
        assertTrue(googleTiles instanceof AmapView);
        assertEquals(4, googleTiles.getMapProvider());
        assertEquals("Google", MapConfig.getMapType());
        MapConfig.setMapProvider(3, 1);
        assertTrue(MapConfig.newInstance() instanceof AmapView);
        assertEquals("AMap", MapConfig.getMapType());
    }
}
