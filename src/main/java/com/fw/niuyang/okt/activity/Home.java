/*
 * Shows a home screen for the selected tracking device: a grid of menu buttons inside a
 * ViewFlipper, a status line and a warning bar. On each resume, refreshMenu rebuilds the grid if
 * the selected device or map type changed, and a new background thread posts to pollHandler every
 * 15 s so that a status request is sent on the main thread. Every ApiRequest built here names this
 * activity as listener, and onResponse dispatches each reply by the type number given to the
 * request: 0 status, 1 command reply, 2 command-answer query, 3 help URL, 6 device detail. A
 * type-1 reply starts a command wait that spans several handlers, a 50 s Timer and the shared
 * fields commandId, retryCount, timer and progressDialog. onPause interrupts the polling thread.
 */
package com.fw.niuyang.okt.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import model.MenuItem;
import model.StatusTable;

import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.service.Alert;

import app.device.AppSettings;
import device.ApiRequest;
import app.device.ConfigLoader;
import app.device.DeviceSettingsDialog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ApiRequest.ResponseListener so that every request made here reports back through
 * onResponse, and GestureDetector.OnGestureListener so that horizontal flings seen by onTouchEvent
 * page the ViewFlipper.
 */
@TargetApi(Build.VERSION_CODES.O)
public class Home extends Activity implements ApiRequest.ResponseListener, GestureDetector.OnGestureListener {

    /**
     * Holds menuView as its page after refreshMenu runs, and onFling moves between its pages.
     */
    private ViewFlipper viewFlipper;
    /**
     * Created empty in onCreate and refilled by refreshMenu. Its order is the grid order, filled
     * left to right and then top to bottom, and its size is padded to a multiple of three.
     */
    private List<MenuItem> menuItems;
    private GestureDetector gestureDetector;
    TextView statusText;
    LinearLayout warnLayout;
    LinearLayout menuView;
    TextView warnText;
    /**
     * A new thread is started on every resume and interrupted on every pause, so at most one poll
     * loop is meant to run while the screen is visible.
     */
    private Thread pollThread = null;
    /**
     * mapType and deviceId hold the values the grid was last built for. Both start at 0, so the
     * first refreshMenu builds the grid unless the selected device and the map type are both 0.
     */
    int mapType;
    /**
     * model is read from the device list or from settings in refreshMenu and passed to
     * DeviceSettingsDialog.
     */
    private int deviceId, model;

    /**
     * The 50 s command watchdog. It is replaced on each new command reply, cancelled when a result
     * or error arrives, and set to null by its own task when it fires.
     */
    Timer timer;
    /**
     * Stored as the service URL when a device-detail reply (type 6) arrives, just before Setting
     * is opened.
     */
    String websiteUrl = "www.vendor.example/02.html";

    /**
     * Counts the type-2 queries sent for the current command. It is set to 1 when the first query
     * goes out and never passes 3.
     */
    private int retryCount;
    /**
     * Parsed from a type-1 reply and sent as CommandID in every type-2 query for that command.
     */
    private int commandId;

    /**
     * Non-null only while the "modifying" dialog is open. dismissHandler clears it, and the
     * watchdog checks it to decide whether the command is still unanswered.
     */
    private Dialog progressDialog = null;

    /**
     * Passed to requestPermissions in checkPermissions.
     */
    private int permissionRequestCode = 1;

