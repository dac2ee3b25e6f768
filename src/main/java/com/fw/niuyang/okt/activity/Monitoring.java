/*
 * Shows the user's tracked devices on a map and in a horizontal list, polls the server for their
 * state about once per second-driven countdown, and lets the user pick a device, follow it or
 * their own position, and send it a reporting-interval command. A background thread ticks
 * timerHandler; when the countdown reaches zero, loadDevices asks for fresh data. The reply is
 * parsed in onResponse into devices, and refreshHandler then redraws only the markers whose state
 * changed. Selection from a marker, a list item or the next button all go through selectDevice,
 * which stores the choice in AppSettings and requests an address. onResponse picks its branch from
 * retCode, whose values 0, 10 and 101 match the numbers the requests here are built with; any
 * other value is handled as an address reply.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.StatusTable;

import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.service.Alert;

import device.ApiRequest;
import app.device.AppSettings;
import app.device.DeviceSettingsDialog;
import app.device.IconResolver;

import app.map.GeoPoint;
import app.map.MapConfig;
import app.map.MapConstants;
import app.map.MapListeners;
import app.map.MapMarker;
import app.map.MapPath;
import app.map.MapStatus2;

import geo.DistanceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All server replies arrive through onResponse and marker taps through onMarkerClick. The timer
 * thread only posts messages to timerHandler and touches no other field, so map and list updates
 * happen in the handlers and listeners.
 */
