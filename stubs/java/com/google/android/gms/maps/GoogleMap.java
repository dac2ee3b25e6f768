// Stand-in for the Google Maps SDK of Google Play services (a host app these machines lack). It keeps what the code sets and shows a plain view.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import stubmap.MapSurface;

/**
 * The map: keeps its markers, lines, polygons, camera and open info window, reports camera moves
 * and taps on the main thread, and my location from the platform's GPS provider.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    final MapSurface surface = new MapSurface(2, 21);
    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private Marker infoWindowMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private LocationListener locationListener;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    GoogleMap(Context context) {
        this.context = context;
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
                // Google Maps also centres the camera on the marker when the listener is absent or
                // returns false, but this stub only opens the info window.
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
        if (cameraChangeListener != null)
            cameraChangeListener.onCameraChange(getCameraPosition());
    }

    /** Marker.showInfoWindow(): the adapter's window, else one with the title. */
    public void showInfoWindow(Marker marker) {
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (view == null && infoWindowAdapter != null)
            view = infoWindowAdapter.getInfoContents(marker);
        if (view == null && !TextUtils.isEmpty(marker.getTitle())) {
            view = new TextView(context);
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

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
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

    /** The map reports itself loaded once it has drawn, after what runs now. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        surface.post(callback::onMapLoaded);
    }

    /** Follows the platform's GPS fixes while enabled. */
    public void setMyLocationEnabled(boolean enabled) {
        // Fixes come only from the GPS provider, at most once a second, and go to the listener
        // alone; unlike Google Maps, no location dot or button is drawn.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled && locationListener == null) {
            locationListener = location -> {
                if (myLocationChangeListener != null)
                    myLocationChangeListener.onMyLocationChange(location);
            };
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
        } else if (!enabled && locationListener != null) {
            manager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    public Projection getProjection() {
        return new Projection(surface);
    }

    public void moveCamera(CameraUpdate update) {
        update.apply(surface);
        surface.post(this::cameraMoved);
    }

    public CameraPosition getCameraPosition() {
        // Tilt is always 0 here, unlike Google Maps, which reports the camera's real tilt.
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

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, markers, options);
        markers.add(marker);
        return marker;
    }

    /**
     * Only recorded, so MAP_TYPE_HYBRID shows the same plain view, unlike Google Maps, which draws
     * satellite imagery with roads.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        return polygon;
    }
}
