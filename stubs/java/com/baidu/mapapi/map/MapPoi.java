// Stand-in for Baidu's map SDK (not served). It keeps what the code sets and shows a plain view.
package com.baidu.mapapi.map;

/** A point of interest of the base map. */
public final class MapPoi {
}
