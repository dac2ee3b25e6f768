package app.map;

import android.view.View;

/**
 * The callbacks a map fragment reports to its screen. MapControl extends this interface, so
 * MapControl.X and MapListeners.X name the same type.
 */
public interface MapListeners {

    interface MapStatusListener {
        void onMapStatusChanged(MapStatus2 status);
    }

    interface MyLocationListener {
        void onMyLocationChanged(GeoPoint point);
    }

    interface MapLoadedListener {
        void onMapLoaded();
    }

    /** The action button of a marker's info window. */
    interface ButtonListener {
        void onButtonClick(View v);
    }

    /** A tap on a marker's info window. */
    interface PopClickListener {
        void onPopClick(MapMarker marker);
    }

    interface MapClickListener {
        void onMapClick(GeoPoint point);
    }
}
