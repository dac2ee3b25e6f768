/*
 * Runs the same three scenarios for every map provider, through the MapConfig API the screens use.
 * Each parameter row pairs a provider number with two ids: the container whose first child is the
 * map surface, and the action button inside that provider's info window. open() puts the MapConfig
 * fragment into a bare activity and waits for both the loaded callback and a drawn surface. The
 * tests then drive markers, paths, zoom, my location and clearMap only through MapConfig. The
 * provider is set statically, so @After resets it to follow the stored map type.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Every map kind, through MapConfig as the screens use it: open, draw, zoom, tap a marker, use its info window, turn my location off and on, clear the map. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapViewTest {
    /**
     * Provider number that open() passes to MapConfig.setMapProvider.
     */
    private final int provider;
    /**
     * Id of the container whose child 0 is the map surface the tests tap and count.
     */
    private final int mapId;
    /**
     * Id of the action button inside this provider's info window.
     */
    private final int actionId;

    @ParameterizedRobolectricTestRunner.Parameters(name = "provider {0}")
    public static List<Object[]> providers() {
        // Providers 3, 4 and 5 share ids because, as MapConfigTest checks, all three are drawn by
        // AmapView.
        return Arrays.asList(new Object[][]{
                {1, R.id.mapView, R.id.btnNavigate},
                {2, R.id.map_content, R.id.action_btn},
                {3, R.id.amap_container, R.id.action_button},
                {4, R.id.amap_container, R.id.action_button},
                {5, R.id.amap_container, R.id.action_button}});
    }

    public MapViewTest(int provider, int mapId, int actionId) {
        this.provider = provider;
        this.mapId = mapId;
        this.actionId = actionId;
    }

    @After
    public void followTheStoredMapTypeAgain() {
        MapConfig.setMapProvider(0, 0);
    }

    @Test
    public void drawsMarkersAndAPathAndReportsTheirTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapConfig map = open(activity);

        GeoPoint here = MapConfig.createPoint(22.543096, 114.057865);
        MapStatus2 status = new MapStatus2();
        status.setTarget(here);
        status.setZoom(16);
        // Centres the map on the device marker, so a later tap at the middle of the surface lands
        // on it.
        map.setMapStatus(status);
        List<MapMarker> clicked = new ArrayList<>();
        MapMarker device = marker(here, clicked);
        device.setTitle("Car 925");
        // A second marker away from the centre, so the tap must hit the right marker and not just
        // any marker.
        MapMarker corner = marker(MapConfig.createPoint(22.55, 114.07), clicked);
        map.addMarker(device);
        map.addMarker(corner);
        MapPath path = new MapPath();
        path.setPoints(Arrays.asList(here, corner.getPosition()));
        map.addPath(path);
        // addMarker and addPath attach an overlay to each model object. Distinct overlays show
        // that each marker is drawn on its own.
        assertNotNull(device.getOverlay());
        assertNotSame(device.getOverlay(), corner.getOverlay());
        assertNotNull(path.getOverlay());

        map.setZoom(map.getMaxZoomLevel());
        // The zoom set through setZoom must show up in getMapStatus within 0.01.
        assertEquals(map.getMaxZoomLevel(), map.getMapStatus().getZoom(), 0.01);

        View surface = ((ViewGroup) activity.findViewById(mapId)).getChildAt(0);
        // A tap at the centre of the surface must report the device marker exactly once, and never
        // the corner marker.
        tap(surface, surface.getWidth() / 2f, surface.getHeight() / 2f);
        assertEquals(Collections.singletonList(device), clicked);

        // A one-element array lets the lambda set a flag from inside the listener.
        boolean[] pressed = {false};
        map.setOnButtonListener(v -> pressed[0] = true);
        // Relies on setButtonVisible(true) from open(). The window's action button must be on
        // screen and pass its click to setOnButtonListener.
        map.showInfoWindow(device);
        View action = activity.findViewById(actionId);
        assertTrue(action.isShown());
        action.performClick();
        assertTrue(pressed[0]);
    }

    @Test
    public void reportsFixesWhenMyLocationIsTurnedOnAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permission is granted before the map opens, so enabling my location runs with it
        // present.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MapConfig map = open(activity);
        List<GeoPoint> fixes = new ArrayList<>();
        map.setOnFMyLocationListener(fixes::add);
        // Enabling, disabling and enabling again must still leave a working listener: the fix
        // below has to reach setOnFMyLocationListener after the toggle.
        map.setMyLocationEnabled(true);
        map.setMyLocationEnabled(false);
        map.setMyLocationEnabled(true);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(22.543096);
        location.setLongitude(114.057865);
        // Android treats a Location without both a time and an elapsed-realtime stamp as
        // incomplete, so both are set to now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        // Passes as soon as any fix arrives. waitUntil fails the test after about 10 s.
        TestSupport.waitUntil(() -> !fixes.isEmpty());
    }

    @Test
    public void keepsTheInfoWindowClosedAfterClearingTheMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapConfig map = open(activity);
        GeoPoint here = MapConfig.createPoint(22.543096, 114.057865);
        MapMarker device = marker(here, new ArrayList<>());
        device.setTitle("Car 925");
        map.addMarker(device);
        ViewGroup surface = (ViewGroup) ((ViewGroup) activity.findViewById(mapId)).getChildAt(0);
        // The surface's child count before any info window opens. After clearMap the count must
        // come back to this number.
        int bare = surface.getChildCount();
        map.showInfoWindow(device);
        assertTrue(activity.findViewById(actionId).isShown());

        // clearMap followed by a camera move: moving the map must not bring the cleared marker's
        // info window back.
        map.clearMap();
        MapStatus2 status = new MapStatus2();
        status.setTarget(MapConfig.createPoint(22.55, 114.07));
        map.setMapStatus(status);
        // Runs queued main-thread work, such as callbacks from the camera move, before the
        // children are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(bare, surface.getChildCount());
    }

    /** The chosen map in a plain activity, loaded and drawn, its info windows with buttons. */
    private MapConfig open(Activity activity) {
        MapConfig.setMapProvider(provider, 1);
        // A generated id gives the fragment transaction a container it can find with replace.
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        MapConfig map = MapConfig.newInstance();
        boolean[] loaded = {false};
        // The listener is set before the fragment is committed, so the load callback cannot be
        // missed.
        map.setOnFMapLoadedListener(() -> loaded[0] = true);
        map.setButtonVisible(true);
        // Uses the platform FragmentManager, so the MapConfig instance must be an
        // android.app.Fragment.
        activity.getFragmentManager().beginTransaction().replace(container.getId(), map).commit();
        // Waits for both the loaded callback and a child in the provider's container, because the
        // tests take child 0 as the map surface.
        TestSupport.waitUntil(() -> loaded[0] && ((ViewGroup) activity.findViewById(mapId)).getChildCount() > 0);
        return map;
    }

    /**
     * Every marker built here records its clicks in the shared list. Tests can then see which
     * marker a tap hit and how often.
     */
    private static MapMarker marker(GeoPoint position, List<MapMarker> clicked) {
        MapMarker marker = new MapMarker();
        marker.setPosition(position);
        marker.setIcon(R.drawable.location);
        marker.setOnMarkerClickListener(clicked::add);
        return marker;
    }

    /**
     * A down and an up at the same point and time, sent straight to the view, make a tap without
     * going through the window.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
