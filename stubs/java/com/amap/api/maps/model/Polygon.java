// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps.model;

import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private boolean visible;

    public Polygon(PolygonOptions options) {
        points = options.points;
        visible = options.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
