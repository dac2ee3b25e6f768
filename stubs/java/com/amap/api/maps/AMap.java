// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps;

import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

import stubmap.MapSurface;

/**
 * The map: keeps its markers, lines, polygons, tile overlays, camera and open info window, reports
 * camera moves and taps on the main thread, and takes my location from its LocationSource.
 */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final MapSurface surface = new MapSurface(3, 20);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean buildings = true;
    private boolean indoorMap;
    private boolean mapText = true;
    private int mapTextZIndex;
    private MyLocationStyle myLocationStyle;
    private LocationSource locationSource;
    private boolean myLocationActive;
    private Location myLocation;
    private Marker infoWindowMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    View attach(FrameLayout view) {
        surface.attach(view, this::onTap);
        surface.post(this::cameraMoved);
        return view;
    }

    private void onTap(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (surface.near(marker.getPosition().latitude, marker.getPosition().longitude, x, y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
                    marker.showInfoWindow();
                return;
            }
        }
        hideInfoWindow(infoWindowMarker);
        double[] p = surface.toLatLng(x, y);
        if (mapClickListener != null)
            mapClickListener.onMapClick(new LatLng(p[0], p[1]));
    }

    private void cameraMoved() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(getCameraPosition());
            cameraChangeListener.onCameraChangeFinish(getCameraPosition());
        }
    }

    /** Marker.showInfoWindow(): the adapter's window, else one with the title. */
    public void showInfoWindow(Marker marker) {
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (view == null && infoWindowAdapter != null)
            view = infoWindowAdapter.getInfoContents(marker);
        if (view == null && !TextUtils.isEmpty(marker.getTitle()) && surface.hasView()) {
            view = new TextView(MapsInitializer.context);
            ((TextView) view).setText(marker.getTitle());
        }
        if (view == null)
            return;
        view.setOnClickListener(v -> {
            if (infoWindowClickListener != null)
                infoWindowClickListener.onInfoWindowClick(marker);
        });
        infoWindowMarker = marker;
        surface.showWindow(view, marker.getPosition().latitude, marker.getPosition().longitude, 0);
    }

    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            surface.hideWindow();
            infoWindowMarker = null;
        }
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        update.apply(surface);
        surface.post(this::cameraMoved);
    }

    public CameraPosition getCameraPosition() {
        // Tilt is always 0 in this stub, because none of its camera updates tilts the map, while
        // AMap's camera can be tilted.
        return new CameraPosition(new LatLng(surface.latitude, surface.longitude), surface.zoom, 0, surface.bearing);
    }

    public float getMaxZoomLevel() {
        return surface.maxZoom;
    }

    public float getMinZoomLevel() {
        return surface.minZoom;
    }

    public void clear() {
        hideInfoWindow(infoWindowMarker);
        markers.clear();
        polylines.clear();
        polygons.clear();
    }

    public Projection getProjection() {
        return new Projection(surface);
    }

    public void showBuildings(boolean enabled) {
        buildings = enabled;
    }

    public void showIndoorMap(boolean enabled) {
        indoorMap = enabled;
    }

    public void showMapText(boolean enabled) {
        mapText = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMapTextZIndex(int zIndex) {
        mapTextZIndex = zIndex;
    }

    /** Activates the location source while enabled; its fixes become my location. */
    public void setMyLocationEnabled(boolean enabled) {
        if (locationSource == null || enabled == myLocationActive)
            return;
        myLocationActive = enabled;
        if (enabled)
            locationSource.activate(location -> myLocation = location);
        else
            locationSource.deactivate();
    }
}
