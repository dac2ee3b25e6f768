/*
 * Shows a Google map inside this fragment and drives it through the MapControl calls, turning the
 * app's GeoPoint, MapMarker and MapPath items into library markers, polylines and polygons.
 * onActivityCreated swaps in a MapFragment and waits for the map asynchronously; until onMapReady
 * stores it, calls that check for a null map are skipped or only record state, and onMapReady then
 * applies the stored listeners, location flag, map type and camera status. Items are tracked by id
 * in overlays, and markerData maps each library marker back to its item for clicks and info
 * windows. Camera moves flow into a shared MapStatus2 object reported to the status listener,
 * while setMapStatus mutes that reporting for 100 ms after its own moves. An orientation sensor
 * feeds the heading used to turn the compass marker placed at each location fix.
 */
package app.map;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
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

import androidx.core.content.ContextCompat;

import app.device.AppSettings;

import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.activity.DeviceHistory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registers itself for each map callback it implements, but only inside onMapReady, because the
 * map does not exist before then.
 */
public class GoogleMapView extends BaseMapFragment implements MapControl,
		OnMyLocationChangeListener, OnCameraChangeListener,
		OnMarkerClickListener, OnInfoWindowClickListener, OnMapLoadedCallback,
		OnMapClickListener {

	/**
	 * Null until onMapReady; methods that use it without a null check, such as setZoom, setMapType
	 * and the zoom getters, need the map to be ready.
	 */
	private GoogleMap map;
	/**
	 * Wanted state of the my-location layer, kept so it can be applied when the map becomes ready
	 * and on resume, and only while a location permission is granted.
	 */
	private boolean myLocationEnabled;
	/**
	 * Shared camera status: onCameraChange and getMapStatus write into this object, and
	 * setMapStatus replaces it with the caller's object, which later camera moves then update in
	 * place.
	 */
	private MapStatus2 mapStatus = new MapStatus2();
	/**
	 * Items by id; each value is the MapMarker or MapPath last passed to addMarker or addPath,
	 * whose overlay is the library object drawn for it.
	 */
	private ConcurrentMap<String, ItemType> overlays;
	/**
	 * Reverse lookup from a library marker to the item it was created for, used by clicks and the
	 * info window; filled only when a marker is created.
	 */
	private ConcurrentMap<Marker, MapMarker> markerData;
	private MapClickListener mapClickListener;
	/**
	 * Last applied orientation reading in degrees, compared against the next event to damp jitter.
	 */
	private Double lastSensorValue = 0d;
	/**
	 * True while the compass marker is wanted; it decides whether resume and pause touch the
	 * sensor and whether location fixes draw locationMarker.
	 */
	private boolean compassEnabled;
	/**
	 * Compass marker at the last location fix; null until the first fix after enabling, and again
	 * after clearMap or disabling.
	 */
	private Marker locationMarker;
	private MapStatusListener statusListener;
	private MapLoadedListener mapLoadedListener;
	private PopClickListener popClickListener;
	private MyLocationListener myLocationListener;
	/**
	 * Last applied heading in whole degrees, written by sensorListener and read whenever the
	 * compass marker is rotated.
	 */
	private int sensorRotation;
	/**
	 * Marker whose info window this class opened last; addMarker reopens its window after an
	 * update.
	 */
	private Marker selectedMarker;
	private Button historyButton;
	private ButtonListener buttonListener;
	private Button actionButton;

	private SensorManager sensorManager;
	/**
	 * Pending one-shot timer from the latest setMapStatus, kept so a new call can cancel the
	 * previous one.
	 */
	private Timer timer;
	/**
	 * Application context, not the activity, used for the sensor service, permission checks and
	 * resources.
	 */
	private Context context;

	/**
	 * Initializes the Maps library before any map or bitmap descriptor is made, then creates the
	 * empty item maps; no map exists yet.
	 */
	public GoogleMapView() {
		context = Application.getContext();
		MapsInitializer.initialize(context);
		overlays = new ConcurrentHashMap<String, ItemType>();
		markerData = new ConcurrentHashMap<Marker, MapMarker>();
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Only records the heading; the marker turns on the next camera change or location fix, not on
	 * the sensor event itself.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			double newValue = event.values[0];
			// Compared with the last applied reading, so a slow turn still adds up (10.0, 10.6,
			// 11.2 applies 11.2). The int cast truncates: 359.7 becomes 359.
			if (Math.abs(newValue - lastSensorValue) > 1d) {
				sensorRotation = (int) newValue;
				lastSensorValue = newValue;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	// Re-attaches the camera listener once a programmatic camera move has settled
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the handler, so the timer thread never touches the
			// map directly.
			map.setOnCameraChangeListener(GoogleMapView.this);
		}
	};

	/**
	 * Fills the shared info view for one marker: its title, the button panel shown only for
	 * markers found in markerData while buttonVisible is set, and the title color, where -1 falls
	 * back to black.
	 */
	private void fillInfoWindow(final Marker marker, final View infoView) {
		TextView title = (TextView) infoView
				.findViewById(R.id.popup_title);
		title.setText(marker.getTitle());
		MapMarker mapMarker = markerData.get(marker);
		if (mapMarker != null && buttonVisible) {
			infoView.findViewById(R.id.popup_panel).setVisibility(View.VISIBLE);
		} else {
			infoView.findViewById(R.id.popup_panel).setVisibility(View.GONE);
		}

		if (mapMarker.getTitleColor() != -1) {
			title.setTextColor(mapMarker.getTitleColor());
		} else {
			title.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Uses one inflated view for every marker and refills it in getInfoWindow, so the two buttons
	 * and their listeners are set up once per adapter.
	 */
	class MarkerInfoWindowAdapter implements InfoWindowAdapter {
		private final View infoView;

		MarkerInfoWindowAdapter() {
			infoView = LayoutInflater.from(getActivity()).inflate(
					R.layout.marker_info_view, null);
			// The buttons go into outer fields, so each new adapter rebinds them.
			historyButton = (Button) infoView.findViewById(R.id.history_btn);
			actionButton = (Button) infoView.findViewById(R.id.action_btn);
			actionButton.setText(R.string.Control);
			actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (buttonListener != null) {
						buttonListener.onButtonClick(v);
					}
				}
			});
			historyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the device history screen without extras; the intent does not depend
					// on which marker is shown.
					Intent intent = new Intent(context, DeviceHistory.class);
					startActivity(intent);
				}
			});
		}

		/**
		 * Markers without a title return null here, and since getInfoContents also returns null
		 * the library's default window is used.
		 */
		public View getInfoWindow(final Marker marker) {
			if (marker.getTitle() != null && marker.getTitle().length() > 0) {
				fillInfoWindow(marker, infoView);
				return infoView;
			} else {
				return null;
			}
		}

		public View getInfoContents(Marker marker) {
			return null;
		}
	}

	/**
	 * Measures with UNSPECIFIED in both directions so the view takes its natural size, lays it out
	 * at the origin and returns its drawing cache; a card that wants 200 by 60 px yields a 200 by
	 * 60 bitmap.
	 */
	public static Bitmap viewToBitmap(View view) {
		int widthMeasureSpec = View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = widthMeasureSpec;
		view.measure(widthMeasureSpec, heightMeasureSpec);

		int widthSize = view.getMeasuredWidth();
		int heightSize = view.getMeasuredHeight();

		view.layout(0, 0, widthSize, heightSize);

		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	public static GoogleMapView newInstance() {
		return new GoogleMapView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fills the map_content container from onCreateView with a new MapFragment; getMapAsync
		// delivers the map later, so all map setup waits in onMapReady.
		MapFragment fragment = new MapFragment();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.map_content, fragment);
		transaction.commit();
		fragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				map.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
				map.setOnMyLocationChangeListener(GoogleMapView.this);
				map.setOnCameraChangeListener(GoogleMapView.this);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				map.getUiSettings().setZoomControlsEnabled(false);
				map.setOnMarkerClickListener(GoogleMapView.this);
				// Map clicks are routed only if a listener was already set; setOnMapClick
				// registers later ones.
				if (mapClickListener != null)
					map.setOnMapClickListener(GoogleMapView.this);
				map.setOnInfoWindowClickListener(GoogleMapView.this);
				map.setOnMapLoadedCallback(GoogleMapView.this);
				// Turns on the my-location layer only when fine or coarse location is granted;
				// otherwise the stored flag waits for onResume or setMyLocationEnabled.
				if (ContextCompat
						.checkSelfPermission(context,
								android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat
								.checkSelfPermission(
										context,
										Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					map.setMyLocationEnabled(myLocationEnabled);

				}

				// Runs last, so a status stored by setMapStatus before the map existed moves the
				// camera now.
				applyMapType();
				if (mapStatus != null) {
					setMapStatus(mapStatus);
				}
			}
		});
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		if (locationMarker != null) {
			// Turns the compass marker to the phone's heading, less the camera bearing, so it
			// points the way the phone does on the map.
			locationMarker.setRotation(sensorRotation - position.bearing);
		}
		// Reads the visible corners from the projection after the move, so the stored bounds match
		// what is on screen.
		GeoPoint northEast = new GeoPoint(2,
				map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude, map
						.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
		GeoPoint southWest = new GeoPoint(2,
				map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude, map
						.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
		GeoPoint center = new GeoPoint(2,
				position.target.latitude, position.target.longitude);
		// Writes into the shared object, so the listener receives the same instance that
		// getMapStatus returns.
		mapStatus.setZoom(position.zoom);
		mapStatus.setTarget(center);
		mapStatus.setNorthEast(northEast);
		mapStatus.setSouthWest(southWest);
		AppSettings settings = AppSettings.getInstance(context);
		if (settings.enabled) {

			Log.i("MapView",
					"GGMapView.OnFMapStatusChanged:" + mapStatus.toString());
		}
		if (statusListener != null) {
			statusListener.onMapStatusChanged(mapStatus);
		}
	}

	@Override
	public void setMapStatus(MapStatus2 mapStatus) {

		if (AppSettings.getInstance(context).enabled) {
			Log.i("MapView",
					"GGMapView.setMapStatus:" + mapStatus.toString());
		}
		// Stored even before the map exists; onMapReady calls this method again with it.
		this.mapStatus = mapStatus;
		if (this.map != null) {
			// Detaches the camera listener so this move is not reported back as a camera change;
			// the timer below reattaches it.
			this.map.setOnCameraChangeListener(null);
			// Picks one move: both corners fit those bounds with no padding; else target and zoom;
			// else target alone; else zoom around the current center. A zoom of 0 or less counts
			// as unset, so target (10, 20) with zoom 0 only pans.
			if (mapStatus.getNorthEast() != null && mapStatus.getSouthWest() != null) {
				LatLngBounds.Builder b = new LatLngBounds.Builder();
				b.include(this.toLatLng(mapStatus.getNorthEast()));
				b.include(this.toLatLng(mapStatus.getSouthWest()));
				this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(b
						.build(), 0));
			} else if (mapStatus.getTarget() != null && mapStatus.getZoom() > 0) {
				this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						this.toLatLng(mapStatus.getTarget()), mapStatus.getZoom()));
			} else if (mapStatus.getTarget() != null) {
				this.map.moveCamera(CameraUpdateFactory.newLatLng(this
						.toLatLng(mapStatus.getTarget())));
			} else if (mapStatus.getZoom() > 0) {
				this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						this.map.getCameraPosition().target, mapStatus.getZoom()));
			}
			// Cancels the previous pending reattach, so rapid calls share one 100 ms quiet window
			// counted from the last call.
			if (timer != null) {
				timer.cancel();
			}
			// One-shot timer: after 100 ms it posts to handler and cancels itself, which ends its
			// thread.
			final Timer moveTimer = timer = new Timer();
			moveTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					handler.sendEmptyMessage(0);
					moveTimer.cancel();
				}
			}, 100);

		}
	}

	@Override
	public void setZoom(float zoomLevel) {
		// Clamps to the map's range, so a request of 25 with a maximum of 21 becomes 21, and moves
		// only when the zoom changes, keeping the current center.
		if (zoomLevel > this.map.getMaxZoomLevel()) {
			zoomLevel = this.map.getMaxZoomLevel();
		} else if (zoomLevel < this.map.getMinZoomLevel()) {
			zoomLevel = this.map.getMinZoomLevel();
		}
		if (zoomLevel != this.map.getCameraPosition().zoom) {
			this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					this.map.getCameraPosition().target, zoomLevel));
			// The camera listener stays attached here, so onCameraChange also reports this move.
			mapStatus.setZoom(zoomLevel);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout holds map_content, which onActivityCreated fills with the
		// MapFragment.
		View view = inflater.inflate(R.layout.fmap_external_fragment,
				container, false);
		AppSettings.getInstance(context).getSelectedDeviceModel();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void clearMap() {
		// Removes every overlay from the map and forgets all tracked items, so later addMarker and
		// addPath calls create fresh objects.
		if (map != null) {
			map.clear();
			// clear() took the compass marker too; the next fix makes it anew.
			locationMarker = null;
		}
		overlays.clear();
		markerData.clear();
	}

	@Override
	public void hideInfoWindow() {
		// Closes only the window this class opened through showInfoWindow and drops the selection.
		if (this.selectedMarker != null) {
			selectedMarker.hideInfoWindow();
		}
		this.selectedMarker = null;
	}

	@Override
	public void showInfoWindow(MapMarker item) {
		// Only entries whose overlay is a library Marker can open a window; unknown ids and paths
		// are ignored.
		ItemType it = overlays.get(item.getId());
		if (it != null && it.getOverlay() != null
				&& it.getOverlay().getClass() == Marker.class) {
			Marker m = (Marker) it.getOverlay();
			// Closes the window of a different, previously selected marker first.
			if (selectedMarker != null && selectedMarker != m) {
				selectedMarker.hideInfoWindow();
			}
			selectedMarker = m;
			m.showInfoWindow();
		}
	}

	@Override
	public void addMarker(MapMarker item) {
		// Before the map is ready nothing happens; the item is not even recorded.
		if (map != null) {
			MapMarker old;
			// Creates a marker when the id is new or its entry has no overlay, otherwise updates
			// the existing marker in place.
			if ((old = (MapMarker) overlays.get(item.getId())) == null
					|| old.getOverlay() == null) {
				MarkerOptions opts = new MarkerOptions();
				opts.position(toLatLng(item.getPosition()));
				if (item.getType() == ItemType.ICON_CENTER) {
					// ICON_CENTER is centered on its position; ICON_BOTTOM puts the bottom edge of its
					// icon on the position.
					opts.icon(BitmapDescriptorFactory.fromResource(item.getIconRes()))
							.anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.0f);
				} else if (item.getType() == ItemType.ICON_BOTTOM) {
					opts.icon(BitmapDescriptorFactory.fromResource(item.getIconRes()))
							.anchor(0.5f, 1.0f).infoWindowAnchor(0.5f, 0.0f);
				} else if (item.getType() == ItemType.LABEL_CENTER) {
					// Label markers render the devicemarker layout with the item's icon and label
					// into a bitmap; the view is kept on the item so later updates can redraw it.
					View labelView = LayoutInflater.from(this.getActivity())
							.inflate(R.layout.devicemarker, null);
					TextView label = (TextView) labelView
							.findViewById(R.id.marker_title);
					ImageView icon = (ImageView) labelView
							.findViewById(R.id.header_icon);
					Drawable drawable = context.getResources().getDrawable(
							item.getIconRes());
					icon.setImageDrawable(drawable);
					label.setText(item.getLabel());
					item.setView(labelView);
					Bitmap bm = viewToBitmap(labelView);
					// The x anchor sits at the middle of the header icon, not of the whole card.
					// E.g. a 48 px icon in a 200 px bitmap gives 24/200 = 0.12. LABEL_CENTER centers
					// vertically; LABEL_BOTTOM (below) puts the bottom edge on the point.
					opts.icon(BitmapDescriptorFactory.fromBitmap(bm)).anchor(
							(float) (drawable.getIntrinsicWidth() / 2d / (float) bm
									.getWidth()), 0.5f).infoWindowAnchor(
							(float) ((float) drawable.getIntrinsicWidth() / 2d
									/ (float) bm.getWidth()), 0.0f);
				} else if (item.getType() == ItemType.LABEL_BOTTOM) {
					View labelView = LayoutInflater.from(this.getActivity())
							.inflate(R.layout.devicemarker, null);
					TextView label = (TextView) labelView
							.findViewById(R.id.marker_title);
					ImageView icon = (ImageView) labelView
							.findViewById(R.id.header_icon);
					Drawable drawable = context.getResources().getDrawable(
							item.getIconRes());
					icon.setImageDrawable(drawable);
					label.setText(item.getLabel());
					item.setView(labelView);
					Bitmap bm = viewToBitmap(labelView);
					opts.icon(BitmapDescriptorFactory.fromBitmap(bm)).anchor(
							(float) (drawable.getIntrinsicWidth() / 2d / (float) bm
									.getWidth()), 1.0f).infoWindowAnchor(
							(float) ((float) drawable.getIntrinsicWidth() / 2d
									/ (float) bm.getWidth()), 0.0f);
				}
				// Only a non-empty title is set, which is what getInfoWindow checks before showing
				// the custom window.
				if (item.getTitle() != null && item.getTitle().length() > 0) {
					opts.title(item.getTitle());
				}
				// Any other item type arrives here without an icon, so the library's default
				// marker icon is used.
				Marker marker = map.addMarker(opts);
				markerData.put(marker, item);
				item.setOverlay(marker);

			} else {
				// Reuses the old marker; icons are rebuilt only when the icon resource differs
				// from the one last drawn, which avoids a new bitmap on each position update.
				Marker marker = (Marker) old.getOverlay();
				if (item.getType() == ItemType.ICON_CENTER || item.getType() == ItemType.ICON_BOTTOM) {
					if (item.getIconRes() != old.getLastIconRes()) {
						marker.setIcon(BitmapDescriptorFactory.fromResource(item
								.getIconRes()));
					}
				} else if (item.getType() == ItemType.LABEL_CENTER
						|| item.getType() == ItemType.LABEL_BOTTOM) {
					// Only the header icon is redrawn from the stored view; the view then moves to
					// the new item for the next update.
					View labelView = old.getView();
					if (item.getIconRes() != old.getLastIconRes()) {
						ImageView icon = (ImageView) labelView
								.findViewById(R.id.header_icon);
						icon.setImageResource(item.getIconRes());
						marker.setIcon(BitmapDescriptorFactory
								.fromBitmap(viewToBitmap(labelView)));
					}
					item.setView(old.getView());
				}
				if (item.getTitle() != null && item.getTitle().length() > 0) {
					marker.setTitle(item.getTitle());
				}
				// Position is refreshed on every update, even when nothing else changed.
				marker.setPosition(this.toLatLng(item.getPosition()));
				item.setOverlay(marker);
			}
			// Remembers the drawn icon and makes the new item the entry for this id, so the next
			// update compares against it.
			item.setLastIconRes(item.getIconRes());
			overlays.put(item.getId(), item);
			// If this marker's window is open, reopening it shows the updated title.
			if (selectedMarker == item.getOverlay()) {
				showInfoWindow(item);
			}
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		// Converts the tapped point to a GeoPoint for the listener; with no listener the tap is
		// dropped.
		if (mapClickListener != null) {
			GeoPoint geoPoint = new GeoPoint(2,
					point.latitude, point.longitude);
			mapClickListener.onMapClick(geoPoint);
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Clears the selection so a later addMarker does not reopen this window.
		marker.hideInfoWindow();
		if (selectedMarker != null) {
			selectedMarker.hideInfoWindow();
		}
		this.selectedMarker = null;

		if (popClickListener != null) {
			// The lookup yields null for markers not created by addMarker, such as the compass
			// marker.
			popClickListener.onPopClick(markerData.get(marker));
		}

	}

	@Override
	public boolean onMarkerClick(Marker clickedMarker) {
		MapMarker marker = this.markerData.get(clickedMarker);
		if (marker != null && marker.clickListener != null) {
			marker.clickListener.onMarkerClick(marker);
		}
		// Returning false lets the library do its default handling after the item's own listener
		// runs, centering on the marker and opening its info window.
		return false;
	}

	@Override
	public void onMapLoaded() {
		if (mapLoadedListener != null) {
			mapLoadedListener.onMapLoaded();
		}

	}

	@Override
	public void setMapType(int provider, int layer) {
		// The superclass records the provider and layer first; the map itself must already be
		// ready here.
		super.setMapType(provider, layer);
		// A layer of 2 selects hybrid; any other layer gives the normal map.
		if (layer == 2) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public void addPath(MapPath path) {
		// Line type 0 draws a polyline with color and width; any other type draws a filled
		// polygon. An earlier overlay with the same id is removed first and is cast as the same
		// kind, so an id keeps its line type.
		if (map != null) {
			ItemType old = overlays.get(path.getId());
			if (path.getLineType() == 0) {
				if (old != null && old.getOverlay() != null) {
					((Polyline) old.getOverlay()).remove();
				}
				PolylineOptions line = new PolylineOptions();
				for (int i = 0; i < path.getPoints().size(); i++) {
					line.add(toLatLng(path.getPoints().get(i)));
				}
				line.color(path.getColor());
				line.width(path.getWidth());
				path.setOverlay(map.addPolyline(line));
			} else {
				if (old != null && old.getOverlay() != null) {
					((Polygon) old.getOverlay()).remove();
				}
				PolygonOptions polygon = new PolygonOptions();
				for (int i = 0; i < path.getPoints().size(); i++) {
					polygon.add(toLatLng(path.getPoints().get(i)));
				}
				polygon.strokeColor(path.getStrokeColor());
				polygon.fillColor(path.getFillColor());
				path.setOverlay(map.addPolygon(polygon));
			}
		}
		// Recorded even when the map is not ready; the entry then has no overlay, and a later
		// addPath draws it without removing anything.
		overlays.put(path.getId(), path);
	}

	@Override
	public void removePath(MapPath path) {
		// The stored entry's line type, not the argument's, decides whether a polyline or polygon
		// is removed; an entry without an overlay is only forgotten.
		ItemType old = overlays.get(path.getId());
		if (old != null) {
			overlays.remove(path.getId());
			if (old.getOverlay() != null && ((MapPath) old).getLineType() == 0) {
				((Polyline) old.getOverlay()).remove();
			} else if (old.getOverlay() != null) {
				((Polygon) old.getOverlay()).remove();
			}
		}
	}

	@Override
	public void removeMarker(MapMarker item) {
		// Removes the marker from the map and from both lookups; ids without a Marker overlay stay
		// untouched.
		ItemType old = overlays.get(item.getId());
		if (old != null && old.getOverlay() != null
				&& old.getOverlay().getClass() == Marker.class) {
			((Marker) old.getOverlay()).remove();
			markerData.remove(old.getOverlay());
			overlays.remove(item.getId());
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the stored my-location flag when permitted, and resumes orientation updates at
		// game rate if the compass is on.
		if (map != null
				&& (ContextCompat
						.checkSelfPermission(context,
								android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat
								.checkSelfPermission(
										context,
										Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			map.setMyLocationEnabled(myLocationEnabled);
		}
		if (compassEnabled) {
			sensorManager.registerListener(sensorListener, sensorManager
					.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (map != null
				&& (ContextCompat
						.checkSelfPermission(context,
								android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat
								.checkSelfPermission(
										context,
										Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			map.setMyLocationEnabled(myLocationEnabled);
		}
		if (compassEnabled) {
			// Stops sensor updates while paused; onResume registers them again.
			sensorManager.unregisterListener(sensorListener);
		}
	}

	@Override
	public void setOnMapClick(MapClickListener listener) {
		mapClickListener = listener;
		if (map != null) {
			// Sets or clears this class as the map's click listener to match; before the map is
			// ready the listener is only stored.
			if (listener != null) {
				map.setOnMapClickListener(this);
			} else {
				map.setOnMapClickListener(null);
			}
		}

	}

	@Override
	public void fitPoints(List<GeoPoint> points) {
		// Needs at least two points; fewer leave the camera alone. The bounds of all points are
		// shown with 100 px padding on each side.
		if (map != null && points.size() >= 2) {
			LatLngBounds.Builder b = new LatLngBounds.Builder();
			for (int i = 0; i < points.size(); i++) {
				b.include(this.toLatLng(points.get(i)));
			}
			this.map.moveCamera(CameraUpdateFactory
					.newLatLngBounds(b.build(), 100));
		}
	}

	@Override
	public MapStatus2 getMapStatus() {
		if (map != null) {
			// Refreshes the status from the live camera when any part is missing or both corners
			// report latitude 0.
			if (mapStatus == null || mapStatus.getTarget() == null
					|| mapStatus.getNorthEast() == null || mapStatus.getSouthWest() == null
					|| (mapStatus.getNorthEast().getLatitude() == 0 && mapStatus.getSouthWest().getLatitude() == 0)) {

				GeoPoint northEast = new GeoPoint(2,
						map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
						map.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
				GeoPoint southWest = new GeoPoint(2,
						map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
						map.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
				GeoPoint center = new GeoPoint(2, map
						.getCameraPosition().target.latitude, map
						.getCameraPosition().target.longitude);

				// Writes into the stored object, so the caller and later onCameraChange calls
				// share it.
				mapStatus.setZoom(map.getCameraPosition().zoom);
				mapStatus.setTarget(center);
				mapStatus.setNorthEast(northEast);
				mapStatus.setSouthWest(southWest);
			}
		}
		return mapStatus;
	}

	@Override
	public void setMyLocationEnabled(boolean enable) {
		// Always stored, so onMapReady and onResume can apply it later.
		myLocationEnabled = enable;
		if (map != null
				&& (ContextCompat
						.checkSelfPermission(context,
								android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat
								.checkSelfPermission(
										context,
										Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			map.setMyLocationEnabled(myLocationEnabled);
		}
	}

	@Override
	public void onMyLocationChange(Location location) {
		// Ignore missing fixes and positions at (or numerically next to) 0,0
		if (location != null
				&& (location.getLongitude() != 0d || location.getLatitude() != 0d)
				&& !((location.getLongitude() < 1e-8
						&& location.getLatitude() < 1e-8
						&& location.getLongitude() > -1e-8 && location
						.getLatitude() > -1e-8))) {
			// The compass marker is created at the first valid fix and moved on later ones; its
			// rotation is heading minus camera bearing, so heading 90 with bearing 30 gives 60.
			if (this.compassEnabled) {
				if (locationMarker == null) {
					MarkerOptions opts = new MarkerOptions();
					opts.position(new LatLng(location.getLatitude(), location
							.getLongitude()));
					opts.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_compass));
					opts.anchor(0.5f, 0.5f);
					opts.rotation(sensorRotation - this.map.getCameraPosition().bearing);
					locationMarker = this.map.addMarker(opts);
				} else {
					locationMarker.setPosition(new LatLng(location
							.getLatitude(), location.getLongitude()));
					locationMarker
							.setRotation(sensorRotation - this.map.getCameraPosition().bearing);
				}
			}
			if (myLocationListener != null) {
				// The listener gets only fixes that passed the checks above.
				GeoPoint currentLocation = new GeoPoint(
						2, location.getLatitude(),
						location.getLongitude());
				myLocationListener.onMyLocationChanged(currentLocation);
			}
		}
	}

	/**
	 * Copies only latitude and longitude.
	 */
	private LatLng toLatLng(GeoPoint geoPoint) {
		return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
	}

	@Override
	public void setLocationMarkerVisible(boolean enable) {
		// Enabling starts the orientation sensor, and the marker appears at the next location fix;
		// disabling removes the marker and stops the sensor.
		compassEnabled = enable;
		if (enable) {
			sensorManager.registerListener(sensorListener, sensorManager
					.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_GAME);
		} else {
			if (locationMarker != null) {
				locationMarker.remove();
				locationMarker = null;
			}
			sensorManager.unregisterListener(sensorListener);
		}
	}

	@Override
	public void setOnFMapStatusChangedListener(MapStatusListener listener) {
		// Receives the shared status after every camera move not made by setMapStatus.
		this.statusListener = listener;
	}

	@Override
	public void setOnFMyLocationListener(MyLocationListener listener) {
		// Receives each valid location fix as a GeoPoint.
		this.myLocationListener = listener;
	}

	@Override
	public void setOnFMapLoadedListener(MapLoadedListener listener) {
		// Called from onMapLoaded when the library reports the map has finished loading.
		this.mapLoadedListener = listener;
	}

	@Override
	public float getMaxZoomLevel() {
		// Reads the live map, so it is only usable once onMapReady has set it.
		return map.getMaxZoomLevel();
	}

	@Override
	public float getMinZoomLevel() {
		return map.getMinZoomLevel();
	}

	@Override
	public void setOnPopClickListener(PopClickListener listener) {
		// Receives the item behind a clicked info window, or null for markers not in markerData.
		this.popClickListener = listener;

	}

	@Override
	public void setOnButtonListener(ButtonListener listener) {
		// Receives clicks on the info window's action button.
		this.buttonListener = listener;
	}

}
