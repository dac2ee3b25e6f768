// Stand-in for Baidu's map SDK (not served). It keeps what the code sets and shows a plain view.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

import stubmap.MapSurface;

/** A camera change: a target and/or zoom (null / NaN keep the current one), or bounds to show. */
public final class MapStatusUpdate {
    private final MapStatus status;
    private final LatLngBounds bounds;

    MapStatusUpdate(MapStatus status, LatLngBounds bounds) {
        this.status = status;
        this.bounds = bounds;
    }

    void apply(MapSurface surface) {
        if (bounds != null) {
            surface.fit(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude, 0);
        } else {
            surface.moveTo(status.target == null ? surface.latitude : status.target.latitude,
                    status.target == null ? surface.longitude : status.target.longitude,
                    Float.isNaN(status.zoom) ? surface.zoom : status.zoom);
        }
    }
}
