// Stand-in for Google Play services (a host app these machines lack); it reports the services available.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
