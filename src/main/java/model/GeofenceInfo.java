/*
 * Holds one geofence as the server sends it, mostly as text.
 */
package model;

/** One geofence of the GetGeofence list: type "0" is a circle, any other a polygon. */
public class GeofenceInfo {
    public int id;
    public String fenceType;
    public String name;
    /**
     * The centre and the radius are kept as strings, as received.
     */
    public String lng;
    public String lat;
    public String radius;
    public String address;
    public int alarm;
    /** The polygon's points as "lat,lng|lat,lng"; empty when it has none. */
    public String points = "";
}
