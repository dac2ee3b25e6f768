package app.map;

import android.view.View;

/**
 * A marker: an icon (a MapConstants type) at a position, optionally with a label beside the icon,
 * and a title that its info window shows.
 */
public class MapMarker extends ItemType {
    ItemClickListener clickListener;
    private String name;
    private int type;
    private int iconRes;
    /** The icon drawn last, so an update redraws the icon only when it changed. */
    private int lastIconRes;
    /** The inflated label view of a label marker. */
    private View view;
    private String title;
    private String label;
    private GeoPoint position;
    /** -1: the info window's text is black. */
    private int titleColor = -1;
    /** -1: the icon keeps its rotation. */
    private float rotation = -1;
    private boolean titleVisible;
    private boolean visible;

    public interface ItemClickListener {
        void onMarkerClick(MapMarker marker);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getLastIconRes() {
        return lastIconRes;
    }

    public void setLastIconRes(int lastIconRes) {
        this.lastIconRes = lastIconRes;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTextColor(int color) {
        this.titleColor = color;
    }

    public float getRotation() {
        return rotation;
    }

    public void setTitleVisible(boolean titleVisible) {
        this.titleVisible = titleVisible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOnMarkerClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }
}