    /**
     * Created as the activity is constructed on the main thread, so it runs there even when
     * pollThread sends the message. The message content is ignored, and each message sends one
     * status request.
     */
    private Handler pollHandler = new Handler() {

        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // Type 0 routes the reply to the status branch of onResponse.
                ApiRequest r = new ApiRequest(Home.this, 0, null,
                        "GetDeviceStatus");
                HashMap<String, Object> args = new HashMap<>();
                args.put("DeviceID", AppSettings.getInstance(Home.this)
                        .getSelectedDevice());
                args.put("TimeZones", AppSettings.getInstance(Home.this)
                        .getTimeZone());
                args.put("FilterWarn", AppSettings.getInstance(Home.this)
                        .getAlarmSet());
                // Sends the language code of the current locale so that status text can come back
                // in that language.
                args.put("Language", getResources().getConfiguration().locale
                        .getLanguage());

                r.setResponseListener(Home.this);
                r.execute(args);
            } catch (Exception ex) {
                // A failed request build is only logged. The poll loop keeps running and tries
                // again on its next 15 s tick.
                ex.printStackTrace();
            }
        };
    };

    /**
     * Appends one entry. The call order in refreshMenu decides where each item appears in the
     * grid.
     */
    private void addMenuItem(int imageId, int stringId, View.OnClickListener onClick) {
        MenuItem menu = new MenuItem();
        menu.iconResId = imageId;
        menu.titleResId = stringId;
        menu.onClickListener = onClick;
        menuItems.add(menu);
    }

    /**
     * Type 3. onResponse opens Web with the returned URL, or does nothing when the URL is empty.
     */
    private void requestDeviceUrl() {
        ApiRequest r = new ApiRequest(this, 3, false, "GetDeviceURL");
        HashMap<String, Object> args = new HashMap<>();
        args.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
        r.setResponseListener(this);
        r.execute(args);
    }

    /**
     * Type 6, shown with a loading text. Its reply stores the serial number and websiteUrl, then
     * opens Setting.
     */
    private void requestDeviceDetail() {
        ApiRequest r = new ApiRequest(this, 6, (String) getResources().getText(R.string.loading_data), "GetDeviceDetail");
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
        args.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
        r.setResponseListener(this);
        r.execute(args);

    }

    /**
     * Ends a command wait. what 1 means the device answered and gives the success toast; any other
     * value gives the failure toast. Both paths close the progress dialog and cancel the watchdog,
     * so the watchdog cannot add a second failure toast later.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                dismissHandler.sendEmptyMessage(0);
                if (msg.what == 1) {
                    Toast.makeText(Home.this, R.string.toast_modify_success, 3000).show();
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                } else {
                    Toast.makeText(Home.this, R.string.toast_modify_failed, 3000).show();
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Each message sends one type-2 query for the current commandId. onResponse sends the first
     * message at once and later ones with a 5 s delay.
     */
    private Handler responseHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // Type 2 queries whether the device has answered commandId. The reply is handled
                // in onResponse.
                ApiRequest r = new ApiRequest(Home.this, 2, false, "GetResponse");
                HashMap<String, Object> args = new HashMap<>();
                args.put("CommandID", commandId);
                args.put("TimeZones", AppSettings.getInstance(Home.this).getTimeZone());
                r.setResponseListener(Home.this);
                r.executePolling(args);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Opens a new "modifying" dialog and stores it in progressDialog, which marks the command as
     * pending for the watchdog.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                progressDialog = createProgressDialog(Home.this,
                        getResources().getString(R.string.modifying));
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * A second message finds progressDialog null and does nothing. This lets the result handler,
     * the watchdog and the error branches each send it without checking one another.
     */
    private Handler dismissHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Inflates the progress layout, starts the rotation animation on its image and sets the tip
     * text. It returns the dialog without showing it. Because the dialog can't be cancelled, the
     * back key won't close it, and only dismissHandler does.
     */
    private static Dialog createProgressDialog(Context context, String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_process_dialog_progressbar,
                null);
        LinearLayout layout = (LinearLayout) v
                .findViewById(R.id.dialog_progress_panel);
        ImageView spinner = (ImageView) v.findViewById(R.id.progressBar);
        TextView tipTextView = (TextView) v.findViewById(R.id.tv_process_tips);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.dialog_progress_rotate);

        spinner.startAnimation(animation);
        tipTextView.setText(message);

        Dialog loadingDialog = new Dialog(context, R.style.loadingDialogTheme);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        return loadingDialog;
    }

    /**
     * Converts dip to pixels with round-half-up for positive values. At density 2.75, 10 dip gives
     * 27.5 + 0.5 = 28 px. For negative input the cast truncates toward zero: at density 2.0, -35
     * dip gives -70 + 0.5 = -69.5, which becomes -69.
     */
    public static int dipToPx(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Looks up a mipmap resource with this name in the app's own package. getIdentifier returns 0
     * when no such resource exists.
     */
    private int getIconResId(String iconName, int menuType) {

        ApplicationInfo info = getApplicationInfo();
        return this.getResources().getIdentifier(iconName, "mipmap",
                info.packageName);
    }

    /**
     * The grid is rebuilt only when the selected device or map type differs from the cached
     * values. The DeviceSettingsDialog construction and the permission check at the end still run
     * on every call.
     */
    private void refreshMenu() {
        if (this.deviceId != AppSettings.getInstance(this).getSelectedDevice()
                || this.mapType != AppSettings.getInstance(this)
                .getMapType()) {
            this.deviceId = AppSettings.getInstance(this).getSelectedDevice();
            this.mapType = AppSettings.getInstance(this).getMapType();
            this.statusText.setText(AppSettings.getInstance(this)
                    .getSelectedDeviceName());

            // For login type 0, the model comes from the shared device list entry whose id matches
            // the selected device. If no entry matches, model keeps its previous value. A JSON
            // error on one entry is logged and the search moves on to the next entry.
            if (AppSettings.getInstance(this).getLoginType() == 0) {
                for (int i = 0; i < Application.getDeviceList().length(); i++) {
                    try {
                        JSONObject device = Application.getDeviceList().getJSONObject(i);

                        if (AppSettings.getInstance(this).getSelectedDevice() == device.getInt("id")) {
                            this.model = device.getInt("model");
                            String deviceSn = device.getString("sn");
                            break;

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                this.model = AppSettings.getInstance(this)
                        .getSelectedDeviceModel();
                String deviceSn = AppSettings.getInstance(this).getSn();
            }

            // Cleared first so that a rebuild does not append a second copy of every item.
            this.menuItems.clear();
            this.addMenuItem(getIconResId("ic_home_position", AppSettings.getInstance(this).getConstantOne()),
                    R.string.page_position, new View.OnClickListener() {
                        public void onClick(View v) {

                            // Map types 11 and 12 open a tracking web page in Web with the device
                            // id in the URL; its time-zone and language parts are fixed text. Any
                            // other map type opens the DeviceTracking screen.
                            if (AppSettings.getInstance(Home.this).getMapType() == 11) {
                                Intent nIntent = new Intent();
                                nIntent.putExtra("url",
                                        "http://track.example/webapp/track.html?did="
                                                + AppSettings
                                                .getInstance(Home.this)
                                                .getSelectedDevice()
                                                + "&tz=China Standard Time&t=zh-Cn&key=YOUR_API_KEY");
                                nIntent.putExtra("title", getResources()
                                        .getString(R.string.page_position));
                                nIntent.setClass(Home.this, Web.class);
                                startActivity(nIntent);
                            } else if (AppSettings.getInstance(Home.this)
                                    .getMapType() == 12) {
                                Intent nIntent = new Intent();
                                nIntent.putExtra("url",
                                        "http://track.example/webapp/track-tdt.html?did="
                                                + AppSettings
                                                .getInstance(Home.this)
                                                .getSelectedDevice()
                                                + "&tz=China Standard Time&t=zh-Cn&key=YOUR_API_KEY");
                                nIntent.putExtra("title", getResources()
                                        .getString(R.string.page_position));
                                nIntent.setClass(Home.this, Web.class);
                                startActivity(nIntent);

                            } else {
                                startActivity(new Intent(Home.this,
                                        DeviceTracking.class));
                            }
                        }
                    });
            this.addMenuItem(getIconResId("ic_home_locus", AppSettings.getInstance(this)
                    .getConstantOne()), R.string.page_historylocation,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent nIntent = new Intent();
                            nIntent.setClass(Home.this, DeviceHistory.class);
                            startActivity(nIntent);
                        }
                    });
            this.addMenuItem(getIconResId("ic_home_geofence", AppSettings.getInstance(this)
                    .getConstantOne()), R.string.page_fence,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent nIntent = new Intent();
                            nIntent.setClass(Home.this, DeviceZone.class);
                            startActivity(nIntent);
                        }
                    });
            // Does not open Setting directly. It requests device detail first, and the type-6
            // reply stores the serial number and then opens Setting.
            this.addMenuItem(getIconResId("ic_home_setting", AppSettings.getInstance(this).getConstantOne()),
                    R.string.page_more_setting, new View.OnClickListener() {
                        public void onClick(View v) {
                            requestDeviceDetail();
                        }
                    });
            this.addMenuItem(getIconResId("ic_home_alarm", AppSettings.getInstance(this)
                    .getConstantOne()), R.string.page_message,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent nIntent = new Intent();
                            nIntent.setClass(Home.this, DeviceMessage.class);
                            startActivity(nIntent);
                        }
                    });
            this.addMenuItem(getIconResId("ic_home_explain", AppSettings.getInstance(this)
                    .getConstantOne()), R.string.website_help,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Fetches the help URL for this device first (type 3); the page opens
                            // only when the reply carries a non-empty URL.
                            requestDeviceUrl();
                        }
                    });
            // The user-info item exists only for login type 0, so the list holds eight items
            // before padding with login type 0 and seven otherwise.
            if (AppSettings.getInstance(this).getLoginType() == 0) {
                this.addMenuItem(getIconResId("ic_home_userinfo", AppSettings.getInstance(this)
                        .getConstantOne()), R.string.page_userinfo,
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent nIntent = new Intent();
                                nIntent.setClass(Home.this, UserInfo.class);
                                startActivity(nIntent);
                            }
                        });
            }
            // On confirmation it stops the Alert service, opens Login, finishes this screen and
            // turns off auto login.
            this.addMenuItem(getIconResId("ic_home_logout", AppSettings.getInstance(this)
                    .getConstantOne()), R.string.page_logout,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                            builder.setMessage(R.string.alarm_confirm_logout)
                                    .setTitle(R.string.alarm_hint);
                            builder.setPositiveButton(R.string.alarm_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent msgIntent = new Intent(Home.this, Alert.class);
                                            stopService(msgIntent);
                                            Intent nIntent = new Intent();
                                            nIntent.setClass(Home.this, Login.class);
                                            startActivity(nIntent);
                                            finish();
                                            AppSettings.getInstance(Home.this).setAutoLogin(false);
                                        }
                                    });
                            builder.setNegativeButton(R.string.alarm_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                        }
                    });

            // pad the menu so that every table row has three cells
            while (this.menuItems.size() % 3 != 0) {
                // Worked case: with eight items one blank is added to make nine, and with seven
                // items two blanks are added. Either way the grid has three full rows.
                this.menuItems.add(new MenuItem());
            }

            // Never used while still null, because the loop starts at i = 0, and 0 % 3 == 0
            // creates the first row.
            TableRow tableRow = null;
            TableLayout tableLayout = (TableLayout) this.menuView
                    .findViewById(R.id.menu_table);
            // The old rows and the flipper's old page are removed first. menuView is still
            // attached to the flipper from the last build, and addView would throw for a view that
            // already has a parent.
            tableLayout.removeAllViews();
            this.viewFlipper.removeAllViews();
            this.viewFlipper.addView(this.menuView);

            // getConstantOne() above 1 picks a compact cell: a 60 dip icon with a 20 dip label 5
            // dip below it. Otherwise the icon is 100 dip, and the 40 dip label is pulled up into
            // it by a -35 dip top margin, with a bottom margin of 50 raw pixels.
            if (AppSettings.getInstance(this).getConstantOne() > 1) {
                for (int i = 0; i < this.menuItems.size(); i++) {
                    // A new row starts at every third item. Rows after the first get a 10 dip top
                    // margin, for example at i = 3, since 3 / 3 = 1.
                    if (i % 3 == 0) {
                        tableRow = new TableRow(this);
                        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT,
                                TableLayout.LayoutParams.WRAP_CONTENT);
                        lp.weight = 1;
                        if (i / 3 > 0)
                            lp.setMargins(0, dipToPx(this, 10), 0, 0);
                        tableRow.setLayoutParams(lp);
                        tableLayout.addView(tableRow);
                    }
                    LinearLayout pLinearLayout = new LinearLayout(this);
                    pLinearLayout.setOrientation(LinearLayout.VERTICAL);
                    TableRow.LayoutParams pLayoutParams = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    // Weight 1 on every cell splits each row's width evenly among its three cells.
                    pLayoutParams.weight = 1;
                    pLinearLayout.setLayoutParams(pLayoutParams);

                    // A cell whose titleResId is 0 gets only an empty label, which still takes up
                    // its share of the row.
                    if (this.menuItems.get(i).titleResId != 0) {
                        Button pButton = new Button(this);
                        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                                dipToPx(this, 60), dipToPx(this, 60));
                        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
                        pButton.setLayoutParams(iconParams);
                        pButton.setBackgroundResource(this.menuItems.get(i).iconResId);
                        // The icon and the label get the same listener, so tapping either one runs
                        // the item's action.
                        if (this.menuItems.get(i).onClickListener != null) {
                            pButton.setOnClickListener(this.menuItems.get(i).onClickListener);
                        }
                        pLinearLayout.addView(pButton);

                        TextView pTextView = new TextView(this);
                        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                                dipToPx(this, 100), dipToPx(this, 20));
                        labelParams.gravity = Gravity.CENTER_HORIZONTAL;
                        labelParams.setMargins(0, dipToPx(this, 5), 0, 0);
                        pTextView.setLayoutParams(labelParams);
                        pTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                        pTextView.setTextColor(Color.BLACK);
                        pTextView.setTextSize(12);
                        pTextView.setText(this.menuItems.get(i).titleResId);
                        if (this.menuItems.get(i).onClickListener != null) {
                            pTextView.setOnClickListener(this.menuItems
                                    .get(i).onClickListener);
                        }
                        pLinearLayout.addView(pTextView);
                    } else {
                        TextView pTextView = new TextView(this);
                        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                                dipToPx(this, 100), dipToPx(this, 20));
                        labelParams.gravity = Gravity.CENTER_HORIZONTAL;
                        labelParams.setMargins(0, dipToPx(this, 5), 0, 0);
                        pTextView.setLayoutParams(labelParams);
                        pTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                        pLinearLayout.addView(pTextView);
                    }
                    tableRow.addView(pLinearLayout);
                }
            } else {
                for (int i = 0; i < this.menuItems.size(); i++) {
                    if (i % 3 == 0) {
                        tableRow = new TableRow(this);

                        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT,
                                TableLayout.LayoutParams.WRAP_CONTENT);
                        lp.weight = 1;
                        if (i / 3 > 0)
                            lp.setMargins(0, dipToPx(this, 10), 0, 0);

                        tableRow.setLayoutParams(lp);
                        tableLayout.addView(tableRow);
                    }
                    LinearLayout pLinearLayout = new LinearLayout(this);
                    pLinearLayout.setOrientation(LinearLayout.VERTICAL);
                    TableRow.LayoutParams pLayoutParams = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    pLayoutParams.weight = 1;
                    pLinearLayout.setLayoutParams(pLayoutParams);

                    if (this.menuItems.get(i).titleResId != 0) {
                        Button pButton = new Button(this);
                        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                                dipToPx(this, 100), dipToPx(this, 100));
                        iconParams.gravity = Gravity.CENTER_HORIZONTAL;

                        pButton.setLayoutParams(iconParams);
                        pButton.setBackgroundResource(this.menuItems.get(i).iconResId);
                        if (this.menuItems.get(i).onClickListener != null) {
                            pButton.setOnClickListener(this.menuItems.get(i).onClickListener);
                        }
                        pLinearLayout.addView(pButton);

                        TextView pTextView = new TextView(this);
                        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                                dipToPx(this, 100), dipToPx(this, 40));
                        labelParams.gravity = Gravity.CENTER_HORIZONTAL;
                        labelParams.setMargins(0, dipToPx(this, -35), 0, 50);
                        pTextView.setLayoutParams(labelParams);
                        pTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                        pTextView.setTextColor(Color.BLACK);
                        pTextView.setTextSize(12);
                        pTextView.setText(this.menuItems.get(i).titleResId);

                        if (this.menuItems.get(i).onClickListener != null) {
                            pTextView.setOnClickListener(this.menuItems
                                    .get(i).onClickListener);
                        }
                        pLinearLayout.addView(pTextView);
                    } else {
                        // The padding cell in this layout uses a -5 dip top margin instead of the
                        // 5 dip used in the compact layout.
                        TextView pTextView = new TextView(this);
                        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                                dipToPx(this, 100), dipToPx(this, 20));
                        labelParams.gravity = Gravity.CENTER_HORIZONTAL;
                        labelParams.setMargins(0, dipToPx(this, -5), 0, 0);
                        pTextView.setLayoutParams(labelParams);
                        pTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                        pLinearLayout.addView(pTextView);
                    }
                    tableRow.addView(pLinearLayout);
                }
            }
        }

        // Built on every refresh with the current model, even when the grid itself was not
        // rebuilt.
        new DeviceSettingsDialog(this, this.model, true, false);

        this.checkPermissions();
    }

    /**
     * Does nothing below API 23, or when both permissions are already granted. Otherwise it asks
     * for both in one request.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            return;

        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                this.permissionRequestCode);
    }

    /**
     * Runs once for each finished ApiRequest started here. A JSON error in any branch is only
     * logged, which leaves the screen and any pending command wait as they were.
     */
    @Override
    public void onResponse(String method, int requestType,
                                 String response) {
        try {
            if (requestType == 0) {
                JSONObject jsonObject = new JSONObject(response);
                // Only state 0 updates the screen. Other states leave the status line and warning
                // bar as they were.
                if (jsonObject.getInt("state") == 0) {
                    new StatusTable();
                    int status;
                    String cmd = "";
                    // status is either a plain number or "<number>-<text>"
                    if (jsonObject.getString("status").indexOf("-") >= 0) {
                        String[] statuses = jsonObject.getString("status")
                                .split("-");

                        // "2-abc" splits to ["2", "abc"], so status is 2 and cmd is "abc". Any
                        // text after a second dash is dropped.
                        status = Integer.parseInt(statuses[0]);
                        if (statuses.length > 1)
                            cmd = statuses[1];
                    } else {
                        status = jsonObject.getInt("status");
                    }

                    String statusString = "";
                    // Codes 0, 3 and 4 show offline, and 1 and 2 show online. Any other code
                    // leaves statusString empty, so only the device name is shown.
                    switch (status) {
                        case 0:
                        case 3:
                        case 4:
                            statusString = getResources().getString(R.string.status_offline)
                                    + " " + cmd;
                            break;
                        case 1:
                            statusString = getResources().getString(R.string.status_online)
                                    + " " + cmd;
                            break;
                        case 2:
                            statusString = getResources().getString(R.string.status_online)
                                    + " " + cmd;
                            break;
                    }

                    this.statusText.setText(AppSettings
                            .getInstance(this).getSelectedDeviceName() + " " + statusString);
                    // A non-empty warnTxt shows the bar with warnTime and the text; an empty one
                    // hides the bar again. A missing key makes getString throw JSONException,
                    // which the outer catch logs.
                    if (jsonObject.getString("warnTxt") != null
                            && jsonObject.getString("warnTxt").length() > 0) {

                        warnLayout.setVisibility(View.VISIBLE);
                        warnText.setText(" " + jsonObject.getString("warnTime")
                                + " " + jsonObject.getString("warnTxt"));
                    } else {
                        warnLayout.setVisibility(View.GONE);
                    }
                }
            } else if (requestType == 6) {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("state") == 0) {
                    // The serial number is saved before Setting starts so that the new screen can
                    // read it from settings.
                    AppSettings.getInstance(this).setSn(
                            jsonObject.getString("sn"));
                    AppSettings.getInstance(this).setServiceUrl(websiteUrl);

                    Intent newIntent = new Intent();
                    newIntent.setClass(this, Setting.class);
                    startActivity(newIntent);
                }
            } else if (requestType == 1) {
                // Replies "-1" to "-5" are error codes, each shown as a toast with no command
                // wait. Any other reply starts the wait for the device's answer.
                if (response.equals("-1")) {
                    Toast.makeText(this, R.string.param_error, 3000).show();
                } else if (response.equals("-2")) {
                    Toast.makeText(this, R.string.username_password_error,
                            3000).show();
                } else if (response.equals("-3")) {
                    Toast.makeText(this, R.string.result_fail, 3000).show();
                } else if (response.equals("-4")) {
                    Toast.makeText(this, R.string.result_blocked, 3000).show();
                } else if (response.equals("-5")) {
                    Toast.makeText(this, R.string.result_offline, 3000).show();
                } else {
                    // Posted rather than shown directly, so the dialog opens on the main thread
                    // after this method returns.
                    progressHandler.sendEmptyMessage(0);

                    // Any earlier watchdog is cancelled so that only one timer can report on the
                    // current command.
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }

                    timer = new Timer();
                    // Fires after 50 s on the Timer's own thread. Looper.prepare lets Toast run on
                    // that thread. The failure toast appears only if the dialog is still open,
                    // which means no result has arrived.
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            Looper.prepare();

                            if (progressDialog != null) {
                                Toast.makeText(Home.this, R.string.toast_modify_failed, 3000).show();
                                dismissHandler.sendEmptyMessage(0);
                            }

                            timer = null;
                            Looper.loop();
                        }
                    }, 50000);

                    // Counts the first query, which is sent just below.
                    retryCount = 1;
                    // Any response other than "-1" to "-5" must be a decimal command id. Other text
                    // (empty when the server can't be reached) polls nothing, and the watchdog
                    // reports the failure.
                    try {
                        commandId = Integer.parseInt(response);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    responseHandler.sendEmptyMessage(0);
                }
            } else if (requestType == 2) {
                JSONObject jsonObject = new JSONObject(response);

                int state = jsonObject.getInt("state");
                if ( state == 0) {
                    // isResponse 0 means the device has not answered yet. The next query, with the
                    // same commandId, is posted to run 5 s later.
                    if (jsonObject.getInt("isResponse") == 0) {
                        // Trace: on the first "not yet" answer retryCount goes from 1 to 2 and
                        // another query follows 5 s later; on the second it goes to 3 and another
                        // query follows. On the third, resultHandler reports failure. That makes
                        // three queries in all.
                        if (retryCount < 3) {
                            retryCount++;
                            this.responseHandler.sendEmptyMessageDelayed(0, 5000);
                        } else {
                            this.resultHandler.sendEmptyMessage(0);
                        }
                    } else {
                        this.resultHandler.sendEmptyMessage(1);
                    }
                } else if (state == 2002) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }

                    dismissHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.toast_modify_timeout, 3000)
                            .show();
                } else {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }

                    dismissHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.toast_modify_notsupport,
                            3000).show();
                }
            } else if (requestType == 3) {
                // Type 3: a state-0 reply with a non-empty url opens it in Web, titled as the help
                // page.
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("state") == 0) {
                    if (TextUtils.isEmpty(jsonObject.getString("url"))) {
                        return;
                    }
                    Intent nIntent = new Intent();
                    nIntent.putExtra("url", jsonObject.getString("url"));
                    nIntent.putExtra("title",
                            getResources().getString(R.string.website_help));
                    nIntent.setClass(Home.this, Web.class);
                    startActivity(nIntent);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Confirming stops the Alert service and kills the whole process, which ends every screen of
     * the app. Cancelling only closes the dialog.
     */
    protected void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
        builder.setMessage(R.string.alarm_confirm_exit).setTitle(
                R.string.alarm_hint);
        builder.setPositiveButton(R.string.alarm_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent msgIntent = new Intent(Home.this, Alert.class);
                        stopService(msgIntent);
                        android.os.Process
                                .killProcess(android.os.Process.myPid());
                    }
                });
        builder.setNegativeButton(R.string.alarm_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.main);

        // The activity itself is the listener, so gestures reach onFling and the other callbacks
        // below.
        this.gestureDetector = new GestureDetector(this);

        statusText = (TextView) this.findViewById(R.id.statustext);

        warnLayout = (LinearLayout) this
                .findViewById(R.id.home_alarm_layout);
        // Hidden until a status reply carries a non-empty warnTxt.
        warnLayout.setVisibility(View.GONE);
        warnText = (TextView) this.findViewById(R.id.warntext);

        findViewById(R.id.home_alarm_layout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent nIntent = new Intent();
                        nIntent.setClass(Home.this, DeviceMessage.class);
                        startActivity(nIntent);
                    }
                });

        this.viewFlipper = (ViewFlipper) this.findViewById(R.id.main_viewflipper);

        this.menuView = (LinearLayout) getLayoutInflater().inflate(
                R.layout.home_menu, null);
        LinearLayout mainView = (LinearLayout) getLayoutInflater().inflate(
                R.layout.home_phone, null);
        // Created here so that it exists before onResume calls refreshMenu.
        this.menuItems = new LinkedList<>();

        Intent msgIntent = new Intent(Home.this,
                Alert.class);
        // From API 26 the service must be started as a foreground service, and it is expected to
        // call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(msgIntent);
        } else {
            startService(msgIntent);
        }
        // Loads configuration for the stored user name each time the screen is created.
        ConfigLoader loader = new ConfigLoader(this);
        loader.load(AppSettings.getInstance(this).getUserName());
    }

    /**
     * Only the horizontal distance counts, and velocity is not read. From x = 400 to x = 250 the
     * difference is 150 > 100, so the next page slides in from the right. From 250 to 400 it is
     * -150 < -100, so the previous page slides in from the left.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        if (e1.getX() - e2.getX() > 100) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.left_out));
            viewFlipper.showNext();
            return true;
        } else if (e1.getX() - e2.getX() < -100) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.right_out));
            viewFlipper.showPrevious();
            return true;
        }
        return false;
    }

    /**
     * Returning true makes gestureDetector report ACTION_DOWN as consumed, so onTouchEvent returns
     * true when a touch starts.
     */
    public boolean onDown(MotionEvent e) {
        return true;
    }

    public void onLongPress(MotionEvent e) {

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            confirmExit();
        }
        // Returns true for back, so the default back handling never runs; other keys, such as
        // volume, keep their default handling. Only the first back press, not key repeats, shows
        // the exit dialog.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Receives touches that no child view consumed, and hands them to the gesture detector for
     * fling detection.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        // Interrupting during sleep throws InterruptedException and ends the loop. An interrupt
        // that lands while a message is being sent leaves the flag set, so the next sleep throws
        // at once.
        super.onPause();

        if (pollThread != null)
            pollThread.interrupt();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before polling starts, so the cached device id is current when the first status
        // reply updates the status line.
        this.refreshMenu();

        pollThread = new Thread(new Runnable() {

            public void run() {

                try {
                    // Sends a status request at once and then every 15 s, until interrupted. When
                    // no device is selected (id 0 or below) the tick sends nothing but still
                    // sleeps.
                    while (true) {
                        if (AppSettings.getInstance(Home.this)
                                .getSelectedDevice() > 0) {
                            pollHandler.sendEmptyMessage(0);
                        }

                        Thread.sleep(15000);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            };
        });
        pollThread.start();
    }
}
