// Stand-in for the Google Maps SDK of Google Play services (a host app these machines lack). It keeps what the code sets and shows a plain view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Marker {
    private final GoogleMap map;
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private float rotation;

    public Marker(GoogleMap map, List<Marker> owner, MarkerOptions options) {
        this.map = map;
        this.owner = owner;
        position = options.position;
        icon = options.icon;
        title = options.title;
        rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor descriptor) {
        icon = descriptor;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public void remove() {
        hideInfoWindow();
        owner.remove(this);
    }
}
