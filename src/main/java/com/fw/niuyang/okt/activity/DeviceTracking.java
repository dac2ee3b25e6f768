/*
 * Shows one tracked device on a map and keeps it current. A background thread ticks once a second
 * into countdownHandler, which sends a GetTracking request every refreshSeconds ticks. onResponse
 * parses the reply into trackInfo and posts to updateHandler, which moves the marker, builds its
 * caption, asks for the street address, and redraws the line and distance to the phone's own
 * location. Every server reply comes back through onResponse and is told apart by request id: 0
 * tracking, 1 schedule command, 10 settings fetch, 101 locate command, 200 address. Other entry
 * points are refresh (which also sends a locate command), the map button (which opens a settings
 * dialog) and a map-mode dialog (which restarts the activity with another map provider).
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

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
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click, server-reply and marker-click interfaces itself, so the buttons, every
 * ApiRequest and the marker all pass this activity as their listener.
 */
public class DeviceTracking extends Activity implements View.OnClickListener, ApiRequest.ResponseListener, MapMarker.ItemClickListener {
    /**
     * Re-read from the settings on each onResume. It feeds the GetTracking request and the marker
     * id.
     */
    private int deviceId = 0;
    private ImageView statusIcon;
    private MapConfig mapView = null;
    /**
     * Number of one-second ticks between tracking requests. countdown holds the ticks left, so
     * setting countdown to 1 makes the very next tick send a request.
     */
    private int refreshSeconds = 15;
    private int countdown = refreshSeconds;
    private int pollLimit = 200;
    /**
     * needsCenter makes the next tracking update center the map on the device at zoom 16 and open
     * its info window. firstLocation is true until the first usable phone fix arrives.
     */
    boolean needsCenter = false, firstLocation = false;
    private TextView addressView;
    private TextView countdownView;
    /**
     * A new thread is created in each onResume and interrupted in onPause, so at most one poller
     * runs while the screen is shown.
     */
    private Thread pollThread = null;
    private int followMode = 0; //0:not follow  1:follow my location  2:follow device location
    private StatusTable trackInfo;
    private AlertDialog modeDialog;
    /**
     * Device model code. 168 shows the voice button, and 971 switches both the locate command and
     * the settings dialog to the TNG variants.
     */
    int model;
    /**
     * Holds the setting last read from the server or edited in a dialog. The schedule dialog uses
     * the form "interval-HHmmss,HHmmss" (for example "60-060000,200000"), while the work dialog
     * uses plain minutes such as "360".
     */
    String scheduleSetting = "";
    String interval;
    String startTime;
    String endTime;
    String startHour;
    String endHour;
    /**
     * Mirrors the on/off radio in the schedule dialog. The dialog's OK handler reads it to decide
     * whether to send a time slot or the all-zero slot.
     */
    Boolean scheduleEnabled = false;

