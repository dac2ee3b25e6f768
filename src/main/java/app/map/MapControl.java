package app.map;

import java.util.List;

/**
 * What every map view does, whatever map SDK draws it. Markers and paths are keyed by their id:
 * adding an item with a known id again updates the drawn one.
 */
public interface MapControl extends MapListeners {
    /** Google road tiles: {$s} is the server 0..3, then x, y and zoom. */
    String GOOGLE_ROAD_URL = "https://mt{$s}.google.com/vt/lyrs=m&x=%d&y=%d&z=%d";
    /** Google satellite tiles with labels, in the same form. */
    String GOOGLE_SATELLITE_URL = "https://mt{$s}.google.com/vt/lyrs=y&x=%d&y=%d&z=%d";

    void addMarker(MapMarker marker);

    void removeMarker(MapMarker marker);

    void showInfoWindow(MapMarker marker);

    void hideInfoWindow();

    void addPath(MapPath path);

    void removePath(MapPath path);

    void setMapStatus(MapStatus2 status);

    MapStatus2 getMapStatus();

    /** Moves the camera so that every point shows; fewer than two points leave it. */
    void fitPoints(List<GeoPoint> points);

    /** Zooms to the level, clamped to the map's range, keeping the centre. */
    void setZoom(float zoom);

    float getMaxZoomLevel();

    float getMinZoomLevel();

    void clearMap();

    /** provider: see MapConfig; layer: 1 normal, 2 satellite. */
    void setMapType(int provider, int layer);

    /** The view's own marker at the phone's position, turned with the map or the compass. */
    void setLocationMarkerVisible(boolean visible);

    void setMyLocationEnabled(boolean enabled);

    void setOnButtonListener(ButtonListener listener);

    void setOnFMapLoadedListener(MapLoadedListener listener);

    void setOnFMapStatusChangedListener(MapStatusListener listener);

    void setOnFMyLocationListener(MyLocationListener listener);

    void setOnMapClick(MapClickListener listener);

    void setOnPopClickListener(PopClickListener listener);
}
