// Stand-in for Baidu's map SDK (not served). It keeps what the code sets and shows a plain view.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/** A camera: target, zoom, rotation, and the bounds it shows. */
public final class MapStatus {
    public final float rotate;
    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bound;

    MapStatus(float rotate, LatLng target, float zoom, LatLngBounds bound) {
        this.rotate = rotate;
        this.target = target;
        this.zoom = zoom;
        this.bound = bound;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(0, target, zoom, null);
        }
    }
}
