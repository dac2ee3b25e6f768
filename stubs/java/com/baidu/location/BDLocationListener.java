// Stand-in for Baidu's location SDK (not served): fixes come from the platform's GPS provider.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
