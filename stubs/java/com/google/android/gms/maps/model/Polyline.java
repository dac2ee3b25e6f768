// Stand-in for the Google Maps SDK of Google Play services (a host app these machines lack). It keeps what the code sets and shows a plain view.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Only remove(); the SDK's Polyline also has setters.
 */
public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        points = options.points;
        color = options.color;
        width = options.width;
    }

    public void remove() {
        owner.remove(this);
    }
}
