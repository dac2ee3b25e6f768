package app.map;

import android.app.Fragment;
import android.content.Context;

import com.fw.gps.util.Application;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

import app.device.AppSettings;

/**
 * The map fragment a screen holds, and the map chosen for this run. Provider 1 is Baidu's map, 2
 * Google's, 3 AMap's own, 4 AMap with Google tiles and 5 AMap with Tianditu tiles. Layer 1 is the
 * normal map, 2 the satellite one.
 */
public abstract class MapConfig extends Fragment implements MapControl {
    /** Set by setMapProvider; 0 while nothing chose a provider in this run. */
    private static int selectedProvider;
    private static int selectedLayer;

    private int mapProvider;
    private int mapLayer;
    /** Whether info windows show their history and action buttons. */
    protected boolean buttonVisible;

    protected MapConfig() {
        int[] selection = selection();
        mapProvider = selection[0];
        mapLayer = selection[1];
    }

    /** Chooses the map for the rest of this run; provider 0 leaves it to the stored map type again. */
    public static void setMapProvider(int provider, int layer) {
        selectedProvider = provider;
        selectedLayer = layer;
    }

    /**
     * The provider and layer chosen in this run, else the ones the stored map type stands for, as
     * Login picks them: Google's map (1) is drawn on AMap with Google tiles in a zh_CN locale or
     * without Play services, and anything unknown is Google's map.
     */
    private static int[] selection() {
        if (selectedProvider != 0)
            return new int[]{selectedProvider, selectedLayer};
        Context context = Application.getContext();
        int mapType = AppSettings.getInstance(context).getMapType();
        String locale = Locale.getDefault().toString().toLowerCase();
        if (mapType == 2)
            return new int[]{1, 1};
        if (mapType == 3)
            return new int[]{3, 1};
        if (mapType == 5)
            return new int[]{5, 2};
        if (mapType == 1 && (locale.contains("zh") && locale.contains("cn")
                || GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS))
            return new int[]{4, 1};
        return new int[]{2, 1};
    }

    public static MapConfig newInstance() {
        int provider = selection()[0];
        if (provider == 1)
            return BaiduMapView.newInstance();
        if (provider == 2)
            return GoogleMapView.newInstance();
        return AmapView.newInstance();
    }

    /**
     * The server's MapType for the chosen map: it answers with coordinates in that map's frame
     * ("Baidu" BD-09, "Google" and "AMap" GCJ-02, "Tianditu" WGS-84).
     */
    public static String getMapType() {
        int provider = selection()[0];
        if (provider == 1)
            return "Baidu";
        if (provider == 2 || provider == 4)
            return "Google";
        return provider == 3 ? "AMap" : "Tianditu";
    }

    /** A point from the server, tagged with the coordinate kind of the chosen map. */
    public static GeoPoint createPoint(double latitude, double longitude) {
        int provider = selection()[0];
        return new GeoPoint(provider == 1 ? 3 : provider == 5 ? 1 : 2, latitude, longitude);
    }

    public int getMapProvider() {
        return mapProvider;
    }

    public int getMapLayer() {
        return mapLayer;
    }

    /** Records the shown provider and layer; each view overrides it to switch its map. */
    @Override
    public void setMapType(int provider, int layer) {
        mapProvider = provider;
        mapLayer = layer;
    }

    public void setButtonVisible(boolean visible) {
        buttonVisible = visible;
    }
}
