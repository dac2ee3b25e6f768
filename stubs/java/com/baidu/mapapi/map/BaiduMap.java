// Stand-in for Baidu's map SDK (not served). It keeps what the code sets and shows a plain view.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import stubmap.MapSurface;

/**
 * The map: keeps its overlays, camera, my location and info window, and reports status changes
 * and taps on the main thread.
 */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final MapSurface surface = new MapSurface(4, 21);
    final List<Overlay> overlays = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationConfiguration myLocationConfiguration;
    private MyLocationData myLocationData;
    private InfoWindow infoWindow;
    private OnMapClickListener mapClickListener;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMarkerClickListener markerClickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        /**
         * Never called in this stub, since taps are not matched to base-map POIs, while Baidu's
         * SDK calls it for a tapped POI.
         */
        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    BaiduMap(MapView view) {
        surface.attach(view, this::onTap);
        surface.post(this::statusChanged);
    }

    private void onTap(float x, float y) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i) instanceof Marker) {
                Marker marker = (Marker) overlays.get(i);
                if (surface.near(marker.getPosition().latitude, marker.getPosition().longitude, x, y)) {
                    if (markerClickListener != null)
                        markerClickListener.onMarkerClick(marker);
                    return;
                }
            }
        }
        double[] p = surface.toLatLng(x, y);
        if (mapClickListener != null)
            mapClickListener.onMapClick(new LatLng(p[0], p[1]));
    }

    /** A change the app made: reason 3 (REASON_DEVELOPER_ANIMATION). */
    private void statusChanged() {
        if (statusChangeListener != null) {
            MapStatus status = getMapStatus();
            statusChangeListener.onMapStatusChangeStart(status, 3);
            statusChangeListener.onMapStatusChange(status);
            statusChangeListener.onMapStatusChangeFinish(status);
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Kept but never drawn here, unlike Baidu's SDK, which shows the location once my-location is
     * enabled.
     */
    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public float getMaxZoomLevel() {
        return surface.maxZoom;
    }

    public float getMinZoomLevel() {
        return surface.minZoom;
    }

    public void setMapStatus(MapStatusUpdate update) {
        update.apply(surface);
        surface.post(this::statusChanged);
    }

    public MapStatus getMapStatus() {
        double[] b = surface.bounds();
        return new MapStatus(surface.bearing, new LatLng(surface.latitude, surface.longitude), surface.zoom,
                new LatLngBounds(new LatLng(b[0], b[1]), new LatLng(b[2], b[3])));
    }

    /**
     * Only recorded, so MAP_TYPE_SATELLITE shows the same plain view, unlike Baidu's SDK, which
     * swaps in satellite imagery.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create(this);
        overlays.add(overlay);
        return overlay;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        surface.showWindow(window.view, window.position.latitude, window.position.longitude, window.yOffset);
    }

    public void hideInfoWindow(InfoWindow window) {
        if (window == infoWindow) {
            surface.hideWindow();
            infoWindow = null;
        }
    }

    public void clear() {
        overlays.clear();
        if (infoWindow != null)
            hideInfoWindow(infoWindow);
    }
}
