/*
 * Wraps a Baidu map fragment behind the MapControl interface, so callers can add and remove
 * markers and lines by id, move the camera, and listen for location, status, click and load
 * events. onActivityCreated puts a MapFragment in place and polls every 100 ms on a Timer until
 * both its MapView and BaiduMap exist, then sends a message to the handler. The handler wires the
 * map listeners, draws every item stored in itemsById while the map was missing, and reapplies the
 * location setting, map type and last requested status. itemsById maps ids to their current items,
 * and markerItems maps drawn Marker overlays back to their MapMarker so taps can be routed.
 * Location fixes from a LocationClient and readings from the orientation sensor both feed
 * setMyLocationData, sharing lastLocation and heading.
 */
package app.map;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapFragment;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import app.device.AppSettings;
import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.activity.DeviceHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Implements OnMapClickListener itself, so the handler and setOnMapClick can register this
 * instance; onMapClick turns the tapped LatLng into a GeoPoint for mapClickListener.
 */
public class BaiduMapView extends BaseMapFragment implements MapControl, BaiduMap.OnMapClickListener {
    private MapFragment mapFragment;
    private MapView mapView;
    private BaiduMap baiduMap;
    private Timer timer;
    /**
     * Holds the last status, either passed to setMapStatus or rebuilt from the map by
     * notifyStatusChanged. It starts as an empty object, which the handler applies once the map
     * appears.
     */
    private MapStatus2 mapStatusData = new MapStatus2();
    private MapControl.ButtonListener buttonListener;
    private MapControl.MyLocationListener myLocationListener;
    private MapControl.MapStatusListener statusListener;
    private MapControl.MapLoadedListener mapLoadedListener;
    private MapControl.MapClickListener mapClickListener;
    private MapControl.PopClickListener popClickListener;
    /**
     * Set by setLocationMarkerVisible. While true, each fix also places or moves locationMarker,
     * and onResume registers the sensor listener again.
     */
    private boolean orientationEnabled;
    /**
     * One info window and its inflated view are built on the first showInfoWindow and reused for
     * every later marker. infoMarker records which marker the window is on.
     */
    private View infoView = null;
    private InfoWindow infoWindow;
    private TextView infoTitleView;
    private Button navigateButton;
    private Button historyButton;
    private Marker infoMarker;
    /**
     * Flat marker drawn at the last fix while orientation is enabled, turned to match the map's
     * rotation.
     */
    private Marker locationMarker;
    /**
     * Created on the first enable in setMyLocationEnabled, stopped in onPause and started again in
     * onResume.
     */
    LocationClient locationClient;
    private BDLocation lastLocation;
    private boolean myLocationEnabled;
    /**
     * Last azimuth that was pushed to the map. heading is its int form, used as the direction of
     * every MyLocationData built afterwards.
     */
    private Double lastHeading = 0.0D;
    private int heading = 0;
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // For a TYPE_ORIENTATION event, values[0] is the azimuth in degrees.
            double headingValue = event.values[0];
            // Only push a new direction when the heading moved by more than one degree from the
            // last pushed one
            if (Math.abs(headingValue - BaiduMapView.this.lastHeading) > 1.0D) {
                // The cast truncates toward zero, so 11.9 becomes 11. With lastHeading at 10.0, a
                // reading of 10.8 is ignored and 11.5 is pushed as 11.
                BaiduMapView.this.heading = (int)headingValue;
                // With no fix yet there is no position for the direction to attach to. The heading
                // is still stored, so the next fix uses it.
                if (BaiduMapView.this.lastLocation != null) {
                    MyLocationData locationData = (new MyLocationData.Builder()).accuracy(BaiduMapView.this.lastLocation.getRadius()).direction((float)BaiduMapView.this.heading).latitude(BaiduMapView.this.lastLocation.getLatitude()).longitude(BaiduMapView.this.lastLocation.getLongitude()).build();
                    BaiduMapView.this.baiduMap.setMyLocationData(locationData);
                }

                // Updated even when nothing was pushed, so the next one-degree check is measured
                // from this reading.
                BaiduMapView.this.lastHeading = headingValue;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    // Configures the map once the fragment has delivered its MapView and BaiduMap
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every setup step is inside the try, so an exception is only printed and the steps
            // after it are skipped.
            try {
                super.handleMessage(msg);
                BaiduMapView.this.mapView.showScaleControl(true);
                BaiduMapView.this.mapView.showZoomControls(false);
                // Registered here only when a listener was set before the map existed.
                // setOnMapClick handles any later change.
                if (BaiduMapView.this.mapClickListener != null) {
                    BaiduMapView.this.baiduMap.setOnMapClickListener(BaiduMapView.this);
                }

                // Both change callbacks copy the map's rotation onto the location marker. Only the
                // finish callback rebuilds mapStatusData and notifies statusListener.
                BaiduMapView.this.baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                    @Override
                    public void onMapStatusChangeStart(MapStatus status) {
                    }

                    @Override
                    public void onMapStatusChangeStart(MapStatus status, int reason) {
                    }

                    @Override
                    public void onMapStatusChangeFinish(MapStatus status) {
                        if (BaiduMapView.this.locationMarker != null) {
                            BaiduMapView.this.locationMarker.setRotate(status.rotate);
                        }

                        BaiduMapView.this.notifyStatusChanged(status);
                    }

                    @Override
                    public void onMapStatusChange(MapStatus status) {
                        if (BaiduMapView.this.locationMarker != null) {
                            BaiduMapView.this.locationMarker.setRotate(status.rotate);
                        }

                    }
                });
                BaiduMapView.this.baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Only markers created through addMarker are found here.
                        MapMarker markerData = BaiduMapView.this.markerItems.get(marker);
                        if (markerData != null && markerData.clickListener != null) {
                            markerData.clickListener.onMarkerClick(markerData);
                        }

