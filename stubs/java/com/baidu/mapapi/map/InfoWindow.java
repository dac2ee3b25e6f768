// Stand-in for Baidu's map SDK (not served). It keeps what the code sets and shows a plain view.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

/** A view shown at a point, yOffset px below it (negative: above). */
public class InfoWindow {
    final View view;
    LatLng position;
    final int yOffset;

    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
        this.position = position;
        this.yOffset = yOffset;
    }

    /**
     * Moves no window already shown, unlike Baidu's SDK.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }
}
