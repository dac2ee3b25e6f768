// Stand-in for the Google Maps SDK of Google Play services (a host app these machines lack). It keeps what the code sets and shows a plain view.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Only remove(); the SDK's Polygon also has setters.
 */
public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;
    private final int strokeColor;
    private final int fillColor;

    public Polygon(List<Polygon> owner, PolygonOptions options) {
        this.owner = owner;
        points = options.points;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public void remove() {
        owner.remove(this);
    }
}
