// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.view.View;

/** An icon: a drawable resource, a bitmap or a laid-out view. */
public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;
    final View view;

    BitmapDescriptor(int resourceId, Bitmap bitmap, View view) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.view = view;
    }
}
