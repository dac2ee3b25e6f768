package app.map;

/** The marker types the screens give their markers. */
public class MapConstants {
    /** A device with its name beside the icon. */
    public static final int MARKER_STYLE = ItemType.LABEL_CENTER;
    public static final int MARKER_DEVICE = ItemType.ICON_CENTER;
    public static final int DEFAULT_ICON_TYPE = ItemType.ICON_CENTER;
    /** A corner of a polygon fence. */
    public static final int MARKER_POINT = ItemType.ICON_CENTER;
}
