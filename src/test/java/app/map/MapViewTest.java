package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Every map kind, through MapConfig as the screens use it: open, draw, zoom, tap a marker, use its info window. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapViewTest {
    private final int provider;
    private final int mapId;
    private final int actionId;

    @ParameterizedRobolectricTestRunner.Parameters(name = "provider {0}")
    public static List<Object[]> providers() {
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
        MapConfig.setMapProvider(provider, 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        MapConfig map = MapConfig.newInstance();
        boolean[] loaded = {false};
        map.setOnFMapLoadedListener(() -> loaded[0] = true);
        map.setButtonVisible(true);
        activity.getFragmentManager().beginTransaction().replace(container.getId(), map).commit();
        TestSupport.waitUntil(() -> loaded[0] && ((ViewGroup) activity.findViewById(mapId)).getChildCount() > 0);

        GeoPoint here = MapConfig.createPoint(22.543096, 114.057865);
        MapStatus2 status = new MapStatus2();
        status.setTarget(here);
        status.setZoom(16);
        map.setMapStatus(status);
        List<MapMarker> clicked = new ArrayList<>();
        MapMarker device = marker(here, clicked);
        device.setTitle("Car 925");
        MapMarker corner = marker(MapConfig.createPoint(22.55, 114.07), clicked);
        map.addMarker(device);
        map.addMarker(corner);
        MapPath path = new MapPath();
        path.setPoints(Arrays.asList(here, corner.getPosition()));
        map.addPath(path);
        assertNotNull(device.getOverlay());
        assertNotSame(device.getOverlay(), corner.getOverlay());
        assertNotNull(path.getOverlay());

        map.setZoom(map.getMaxZoomLevel());
        assertEquals(map.getMaxZoomLevel(), map.getMapStatus().getZoom(), 0.01);

        View surface = ((ViewGroup) activity.findViewById(mapId)).getChildAt(0);
        tap(surface, surface.getWidth() / 2f, surface.getHeight() / 2f);
        assertEquals(Collections.singletonList(device), clicked);

        boolean[] pressed = {false};
        map.setOnButtonListener(v -> pressed[0] = true);
        map.showInfoWindow(device);
        View action = activity.findViewById(actionId);
        assertTrue(action.isShown());
        action.performClick();
        assertTrue(pressed[0]);
    }

    private static MapMarker marker(GeoPoint position, List<MapMarker> clicked) {
        MapMarker marker = new MapMarker();
        marker.setPosition(position);
        marker.setIcon(R.drawable.location);
        marker.setOnMarkerClickListener(clicked::add);
        return marker;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
