/*
 * Shows an AMap map inside a fragment and drives it through the MapControl calls: paths and
 * markers are drawn from caller objects and kept by id, and base maps are switched between AMap's
 * own and tile overlays drawn over a world-sized mask. Callers pass MapPath, MapMarker and
 * GeoPoint objects. coordType picks which getters turn their points into LatLng, and points read
 * back from the map are tagged to match. Camera, click, info window and location callbacks from
 * the map come back into this class, update the shared mapStatus and fields such as
 * infoWindowMarker, and are forwarded to the registered listeners. Most drawing needs the map made
 * in onActivityCreated; the camera status and my-location setting given before that are stored and
 * applied there.
 */
package app.map;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.activity.DeviceHistory;

import app.device.AppSettings;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AmapView extends BaseMapFragment implements MapControl, AMap.OnCameraChangeListener, LocationSource, AMapLocationListener, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.OnMapClickListener {
    /**
     * Keyed by item id. It holds the last MapPath or MapMarker added under that id, whose
     * getOverlay() is the live Polyline or Marker; adding again under the same id replaces the
     * entry.
     */
    private ConcurrentMap<String, ItemType> overlayMap;
    private AMap aMap;
    /**
     * One shared object. getMapStatus returns it, the status handler passes it to the listener,
     * and onCameraChangeFinish updates its fields in place, so anyone holding the reference sees
     * later camera moves. setMapStatus swaps in the caller's object.
     */
    private MapStatus2 mapStatus = new MapStatus2();
    private MapControl.MapStatusListener mapStatusListener;
    /**
     * Set by activate and cleared by deactivate; onLocationChanged forwards fixes only while it is
     * set.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;
    private AMapLocationClient locationClient;
    private MyLocationStyle myLocationStyle;
    private AMapLocationClientOption locationOption;
    private MapControl.MyLocationListener myLocationListener;
    private MapControl.MapLoadedListener mapLoadedListener;
    /**
     * Selects which getters feed the map: 1 uses the WGS-84 latitude/longitude of every GeoPoint, and
     * points read back from the map are tagged with 1; any other value uses the plain getters and
     * tags with 2. setMapType sets it to 1 for mode 5 and to 2 for modes 3 and 4. Before that it
     * is 0, which takes the same path as 2.
     */
    private int coordType;
    private MapControl.ButtonListener buttonListener;
    private TileOverlay googleRoadOverlay;
    private TileOverlay googleSatelliteOverlay;
    private TileOverlay tdtRoadBaseOverlay;
    private TileOverlay tdtSatelliteBaseOverlay;
    private TileOverlay tdtRoadMarkOverlay;
    private TileOverlay tdtSatelliteMarkOverlay;
    private Button historyButton;
    private Button actionButton;
    /**
     * Reverse lookup used by the click and info-window callbacks. Only markers created in
     * addMarker are in it, so the location marker looks up as null.
     */
    private ConcurrentMap<Marker, MapMarker> markerItemMap;
    private MapControl.PopClickListener popClickListener;
    /**
     * The marker whose info window is open, or null. onCameraChange shows its window again on each
     * camera step, and addMarker does so after it updates the same marker. clearMap,
     * hideInfoWindow and onInfoWindowClick reset it.
     */
    private Marker infoWindowMarker;
    /**
     * Opaque polygon covering the whole globe at zIndex 1, shown in modes 4 and 5 so the AMap base
     * map does not show between the tile overlays. It is built once per map and after that only
     * shown or hidden.
     */
    private Polygon maskPolygon;
    /**
     * Each *CacheOverlay field is created one step before its partner without the suffix, from the
     * same tile source, with the last provider flag set to true and at zIndex 40 below the
     * partner's 50. Every setMapType branch toggles the two together inside the partner's null
     * check, which holds because the cache is never null while its partner is set.
     */
    private TileOverlay googleRoadCacheOverlay;
    private TileOverlay googleSatelliteCacheOverlay;
    private TileOverlay tdtRoadBaseCacheOverlay;
    private TileOverlay tdtSatelliteBaseCacheOverlay;
    private TileOverlay tdtRoadMarkCacheOverlay;
    private TileOverlay tdtSatelliteMarkCacheOverlay;
    private MapControl.MapClickListener mapClickListener;
    /**
     * Drawn by onLocationChanged while showLocationMarker is true; created on the first fix and
     * moved on later ones.
     */
    private Marker locationMarker;
    private boolean showLocationMarker;
    /**
     * Timer holding the pending delayed status report; onCameraChangeFinish cancels it before
     * starting a new one, so at most one report waits.
     */
    private Timer cameraTimer;
    /**
     * Stored so that onActivityCreated and onResume can apply it to a map that did not exist when
     * it was set, or that onPause turned off.
     */
    private boolean myLocationEnabled;
    /**
     * Receives the empty message from the timer in onCameraChangeFinish and runs the listener on
     * the looper this Handler was bound to when the fragment was built, not on the timer's thread.
     * The message carries no data, so the listener gets mapStatus as it stands when the message is
     * delivered.
     */
    private Handler mapStatusHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (AppSettings.getInstance(AmapView.this.context).enabled)
                Log.i("MapView", "GDMapView.OnFMapStatusChanged:" + mapStatus.toString());
            if (mapStatusListener != null)
                mapStatusListener.onMapStatusChanged(mapStatus);
        }
    };
    private Context context;

    public AmapView() {
        // The application context is read at construction, so the location client, tile providers
        // and resource loading can use it whether or not the fragment is attached.
        context = Application.getContext();
        // The map SDK is initialised before any map object exists. A RemoteException is only
        // printed, and construction goes on.
        try {
            MapsInitializer.initialize(context);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        overlayMap = new ConcurrentHashMap<>();
        markerItemMap = new ConcurrentHashMap<>();
    }

    /**
     * Draws a drawable at its intrinsic size into a new bitmap for use as a marker icon. A
     * drawable that does not report itself opaque gets ARGB_8888 to keep its transparency. An
     * opaque one gets RGB_565 at two bytes per pixel, so a 48 x 48 opaque icon takes 4608 bytes
     * instead of 9216. setBounds comes before draw so the drawable fills exactly the new bitmap.
     */
    static Bitmap drawableToBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static AmapView newInstance() {
        return new AmapView();
    }

    /**
     * Drops the id from the registry and takes its polyline off the map; an unknown id does
     * nothing. The stored overlay is cast to Polyline, so the id is expected to belong to a path.
     */
    @Override
    public void removePath(MapPath path) {
        ItemType old = overlayMap.get(path.getId());
        if (old != null) {
            overlayMap.remove(path.getId());
            if (old.getOverlay() != null)
                ((Polyline) old.getOverlay()).remove();
        }
    }

    /**
     * The map calls this as the LocationSource when my-location is turned on. A style and client
     * are built only when no client is running, so repeated calls just replace the listener. The
     * style is kept until onResume clears it, and that makes the next activation apply it again.
     * The client reports fixes to onLocationChanged, which is registered as its listener before it
     * starts.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        locationChangedListener = onLocationChangedListener;
        if (locationClient == null) {
            if (myLocationStyle == null) {
                myLocationStyle = new MyLocationStyle();
                myLocationStyle.myLocationType(5);
                myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location));
                // Refresh interval of the location layer in milliseconds, so 2000 is two seconds.
                myLocationStyle.interval(2000);
                myLocationStyle.showMyLocation(true);
                aMap.setMyLocationStyle(myLocationStyle);
            }
            // If the client constructor throws, locationClient stays null and the next activate
            // tries again; any exception here is only printed.
            try {
                locationClient = new AMapLocationClient(context);
                locationOption = new AMapLocationClientOption();
                locationClient.setLocationListener(this);
                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                locationClient.setLocationOption(locationOption);
                locationClient.startLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any polyline already drawn for the same id. It then draws the path's points with
     * the path's colour and width at zIndex 100: above the tile overlays (40 to 60) and the
     * location marker (80), below markers (200). With no map nothing is drawn, but the path is
     * still stored in the registry.
     */
    @Override
    public void addPath(MapPath path) {
        if (aMap != null) {
            MapPath old = (MapPath) overlayMap.get(path.getId());
            if (old != null) {
                if (old.getOverlay() != null)
                    ((Polyline) old.getOverlay()).remove();
            }
            PolylineOptions polylineOptions = new PolylineOptions();
            // Each point uses the WGS getters when coordType is 1 and the plain getters otherwise,
            // the same choice every method here makes when it turns a GeoPoint into a LatLng.
            for (int i = 0; i < path.getPoints().size(); i++) {
                polylineOptions.add(new LatLng(coordType == 1 ? path.getPoints().get(i).getLatitudeWgs() : path.getPoints().get(i).getLatitude(), coordType == 1 ? path.getPoints().get(i).getLongitudeWgs() : path.getPoints().get(i).getLongitude()));
            }
            polylineOptions.color(path.getColor());
            polylineOptions.width(path.getWidth());
            polylineOptions.zIndex(100);
            path.setOverlay(aMap.addPolyline(polylineOptions));
        }
        overlayMap.put(path.getId(), path);
    }

    /**
     * Stores the status and moves the camera by the first case that applies. Both corners give a
     * bounds fit with no padding. A target with zoom above 0 gives a centre and a zoom. A target
     * alone keeps the current zoom, and a zoom alone keeps the current centre. For example, a
     * target with null corners and zoom 0 only recentres. A status with none of these is stored,
     * but the camera does not move.
     */
    @Override
    public void setMapStatus(MapStatus2 status) {
        if (AppSettings.getInstance(context).enabled)
            Log.i("MapView", "GDMapView.setMapStatus:" + status.toString());
        mapStatus = status;
        if (aMap != null) {
            // The camera listener is taken off while the moves are made and put back afterwards,
            // so camera callbacks raised during these calls do not rewrite the status just stored.
            aMap.setOnCameraChangeListener(null);
            if (status.getNorthEast() != null && status.getSouthWest() != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(coordType == 1 ? status.getNorthEast().getLatitudeWgs() : status.getNorthEast().getLatitude(), coordType == 1 ? status.getNorthEast().getLongitudeWgs() : status.getNorthEast().getLongitude()));
                builder.include(new LatLng(coordType == 1 ? status.getSouthWest().getLatitudeWgs() : status.getSouthWest().getLatitude(), coordType == 1 ? status.getSouthWest().getLongitudeWgs() : status.getSouthWest().getLongitude()));
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
            } else if (status.getTarget() != null && status.getZoom() > 0) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(coordType == 1 ? status.getTarget().getLatitudeWgs() : status.getTarget().getLatitude(), coordType == 1 ? status.getTarget().getLongitudeWgs() : status.getTarget().getLongitude()), status.getZoom()));
            } else if (status.getTarget() != null) {
                aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(coordType == 1 ? status.getTarget().getLatitudeWgs() : status.getTarget().getLatitude(), coordType == 1 ? status.getTarget().getLongitudeWgs() : status.getTarget().getLongitude())));
            } else if (status.getZoom() > 0) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(aMap.getCameraPosition().target, status.getZoom()));
            }
            aMap.setOnCameraChangeListener(this);
        }
    }

    /**
     * Clamps the request into the map's zoom range before comparing. With a range of 3 to 20, a
     * request of 25 becomes 20 and 1 becomes 3. The camera moves about its current target, and the
     * stored zoom is updated, only when the clamped value differs from the current zoom. It reads
     * aMap directly, so the map from onActivityCreated must already exist.
     */
    @Override
    public void setZoom(float zoom) {
        if (zoom > aMap.getMaxZoomLevel())
            zoom = aMap.getMaxZoomLevel();
        if (zoom < aMap.getMinZoomLevel())
            zoom = aMap.getMinZoomLevel();
        if (zoom != aMap.getCameraPosition().zoom) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(aMap.getCameraPosition().target, zoom));
            mapStatus.setZoom(zoom);
        }
    }

    /**
     * The map calls this when my-location is turned off, and onPause calls it too. It drops the
     * listener, then stops and destroys the client and sets it to null, so the next activate
     * builds a fresh one.
     */
    @Override
    public void deactivate() {
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    public void clearMap() {
        if (aMap != null) {
            aMap.clear();
            // clear() took the mask, the location marker and the open window's marker with the
            // other overlays: they are made anew, and the shown mode draws its mask again.
            maskPolygon = null;
            locationMarker = null;
            infoWindowMarker = null;
            applyMapType();
        }
        // The registries are emptied even when no map exists yet.
        overlayMap.clear();
        markerItemMap.clear();
    }

    /**
     * Hiding removes the marker at once. Showing only sets the flag, and the marker appears with
     * the next location fix.
     */
    @Override
    public void setLocationMarkerVisible(boolean show) {
        showLocationMarker = show;
        if (!show && locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
        }
    }

    /**
     * Fits the camera to the box around all points with 100 pixels of padding. With no map, or
     * fewer than two points, the camera stays where it is, so a single point is not zoomed to.
     */
    @Override
    public void fitPoints(List<GeoPoint> points) {
        if (aMap != null && points.size() >= 2) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < points.size(); i++) {
                builder.include(new LatLng(coordType == 1 ? points.get(i).getLatitudeWgs() : points.get(i).getLatitude(), coordType == 1 ? points.get(i).getLongitudeWgs() : points.get(i).getLongitude()));
            }
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
        }
    }

    /**
     * Returns the stored status. If its target or either corner is missing, for example before any
     * camera move has finished, it is first filled from the live camera and visible region. Points
     * read back are tagged 1 when coordType is 1 and 2 otherwise, matching the getters used for
     * drawing. Once the status is complete, only onCameraChangeFinish refreshes it; this method
     * does not read the camera again.
     */
    @Override
    public MapStatus2 getMapStatus() {
        GeoPoint northEast;
        GeoPoint southWest;
        GeoPoint center;
        if (aMap != null && (mapStatus == null || mapStatus.getTarget() == null || mapStatus.getNorthEast() == null || mapStatus.getSouthWest() == null)) {
            northEast = new GeoPoint(coordType == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
                    aMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
            southWest = new GeoPoint(coordType == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
                    aMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
            center = new GeoPoint(coordType == 1 ? 1 : 2, aMap.getCameraPosition().target.latitude,
                    aMap.getCameraPosition().target.longitude);
            mapStatus.setZoom(aMap.getCameraPosition().zoom);
            mapStatus.setTarget(center);
            mapStatus.setNorthEast(northEast);
            mapStatus.setSouthWest(southWest);
        }
        return mapStatus;
    }

    /**
     * Reads aMap directly, so it needs the map from onActivityCreated, as getMinZoomLevel does.
     */
    @Override
    public float getMaxZoomLevel() {
        return aMap.getMaxZoomLevel();
    }

    @Override
    public float getMinZoomLevel() {
        return aMap.getMinZoomLevel();
    }

    /**
     * Removes the marker from the map, from the reverse lookup and from the registry together.
     * Nothing happens unless the id is registered with an overlay whose class is exactly Marker,
     * so a path id is left alone.
     */
    @Override
    public void removeMarker(MapMarker mapMarker) {
        ItemType old = overlayMap.get(mapMarker.getId());
        if (old != null && old.getOverlay() != null && old.getOverlay().getClass() == Marker.class) {
            Marker marker = (Marker) old.getOverlay();
            marker.remove();
            markerItemMap.remove(marker);
            overlayMap.remove(mapMarker.getId());
        }
    }

    /**
     * Closes the open window, if there is one, and forgets it, so later camera moves and marker
     * updates do not reopen it.
     */
    @Override
    public void hideInfoWindow() {
        if (infoWindowMarker != null)
            infoWindowMarker.hideInfoWindow();
        infoWindowMarker = null;
    }

    /**
     * Opens the window of the marker registered under the id. Any other open window is closed
     * first, and the new one is remembered so that onCameraChange keeps it shown. Ids that are not
     * registered, or whose overlay is not a Marker, are ignored.
     */
    @Override
    public void showInfoWindow(MapMarker mapMarker) {
        ItemType item = overlayMap.get(mapMarker.getId());
        if (item != null && item.getOverlay() != null && item.getOverlay().getClass() == Marker.class) {
            Marker marker = (Marker) item.getOverlay();
            if (infoWindowMarker != null && infoWindowMarker != marker)
                infoWindowMarker.hideInfoWindow();
            infoWindowMarker = marker;
            marker.showInfoWindow();
        }
    }

    /**
     * super.setMapType runs before the null check, so it is called even when there is no map. Each
     * mode hides every tile overlay that belongs to the other modes. A mode and layer builds its
     * tile overlays the first time it is asked for and only toggles them after that. The layer is
     * compared with AMap's satellite and normal constants. Any other layer value in mode 3 hides
     * all tile overlays and leaves the base map type unchanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.FROYO)
    @Override
    public void setMapType(int provider, int layer) {
        super.setMapType(provider, layer);
        if (aMap == null)
            return;
        if (provider == 3) {
            // AMap's own base map
            coordType = 2;
            aMap.showBuildings(true);
            aMap.showIndoorMap(false);
            aMap.showMapText(true);
            // A margin of 0 undoes the -50 that modes 4 and 5 set.
            aMap.getUiSettings().setLogoBottomMargin(0);
            if (googleRoadOverlay != null) {
                googleRoadOverlay.setVisible(false);
                googleRoadCacheOverlay.setVisible(false);
            }
            if (googleSatelliteOverlay != null) {
                googleSatelliteOverlay.setVisible(false);
                googleSatelliteCacheOverlay.setVisible(false);
            }
            if (tdtRoadBaseOverlay != null) {
                tdtRoadBaseOverlay.setVisible(false);
                tdtRoadBaseCacheOverlay.setVisible(false);
            }
            if (tdtRoadMarkOverlay != null) {
                tdtRoadMarkOverlay.setVisible(false);
                tdtRoadMarkCacheOverlay.setVisible(false);
            }
            if (tdtSatelliteBaseOverlay != null) {
                tdtSatelliteBaseOverlay.setVisible(false);
                tdtSatelliteBaseCacheOverlay.setVisible(false);
            }
            if (tdtSatelliteMarkOverlay != null) {
                tdtSatelliteMarkOverlay.setVisible(false);
                tdtSatelliteMarkCacheOverlay.setVisible(false);
            }
            // In both layers of mode 3 the mask is hidden so AMap's own base map shows.
            if (layer == AMap.MAP_TYPE_SATELLITE) {
                if (maskPolygon != null)
                    maskPolygon.setVisible(false);
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
            } else if (layer == AMap.MAP_TYPE_NORMAL) {
                if (maskPolygon != null)
                    maskPolygon.setVisible(false);
                aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            }
        } else if (provider == 4) {
            // Google tiles drawn over a masked AMap
            coordType = 2;
            // The mask is created hidden, with an opaque fill and no outline, and is shown on the
            // next line. It is kept for later switches between modes 4 and 5.
            if (maskPolygon == null) {
                PolygonOptions options = new PolygonOptions().zIndex(1)
                        .visible(false).fillColor(0xfffbf8f3).strokeWidth(0)
                        .add(new LatLng(-90, -180, false))
                        .add(new LatLng(-90, 180, false))
                        .add(new LatLng(90, 180, false))
                        .add(new LatLng(90, -180, false));
                maskPolygon = aMap.addPolygon(options);
            }
            maskPolygon.setVisible(true);
            aMap.getUiSettings().setLogoBottomMargin(-50);//隐藏logo
            aMap.showBuildings(false);
            aMap.showIndoorMap(false);
            aMap.showMapText(false);
            aMap.setMapType(4);
            if (tdtRoadBaseOverlay != null) {
                tdtRoadBaseOverlay.setVisible(false);
                tdtRoadBaseCacheOverlay.setVisible(false);
            }
            if (tdtRoadMarkOverlay != null) {
                tdtRoadMarkOverlay.setVisible(false);
                tdtRoadMarkCacheOverlay.setVisible(false);
            }
            if (tdtSatelliteBaseOverlay != null) {
                tdtSatelliteBaseOverlay.setVisible(false);
                tdtSatelliteBaseCacheOverlay.setVisible(false);
            }
            if (tdtSatelliteMarkOverlay != null) {
                tdtSatelliteMarkOverlay.setVisible(false);
                tdtSatelliteMarkCacheOverlay.setVisible(false);
            }
            // Road and satellite are separate overlay pairs. The pair for the other layer is
            // hidden before this one is shown or built.
            if (layer == AMap.MAP_TYPE_NORMAL) {
                if (googleSatelliteOverlay != null) {
                    googleSatelliteOverlay.setVisible(false);
                    googleSatelliteCacheOverlay.setVisible(false);
                }
                if (googleRoadOverlay != null) {
                    googleRoadOverlay.setVisible(true);
                    googleRoadCacheOverlay.setVisible(true);
                } else {
                    // Both providers in the pair share the same name and URL template. The one
                    // built with the last flag true goes into the cache field at zIndex 40; the
                    // one built with false is drawn above it at 50.
                    googleRoadCacheOverlay = aMap.addTileOverlay(new TileOverlayOptions().zIndex(40).tileProvider(
                            new UrlTileProvider(context, "googlestandard", MapControl.GOOGLE_ROAD_URL, 4, true)));
                    TileOverlayOptions options = new TileOverlayOptions();
                    options.zIndex(50);
                    options.tileProvider(new UrlTileProvider(context, "googlestandard", MapControl.GOOGLE_ROAD_URL, 4, false));
                    googleRoadOverlay = aMap.addTileOverlay(options);
                }
            } else if (layer == AMap.MAP_TYPE_SATELLITE) {
                if (googleRoadOverlay != null) {
                    googleRoadOverlay.setVisible(false);
                    googleRoadCacheOverlay.setVisible(false);
                }
                if (googleSatelliteOverlay != null) {
                    googleSatelliteOverlay.setVisible(true);
                    googleSatelliteCacheOverlay.setVisible(true);
                } else {
                    // The same pairing as the road layer, built from the satellite template under
                    // its own provider name.
                    googleSatelliteCacheOverlay = aMap.addTileOverlay(new TileOverlayOptions().zIndex(40).tileProvider(
                            new UrlTileProvider(context, "googlesatelite", MapControl.GOOGLE_SATELLITE_URL, 4, true)));
                    TileOverlayOptions options = new TileOverlayOptions();
                    options.zIndex(50);
                    options.tileProvider(new UrlTileProvider(context, "googlesatelite", MapControl.GOOGLE_SATELLITE_URL, 4, false));
                    googleSatelliteOverlay = aMap.addTileOverlay(options);
                }
            }
        } else if (provider == 5) {
            // Tianditu tiles drawn over a masked AMap
            coordType = 1;
            // This is the same world-covering mask as in mode 4. Whichever of the two modes runs
            // first creates it, and the other reuses it.
            if (maskPolygon == null) {
                PolygonOptions options = new PolygonOptions().zIndex(1)
                        .visible(false).fillColor(0xfffbf8f3).strokeWidth(0)
                        .add(new LatLng(-90, -180, false))
                        .add(new LatLng(-90, 180, false))
                        .add(new LatLng(90, 180, false))
                        .add(new LatLng(90, -180, false));
                maskPolygon = aMap.addPolygon(options);
            }
            maskPolygon.setVisible(true);
            aMap.getUiSettings().setLogoBottomMargin(-50);
            aMap.showBuildings(false);
            aMap.showIndoorMap(false);
            aMap.showMapText(false);
            aMap.setMapType(4);
            if (googleRoadOverlay != null) {
                googleRoadOverlay.setVisible(false);
                googleRoadCacheOverlay.setVisible(false);
            }
            if (googleSatelliteOverlay != null) {
                googleSatelliteOverlay.setVisible(false);
                googleSatelliteCacheOverlay.setVisible(false);
            }
            if (layer == AMap.MAP_TYPE_SATELLITE) {
                if (tdtRoadBaseOverlay != null) {
                    tdtRoadBaseOverlay.setVisible(false);
                    tdtRoadBaseCacheOverlay.setVisible(false);
                }
                if (tdtRoadMarkOverlay != null) {
                    tdtRoadMarkOverlay.setVisible(false);
                    tdtRoadMarkCacheOverlay.setVisible(false);
                }
                // A layer is only reused when both its live overlays exist. Otherwise all four of
                // that layer are built: base and labels, each with its cache. The caches sit at
                // 40, the base at 50 and the labels at 60, so the labels draw over the imagery.
                if (tdtSatelliteBaseOverlay != null && tdtSatelliteMarkOverlay != null) {
                    tdtSatelliteBaseOverlay.setVisible(true);
                    tdtSatelliteBaseCacheOverlay.setVisible(true);
                    tdtSatelliteMarkOverlay.setVisible(true);
                    tdtSatelliteMarkCacheOverlay.setVisible(true);
                } else {
                    tdtSatelliteBaseCacheOverlay = aMap.addTileOverlay(new TileOverlayOptions().zIndex(40).tileProvider(
                            new UrlTileProvider(context, "tdtsatelitebase", "https://t{$s}.tianditu.gov.cn/img_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=img&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, true)));
                    tdtSatelliteMarkCacheOverlay = aMap.addTileOverlay(new TileOverlayOptions().zIndex(40).tileProvider(
                            new UrlTileProvider(context, "tdtsatelitemark", "https://t{$s}.tianditu.gov.cn/cia_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=cia&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, true)));
                    TileOverlayOptions options = new TileOverlayOptions();
                    options.zIndex(50);
                    options.tileProvider(new UrlTileProvider(context, "tdtsatelitebase", "https://t{$s}.tianditu.gov.cn/img_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=img&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, false));
                    tdtSatelliteBaseOverlay = aMap.addTileOverlay(options);
                    options = new TileOverlayOptions();
                    options.zIndex(60);
                    options.tileProvider(new UrlTileProvider(context, "tdtsatelitemark", "https://t{$s}.tianditu.gov.cn/cia_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=cia&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, false));
                    tdtSatelliteMarkOverlay = aMap.addTileOverlay(options);
                }
            } else if (layer == AMap.MAP_TYPE_NORMAL) {
                if (tdtSatelliteBaseOverlay != null) {
                    tdtSatelliteBaseOverlay.setVisible(false);
                    tdtSatelliteBaseCacheOverlay.setVisible(false);
                }
                if (tdtSatelliteMarkOverlay != null) {
                    tdtSatelliteMarkOverlay.setVisible(false);
                    tdtSatelliteMarkCacheOverlay.setVisible(false);
                }
                // The road layer follows the same rule as satellite: both live overlays must exist
                // to be reused, otherwise base and label overlays are built with their caches at
                // the same zIndex values.
                if (tdtRoadBaseOverlay != null && tdtRoadMarkOverlay != null) {
                    tdtRoadBaseOverlay.setVisible(true);
                    tdtRoadBaseCacheOverlay.setVisible(true);
                    tdtRoadMarkOverlay.setVisible(true);
                    tdtRoadMarkCacheOverlay.setVisible(true);
                } else {
                    tdtRoadBaseCacheOverlay = aMap.addTileOverlay(new TileOverlayOptions().zIndex(40).tileProvider(
                            new UrlTileProvider(context, "tdtstandardbase", "https://t{$s}.tianditu.gov.cn/vec_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=vec&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, true)));
                    tdtRoadMarkCacheOverlay = aMap.addTileOverlay(new TileOverlayOptions().zIndex(40).tileProvider(
                            new UrlTileProvider(context, "tdtstandardmark", "https://t{$s}.tianditu.gov.cn/cva_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=cva&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, true)));
                    TileOverlayOptions options = new TileOverlayOptions();
                    options.zIndex(50);
                    options.tileProvider(new UrlTileProvider(context, "tdtstandardbase", "https://t{$s}.tianditu.gov.cn/vec_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=vec&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, false));
                    tdtRoadBaseOverlay = aMap.addTileOverlay(options);
                    options = new TileOverlayOptions();
                    options.zIndex(60);
                    options.tileProvider(new UrlTileProvider(context, "tdtstandardmark", "https://t{$s}.tianditu.gov.cn/cva_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=cva&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, false));
                    tdtRoadMarkOverlay = aMap.addTileOverlay(options);
                }
            }
        }
    }

    /**
     * Creates or updates the marker registered under the id; with no map nothing happens and the
     * id is not stored. An update keeps the existing Marker. The icon is rebuilt only when the
     * icon resource differs from the one recorded last time. The title changes only when the new
     * one is non-empty, and the position always moves. A new marker is built according to its
     * type, drawn at zIndex 200 and entered in both maps.
     */
    @Override
    public void addMarker(MapMarker mapMarker) {
        if (aMap != null) {
            MapMarker old = (MapMarker) overlayMap.get(mapMarker.getId());
            if (old != null && old.getOverlay() != null) {
                Marker marker = (Marker) old.getOverlay();
                if (mapMarker.getType() == ItemType.ICON_CENTER || mapMarker.getType() == ItemType.ICON_BOTTOM) {
                    if (mapMarker.getIconRes() != old.getLastIconRes())
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getResources().getDrawable(mapMarker.getIconRes()))));
                } else if (mapMarker.getType() == ItemType.LABEL_CENTER || mapMarker.getType() == ItemType.LABEL_BOTTOM) {
                    // Label types reuse the view inflated when the marker was created. Only its
                    // icon is swapped before the view is rendered to a bitmap again, and the view
                    // is handed to the new MapMarker so the next update can find it.
                    if (mapMarker.getIconRes() != old.getLastIconRes()) {
                        View view = old.getView();
                        ((ImageView) view.findViewById(R.id.icon)).setImageResource(mapMarker.getIconRes());
                        marker.setIcon(BitmapDescriptorFactory.fromView(view));
                    }
                    mapMarker.setView(old.getView());
                }
                if (mapMarker.getTitle() != null && mapMarker.getTitle().length() > 0)
                    marker.setTitle(mapMarker.getTitle());
                marker.setPosition(new LatLng(coordType == 1 ? mapMarker.getPosition().getLatitudeWgs() : mapMarker.getPosition().getLatitude(), coordType == 1 ? mapMarker.getPosition().getLongitudeWgs() : mapMarker.getPosition().getLongitude()));
                mapMarker.setOverlay(marker);
            } else {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(coordType == 1 ? mapMarker.getPosition().getLatitudeWgs() : mapMarker.getPosition().getLatitude(), coordType == 1 ? mapMarker.getPosition().getLongitudeWgs() : mapMarker.getPosition().getLongitude()));
                // The two icon types differ only in anchor: (0.5, 0.5) centres the icon on the
                // point, and (0.5, 1) puts the middle of its bottom edge there.
                if (mapMarker.getType() == ItemType.ICON_CENTER) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getResources().getDrawable(mapMarker.getIconRes())))).anchor(0.5f, 0.5f);
                } else if (mapMarker.getType() == ItemType.ICON_BOTTOM) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getResources().getDrawable(mapMarker.getIconRes())))).anchor(0.5f, 1f);
                } else if (mapMarker.getType() == ItemType.LABEL_CENTER) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.marker_label1, null);
                    TextView label = (TextView) view.findViewById(R.id.label);
                    ImageView icon = (ImageView) view.findViewById(R.id.icon);
                    Drawable d = context.getResources().getDrawable(mapMarker.getIconRes());
                    icon.setImageDrawable(d);
                    label.setText(mapMarker.getLabel());
                    mapMarker.setView(view);
                    // The x anchor is the icon's centre as a fraction of the view's width. A 40 px
                    // icon in a 200 px wide view gives 20 / 200 = 0.1, so the point sits under the
                    // icon at the left of the view, not under the label.
                    markerOptions.icon(BitmapDescriptorFactory.fromView(view)).anchor(((float) d.getIntrinsicWidth() / 2) / (float) view.getWidth(), 0.5f);
                } else if (mapMarker.getType() == ItemType.LABEL_BOTTOM) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.marker_label1, null);
                    TextView label = (TextView) view.findViewById(R.id.label);
                    ImageView icon = (ImageView) view.findViewById(R.id.icon);
                    Drawable d = context.getResources().getDrawable(mapMarker.getIconRes());
                    icon.setImageDrawable(d);
                    label.setText(mapMarker.getLabel());
                    mapMarker.setView(view);
                    // As for LABEL_CENTER, but with y anchor 1 the point sits at the bottom of the
                    // view instead of its middle.
                    markerOptions.icon(BitmapDescriptorFactory.fromView(view)).anchor(((float) d.getIntrinsicWidth() / 2) / (float) view.getWidth(), 1f);
                }
                // A marker without a title gets none here, and getInfoWindow gives the shared
                // window only to titled markers.
                if (mapMarker.getTitle() != null && mapMarker.getTitle().length() > 0)
                    markerOptions.title(mapMarker.getTitle());
                markerOptions.zIndex(200);
                Marker marker = aMap.addMarker(markerOptions);
                markerItemMap.put(marker, mapMarker);
                mapMarker.setOverlay(marker);
            }
            // Recorded so the next update can skip rebuilding an icon that has not changed.
            mapMarker.setLastIconRes(mapMarker.getIconRes());
            overlayMap.put(mapMarker.getId(), mapMarker);
            // Updating the marker whose window is open shows the window again with the new title
            // and position.
            if (infoWindowMarker == mapMarker.getOverlay())
                showInfoWindow(mapMarker);
        }
    }

    /**
     * Puts a MapFragment into the container, takes its AMap and wires this class in as camera,
     * marker, info window and location source listener. Map clicks are routed here only when a
     * click listener is already set, as setOnMapClick does later. The map mode, my-location
     * setting and camera status given before the map existed are then applied, and only after that
     * is the loaded listener told.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MapFragment mapFragment = new MapFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.amap_container, mapFragment);
        fragmentTransaction.commit();
        aMap = mapFragment.getMap();
        aMap.setInfoWindowAdapter(new InfoWindowAdapter());
        aMap.setOnCameraChangeListener(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(true);
        aMap.setOnMarkerClickListener(this);
        if (mapClickListener != null)
            aMap.setOnMapClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.setLocationSource(this);
        // The map's own text goes to zIndex 3, above the mask polygon at 1.
        aMap.setMapTextZIndex(3);
        applyMapType();
        setMyLocationEnabled(myLocationEnabled);
        if (mapStatus != null)
            setMapStatus(mapStatus);
        if (mapLoadedListener != null)
            mapLoadedListener.onMapLoaded();
    }

    /**
     * Runs on every camera step. The compass is shown only while the map is rotated. The location
     * marker gets the camera bearing as its angle, so a bearing of 30 sets it to 30. The open info
     * window is shown again so it keeps up with the camera.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (cameraPosition.bearing != 0)
            aMap.getUiSettings().setCompassEnabled(true);
        else
            aMap.getUiSettings().setCompassEnabled(false);
        if (locationMarker != null)
            locationMarker.setRotateAngle(cameraPosition.bearing);
        if (infoWindowMarker != null)
            infoWindowMarker.showInfoWindow();
    }

    /**
     * Updates the shared status from the settled camera at once, but reports it 100 ms later. Each
     * call cancels the previous timer, so a burst of finished moves, for example three within 100
     * ms, gives one report after the last. The task posts to mapStatusHandler and then cancels its
     * own timer so the timer's thread ends.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        GeoPoint northEast = new GeoPoint(coordType == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
                aMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
        GeoPoint southWest = new GeoPoint(coordType == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
                aMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
        GeoPoint center = new GeoPoint(coordType == 1 ? 1 : 2, cameraPosition.target.latitude, cameraPosition.target.longitude);
        mapStatus.setZoom(cameraPosition.zoom);
        mapStatus.setTarget(center);
        mapStatus.setNorthEast(northEast);
        mapStatus.setSouthWest(southWest);
        if (cameraTimer != null)
            cameraTimer.cancel();
        final Timer timer = cameraTimer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mapStatusHandler.sendEmptyMessage(0);
                timer.cancel();
            }
        }, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_view, container, false);
        AppSettings.getInstance(context).getSelectedDeviceModel();
        return view;
    }

    /**
     * Releases a location client still held at destroy time. After onPause the client is already
     * gone, because deactivate set it to null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationClient != null)
            locationClient.onDestroy();
    }

    /**
     * Closes the clicked window and forgets the open one, then hands its MapMarker to the pop
     * listener. For a marker not made by addMarker, such as the location marker, the listener gets
     * null.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();
        if (infoWindowMarker != null)
            infoWindowMarker.hideInfoWindow();
        infoWindowMarker = null;
        if (popClickListener != null) {
            MapMarker mapMarker = markerItemMap.get(marker);
            popClickListener.onPopClick(mapMarker);
        }
    }

    /**
     * Only fixes with error code 0 are used, and only while activate has set a listener. When
     * coordType is 1, the fix is wrapped as a type 2 point and rewritten through its WGS getters.
     * The location layer, the location marker and the listener then use the same getters that
     * addPath and addMarker use with coordType 1.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (locationChangedListener != null && aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            if (coordType == 1) {
                GeoPoint geoPoint = new GeoPoint(2, aMapLocation.getLatitude(), aMapLocation.getLongitude());
                aMapLocation.setLatitude(geoPoint.getLatitudeWgs());
                aMapLocation.setLongitude(geoPoint.getLongitudeWgs());
            }
            locationChangedListener.onLocationChanged(aMapLocation);
            if (showLocationMarker) {
                // The location marker is drawn at zIndex 80, above tile overlays and below paths
                // and markers. It is given the current camera bearing, as onCameraChange does.
                if (locationMarker == null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getResources().getDrawable(R.drawable.maker_location)))).anchor(0.5f, 0.5f);
                    markerOptions.zIndex(80);
                    markerOptions.rotateAngle(aMap.getCameraPosition().bearing);
                    locationMarker = aMap.addMarker(markerOptions);
                } else {
                    locationMarker.setPosition(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
                    locationMarker.setRotateAngle(aMap.getCameraPosition().bearing);
                }
            }
            // The listener gets the position after any rewrite, tagged the same way as other
            // points read back from the map.
            if (myLocationListener != null) {
                GeoPoint geoPoint = new GeoPoint(coordType == 1 ? 1 : 2, aMapLocation.getLatitude(), aMapLocation.getLongitude());
                myLocationListener.onMyLocationChanged(geoPoint);
            }
        }
    }

    /**
     * Only called while a click listener is set; the tapped point is tagged 1 or 2 according to
     * coordType.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (mapClickListener != null) {
            GeoPoint geoPoint = new GeoPoint(coordType == 1 ? 1 : 2, latLng.latitude, latLng.longitude);
            mapClickListener.onMapClick(geoPoint);
        }
    }

    /**
     * Tells the marker's own click listener, if it has one. Returning false leaves the map's
     * default marker click handling in place.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        MapMarker mapMarker = markerItemMap.get(marker);
        if (mapMarker != null)
            if (mapMarker.clickListener != null)
                mapMarker.clickListener.onMarkerClick(mapMarker);
        return false;
    }

    /**
     * Turns the location layer off and stops the client. myLocationEnabled keeps its value, so
     * onResume can turn the layer back on.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (aMap != null)
            aMap.setMyLocationEnabled(false);
        deactivate();
    }

    /**
     * Clearing the style makes the next activate build it and apply it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        myLocationStyle = null;
        if (aMap != null)
            aMap.setMyLocationEnabled(myLocationEnabled);
    }

    /**
     * The value is stored for onActivityCreated and onResume. When the map exists it is applied at
     * once, and the map then calls activate or deactivate.
     */
    @Override
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (aMap != null)
            aMap.setMyLocationEnabled(enabled);
    }

    @Override
    public void setOnButtonListener(MapControl.ButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    @Override
    public void setOnFMapLoadedListener(MapControl.MapLoadedListener mapLoadedListener) {
        this.mapLoadedListener = mapLoadedListener;
    }

    @Override
    public void setOnFMapStatusChangedListener(MapControl.MapStatusListener mapStatusListener) {
        this.mapStatusListener = mapStatusListener;
    }

    @Override
    public void setOnFMyLocationListener(MapControl.MyLocationListener myLocationListener) {
        this.myLocationListener = myLocationListener;
    }

    /**
     * The map only routes clicks here while a listener is set; clearing the listener also detaches
     * this class from map clicks.
     */
    @Override
    public void setOnMapClick(MapControl.MapClickListener mapClickListener) {
        this.mapClickListener = mapClickListener;
        if (aMap != null) {
            if (mapClickListener != null)
                aMap.setOnMapClickListener(this);
            else
                aMap.setOnMapClickListener(null);
        }
    }

    @Override
    public void setOnPopClickListener(MapControl.PopClickListener popClickListener) {
        this.popClickListener = popClickListener;
    }

    /**
     * One inflated view serves every marker's info window and is refilled on each request.
     * Building the adapter also stores its two buttons in the outer fields. The action button
     * forwards clicks to buttonListener when one is set, and the history button starts
     * DeviceHistory without extras. It is built in onActivityCreated, where getActivity is
     * available for inflating.
     */
    class InfoWindowAdapter implements AMap.InfoWindowAdapter {
        private final View infoWindowView;

        InfoWindowAdapter() {
            infoWindowView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.info_window_map, null);
            historyButton = (Button) infoWindowView.findViewById(R.id.history_button);
            actionButton = (Button) infoWindowView.findViewById(R.id.action_button);
            actionButton.setText(R.string.command_send_now);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonListener != null)
                        buttonListener.onButtonClick(v);
                }
            });
            historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, DeviceHistory.class));
                }
            });
        }

        /**
         * The button row shows only for markers made by addMarker, and only while the inherited
         * buttonVisible flag is set. A title colour of -1, which is also the int for opaque white,
         * falls back to black.
         */
        private void fillInfoWindow(Marker marker, View view) {
            TextView title = ((TextView) view.findViewById(R.id.title));
            MapMarker mapMarker = markerItemMap.get(marker);
            if (mapMarker != null && buttonVisible)
                view.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.buttons).setVisibility(View.GONE);
            title.setText(marker.getTitle());
            if (mapMarker != null && mapMarker.getTitleColor() != -1)
                title.setTextColor(mapMarker.getTitleColor());
            else
                title.setTextColor(Color.BLACK);
        }

        /**
         * Markers with a non-empty title get the shared view. For others the view is still filled,
         * but null is returned.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            if (marker.getTitle() != null && marker.getTitle().length() > 0) {
                fillInfoWindow(marker, infoWindowView);
                return infoWindowView;
            } else {
                fillInfoWindow(marker, infoWindowView);
                return null;
            }
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }
}
