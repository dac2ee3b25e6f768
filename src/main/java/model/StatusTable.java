/*
 * A flat holder with public fields; each reply fills only the fields it carries, and the rest keep
 * their Java defaults.
 */
package model;

/** One device's state or one point of its track, as the status, tracking and history replies give it. */
public class StatusTable {
    /**
     * Numeric fields read 0, booleans false and strings null until something sets them.
     */
    public int id;
    public int deviceId;
    public String name;
    public String deviceName;
    public int model;
    public int icon;
    public int status;
    public String statusText;
    public String positionTime;
    public String pointTime;
    public double lat;
    public double lng;
    public double latitude;
    public double longitude;
    public String course;
    public double speed;
    public boolean stop;
    public boolean stopped;
    public boolean isStop;
    public String stopMinutes;
    public int locationType;
    public String battery;
    public String content;
    public String remark;
    public int textColor;
    public int markerType;
}
