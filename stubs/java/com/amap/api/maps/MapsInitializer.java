// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps;

import android.content.Context;
import android.os.RemoteException;

public final class MapsInitializer {
    static Context context;

    public static void initialize(Context context) throws RemoteException {
        MapsInitializer.context = context;
    }
}
