package app.map;

/**
 * A camera status: the centre (target) and zoom, and the visible bounds. A status without a
 * target and with zoom 0 leaves the camera where it is.
 */
public class MapStatus2 {
    private GeoPoint target;
    private GeoPoint northEast;
    private GeoPoint southWest;
    private float zoom;

    public GeoPoint getTarget() {
        return target;
    }

    public void setTarget(GeoPoint target) {
        this.target = target;
    }

    public GeoPoint getNorthEast() {
        return northEast;
    }

    public void setNorthEast(GeoPoint northEast) {
        this.northEast = northEast;
    }

    public GeoPoint getSouthWest() {
        return southWest;
    }

    public void setSouthWest(GeoPoint southWest) {
        this.southWest = southWest;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "target:" + text(target) + " zoom:" + zoom + " ne:" + text(northEast) + " sw:" + text(southWest);
    }

    private static String text(GeoPoint point) {
        return point == null ? "null" : point.getLatitude() + "," + point.getLongitude();
    }
}
