// Stand-in for Google Play services (a host app these machines lack); it reports the services available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, whatever the device has.
        return ConnectionResult.SUCCESS;
    }
}
