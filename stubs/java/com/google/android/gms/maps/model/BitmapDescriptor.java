// Stand-in for the Google Maps SDK of Google Play services (a host app these machines lack). It keeps what the code sets and shows a plain view.
package com.google.android.gms.maps.model;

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
