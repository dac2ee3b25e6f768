// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps;

public final class UiSettings {
    int logoBottomMargin;
    boolean myLocationButtonEnabled;
    boolean zoomControlsEnabled = true;
    boolean scaleControlsEnabled;
    boolean compassEnabled;

    public void setLogoBottomMargin(int margin) {
        logoBottomMargin = margin;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
