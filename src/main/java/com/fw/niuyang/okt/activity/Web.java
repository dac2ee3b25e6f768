/*
 * Hosts a WebView that loads the page in the intent's url extra, under the title extra. The back
 * arrow and hardware Back walk the page history first. For the real-time map title it also shows
 * two extra buttons. One sends a CR command to the selected device through the Handler and
 * ApiRequest, and onResponse reports the result. The other opens a dialog for choosing a map type,
 * which saves the choice, sets the map provider and usually replaces this screen with
 * DeviceTracking. The model field is found once in onCreate and read by both the command button
 * and sendCommand.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import device.ApiRequest;
import app.device.AppSettings;

import app.map.MapConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Web extends Activity implements ApiRequest.ResponseListener {

    /**
     * Holds the current map-choice dialog so that a later click can dismiss it and the radio
     * listener can close it.
     */
    AlertDialog dialog;
    WebView webView;
    /**
     * Model number of the selected device; it stays 0 unless the real-time branch in onCreate sets
     * it.
     */
    int model;

    /**
     * Every message, whatever its what value, ends in sendCommand. The default constructor binds
     * this Handler to the looper of the thread that creates the activity.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                // Exceptions raised while building or starting the request are printed and not
                // rethrown.
                sendCommand();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };

    /**
     * 
     * 向当前设备发送 CR 指令
     * 
     */
    private void sendCommand() {
        // Request code 101 is the code onResponse matches.
        ApiRequest apiRequest = new ApiRequest(this, 101, true, "SendCommandByAPP");
        Map<String, Object> params = new HashMap<String, Object>();
        // SN and Paramter are sent empty. The device is named only by the stored selected-device
        // id, and the model goes as its decimal string, so 152 becomes "152".
        params.put("SN", "");
        params.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
        params.put("CommandType", "CR");
        params.put("Model", String.valueOf(model));
        params.put("Paramter", "");
        apiRequest.setResponseListener(this);
        apiRequest.execute(params);
    }

    @Override
    public void onResponse(String method, int requestCode, String reply) {
        // -1 failed, -2 no device, -3 not connected; a command id means it was sent. Other codes are
        // ignored without a message.
        if (requestCode == 101) {
            if (reply.equals("-1")) {
                Toast.makeText(this, R.string.command_failed, 3000).show();
            } else if (reply.equals("-2")) {
                Toast.makeText(this, R.string.no_device, 3000).show();
            } else if (reply.equals("-3")) {
                Toast.makeText(this, R.string.not_connected, 3000).show();
            } else if (reply.matches("\\d+")) {
                Toast.makeText(this, R.string.command_send_successful, 3000).show();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);

        findViewById(R.id.leftImageId).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.titleId)).setText(getIntent().getStringExtra("title"));

        // JavaScript, DOM storage and databases are turned on for the loaded page, and geolocation
        // is enabled with its data kept in an app-private directory.
        webView = (WebView) findViewById(R.id.mapView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // getDir creates the private directory if it is absent; only its path is used here.
        String path = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setGeolocationDatabasePath(path);
        webView.requestFocus();
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // URLs without an http or https scheme, such as tel: or mailto:, go to another
                    // app through ACTION_VIEW. If starting that app throws, returning false lets
                    // the WebView try the URL itself.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
                // Web links load in this same WebView, so hardware Back can return through them.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location only to the origin of the page this screen was opened with, and
                // denies pages reached from it on other sites. The false argument means the answer
                // is not remembered, so this runs again on each request.
                Uri page = Uri.parse(getIntent().getStringExtra("url"));
                // A null origin parses with a null authority, so equalsIgnoreCase fails and
                // location is denied.
                Uri from = Uri.parse(origin == null ? "" : origin);
                boolean own = page.getAuthority() != null && page.getAuthority().equalsIgnoreCase(from.getAuthority())
                        && String.valueOf(page.getScheme()).equalsIgnoreCase(from.getScheme());
                callback.invoke(origin, own, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        // Expects both the url and title extras. The title is compared with equals just below, so
        // a missing title throws there.
        webView.loadUrl(getIntent().getStringExtra("url"));

        // 实时地图
        if (getIntent().getStringExtra("title").equals(getResources().getString(R.string.real_time_img))) {
            findViewById(R.id.rightImageId2).setVisibility(View.VISIBLE);
            findViewById(R.id.rightImageId3).setVisibility(View.VISIBLE);
            // Login type 0 looks the model up in the shared device list by the selected id; any
            // other login type reads the model saved in settings.
            if (AppSettings.getInstance(this).getLoginType() == 0) {
                for (int i = 0; i < Application.getDeviceList().length(); i++) {
                    try {
                        JSONObject device = Application.getDeviceList().getJSONObject(i);
                        // A JSON error on one entry is printed and the loop moves to the next.
                        // With no match, model stays 0, and the command button ignores that value.
                        if (AppSettings.getInstance(this).getSelectedDevice() == device.getInt("id")) {
                            model = device.getInt("model");
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                model = AppSettings.getInstance(this).getSelectedDeviceModel();
            }

            findViewById(R.id.rightImageId3).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only these nine model numbers send the command; for any other, including 0,
                    // the click does nothing.
                    if (model == 150 || model == 152 || model == 155 || model == 156 || model == 157 || model == 161 || model == 160 || model == 162
                            || model == 163)
                        handler.sendEmptyMessage(0);
                }
            });
        } else if (getIntent().getStringExtra("title").equals(getResources().getString(R.string.forum_community))) {
            // The forum page hides the back arrow, leaving hardware Back as the way out.
            findViewById(R.id.leftImageId).setVisibility(View.GONE);
        }

        // 切换地图
        findViewById(R.id.rightImageId2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This listener is attached for every title; the real-time branch above is the
                // only code here that makes this button visible.
                AlertDialog.Builder builder = new AlertDialog.Builder(Web.this);
                LayoutInflater inflater = LayoutInflater.from(Web.this);
                View view = inflater.inflate(R.layout.switch_map, null);
                // Closes any dialog still showing from an earlier click before the field is
                // replaced.
                if (dialog != null) {
                    dialog.dismiss();
                }
                final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.mapRadioId);

                // Types other than 1, 2, 3, 5 and 12 leave every option unchecked.
                switch (AppSettings.getInstance(Web.this).getMapType()) {
                case 1:
                    radioGroup.check(R.id.mapRadioId1);
                    break;
                case 2:
                    radioGroup.check(R.id.mapRadioId2);
                    break;
                case 3:
                    radioGroup.check(R.id.mapRadioId3);
                    break;
                case 5:
                case 12:
                    radioGroup.check(R.id.mapRadioId4);
                    break;
                }

                // Attached after the initial check above, so prechecking the saved type does not
                // fire it. The dialog field is assigned before show, so it is set by the time the
                // user taps.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        dialog.dismiss();
                        switch (radioGroup.getCheckedRadioButtonId()) {
                        case R.id.mapRadioId1:
                            AppSettings.getInstance(Web.this).setMapType(1);

                            // Picks provider 4 when the lowercased default locale string contains
                            // both zh and cn, as zh_CN does, or when Play services are
                            // unavailable; otherwise it picks provider 2. For example, zh_TW
                            // contains no cn, so it gets provider 2 when services work.
                            if ((Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn"))
                                    || !isPlayServicesAvailable()) {
                                MapConfig.setMapProvider(4, 1);
                            } else {
                                MapConfig.setMapProvider(2, 1);
                            }
                            // Each completed choice opens DeviceTracking and finishes this screen,
                            // so the new map appears there.
                            Intent intent = new Intent(Web.this, DeviceTracking.class);
                            startActivity(intent);
                            finish();
                            break;
                        case R.id.mapRadioId2:
                            AppSettings.getInstance(Web.this).setMapType(2);
                            MapConfig.setMapProvider(1, 1);
                            intent = new Intent(Web.this, DeviceTracking.class);
                            startActivity(intent);
                            finish();

                            break;
                        case R.id.mapRadioId3:
                            AppSettings.getInstance(Web.this).setMapType(3);
                            MapConfig.setMapProvider(3, 1);
                            intent = new Intent(Web.this, DeviceTracking.class);
                            startActivity(intent);
                            finish();
                            break;
                        
                        case R.id.mapRadioId4: // 天地图
                            
                            // If the current url already contains -tdt.html, only the saved type
                            // is set and this screen stays. Otherwise it switches to
                            // DeviceTracking, as the other options do.
                            if (!getIntent().getStringExtra("url").contains("-tdt.html")) {
                                AppSettings.getInstance(Web.this).setMapType(5);
                                MapConfig.setMapProvider(5, 1);
                                intent = new Intent(Web.this, DeviceTracking.class);
                                startActivity(intent);
                                finish();
                            }

                            AppSettings.getInstance(Web.this).setMapType(5);
                            
                            break;

                        }
                    }
                });

                builder.setTitle(R.string.choose_map);
                builder.setView(view);
                dialog = builder.create();
                dialog.show();

            }
        });

    }

    /**
     * 判断google服务是否可用
     */
    public boolean isPlayServicesAvailable() {
        // Any status other than SUCCESS counts as unavailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return resultCode == ConnectionResult.SUCCESS;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when there is no history does the
        // default handling run and close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
