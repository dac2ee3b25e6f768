package app.map;

import java.util.ArrayList;
import java.util.List;

/** A line through points, or a filled polygon when its line type is not 0. */
public class MapPath extends ItemType {
    private List<GeoPoint> points = new ArrayList<>();
    private int color;
    private int width;
    private int strokeColor;
    private int fillColor;
    private int lineType;

    public List<GeoPoint> getPoints() {
        return points;
    }

    public void setPoints(List<GeoPoint> points) {
        this.points = points;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getLineType() {
        return lineType;
    }

    /** Outline and fill colour of a polygon; lineType 0 keeps a plain line. */
    public void setFillColors(int strokeColor, int fillColor, int lineType) {
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.lineType = lineType;
    }
}
