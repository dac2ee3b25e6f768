// Stand-in for AMap's location SDK (served with the 3D map, whose renderer is native code that can't load in this JVM): fixes come from the platform's GPS provider.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
