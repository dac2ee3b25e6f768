// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps.model;

public final class TileOverlayOptions {
    float zIndex;
    TileProvider tileProvider;

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public TileOverlayOptions tileProvider(TileProvider provider) {
        tileProvider = provider;
        return this;
    }
}
