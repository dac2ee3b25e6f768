// Stand-in for the Google Maps SDK of Google Play services (a host app these machines lack). It keeps what the code sets and shows a plain view.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
