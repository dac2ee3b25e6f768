// Stand-in for AMap's location SDK (served with the 3D map, whose renderer is native code that can't load in this JVM): fixes come from the platform's GPS provider.
package com.amap.api.location;

public class AMapLocationClientOption {
    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    long interval = 2000;

    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        locationMode = mode;
        return this;
    }
}
