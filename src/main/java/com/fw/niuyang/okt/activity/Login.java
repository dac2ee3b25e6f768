/*
 * Drives sign-in for a device-tracking client from a two-tab form: tab 0 takes a plate or device
 * name and tab 1 a user name, and each tab keeps its own typed text and saved-account dropdown. A
 * tap on the login button, the keyboard Done action, or a stored auto-login flag sends a
 * LoginByAndroid request as request 0. Its reply comes back through onResponse, which saves
 * credentials and history and then hands the nested info object to applyLoginInfo. Device logins
 * go straight to Home, while user logins first fetch the device list as request 1 and then open
 * Main. Nothing is sent until the privacy terms are accepted, and all lasting state goes through
 * the AppSettings singleton.
 */
package com.fw.niuyang.okt.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import model.SavedAccount;

import com.fw.gps.util.Application;
import com.fw.gps.util.DropEditText;
import com.fw.niuyang.okt.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import device.ApiRequest;
import app.device.AppSettings;

import app.map.MapConfig;

import storage.AccountHistory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends TabActivity implements View.OnClickListener, ApiRequest.ResponseListener {
    private EditText passwordInput;
    private DropEditText nameInput;
    private Spinner mapSpinner;
    private Button loginButton;
    private CheckBox agreeCheck;
    private CheckBox autoLoginCheck;
    private CheckBox showPasswordCheck;
    private CheckBox rememberCheck;

    /**
     * Tab index 0 is the plate tab, because it is added first with content tab1, and index 1 is
     * the user-name tab. Every getCurrentTab() check in this class relies on that order. The two
     * tags below are the TabSpec names.
     */
    private TabHost tabHost;
    private static String usernameTabTag = "tab_username";
    private static String plateTabTag = "tab_plate";

    /**
     * Text each tab had when it was last hidden. onTabChanged saves the outgoing tab's name and
     * password here and restores the incoming tab's, so the two tabs can share one pair of inputs
     * without losing what was typed. All four start null.
     */
    private String userName;
    private String userPassword;
    private String plateName;
    private String platePassword;

    /**
     * Saved accounts split by type from AccountHistory in onCreate. HistoryAdapter is given one of
     * these lists by reference, so deleting a row in the dropdown also removes it here. onResponse
     * trims the stored history whenever the list for the current tab reaches 20 entries.
     */
    private List<SavedAccount> userHistory;
    private List<SavedAccount> plateHistory;

    private List<SavedAccount> accounts;
    private HistoryAdapter historyAdapter;
    AccountHistory history;

    private ProgressDialog progressDialog;

    /**
     * Holds the parsed reply of the latest request. onResponse reassigns it first to the full
     * login reply, then to its nested userInfo or deviceInfo object, and later to the device-list
     * reply.
     */
    JSONObject loginResponse;

    public Login() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    progressDialog = new ProgressDialog(Login.this);
                    progressDialog.setMessage(getResources().getString(R.string.s_dialog_getdevicelist));
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    Toast.makeText(Login.this, R.string.s_token_error, 3000).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Stores the nested user or device info from a successful login and picks the next screen. The
     * first try covers only the alert flags, so a missing warnStr there is printed and the rest
     * still runs. The second try handles the daily login marker, the optional flags, a forced
     * password change, and then either the device-list request (user tab) or a jump to Home (plate
     * tab). A missing required key in that second part stops the flow with a network-error toast.
     */
    private void applyLoginInfo(JSONObject obj) {
        try {
            String warningSettingStr = obj.getString("warnStr");
            // An empty value falls back to fourteen dash-separated fields, all set to 1 except the
            // last, so every flag read below counts as on.
            if (warningSettingStr == null || warningSettingStr.length() == 0) warningSettingStr = "1-1-1-1-1-1-1-1-1-1-1-1-1-0";
            String[] warningSettings = warningSettingStr.split("-");

            AppSettings.getInstance(this).setAlarmAlert(Integer.parseInt(warningSettings[0]) == 1);
            AppSettings.getInstance(this).setAlertSound(Integer.parseInt(warningSettings[1]) == 1);
            AppSettings.getInstance(this).setAlertVibration(Integer.parseInt(warningSettings[2]) == 1);
            // Builds a four-character string from fields 10, 4, 11 and 12, in that order, writing
            // 0 where the field is 1 and 1 otherwise. With the default string all four fields are
            // 1, which gives 0000. If only field 4 were 0, the result would be 0100.
            AppSettings.getInstance(this).setAlarmSet(
                    (Integer.parseInt(warningSettings[10]) == 1 ? "0" : "1") +
                     (Integer.parseInt(warningSettings[4]) == 1 ? "0" : "1") +
                     (Integer.parseInt(warningSettings[11]) == 1 ? "0" : "1") +
                     (Integer.parseInt(warningSettings[12]) == 1 ? "0" : "1") );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Today's date is taken in GMT+08 as yyyy-MM-dd and compared as text with the stored
            // login date. A match stores marker 1 with hasNotice true. Otherwise both dates are
            // parsed in the device's own zone and their WEEK_OF_YEAR values are compared: the same
            // week gives 2 and any other week gives 3. Both of those cases set hasNotice false and
            // move the stored date to today.
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            sDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
            String currentTime = sDateFormat.format(new Date(System.currentTimeMillis()));
            if (currentTime.equals(AppSettings.getInstance(this).getLoginTime())) {
                AppSettings.getInstance(this).setLoginTime(currentTime);
                AppSettings.getInstance(this).setSimTime("1");
                AppSettings.getInstance(this).setHasNotice(true);
            } else {
                String lastTimeString = AppSettings.getInstance(this).getLoginTime();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date lastTime;
                try {
                    lastTime = simpleDateFormat.parse(lastTimeString);
                } catch (ParseException e) {
                    e.printStackTrace();
                    lastTime = null;
                }
                Date nowTime;
                try {
                    nowTime = simpleDateFormat.parse(currentTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                    nowTime = null;
                }
                GregorianCalendar lastTimeCal = new GregorianCalendar();
                GregorianCalendar nowTimeCal = new GregorianCalendar();
                lastTimeCal.setTime(lastTime);
                nowTimeCal.setTime(nowTime);
                if (lastTimeCal.get(Calendar.WEEK_OF_YEAR) == nowTimeCal.get(Calendar.WEEK_OF_YEAR)) {
                    AppSettings.getInstance(this).setSimTime("2");
                    AppSettings.getInstance(this).setLoginTime(currentTime);
                    AppSettings.getInstance(this).setHasNotice(false);
                } else {
                    AppSettings.getInstance(this).setSimTime("3");
                    AppSettings.getInstance(this).setLoginTime(currentTime);
                    AppSettings.getInstance(this).setHasNotice(false);
                }
            }
            // Each optional key below is written when present and reset to a fixed default when
            // absent, so values from an earlier account do not carry over into this session. isPay
            // and baoyang count as true only for the exact string 1.
            if (obj.has("fkurl")) {
                AppSettings.getInstance(this).setRiskUrl(obj.getString("fkurl"));
                AppSettings.getInstance(this).setHasRisk(true);
            } else {
                AppSettings.getInstance(this).setHasRisk(false);
            }
            if (obj.has("new201710")) {
                AppSettings.getInstance(this).setNew201710(obj.getInt("new201710"));
            } else {
                AppSettings.getInstance(this).setNew201710(0);
            }
            if (obj.has("new201803")) {
                AppSettings.getInstance(this).setNew201803(obj.getInt("new201803"));
            } else {
                AppSettings.getInstance(this).setNew201803(0);
            }
            if (obj.has("key2018")) {
                AppSettings.getInstance(this).setKey2018(obj.getString("key2018"));
            } else {
                AppSettings.getInstance(this).setKey2018("");
            }
            if (obj.has("isPay")) {
                AppSettings.getInstance(this).setIsPay(obj.getString("isPay").equals("1"));
            } else {
                AppSettings.getInstance(this).setIsPay(false);
            }
            if (obj.has("baoyang")) {
                AppSettings.getInstance(this).setBaoyang(obj.getString("baoyang").equals("1"));
            } else {
                AppSettings.getInstance(this).setBaoyang(false);
            }
            // A typed password of exactly 123456 changes the flow. Most of the same session fields
            // are stored, but instead of loading devices or opening Home, a dialog sends the user
            // to Password with change type 1 and closes this screen. The return after show() keeps
            // the normal path below from also starting a screen.
            if (passwordInput.getText().toString().equals("123456")) {
                if (tabHost.getCurrentTab() == 1) {
                    AppSettings.getInstance(this).setLoginType(0);
                    int nUID = obj.getInt("userID");
                    if (AppSettings.getInstance(this).getUserId() != nUID) {
                        AppSettings.getInstance(this).setSelectedDevice(0);
                        AppSettings.getInstance(this).setSelectedDeviceName(null);
                    }
                    AppSettings.getInstance(this).setUserId(nUID);
                    AppSettings.getInstance(this).setTimeZone(obj.getString("timeZone"));
                } else {
                    AppSettings.getInstance(this).setLoginType(1);
                    int id = obj.getInt("deviceID");
                    AppSettings.getInstance(this).setSelectedDevice(id);
                    String sn = "";
                    if (obj.has("sn")) {
                        sn = obj.getString("sn");
                        AppSettings.getInstance(this).setSn(sn);
                    }
                    if (obj.has("deviceName")) {
                        String deviceName = obj.getString("deviceName");
                        AppSettings.getInstance(this).setSelectedDeviceName(deviceName);
                    }
                    if (obj.has("model")) {
                        int model = obj.getInt("model");
                        AppSettings.getInstance(this).setSelectedDeviceModel(model);
                    }
                    if (obj.has("icon")) {
                        int icon = obj.getInt("icon");
                        AppSettings.getInstance(this).setSelectedDeviceIcon(icon);
                    }
                    AppSettings.getInstance(this).setUserId(0);
                    if (obj.has("timeZone")) {
                        String timeZone = obj.getString("timeZone");
                        AppSettings.getInstance(this).setTimeZone(timeZone);
                    }
                    if (obj.has("showDw")) {
                        String showDw = obj.getString("showDw");
                        AppSettings.getInstance(this).setShowDw(showDw);
                    }
                }
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Login.this);
                alertBuilder.setMessage(R.string.s_change_password_desc).setTitle(R.string.app_name)
                        .setPositiveButton(R.string.s_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AppSettings.getInstance(Login.this).setChangePasswordType(1);
                                Intent intent = new Intent();
                                intent.setClass(Login.this, Password.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                AlertDialog alert = alertBuilder.create();
                alert.show(); return;
            }
            if (tabHost.getCurrentTab() == 1) {
                int nUID = obj.getInt("userID");
                // A different account from the last one clears the remembered device. The
                // device-list reply then falls back to the first device instead of looking for an
                // id that belonged to the old account.
                if (AppSettings.getInstance(this).getUserId() != nUID) {
                    AppSettings.getInstance(this).setSelectedDevice(0);
                    AppSettings.getInstance(this).setSelectedDeviceName(null);
                }
                AppSettings.getInstance(this).setUserName(obj.getString("loginName"));

                AppSettings.getInstance(this).setUserId(nUID);
                AppSettings.getInstance(this).setOuserId(nUID);
                AppSettings.getInstance(this).setTimeZone(obj.getString("timeZone"));

                // Request id 1 routes the reply to the device-list branch of onResponse. PageNo 1
                // with PageCount 10000 asks for up to 10000 devices in a single page. Opening Main
                // waits for that reply.
                ApiRequest request = new ApiRequest(this, 1, (String) getResources().getText(R.string.s_dialog_getdevicelist), "GetDeviceList", true);
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("ID", AppSettings.getInstance(this).getUserId());
                data.put("PageNo", 1);
                data.put("PageCount", 10000);
                data.put("TypeID", 0);
                data.put("IsAll", true);
                data.put("Language", getResources().getConfiguration().locale.getLanguage());
                request.setResponseListener(this);
                request.execute(data);
            } else {
                // Plate login: the reply itself names the one device, so it becomes the selected
                // device and the user id is set to 0. Optional fields are copied only when present
                // and otherwise keep their earlier values. Home opens directly, without any
                // device-list request.
                int id = obj.getInt("deviceID");
                AppSettings.getInstance(this).setSelectedDevice(id);
                String sn = "";
                if (obj.has("sn")) {
                    sn = obj.getString("sn");
                    AppSettings.getInstance(this).setSn(sn);
                }
                if (obj.has("deviceName")) {
                    String deviceName = obj.getString("deviceName");
                    AppSettings.getInstance(this).setSelectedDeviceName(deviceName);
                }
                if (obj.has("model")) {
                    int model = obj.getInt("model");
                    AppSettings.getInstance(this).setSelectedDeviceModel(model);
                }
                if (obj.has("icon")) {
                    int icon = obj.getInt("icon");
                    AppSettings.getInstance(this).setSelectedDeviceIcon(icon);
                }
                AppSettings.getInstance(this).setUserId(0);
                if (obj.has("timeZone")) {
                    String timeZone = obj.getString("timeZone");
                    AppSettings.getInstance(this).setTimeZone(timeZone);
                }
                if (obj.has("showDw")) {
                    String showDw = obj.getString("showDw");
                    AppSettings.getInstance(this).setShowDw(showDw);
                }

                Intent i = new Intent(this, Home.class);
                startActivity(i);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.s_network_error, 3000).show();
        }
    }

    @Override
    public void onResponse(String method, int requestId, String responseStr) {
        try {
            if (requestId == 0) {
                loginResponse = new JSONObject(responseStr);
                int state = loginResponse.getInt("state");
                if (state == 0) {
                    if (tabHost.getCurrentTab() == 0) {
                        // On the plate tab the serial comes from the reply when it has sn;
                        // otherwise the typed name itself is stored as the serial.
                        String sn = loginResponse.has("sn") ? loginResponse.getString("sn") : nameInput.getText().toString();
                        AppSettings.getInstance(this).setSn(sn);
                    }
                    // Remember decides whether the typed name and password are kept in settings
                    // for the next launch. When it is unchecked, both are stored as empty strings.
                    if (rememberCheck.isChecked()) {
                        AppSettings.getInstance(this).setUserName(nameInput.getText().toString());
                        AppSettings.getInstance(this).setUserPass(passwordInput.getText().toString());
                    } else {
                        AppSettings.getInstance(this).setUserName("");
                        AppSettings.getInstance(this).setUserPass("");
                    }
                    AppSettings.getInstance(this).setAutoLogin(autoLoginCheck.isChecked());

                    // Before adding, a list that already holds 20 entries loses its last one. In
                    // the reversed lists built by onCreate, that is the first account getAll
                    // returned. The new entry records the tab index as its type, 0 for plate and 1
                    // for user name, which matches how onCreate splits them.
                    if (rememberCheck.isChecked()) {
                        if (tabHost.getCurrentTab() == 1) {
                            if (userHistory.size() == 20) {
                                history.delete(userHistory.get(userHistory.size() - 1).name);
                            }
                        } else {
                            if (plateHistory.size() == 20) {
                                history.delete(plateHistory.get(plateHistory.size() - 1).name);
                            }
                        }
                        SavedAccount account = new SavedAccount();
                        account.name = nameInput.getText().toString();
                        account.password = passwordInput.getText().toString();
                        account.type = String.valueOf(tabHost.getCurrentTab());
                        history.add(account);
                    }

                    // LoginType 0 marks a user-name login and 1 a plate login; these are the same
                    // values onClick sends and auto-login reads back. The detail object is read
                    // from the reply as text and parsed again before it goes to applyLoginInfo.
                    if (tabHost.getCurrentTab() == 1) {
                        AppSettings.getInstance(this).setLoginType(0);
                        loginResponse = new JSONObject(loginResponse.getString("userInfo"));
                    } else {
                        AppSettings.getInstance(this).setLoginType(1);
                        loginResponse = new JSONObject(loginResponse.getString("deviceInfo"));
                    }
                    applyLoginInfo(loginResponse);
                } else {
                    if (tabHost.getCurrentTab() == 1) {
                        Toast.makeText(this, R.string.s_login_name_error, 3000).show();
                    } else {
                        Toast.makeText(this, R.string.s_login_plate_error, 3000).show();
                    }
                    // A failed login turns auto-login off, so credentials that were rejected are
                    // not sent again automatically at the next start.
                    AppSettings.getInstance(this).setAutoLogin(false);
                }
            } else if (requestId == 1) {
                loginResponse = new JSONObject(responseStr);
                int state = loginResponse.getInt("state");
                if (state == 0) {
                    // The list is kept in Application both as a JSONArray and as the raw reply
                    // text. The previously selected id is remembered, then the selection is reset
                    // to 0, so it stays 0 unless that id is found in the new list.
                    Application vars = ((Application) getApplication());
                    vars.setDeviceList(loginResponse.getJSONArray("arr"), responseStr);
                    int selectedDevice = AppSettings.getInstance(this).getSelectedDevice();
                    AppSettings.getInstance(this).setSelectedDevice(0);
                    // Copies the matching device's fields into settings and stops at the first
                    // match. Fields missing from the entry keep their earlier values.
                    for (int i = 0; i < Application.getDeviceList().length(); ++i) {
                        JSONObject obj = Application.getDeviceList().getJSONObject(i);
                        if (selectedDevice == obj.getInt("id")) {
                            if (obj.has("sn")) {
                                String sn = obj.getString("sn");
                                AppSettings.getInstance(this).setSn(sn);
                            }
                            if (obj.has("id")) {
                                AppSettings.getInstance(this).setSelectedDevice(obj.getInt("id"));
                            }
                            if (obj.has("icon")) {
                                AppSettings.getInstance(this).setSelectedDeviceIcon(obj.getInt("icon"));
                            }
                            if (obj.has("name")) {
                                String deviceName = obj.getString("name");
                                AppSettings.getInstance(this).setSelectedDeviceName(deviceName);
                            }
                            if (obj.has("model")) {
                                int model = obj.getInt("model");
                                AppSettings.getInstance(this).setSelectedDeviceModel(model);
                            }
                            if (obj.has("sendCommand")) {
                                String command = obj.getString("sendCommand");
                                AppSettings.getInstance(this).setCommand(command);
                            }
                            if (obj.has("showDw")) {
                                String showDw = obj.getString("showDw");
                                AppSettings.getInstance(this).setShowDw(showDw);
                            }
                            break;
                        }
                    }
                    // For example, if the selected id was 57 but the list holds only ids 12 and
                    // 30, entry 0 (id 12) is selected with the same field copying. An empty list
                    // leaves the selection at 0, and Main still opens.
                    if (AppSettings.getInstance(this).getSelectedDevice() == 0) {
                        // The selected device doesn't exist any more. Choose the first one.

                        if (Application.getDeviceList().length() > 0) {
                            JSONObject obj = Application.getDeviceList().getJSONObject(0);
                            if (obj.has("sn")) {
                                String sn = obj.getString("sn");
                                AppSettings.getInstance(this).setSn(sn);
                            }
                            if (obj.has("id")) {
                                AppSettings.getInstance(this).setSelectedDevice(obj.getInt("id"));
                            }
                            if (obj.has("icon")) {
                                AppSettings.getInstance(this).setSelectedDeviceIcon(obj.getInt("icon"));
                            }
                            if (obj.has("name")) {
                                String deviceName = obj.getString("name");
                                AppSettings.getInstance(this).setSelectedDeviceName(deviceName);
                            }
                            if (obj.has("model")) {
                                int model = obj.getInt("model");
                                AppSettings.getInstance(this).setSelectedDeviceModel(model);
                            }
                            if (obj.has("sendCommand")) {
                                String command = obj.getString("sendCommand");
                                AppSettings.getInstance(this).setCommand(command);
                            }
                            if (obj.has("showDw")) {
                                String showDw = obj.getString("showDw");
                                AppSettings.getInstance(this).setShowDw(showDw);
                            }
                        }
                    }
                    Intent i = new Intent(this, Main.class);
                    startActivity(i);
                    finish();
                } else if (state == 2002) {
                    Toast.makeText(this, R.string.s_list_no_device, 3000).show();
                } else {
                    Toast.makeText(this, R.string.s_network_error, 3000).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.s_network_error, 3000).show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mInputMethodManager != null) {
                    mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    @Override
    public void onClick(View view) {
        if (AppSettings.getInstance(this).getPrivacy()) {
            // Maps the stored map type to MapConfig.setMapProvider arguments. Type 1 gives (4,1)
            // when the locale string contains both zh and cn or Play services are missing, and
            // (2,1) otherwise. Type 2 gives (1,1), 3 gives (3,1) and 5 gives (5,2). Any other type
            // leaves the provider unchanged.
            int mapType = AppSettings.getInstance(this).getMapType();
            if (mapType == 1) {
                // && binds tighter than ||, so this reads as (zh and cn) or no Play services. A
                // zh_CN locale takes the first branch even when Play services are present, and any
                // locale does when they are absent.
                if (Locale.getDefault().toString().toLowerCase().contains("zh") &&
                        Locale.getDefault().toString().toLowerCase().contains("cn") ||
                        !hasPlayServices()) {
                    MapConfig.setMapProvider(4, 1);
                } else {
                    MapConfig.setMapProvider(2, 1);
                }
            } else if (mapType == 2) {
                MapConfig.setMapProvider(1, 1);
            } else if (mapType == 3) {
                MapConfig.setMapProvider(3, 1);
            } else if (mapType == 5) {
                MapConfig.setMapProvider(5, 2);
            }
            // The remember choice is saved before validation, so it sticks even if the input check
            // below rejects the attempt. Both fields are trimmed, so a name of only spaces counts
            // as empty, and the message shown depends on which tab is open.
            AppSettings.getInstance(this).setLoginRemember(rememberCheck.isChecked());
            String name = nameInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            if (name == null || name.length() == 0) {
                if (tabHost.getCurrentTabTag() == usernameTabTag) {
                    Toast.makeText(this, R.string.s_login_fail_1, 3000).show();
                } else {
                    Toast.makeText(this, R.string.s_login_fail_1_1, 3000).show();
                }
                return;
            }
            if (password == null || password.length() == 0) {
                Toast.makeText(this, R.string.s_login_fail_2, 3000).show();
                return;
            }
            // Builds the GMT field from the current zone offset plus the daylight offset, in
            // minutes. For UTC+5:30, 19800000 ms gives 330 minutes, which is hour 5 and minute 30,
            // sent as 5:30. For UTC-3:30, -210 minutes gives hour -3, because integer division
            // truncates toward zero, and minute -30; abs turns the result into -3:30.
            Calendar mCalendar = Calendar.getInstance();
            int mZoneOffset = mCalendar.get(Calendar.ZONE_OFFSET);
            int mDSTOffset = mCalendar.get(Calendar.DST_OFFSET);
            int offsetMinutes = (mZoneOffset + mDSTOffset) / (60 * 1000);
            int zoneOffset_h = offsetMinutes / 60;
            int zoneOffset_m = offsetMinutes - zoneOffset_h * 60;

            // Request id 0 sends the reply to the login branch of onResponse. Tab 0 (plate) sends
            // LoginType 1 and tab 1 (user name) sends 0, the same values onResponse later stores
            // with setLoginType.
            ApiRequest request = new ApiRequest(this, 0, (String) getResources().getText(R.string.s_dialog_signing), "LoginByAndroid");
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("Name", name);
            data.put("Pass", password);

            if (tabHost.getCurrentTab() == 0) {
                data.put("LoginType", 1);
            } else {
                data.put("LoginType", 0);
            }
            data.put("GMT", zoneOffset_h + ":" + String.format("%02d", Math.abs(zoneOffset_m)));
            data.put("LoginAPP", Application.loginApp);
            data.put("AppID", AppSettings.getInstance(this).getPushId());
            data.put("ChannelType", AppSettings.getInstance(this).getPushType());
            request.setResponseListener(this);
            request.execute(data);
        } else {
            // The privacy text is HTML with links, so LinkMovementMethod makes them clickable. The
            // dialog cannot be cancelled. Agree stores the choice, ticks agreeCheck and starts the
            // Application services; Reject closes this activity.
            final TextView message = new TextView(this);
            message.setPadding(20, 20, 20, 20);
            String descString = getResources().getString(R.string.s_pravicy_content);
            message.setMovementMethod(LinkMovementMethod.getInstance());
            message.setText(Html.fromHtml(descString));
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.s_privacy_title);
            alertDialogBuilder.setView(message);
            alertDialogBuilder.setPositiveButton(R.string.s_privacy_agree,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AppSettings.getInstance(Login.this).setPrivacy(true);
                            Application vars = ((Application) getApplication());
                            agreeCheck.setChecked(true);
                            vars.initServices();
                        }
                    });
            alertDialogBuilder.setNegativeButton(R.string.s_privacy_reject,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);

        tabHost = getTabHost();
        loginButton = (Button) findViewById(R.id.login);
        rememberCheck = (CheckBox) findViewById(R.id.remember_check);

        autoLoginCheck = (CheckBox) findViewById(R.id.auto_login_check);

        View indicator = LayoutInflater.from(this).inflate(R.layout.common_tab, null);
        TextView title = (TextView) indicator.findViewById(R.id.tab_title);
        title.setText(R.string.s_login_username);
        ImageView icon = (ImageView) indicator.findViewById(R.id.tab_icon);
        icon.setImageResource(R.drawable.login_tab_usernam_ico);

        View indicator2 = LayoutInflater.from(this).inflate(R.layout.common_tab, null);
        TextView title2 = (TextView) indicator2.findViewById(R.id.tab_title);
        title2.setText(R.string.s_login_plate);
        ImageView icon2 = (ImageView) indicator2.findViewById(R.id.tab_icon);
        icon2.setImageResource(R.drawable.login_tab_plate_ico);

        // Adding the plate tab first fixes it at index 0 and the user-name tab at index 1.
        tabHost.addTab(tabHost.newTabSpec(plateTabTag).setIndicator(indicator2).setContent(R.id.tab1));
        tabHost.addTab(tabHost.newTabSpec(usernameTabTag).setIndicator(indicator).setContent(R.id.tab2));
        // The listener uses nameInput, passwordInput and historyAdapter, which are only assigned
        // further down. The first real tab switch comes from setCurrentTab near the end of
        // onCreate, after all three exist.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                Log.i(tabId, tabId);
                // Switching to the user-name tab saves the plate tab's trimmed text and restores
                // the user tab's text, which is null the first time and so leaves the fields
                // empty. It then points the dropdown at userHistory. The else branch does the same
                // in the other direction.
                if (tabId == usernameTabTag) {
                    nameInput.setHint(R.string.s_login_name_hint);
                    plateName = nameInput.getText().toString().trim();
                    platePassword = passwordInput.getText().toString().trim();
                    nameInput.setText(userName);
                    passwordInput.setText(userPassword);
                    historyAdapter.setAccounts(userHistory);
                } else {
                    nameInput.setHint(R.string.s_login_plate_hint);
                    userName = nameInput.getText().toString().trim();
                    userPassword = passwordInput.getText().toString().trim();
                    nameInput.setText(plateName);
                    passwordInput.setText(platePassword);
                    historyAdapter.setAccounts(plateHistory);
                }
            }
        });

        nameInput = (DropEditText) findViewById(R.id.name_input);
        passwordInput = (EditText) findViewById(R.id.password_input);
        mapSpinner = (Spinner) findViewById(R.id.language_spinner);

        userHistory = new ArrayList<SavedAccount>();
        plateHistory = new ArrayList<SavedAccount>();
        history = new AccountHistory(this);
        accounts = history.getAll();

        // Walks accounts from last to first, so each per-tab list holds them in the reverse of
        // getAll's order. A type that parses to 0 goes to the plate list and anything else to the
        // user list. A non-numeric type throws here.
        for (int i = 0; i < accounts.size(); i++) {
            int j = accounts.size() - i - 1;
            SavedAccount account = accounts.get(j);
            if (Integer.parseInt(account.type) == 0) {
                plateHistory.add(account);
            } else {
                userHistory.add(account);
            }
        }

        showPasswordCheck = (CheckBox) findViewById(R.id.show_password);
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // HideReturnsTransformationMethod shows the password as plain text, and
                    // PasswordTransformationMethod masks it again.
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        historyAdapter = new HistoryAdapter(this);
        nameInput.setAdapter(historyAdapter);

        String[] mapNames = {
                getResources().getString(R.string.s_settings_google),
                getResources().getString(R.string.s_settings_baidu),
                getResources().getString(R.string.s_settings_gaode)
        };
        ArrayAdapter<String> mapAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mapNames);
        mapSpinner.setAdapter(mapAdapter);
        // The spinner has three entries, mapped to stored types 1, 2 and 5. Type 1 or 2 selects
        // position 0 or 1, type 5 selects position 2, and any other positive type leaves the
        // default selection in place.
        if (AppSettings.getInstance(this).getMapType() > 0 && mapSpinner.getCount() > 1) {
            if (AppSettings.getInstance(this).getMapType() < 3) {
                mapSpinner.setSelection(AppSettings.getInstance(this).getMapType()-1);
            } else if (AppSettings.getInstance(this).getMapType() == 5) {
                mapSpinner.setSelection(2);
            }
        } else {
            // Choose map with current language by default.
            if (Locale.getDefault().toString().indexOf("zh")>-1) {
                AppSettings.getInstance(this).setMapType(2);
                mapSpinner.setSelection(1);
            } else {
                AppSettings.getInstance(this).setMapType(1);
                mapSpinner.setSelection(0);
            }
        }

        mapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This is the inverse of the mapping above: positions 0 and 1 store types 1 and 2,
                // and position 2 stores 5.
                if (position < 2) {
                    AppSettings.getInstance(Login.this).setMapType(position + 1);
                } else if (position == 2) {
                    AppSettings.getInstance(Login.this).setMapType(5);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        rememberCheck.setChecked(AppSettings.getInstance(this).getLoginRemember());
        autoLoginCheck.setChecked(AppSettings.getInstance(this).getAutoLogin());

        loginButton.setOnClickListener(this);
        // Selects the tab of the last login type: 0 opens the user-name tab and anything else the
        // plate tab, each with its matching hint and history list.
        if (AppSettings.getInstance(this).getLoginType() == 0) {
            nameInput.setHint(R.string.s_login_name_hint);
            tabHost.setCurrentTab(1);
            historyAdapter.setAccounts(userHistory);
        } else {
            nameInput.setHint(R.string.s_login_plate_hint);
            tabHost.setCurrentTab(0);
            historyAdapter.setAccounts(plateHistory);
        }

        // This runs after the tab is chosen because the tab switch above rewrites the inputs from
        // the per-tab fields. Filling them any earlier would be overwritten.
        if (AppSettings.getInstance(this).getLoginRemember()) {
            nameInput.setText(AppSettings.getInstance(this).getUserName());
            passwordInput.setText(AppSettings.getInstance(this).getUserPass());
        }

        // Links in the privacy notice take the colour of the first coloured span in its HTML, so
        // they match the surrounding highlighted text. With no such span, the default link colour
        // stays.
        TextView descText = (TextView) findViewById(R.id.desc_text);
        descText.setMovementMethod(LinkMovementMethod.getInstance());
        final Spanned spanned = Html.fromHtml(getResources().getString(R.string.s_pravicy_text));
        ForegroundColorSpan[] foregroundColorSpans = spanned.getSpans(0, spanned.length(),
                ForegroundColorSpan.class);
        if (foregroundColorSpans.length > 0) {
            descText.setLinkTextColor(foregroundColorSpans[0].getForegroundColor());
        }
        descText.setText(spanned);

        agreeCheck = (CheckBox) findViewById(R.id.agree_check);
        agreeCheck.setChecked(AppSettings.getInstance(this).getPrivacy());
        // Ticking the box accepts the terms and starts the Application services; unticking it only
        // clears the stored flag.
        agreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (agreeCheck.isChecked()) {
                    AppSettings.getInstance(Login.this).setPrivacy(true);
                    Application vars = ((Application) getApplication());
                    vars.initServices();
                } else {
                    AppSettings.getInstance(Login.this).setPrivacy(false);
                }
            }
        });

        if (!AppSettings.getInstance(this).getPrivacy()) {
            final TextView message = new TextView(this);
            message.setPadding(20, 20, 20, 20);
            String descString = getResources().getString(R.string.s_pravicy_content);
            message.setMovementMethod(LinkMovementMethod.getInstance());
            message.setText(Html.fromHtml(descString));
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.s_privacy_title);
            alertDialogBuilder.setView(message);
            alertDialogBuilder.setPositiveButton(R.string.s_privacy_agree,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AppSettings.getInstance(Login.this).setPrivacy(true);
                            Application vars = ((Application) getApplication());
                            agreeCheck.setChecked(true);
                            vars.initServices();
                        }
                    });
            alertDialogBuilder.setNegativeButton(R.string.s_privacy_reject,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            Application vars = ((Application) getApplication());
            vars.initServices();
            // Auto-login uses the stored name, password and login type instead of the form. It
            // sends the same GMT and push fields as onClick and uses request id 0, so the reply
            // goes through the normal login branch. It runs only when privacy was already
            // accepted.
            if (AppSettings.getInstance(this).getAutoLogin()) {
                Calendar mCalendar = Calendar.getInstance();
                int mZoneOffset = mCalendar.get(Calendar.ZONE_OFFSET);
                int mDSTOffset = mCalendar.get(Calendar.DST_OFFSET);
                int offsetMinutes = (mZoneOffset + mDSTOffset) / (60 * 1000);
                int zoneOffset_h = offsetMinutes / 60;
                int zoneOffset_m = offsetMinutes - zoneOffset_h * 60;

                ApiRequest request = new ApiRequest(this, 0, (String) getResources().getText(R.string.s_dialog_signing), "LoginByAndroid");
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("Name", AppSettings.getInstance(this).getUserName());
                data.put("Pass", AppSettings.getInstance(this).getUserPass());

                data.put("LoginType", AppSettings.getInstance(this).getLoginType());
                data.put("GMT", zoneOffset_h + ":" + String.format("%02d", Math.abs(zoneOffset_m)));
                data.put("LoginAPP", Application.loginApp);
                data.put("AppID", AppSettings.getInstance(this).getPushId());
                data.put("ChannelType", AppSettings.getInstance(this).getPushType());
                request.setResponseListener(this);
                request.execute(data);
            }
        }

        // Done on the password keyboard triggers the login button, so it goes through the same
        // privacy check and validation. Returning false leaves the default Done handling in place.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.performClick();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Yes kills the whole process rather than just finishing the activity, which ends everything
     * running in it. No only closes the dialog.
     */
    protected void showExitDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Login.this);
        alertBuilder.setMessage(R.string.s_exit_msg).setTitle(R.string.app_name)
                .setPositiveButton(R.string.s_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton(R.string.s_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Dropdown adapter for the name field. It holds whichever per-tab list setAccounts was last
     * given, not a copy, so removing a row also changes userHistory or plateHistory. The
     * constructor's empty list covers the time before the first setAccounts call.
     */
    private class HistoryAdapter extends BaseAdapter {
        public HistoryAdapter(Context context) {
            this.context = context;
            accounts = new ArrayList<SavedAccount>();
        }

        public void setAccounts(List<SavedAccount> a) {
            accounts = a;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified only by position. The click handlers read the account straight
            // from the adapter's list.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.dropdown_item, viewGroup, false);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.deleteButton = (ImageButton) view.findViewById(R.id.delete);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.nameView.setText(accounts.get(position).name);
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nameInput.setText(accounts.get(position).name);
                    passwordInput.setText(accounts.get(position).password);
                    nameInput.dismissDropDown();
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete asks for confirmation. Yes removes the account from AccountHistory by
                    // name and from the current list at this position, then refreshes the rows. No
                    // and cancelling only close the dialog and the dropdown.
                    AlertDialog alert = new AlertDialog.Builder(Login.this, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.s_delete_account_desc)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                    nameInput.dismissDropDown();
                                }
                            }).create();
                    alert.setButton(getResources().getString(R.string.s_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    history.delete(accounts.get(position).name);
                                    accounts.remove(position);
                                    historyAdapter.notifyDataSetChanged();
                                    nameInput.dismissDropDown();
                                }
                            });
                    alert.setButton2(getResources().getString(R.string.s_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    nameInput.dismissDropDown();
                                }
                            });
                    alert.show();
                }
            });

            return view;
        }

        Context context;
        private List<SavedAccount> accounts;
    }

    /**
     * Caches one dropdown row's name view and delete button, so they are not looked up again when
     * the row is recycled.
     */
    class ViewHolder {
        TextView nameView;
        ImageButton deleteButton;
    }

    /**
     * Returns true only when Play services report SUCCESS. Any other status counts as unavailable
     * for the map choice in onClick.
     */
    public boolean hasPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its
     * rectangle in the window. A null or non-EditText focus returns false, so dispatchTouchEvent
     * leaves the keyboard alone. The strict comparisons treat the exact edge as outside. For
     * example, an input at left 40, top 300, 600 wide and 120 high covers x 40 to 640 and y 300 to
     * 420, so a touch at (100, 350) returns false and one at (100, 500) returns true.
     */
    public boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if ((v != null) && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            // Get the position of current EditText in window to judge if
            // clicking on it or not.
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top
                    && event.getY() < bottom) {
                // Inside the EditText
                return false;
            }
            return true;
        }
        return false;
    }
}
