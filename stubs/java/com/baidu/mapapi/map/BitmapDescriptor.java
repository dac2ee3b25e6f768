// Stand-in for Baidu's map SDK (not served). It keeps what the code sets and shows a plain view.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

/** An icon: a drawable resource or a bitmap. */
public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
