package app.map;

import java.util.UUID;

/**
 * Something drawn on a map: a marker or a path. The views keep items by id, so an item nobody
 * gave an id has a unique one. The overlay is the SDK object that draws it.
 */
public abstract class ItemType {
    /** Marker types: an icon centred on the point, or with its bottom on it. */
    public static final int ICON_CENTER = 0;
    public static final int ICON_BOTTOM = 1;
    /** Marker types: an icon with a label beside it, centred on the point, or with its bottom on it. */
    public static final int LABEL_CENTER = 2;
    public static final int LABEL_BOTTOM = 3;

    private String id = UUID.randomUUID().toString();
    private Object overlay;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getOverlay() {
        return overlay;
    }

    public void setOverlay(Object overlay) {
        this.overlay = overlay;
    }
}
