/*
 * Lets the user draw or edit a geofence for the selected device on a map and save it through an
 * ApiRequest. A circle fence (fenceType "0") is centered on the map view, with a radius set by a
 * seek bar. Any other fence type is a polygon built from tapped points. onCreate reads the intent
 * extras to choose the mode and load any existing values, attaches the map fragment and its
 * listeners, and then asks for the device's latest position. onResponse handles two replies:
 * request id 1 fills trackInfo and posts to markerHandler to place the device marker, and request
 * id 0 is the save result. Polygon vertices live in the pointsText string, which appendPoint
 * extends before posting to polygonHandler so that drawPolygon redraws them.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.RingView;
import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;

import app.device.AppSettings;
import device.ApiRequest;
import app.device.IconResolver;

import app.map.GeoPoint;
import app.map.MapConfig;
import app.map.MapConstants;
import app.map.MapListeners;
import app.map.MapMarker;
import app.map.MapPath;
import app.map.MapStatus2;

import model.StatusTable;
import geo.DistanceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the network response listener and the click listener for most buttons, so every
 * ApiRequest and every button registered with this ends up in onResponse or onClick.
 */
public class DeviceZonePoint extends Activity implements
		ApiRequest.ResponseListener, View.OnClickListener {

	private TextView radiusLabel;
	private TextView nameField;
	private ImageView iconView;
	private SeekBar radiusBar;
	private RingView ringView;
	private MapConfig mapView = null;
	private RelativeLayout mapContainer;

	private CheckBox alarmCheck;
	/**
	 * Becomes false after the first accepted own-location fix, or at once when a saved center is
	 * given; while true, mode 0 fits the device and own position into view.
	 */
	boolean locateOnce = true;
	/**
	 * Stays true until the first device marker is handled, unless a saved center exists. While
	 * true, map status changes pull the camera back to the followed position.
	 */
	boolean firstFrame = true;

	/**
	 * Stays 0 for a new zone and takes the "id" extra when editing; it is sent as GeofenceID or
	 * ZoneID on save.
	 */
	private int zoneId;
	/**
	 * Zoom recorded by the last updateRadiusRing call; the status listener compares against it so
	 * the ring is only resized when the zoom actually changes.
	 */
	private float zoomLevel;

	/**
	 * Saved center from the intent extras when editing; it stays 0 otherwise, and 0 in both lat
	 * and lng skips the initial camera move in onCreate.
	 */
	private double lat;
	private double lng;

	/**
	 * Filled from the GetTracking reply and read by markerHandler to place and style the device
	 * marker.
	 */
	StatusTable trackInfo;

	private GeoPoint deviceLatLng;
	private GeoPoint myLatLng;
	private MapMarker deviceMarker;
	/**
	 * Vertex markers currently on the map, one per entry in pointsText; they are removed before
	 * each redraw and when the polygon is cleared.
	 */
	List<MapMarker> markerList;
	/**
	 * Polygon vertices as "lat,lng" pairs joined by "|", for example
	 * "22.5,114.0|22.6,114.1|22.5,114.2"; null or empty means no points yet.
	 */
	String pointsText;
	/**
	 * Outline path, created on first use in drawPolygon and added to the map again after camera
	 * jumps in polygon mode.
	 */
	MapPath polygonOverlay;
	/**
	 * The value "0" selects circle mode; any other value selects polygon mode. Read from the
	 * "fenceType" intent extra.
	 */
	String fenceType;
	/**
	 * Camera follow mode: 0 fits the device and own position together, 1 follows own position, and
	 * 2 follows the device.
	 */
	private int mode = 2;

	public DeviceZonePoint() {
		super();
		markerList = new ArrayList<MapMarker>();
	}

	/**
	 * Request id 1 routes the reply to the tracking branch of onResponse. The parameters identify
	 * the selected device and pass its time zone, the map type and the locale string.
	 */
	private void requestTracking() {
		ApiRequest request = new ApiRequest(DeviceZonePoint.this,
				1, false, "GetTracking");

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("DeviceID",
				AppSettings.getInstance(DeviceZonePoint.this)
						.getSelectedDevice());
		params.put("Model", 0);
		params.put("TimeZones", AppSettings.getInstance(DeviceZonePoint.this)
				.getTimeZone());
		params.put("MapType", MapConfig.getMapType());
		params.put("Language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Separates entries with "|" only when text already exists, so the first tap gives "lat,lng"
	 * and the second gives "lat,lng|lat2,lng2".
	 */
	private void appendPoint(GeoPoint point) {
		if (this.pointsText != null && this.pointsText.length() > 0) {
			this.pointsText = this.pointsText + "|" + point.getLatitude() + ","
					+ point.getLongitude();
		} else {
			this.pointsText = point.getLatitude() + "," + point.getLongitude();
		}

		// The redraw goes through polygonHandler instead of calling drawPolygon directly, so it
		// runs from the main thread's message queue.
		this.polygonHandler.sendEmptyMessage(0);
	}

	/**
	 * Converts the radius in meters into screen pixels and sizes the ring overlay around the
	 * container center, which is also the map target that gets saved.
	 */
	private void updateRadiusRing() {
		zoomLevel = mapView.getMapStatus().getZoom();
		// Seek bar progress p maps to a radius of (p+1)*100 m, so progress 0 gives 100 m and
		// progress 4 gives 500 m; onCreate applies the inverse when it loads a saved radius.
		int radius = (radiusBar.getProgress() + 1) * 100;
		this.radiusLabel.setText(getResources().getString(R.string.radius)
				+ " " + radius + " m");

		// meters spanned by the visible map width
		double spanMeters = DistanceUtil.getDistance(mapView.getMapStatus().getSouthWest()
				.getLatitude(), mapView.getMapStatus().getSouthWest().getLongitude(),
				mapView.getMapStatus().getSouthWest().getLatitude(),
				mapView.getMapStatus().getNorthEast().getLongitude());

		double spanPixels = mapContainer.getWidth();
		// Scales the radius by the container's pixels per meter. For example, a 1000 m radius over
		// a 4000 m span on a 1080 px wide container gives 1000/4000*1080 = 270 px.
		double ringRadius = radius / spanMeters * spanPixels;

		this.ringView.radius = ringRadius;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.ringView
				.getLayoutParams();
		// The ring box is twice the radius on each side, and equal margins center it. For example,
		// a 270 px radius in a 1080x1600 container gives a 540 px box with side margins of 270 and
		// top and bottom margins of 530.
		params.height = params.width = (int) ringRadius * 2;
		params.setMargins((mapContainer.getWidth() - params.width) / 2,
				(mapContainer.getHeight() - params.height) / 2,
				(mapContainer.getWidth() - params.width) / 2,
				(mapContainer.getHeight() - params.height) / 2);
	}

	/**
	 * When both the device and own position are known, the camera is fitted to show both.
	 * Otherwise it centers at zoom 16 on whichever position is known, and nothing happens if
	 * neither is.
	 */
	private void fitToPoints() {
		if (this.myLatLng != null && this.deviceLatLng != null) {
			List<GeoPoint> pointSet = new LinkedList<GeoPoint>();
			pointSet.add(this.deviceLatLng);
			pointSet.add(this.myLatLng);

			this.mapView.fitPoints(pointSet);
		} else if (this.deviceLatLng != null) {
			MapStatus2 mapStatus = new MapStatus2();
			mapStatus.setZoom(16f);
			mapStatus.setTarget(this.deviceLatLng);
			this.mapView.setMapStatus(mapStatus);
		} else if (this.myLatLng != null) {
			MapStatus2 mapStatus = new MapStatus2();
			mapStatus.setZoom(16f);
			mapStatus.setTarget(this.myLatLng);
			this.mapView.setMapStatus(mapStatus);
		}
	}

	@Override
	public void onResponse(String methodName, int requestId, String responseText) {
		// Request id 0 is a save (SaveGeofence2 or SavePolygon). The reply text is parsed as an
		// integer, and a positive value counts as success, returning result code 1 to the caller
		// and closing the screen.
		if (requestId == 0) {
			if (Integer.parseInt(responseText) > 0) {
				Toast.makeText(this, R.string.save_success, 3000).show();
				setResult(1);
				finish();
			} else {
				Toast.makeText(this, R.string.save_failed, 3000).show();
			}
		} else if (requestId == 1) {
			try {
				JSONObject result = new JSONObject(responseText);
				// Only state 0 fills trackInfo, but markerHandler is posted whenever the JSON
				// parses, whatever the state.
				if (result.getInt("state") == 0) {
					this.trackInfo = new StatusTable();
					this.trackInfo.deviceId = AppSettings.getInstance(this)
							.getSelectedDevice();
					this.trackInfo.deviceName = AppSettings.getInstance(this)
							.getSelectedDeviceName();
					this.trackInfo.positionTime = result
							.getString("positionTime");
					this.trackInfo.lng = Double.parseDouble(result
							.getString("lng"));
					this.trackInfo.lat = Double.parseDouble(result
							.getString("lat"));
					this.trackInfo.course = result.getString("course");
					this.trackInfo.speed = Double.parseDouble(result
							.getString("speed"));
					this.trackInfo.stop = result.getInt("isStop") == 1;
					this.trackInfo.icon = result.getInt("icon");
					this.trackInfo.statusText = "";
					// A status such as "3-idle" gives status 3 and statusText "idle". A status
					// with no "-" is read directly as an integer.
					if(result.getString("status").indexOf("-") >= 0){
						String[] status = result.getString("status").split("-");
						this.trackInfo.status = Integer.parseInt(status[0]);
						if(status.length > 1){
							this.trackInfo.statusText = status[1];
						}
					}else {
						this.trackInfo.status = result.getInt("status");
					}
				}
				this.markerHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press, the soft keyboard is hidden if the focused view is an EditText and the touch
		// falls outside it, and the event is then dispatched normally. Other actions go to the
		// window first and fall back to onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isTouchOutside(v, ev)) {
				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev))
			return true;
		return onTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.saveGeofenceButton:
				// A name that is empty after trimming shows a toast and sends nothing.
				if (this.nameField.getText().toString().trim() == null
						|| this.nameField.getText().toString().trim().length() == 0) {
					Toast.makeText(DeviceZonePoint.this, R.string.name_empty,
							3000).show();
					return;
				}

				// In circle mode the saved center is the current map target, the point the ring is
				// drawn around.
				if (fenceType.equals("0")) {
					double lat = this.mapView.getMapStatus().getTarget()
							.getLatitude();
					double lng = this.mapView.getMapStatus().getTarget()
							.getLongitude();

					try {
						// Uses the same progress-to-meters mapping as updateRadiusRing, so the
						// saved radius matches the ring shown.
						double radius = (radiusBar.getProgress() + 1) * 100;
						if (radius < 100) {
							Toast.makeText(DeviceZonePoint.this,
									R.string.radius_error, 3000).show();
							return;
						}
						ApiRequest request = new ApiRequest(
								DeviceZonePoint.this, 0, true,
								"SaveGeofence2");

						HashMap<String, Object> params = new HashMap<String, Object>();
						// Login type 0 sends the stored user id; any other login type sends -1.
						if (AppSettings.getInstance(this).getLoginType() == 0) {
							params.put("UserID", AppSettings
									.getInstance(this).getUserId());
						} else {
							params.put("UserID", -1);
						}
						params.put("DeviceID", AppSettings
								.getInstance(this).getSelectedDevice());

						params.put("GeofenceName", this.nameField.getText()
								.toString().trim());

						params.put("Remark", "");
						params.put("Lat", String.valueOf(lat));
						params.put("Lng", String.valueOf(lng));
						params.put("Radius", String.valueOf(radius));
						params.put("GeofenceID", zoneId);
						params.put("isAlarm",
								alarmCheck.isChecked() ? "1" : "0");
						params.put("MapType", MapConfig.getMapType());
						request.setResponseListener(DeviceZonePoint.this);
						request.execute(params);
					} catch (Exception ex) {
						Toast.makeText(DeviceZonePoint.this,
								R.string.radius_invalid, 3000).show();
						return;
					}
				} else {
					// A null pointsText counts as zero points. Between 3 and 20 "|"-separated
					// entries are accepted, and consecutive duplicates are counted too.
					String[] points = this.pointsText == null ? new String[0]
							: this.pointsText.split("\\|");
					if (points.length < 3 || points.length > 20) {
						Toast.makeText(DeviceZonePoint.this,
								R.string.points_error, 3000).show();
						return;
					}

					ApiRequest request = new ApiRequest(DeviceZonePoint.this,
							0, true, "SavePolygon");

					HashMap<String, Object> params = new HashMap<String, Object>();

					if (AppSettings.getInstance(this).getLoginType() == 0) {
						params.put("UserID", AppSettings.getInstance(this)
								.getUserId());
					} else {
						params.put("UserID", -1);
					}

					params.put("DeviceID", AppSettings.getInstance(this)
							.getSelectedDevice());
					params.put("Name", this.nameField.getText().toString().trim());
					// pointsText is sent unchanged as LatLngs, in the same "lat,lng|lat,lng" form.
					params.put("LatLngs", this.pointsText);

					params.put("ZoneID", zoneId);
					params.put("isAlarm", alarmCheck.isChecked() ? "1" : "0");
					params.put("MapType", MapConfig.getMapType());

					request.setResponseListener(DeviceZonePoint.this);
					request.execute(params);
				}

				break;
			// Recenters on own position at zoom 16. In polygon mode the outline path is added to
			// the map again afterwards.
			case R.id.myLocationButton:
				if (this.myLatLng != null) {
					MapStatus2 mapStatus = new MapStatus2();
					mapStatus.setZoom(16f);
					mapStatus.setTarget(this.myLatLng);
					this.mapView.setMapStatus(mapStatus);
					if (!fenceType.equals("0") && this.polygonOverlay != null) {
						this.mapView.addPath(polygonOverlay);
					}
				}
				break;
			case R.id.cancelButton:
				this.setResult(0);
				this.finish();
				break;
			// Opens a dialog prefilled with the current name. OK copies the trimmed text back into
			// nameField, and Cancel leaves it unchanged.
			case R.id.zoneButton:
				LinearLayout nameView = new LinearLayout(this);
				nameView.setOrientation(LinearLayout.VERTICAL);

				EditText nameEdit = new EditText(this);
				nameEdit.setFocusable(true);
				nameEdit.setText(this.nameField.getText().toString());
				nameView.addView(nameEdit);

				AlertDialog.Builder areaDialog = new AlertDialog.Builder(this);

				areaDialog
						.setTitle(R.string.input_name)
						.setView(nameView)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										DeviceZonePoint.this.nameField
												.setText(nameEdit.getText()
														.toString().trim());
									}
								});
				areaDialog.create();
				areaDialog.show();

				break;
			// After confirmation, removes the outline and every vertex marker, clears pointsText
			// and the overlay, and re-posts the device marker. It then installs the tap listener
			// again so that a new polygon is built from scratch.
			case R.id.clearPolygonButton:
				LinearLayout messageView = new LinearLayout(this);
				messageView.setOrientation(LinearLayout.VERTICAL);

				TextView messageText = new TextView(this);
				messageText.setText(R.string.clear_polygon_confirm);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						this.dpToPx(80f), 1);
				params.setMargins(20, 20, 20, 20);
				messageView.addView(messageText, params);

				AlertDialog.Builder clearDialog = new AlertDialog.Builder(this);

				clearDialog
						.setView(messageView)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										DeviceZonePoint.this.mapView
												.removePath(polygonOverlay);
										for (MapMarker point : markerList)
											DeviceZonePoint.this.mapView.removeMarker(point);
										// With pointsText null, the next appendPoint starts a
										// fresh string rather than extending the old one.
										DeviceZonePoint.this.pointsText = null;
										DeviceZonePoint.this.polygonOverlay = null;
										DeviceZonePoint.this.markerHandler
												.sendEmptyMessage(0);

										DeviceZonePoint.this.mapView
												.setOnMapClick(new MapListeners.MapClickListener() {

													@Override
													public void onMapClick(
															GeoPoint point) {
														appendPoint(point);
													}

												});
									}
								});
				clearDialog.create();
				clearDialog.show();

				break;
			// Same as the own-location button, but centers on the device's last reported position.
			case R.id.devicePositionButton:
				if (this.deviceLatLng != null) {
					MapStatus2 mapStatus = new MapStatus2();
					mapStatus.setZoom(16f);
					mapStatus.setTarget(this.deviceLatLng);
					this.mapView.setMapStatus(mapStatus);
					if (!fenceType.equals("0") && this.polygonOverlay != null) {
						this.mapView.addPath(polygonOverlay);
					}
				}
				break;
			// Zooms in one level and disables this button once the maximum zoom is reached; zoom
			// out is always re-enabled, since stepping in leaves room to step back.
			case R.id.mapZoomInButton:
				mapView.setZoom(mapView.getMapStatus().getZoom() + 1);
				if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel())
					findViewById(R.id.mapZoomInButton).setEnabled(false);
				findViewById(R.id.mapZoomOutButton).setEnabled(true);

				break;
			// Mirror of zoom in: it disables itself at the minimum zoom and re-enables zoom in.
			case R.id.mapZoomOutButton:
				mapView.setZoom(mapView.getMapStatus().getZoom() - 1);
				if (mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel())
					findViewById(R.id.mapZoomOutButton).setEnabled(false);
				findViewById(R.id.mapZoomInButton).setEnabled(true);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup runs in this order: the window and views, the mode-specific layout from the
		// extras, the radius, the map fragment and its listeners, the ring overlay, the buttons,
		// and finally the tracking request.
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezonepoint);
		this.alarmCheck = (CheckBox) findViewById(R.id.isAlarmCheck);

		findViewById(R.id.zoneButton).setOnClickListener(this);
		findViewById(R.id.clearPolygonButton).setOnClickListener(this);

		mapView = MapConfig.newInstance();
		mapView.setMyLocationEnabled(true);

		TextView titleText = (TextView) findViewById(R.id.titleText);
		this.nameField = (TextView) findViewById(R.id.nameText);
		findViewById(R.id.cancelButton).setOnClickListener(this);
		findViewById(R.id.saveGeofenceButton).setOnClickListener(this);
		findViewById(R.id.mapZoomInButton).setOnClickListener(this);
		findViewById(R.id.mapZoomOutButton).setOnClickListener(this);
		findViewById(R.id.devicePositionButton).setOnClickListener(this);
		findViewById(R.id.myLocationButton).setOnClickListener(this);

		JSONObject device = null;
		int deviceModel = 0;

		if (AppSettings.getInstance(this).getLoginType() == 0) {
			// In the global device list, the entry whose id matches the selected device gives the
			// model. A JSON error on one entry is printed and the loop moves on to the next entry.
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					device = Application.getDeviceList().getJSONObject(i);
					if (AppSettings.getInstance(this).getSelectedDevice() == device
							.getInt("id")) {
						deviceModel = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppSettings.getInstance(this)
					.getSelectedDeviceModel();
		}

		Intent intent = getIntent();

		this.zoneId = 0;

		this.fenceType = intent.getStringExtra("fenceType");

		// Circle mode shows the radius and alarm controls and hides the clear-polygon button;
		// polygon mode does the reverse.
		if (fenceType.equals("0")) {
			this.findViewById(R.id.clearPolygonButton).setVisibility(View.GONE);

			this.findViewById(R.id.radiusBarLayout).setVisibility(
					View.VISIBLE);
			this.findViewById(R.id.radiusTextLayout)
					.setVisibility(View.VISIBLE);
			this.findViewById(R.id.isAlarmCheckLayout).setVisibility(
					View.VISIBLE);

			this.pointsText = intent.getStringExtra("points");

			// The "New" extra defaults to true, so only an explicit false loads an existing zone's
			// center, id, name and alarm flag. An empty lat or lng string leaves that field at 0.
			if (intent.getBooleanExtra("New", true) == false) {
				if (intent.getStringExtra("lat") != null
						&& intent.getStringExtra("lat").length() > 0)
					this.lat = Double.parseDouble(intent.getStringExtra("lat"));
				if (intent.getStringExtra("lng") != null
						&& intent.getStringExtra("lng").length() > 0)
					this.lng = Double.parseDouble(intent.getStringExtra("lng"));

				this.zoneId = intent.getIntExtra("id", 0);

				this.nameField.setText(intent.getStringExtra("name"));
				this.alarmCheck.setChecked(intent.getIntExtra("isAlarm", 0) == 1 ? true
						: false);

				titleText.setText(getResources().getString(R.string.editzone));
			} else {
				titleText.setText(this.getResources().getString(
						R.string.newzone));
				this.alarmCheck.setChecked(true);
			}
		} else {
			this.findViewById(R.id.clearPolygonButton).setVisibility(
					View.VISIBLE);

			this.findViewById(R.id.radiusBarLayout).setVisibility(View.GONE);
			this.findViewById(R.id.radiusTextLayout).setVisibility(View.GONE);
			this.findViewById(R.id.isAlarmCheckLayout).setVisibility(View.GONE);

			if (intent.getBooleanExtra("New", true) == false) {
				if (intent.getStringExtra("lat") != null
						&& intent.getStringExtra("lat").length() > 0)
					this.lat = Double.parseDouble(intent.getStringExtra("lat"));
				if (intent.getStringExtra("lng") != null
						&& intent.getStringExtra("lng").length() > 0)
					this.lng = Double.parseDouble(intent.getStringExtra("lng"));

				this.zoneId = intent.getIntExtra("id", 0);

				this.nameField.setText(intent.getStringExtra("name"));
				this.alarmCheck.setChecked(intent.getIntExtra("isAlarm", 0) == 1 ? true
						: false);

				titleText.setText(getResources().getString(R.string.editzone));
				// When editing a polygon, this branch requires the "points" extra to be present.
				// Non-empty points are drawn through polygonHandler.
				if (intent.getStringExtra("points").length() > 0) {
					this.pointsText = intent.getStringExtra("points");
					this.polygonHandler.sendEmptyMessage(0);
				}
			} else {
				// For a new polygon, a dialog explains how to draw. The tap listener that adds
				// vertices is installed only after OK is pressed.
				titleText.setText(this.getResources().getString(
						R.string.newzone));
				LinearLayout messageView = new LinearLayout(this);
				messageView.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						this.dpToPx(100f), 1);
				params.setMargins(20, 15, 20, 15);

				TextView messageText = new TextView(this);
				messageText.setText(R.string.draw_polygon);

				messageView.addView(messageText, params);

				AlertDialog.Builder polygonDialog = new AlertDialog.Builder(this);

				polygonDialog
						.setTitle(R.string.draw_polygon_info)
						.setView(messageView)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										DeviceZonePoint.this.pointsText = null;
										DeviceZonePoint.this.polygonOverlay = null;
										DeviceZonePoint.this.alarmCheck
												.setChecked(true);

										DeviceZonePoint.this.mapView
												.setOnMapClick(new MapListeners.MapClickListener() {

													@Override
													public void onMapClick(
															GeoPoint point) {
														appendPoint(point);
													}

												});
									}
								});
				polygonDialog.create();
				polygonDialog.show();
			}
		}

		radiusLabel = (TextView) findViewById(R.id.radiusLabel);
		radiusBar = (SeekBar) findViewById(R.id.radiusBar);

		// Inverse of the progress mapping: a saved radius of "500" gives progress 500/100 - 1 = 4.
		// A missing or empty extra leaves the bar at its layout default.
		if (intent.getStringExtra("radius") != null
				&& intent.getStringExtra("radius").length() > 0)
			radiusBar.setProgress((int) (Double.parseDouble(intent
					.getStringExtra("radius")) / 100 - 1));

		iconView = (ImageView) findViewById(R.id.iconView);

		// Map type 1 and map type 5 each show a provider logo in the corner; any other type hides
		// the icon but keeps its space.
		if (AppSettings.getInstance(DeviceZonePoint.this).getMapType() == 1) {
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(R.drawable.google_logo_left);
		} else if (AppSettings.getInstance(DeviceZonePoint.this).getMapType() == 5) {
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(R.drawable.baidu_logo);
		} else {
			iconView.setVisibility(View.INVISIBLE);
		}

		mapView = MapConfig.newInstance();
		mapView.setMyLocationEnabled(true);

		FragmentTransaction transaction = this.getFragmentManager()
				.beginTransaction();

		// replace puts this map fragment into the myMap container. commit schedules the
		// transaction rather than running it immediately.
		transaction.replace(R.id.myMap, mapView);
		transaction.commit();

		// A saved center with both coordinates nonzero moves the camera there at zoom 16. Clearing
		// firstFrame and locateOnce keeps later device or own-location fixes from moving the
		// camera away.
		if (lat != 0d && lng != 0d) {
			this.locateOnce = false;
			this.firstFrame = false;
			GeoPoint center = MapConfig.createPoint(lat,
					lng);
			MapStatus2 mapStatus = new MapStatus2();
			mapStatus.setTarget(center);
			mapStatus.setZoom(16f);
			mapView.setMapStatus(mapStatus);
		}

		this.ringView = new RingView(DeviceZonePoint.this);
		if (fenceType.equals("0"))
			ringView.setVisibility(View.VISIBLE);
		else
			ringView.setVisibility(View.GONE);

		// Once the map has loaded, the ring gets its first size in circle mode, because the
		// visible bounds are only meaningful at that point.
		mapView.setOnFMapLoadedListener(new MapListeners.MapLoadedListener() {

			@Override
			public void onMapLoaded() {
				if (fenceType.equals("0"))
					updateRadiusRing();

			}

		});

		mapView.setOnFMapStatusChangedListener(new MapListeners.MapStatusListener() {

			@Override
			public void onMapStatusChanged(MapStatus2 cameraPosition) {
				GeoPoint pos = null;

				// The followed position depends on mode: own location for 1, the device for 2, and
				// none for 0.
				if (mode == 1)
					pos = myLatLng;
				else if (mode == 2)
					pos = deviceLatLng;

				// keep the camera on the followed position until the first frame is shown
				if (firstFrame && pos != null) {
					// The tolerance of 0.00001 degrees, about 1.1 m of latitude, avoids jumping
					// back for rounding-sized drifts.
					if (Math.abs(pos.getLatitude()
							- (cameraPosition.getTarget().getLatitude())) > 0.00001
							|| Math.abs(pos.getLongitude()
									- (cameraPosition.getTarget().getLongitude())) > 0.00001) {
						cameraPosition = new MapStatus2();
						cameraPosition.setTarget(pos);
						if (!fenceType.equals("0") && polygonOverlay != null)
							mapView.addPath(polygonOverlay);

						mapView.setMapStatus(cameraPosition);
					}
				}
				// Runs in both fence modes whenever the zoom differs from the value recorded by
				// the last ring update.
				if (zoomLevel != cameraPosition.getZoom())
					updateRadiusRing();
			}
		});
		mapView.setOnFMyLocationListener(new MapListeners.MyLocationListener() {

			@Override
			public void onMyLocationChanged(GeoPoint location) {
				// A fix is accepted only if it is non-null and not within 1e-8 degrees of 0,0 on
				// both axes, so a 0,0 reading is treated as no fix.
				if (location != null
						&& !(location.getLatitude() == 0 && location.getLongitude() == 0)
						&& !(location.getLatitude() < 0.00000001
								&& location.getLongitude() < 0.00000001
								&& location.getLatitude() > -0.00000001 && location.getLongitude() > -0.00000001)) {

					myLatLng = location;

					// In mode 0 the first fix fits both positions into view, but only for circle
					// fences. Mode 1 recenters on every fix. locateOnce becomes false after the
					// first accepted fix in any mode.
					if (mode == 0 && locateOnce) {
						if (fenceType.equals("0"))
							fitToPoints();
					} else if (mode == 1) {
						MapStatus2 cameraPosition = new MapStatus2();
						cameraPosition.setTarget(myLatLng);
						if (!fenceType.equals("0") && polygonOverlay != null)
							mapView.addPath(polygonOverlay);

						mapView.setMapStatus(cameraPosition);
					}

					locateOnce = false;
				}
			}
		});

		mapContainer = (RelativeLayout) findViewById(R.id.mapContainer);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// -1 is RelativeLayout.TRUE, so the ring is centered both ways over the map.
		params.addRule(RelativeLayout.CENTER_VERTICAL, -1);

		mapContainer.addView(ringView, params);

		// The plus and minus buttons step progress only within 0..max and redraw the ring after
		// each step.
		findViewById(R.id.radiusPlusButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (radiusBar.getProgress() < radiusBar.getMax()) {
							radiusBar
									.setProgress(radiusBar.getProgress() + 1);
							updateRadiusRing();
						}
					}
				});

		findViewById(R.id.radiusMinusButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (radiusBar.getProgress() > 0) {
							radiusBar
									.setProgress(radiusBar.getProgress() - 1);

							updateRadiusRing();
						}
					}
				});

		// Toggles the map layer between 1 and 2 while keeping the current map provider.
		CheckBox modeButton = (CheckBox) findViewById(R.id.afMapModeButton);

		modeButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean checked) {
						mapView.getMapStatus();
						if (mapView.getMapLayer() == 1) {
							mapView.setMapType(mapView.getMapProvider(), 2);
						} else {
							mapView.setMapType(mapView.getMapProvider(), 1);
						}
					}
				});

		// Any progress change, whether from dragging or from setProgress, resizes the ring.
		radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateRadiusRing();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Sent last, so the handlers and mapView are already set up when the reply arrives.
		requestTracking();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The map fragment is paused before the activity and resumed after it, mirroring the
		// activity lifecycle.
		this.mapView.onPause();
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		this.mapView.onResume();
	}

	/**
	 * Multiplies by the screen density and adds 0.5 so that truncation rounds to the nearest
	 * pixel. For example, 80 dp at density 2.0 gives 160 px, and at density 1.5 gives 120 px.
	 */
	public int dpToPx(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Builds the device point from trackInfo, creates the marker once and reuses it, then updates
	 * its position and status icon. On the first frame, mode 2 centers on the device at zoom 16
	 * and mode 0 fits both positions. Afterwards firstFrame is false, so later calls only move the
	 * marker.
	 */
	private Handler markerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				deviceLatLng = MapConfig.createPoint(trackInfo.lat, trackInfo.lng);

				if (deviceMarker == null) {
					deviceMarker = new MapMarker();
					deviceMarker.setName("marker");
					deviceMarker.setType(MapConstants.MARKER_DEVICE);
				}
				deviceMarker.setPosition(deviceLatLng);
				deviceMarker.setIcon(IconResolver.getIconResId(
						trackInfo.icon, trackInfo.status));
				mapView.addMarker(deviceMarker);

				if (mode == 2 && firstFrame) {
					MapStatus2 cameraPosition = new MapStatus2();
					cameraPosition.setTarget(deviceLatLng);
					if (firstFrame)
						cameraPosition.setZoom(16f);
					mapView.setMapStatus(cameraPosition);
				} else if (mode == 0 && firstFrame)
					fitToPoints();

				firstFrame = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs drawPolygon on the main thread. Exceptions, for example from number text that cannot be
	 * parsed, are printed instead of being thrown.
	 */
	private Handler polygonHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				drawPolygon();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Redraws the polygon from pointsText, which must not be null. It also reposts the device
	 * marker. Every call replaces the point markers, one per entry, kept in markerList.
	 */
	public void drawPolygon() {
		this.markerHandler.sendEmptyMessage(0);
		String[] points = this.pointsText.split("\\|");
		int count = points.length;
		// The outline color, width and fill are set only once, when the overlay is first created;
		// later redraws reuse them.
		if (this.polygonOverlay == null) {
			this.polygonOverlay = new MapPath();
			this.polygonOverlay.setColor(Color.rgb(0,
					255, 51));
			this.polygonOverlay.setWidth(5);
			this.polygonOverlay.setFillColors(
					Color.rgb(96, 178, 245), Color.rgb(96, 178,
							245), 1);
		}

		GeoPoint firstPoint = null;

		List<GeoPoint> pointList = new ArrayList<GeoPoint>();

		// The vertex markers of the last drawing are taken off before they are drawn anew.
		for (MapMarker point : this.markerList)
			mapView.removeMarker(point);
		this.markerList.clear();

		for (int i = 0; i < count; i++) {
			// Each entry is split on ",", with latitude first and longitude second.
			String[] latLng = points[i].split(",");
			GeoPoint vertex = MapConfig.createPoint(
					Double.valueOf(latLng[0]), Double.valueOf(latLng[1]));

			if (i == 0)
				firstPoint = vertex;

			MapMarker pointMarker = new MapMarker();

			pointMarker.setType(MapConstants.MARKER_POINT);
			pointMarker.setIcon(R.drawable.ic_map_points);
			pointMarker.setPosition(MapConfig.createPoint(
					Double.valueOf(latLng[0]), Double.valueOf(latLng[1])));

			// A marker is added for every entry, including a duplicate; only the outline skips
			// repeated consecutive points.
			mapView.addMarker(pointMarker);
			this.markerList.add(pointMarker);

			// skip consecutive duplicate points
			if (pointList.size() > 0
					&& (pointList.get(pointList.size() - 1).getLatitude() == vertex
							.getLatitude() && pointList.get(pointList.size() - 1).getLongitude() == vertex
							.getLongitude())) {
				continue;
			}

			pointList.add(vertex);
		}
		// close the ring; a polygon needs at least three distinct points
		pointList.add(firstPoint);
		// For example, "A|B" gives [A, B, A] of size 3 and draws no outline, while "A|B|C" gives
		// [A, B, C, A] and is drawn.
		if (pointList.size() < 4)
			return;
		polygonOverlay.setPoints(pointList);
		mapView.addPath(polygonOverlay);

	}

	/**
	 * Returns true only when the view is an EditText and the touch lies outside its window bounds.
	 * The comparisons are strict, so a touch exactly on an edge counts as outside. A null view or
	 * any other view type returns false.
	 */
	public boolean isTouchOutside(View view, MotionEvent event) {
		if (view != null && (view instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			view.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {

				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
