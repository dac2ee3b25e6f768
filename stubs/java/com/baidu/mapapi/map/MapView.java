// Stand-in for Baidu's map SDK (not served). It keeps what the code sets and shows a plain view.
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;

/** The map's view: plain, with the scale and zoom controls as switches. */
public class MapView extends FrameLayout {
    boolean scaleControl = true;
    boolean zoomControls = true;

    public MapView(Context context) {
        super(context);
    }

    /**
     * Only recorded; this view draws no scale or zoom control.
     */
    public void showScaleControl(boolean show) {
        scaleControl = show;
    }

    public void showZoomControls(boolean show) {
        zoomControls = show;
    }
}