public class Monitoring extends Activity implements ApiRequest.ResponseListener, MapMarker.ItemClickListener {
   /**
    * End hour of the reporting window as six digits, hour followed by "0000", for example
    * "200000". It is filled from the device's saved setting or when the work-mode dialog is
    * confirmed.
    */
   String endTime;
   String startHourText;
   String endHourText;
   /**
    * Tracks the time-window radio in the work-mode dialog. The OK button reads it to decide
    * whether the command carries real start and end times or "000000,000000".
    */
   Boolean timeWindowEnabled = Boolean.FALSE;
   /**
    * True between onResume and onPause. The location listener moves the camera only while this is
    * set, though it still updates myLocation and the line.
    */
   private boolean activityVisible;
   private TextView countdownText;
   /**
    * The latest device list from the server, cleared and refilled on each successful poll. It
    * backs the list adapter and refreshHandler, and its order is what selectedIndex counts
    * through.
    */
   private List<StatusTable> devices;
   DeviceListAdapter adapter;
   // last device state drawn on the map, keyed by device id
   private HashMap<Integer, StatusTable> shownDevices;
   /**
    * One marker per device id, created the first time a device is drawn and then reused, so a
    * moving device keeps the same marker.
    */
   private HashMap<Integer, MapMarker> markers;
   private TextView addressText;
   private LinearLayout addressLayout;
   private ImageView mapLogo;
   /**
    * The phone's position, set only by the location listener after it filters out zero fixes; it
    * stays null until the first usable fix.
    */
   private GeoPoint myLocation;
   /**
    * Map position of the selected device. It feeds the connecting line, follow mode 2 and the
    * camera moves after a selection.
    */
   private GeoPoint selectedPoint;
   private MapMarker selectedMarker;
   /**
    * For most models it holds "interval-start,end", for example "60-080000,200000"; for model 971
    * it holds only the interval in minutes. It is loaded from the GetDeviceSetInfo reply and
    * rewritten by the dialogs.
    */
   String settingValue = "";
   /**
    * The line between the selected device and the phone; null whenever no line is drawn.
    */
   MapPath linePath;
   /**
    * Reporting interval in minutes, as text, used only by the work-mode dialog to build
    * settingValue.
    */
   String intervalValue;
   String startTime;
   private MapConfig mapView = null;
   /**
    * Set in onCreate and cleared at the end of the first refreshHandler pass, so only the first
    * data load centres or zooms the camera.
    */
   boolean firstLoad = false;
   /**
    * Lets only the first visible location fix run showAll in follow mode 0.
    */
   boolean firstLocation = false;
   /**
    * Seconds between polls; countdown is reset to this after each load.
    */
   private int refreshInterval = 15;
   private int countdown = 15;
   private Thread timerThread = null;
   /**
    * Index into devices used by the next button; -1 means no position, so the next press starts at
    * 0.
    */
   private int selectedIndex = -1;
   // 0 = show all, 1 = follow own location, 2 = follow selected device
   private int followMode = 2;
   /**
    * Each message is one tick of the countdown. With countdown at 1, a tick takes it to 0, calls
    * loadDevices, resets it to refreshInterval (15) and shows 15. The timer thread sends one tick
    * per second, and onResume and the refresh button send an extra tick after setting countdown to
    * 1 to force an immediate load.
    */
   private Handler timerHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         try {
            super.handleMessage(msg);
            Monitoring.this.countdown--;
            if(Monitoring.this.countdown <= 0) {
               Monitoring.this.loadDevices();
               Monitoring.this.countdown = Monitoring.this.refreshInterval;
            }

            // The label string holds the placeholder "#n", which is replaced by the seconds left
            // before the next poll.
            Monitoring.this.countdownText.setText(Monitoring.this.getResources().getString(R.string.lb_refresh).replace("#n", String.valueOf(Monitoring.this.countdown)));
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   };
   /**
    * Only the first poll and polls forced by the refresh button show progress; loadDevices clears
    * this so the regular polls run silently.
    */
   private boolean showProgress = true;
   /**
    * Lets loadAddress show the loading text once; the refresh button sets it again.
    */
   private boolean showAddressLoading = true;
   // redraws the markers of devices whose state changed since the last refresh
   private Handler refreshHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         try {
            super.handleMessage(msg);

            // Walks the freshly parsed list; devices that vanished from the reply keep their
            // markers and shownDevices entries.
            for(int i = 0; i < Monitoring.this.devices.size(); ++i) {
               int deviceId = Monitoring.this.devices.get(i).id;
               // A device is redrawn when it has no entry in shownDevices or when any of status,
               // course, lat or lng fails the != check against that entry. Devices that pass are
               // skipped, so their marker text and position stay as they are.
               if(!Monitoring.this.shownDevices.containsKey(deviceId) || Monitoring.this.shownDevices.get(deviceId).status != Monitoring.this.devices.get(i).status || Monitoring.this.shownDevices.get(deviceId).course != Monitoring.this.devices.get(i).course || Monitoring.this.shownDevices.get(deviceId).lat != Monitoring.this.devices.get(i).lat || Monitoring.this.shownDevices.get(deviceId).lng != Monitoring.this.devices.get(i).lng) {
                  GeoPoint point = MapConfig.createPoint(Monitoring.this.devices.get(i).lat, Monitoring.this.devices.get(i).lng);
                  MapMarker marker = Monitoring.this.markers.get(deviceId);
                  // A new marker gets the device id as its id string, which onMarkerClick and
                  // selectDevice parse back into the key for markers and shownDevices.
                  if(marker == null) {
                     marker = new MapMarker();
                     marker.setId(String.valueOf(deviceId));
                     marker.setType(MapConstants.MARKER_STYLE);
                     marker.setOnMarkerClickListener(Monitoring.this);
                     marker.setLabel(Monitoring.this.devices.get(i).name);
                     marker.setTitleVisible(true);
                     Monitoring.this.markers.put(deviceId, marker);
                  }

                  marker.setPosition(point);
                  // The icon depends on both the device's icon number and its status, so a status
                  // change alone swaps the image.
                  marker.setIcon(IconResolver.getIconResId(Monitoring.this.devices.get(i).icon, Monitoring.this.devices.get(i).status));
                  String statusText = "";
                  // Status codes 0 to 4 each select a label from the string resources followed by
                  // the device's extra status text on a new line. Any other code leaves statusText
                  // empty.
                  switch(Monitoring.this.devices.get(i).status) {
                  case 0:
                     statusText = Monitoring.this.getResources().getString(R.string.s_offline) + "\n" + Monitoring.this.devices.get(i).statusText;
                     break;
                  case 1:
                     statusText = Monitoring.this.getResources().getString(R.string.s_rest) + "\n" + Monitoring.this.devices.get(i).statusText;
                     break;
                  case 2:
                     statusText = Monitoring.this.getResources().getString(R.string.s_alarm) + "\n" + Monitoring.this.devices.get(i).statusText;
                     break;
                  case 3:
                     statusText = Monitoring.this.getResources().getString(R.string.s_moving) + "\n" + Monitoring.this.devices.get(i).statusText;
                     break;
                  case 4:
                     statusText = Monitoring.this.getResources().getString(R.string.s_gps) + "\n" + Monitoring.this.devices.get(i).statusText;
                  }

                  String locationText = "";
                  // Location types 0, 1, 2, 4 and 5 map to a label; any other value, 3 included,
                  // leaves locationText empty.
                  switch(Monitoring.this.devices.get(i).locationType) {
                  case 0:
                     locationText = "LBS";
                     break;
                  case 1:
                     locationText = Monitoring.this.getResources().getString(R.string.mapway_baidu);
                     break;
                  case 2:
                     locationText = "WIFI";
                     break;
                  case 4:
                     locationText = "北斗";
                     break;
                  case 5:
                     locationText = "GLONASS";
                  }

                  // Marker title: name, location type and status on the first lines, then the
                  // position time.
                  String text = Monitoring.this.devices.get(i).name + " " + locationText + " " + statusText + "\n" + Monitoring.this.getResources().getString(R.string.item_postime) + ":" + Monitoring.this.devices.get(i).positionTime;
                  // A stopped device with a stop length in stm shows how long it has stood still
                  // instead of its speed. stm is parsed as a whole number of minutes.
                  if(Monitoring.this.devices.get(i).stopped && Monitoring.this.devices.get(i).stopMinutes != null && Monitoring.this.devices.get(i).stopMinutes.length() > 0) {
                     int days = Integer.parseInt(Monitoring.this.devices.get(i).stopMinutes) / 1440;
                     int total = Integer.parseInt(Monitoring.this.devices.get(i).stopMinutes);
                     // Worked example with stm "1505": days = 1505 / 1440 = 1, hours = (1505 -
                     // 1440) / 60 = 1, minutes = 1505 - 1440 - 60 = 5, giving 1 day, 1 hour, 5
                     // minutes. Hours are dropped only when both days and hours are zero, and
                     // minutes always appear.
                     int hours = (total - days * 24 * 60) / 60;
                     int minutes = Integer.parseInt(Monitoring.this.devices.get(i).stopMinutes) - days * 24 * 60 - hours * 60;
                     text = text + "\n" + Monitoring.this.getResources().getString(R.string.item_stopTime) + ":" + (days > 0?days + Monitoring.this.getResources().getString(R.string.unit_day):"") + (hours <= 0 && days <= 0?"":hours + Monitoring.this.getResources().getString(R.string.unit_hour)) + minutes + Monitoring.this.getResources().getString(R.string.unit_minute);
                  } else {
                     // Moving or stop-less devices show speed, in Km/h, instead.
                     text = text + "\n" + Monitoring.this.getResources().getString(R.string.item_speed) + ":" + Monitoring.this.devices.get(i).speed + "Km/h";
                  }

                  marker.setTitle(text);
                  // Only a redrawn device can become the selection here, and it is matched against
                  // the id stored in AppSettings. On the first pass this picks up a selection
                  // saved before the activity opened.
                  if(AppSettings.getInstance(Monitoring.this).getSelectedDevice() == Monitoring.this.devices.get(i).id) {
                     Monitoring.this.selectedPoint = point;
                     Monitoring.this.selectedMarker = marker;
                  }

                  // The marker is added again on each change; shownDevices then keeps the new
                  // StatusTable object as the baseline for the next comparison.
                  Monitoring.this.mapView.addMarker(marker);
                  Monitoring.this.shownDevices.put(Monitoring.this.devices.get(i).id, Monitoring.this.devices.get(i));
               }
            }

            // Everything below needs a selected marker; before one exists, the line, popup and
            // first-load camera move are all skipped.
            if(Monitoring.this.selectedMarker != null) {
               Monitoring.this.updateLine();
               // popupVisible is toggled by taps on the info window, so a closed popup stays
               // closed across refreshes.
               if(Monitoring.this.popupVisible) {
                  Monitoring.this.mapView.showInfoWindow(Monitoring.this.selectedMarker);
               }

               // The camera is moved here only on the first load: to the selected device at zoom
               // 16 in follow mode 2, or over all points in follow mode 0. Later following is done
               // by the map status listener.
               if(Monitoring.this.followMode == 2 && Monitoring.this.selectedPoint != null) {
                  if(Monitoring.this.firstLoad) {
                     MapStatus2 status = new MapStatus2();
                     status.setZoom(16.0F);
                     status.setTarget(Monitoring.this.selectedPoint);
                     Monitoring.this.mapView.setMapStatus(status);
                  }
               } else if(Monitoring.this.followMode == 0 && Monitoring.this.firstLoad) {
                  Monitoring.this.showAll();
               }
            }

            // Cleared even when nothing was redrawn, so later polls never re-zoom the map.
            Monitoring.this.firstLoad = false;
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   };
   /**
    * Whether the selected marker's info window should be shown; selectDevice sets it and a popup
    * tap toggles it.
    */
   boolean popupVisible = true;

   /**
    * Sends a command to the device stored as selected in AppSettings, with that device's model.
    * The reply comes back with retCode 101 and is turned into a toast in onResponse.
    */
   private void sendCommand(String commandType, String value) {
      ApiRequest request = new ApiRequest(this, 101, false, "SendCommandByAPP");
      HashMap<String, Object> params = new HashMap<>();
      params.put("SN", "");
      params.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
      params.put("CommandType", commandType);
      params.put("Model", AppSettings.getInstance(this).getSelectedDeviceModel());
      params.put("Paramter", value);
      request.setResponseListener(this);
      request.execute(params);
   }

