// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

import stubmap.MapSurface;

public class Projection {
    private final MapSurface surface;

    Projection(MapSurface surface) {
        this.surface = surface;
    }

    public VisibleRegion getVisibleRegion() {
        double[] b = surface.bounds();
        return new VisibleRegion(new LatLngBounds(new LatLng(b[2], b[3]), new LatLng(b[0], b[1])));
    }
}
