// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.List;

public final class Marker {
    private final AMap map;
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private float rotateAngle;

    public Marker(AMap map, List<Marker> owner, MarkerOptions options) {
        this.map = map;
        this.owner = owner;
        position = options.position;
        icon = options.icon;
        title = options.title;
        rotateAngle = options.rotateAngle;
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

    public void setRotateAngle(float angle) {
        rotateAngle = angle;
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