   /**
    * Fits the camera to every marker plus the phone position. With two or more points it fits them
    * all. With a single point it centres only if that point is the phone's own position, which can
    * only happen when there are no markers. With none it does nothing.
    */
   private void showAll() {
      List<GeoPoint> points = new LinkedList<>();
      for(Map.Entry<Integer, MapMarker> entry : this.markers.entrySet()) {
         points.add(entry.getValue().getPosition());
      }

      if(this.myLocation != null) {
         points.add(this.myLocation);
      }

      if(points.size() > 1) {
         this.mapView.fitPoints(points);
      } else if(this.myLocation != null) {
         MapStatus2 status = new MapStatus2();
         status.setTarget(this.myLocation);
         this.mapView.setMapStatus(status);
      }

   }

   /**
    * Does nothing unless the address panel is visible (View.VISIBLE). The loading text
    * appears only on the first lookup after showAddressLoading is set. The reply is shown by the
    * last branch of onResponse.
    */
   private void loadAddress(int model, double lat, double lng) {
      if(this.addressLayout.getVisibility() == View.VISIBLE) {
         if(this.showAddressLoading) {
            this.addressText.setText(AppSettings.getInstance(this).getSelectedDeviceName() + ":" + this.getResources().getString(R.string.lb_updateing));
         }

         // The request is built with id 1, which onResponse does not test for, so its reply falls
         // into the final address branch.
         ApiRequest request = new ApiRequest(this, 1, false, "GetAddressByLatlng");
         HashMap<String, Object> params = new HashMap<>();
         params.put("Lat", String.valueOf(lat));
         params.put("Lng", String.valueOf(lng));
         params.put("MapType", MapConfig.getMapType());
         params.put("Language", Locale.getDefault().toString());
         request.setResponseListener(this);
         request.execute(params);
         // Cleared after the first lookup, so later lookups leave the current address on screen
         // until the reply replaces it.
         this.showAddressLoading = false;
      }

   }

   /**
    * Requests the state of all devices for the logged-in user, in the user's time zone, map type
    * and language. The reply is parsed in the retCode 0 branch of onResponse.
    */
   private void loadDevices() {
      ApiRequest request = new ApiRequest(this, 0, this.showProgress, "GetMonitorByUserID", true);
      HashMap<String, Object> params = new HashMap<>();
      params.put("UserID", AppSettings.getInstance(this).getUserId());
      params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
      params.put("MapType", MapConfig.getMapType());
      params.put("Language", Locale.getDefault().toString());
      request.setResponseListener(this);
      request.execute(params);
      this.showProgress = false;
   }

   /**
    * Work-mode dialog for every model except 971. It is prefilled by parsing settingValue as
    * "interval-start,end", and OK writes the new value back in the same form and sends it as
    * WTWDZNDWMS. For example, "60-080000,200000" checks the 60-minute radio, enables the window
    * and shows hours "08" and "20".
    */
   private void showWorkModeDialog() {
      LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.schedule_view, null, false);
      RadioGroup intervalGroup = (RadioGroup)layout.findViewById(R.id.modeType);
      RadioButton button10 = (RadioButton)layout.findViewById(R.id.min10);
      final RadioButton customButton = (RadioButton)layout.findViewById(R.id.customise);
      RadioButton button60 = (RadioButton)layout.findViewById(R.id.min60);
      RadioButton button360 = (RadioButton)layout.findViewById(R.id.min360);
      RadioButton button720 = (RadioButton)layout.findViewById(R.id.min720);
      RadioButton button1440 = (RadioButton)layout.findViewById(R.id.min1440);
      RadioButton button180 = (RadioButton)layout.findViewById(R.id.min180);
      RadioGroup timeGroup = (RadioGroup)layout.findViewById(R.id.scheduleType);
      RadioButton timeOnButton = (RadioButton)layout.findViewById(R.id.active);
      RadioButton timeOffButton = (RadioButton)layout.findViewById(R.id.inactive);
      final LinearLayout timeLayout = (LinearLayout)layout.findViewById(R.id.timeSlot);
      final EditText endEdit = (EditText)layout.findViewById(R.id.endhour);
      final EditText startEdit = (EditText)layout.findViewById(R.id.starthour);
      // The fields take the phone input class and are not focusable, so a tap opens the hour
      // picker instead of the keyboard.
      startEdit.setInputType(InputType.TYPE_CLASS_PHONE);
      startEdit.setCursorVisible(false);
      startEdit.setFocusable(false);
      startEdit.setFocusableInTouchMode(false);
      endEdit.setInputType(InputType.TYPE_CLASS_PHONE);
      endEdit.setCursorVisible(false);
      endEdit.setFocusable(false);
      endEdit.setFocusableInTouchMode(false);
      // Without a dash nothing is preselected, and intervalValue keeps whatever it held before.
      if(this.settingValue.contains("-")) {
         // The limit of 2 keeps everything after the first dash in parts[1], which holds
         // "start,end".
         String[] parts = this.settingValue.split("-", 2);
         this.intervalValue = parts[0];
         if(this.intervalValue != "" && this.intervalValue.equals("10")) {
            intervalGroup.check(R.id.min10);
            customButton.setText(this.getResources().getString(R.string.bt_custom));
         } else if(this.intervalValue != "" && this.intervalValue.equals("60")) {
            intervalGroup.check(R.id.min60);
            customButton.setText(this.getResources().getString(R.string.bt_custom));
         } else if(this.intervalValue != "" && this.intervalValue.equals("360")) {
            intervalGroup.check(R.id.min360);
            customButton.setText(this.getResources().getString(R.string.bt_custom));
         } else if(this.intervalValue != "" && this.intervalValue.equals("720")) {
            intervalGroup.check(R.id.min720);
            customButton.setText(this.getResources().getString(R.string.bt_custom));
         } else if(this.intervalValue != "" && this.intervalValue.equals("1440")) {
            intervalGroup.check(R.id.min1440);
            customButton.setText(this.getResources().getString(R.string.bt_custom));
         } else if(this.intervalValue != "" && this.intervalValue.equals("180")) {
            intervalGroup.check(R.id.min180);
            customButton.setText(this.getResources().getString(R.string.bt_custom));
         } else {
            intervalGroup.check(R.id.customise);
            customButton.setText(this.getResources().getString(R.string.bt_custom) + ":" + this.intervalValue + this.getResources().getString(R.string.unit_minute));
         }

         // An empty window or "000000,000000" both mean the time window is off, and its fields are
         // hidden but still take up space.
         if(parts[1] == "" || parts[1].length() <= 0 || parts[1].equals("000000,000000")) {
            timeGroup.check(R.id.inactive);
            this.timeWindowEnabled = Boolean.FALSE;
            timeLayout.setVisibility(View.INVISIBLE);
         }

         if(parts[1] != "" && parts[1].length() > 0 && !parts[1].equals("000000,000000")) {
            timeGroup.check(R.id.active);
            this.timeWindowEnabled = Boolean.TRUE;
            timeLayout.setVisibility(View.VISIBLE);
            // The hour fields start at "06" and "20" and are overwritten by the first two
            // characters of each given time, so "080000,200000" shows "08" and "20".
            String[] times = parts[1].split(",");
            startEdit.setText("06");
            endEdit.setText("20");
            if(times.length > 0) {
               this.startTime = times[0];
               startEdit.setText(this.startTime.substring(0, 2));
            }

            if(times.length > 1) {
               this.endTime = times[1];
               endEdit.setText(this.endTime.substring(0, 2));
            }
         }
      }

