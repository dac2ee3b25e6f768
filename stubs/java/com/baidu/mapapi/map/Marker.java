// Stand-in for Baidu's map SDK (not served). It keeps what the code sets and shows a plain view.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotate;
    private String title;

    Marker(BaiduMap map, MarkerOptions options) {
        super(map);
        position = options.position;
        icon = options.icon;
        rotate = options.rotate;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