    /**
     * Created in a field initializer, so it is bound to the main thread's looper. The poll thread
     * only posts empty messages, and all view updates happen here on the main thread.
     */
    private Handler countdownHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try {
                super.handleMessage(msg);
                // Each message is one tick. With refreshSeconds 15, a tick that brings countdown
                // from 1 to 0 sends a request and resets countdown to 15. The next fourteen ticks
                // show 14 down to 1, and the fifteenth tick requests again.
                countdown--;
                if (countdown <= 0) {
                    requestTracking();
                    countdown = refreshSeconds;
                }
                // The refresh label is a template in which "#n" is replaced by the number of ticks
                // left.
                countdownView.setText(getResources().getString(R.string.lb_refresh).replace("#n", String.valueOf(countdown)));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Makes only the first tracking request after start or refresh show the loading indicator;
     * requestTracking clears it.
     */
    private boolean showLoading = true;
    /**
     * Makes only the first address request after start or refresh replace the address line with
     * the "updating" placeholder.
     */
    private boolean needAddress = true;
    /**
     * Posted by restartTracking to send a one-off locate command. Its reply comes back as request
     * id 101, which is checked only for error codes.
     */
    private Handler commandHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try {
                super.handleMessage(msg);
                // Model 971 devices take the TNGLJDW command; every other model takes WTWDLJDW.
                // Both are sent with an empty parameter.
                if (model == 971) {
                    sendCommand("TNGLJDW", "", 101);
                } else {
                    sendCommand("WTWDLJDW", "", 101);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * True between onResume and onPause. Phone location fixes are still stored while it is false,
     * but nothing is drawn.
     */
    private boolean visible;
    /**
     * The single device marker, created on the first update and repositioned on every later one.
     */
    MapMarker marker;
    /**
     * Runs on the main thread after each tracking reply and rebuilds the map from trackInfo. If no
     * reply has succeeded yet, trackInfo is null and the catch below swallows the failure.
     */
    private Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try {
                super.handleMessage(msg);

                // An address lookup goes out on every update, not only when the position changes.
                // Its reply (id 200) overwrites the address line.
                requestAddress(trackInfo.lat, trackInfo.lng);
                deviceLocation = MapConfig.createPoint(trackInfo.lat, trackInfo.lng);
                // The marker is built only once, so its id "marker_" plus deviceId and its click
                // listener stay fixed for the life of the activity.
                if (marker == null) {
                    marker = new MapMarker();
                    marker.setId("marker_" + deviceId);
                    marker.setType(MapConstants.MARKER_DEVICE);
                    marker.setOnMarkerClickListener(DeviceTracking.this);
                    marker.setVisible(true);
                }

                marker.setPosition(deviceLocation);
                // The icon depends on both the device's icon code and its status, so the same
                // device can change icon as its status changes.
                marker.setIcon(IconResolver.getIconResId(trackInfo.icon, trackInfo.status));

                String status = "";
                // Status codes 0 to 4 get a label followed by the server's status text on a new
                // line. Any other code leaves the status part empty.
                switch (trackInfo.status)
                {
                    case 0:
                        status = getResources().getString(R.string.s_offline) + "\n" + trackInfo.statusText;
                        break;
                    case 1:
                        status = getResources().getString(R.string.s_rest) + "\n" + trackInfo.statusText;
                        break;
                    case 2:
                        status = getResources().getString(R.string.s_alarm) + "\n" + trackInfo.statusText;
                        break;
                    case 3:
                        status = getResources().getString(R.string.s_moving) + "\n" + trackInfo.statusText;
                        break;
                    case 4:
                        status = getResources().getString(R.string.s_gps) + "\n" + trackInfo.statusText;
                        break;
                }

                String gps = "";
                // Maps the server's isGPS value to a positioning label. Value 3 and unknown values
                // leave the label empty. Case 5 is the last case, so its missing break has no
                // effect.
                switch (trackInfo.locationType) {
                    case 0:
                        gps = "LBS";
                        break;
                    case 1:
                        gps = getResources().getString(R.string.mapway_baidu);
                        break;
                    case 2:
                        gps = "WIFI";
                        break;
                    case 4:
                        gps = "北斗";
                        break;
                    case 5:
                        gps = "GLONASS";
                }

                // For example: device name, positioning label, status label with its text, then
                // the position time on its own line.
                String description = trackInfo.deviceName + " " + gps + " " + status + "\n"
                        + getResources().getString(R.string.item_postime) + ":"
                        + trackInfo.positionTime;
                // An optional remark from the tracking data gets its own line when it is
                // non-empty.
                if (trackInfo.remark != null && trackInfo.remark.length() > 0){
                    description = description + "\n" + trackInfo.remark;
                }
                // A stopped device with a stop time shows that duration instead of speed. For
                // example, "1530" minutes gives 1 day, (1530 - 1440) / 60 = 1 hour and 1530 - 1440
                // - 60 = 30 minutes. "45" gives no day or hour part, only 45 minutes, and "60"
                // gives 1 hour 0 minutes. A non-numeric value throws, and the catch abandons the
                // rest of the update.
                if (trackInfo.isStop == true && trackInfo.stopMinutes != null
                        && trackInfo.stopMinutes.length() > 0) {
                    int days = Integer.parseInt(trackInfo.stopMinutes) / 1440;
                    int hours = (Integer.parseInt(trackInfo.stopMinutes) - days * 24 * 60)
                            / 60;
                    int minutes = Integer.parseInt(trackInfo.stopMinutes) - days * 24
                            * 60 - hours * 60;
                    description = description
                            + "\n"
                            + getResources().getString(R.string.item_stopTime)
                            + ":"
                            + ((days > 0) ? (days + getResources().getString(
                            R.string.unit_day)) : "")
                            + ((hours > 0 || days > 0) ? (hours
                            + getResources().getString(R.string.unit_hour))
                            : "") + minutes
                            + getResources().getString(R.string.unit_minute);
                } else {
                    // A moving device, or one with no stop time, shows its speed in Km/h instead.
                    description = description
                            + "\n"
                            + getResources().getString(R.string.item_speed)
                            + ":" + trackInfo.speed + "Km/h";
                }
                // Red when the battery reported 20% or less, otherwise white; onResponse sets
                // this.
                marker.setTextColor(trackInfo.textColor);
                marker.setTitle(description);
                mapView.addMarker(marker);
                // The info window is opened only on a centering update (first load or refresh), so
                // routine refreshes do not pop it up again.
                if (needsCenter) {
                    mapView.showInfoWindow(marker);
                }

                MapStatus2 st = new MapStatus2();
                // Only a centering update gives the status a target and zoom 16. Otherwise an
                // empty status is passed.
                if (needsCenter) {
                    st.setTarget(deviceLocation);
                    st.setZoom(16);
                }
                mapView.setMapStatus(st);

                // Cleared here so that later periodic updates leave the user's pan and zoom alone.
                needsCenter = false;

                // Both calls return early until the phone's own location is also known.
                drawTrack();
                updateDistance();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

    };
    /**
     * Re-arms all the first-load behaviour: loading indicator, centering and the address
     * placeholder. With countdown set to 1, the posted tick fires a tracking request at once, and
     * a locate command follows.
     */
    private void restartTracking()
    {
        showLoading = true;
        needsCenter = true;
        needAddress = true;
        countdown = 1;
        countdownHandler.sendEmptyMessage(0);
        commandHandler.sendEmptyMessage(0);
    }

    @Override
    public void onMarkerClick(MapMarker clickedMarker) {
        mapView.showInfoWindow(clickedMarker);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        MapStatus2 st;
        switch (v.getId())
        {
            // Each shown button is wired to this method in onCreate.
            case R.id.cmd_back:
                finish();
                break;
            case R.id.cmd_refresh:
                restartTracking();
                break;
            case R.id.cmd_gotoDevice:
                // Does nothing until the first tracking update has set deviceLocation.
                if (deviceLocation != null) {
                    st = new MapStatus2();
                    st.setZoom(16);
                    st.setTarget(deviceLocation);
                    mapView.setMapStatus(st);
                }
                break;
            case R.id.cmd_gotoMine:
                if (myLocation != null) {
                    st = new MapStatus2();
                    st.setZoom(16);
                    st.setTarget(myLocation);
                    mapView.setMapStatus(st);
                }
                break;

            case R.id.cmd_global_map:
                Uri gmmIntentUri;
                try {
                    // Without a device position there is nothing to open, so the break skips the
                    // intent.
                    if (deviceLocation == null) {
                        break;
                    }
                    // Builds a geo: URI for an external map app. Chinese locales that include "hk"
                    // use a marker query, and use the WGS coordinates when the map type is google.
                    // Other Chinese locales get six-decimal coordinates and no query. All
                    // remaining locales get the plain coordinates plus a query.
                    if (Locale.getDefault().toString().toLowerCase().contains("zh")) {
                        if (Locale.getDefault().toString().toLowerCase().contains("hk"))
                        {
                            if (MapConfig.getMapType().toLowerCase().equals("google")) {
                                gmmIntentUri = Uri.parse("geo:"+deviceLocation.getLatitudeWgs()+","+deviceLocation.getLongitudeWgs()+"?q="+deviceLocation.getLatitudeWgs()+","+deviceLocation.getLongitudeWgs());
                            } else {
                                gmmIntentUri = Uri.parse("geo:"+deviceLocation.getLatitude()+","+deviceLocation.getLongitude()+"?q="+deviceLocation.getLatitude()+","+deviceLocation.getLongitude());
                            }
                        } else
                            gmmIntentUri = Uri.parse("geo:"+String.format("%.6f", deviceLocation.getLatitude())+","+ String.format("%.6f", deviceLocation.getLongitude()));
                    } else
                        gmmIntentUri = Uri.parse("geo:"+ deviceLocation.getLatitude()+","+ deviceLocation.getLongitude()+"?q="+deviceLocation.getLatitude()+","+deviceLocation.getLongitude());
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                    startActivity(mapIntent);
                } catch (ActivityNotFoundException e){
                    e.printStackTrace();
                }
                break;
            case R.id.cmd_voice:
                intent = new Intent();
                // VoiceComm is opened without extras; the button itself is shown only for model
                // 168.
                intent.setClass(this, VoiceComm.class);
                startActivity(intent);
                break;
        }
    }

    private GeoPoint deviceLocation, myLocation;

    /**
     * Builds the screen, resolves the device model and creates the map with its listeners. Polling
     * does not start here; it starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set here so that the first tracking update centers and zooms the map.
        needsCenter = true;
        firstLocation = true;
        setContentView(R.layout.activity_tracking);
        findViewById(R.id.cmd_back).setOnClickListener(this);
        findViewById(R.id.cmd_refresh).setOnClickListener(this);
        findViewById(R.id.cmd_voice).setOnClickListener(this);
        findViewById(R.id.cmd_global_map).setOnClickListener(this);
        findViewById(R.id.cmd_gotoDevice).setOnClickListener(this);
        findViewById(R.id.cmd_gotoMine).setOnClickListener(this);

        // With login type 0, the model is looked up by matching the selected device id in the
        // shared device list. A record that fails to parse is skipped. If no id matches, model
        // stays 0, so neither the voice button nor the 971 branches apply.
        if (AppSettings.getInstance(this).getLoginType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject rec = Application.getDeviceList().getJSONObject(i);
                    if (AppSettings.getInstance(this).getSelectedDevice() == rec.getInt("id")) {
                        model = rec.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            model = AppSettings.getInstance(this).getSelectedDeviceModel();
        }
        addressView = (TextView)findViewById(R.id.device_address);
        addressView.setText(AppSettings.getInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.lb_updateing));
        countdownView = (TextView)findViewById(R.id.refresh_countdown);
        // Only model 168 gets the voice button.
        if (model == 168) {
            findViewById(R.id.cmd_voice).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cmd_voice).setVisibility(View.GONE);
        }


        // The map is a fragment placed into the R.id.map container. The listeners below are
        // attached to it right after the commit.
        mapView = MapConfig.newInstance();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.map, mapView);
        transaction.commit();

        mapView.setMyLocationEnabled(true);
        mapView.setButtonVisible(true);
        // In follow mode 1 or 2, each map move is checked against the followed point. A drift
        // larger than 0.00001 degrees on either axis snaps the map back; within that tolerance no
        // new status is set.
        mapView.setOnFMapStatusChangedListener(new MapListeners.MapStatusListener() {
            @Override
            public void onMapStatusChanged(MapStatus2 st) {
                GeoPoint center = null;
                if (followMode == 1) {
                    center = myLocation;
                } else if (followMode == 2) {
                    center = deviceLocation;
                }
                if (center != null && (Math.abs(center.getLatitude() - st.getTarget().getLatitude()) > 0.00001 || Math.abs(center.getLongitude() - st.getTarget().getLongitude()) > 0.00001)) {
                    MapStatus2 st2 = new MapStatus2();
                    st2.setTarget(center);
                    mapView.setMapStatus(st2);
                }
            }
        });
        mapView.setOnFMyLocationListener(new MapListeners.MyLocationListener() {
            @Override
            public void onMyLocationChanged(GeoPoint geoPoint) {
                // Drops null fixes and fixes within 1e-8 degrees of (0,0) on both axes, so a
                // placeholder position never becomes myLocation.
                if (geoPoint == null || (geoPoint.getLatitude() == 0.0 && geoPoint.getLongitude() == 0.0)) return;
                if (geoPoint.getLatitude() < 0.00000001 && geoPoint.getLongitude() < 0.00000001 && geoPoint.getLatitude() > -0.00000001 && geoPoint.getLongitude() > -0.00000001) {
                    return;
                }
                // Stored before the visibility check so the latest fix is on hand when the screen
                // returns.
                myLocation = geoPoint;
                if (!visible) return;

                // In effect, only follow mode 1 pans to the phone: when followMode is 1, the outer
                // condition is always met through followMode != 0. In other modes the map stays
                // put and only the line and distance are refreshed.
                if (!firstLocation || followMode != 0) {
                    if (followMode == 1) {
                        MapStatus2 st = new MapStatus2();
                        st.setTarget(myLocation);
                        mapView.setMapStatus(st);
                    }
                }
                firstLocation = false;
                drawTrack();
                updateDistance();


            }
        });

        // The map's button fetches the device's current settings (request id 10). The reply opens
        // the schedule or work dialog depending on the model.
        mapView.setOnButtonListener(new MapListeners.ButtonListener() {
            @Override
            public void onButtonClick(View view) {
                ApiRequest request = new ApiRequest(DeviceTracking.this, 10, false, "GetDeviceSetInfo");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("DeviceID", AppSettings.getInstance(DeviceTracking.this).getSelectedDevice());
                request.setResponseListener(DeviceTracking.this);
                request.execute(params);
            }
        });
        statusIcon = (ImageView)findViewById(R.id.chinese_map_icon);
        // Map types 1 and 5 each show their own badge image; other types hide it but keep its
        // space.
        if (AppSettings.getInstance(this).getMapType() == 1) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.message_company);
        } else  if (AppSettings.getInstance(this).getMapType() == 5) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.cars);
        } else {
            statusIcon.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.zoomin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps one zoom level. Reaching the limit disables this button, and the opposite
                // button is re-enabled, since a step in this direction always moves away from its
                // limit.
                mapView.setZoom(mapView.getMapStatus().getZoom() + 1);
                if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel()) {
                    findViewById(R.id.zoomin).setEnabled(false);
                }
                findViewById(R.id.zoomout).setEnabled(true);
            }
        });
        findViewById(R.id.zoomout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapView.setZoom(mapView.getMapStatus().getZoom() - 1);
                if (mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel()) {
                    findViewById(R.id.zoomout).setEnabled(false);
                }
                findViewById(R.id.zoomin).setEnabled(true);
            }
        });
        final CheckBox chkSat = (CheckBox) findViewById(R.id.sat);
        chkSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The checked flag is not used. Layer 1 switches to layer 2, and any other layer
                // switches back to 1, so the box simply toggles the layer.
                mapView.getMapStatus();
                if (mapView.getMapLayer() == 1) {
                    mapView.setMapType(mapView.getMapProvider(), 2);
                } else {
                    mapView.setMapType(mapView.getMapProvider(), 1);
                }
            }
        });
        final View modeButton = findViewById(R.id.cmd_map_mode);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTracking.this);
                View modeSetView = LayoutInflater.from(DeviceTracking.this).inflate(R.layout.map_mode_set_view, null);

                // Dismisses a dialog left from an earlier tap, so only one mode dialog is open at
                // a time.
                if (modeDialog != null) {
                    modeDialog.dismiss();
                }
                final RadioGroup modeGroup = (RadioGroup)modeSetView.findViewById(R.id.modeType);
                // The current map type is pre-checked before the change listener is attached, so
                // this preselection does not itself trigger a provider switch.
                switch (AppSettings.getInstance(DeviceTracking.this).getMapType())
                {
                    case 1:
                        modeGroup.check(R.id.normal_china);
                        break;
                    case 2:
                        modeGroup.check(R.id.sat_panning);
                        break;
                    case 3:
                        modeGroup.check(R.id.normal_nochina);
                        break;
                    case 5:
                        modeGroup.check(R.id.connex);
                        break;
                }
                modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        modeDialog.dismiss();
                        Intent intent;
                        switch (modeGroup.getCheckedRadioButtonId())
                        {
                            case R.id.normal_china:
                                AppSettings.getInstance(DeviceTracking.this).setMapType(1);
                                // Type 1 uses provider 4 for zh-CN locales or when Google Play
                                // services is missing, and provider 2 otherwise.
                                if ((Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) || !isGooglePlayAvailable()) {
                                    MapConfig.setMapProvider(4, 1);
                                } else {
                                    MapConfig.setMapProvider(2, 1);
                                }
                                // Starts a fresh copy of this activity and finishes this one, so
                                // onCreate runs again and builds a new map after the provider has
                                // been set. Each of the four choices ends this way.
                                intent = new Intent(DeviceTracking.this, DeviceTracking.class);
                                startActivity(intent);
                                finish();

                                break;
                            case R.id.sat_panning:
                                AppSettings.getInstance(DeviceTracking.this).setMapType(2);
                                MapConfig.setMapProvider(1, 1);
                                intent = new Intent(DeviceTracking.this, DeviceTracking.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.normal_nochina:
                                AppSettings.getInstance(DeviceTracking.this).setMapType(3);
                                MapConfig.setMapProvider(3, 1);
                                intent = new Intent(DeviceTracking.this, DeviceTracking.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.connex:
                                AppSettings.getInstance(DeviceTracking.this).setMapType(5);
                                MapConfig.setMapProvider(5, 2);
                                intent = new Intent(DeviceTracking.this, DeviceTracking.class);
                                startActivity(intent);
                                DeviceTracking.this.finish();
                                break;
                        }
                    }
                });
                builder.setTitle(R.string.lb_map_mode);
                builder.setView(modeSetView);
                modeDialog = builder.create();
                modeDialog.show();
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Clearing visible stops phone fixes from being drawn. Interrupting the poller ends its
        // loop during sleep, so no more ticks arrive while the screen is paused.
        visible = false;
        if (pollThread != null) pollThread.interrupt();
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        visible = true;
        // Reads the device again in case the selection changed while the screen was away.
        deviceId = AppSettings.getInstance(this).getSelectedDevice();
        // With countdown at 1, this tick sends a tracking request straight away rather than
        // waiting a full period.
        countdown = 1;
        countdownHandler.sendEmptyMessage(0);

        // Posts one tick and then sleeps a second, until an interrupt during sleep throws
        // InterruptedException, which ends the thread. Its first post lands right after the tick
        // above, so the label starts at 14.
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        countdownHandler.sendEmptyMessage(0);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        pollThread.start();
        mapView.onResume();
        super.onResume();
    }

    /**
     * Used only by the map-mode dialog to choose between providers 4 and 2.
     */
    public boolean isGooglePlayAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onResponse(String action, int requestId, String result) {
        // Tracking reply. Only state 0 produces a new trackInfo, and numeric fields arrive as
        // strings that are parsed here.
        if (requestId == 0) {
            try {
                JSONObject resObj = new JSONObject(result);
                if (resObj.getInt("state") == 0) {
                    // A fresh object on each successful reply, so optional fields such as
                    // stopMinutes keep their defaults when the key is missing.
                    trackInfo = new StatusTable();
                    trackInfo.deviceId = AppSettings.getInstance(this).getSelectedDevice();
                    trackInfo.deviceName = AppSettings.getInstance(this).getSelectedDeviceName();
                    trackInfo.positionTime = resObj.getString("positionTime");
                    trackInfo.lng = Double.parseDouble(resObj.getString("lng"));
                    trackInfo.lat = Double.parseDouble(resObj.getString("lat"));
                    trackInfo.course = resObj.getString("course");
                    trackInfo.speed = Double.parseDouble(resObj.getString("speed"));
                    trackInfo.isStop = (resObj.getInt("isStop") == 1);
                    trackInfo.icon = resObj.getInt("icon");
                    // A battery value such as "15%" (number before % at or below 20) shows the
                    // low-battery mark and turns the marker text red. Values without % keep it white.
                    if (resObj.getString("battery").indexOf("%") >= 0 && Integer.valueOf(resObj.getString("battery").substring(0, resObj.getString("battery").indexOf("%"))).intValue() <= 20) {
                        findViewById(R.id.battery_status).setVisibility(View.VISIBLE);
                        trackInfo.textColor = Color.RED;
                    } else {
                        findViewById(R.id.battery_status).setVisibility(View.GONE);
                        trackInfo.textColor = Color.WHITE;
                    }


                    // "stm" is optional; when it is missing, the exception is ignored and the stop
                    // time stays unset.
                    try {
                        trackInfo.stopMinutes = resObj.getString("stm");
                    } catch (Exception e){
                    }

                    trackInfo.locationType = resObj.getInt("isGPS");

                    trackInfo.statusText = "";
                    // A status such as "2-text" is split into code 2 and status text "text"; a
                    // status without a dash is read as a plain number. A non-numeric code throws
                    // NumberFormatException, which is not a JSONException and is not caught here.
                    if (resObj.getString("status").indexOf("-") >= 0) {
                        String[] array = resObj.getString("status").split("-");
                        trackInfo.status = Integer.parseInt(array[0]);
                        if (array.length > 1) trackInfo.statusText = array[1];
                    } else {
                        trackInfo.status = resObj.getInt("status");
                    }
                }
                // Posted even when state is non-zero, in which case the handler redraws from the
                // previous trackInfo.
                updateHandler.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestId == 101) {
            // Locate-command reply. Only the listed error codes show a message; success is silent.
            if (result.equals("-1")) {
                Toast.makeText(this, R.string.error_command_wrong, 3000).show();
            } else if (result.equals("-2")) {
                Toast.makeText(this, R.string.error_device_notmach, 3000).show();
            } else if (result.equals("-3")) {
                Toast.makeText(this, R.string.error_device_model_notfound, 3000).show();
            } else if (result.equals("-5")) {
                Toast.makeText(this, R.string.no_permission, 3000).show();
            }
        } else if (requestId == 1) {
            //schedule dialog response
            if (result.equals("-1")) {
                Toast.makeText(this, R.string.error_command_wrong, 3000).show();
            } else if (result.equals("-2")) {
                Toast.makeText(this, R.string.error_device_notmach, 3000).show();
            } else if (result.equals("-3")) {
                Toast.makeText(this, R.string.error_device_model_notfound, 3000).show();
            } else if (result.equals("-4")) {
                Toast.makeText(this, R.string.error_device_offline, 3000).show();
            } else if (result.equals("-5")) {
                Toast.makeText(this, R.string.error_set_wrong, 3000).show();
            } else {
                Toast.makeText(this, R.string.command_sent, 3000).show();
            }
        }
        else if (requestId == 10) {
            // Settings reply. Model 971 reads TNGWORK and opens the work dialog, and other models
            // read WTWDZNDWMS and open the schedule dialog. A missing key keeps the previous
            // scheduleSetting.
            try {
                JSONObject obj = new JSONObject(result);
                if (obj.getInt("state") == 0) {
                    if (model == 971) {
                        if (obj.has("TNGWORK")) {
                            scheduleSetting = obj.getString("TNGWORK");
                        }
                        showWorkDialog();
                    } else {
                        if (obj.has("WTWDZNDWMS")) {
                            scheduleSetting = obj.getString("WTWDZNDWMS");
                        }
                        showScheduleDialog();
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        else if (requestId == 200) {
            // Address reply. An empty result leaves the current text, which may still be the
            // placeholder.
            if (result.length() > 0) {
                addressView.setText(AppSettings.getInstance(this).getSelectedDeviceName() + ":" + result);
            }
        }

    }

    private void requestAddress(double lat, double lng)
    {
        // The placeholder appears only on the first request after start or refresh. Later lookups
        // keep the old address on screen until the reply replaces it.
        if (needAddress) {
            addressView.setText(AppSettings.getInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.lb_updateing));
        }
        // Request id 200 routes the reply to the address branch of onResponse.
        ApiRequest request =  new ApiRequest(this, 200, false, "GetAddressByLatlng");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Lat", String.valueOf(lat));
        params.put("Lng", String.valueOf(lng));
        params.put("MapType", MapConfig.getMapType());
        params.put("Language", Locale.getDefault().toString());
        request.setResponseListener(this);
        request.execute(params);
        needAddress = false;
    }

    private void requestTracking()
    {
        // Request id 0 routes the reply to the tracking branch. The loading indicator shows only
        // while showLoading is still true.
        ApiRequest request = new ApiRequest(this, 0, showLoading, "GetTracking");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", deviceId);
        // The Model parameter is always 0 here, unlike sendCommand, which sends the real model.
        params.put("Model", 0);
        params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
        params.put("MapType", MapConfig.getMapType());
        params.put("Language", Locale.getDefault().toString());
        request.setResponseListener(this);
        request.execute(params);
        showLoading = false;
    }

    /**
     * One path object is reused, so each redraw replaces the two points of the same line.
     */
    MapPath trackLine;
    public void drawTrack()
    {
        // The line needs both ends: the device from a tracking reply and the phone from a location
        // fix.
        if (deviceLocation == null || myLocation == null) return;
        if (trackLine == null) {
            trackLine = new MapPath();
            trackLine.setColor(Color.rgb(0, 255, 51));
            trackLine.setWidth(5);
        }
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        points.add(deviceLocation);
        points.add(myLocation);
        trackLine.setPoints(points);
        mapView.addPath(trackLine);
    }

    private void updateDistance()
    {
        // Hides the distance when either position is missing, or when the phone's latitude or
        // longitude is exactly 0 or -1.
        if (deviceLocation == null || myLocation == null || myLocation.getLatitude() == 0 || myLocation.getLongitude() == 0 || myLocation.getLatitude() == -1 || myLocation.getLongitude() == -1) {
            findViewById(R.id.distance_group).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.distance_group).setVisibility(View.VISIBLE);
        double distance = DistanceUtil.getDistance(deviceLocation.getLatitude(), deviceLocation.getLongitude(), myLocation.getLatitude(), myLocation.getLongitude());
        // The value is labelled in metres. Under 1000 it shows whole metres, so 850.7 becomes
        // "850m". Up to 3,000,000 it shows kilometres with two decimals, so 2345.6 becomes
        // "2.35km". Anything farther hides the distance group.
        if (distance <= 3000000) {
            if (distance < 1000) {
                ((TextView)findViewById(R.id.distance)).setText(getResources().getString(R.string.item_distance) + " " + (int)distance + "m");
            } else {
                ((TextView)findViewById(R.id.distance)).setText(getResources().getString(R.string.item_distance) + " " + String.format("%.2f", distance/1000) + "km");
            }
        } else {
            findViewById(R.id.distance_group).setVisibility(View.GONE);
        }
    }

    private void sendCommand(String command, String parameter, int requestId)
    {
        // The request id picks the reply branch in onResponse: 101 for locate commands, 1 for
        // schedule or work settings.
        ApiRequest request = new ApiRequest(this, requestId, false, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SN", "");
        params.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
        params.put("CommandType", command);
        // The model is sent as a string; with login type 0 and no match in the device list it is
        // "0".
        params.put("Model", String.valueOf(model));
        params.put("Paramter", parameter);
        request.setResponseListener(this);
        request.execute(params);
    }

    /**
     * Shows the interval and time-slot settings read from the server (request id 10). On OK, it
     * sends a WTWDZNDWMS command built from the current radios and hour fields.
     */
    private void showScheduleDialog() {
        LinearLayout scheduleView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.schedule_view, null, false);
        final RadioGroup intervalSel = (RadioGroup)scheduleView.findViewById(R.id.modeType);
        final RadioButton min10Btn = (RadioButton)scheduleView.findViewById(R.id.min10);
        final RadioButton customBtn = (RadioButton)scheduleView.findViewById(R.id.customise);
        final RadioButton min60Btn = (RadioButton)scheduleView.findViewById(R.id.min60);
        final RadioButton min360Btn = (RadioButton)scheduleView.findViewById(R.id.min360);
        final RadioButton min720Btn = (RadioButton)scheduleView.findViewById(R.id.min720);
        final RadioButton min1440Btn = (RadioButton)scheduleView.findViewById(R.id.min1440);
        final RadioButton min180Btn = (RadioButton)scheduleView.findViewById(R.id.min180);
        final RadioGroup scheduleSel = (RadioGroup)scheduleView.findViewById(R.id.scheduleType);
        final RadioButton onBtn = (RadioButton)scheduleView.findViewById(R.id.active);
        final RadioButton offBtn = (RadioButton)scheduleView.findViewById(R.id.inactive);
        final LinearLayout timeLayout = (LinearLayout)scheduleView.findViewById(R.id.timeSlot);
        final EditText startHourEdit = (EditText) scheduleView.findViewById(R.id.starthour);
        final EditText endHourEdit = (EditText) scheduleView.findViewById(R.id.endhour);

        // The hour fields cannot take focus, so no keyboard opens; taps go to the hour pickers
        // attached further down.
        startHourEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        startHourEdit.setCursorVisible(false);
        startHourEdit.setFocusable(false);
        startHourEdit.setFocusableInTouchMode(false);

        endHourEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        endHourEdit.setCursorVisible(false);
        endHourEdit.setFocusable(false);
        endHourEdit.setFocusableInTouchMode(false);

        // A setting without a dash pre-selects nothing and leaves interval at whatever it last
        // held.
        if (scheduleSetting.contains("-")) {
            // The limit of 2 keeps everything after the first dash, such as "060000,200000", as
            // the time-slot part.
            String array[] = scheduleSetting.split("-", 2);

            interval = array[0];
            // Preset minute values check their own radio. Any other value, such as "30", checks
            // the custom radio and shows the number on its label.
            if (interval != "" && interval.equals("10")) {
                intervalSel.check(R.id.min10);
                customBtn.setText(getResources().getString(R.string.bt_custom));
            } else if (interval != "" && interval.equals("60")) {
                intervalSel.check(R.id.min60);
                customBtn.setText(getResources().getString(R.string.bt_custom));
            } else if (interval != "" && interval.equals("360")) {
                intervalSel.check(R.id.min360);
                customBtn.setText(getResources().getString(R.string.bt_custom));
            } else if (interval != "" && interval.equals("720")) {
                intervalSel.check(R.id.min720);
                customBtn.setText(getResources().getString(R.string.bt_custom));
            } else if (interval != "" && interval.equals("1440")) {
                intervalSel.check(R.id.min1440);
                customBtn.setText(getResources().getString(R.string.bt_custom));
            } else if (interval != "" && interval.equals("180")) {
                intervalSel.check(R.id.min180);
                customBtn.setText(getResources().getString(R.string.bt_custom));
            } else {
                intervalSel.check(R.id.customise);
                customBtn.setText(getResources().getString(R.string.bt_custom) + ":" + interval + getResources().getString(R.string.unit_minute));
            }

            // An empty slot or the all-zero slot "000000,000000" means the schedule is off, and
            // the time fields are hidden.
            if (array[1] == "" || array[1].length() <= 0 || array[1].equals("000000,000000")) {
                scheduleSel.check(R.id.inactive);
                scheduleEnabled = false;
                timeLayout.setVisibility(View.INVISIBLE);
            } else {
                scheduleSel.check(R.id.active);
                scheduleEnabled = true;
                timeLayout.setVisibility(View.VISIBLE);
                // For a slot such as "080000,180000", the start field shows "08" and the end field
                // "18". The defaults "06" and "20" remain if a part is missing, and each part
                // needs at least two characters for substring.
                String timeSlot[] = array[1].split(",");
                startHourEdit.setText("06");
                endHourEdit.setText("20");
                if (timeSlot.length > 0) {
                    startTime = timeSlot[0];
                    startHourEdit.setText(startTime.substring(0, 2));
                }
                if (timeSlot.length > 1) {
                    endTime = timeSlot[1];
                    endHourEdit.setText(endTime.substring(0, 2));
                }
            }
        }

        // Presets overwrite interval immediately. Checking the custom radio has no case here, so
        // interval keeps its value until the custom input dialog accepts a number.
        intervalSel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i)
                {
                    case R.id.min10:
                        customBtn.setText(getResources().getString(R.string.bt_custom));
                        interval = "10";
                        break;
                    case R.id.min60:
                        customBtn.setText(getResources().getString(R.string.bt_custom));
                        interval = "60";
                        break;
                    case R.id.min360:
                        customBtn.setText(getResources().getString(R.string.bt_custom));
                        interval = "360";
                        break;
                    case R.id.min720:
                        customBtn.setText(getResources().getString(R.string.bt_custom));
                        interval = "720";
                        break;
                    case R.id.min1440:
                        customBtn.setText(getResources().getString(R.string.bt_custom));
                        interval = "1440";
                        break;
                    case R.id.min180:
                        customBtn.setText(getResources().getString(R.string.bt_custom));
                        interval = "180";
                        break;
                }
            }
        });

        // Opens a number prompt filled with the current interval. On OK, interval and the custom
        // label change only for a valid value.
        customBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout inputLayout = new LinearLayout(DeviceTracking.this);
                inputLayout.setOrientation(LinearLayout.VERTICAL);
                final EditText editText = new EditText(DeviceTracking.this);
                editText.setFocusable(true);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setText(interval);
                editText.setHint(getResources().getString(R.string.hint_inputint));
                editText.setTextSize(20);
                inputLayout.addView(editText);
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTracking.this);
                builder.setTitle(R.string.bt_custom)
                        .setView(inputLayout).setPositiveButton(getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (editText.getText().toString() != null && editText.getText().toString().length() > 0) {
                            int value;
                            try {
                                value = Integer.valueOf(editText.getText().toString());
                            } catch (NumberFormatException e) {
                                value = 0;
                            }
                            // Custom intervals are accepted only from 1 to 720 minutes. Anything
                            // else, including a number too large for an int, keeps the previous
                            // interval and shows the hint.
                            if (value > 0 && value < 721) {
                                interval = editText.getText().toString();
                                customBtn.setText(getResources().getString(R.string.bt_custom) + ":" + interval + getResources().getString(R.string.unit_minute));
                            } else {
                                Toast.makeText(DeviceTracking.this, R.string.hint_inputint, 3000).show();
                            }
                        } else {
                            Toast.makeText(DeviceTracking.this, R.string.hint_inputint, 3000).show();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
            }
        });

        // Each hour field opens its own 0 to 23 picker, which writes the chosen hour back into the
        // field.
        startHourEdit.setOnClickListener(new StartHourPicker(this, startHourEdit));
        endHourEdit.setOnClickListener(new EndHourPicker(this, endHourEdit));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(scheduleView)
                .setNegativeButton(getResources().getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With the schedule on, equal start and end hours (for example "08" and
                        // "08") are rejected with a message and nothing is sent.
                        if (scheduleEnabled) {
                            if (!startHourEdit.getText().toString().equals(endHourEdit.getText().toString())) {
                                // Hours become HHmmss by appending "0000", so interval "60" with
                                // hours "08" and "18" sends "60-080000,180000".
                                startTime = startHourEdit.getText().toString() + "0000";
                                endTime = endHourEdit.getText().toString() + "0000";
                                scheduleSetting = interval + "-" + startTime + "," + endTime;
                                sendCommand("WTWDZNDWMS", scheduleSetting, 1);
                            } else {
                                Toast.makeText(DeviceTracking.this, R.string.error_time_same, 3000).show();
                            }
                        } else {
                            // With the schedule off, the all-zero slot is sent, which the parser
                            // above reads back as inactive.
                            scheduleSetting = interval + "-000000,000000";
                            sendCommand("WTWDZNDWMS", scheduleSetting, 1);
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

        // Attached after the dialog is shown but still live, so toggling the radio updates
        // scheduleEnabled before OK reads it.
        scheduleSel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i)
                {
                    case R.id.active:
                        scheduleEnabled = true;
                        timeLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.inactive:
                        scheduleEnabled = false;
                        timeLayout.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
    }
    /**
     * Reuses the schedule layout for model 971 but hides everything except the interval radios.
     * Here scheduleSetting holds only minutes, and OK sends it as a TNGWORK command.
     */
    private void showWorkDialog() {
        LinearLayout workSetView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.schedule_view, null, false);
        final RadioGroup hourSel = (RadioGroup)workSetView.findViewById(R.id.modeType);
        final RadioButton min10Btn = (RadioButton)workSetView.findViewById(R.id.min10);
        final RadioButton customBtn = (RadioButton)workSetView.findViewById(R.id.customise);
        final RadioButton min60Btn = (RadioButton)workSetView.findViewById(R.id.min60);
        final RadioButton min360Btn = (RadioButton)workSetView.findViewById(R.id.min360);
        final RadioButton min720Btn = (RadioButton)workSetView.findViewById(R.id.min720);
        final RadioButton min1440Btn = (RadioButton)workSetView.findViewById(R.id.min1440);
        final RadioButton min180Btn = (RadioButton)workSetView.findViewById(R.id.min180);
        final LinearLayout extraLayout = (LinearLayout) workSetView.findViewById(R.id.sw);
        final RadioGroup scheduleSel = (RadioGroup)workSetView.findViewById(R.id.scheduleType);
        final RadioButton onBtn = (RadioButton)workSetView.findViewById(R.id.active);
        final RadioButton offBtn = (RadioButton)workSetView.findViewById(R.id.inactive);
        final LinearLayout timeLayout = (LinearLayout)workSetView.findViewById(R.id.timeSlot);
        final EditText startHourEdit = (EditText) workSetView.findViewById(R.id.starthour);
        final EditText endHourEdit = (EditText) workSetView.findViewById(R.id.endhour);
        extraLayout.setVisibility(View.GONE);
        scheduleSel.setVisibility(View.GONE);
        offBtn.setVisibility(View.GONE);
        timeLayout.setVisibility(View.GONE);
        endHourEdit.setVisibility(View.GONE);
        startHourEdit.setVisibility(View.GONE);
        extraLayout.setVisibility(View.GONE);


        startHourEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        startHourEdit.setCursorVisible(false);
        startHourEdit.setFocusable(false);
        startHourEdit.setFocusableInTouchMode(false);

        endHourEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        endHourEdit.setCursorVisible(false);
        endHourEdit.setFocusable(false);
        endHourEdit.setFocusableInTouchMode(false);

        // Preset values check their radio. Anything else, including an empty setting, checks the
        // custom radio and puts the value on its label.
        if (scheduleSetting != "" && scheduleSetting.equals("10")) {
            hourSel.check(R.id.min10);
            customBtn.setText(getResources().getString(R.string.bt_custom));
        } else if (scheduleSetting != "" && scheduleSetting.equals("60")) {
            hourSel.check(R.id.min60);
            customBtn.setText(getResources().getString(R.string.bt_custom));
        } else if (scheduleSetting != "" && scheduleSetting.equals("360")) {
            hourSel.check(R.id.min360);
            customBtn.setText(getResources().getString(R.string.bt_custom));
        } else if (scheduleSetting != "" && scheduleSetting.equals("720")) {
            hourSel.check(R.id.min720);
            customBtn.setText(getResources().getString(R.string.bt_custom));
        } else if (scheduleSetting != "" && scheduleSetting.equals("1440")) {
            hourSel.check(R.id.min1440);
            customBtn.setText(getResources().getString(R.string.bt_custom));
        } else if (scheduleSetting != "" && scheduleSetting.equals("180")) {
            hourSel.check(R.id.min180);
            customBtn.setText(getResources().getString(R.string.bt_custom));
        } else {
            hourSel.check(R.id.customise);
            customBtn.setText(getResources().getString(R.string.bt_custom) + ":" + scheduleSetting + getResources().getString(R.string.unit_minute));
        }

        // As in the schedule dialog, presets replace the stored value at once, and the custom
        // radio waits for its input dialog.
        hourSel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i)
                {
                    case R.id.min10:
                        customBtn.setText(getResources().getString(R.string.bt_custom));
                        scheduleSetting = "10";
                        break;
                    case R.id.min60:
                        customBtn.setText(getResources().getString(R.string.bt_custom));
                        scheduleSetting = "60";
                        break;
                    case R.id.min360:
                        customBtn.setText(getResources().getString(R.string.bt_custom));
                        scheduleSetting = "360";
                        break;
                    case R.id.min720:
                        customBtn.setText(getResources().getString(R.string.bt_custom));
                        scheduleSetting = "720";
                        break;
                    case R.id.min1440:
                        customBtn.setText(getResources().getString(R.string.bt_custom));
                        scheduleSetting = "1440";
                        break;
                    case R.id.min180:
                        customBtn.setText(getResources().getString(R.string.bt_custom));
                        scheduleSetting = "180";
                        break;
                }
            }
        });

        customBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout inputLayout = new LinearLayout(DeviceTracking.this);
                inputLayout.setOrientation(LinearLayout.VERTICAL);
                final EditText editText = new EditText(DeviceTracking.this);
                editText.setFocusable(true);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setText(scheduleSetting);
                editText.setHint(getResources().getString(R.string.hint_inputint));
                editText.setTextSize(20);
                inputLayout.addView(editText);
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTracking.this);
                builder.setTitle(R.string.bt_custom)
                        .setView(inputLayout).setPositiveButton(getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (editText.getText().toString() != null && editText.getText().toString().length() > 0) {
                            int value;
                            try {
                                value = Integer.valueOf(editText.getText().toString());
                            } catch (NumberFormatException e) {
                                value = 0;
                            }
                            // The same rule as the schedule dialog: only 1 to 720 is stored, and
                            // any other input keeps the previous value and shows the hint.
                            if (value > 0 && value < 721) {
                                scheduleSetting = editText.getText().toString();
                                customBtn.setText(getResources().getString(R.string.bt_custom) + ":" + scheduleSetting + getResources().getString(R.string.unit_minute));
                            } else {
                                Toast.makeText(DeviceTracking.this, R.string.hint_inputint, 3000).show();
                            }
                        } else {
                            Toast.makeText(DeviceTracking.this, R.string.hint_inputint, 3000).show();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(workSetView)
                .setNegativeButton(getResources().getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    // Sends whatever scheduleSetting holds when OK is pressed, with request id 1
                    // so the reply shows the command result.
                    sendCommand("TNGWORK", scheduleSetting, 1);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

}
