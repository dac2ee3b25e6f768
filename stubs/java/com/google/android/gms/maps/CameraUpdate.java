// Stand-in for the Google Maps SDK of Google Play services (a host app these machines lack). It keeps what the code sets and shows a plain view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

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
