/*
 * Replays a device's stored track on a map fragment. Once the map reports it has loaded, cached
 * JSON text from the settings singleton is parsed into StatusTable records, which are drawn as
 * per-record markers, a connecting path, or both, depending on the saved display mode. The
 * progress bar acts as the cursor: each progress change calls showRecord, which moves one shared
 * highlight marker, pans the map and builds its info text. Playback runs a background thread that
 * posts to a main-thread Handler, and that Handler advances the bar one step per tick. A dialog
 * built in code switches the display mode, saves the choice and redraws the overlays.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import model.StatusTable;

import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;

import app.device.AppSettings;
import app.device.IconResolver;

import app.map.GeoPoint;
import app.map.MapConfig;
import app.map.MapConstants;
import app.map.MapListeners;
import app.map.MapMarker;
import app.map.MapPath;
import app.map.MapStatus2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the marker click interface so that both the per-record markers and the single
 * highlight marker report taps to onMarkerClick.
 */
public class DeviceHistoryView extends Activity implements MapMarker.ItemClickListener {
    private MapConfig mapFragment = null;
    private SeekBar progressSeekBar;
    private SeekBar speedSeekBar;
    private CheckBox modeCheckBox;
    private CheckBox playCheckBox;
    /**
     * Filled by loadRecords. A record's index is also its progress bar position and the id of its
     * marker.
     */
    private List<StatusTable> records;
    private int deviceModel;
    private ImageView statusIcon;
    /**
     * Display mode: 1 draws markers only, 2 draws the track only, and any other value (0 from the
     * dialog) draws both. It is seeded from settings in loadRecords and changed by the dialog
     * buttons.
     */
    int playMode;
    Button modeOneButton;
    Button modeZeroButton;
    Button modeTwoButton;
    MapPath trackLine;
    /**
     * The one highlight marker that follows the progress bar. It is created lazily by showRecord
     * and named "marker" so that onMarkerClick can tell it apart from the "marker_i" record
     * markers.
     */
    MapMarker selectedMarker;
    /**
     * One-shot flag. When set, the next showRecord zooms to level 16 and opens the info window,
     * then clears the flag so later steps only pan.
     */
    boolean needsZoom = false;
    private Thread playbackThread = null;
    /**
     * Parallel to records: markers.get(i) sits at records.get(i). It is empty when the mode shows
     * the track only.
     */
    List<MapMarker> markers = new ArrayList<MapMarker>();
    /**
     * Created with the default constructor during activity setup, so it handles messages on the
     * main thread and can touch the seek bars. Each message advances the bar by one. At the end it
     * unchecks play, whose listener stops the thread. Messages that arrive after play is unchecked
     * are ignored.
     */
    private Handler playHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (playCheckBox.isChecked()) {
                    if (progressSeekBar.getProgress() < progressSeekBar.getMax()){
                        progressSeekBar.setProgress(progressSeekBar.getProgress() + 1);
                    } else {
                        playCheckBox.setChecked(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rebuilds records from the server response, draws the overlays for the saved mode, and jumps
     * to the first record. It runs from the map-loaded callback, so the map fragment is ready to
     * accept markers and paths.
     */
    private void loadRecords(String response) {
        try {
            JSONObject jsonResult = new JSONObject(response);
            records.clear();
            if (jsonResult.getInt("state") == 0) {
                JSONArray jsonRecords = jsonResult.getJSONArray("devices");
                int count = jsonRecords.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jsonRecord = jsonRecords.getJSONObject(i);
                    StatusTable record = new StatusTable();
                    // The JSON rows carry no device identity, so every record takes the currently
                    // selected device's id and name.
                    record.deviceId = AppSettings.getInstance(this).getSelectedDevice();
                    record.deviceName = AppSettings.getInstance(this).getSelectedDeviceName();
                    record.pointTime = jsonRecord.getString("pt");
                    if (jsonRecord.has("st")) {
                        record.statusText = jsonRecord.getString("st");
                    } else {
                        // A row without "st" gets a single space as its status text.
                        record.statusText = " ";
                    }
                    record.longitude = Double.parseDouble(jsonRecord.getString("lng"));
                    record.latitude = Double.parseDouble(jsonRecord.getString("lat"));
                    record.content = jsonRecord.getString("c");
                    record.speed = Double.parseDouble(jsonRecord.getString("s"));
                    // "stop" equal to 1 marks a stopped point. markerType 2 (stopped) or 1
                    // (moving) is later passed to IconResolver to pick the icon.
                    record.stopped = jsonRecord.getInt("stop") == 1;
                    record.locationType = jsonRecord.getInt("g");
                    record.stopMinutes = jsonRecord.getString("stm");
                    if (record.stopped) {
                        record.markerType = 2;
                    } else {
                        record.markerType = 1;
                    }
                    records.add(record);
                }
            }
            // A nonzero "state" also leaves records empty, so it too ends with the toast and
            // closes the screen.
            if (records.size() == 0) {
                Toast.makeText(this, R.string.message_no_records, 3000).show();
                DeviceHistoryView.this.finish();
            } else {
                // Mode 1 shows markers without a track, mode 2 shows the track without markers,
                // and any other mode draws both.
                playMode = AppSettings.getInstance(this).getIsLine();
                if (playMode == 1) {
                    addMarkers();
                    clearTrack();
                } else if (playMode == 2) {
                    clearMarkers();
                    drawTrack();
                } else {
                    drawTrack();
                    addMarkers();
                }
                needsZoom = true;
                progressSeekBar.setProgress(0);
                // The range 0..size-1 maps bar positions directly onto record indices. For
                // example, 10 records give positions 0 to 9.
                progressSeekBar.setMax(records.size() - 1);
                // When neither call changed the bar (already at 0 and already at this max), no
                // change event showed the first record and needsZoom is still set: show it here.
                if (needsZoom) {
                    showRecord(0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds one clickable marker per record. The marker id is the record index as a string, which
     * onMarkerClick parses back into a bar position.
     */
    private void addMarkers() {
        markers.clear();
        for (int i = 0; i < records.size(); i++) {
            MapMarker marker = new MapMarker();
            marker.setName("marker_" + i);
            marker.setId(String.valueOf(i));
            marker.setType(MapConstants.DEFAULT_ICON_TYPE);
            marker.setOnMarkerClickListener(this);
            marker.setPosition(MapConfig.createPoint(records.get(i).latitude, records.get(i).longitude));
            // The icon depends on both the device's configured icon and the record's markerType,
            // so stops and moving points look different.
            marker.setIcon(IconResolver.getIconResId(AppSettings.getInstance(this).getSelectedDeviceIcon(), records.get(i).markerType));
            mapFragment.addMarker(marker);
            markers.add(marker);
        }
    }
    /**
     * Moves the highlight marker to record i, sets its info text, and centres the map on it. An
     * index outside records is ignored, which also covers an empty list.
     */
    private void showRecord(int i) {
        if (records.size() == 0) return;
        if (i < 0 || i >= records.size()) return;
        GeoPoint point;
        point = MapConfig.createPoint(records.get(i).latitude, records.get(i).longitude);
        // Built once and then reused, so each step only updates its position, icon and title.
        if (selectedMarker == null) {
            selectedMarker = new MapMarker();
            selectedMarker.setName("marker");
            selectedMarker.setId("marker");
            selectedMarker.setType(MapConstants.DEFAULT_ICON_TYPE);
            selectedMarker.setOnMarkerClickListener(this);
        }
        selectedMarker.setPosition(point);
        selectedMarker.setIcon(IconResolver.getIconResId(AppSettings.getInstance(this).getSelectedDeviceIcon(), records.get(i).markerType));
        String locationText = "";
        // Maps the location source code to a label. Any value not listed here, for example 3,
        // leaves the label empty.
        switch (records.get(i).locationType) {
            case 0:
                locationText = "LBS";
                break;
            case 1:
                locationText = getResources().getString(R.string.label_gps);
                break;
            case 2:
                locationText = "WIFI";
                break;
            case 4:
                locationText = "北斗";
                break;
            case 5:
                locationText = "GLONASS";
                break;
        }
        String text = records.get(i).deviceName + " " + locationText + records.get(i).statusText +
                "\n" + getResources().getString(R.string.label_time) + ":" + records.get(i).pointTime;
        if (records.get(i).stopped) {
            // stopMinutes is a minute count split into days, hours and minutes. For example, 1565
            // gives 1 day (1440), then (1565-1440)/60 = 2 hours, then 125-120 = 5 minutes. Days
            // are shown only when above zero, and hours when either hours or days are above zero.
            int stopDays = Integer.parseInt(records.get(i).stopMinutes) / (24 * 60);
            int stopHours = (Integer.parseInt(records.get(i).stopMinutes) - stopDays * 24 * 60) / 60;
            int stopMinutes = Integer.parseInt(records.get(i).stopMinutes) -
                    stopDays * 24 * 60 - stopHours * 60;
            text += "\n" + getResources().getString(R.string.label_at_stop) + ":" + (stopDays > 0 ? stopDays + getResources().getString(R.string.label_day) : "") + (stopHours > 0 || stopDays > 0 ? stopHours + getResources().getString(R.string.label_hour) : "") + stopMinutes + getResources().getString(R.string.label_minutes);
        } else {
            // Moving points show their speed instead of a stop duration.
            text += "\n" + getResources().getString(R.string.label_speed) + ":" + records.get(i).speed + "Km/h";
        }
        selectedMarker.setTitle(text);
        MapStatus2 mapStatus = new MapStatus2();
        mapStatus.setTarget(point);
        // Only the first display after a load or a marker tap zooms in. Playback steps keep the
        // user's current zoom.
        if (needsZoom) {
            mapStatus.setZoom(16);
        }
        mapFragment.setMapStatus(mapStatus);
        // The highlight marker is passed to the map on every call, after its position and icon
        // have been updated.
        mapFragment.addMarker(selectedMarker);
        if (needsZoom) {
            mapFragment.showInfoWindow(selectedMarker);
        }
        needsZoom = false;
    }
    /**
     * Starts a thread that posts one tick per interval. The interval is 2^((100-p)*5/100) * 20 ms
     * for speed-bar progress p. For example, p=100 gives 20 ms, p=50 gives about 113 ms, and p=0
     * gives 640 ms.
     */
    private void startPlayback() {
        playbackThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    // The speed bar is read from this background thread. It is disabled while play
                    // is checked, so its value stays fixed during a run.
                    int progress = speedSeekBar.getProgress();
                    double t = (100 - progress) * 5;
                    t = t / 100.0f;
                    try {
                        t = Math.pow(2.0f, t) * 20;
                        playHandler.sendEmptyMessage(0);
                        Thread.sleep((long) t);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        playbackThread.start();
    }
    /**
     * Removes each record marker from the map as well as from the list. The highlight marker and
     * the track are not touched.
     */
    private void clearMarkers() {
        for (int i = 0; i < markers.size(); i++){
            mapFragment.removeMarker(markers.get(i));
        }
        markers.clear();
    }
    /**
     * Interrupting ends the playback loop at its next sleep. Clearing the reference lets the next
     * check of play start a fresh thread.
     */
    private void stopPlayback() {
        if (playbackThread != null) {
            playbackThread.interrupt();
        }
        playbackThread = null;
    }
    @Override
    public void onMarkerClick(MapMarker marker) {
        // The highlight marker only reopens its info window. A record marker moves the cursor to
        // its own record.
        if (marker.getName().equals("marker")) {
            mapFragment.showInfoWindow(marker);
        } else {
            needsZoom = true;
            // setProgress fires onProgressChanged, which calls showRecord with zoom. If the bar
            // already sits at that index, no change event fires and needsZoom stays set until the
            // next change.
            progressSeekBar.setProgress(Integer.parseInt(marker.getId()));
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 280 dp at density 2.0
     * gives 560 px.
     */
    public int dpToPx(float dp) {
        return (int) (dp * this.getResources().getDisplayMetrics().density + 0.5f);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Created before the map fragment is attached, so the list exists when the map-loaded
        // callback runs loadRecords.
        records = new LinkedList<StatusTable>();

        setContentView(R.layout.activity_devicehistory);

        // With login type 0, the model comes from the global device list entry whose id matches
        // the selected device. If no entry matches, deviceModel keeps its default of 0. An entry
        // that throws JSONException is skipped.
        if (AppSettings.getInstance(this).getLoginType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    if (AppSettings.getInstance(this).getSelectedDevice() == Application.getDeviceList().getJSONObject(i).getInt("id")) {
                        deviceModel = Application.getDeviceList().getJSONObject(i).getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            deviceModel = AppSettings.getInstance(this).getSelectedDeviceModel();
        }
        // Models 160 and 161 get a different heading label. Other models keep the layout's label.
        if (deviceModel == 160 || deviceModel == 161) {
            ((TextView)findViewById(R.id.viewHisLocationLabel)).setText(R.string.label_real_info);
        }
        this.findViewById(R.id.viewReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceHistoryView.this.finish();
            }
        });
        mapFragment = MapConfig.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.map, mapFragment);
        fragmentTransaction.commit();
        // The records come from a response cached in the settings singleton. It is read once on
        // map load and then cleared.
        mapFragment.setOnFMapLoadedListener(new MapListeners.MapLoadedListener() {
            @Override
            public void onMapLoaded() {
                loadRecords(AppSettings.getInstance(DeviceHistoryView.this).cachedValue);
                AppSettings.getInstance(DeviceHistoryView.this).cachedValue = null;
            }
        });
        playCheckBox = (CheckBox) findViewById(R.id.switchPlay);
        playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking play at the last record rewinds to the first. Both bars are disabled so
                // that user input cannot change position or speed while the thread drives the bar.
                if (playCheckBox.isChecked()) {
                    if (progressSeekBar.getProgress() >= progressSeekBar.getMax()) {
                        progressSeekBar.setProgress(0);
                    }
                    progressSeekBar.setEnabled(false);
                    speedSeekBar.setEnabled(false);
                    startPlayback();
                } else {
                    progressSeekBar.setEnabled(true);
                    speedSeekBar.setEnabled(true);
                    stopPlayback();
                }
            }
        });
        progressSeekBar = (SeekBar) findViewById(R.id.seekBar1);
        speedSeekBar = (SeekBar) findViewById(R.id.seekBar2);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showRecord(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Map types 1 and 5 each show their own badge image, and all other types hide it.
        statusIcon = (ImageView)findViewById(R.id.imageViewGPSNighState);
        if (AppSettings.getInstance(this).getMapType() == 1) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.img_rx);
        } else if (AppSettings.getInstance(this).getMapType() == 5) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.img_ds);
        } else {
            statusIcon.setVisibility(View.INVISIBLE);
        }
        this.findViewById(R.id.layout_normal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Zooms in one level. At the maximum level this button is disabled, and zoom-out
                // is re-enabled.
                mapFragment.setZoom(mapFragment.getMapStatus().getZoom() + 1);
                if (mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoomLevel()) {
                    DeviceHistoryView.this.findViewById(R.id.layout_normal).setEnabled(false);
                }
                DeviceHistoryView.this.findViewById(R.id.layout_simple).setEnabled(true);
            }
        });
        this.findViewById(R.id.layout_simple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the zoom-in button: at the minimum level this one is disabled, and
                // zoom-in is re-enabled.
                mapFragment.setZoom(mapFragment.getMapStatus().getZoom() - 1);
                if (mapFragment.getMapStatus().getZoom() <= mapFragment.getMinZoomLevel()) {
                    DeviceHistoryView.this.findViewById(R.id.layout_simple).setEnabled(false);
                }
                DeviceHistoryView.this.findViewById(R.id.layout_normal).setEnabled(true);
            }
        });
        CheckBox layerCheckBox = (CheckBox) findViewById(R.id.test);
        layerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mapFragment.getMapStatus();
                // Toggles the map between layers 1 and 2 on the current provider.
                if (mapFragment.getMapLayer() == 1) {
                    mapFragment.setMapType(mapFragment.getMapProvider(), 2);
                } else {
                    mapFragment.setMapType(mapFragment.getMapProvider(), 1);
                }
            }
        });
        modeCheckBox = (CheckBox) findViewById(R.id.switchMode);
        modeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Builds the display-mode dialog in code: a title row, three mode rows and a
                // cancel/OK button row stacked vertically.
                LinearLayout linearLayout = new LinearLayout(DeviceHistoryView.this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(0, 40, 0, 0);
                //Title Bar - Display Mode
                RelativeLayout titlePanel = new RelativeLayout(DeviceHistoryView.this);
                LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                panelParams.setMargins(5, 5, 0, 0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                layoutParams.setMargins(0, 0, 0, 0);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

                TextView titleLabel = new TextView(DeviceHistoryView.this);
                titleLabel.setText(R.string.label_show_mode);
                titleLabel.setTextSize(20);
                titlePanel.addView(titleLabel, layoutParams);
                linearLayout.addView(titlePanel, panelParams);
           //Content
                //Sequential Playback
                LinearLayout.LayoutParams rowOneParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                rowOneParams.setMargins(10, 10, 10, 10);
                RelativeLayout rowLayoutOne = new RelativeLayout(DeviceHistoryView.this);
                //jump
                LinearLayout.LayoutParams rowTwoParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                rowTwoParams.setMargins(10, 10, 10, 10);
                RelativeLayout rowLayoutTwo = new RelativeLayout(DeviceHistoryView.this);
                //only shows track
                LinearLayout.LayoutParams rowThreeParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                rowThreeParams.setMargins(10, 10, 10, 10);
                RelativeLayout rowLayoutThree = new RelativeLayout(DeviceHistoryView.this);
                linearLayout.addView(rowLayoutOne, rowOneParams);
                linearLayout.addView(rowLayoutTwo, rowTwoParams);
                linearLayout.addView(rowLayoutThree, rowThreeParams);

                RelativeLayout.LayoutParams modeOneParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 160);
                modeOneParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                modeOneParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                modeOneParams.setMargins(60, 0, 0, 0);

                RelativeLayout.LayoutParams modeZeroParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 160);
                modeZeroParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                modeZeroParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                modeZeroParams.setMargins(0, 0, 60, 0);
                modeOneButton = new Button(DeviceHistoryView.this);
                modeZeroButton = new Button(DeviceHistoryView.this);
                modeOneButton.setText(R.string.label_sequential);
                modeOneButton.setTextColor(Color.WHITE);
                modeZeroButton.setText(R.string.label_jump);
                modeZeroButton.setTextColor(Color.WHITE);

                RelativeLayout.LayoutParams modeTwoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160);
                modeTwoParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                modeTwoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                modeTwoParams.setMargins(0, 0, 60, 0);
                modeTwoButton = new Button(DeviceHistoryView.this);
                modeTwoButton.setText(R.string.label_map_lines);
                modeTwoButton.setTextColor(Color.WHITE);

                // The current playMode is marked by giving its button a different background from
                // the others.
                if (playMode == 1) {
                    modeZeroButton.setBackgroundResource(R.drawable.button_blue);
                    modeOneButton.setBackgroundResource(R.mipmap.dialog_auth_regbutton);
                    modeTwoButton.setBackgroundResource(R.drawable.button_blue);
                } else if (playMode == 0) {
                    modeZeroButton.setBackgroundResource(R.mipmap.dialog_auth_regbutton);
                    modeOneButton.setBackgroundResource(R.drawable.button_blue);
                    modeTwoButton.setBackgroundResource(R.drawable.button_blue);
                } else {
                    modeTwoButton.setBackgroundResource(R.mipmap.dialog_auth_regbutton);
                    modeZeroButton.setBackgroundResource(R.drawable.button_blue);
                    modeOneButton.setBackgroundResource(R.drawable.button_blue);
                }
                // The rows, from top to bottom, set modes 1, 0 and 2.
                rowLayoutOne.addView(modeOneButton, modeOneParams);
                rowLayoutTwo.addView(modeZeroButton, modeZeroParams);
                rowLayoutThree.addView(modeTwoButton, modeTwoParams);

                // + --------------------------- +
                // |  Cancel |OK |
                // + --------------------------- +
                //button layout
                LinearLayout.LayoutParams buttonPanelParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                buttonPanelParams.setMargins(0, 10, 0, 0);
                LinearLayout buttonPanel = new LinearLayout(DeviceHistoryView.this);
                linearLayout.addView(buttonPanel, buttonPanelParams);
                //Cancel button
                LinearLayout.LayoutParams leftButtonParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                leftButtonParams.setMargins(0, 0, 1, 0);
                leftButtonParams.weight = 1;
                //OK button
                LinearLayout.LayoutParams rightButtonParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rightButtonParams.setMargins(1, 0, 0, 0);
                rightButtonParams.weight = 1;
                Button cancelButton = new Button(DeviceHistoryView.this);
                Button okButton = new Button(DeviceHistoryView.this);
                cancelButton.setText(R.string.button_cancel);
                cancelButton.setTextColor(Color.WHITE);
                cancelButton.setBackgroundResource(R.drawable.dialog_btn_left);
                okButton.setBackgroundResource(R.drawable.dialog_btn_right);
                okButton.setText(R.string.button_ok);
                okButton.setTextColor(Color.WHITE);
                buttonPanel.addView(cancelButton, leftButtonParams);
                buttonPanel.addView(okButton, rightButtonParams);

                AlertDialog dialog = (new AlertDialog.Builder(
                        DeviceHistoryView.this)).create();
                // Width, background and content are set on the dialog's window after show().
                dialog.show();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams windowParams = dialog.getWindow()
                        .getAttributes();
                windowParams.width = dpToPx(280);
                window.setAttributes(windowParams);
                window.setBackgroundDrawableResource(R.drawable.dialog_bg);
                window.setContentView(linearLayout);

                // Each mode button updates playMode and the highlight backgrounds immediately.
                // Only OK saves the mode and redraws the map.
                modeOneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playMode = 1;
                        modeZeroButton.setBackgroundResource(R.drawable.button_blue);
                        modeOneButton.setBackgroundResource(R.mipmap.dialog_auth_regbutton);
                        modeTwoButton.setBackgroundResource(R.drawable.button_blue);
                    }
                });
                modeTwoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playMode = 2;
                        modeZeroButton.setBackgroundResource(R.drawable.button_blue);
                        modeTwoButton.setBackgroundResource(R.mipmap.dialog_auth_regbutton);
                        modeOneButton.setBackgroundResource(R.drawable.button_blue);
                    }
                });
                modeZeroButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playMode = 0;
                        modeOneButton.setBackgroundResource(R.drawable.button_blue);
                        modeZeroButton.setBackgroundResource(R.mipmap.dialog_auth_regbutton);
                        modeTwoButton.setBackgroundResource(R.drawable.button_blue);
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the mode, then removes the existing markers and track before
                        // redrawing, so the map ends with only the overlays for the new mode.
                        AppSettings.getInstance(DeviceHistoryView.this).setIsLine(playMode);
                        if (playMode == 1) {
                            // no lines
                            clearMarkers();
                            clearTrack();
                            addMarkers();
                            dialog.dismiss();
                        } else if (playMode == 2) {
                            clearMarkers();
                            // shows track
                            clearTrack();
                            drawTrack();
                            dialog.dismiss();
                        } else {
                            clearMarkers();
                            clearTrack();
                            drawTrack();
                            addMarkers();
                            dialog.dismiss();
                        }
                        // After the overlays are redrawn, the highlight marker's info window is
                        // hidden and reopened.
                        if (selectedMarker != null) {
                            mapFragment.hideInfoWindow();
                            mapFragment.showInfoWindow(selectedMarker);
                        }
                    }
                });
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Unchecking play runs its listener, which calls stopPlayback. The map fragment is then
        // paused with the activity.
        playCheckBox.setChecked(false);
        if (playbackThread != null) {
            playbackThread.interrupt();
        }
        mapFragment.onPause();
        super.onPause();
    }
    @Override
    protected void onResume() {
        // Forwards the resume to the map fragment before the activity resumes.
        mapFragment.onResume();
        super.onResume();
    }
    /**
     * Replaces the track with a path through the record positions. If there are fewer than two
     * records, or fewer than two distinct consecutive points, the old path is removed and no new
     * one is added.
     */
    public void drawTrack() {
        if (trackLine != null) {
            mapFragment.removePath(trackLine);
        }
        if (records.size() < 2) {
            return;
        }
        trackLine = new MapPath();
        trackLine.setColor(Color.rgb(0, 255, 51));
        trackLine.setWidth(5);
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        for (int i = 0; i < records.size(); i++) {
            GeoPoint point = MapConfig.createPoint(records.get(i).latitude, records.get(i).longitude);
            // Skips a point whose E6 coordinates equal the previous kept point. For example, A, A,
            // B becomes A, B, and A, A, A becomes just A, which then fails the two-point check
            // below.
            if (points.size() <= 0 || points.get(points.size() - 1).getLatE6() != point.getLatE6() || points.get(points.size() - 1).getLonE6() != point.getLonE6()) {
                points.add(point);
            }
        }
        if (points.size() < 2) {
            return;
        }
        trackLine.setPoints(points);
        mapFragment.addPath(trackLine);
    }
    /**
     * Removes the current path from the map but keeps the reference. drawTrack replaces that
     * reference when it draws a new path.
     */
    public void clearTrack() {
        if (trackLine != null) {
            mapFragment.removePath(trackLine);
        }
    }
}
