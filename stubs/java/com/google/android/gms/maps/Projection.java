// Stand-in for the Google Maps SDK of Google Play services (a host app these machines lack). It keeps what the code sets and shows a plain view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import stubmap.MapSurface;

/**
 * Only the visible region; no screen-point conversions, unlike the SDK.
 */
public final class Projection {
    private final MapSurface surface;

    Projection(MapSurface surface) {
        this.surface = surface;
    }

    public VisibleRegion getVisibleRegion() {
        double[] b = surface.bounds();
        return new VisibleRegion(new LatLngBounds(new LatLng(b[2], b[3]), new LatLng(b[0], b[1])));
    }
}
