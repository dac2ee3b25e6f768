// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps;

import android.location.Location;

/** A source of my-location fixes: the map activates it while my location is enabled. */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