      // Attached after the preselection above, so the initial check does not overwrite
      // intervalValue. The custom radio has no case here; its value comes only from the input
      // dialog below.
      intervalGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch(checkedId) {
            case R.id.min10:
               customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom));
               Monitoring.this.intervalValue = "10";
               break;
            case R.id.min60:
               customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom));
               Monitoring.this.intervalValue = "60";
               break;
            case R.id.min360:
               customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom));
               Monitoring.this.intervalValue = "360";
               break;
            case R.id.min720:
               customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom));
               Monitoring.this.intervalValue = "720";
               break;
            case R.id.min1440:
               customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom));
               Monitoring.this.intervalValue = "1440";
               break;
            case R.id.min180:
               customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom));
               Monitoring.this.intervalValue = "180";
            }

         }
      });
      // Opens a numeric input, prefilled with the current interval, for a custom number of
      // minutes.
      customButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            LinearLayout inputLayout = new LinearLayout(Monitoring.this);
            inputLayout.setOrientation(LinearLayout.VERTICAL);
            final EditText input = new EditText(Monitoring.this);
            input.setFocusable(true);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(Monitoring.this.intervalValue);
            input.setHint(Monitoring.this.getResources().getString(R.string.hint_inputint));
            input.setTextSize(20.0F);
            inputLayout.addView(input);
            AlertDialog.Builder inputBuilder = new AlertDialog.Builder(Monitoring.this);
            inputBuilder.setTitle(R.string.bt_custom).setView(inputLayout).setPositiveButton(Monitoring.this.getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int i) {
                  // Empty input is rejected with the same hint toast as an out-of-range number.
                  if(input.getText().toString() != null && input.getText().toString().length() > 0) {
                     int value;
                     try {
                        value = Integer.valueOf(input.getText().toString());
                     } catch (NumberFormatException e) {
                        value = 0;
                     }
                     // A custom interval must be 1..720 minutes. Otherwise, including a number too
                     // large for an int, a toast is shown and the value is kept.
                     if(value > 0 && value < 721) {
                        Monitoring.this.intervalValue = input.getText().toString();
                        customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom) + ":" + Monitoring.this.intervalValue + Monitoring.this.getResources().getString(R.string.unit_minute));
                     } else {
                        Toast.makeText(Monitoring.this, R.string.hint_inputint, 3000).show();
                     }
                  } else {
                     Toast.makeText(Monitoring.this, R.string.hint_inputint, 3000).show();
                  }

               }
            });
            AlertDialog inputDialog = inputBuilder.create();
            inputDialog.show();
            inputDialog.setCanceledOnTouchOutside(false);
         }
      });
      // Tapping an hour field hands that field to its picker, which is what fills it in, since the
      // fields cannot be typed into.
      startEdit.setOnClickListener(new MonitoringStartHourPicker(this, startEdit));
      endEdit.setOnClickListener(new MonitoringEndHourPicker(this, endEdit));
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setView(layout).setNegativeButton(this.getResources().getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
         }
      }).setPositiveButton(this.getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            // With the window on, each hour gets "0000" appended; hours "08" and "20" with
            // interval "60" give "60-080000,200000". Equal hours only show a toast and nothing is
            // sent. With the window off, the times are sent as "000000,000000".
            if(Monitoring.this.timeWindowEnabled) {
               if(!startEdit.getText().toString().equals(endEdit.getText().toString())) {
                  Monitoring.this.startTime = startEdit.getText().toString() + "0000";
                  Monitoring.this.endTime = endEdit.getText().toString() + "0000";
                  Monitoring.this.settingValue = Monitoring.this.intervalValue + "-" + Monitoring.this.startTime + "," + Monitoring.this.endTime;
                  Monitoring.this.sendCommand("WTWDZNDWMS", Monitoring.this.settingValue);
               } else {
                  Toast.makeText(Monitoring.this, R.string.error_time_same, 3000).show();
               }
            } else {
               Monitoring.this.settingValue = Monitoring.this.intervalValue + "-000000,000000";
               Monitoring.this.sendCommand("WTWDZNDWMS", Monitoring.this.settingValue);
            }

         }
      });
      builder.create().show();
      // Like the interval listener, this is attached after the radio was preset from settingValue,
      // so the preset does not run it; later taps show or hide the hour fields.
      timeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch(checkedId) {
            case R.id.inactive:
               Monitoring.this.timeWindowEnabled = Boolean.FALSE;
               timeLayout.setVisibility(View.INVISIBLE);
               break;
            case R.id.active:
               Monitoring.this.timeWindowEnabled = Boolean.TRUE;
               timeLayout.setVisibility(View.VISIBLE);
            }

         }
      });
   }

   /**
    * Interval-only variant for model 971. It reuses the same layout with the mode and time
    * controls hidden (View.GONE). OK sends settingValue unchanged as TNGWORK.
    */
   private void showIntervalDialog() {
      LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.schedule_view, null, false);
      RadioGroup intervalGroup = (RadioGroup)layout.findViewById(R.id.modeType);
      RadioButton button10 = (RadioButton)layout.findViewById(R.id.min10);
      final RadioButton customButton = (RadioButton)layout.findViewById(R.id.customise);
      RadioButton button60 = (RadioButton)layout.findViewById(R.id.min60);
      RadioButton button360 = (RadioButton)layout.findViewById(R.id.min360);
      RadioButton button720 = (RadioButton)layout.findViewById(R.id.min720);
      RadioButton button1440 = (RadioButton)layout.findViewById(R.id.min1440);
      RadioButton button180 = (RadioButton)layout.findViewById(R.id.min180);
      LinearLayout modeLayout = (LinearLayout)layout.findViewById(R.id.sw);
      RadioGroup timeGroup = (RadioGroup)layout.findViewById(R.id.scheduleType);
      RadioButton timeOnButton = (RadioButton)layout.findViewById(R.id.active);
      RadioButton timeOffButton = (RadioButton)layout.findViewById(R.id.inactive);
      LinearLayout timeLayout = (LinearLayout)layout.findViewById(R.id.timeSlot);
      EditText endEdit = (EditText)layout.findViewById(R.id.endhour);
      EditText startEdit = (EditText)layout.findViewById(R.id.starthour);
      // Only the interval choices stay visible; the mode block and every time-window control are
      // hidden with GONE so they take no space.
      modeLayout.setVisibility(View.GONE);
      timeGroup.setVisibility(View.GONE);
      timeOffButton.setVisibility(View.GONE);
      timeLayout.setVisibility(View.GONE);
      endEdit.setVisibility(View.GONE);
      startEdit.setVisibility(View.GONE);
      modeLayout.setVisibility(View.GONE);
      startEdit.setInputType(InputType.TYPE_CLASS_PHONE);
      startEdit.setCursorVisible(false);
      startEdit.setFocusable(false);
      startEdit.setFocusableInTouchMode(false);
      endEdit.setInputType(InputType.TYPE_CLASS_PHONE);
      endEdit.setCursorVisible(false);
      endEdit.setFocusable(false);
      endEdit.setFocusableInTouchMode(false);
      // For model 971, settingValue is the bare interval in minutes, so it is compared directly
      // with the presets. Any other value, including an empty one, checks the custom radio.
      if(this.settingValue != "" && this.settingValue.equals("10")) {
         intervalGroup.check(R.id.min10);
         customButton.setText(this.getResources().getString(R.string.bt_custom));
      } else if(this.settingValue != "" && this.settingValue.equals("60")) {
         intervalGroup.check(R.id.min60);
         customButton.setText(this.getResources().getString(R.string.bt_custom));
      } else if(this.settingValue != "" && this.settingValue.equals("360")) {
         intervalGroup.check(R.id.min360);
         customButton.setText(this.getResources().getString(R.string.bt_custom));
      } else if(this.settingValue != "" && this.settingValue.equals("720")) {
         intervalGroup.check(R.id.min720);
         customButton.setText(this.getResources().getString(R.string.bt_custom));
      } else if(this.settingValue != "" && this.settingValue.equals("1440")) {
         intervalGroup.check(R.id.min1440);
         customButton.setText(this.getResources().getString(R.string.bt_custom));
      } else if(this.settingValue != "" && this.settingValue.equals("180")) {
         intervalGroup.check(R.id.min180);
         customButton.setText(this.getResources().getString(R.string.bt_custom));
      } else {
         intervalGroup.check(R.id.customise);
         customButton.setText(this.getResources().getString(R.string.bt_custom) + ":" + this.settingValue + this.getResources().getString(R.string.unit_minute));
      }

      // Choices write settingValue immediately, so a cancelled dialog still leaves the new value
      // in the field.
      intervalGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch(checkedId) {
            case R.id.min10:
               customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom));
               Monitoring.this.settingValue = "10";
               break;
            case R.id.min60:
               customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom));
               Monitoring.this.settingValue = "60";
               break;
            case R.id.min360:
               customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom));
               Monitoring.this.settingValue = "360";
               break;
            case R.id.min720:
               customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom));
               Monitoring.this.settingValue = "720";
               break;
            case R.id.min1440:
               customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom));
               Monitoring.this.settingValue = "1440";
               break;
            case R.id.min180:
               customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom));
               Monitoring.this.settingValue = "180";
            }

         }
      });
      customButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            LinearLayout inputLayout = new LinearLayout(Monitoring.this);
            inputLayout.setOrientation(LinearLayout.VERTICAL);
            final EditText input = new EditText(Monitoring.this);
            input.setFocusable(true);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(Monitoring.this.settingValue);
            input.setHint(Monitoring.this.getResources().getString(R.string.hint_inputint));
            input.setTextSize(20.0F);
            inputLayout.addView(input);
            AlertDialog.Builder inputBuilder = new AlertDialog.Builder(Monitoring.this);
            inputBuilder.setTitle(R.string.bt_custom).setView(inputLayout).setPositiveButton(Monitoring.this.getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int i) {
                  if(input.getText().toString() != null && input.getText().toString().length() > 0) {
                     int value;
                     try {
                        value = Integer.valueOf(input.getText().toString());
                     } catch (NumberFormatException e) {
                        value = 0;
                     }
                     // The same 1 to 720 minute range applies to the custom interval here.
                     if(value > 0 && value < 721) {
                        Monitoring.this.settingValue = input.getText().toString();
                        customButton.setText(Monitoring.this.getResources().getString(R.string.bt_custom) + ":" + Monitoring.this.settingValue + Monitoring.this.getResources().getString(R.string.unit_minute));
                     } else {
                        Toast.makeText(Monitoring.this, R.string.hint_inputint, 3000).show();
                     }
                  } else {
                     Toast.makeText(Monitoring.this, R.string.hint_inputint, 3000).show();
                  }

               }
            });
            AlertDialog inputDialog = inputBuilder.create();
            inputDialog.show();
            inputDialog.setCanceledOnTouchOutside(false);
         }
      });
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setView(layout).setNegativeButton(this.getResources().getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
         }
      }).setPositiveButton(this.getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            // Sends whatever settingValue holds at this moment, whether it came from a preset, a
            // custom entry or the loaded setting.
            Monitoring.this.sendCommand("TNGWORK", Monitoring.this.settingValue);
         }
      });
      builder.create().show();
   }

   /**
    * Confirming stops the Alert service first, then kills the process instead of only finishing
    * the activity.
    */
   protected void showExitDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.exit_confirm);
      builder.setTitle(R.string.tips);
      builder.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            Intent intent = new Intent();
            intent.setClass(Monitoring.this, Alert.class);
            Monitoring.this.stopService(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
         }
      });
      builder.setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
         }
      });
      builder.create().show();
   }

   // draws a line between the selected device and the phone's location
   public void updateLine() {
      // A line needs both the selected device and the phone position. If either is missing, any
      // existing line is removed and dropped, and it is created again when both are known.
      if(this.selectedPoint != null && this.myLocation != null) {
         if(this.linePath == null) {
            this.linePath = new MapPath();
            // Colour and width are set once; later updates only replace the two points and add the
            // same path object again.
            this.linePath.setColor(Color.rgb(0, 255, 51));
            this.linePath.setWidth(5);
         }

         List<GeoPoint> points = new ArrayList<>();
         points.add(this.selectedPoint);
         points.add(this.myLocation);
         this.linePath.setPoints(points);
         this.mapView.addPath(this.linePath);
      } else if(this.linePath != null) {
         this.mapView.removePath(this.linePath);
         this.linePath = null;
      }

   }

   /**
    * Makes a device the current selection, but only if it already has a marker; otherwise nothing
    * changes. It opens the info window, shows the empty address panel and, when the device is in
    * shownDevices, saves its id, icon, name and model to AppSettings and requests its address.
    */
   public void selectDevice(int deviceId) {
      MapMarker marker = this.markers.get(deviceId);
      boolean found = true;
      this.popupVisible = true;
      if(marker != null) {
         this.selectedMarker = marker;
         this.selectedPoint = marker.getPosition();
         this.updateLine();
         this.mapView.showInfoWindow(this.selectedMarker);
         this.addressText.setText("");
         this.addressLayout.setVisibility(View.VISIBLE);
         // If the marker has no device entry, the method returns after showing the popup, leaving
         // AppSettings unchanged and loading no address.
         StatusTable device = this.shownDevices.get(Integer.parseInt(marker.getId()));
         if(device == null) {
            return;
         }

         AppSettings.getInstance(this).setSelectedDevice(device.id);
         AppSettings.getInstance(this).setSelectedDeviceIcon(device.icon);
         AppSettings.getInstance(this).setSelectedDeviceName(device.name);
         AppSettings.getInstance(this).setSelectedDeviceModel(device.model);
         // Searches the application's device list for the selected id and copies its sendCommand
         // string into AppSettings. An entry that fails to parse is skipped, and the search goes
         // on with the next one.
         int index = 0;

         while(true) {
            if(index >= Application.getDeviceList().length()) {
               found = false;
               break;
            }

            try {
               JSONObject item = Application.getDeviceList().getJSONObject(index);
               if(AppSettings.getInstance(this).getSelectedDevice() == item.getInt("id")) {
                  AppSettings.getInstance(this).setCommand(item.getString("sendCommand"));
                  break;
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }

            ++index;
         }

         // When no entry matches, the fixed string "0-0-0-0-0" is stored instead.
         if(!found) {
            AppSettings.getInstance(this).setCommand("0-0-0-0-0");
         }

         this.loadAddress(device.model, device.lat, device.lng);
      }

   }

   /**
    * A marker tap resets selectedIndex to -1, so the next button starts again from the first
    * device. It also switches to following the device and centres on the marker.
    */
   @Override
   public void onMarkerClick(MapMarker marker) {
      this.selectedIndex = -1;
      this.followMode = 2;
      this.selectDevice(Integer.parseInt(marker.getId()));
      MapStatus2 status = new MapStatus2();
      status.setTarget(marker.getPosition());
      this.mapView.setMapStatus(status);
   }

   /**
    * Handles every reply: 0 is the device list, 10 the device settings, 101 the result of a
    * command, and anything else the address lookup.
    */
   @Override
   public void onResponse(String id, int retCode, String responseString) {
      if(retCode == 0) {
         try {
            JSONObject json = new JSONObject(responseString);
            // The old list is cleared before parsing. If a field is missing, the JSONException
            // stops the loop, leaving a partial list, and neither the adapter nor refreshHandler
            // is notified.
            this.devices.clear();
            JSONArray array = json.getJSONArray("devices");
            int length = array.length();

            for(int i = 0; i < length; ++i) {
               JSONObject item = array.getJSONObject(i);
               StatusTable device = new StatusTable();
               device.id = item.getInt("id");
               device.name = item.getString("name");
               device.positionTime = item.getString("positionTime");
               device.lng = Double.parseDouble(item.getString("lng"));
               device.lat = Double.parseDouble(item.getString("lat"));
               device.course = item.getString("course");
               device.speed = Double.parseDouble(item.getString("speed"));
               device.locationType = item.getInt("isGPS");
               device.icon = item.getInt("icon");
               if(item.has("sn")) {
                  item.getString("sn");
               }

               // isStop 1 marks the device as stopped; stm holds the stop length in minutes.
               device.stopped = item.getInt("isStop") == 1;
               device.stopMinutes = item.getString("stm");
               device.model = item.getInt("model");
               // Devices without a battery field show "0".
               if(item.has("battery")) {
                  device.battery = item.getString("battery");
               } else {
                  device.battery = "0";
               }

               device.statusText = "";
               // The status may carry extra text after a dash: "3-abc" gives status 3 and
               // statusText "abc", while "3-" gives status 3 and leaves the text empty. Without a
               // dash the field is read as a plain int.
               if(item.getString("status").indexOf("-") >= 0) {
                  String[] parts = item.getString("status").split("-");
                  device.status = Integer.parseInt(parts[0]);
                  if(parts.length > 1) {
                     device.statusText = parts[1];
                  }
               } else {
                  device.status = item.getInt("status");
               }

               this.devices.add(device);
            }

            // The list redraws first; the marker update runs later, when refreshHandler processes
            // the queued message.
            this.adapter.notifyDataSetChanged();
            this.refreshHandler.sendEmptyMessage(0);
         } catch (JSONException e) {
            e.printStackTrace();
         }
      } else if(retCode == 10) {
         try {
            JSONObject json = new JSONObject(responseString);
            // Only state 0 opens a dialog. Model 971 reads its TNGWORK value and gets the
            // interval-only dialog, and every other model reads WTWDZNDWMS and gets the work-mode
            // dialog. When the key is missing, the previous settingValue is used.
            if(json.getInt("state") == 0) {
               if(AppSettings.getInstance(this).getSelectedDeviceModel() == 971) {
                  if(json.has("TNGWORK")) {
                     this.settingValue = json.getString("TNGWORK");
                  }

                  this.showIntervalDialog();
               } else {
                  if(json.has("WTWDZNDWMS")) {
                     this.settingValue = json.getString("WTWDZNDWMS");
                  }

                  this.showWorkModeDialog();
               }
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      } else if(retCode == 101) {
         // The command reply: negative codes are errors, anything else means it was sent.
         if(responseString.equals("-1")) {
            Toast.makeText(this, R.string.param_error, 3000).show();
         } else if(responseString.equals("-2")) {
            Toast.makeText(this, R.string.username_password_error, 3000).show();
         } else if(responseString.equals("-3")) {
            Toast.makeText(this, R.string.result_fail, 3000).show();
         } else if(responseString.equals("-4")) {
            Toast.makeText(this, R.string.result_blocked, 3000).show();
         } else if(responseString.equals("-5")) {
            Toast.makeText(this, R.string.result_offline, 3000).show();
         } else {
            Toast.makeText(this, R.string.command_sent, 3000).show();
         }
      } else if(responseString.length() > 0) {
         this.addressText.setVisibility(View.VISIBLE);
         this.addressText.setText(AppSettings.getInstance(this).getSelectedDeviceName() + ":" + responseString);
      } else {
         this.addressText.setVisibility(View.GONE);
      }

   }

   /**
    * Sets up the window, the map fragment, all button and map listeners, and the device strip,
    * then applies the saved device selection. Polling does not start here; it starts in onResume.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // FEATURE_NO_TITLE has to be requested before setContentView.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Both flags start true so the first data load and the first location fix may move the
      // camera.
      this.firstLocation = true;
      this.firstLoad = true;
      this.devices = new LinkedList<>();
      this.shownDevices = new HashMap<>();
      this.markers = new HashMap<>();
      this.setContentView(R.layout.activity_monitoring);
      this.findViewById(R.id.cmd_back).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Monitoring.this.finish();
         }
      });
      // Setting countdown to 1 and sending a tick makes the handler reach zero at once, so a poll
      // with progress runs right away. The next address lookup shows its loading text again.
      this.findViewById(R.id.cmd_refresh).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Monitoring.this.showProgress = true;
            Monitoring.this.showAddressLoading = true;
            Monitoring.this.countdown = 1;
            Monitoring.this.timerHandler.sendEmptyMessage(0);
         }
      });
      this.countdownText = (TextView)this.findViewById(R.id.refresh_countdown);
      this.addressLayout = (LinearLayout)this.findViewById(R.id.address_layout);
      // The address panel stays hidden until a device is selected; loadAddress does nothing while
      // it is hidden.
      this.addressLayout.setVisibility(View.GONE);
      this.addressText = (TextView)this.findViewById(R.id.device_address);
      this.addressText.setText("");
      this.mapLogo = (ImageView)this.findViewById(R.id.chinese_map_icon);
      // Map types 1 and 5 each show their own logo image; for any other type the logo is hidden.
      if(AppSettings.getInstance(this).getMapType() == 1) {
         this.mapLogo.setVisibility(View.VISIBLE);
         this.mapLogo.setImageResource(R.drawable.google_logo_left);
      } else if(AppSettings.getInstance(this).getMapType() == 5) {
         this.mapLogo.setVisibility(View.VISIBLE);
         this.mapLogo.setImageResource(R.drawable.img_ds);
      } else {
         // INVISIBLE rather than GONE, so the logo keeps its space in the layout.
         this.mapLogo.setVisibility(View.INVISIBLE);
      }

      // The map fragment replaces the placeholder view R.id.map; the listeners below are attached
      // to this instance.
      this.mapView = MapConfig.newInstance();
      FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
      transaction.replace(R.id.map, this.mapView);
      transaction.commit();
      this.mapView.setMyLocationEnabled(true);
      this.mapView.setButtonVisible(true);
      // Keeps the camera on the followed point. After any camera change, it recentres when the
      // centre drifts more than 0.00001 degrees in latitude or longitude from the target. For
      // example, a drift of 0.00002 in latitude snaps back. Follow mode 0 has no target and never
      // snaps.
      this.mapView.setOnFMapStatusChangedListener(new MapListeners.MapStatusListener() {
         @Override
         public void onMapStatusChanged(MapStatus2 status) {
            GeoPoint target = null;
            if(Monitoring.this.followMode == 1) {
               target = Monitoring.this.myLocation;
            } else if(Monitoring.this.followMode == 2) {
               target = Monitoring.this.selectedPoint;
            }

            if(target != null && (Math.abs(target.getLatitude() - status.getTarget().getLatitude()) > 1.0E-5D || Math.abs(target.getLongitude() - status.getTarget().getLongitude()) > 1.0E-5D)) {
               MapStatus2 newStatus = new MapStatus2();
               newStatus.setTarget(target);
               Monitoring.this.mapView.setMapStatus(newStatus);
            }

         }
      });
      this.mapView.setOnFMyLocationListener(new MapListeners.MyLocationListener() {
         @Override
         public void onMyLocationChanged(GeoPoint location) {
            // Rejects null fixes, the exact point (0, 0), and any point whose latitude and
            // longitude both lie strictly between -0.00000001 and 0.00000001.
            if(location != null && (location.getLatitude() != 0.0D || location.getLongitude() != 0.0D) && (!(location.getLatitude() < 1.0E-8D) || !(location.getLongitude() < 1.0E-8D) || !(location.getLatitude() > -1.0E-8D) || !(location.getLongitude() > -1.0E-8D))) {
               Monitoring.this.myLocation = location;
               // The camera moves only while the activity is visible. In mode 0, only the first
               // visible fix runs showAll; in mode 1, every fix recentres on the phone.
               if(Monitoring.this.activityVisible) {
                  if(Monitoring.this.followMode == 0 && Monitoring.this.firstLocation) {
                     Monitoring.this.showAll();
                  } else if(Monitoring.this.followMode == 1) {
                     MapStatus2 status = new MapStatus2();
                     status.setTarget(Monitoring.this.myLocation);
                     Monitoring.this.mapView.setMapStatus(status);
                  }

                  Monitoring.this.firstLocation = false;
               }

               // Runs on every accepted fix, even in the background, so the line always ends at
               // the latest position.
               Monitoring.this.updateLine();
            }

         }
      });
      // A tap on the info window flips popupVisible, which decides whether the next refresh
      // reopens it, and also clears the list position and hides the address panel.
      this.mapView.setOnPopClickListener(new MapListeners.PopClickListener() {
         @Override
         public void onPopClick(MapMarker marker) {
            if(Monitoring.this.popupVisible) {
               Monitoring.this.popupVisible = false;
            } else {
               Monitoring.this.popupVisible = true;
            }

            Monitoring.this.selectedIndex = -1;
            Monitoring.this.addressLayout.setVisibility(View.GONE);
         }
      });
      // The map's button asks the server for the selected device's saved settings; the reply,
      // retCode 10, opens the matching settings dialog.
      this.mapView.setOnButtonListener(new MapListeners.ButtonListener() {
         @Override
         public void onButtonClick(View v) {
            ApiRequest request = new ApiRequest(Monitoring.this, 10, false, "GetDeviceSetInfo");
            HashMap<String, Object> params = new HashMap<>();
            params.put("DeviceID", AppSettings.getInstance(Monitoring.this).getSelectedDevice());
            request.setResponseListener(Monitoring.this);
            request.execute(params);
         }
      });
      // Each press zooms one level; reaching the maximum disables this button, and any zoom in
      // re-enables zoom out.
      this.findViewById(R.id.zoomin).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Monitoring.this.mapView.setZoom(Monitoring.this.mapView.getMapStatus().getZoom() + 1.0F);
            if(Monitoring.this.mapView.getMapStatus().getZoom() >= Monitoring.this.mapView.getMaxZoomLevel()) {
               Monitoring.this.findViewById(R.id.zoomin).setEnabled(false);
            }

            Monitoring.this.findViewById(R.id.zoomout).setEnabled(true);
         }
      });
      this.findViewById(R.id.zoomout).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Mirror of zoom in: one level down, disabling itself at the minimum and re-enabling
            // zoom in.
            Monitoring.this.mapView.setZoom(Monitoring.this.mapView.getMapStatus().getZoom() - 1.0F);
            if(Monitoring.this.mapView.getMapStatus().getZoom() <= Monitoring.this.mapView.getMinZoomLevel()) {
               Monitoring.this.findViewById(R.id.zoomout).setEnabled(false);
            }

            Monitoring.this.findViewById(R.id.zoomin).setEnabled(true);
         }
      });
      ((CheckBox)this.findViewById(R.id.afMapModeButton)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Monitoring.this.mapView.getMapStatus();
            // The checkbox state is ignored; each change toggles the layer between 1 and 2 on the
            // current map provider.
            if(Monitoring.this.mapView.getMapLayer() == 1) {
               Monitoring.this.mapView.setMapType(Monitoring.this.mapView.getMapProvider(), 2);
            } else {
               Monitoring.this.mapView.setMapType(Monitoring.this.mapView.getMapProvider(), 1);
            }

         }
      });
      // Pressing once, with a known position, starts following the phone. Pressing again, or
      // pressing before the first fix, switches to mode 0, which follows nothing.
      this.findViewById(R.id.cmd_gotoMine).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Monitoring.this.selectedIndex = -1;
            Monitoring.this.mapView.hideInfoWindow();
            if(Monitoring.this.myLocation != null && Monitoring.this.followMode != 1) {
               Monitoring.this.followMode = 1;
               MapStatus2 status = new MapStatus2();
               status.setTarget(Monitoring.this.myLocation);
               Monitoring.this.mapView.setMapStatus(status);
            } else {
               Monitoring.this.followMode = 0;
            }

         }
      });
      // Cycles through devices in list order and wraps to the first. With three devices, -1
      // becomes 0, then 1, then 2, then 0 again.
      this.findViewById(R.id.cmd_next).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if(Monitoring.this.devices.size() > 0) {
               ++Monitoring.this.selectedIndex;
               if(Monitoring.this.selectedIndex < 0) {
                  Monitoring.this.selectedIndex = 0;
               } else if(Monitoring.this.selectedIndex > Monitoring.this.devices.size() - 1) {
                  Monitoring.this.selectedIndex = 0;
               }

               Monitoring.this.selectDevice(Monitoring.this.devices.get(Monitoring.this.selectedIndex).id);
               // The model is stored again from the list entry, so it is set even when
               // selectDevice found no marker for this id.
               AppSettings.getInstance(Monitoring.this).setSelectedDeviceModel(Monitoring.this.devices.get(Monitoring.this.selectedIndex).model);
               // Centres on the selection but leaves followMode unchanged.
               if(Monitoring.this.selectedPoint != null) {
                  MapStatus2 status = new MapStatus2();
                  status.setTarget(Monitoring.this.selectedPoint);
                  Monitoring.this.mapView.setMapStatus(status);
               }
            }

         }
      });
      // The devices are shown as a horizontal strip below the map, backed directly by the devices
      // list.
      RecyclerView deviceList = (RecyclerView)this.findViewById(R.id.device_strip);
      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
      deviceList.setLayoutManager(layoutManager);
      deviceList.setAdapter(this.adapter = new DeviceListAdapter());
      // markers is still empty here, so this call has no effect; the saved selection is picked up
      // by refreshHandler once the first data arrives.
      this.selectDevice(AppSettings.getInstance(this).getSelectedDevice());
      new DeviceSettingsDialog(this, AppSettings.getInstance(this).getSelectedDeviceModel(), true, false);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Checking the repeat count means holding the key opens only one dialog.
      // Returning true consumes every key.
      if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
         this.showExitDialog();
      }

      return true;
   }

   /**
    * Interrupting the timer thread wakes it from sleep with InterruptedException, which ends its
    * loop, so polling stops while the activity is hidden.
    */
   @Override
   protected void onPause() {
      this.activityVisible = false;
      if(this.timerThread != null) {
         this.timerThread.interrupt();
      }

      this.mapView.onPause();
      super.onPause();
   }

   /**
    * Starting with countdown at 1 and an immediate tick makes the first poll happen at once. Each
    * resume starts a fresh timer thread that sends one tick per second until onPause interrupts
    * it.
    */
   @Override
   protected void onResume() {
      this.activityVisible = true;
      this.countdown = 1;
      this.timerHandler.sendEmptyMessage(0);
      this.timerThread = new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               while(true) {
                  Monitoring.this.timerHandler.sendEmptyMessage(0);
                  Thread.sleep(1000L);
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      });
      this.timerThread.start();
      this.mapView.onResume();
      super.onResume();
   }

   /**
    * Holds the name, battery and distance text views of one item in the device strip.
    */
   class DeviceViewHolder extends RecyclerView.ViewHolder {
      TextView nameText;
      TextView batteryText;
      TextView distanceText;

      public DeviceViewHolder(@NonNull View view) {
         super(view);
         this.nameText = (TextView)view.findViewById(R.id.tvItemName);
         this.batteryText = (TextView)view.findViewById(R.id.tvItemBattery);
         this.distanceText = (TextView)view.findViewById(R.id.tvItemDistance);
      }
   }

   class DeviceListAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
      /**
       * Binds a device's name, battery text and its distance from the phone. The distance is shown
       * only when the phone position is known and neither of its coordinates is exactly 0 or -1.
       */
      @Override
      public void onBindViewHolder(@NonNull DeviceViewHolder deviceViewHolder, int i) {
         deviceViewHolder.nameText.setText(Monitoring.this.devices.get(i).name);
         deviceViewHolder.batteryText.setText(Monitoring.this.devices.get(i).battery);
         if(Monitoring.this.myLocation != null && Monitoring.this.myLocation.getLatitude() != 0.0D && Monitoring.this.myLocation.getLongitude() != 0.0D && Monitoring.this.myLocation.getLatitude() != -1.0D && Monitoring.this.myLocation.getLongitude() != -1.0D) {
            double distance = DistanceUtil.getDistance(Monitoring.this.devices.get(i).lat, Monitoring.this.devices.get(i).lng, Monitoring.this.myLocation.getLatitude(), Monitoring.this.myLocation.getLongitude());
            // Under 1000 m, the distance is cut to whole metres, so 850.9 shows "850m". From 1000
            // m on, it is shown in km with two decimals, so 1534.6 shows "1.53km".
            if(distance < 1000.0D) {
               deviceViewHolder.distanceText.setText((int)distance + "m");
            } else {
               deviceViewHolder.distanceText.setText(String.format("%.2f", Double.valueOf(distance / 1000.0D)) + "km");
            }
         } else {
            // Without a usable phone position, a fixed placeholder message replaces the distance.
            deviceViewHolder.distanceText.setText("手机未定位");
         }

      }

      /**
       * Each item's click listener reads the holder's adapter position at click time, so the right
       * device is picked even after the list has been re-bound.
       */
      @Override
      @NonNull
      public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
         View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.monitoring_item, parent, false);
         final DeviceViewHolder holder = new DeviceViewHolder(itemView);
         itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               int position = holder.getAdapterPosition();
               Monitoring.this.selectedIndex = position;
               Monitoring.this.selectDevice(Monitoring.this.devices.get(position).id);
               if(Monitoring.this.selectedPoint != null) {
                  // Follow mode 2 and the camera move apply only when the selection produced a
                  // position; otherwise the current mode stays.
                  Monitoring.this.followMode = 2;
                  MapStatus2 status = new MapStatus2();
                  status.setTarget(Monitoring.this.selectedPoint);
                  Monitoring.this.mapView.setMapStatus(status);
               }

            }
         });
         return holder;
      }

      /**
       * The strip always has as many items as the last parsed reply has devices.
       */
      @Override
      public int getItemCount() {
         return Monitoring.this.devices.size();
      }
   }
}
