// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import stubmap.MapSurface;

/** A camera move: to a target (and zoom), or onto bounds. */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    void apply(MapSurface surface) {
        if (bounds != null)
            surface.fit(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude, padding);
        else
            surface.moveTo(target.latitude, target.longitude, Float.isNaN(zoom) ? surface.zoom : zoom);
    }
}
