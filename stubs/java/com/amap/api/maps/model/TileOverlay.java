// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;
    private final float zIndex;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.tileProvider;
        zIndex = options.zIndex;
    }

    /**
     * Only records the flag, unlike AMap, where hiding removes the overlay's tiles from the map.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
