// Stand-in for Baidu's map SDK (not served). It keeps what the code sets and shows a plain view.
package com.baidu.mapapi.map;

/** What BaiduMap.addOverlay draws. */
public abstract class OverlayOptions {
    abstract Overlay create(BaiduMap map);
}