                        // Returns false for every marker, including the location marker, which has
                        // no entry in markerItems.
                        return false;
                    }
                });
                // Draws the markers and lines given before the map was found.
                for (ItemType item : BaiduMapView.this.itemsById.values()) {
                    // Every item that is not a MapMarker is cast to MapPath.
                    if (item instanceof MapMarker) {
                        // baiduMap is set by now, so these calls draw the item and put it back
                        // under the same id. The concurrent map allows that write while it is
                        // being iterated.
                        BaiduMapView.this.addMarker((MapMarker)item);
                    } else {
                        BaiduMapView.this.addPath((MapPath)item);
                    }
                }

                // Reapplies the flag stored before the map existed, so the map's own location
                // layer matches it. If the flag is on and a client already exists, this also
                // starts it again.
                BaiduMapView.this.setMyLocationEnabled(BaiduMapView.this.myLocationEnabled);
                BaiduMapView.this.applyMapType();
                // Moves the camera to any status that was requested before the map was found.
                if (BaiduMapView.this.mapStatusData != null) {
                    BaiduMapView.this.setMapStatus(BaiduMapView.this.mapStatusData);
                }

                if (BaiduMapView.this.mapLoadedListener != null) {
                    BaiduMapView.this.mapLoadedListener.onMapLoaded();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Uses the application context rather than the activity. It serves resources, settings, the
     * location client and the sensor manager.
     */
    private Context context = Application.getContext();
    /**
     * Holds every marker and path by id, including ones added before the map existed, which have
     * no overlay yet.
     */
    private ConcurrentMap<String, ItemType> itemsById = new ConcurrentHashMap<>();
    /**
     * An entry is added only when addMarker creates a new Marker overlay. Entries are removed in
     * removeMarker and clearMap.
     */
    private ConcurrentMap<Marker, MapMarker> markerItems = new ConcurrentHashMap<>();
    private SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    public static BaiduMapView newInstance() {
        return new BaiduMapView();
    }

    /**
     * Rebuilds mapStatusData in place from the map's visible bounds. Because setMapStatus keeps
     * the caller's object by reference, that object is changed too. The centre is the mean of the
     * two corners: NE (40, 117) and SW (39, 116) give (39.5, 116.5).
     */
    private void notifyStatusChanged(MapStatus status) {
        GeoPoint northEast = new GeoPoint(3, status.bound.northeast.latitude, status.bound.northeast.longitude);
        GeoPoint southWest = new GeoPoint(3, status.bound.southwest.latitude, status.bound.southwest.longitude);
        GeoPoint center = new GeoPoint(3, (status.bound.northeast.latitude + status.bound.southwest.latitude) / 2.0D, (status.bound.northeast.longitude + status.bound.southwest.longitude) / 2.0D);
        this.mapStatusData.setZoom(status.zoom);
        this.mapStatusData.setNorthEast(northEast);
        this.mapStatusData.setSouthWest(southWest);
        this.mapStatusData.setTarget(center);
        // Logging happens only while the settings' enabled flag is on.
        if (AppSettings.getInstance(this.context).enabled) {
            Log.i("MapView", "BDMapView.OnFMapStatusChanged:" + this.mapStatusData.toString());
        }

        if (this.statusListener != null) {
            this.statusListener.onMapStatusChanged(this.mapStatusData);
        }

    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes
     * 28.
     */
    public int dpToPx(float dp) {
        float density = this.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5F);
    }

    @Override
    public void onMapPoiClick(MapPoi poi) {
    }

    @Override
    public void removePath(MapPath line) {
        ItemType lineData = this.itemsById.get(line.getId());
        if (lineData != null) {
            this.itemsById.remove(line.getId());
            if (lineData.getOverlay() != null) {
                ((Overlay)lineData.getOverlay()).remove();
            }
        }

    }

    @Override
    public void addPath(MapPath line) {
        // Replaces any earlier overlay with the same id. Without a map, the line is stored and
        // the map handler draws it once it finds the map.
        if (this.baiduMap != null) {
            MapPath lineData = (MapPath)this.itemsById.get(line.getId());
            if (lineData != null && lineData.getOverlay() != null) {
                ((Overlay)lineData.getOverlay()).remove();
            }

            // Converts each GeoPoint to a LatLng, keeping the order of the points.
            List<LatLng> points = new ArrayList<>();

            for(int i = 0; i < line.getPoints().size(); ++i) {
                points.add(new LatLng(line.getPoints().get(i).getLatitude(), line.getPoints().get(i).getLongitude()));
            }

            // zIndex 100 draws lines under the item markers (200) and over the location marker
            // (9).
            PolylineOptions polylineOptions = (new PolylineOptions()).points(points).color(line.getColor()).width(line.getWidth()).zIndex(100);
            line.setOverlay(this.baiduMap.addOverlay(polylineOptions));
        }

        // Stored whether or not it was drawn. The new object replaces the earlier one under the
        // same id.
        this.itemsById.put(line.getId(), line);
    }

    @Override
    public void setMapStatus(MapStatus2 status) {
        if (AppSettings.getInstance(this.context).enabled) {
            Log.i("MapView", "BDMapView.setMapStatus:" + status.toString());
        }

        this.mapStatusData = status;
        if (this.baiduMap != null) {
            MapStatus.Builder mapStatusBuilder = new MapStatus.Builder();
            if (this.mapStatusData.getTarget() != null) {
                mapStatusBuilder.target(new LatLng(this.mapStatusData.getTarget().getLatitude(), this.mapStatusData.getTarget().getLongitude()));
            }

            // A zoom of 0 or less keeps the current zoom, and a null centre keeps the current
            // target.
            if (this.mapStatusData.getZoom() > 0.0F) {
                // Clamps into the map's range. If the maximum were 21, a request of 25 would
                // become 21. If the minimum were 4, a request of 2 would become 4.
                float zoom = this.mapStatusData.getZoom();
                if (zoom > this.baiduMap.getMaxZoomLevel()) {
                    zoom = this.baiduMap.getMaxZoomLevel();
                } else if (zoom < this.baiduMap.getMinZoomLevel()) {
                    zoom = this.baiduMap.getMinZoomLevel();
                }

                // Writes the clamped zoom back so the stored status matches what the map shows.
                this.mapStatusData.setZoom(zoom);
                mapStatusBuilder.zoom(zoom);
            }

            // Applied at once through newMapStatus, with no animation.
            this.baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatusBuilder.build()));
        }

    }

    @Override
    public void setZoom(float zoom) {
        float z = zoom;
        if (z > this.baiduMap.getMaxZoomLevel()) {
            z = this.baiduMap.getMaxZoomLevel();
        } else if (z < this.baiduMap.getMinZoomLevel()) {
            z = this.baiduMap.getMinZoomLevel();
        }

        // Only changes when the clamped level differs from the current one. notifyStatusChanged
        // then overwrites the zoom with the map's reported one.
        if (z != this.baiduMap.getMapStatus().zoom) {
            this.baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(z));
            this.mapStatusData.setZoom(z);
            this.notifyStatusChanged(this.baiduMap.getMapStatus());
        }

    }

    @Override
    public void setMapType(int provider, int layer) {
        // Here the provider argument goes only to the base class.
        super.setMapType(provider, layer);
        // Any layer other than 2 falls back to the normal map.
        if (layer == 2) {
            this.baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
        } else {
            this.baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        }

    }

    @Override
    public void clearMap() {
        if (this.baiduMap != null) {
            this.baiduMap.clear();
            // clear() took the location marker too; the next fix makes it anew.
            this.locationMarker = null;
        }

        this.itemsById.clear();
        this.markerItems.clear();
    }

    @Override
    public void setOnButtonListener(MapControl.ButtonListener listener) {
        this.buttonListener = listener;
    }

    @Override
    public void setMyLocationEnabled(boolean locationEnabled) {
        this.myLocationEnabled = locationEnabled;
        if (locationEnabled) {
            // The client is created and started on the first enable, and is kept after a
            // disable; a later enable starts it again.
            if (this.locationClient == null) {
                try {
                    // Gives the SDK privacy consent before the client is constructed.
                    LocationClient.setAgreePrivacy(true);
                    this.locationClient = new LocationClient(this.context);
                    this.locationClient.registerLocationListener(new BDLocationListener() {
                        @Override
                        public void onReceiveLocation(BDLocation location) {
                            // Ignore empty fixes at (or very close to) 0,0
                            if (location != null && (location.getLongitude() != 0.0D || location.getLatitude() != 0.0D) && (location.getLongitude() >= 1.0E-8D || location.getLatitude() >= 1.0E-8D || location.getLongitude() <= -1.0E-8D || location.getLatitude() <= -1.0E-8D)) {
                                // Only accepted fixes replace lastLocation. The sensor listener
                                // and the location marker both read it. Rejected examples: (0.0,
                                // 0.0), or (5e-9, -3e-9), where both values lie within ±1e-8.
                                // (30.5, 0.0) is accepted.
                                BaiduMapView.this.lastLocation = location;
                                if (BaiduMapView.this.myLocationListener != null) {
                                    GeoPoint point = new GeoPoint(3, location.getLatitude(), location.getLongitude());
                                    BaiduMapView.this.myLocationListener.onMyLocationChanged(point);
                                }

                                // Fixes that arrive before the map exists still reach
                                // myLocationListener, but reach the map's layer only once baiduMap
                                // is set.
                                if (BaiduMapView.this.baiduMap != null) {
                                    MyLocationData locationData = (new MyLocationData.Builder()).accuracy(location.getRadius()).direction((float)BaiduMapView.this.heading).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
                                    BaiduMapView.this.baiduMap.setMyLocationData(locationData);
                                    if (BaiduMapView.this.orientationEnabled) {
                                        if (BaiduMapView.this.locationMarker == null) {
                                            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_gps_24_pink);
                                            // Centred, flat and turned to the map's rotation.
                                            // zIndex 9 keeps it under paths and item markers.
                                            MarkerOptions markerOptions = (new MarkerOptions()).position(new LatLng(BaiduMapView.this.lastLocation.getLatitude(), BaiduMapView.this.lastLocation.getLongitude())).icon(icon).zIndex(9).anchor(0.5F, 0.5F).draggable(true).flat(true).rotate(BaiduMapView.this.baiduMap.getMapStatus().rotate);
                                            BaiduMapView.this.locationMarker = (Marker)BaiduMapView.this.baiduMap.addOverlay(markerOptions);
                                        } else {
                                            BaiduMapView.this.locationMarker.setPosition(new LatLng(BaiduMapView.this.lastLocation.getLatitude(), BaiduMapView.this.lastLocation.getLongitude()));
                                            BaiduMapView.this.locationMarker.setRotate(BaiduMapView.this.baiduMap.getMapStatus().rotate);
                                        }
                                    }
                                }
                            }

                        }
                    });
                    LocationClientOption locationOption = new LocationClientOption();
                    locationOption.setOpenGps(true);
                    locationOption.setCoorType("bd09ll");
                    // Asks for a new fix every 10000 ms, that is every 10 seconds.
                    locationOption.setScanSpan(10000);
                    this.locationClient.setLocOption(locationOption);
                    this.locationClient.start();
                } catch (Exception e) {
                    // A failure while building the client is only printed. The map's location
                    // layer below is still switched on.
                    e.printStackTrace();
                }
            } else {
                this.locationClient.start();
            }

            if (this.baiduMap != null) {
                this.baiduMap.setMyLocationEnabled(true);
            }
        } else {
            // The client is stopped but kept, so a later enable only starts it again.
            if (this.locationClient != null) {
                this.locationClient.stop();
            }

            if (this.baiduMap != null) {
                this.baiduMap.setMyLocationEnabled(false);
            }
        }

    }

    @Override
    public void setOnFMyLocationListener(MapControl.MyLocationListener listener) {
        this.myLocationListener = listener;
    }

    @Override
    public void setOnFMapStatusChangedListener(MapControl.MapStatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void setOnMapClick(MapControl.MapClickListener listener) {
        this.mapClickListener = listener;
        if (this.baiduMap != null) {
            if (listener != null) {
                this.baiduMap.setOnMapClickListener(this);
            } else {
                this.baiduMap.setOnMapClickListener(null);
            }
        }

    }

    @Override
    public void setOnFMapLoadedListener(MapControl.MapLoadedListener listener) {
        this.mapLoadedListener = listener;
    }

    @Override
    public void setOnPopClickListener(MapControl.PopClickListener listener) {
        this.popClickListener = listener;
    }

    @Override
    public void setLocationMarkerVisible(boolean enabledOrientation) {
        this.orientationEnabled = enabledOrientation;
        if (enabledOrientation) {
            // NORMAL mode with direction shown (true) and the default location icon (null).
            this.baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
            // Readings arrive at SENSOR_DELAY_GAME rate. onPause and onResume unregister and
            // register the same listener again.
            this.sensorManager.registerListener(this.sensorListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        } else {
            if (this.locationMarker != null) {
                this.locationMarker.remove();
                this.locationMarker = null;
            }

            this.sensorManager.unregisterListener(this.sensorListener);
        }

    }

    @Override
    public void fitPoints(List<GeoPoint> points) {
        if (this.baiduMap != null && points.size() >= 2) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for(int i = 0; i < points.size(); ++i) {
                builder.include(new LatLng(points.get(i).getLatitude(), points.get(i).getLongitude()));
            }

            this.baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
            this.notifyStatusChanged(this.baiduMap.getMapStatus());
        }

    }

    @Override
    public MapStatus2 getMapStatus() {
        if (this.baiduMap != null && (this.mapStatusData == null || this.mapStatusData.getTarget() == null || this.mapStatusData.getNorthEast() == null || this.mapStatusData.getSouthWest() == null)) {
            this.notifyStatusChanged(this.baiduMap.getMapStatus());
        }

        return this.mapStatusData;
    }

    @Override
    public float getMaxZoomLevel() {
        return this.baiduMap.getMaxZoomLevel();
    }

    @Override
    public float getMinZoomLevel() {
        return this.baiduMap.getMinZoomLevel();
    }

    @Override
    public void removeMarker(MapMarker item) {
        ItemType markerItem = this.itemsById.get(item.getId());
        if (markerItem != null) {
            // Every item is drawn by its Marker overlay; a label item's view was only rendered
            // into the overlay's icon.
            if (markerItem.getOverlay() != null) {
                ((Marker)markerItem.getOverlay()).remove();
                this.markerItems.remove(markerItem.getOverlay());
            }

            this.itemsById.remove(item.getId());
        }

    }

    @Override
    public void hideInfoWindow() {
        if (this.infoWindow != null) {
            this.baiduMap.hideInfoWindow(this.infoWindow);
            // Clearing infoMarker stops addMarker from reopening the window.
            this.infoMarker = null;
        }

    }

    @Override
    public void showInfoWindow(MapMarker item) {
        ItemType markerItem = this.itemsById.get(item.getId());
        if (markerItem != null && markerItem.getOverlay() != null && markerItem.getOverlay().getClass() == Marker.class) {
            Marker marker = (Marker)markerItem.getOverlay();
            if (this.infoWindow == null) {
                this.infoView = LayoutInflater.from(this.getActivity()).inflate(R.layout.maps_info_window, null);
                this.infoTitleView = (TextView)this.infoView.findViewById(R.id.lblTitle);
                this.infoTitleView.setText(item.getTitle());
                this.infoView.setTag(item.getId());
                this.infoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaiduMapView.this.hideInfoWindow();
                        if (BaiduMapView.this.popClickListener != null) {
                            BaiduMapView.this.popClickListener.onPopClick((MapMarker)BaiduMapView.this.itemsById.get(v.getTag()));
                        }

                    }
                });
                // The offset is -dpToPx(10), for example -28 px at density 2.75.
                this.infoWindow = new InfoWindow(this.infoView, marker.getPosition(), -this.dpToPx(10.0F));
                this.baiduMap.showInfoWindow(this.infoWindow);
            } else {
                this.infoTitleView.setText(item.getTitle());
                this.infoView.setTag(item.getId());
                this.infoWindow.setPosition(marker.getPosition());
                this.baiduMap.showInfoWindow(this.infoWindow);
            }

            // buttonVisible comes from the base class. The button listeners are set again on every
            // call.
            if (this.buttonVisible) {
                this.infoView.findViewById(R.id.buttonBar).setVisibility(View.VISIBLE);
                this.historyButton = (Button)this.infoView.findViewById(R.id.btnHistory);
                this.navigateButton = (Button)this.infoView.findViewById(R.id.btnNavigate);
                this.navigateButton.setText(R.string.live);
                this.navigateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (BaiduMapView.this.buttonListener != null) {
                            BaiduMapView.this.buttonListener.onButtonClick(v);
                        }

                    }
                });
                this.historyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is started through the fragment, with an intent built from
                        // the application context.
                        BaiduMapView.this.startActivity(new Intent(BaiduMapView.this.context, DeviceHistory.class));
                    }
                });
            } else {
                this.infoView.findViewById(R.id.buttonBar).setVisibility(View.GONE);
            }

            // -1 means no colour was set. The fallback is opaque black.
            if (item.getTitleColor() != -1) {
                this.infoTitleView.setTextColor(item.getTitleColor());
            } else {
                this.infoTitleView.setTextColor(Color.BLACK);
            }

            // Remembers the marker, so addMarker refreshes the window when this same marker is
            // updated.
            this.infoMarker = marker;
        }

    }

    /**
     * Measures the view with no size limits, lays it out at that measured size, and returns its
     * drawing cache as the bitmap.
     */
    public static Bitmap viewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    @Override
    public void addMarker(MapMarker item) {
        if (this.baiduMap != null) {
            MapMarker markerItem = (MapMarker)this.itemsById.get(item.getId());
            Marker marker;
            if (markerItem != null && markerItem.getOverlay() != null) {
                marker = (Marker)markerItem.getOverlay();
                if (item.getType() == ItemType.ICON_CENTER || item.getType() == ItemType.ICON_BOTTOM) {
                    // The icon is reloaded only when the resource id differs from the one recorded
                    // in lastIconRes.
                    if (item.getIconRes() != markerItem.getLastIconRes()) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(item.getIconRes()));
                    }

                    // A rotation of -1 means unset, and the marker's current rotation is kept.
                    if (item.getRotation() != -1.0F) {
                        marker.setRotate(item.getRotation());
                    }
                } else if (item.getType() == ItemType.LABEL_CENTER || item.getType() == ItemType.LABEL_BOTTOM) {
                    // The stored label view is drawn into a new bitmap only when the icon resource
                    // changed.
                    if (item.getIconRes() != markerItem.getLastIconRes()) {
                        View labelView = markerItem.getView();
                        ImageView imageView = (ImageView)labelView.findViewById(R.id.icon);
                        imageView.setImageResource(item.getIconRes());
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(viewToBitmap(labelView)));
                    }

                    // Passes the inflated label view on to the new item object, so later updates
                    // can draw it again.
                    item.setView(markerItem.getView());
                }

                if (item.getTitle() != null && item.getTitle().length() > 0) {
                    marker.setTitle(item.getTitle());
                }

                marker.setPosition(new LatLng(item.getPosition().getLatitude(), item.getPosition().getLongitude()));
                item.setOverlay(marker);
            } else {
                MarkerOptions markerOptions = new MarkerOptions();
                // zIndex 200 puts item markers above paths (100) and the location marker (9).
                markerOptions.zIndex(200);
                markerOptions.position(new LatLng(item.getPosition().getLatitude(), item.getPosition().getLongitude()));
                if (item.getType() == ItemType.ICON_CENTER) {
                    // An anchor of (0.5, 0.5) puts the icon's centre on the point. ICON_BOTTOM
                    // below uses (0.5, 1.0), so the bottom centre sits on the point.
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getIconRes())).anchor(0.5F, 0.5F);
                    if (item.getRotation() != -1.0F) {
                        markerOptions.rotate(item.getRotation());
                    }
                } else if (item.getType() == ItemType.ICON_BOTTOM) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getIconRes())).anchor(0.5F, 1.0F);
                } else if (item.getType() == ItemType.LABEL_CENTER) {
                    View labelView = LayoutInflater.from(this.getActivity()).inflate(R.layout.marker_label1, null);
                    TextView label = (TextView)labelView.findViewById(R.id.label);
                    ImageView icon = (ImageView)labelView.findViewById(R.id.icon);
                    Drawable drawable = this.context.getResources().getDrawable(item.getIconRes());
                    icon.setImageDrawable(drawable);
                    icon.setImageResource(item.getIconRes());
                    label.setText(item.getLabel());
                    item.setView(labelView);
                    Bitmap bitmap = viewToBitmap(labelView);
                    // Anchor horizontally at the centre of the icon, which sits at the left of the label
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor((float)((double)drawable.getIntrinsicWidth() / 2.0D / (double)bitmap.getWidth()), 0.5F);
                } else if (item.getType() == ItemType.LABEL_BOTTOM) {
                    View labelView = LayoutInflater.from(this.getActivity()).inflate(R.layout.marker_label1, null);
                    TextView label = (TextView)labelView.findViewById(R.id.label);
                    ImageView icon = (ImageView)labelView.findViewById(R.id.icon);
                    Drawable drawable = this.context.getResources().getDrawable(item.getIconRes());
                    icon.setImageDrawable(drawable);
                    icon.setImageResource(item.getIconRes());
                    label.setText(item.getLabel());
                    item.setView(labelView);
                    Bitmap bitmap = viewToBitmap(labelView);
                    // Uses the same horizontal anchor as LABEL_CENTER, but y 1.0 puts the bitmap's
                    // bottom edge on the point.
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor((float)((double)drawable.getIntrinsicWidth() / 2.0D / (double)bitmap.getWidth()), 1.0F);
                }

                if (item.getTitle() != null && item.getTitle().length() > 0) {
                    markerOptions.title(item.getTitle());
                }

                marker = (Marker)this.baiduMap.addOverlay(markerOptions);
                this.markerItems.put(marker, item);
                item.setOverlay(marker);
            }

            // Records the icon in use, so the next update can tell whether it changed.
            item.setLastIconRes(item.getIconRes());
            this.itemsById.put(item.getId(), item);
            // If the info window is open on this marker, it is shown again with the new title and
            // position.
            if (this.infoMarker == item.getOverlay()) {
                this.showInfoWindow(item);
            }
        } else {
            // Kept until the map handler finds the map and draws it.
            this.itemsById.put(item.getId(), item);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mapFragment = new MapFragment();
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.mapView, this.mapFragment);
        transaction.commit();
        this.timer = new Timer();
        // Poll until the map fragment has created its MapView and BaiduMap
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                BaiduMapView.this.mapView = BaiduMapView.this.mapFragment.getMapView();
                BaiduMapView.this.baiduMap = BaiduMapView.this.mapFragment.getBaiduMap();
                if (BaiduMapView.this.mapView != null && BaiduMapView.this.baiduMap != null) {
                    // Cancelling stops the polling after the first success. The empty message
                    // carries no data, and the handler ignores its what value.
                    BaiduMapView.this.timer.cancel();
                    BaiduMapView.this.timer = null;
                    BaiduMapView.this.handler.sendEmptyMessage(0);
                }

            }
        }, 100L, 100L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hybrid_map_fragment, container, false);
        AppSettings.getInstance(this.context).getSelectedDeviceModel();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

    }

    @Override
    public void onMapClick(LatLng point) {
        if (this.mapClickListener != null) {
            GeoPoint gp = new GeoPoint(3, point.latitude, point.longitude);
            this.mapClickListener.onMapClick(gp);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.locationClient != null) {
            this.locationClient.stop();
        }

        if (this.orientationEnabled) {
            this.sensorManager.unregisterListener(this.sensorListener);
        }

    }

    @Override
    public void onResume() {
        // The client is restarted only if location is still enabled, and the sensor only if
        // orientation is enabled.
        super.onResume();
        if (this.locationClient != null && this.myLocationEnabled) {
            this.locationClient.start();
        }

        if (this.orientationEnabled) {
            this.sensorManager.registerListener(this.sensorListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        }

    }

}
