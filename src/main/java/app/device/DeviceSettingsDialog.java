/*
 * Loads a device's settings from the server, shows the editor for one chosen option and sends the
 * edited value as a command. requestDeviceSettings starts the load, and onResponse copies the
 * reply into the public setting fields and then opens any option that showOptionDialog had to
 * defer. A sent command comes back with an id, which pollHandler asks about up to three times,
 * five seconds apart, while a waiting dialog and a 50 second timer run. resultHandler reports the
 * outcome and reloads settings after an answer. Model 971 gets the TNG commands and other models
 * the WTWD ones; some models also check SIM expiry for payment.
 */
package app.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.activity.AlarmSet;
import com.fw.niuyang.okt.activity.DeviceInfo;
import com.fw.niuyang.okt.activity.Password;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import device.ApiRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every ApiRequest built here registers this object as its listener, so all replies come back
 * through onResponse and are told apart by the request code passed when the request was made: 0
 * settings, 12 SIM status, 13 payment, 1 and 10 command sends, 2 polls.
 */
public class DeviceSettingsDialog implements ApiRequest.ResponseListener {
    Context context;
    /**
     * Set by sendCommand just before each request; onResponse reads it to chain SPOF0 into SPOF1
     * and to reset defaults after D1, UPLOAD or PHB. Because only the latest command is kept, a
     * reply is matched against whatever was sent last.
     */
    public String lastCommandType;

    /**
     * Option id from the most recent showOptionDialog call. onResponse opens it once the first
     * settings reply arrives, but only if showPendingDialog is still true; 0 means nothing is
     * pending.
     */
    private int pendingAction;
    /**
     * Count of polls made for the current command. onResponse sets it to 1 before the first poll
     * and the poll branch stops asking after the third.
     */
    private int retryCount;
    /**
     * Id returned by the server when a command was sent with code 1, passed back as CommandID on
     * every poll.
     */
    private int commandId;
    /**
     * False until a settings reply with state 0 or 2002 arrives; showOptionDialog returns without
     * doing anything while it is false. It is read and written inside synchronized blocks on this
     * object.
     */
    private boolean responseReceived;
    /**
     * Passed as the waiting flag to the settings and SIM requests, and reused by resultHandler
     * when it reloads settings after a command is answered.
     */
    private boolean showWait;
    /**
     * When true, the first settings reply opens pendingAction. onResponse clears it straight
     * after, so later reloads never reopen a dialog the user already saw.
     */
    private boolean showPendingDialog;
    /**
     * 971 selects the TNG commands and dialogs; 172, 173, 174, 175, 177 and 178 also fetch SIM
     * status in the four-argument constructor.
     */
    private int deviceModel;
    /**
     * Spinner dialog shown while a command is outstanding. Non-null means the app is still
     * waiting, which is what the timeout task checks before it shows a toast.
     */
    private Dialog waitingDialog;
    /**
     * Only the four-argument constructor creates it; the payment branch of onResponse uses it to
     * send the PayReq.
     */
    IWXAPI wxApi;

    /**
     * Settings copied from the last settings reply. These string fields are overwritten only when
     * the reply holds a non-empty value, so an empty value keeps the older one.
     */
    public String dhbSetting;
    public String clockSetting;
    public String drinkRemindSetting;
    /**
     * Also saved in AppSettings when read. The sensitivity editor maps values 1 to 4 onto its four
     * spinner items.
     */
    public int sensitivity;
    public int remoteSwitch;
    public int wtwdVoiceMode;
    public int tngVoiceMode;
    /**
     * Format is interval-start,end, e.g. 60-060000,200000. Starts empty, and an empty or
     * hyphen-free value makes the schedule dialog preset nothing.
     */
    public String workSchedule = "";
    /**
     * Sleep window as start,end hours; null or empty opens the sleep editor with the switch off.
     */
    public String nightSleepHours;
    /**
     * TNG timed switch stored end first, as end,start; empty or 0,0 means off.
     */
    public String tngSetting = "";
    /**
     * TNG working interval in minutes as text; an empty value lands in the custom interval branch
     * of its dialog.
     */
    String tngWorkInterval = "";
    /**
     * Reset to defaultUploadInterval when a D1 or UPLOAD command is accepted, and replaced again
     * by the reload that follows an answered command.
     */
    public int uploadInterval;
    /**
     * Label mapped from the SIM's account_status code; showPayDialog starts a payment only for
     * four of the labels.
     */
    public String accountStatus;
    public String simPhoneNumber;
    public String expiryDate;

    public int defaultDelay = 10;
    /**
     * Copied into uploadInterval when a D1 or UPLOAD command is accepted.
     */
    public int defaultUploadInterval = 60;
    /**
     * Copied into dhbSetting when a PHB command is accepted; nothing in this class assigns it, so
     * that copy is null unless a caller set it.
     */
    public String defaultDhbSetting;
    public int defaultMode = 1;


    private LinearLayout inputLayout;
    private AlertDialog.Builder payDialogBuilder;
    private LinearLayout messageLayout;
    /**
     * Interval chosen in the WTWD schedule dialog as text minutes. It keeps its value between
     * openings, so an unparseable schedule leaves the last choice in place.
     */
    String intervalMinutes;
    /**
     * Start and end of the window. The WTWD schedule dialog stores them as HH0000 when confirmed;
     * the TNG switch dialog reuses the same fields for plain hours.
     */
    String startTime;
    String endTime;
    /**
     * Written by the hour picker helper classes whenever a picker value changes or is formatted.
     */
    String startHour;
    String endHour;
    /**
     * On or off state of the time window, shared by the WTWD schedule and TNG switch dialogs. Each
     * dialog presets it from the loaded setting and its radio listener updates it, so the last
     * dialog opened decides the value.
     */
    Boolean workEnabled = false;
    /**
     * Scratch calendar shared by every time picker listener; each tap resets it from the tapped
     * field's text.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Keeps only the hour, so a time picked as 07:30 is written back as 07.
     */
    SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    /**
     * 50 second timeout for the current command; replaced on each new command and cancelled
     * whenever a result arrives so it can't report a second time.
     */
    Timer timeoutTimer;

    /**
     * Handlers built with the no-argument constructor run on the looper of the thread that builds
     * this object, so the timer thread uses them to reach that thread. This one builds and shows a
     * new waiting dialog on every message.
     */
    private Handler showWaitingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                waitingDialog = createWaitingDialog(context, context.getResources().getString(2131493024));
                waitingDialog.show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Dismisses the waiting dialog and clears the field; the null field is what tells the timeout
     * task that waiting has already ended.
     */
    private Handler dismissWaitingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if (waitingDialog != null) {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends one GetResponse request for commandId. Request code 2 routes its reply to the poll
     * branch of onResponse, which decides whether to poll again.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                ApiRequest request = new ApiRequest(context, 2, false, "GetResponse");
                HashMap<String, Object> params = new HashMap<>();
                params.put("CommandID", commandId);
                // The app's stored time zone goes out with every poll.
                params.put("TimeZones", AppSettings.getInstance(context).getTimeZone());
                request.setResponseListener(DeviceSettingsDialog.this);
                request.executePolling(params);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A message with what set to 1 means the device answered; any other value means the last poll
     * still had no answer.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // The waiting dialog goes away first, whatever the outcome.
                dismissWaitingHandler.sendEmptyMessage(0);

                if (msg.what == 1) {
                    Toast.makeText(context, 2131493022, 3000).show();

                    // Cancelling the timer stops the 50 second task from showing a second toast
                    // for the same command.
                    if (timeoutTimer != null) {
                         timeoutTimer.cancel();
                         timeoutTimer.purge();
                    }

                    // Reloads settings so the public fields reflect the change the device just
                    // accepted.
                    requestDeviceSettings(showWait);
                }
                else {
                    Toast.makeText(context, 2131493023, 3000).show();

                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stores only context and model: no wxApi and no settings load, so showOptionDialog returns
     * early until some settings reply reaches onResponse.
     */
    public DeviceSettingsDialog(Context context, int deviceModel) {
        this.context = context;
        this.deviceModel = deviceModel;
    }

    /**
     * Starts the settings load at once. Options requested before the reply are held in
     * pendingAction and opened by onResponse when showPendingDialog is true.
     */
    public DeviceSettingsDialog(Context context, int deviceModel, boolean showWait, boolean showPendingDialog) {
        this.context = context;
        this.showWait = showWait;
        this.showPendingDialog = showPendingDialog;
        wxApi = WXAPIFactory.createWXAPI(context, Application.wxAppId);
        this.deviceModel = deviceModel;

        requestDeviceSettings(showWait);

        // Only these models also ask for SIM status, whose reply can lead to the payment dialog.
        if (deviceModel == 172 || deviceModel == 173 || deviceModel == 175 || deviceModel == 174 || deviceModel == 177 || deviceModel == 178) {
            requestSimStatus(showWait);
        }
    }

    /**
     * Shows the SIM number and expiry date and offers payment. hasNotice is set before anything
     * else, so the expiry checks in onResponse won't show this dialog again.
     */
    private void showPayDialog() {
        AppSettings.getInstance(context).setHasNotice(true);
        messageLayout = new LinearLayout(context);
        messageLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(context);
        // Each #n is replaced by the value; a null field shows as the text null, since
        // String.valueOf of a null object returns that.
        textView. setText(context.getResources().getString(2131493256).replace("#n", String.valueOf(this.simPhoneNumber))
                + "\n" + context.getResources().getString(2131493257).replace("#n", String.valueOf(this.expiryDate)));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.setMargins(30, 15, 30, 15);
        messageLayout.addView(textView, layoutParams);

        payDialogBuilder = new AlertDialog.Builder(context);
        payDialogBuilder.setTitle(context.getString(2131493255)).setView(messageLayout)
                .setNegativeButton(context.getString(2131493250), new DialogInterface.OnClickListener() {
                    // This negative button is the one that starts payment; the positive button
                    // only closes the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        // Payment is requested only for the four labels mapped from codes 00, 02,
                        // 12 and 11; any other status, including the unknown labels, gets a toast
                        // instead.
                        if (accountStatus.equals("正使用") || accountStatus.equals("停机") || accountStatus.equals("停机保号") || accountStatus.equals("沉默期")) {
                            // Request code 13 sends the reply to the payment branch of onResponse,
                            // which builds the PayReq from it.
                            ApiRequest request = new ApiRequest(context, "http://service.example:8090/getaiopenapi.asmx", 13, true, "WxPay");
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("DeviceID", AppSettings.getInstance(context).getSelectedDevice());
                            // The fee goes out as the text 4800, not a number.
                            params.put("TotalFee", String.valueOf(4800));
                            params.put("ObjType", 1);
                            params.put("MealCode", "");
                            request.setResponseListener(DeviceSettingsDialog.this);
                            request.execute(params);
                        }
                        else {
                            Toast.makeText(context, 2131493253, 3000).show();
                        }
                    }
                })
                .setPositiveButton(context.getString(2131493046), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        payDialogBuilder.create();
        payDialogBuilder.show();
    }

    /**
     * Edits the WTWD positioning schedule: an interval plus an optional daily window. The dialog
     * is prefilled from workSchedule, edits go into intervalMinutes and workEnabled, and the
     * positive button rebuilds workSchedule and sends it as WTWDZNDWMS.
     */
    private void showWtwdScheduleDialog() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                .inflate(2131296384, null, false);
        final RadioGroup rg_interval = (RadioGroup) layout.findViewById(2131165702);
        final RadioButton rb_interval_10 = (RadioButton) layout.findViewById(2131165663);
        final RadioButton rb_interval_custom = (RadioButton) layout.findViewById(2131165664);
        final RadioButton rb_interval_60 = (RadioButton) layout.findViewById(2131165665);
        final RadioButton rb_interval_360= (RadioButton) layout.findViewById(2131165666);
        final RadioButton rb_interval_720 = (RadioButton) layout.findViewById(2131165667);
        final RadioButton rb_interval_1440 = (RadioButton) layout.findViewById(2131165668);
        final RadioButton rb_interval_180 = (RadioButton) layout.findViewById(2131165669);
        final RadioGroup rg_window_switch = (RadioGroup) layout.findViewById(2131165703);
        RadioButton rb_window_on = (RadioButton) layout.findViewById(2131165678);
        RadioButton rb_window_off = (RadioButton) layout.findViewById(2131165677);
        final LinearLayout ll_time_layout = (LinearLayout) layout.findViewById(2131165619);
        final EditText et_end_hour = (EditText) layout.findViewById(2131165459);
        final EditText et_start_hour = (EditText) layout.findViewById(2131165792);

        // Built but never attached; the hour fields use the number pickers set below.
        View.OnClickListener hourClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                final EditText editText = (EditText) v;
                try {
                    calendar.setTime(hourFormat.parse(editText.getText().toString()));
                }
                catch (ParseException e) {
                    e.printStackTrace();
                    Date date = new Date();
                    date.setHours(0);
                    date.setMinutes(0);
                    date.setSeconds(0);
                    calendar.setTime(date);
                }

                TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        editText.setText(hourFormat.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(2131493003), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setText("");
                    }
                });

                dialog.setTitle(context.getResources().getString(2131493367));
                dialog.show();
            }
        };

        // The hour fields take no focus and show no cursor, so a tap opens the number picker
        // instead of the keyboard.
        et_start_hour.setInputType(InputType.TYPE_CLASS_PHONE);
        et_start_hour.setCursorVisible(false);
        et_start_hour.setFocusable(false);
        et_start_hour.setFocusableInTouchMode(false);

        et_end_hour.setInputType(InputType.TYPE_CLASS_PHONE);
        et_end_hour.setCursorVisible(false);
        et_end_hour.setFocusable(false);
        et_end_hour.setFocusableInTouchMode(false);

        // Without a hyphen, such as the empty initial value, nothing is preset: no interval radio
        // is checked and intervalMinutes keeps any earlier value.
        if (workSchedule.contains("-")) {
            // The limit of 2 keeps any later hyphen inside the window part.
            String[] scheduleParts = workSchedule.split("-", 2);
            intervalMinutes = scheduleParts[0];

            // Each preset checks its radio and resets the custom label. check() runs before the
            // change listener is set, so intervalMinutes comes only from this parse here.
            if (intervalMinutes != "" && intervalMinutes.equals("10")) {
                rg_interval.check(2131165663);
                rb_interval_custom.setText(context.getResources().getString(2131493066));
            }
            else
            if (intervalMinutes != "" && intervalMinutes.equals("60")) {
                rg_interval.check(2131165665);
                rb_interval_custom.setText(context.getResources().getString(2131493066));
            }
            else
            if (intervalMinutes != "" && intervalMinutes.equals("360")) {
                rg_interval.check(2131165666);
                rb_interval_custom.setText(context.getResources().getString(2131493066));
            }
            else
            if (intervalMinutes != "" && intervalMinutes.equals("720")) {
                rg_interval.check(2131165667);
                rb_interval_custom.setText(context.getResources().getString(2131493066));
            }
            else
            if (intervalMinutes != "" && intervalMinutes.equals("1440")) {
                rg_interval.check(2131165668);
                rb_interval_custom.setText(context.getResources().getString(2131493066));
            }
            else
            if (intervalMinutes != "" && intervalMinutes.equals("180")) {
                rg_interval.check(2131165669);
                rb_interval_custom.setText(context.getResources().getString(2131493066));
            }
            else {
                // Any other value, such as 45, checks the custom radio and shows the number
                // between the label and the unit string.
                rg_interval.check(2131165664);
                rb_interval_custom.setText(context.getResources().getString(2131493066)
                    + ":" + intervalMinutes + context.getResources().getString(2131493202));
            }

            // An empty window or all zeros means the window is off; e.g. 60-000000,000000 opens
            // with the switch off and the hour row hidden.
            if (scheduleParts[1] == "" || scheduleParts[1].length() <= 0 || scheduleParts[1].equals("000000,000000")) {
                rg_window_switch.check(2131165677);
                workEnabled = false;
                ll_time_layout.setVisibility(View.INVISIBLE);
            }
            else {
                rg_window_switch.check(2131165678);
                workEnabled = true;
                ll_time_layout.setVisibility(View.VISIBLE);

                String[] times = scheduleParts[1].split(",");
                // Defaults that stay if the window part has no start or no end.
                et_start_hour.setText("06");
                et_end_hour.setText("20");

                if (times.length > 0) {
                    startTime = times[0];
                    // Only the first two characters, the hour, are shown; 060000 becomes 06.
                    et_start_hour.setText(startTime.substring(0, 2));
                }

                if (times.length > 1) {
                    endTime = times[1];
                    et_end_hour.setText(endTime.substring(0, 2));
                }
            }
        }

        // Preset radios set intervalMinutes directly; the custom radio has no case here and is
        // handled by its click listener.
        rg_interval.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case 2131165663:
                        rb_interval_custom.setText(context.getResources().getString(2131493066));
                        intervalMinutes = "10";
                        break;
                    case 2131165665:
                        rb_interval_custom.setText(context.getResources().getString(2131493066));
                        intervalMinutes = "60";
                        break;
                    case 2131165666:
                        rb_interval_custom.setText(context.getResources().getString(2131493066));
                        intervalMinutes = "360";
                        break;
                    case 2131165667:
                        rb_interval_custom.setText(context.getResources().getString(2131493066));
                        intervalMinutes = "720";
                        break;
                    case 2131165668:
                        rb_interval_custom.setText(context.getResources().getString(2131493066));
                        intervalMinutes = "1440";
                        break;
                    case 2131165669:
                        rb_interval_custom.setText(context.getResources().getString(2131493066));
                        intervalMinutes = "180";
                        break;
                }
            }
        });

        // Each tap on the custom radio asks for minutes, prefilled with the current interval.
        rb_interval_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                final EditText editText = new EditText(context);
                editText.setFocusable(true);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setText(intervalMinutes);
                editText.setHint(context.getResources().getString(2131493158));
                editText.setTextSize(20.0f);
                linearLayout.addView(editText);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(2131493066).setView(linearLayout)
                        .setPositiveButton(context.getResources().getString(2131493046), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (editText.getText().toString() != null && editText.getText().toString().length() > 0) {
                                    int settingValue;
                                    try {
                                        // Text that isn't a number becomes 0 and is then refused
                                        // with the out-of-range values.
                                        settingValue = Integer.valueOf(editText.getText().toString()).intValue();
                                    } catch (NumberFormatException e) {
                                        settingValue = 0;
                                    }
                                    // Accepts 1 to 720 minutes. 0, 721 or non-numeric input leaves
                                    // intervalMinutes unchanged and shows a toast.
                                    if (settingValue > 0 && settingValue < 721) {
                                        intervalMinutes = editText.getText().toString();
                                        rb_interval_custom.setText(context.getResources().getString(2131493066)
                                            + ":" + intervalMinutes + context.getResources().getString(2131493202));
                                    }
                                    else {
                                        Toast.makeText(context, 2131493158, 3000).show();
                                    }
                                }
                                else {
                                    Toast.makeText(context, 2131493158, 3000).show();
                                }
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Once shown, the minute dialog can't be dismissed by tapping outside it.
                alertDialog.setCanceledOnTouchOutside(false);
            }
        });

        // These pickers write two-digit hours into the fields, which the positive button turns
        // into HH0000.
        et_start_hour.setOnClickListener(new StartHourPicker(this, et_start_hour));
        et_end_hour.setOnClickListener(new EndHourPicker(this, et_end_hour));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout).setNegativeButton(context.getResources().getString(2131492990), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setPositiveButton(context.getResources().getString(2131493046), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With the window on, start and end must differ. Interval 60, start 06 and end 20
                // give 60-060000,200000.
                if (workEnabled) {
                    if (!et_start_hour.getText().toString().equals(et_end_hour.getText().toString())) {
                        startTime = et_start_hour.getText().toString() + "0000";
                        endTime = et_end_hour.getText().toString() + "0000";

                        // workSchedule is replaced before the device confirms; an unanswered
                        // command leaves the new text here until the next reload.
                        workSchedule = intervalMinutes + "-" + startTime + "," + endTime;
                        sendCommand("WTWDZNDWMS", workSchedule, 1);
                    }
                    else {
                        // Equal hours send nothing and show a toast; the dialog still closes.
                        Toast.makeText(context, 2131493369, 3000).show();
                    }
                }
                else {
                    // Off keeps the interval and zeroes the window, e.g. 60-000000,000000.
                    workSchedule = intervalMinutes + "-000000,000000";
                    sendCommand("WTWDZNDWMS", workSchedule, 1);
                }
            }
        });
        builder.create().show();

        // Switching the window only changes workEnabled and the hour row's visibility; nothing is
        // sent until the positive button.
        rg_window_switch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case 2131165678:
                        workEnabled = true;
                        ll_time_layout.setVisibility(View.VISIBLE);
                        break;
                    case 2131165677:
                        workEnabled = false;
                        ll_time_layout.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * Edits the TNG working interval in the shared schedule layout with every window control
     * hidden; the positive button sends tngWorkInterval as TNGWORK.
     */
    private void showTngScheduleDialog() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                .inflate(2131296384, null, false);
        final RadioGroup rg_interval = (RadioGroup) layout.findViewById(2131165702);
        final RadioButton rb_interval_10 = (RadioButton) layout.findViewById(2131165663);
        final RadioButton rb_interval_custom = (RadioButton) layout.findViewById(2131165664);
        final RadioButton rb_interval_60 = (RadioButton) layout.findViewById(2131165665);
        final RadioButton rb_interval_360= (RadioButton) layout.findViewById(2131165666);
        final RadioButton rb_interval_720 = (RadioButton) layout.findViewById(2131165667);
        final RadioButton rb_interval_1440 = (RadioButton) layout.findViewById(2131165668);
        final RadioButton rb_interval_180 = (RadioButton) layout.findViewById(2131165669);
        LinearLayout ll_window_switch = (LinearLayout) layout.findViewById(2131165620);
        final RadioGroup rg_window_switch = (RadioGroup) layout.findViewById(2131165703);
        final RadioButton rb_window_on = (RadioButton) layout.findViewById(2131165678);
        final RadioButton rb_window_off = (RadioButton) layout.findViewById(2131165677);
        final LinearLayout ll_time_layout = (LinearLayout) layout.findViewById(2131165619);
        final EditText et_end_hour = (EditText) layout.findViewById(2131165459);
        final EditText et_start_hour = (EditText) layout.findViewById(2131165792);

        // Switch, hours and their containers are hidden, so only the interval can be changed here.
        ll_window_switch.setVisibility(View.GONE);
        rg_window_switch.setVisibility(View.GONE);
        rb_window_off.setVisibility(View.GONE);
        ll_time_layout.setVisibility(View.GONE);
        et_end_hour.setVisibility(View.GONE);
        et_start_hour.setVisibility(View.GONE);
        ll_window_switch.setVisibility(View.GONE);

        et_start_hour.setInputType(InputType.TYPE_CLASS_PHONE);
        et_start_hour.setCursorVisible(false);
        et_start_hour.setFocusable(false);
        et_start_hour.setFocusableInTouchMode(false);

        et_end_hour.setInputType(InputType.TYPE_CLASS_PHONE);
        et_end_hour.setCursorVisible(false);
        et_end_hour.setFocusable(false);
        et_end_hour.setFocusableInTouchMode(false);

        // Same preset matching as the WTWD dialog, but on the whole value; an empty interval ends
        // in the custom branch with nothing between label and unit.
        if (tngWorkInterval != "" && tngWorkInterval.equals("10")) {
            rg_interval.check(2131165663);
            rb_interval_custom.setText(context.getResources().getString(2131493066));
        }
        else
        if (tngWorkInterval != "" && tngWorkInterval.equals("60")) {
            rg_interval.check(2131165665);
            rb_interval_custom.setText(context.getResources().getString(2131493066));
        }
        else
        if (tngWorkInterval != "" && tngWorkInterval.equals("360")) {
            rg_interval.check(2131165666);
            rb_interval_custom.setText(context.getResources().getString(2131493066));
        }
        else
        if (tngWorkInterval != "" && tngWorkInterval.equals("720")) {
            rg_interval.check(2131165667);
            rb_interval_custom.setText(context.getResources().getString(2131493066));
        }
        else
        if (tngWorkInterval != "" && tngWorkInterval.equals("1440")) {
            rg_interval.check(2131165668);
            rb_interval_custom.setText(context.getResources().getString(2131493066));
        }
        else
        if (tngWorkInterval != "" && tngWorkInterval.equals("180")) {
            rg_interval.check(2131165669);
            rb_interval_custom.setText(context.getResources().getString(2131493066));
        }
        else {
            rg_interval.check(2131165664);
            rb_interval_custom.setText(context.getResources().getString(2131493066)
                    + ":" + tngWorkInterval + context.getResources().getString(2131493202));
        }

        rg_interval.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case 2131165663:
                        rb_interval_custom.setText(context.getResources().getString(2131493066));
                        tngWorkInterval = "10";
                        break;
                    case 2131165665:
                        rb_interval_custom.setText(context.getResources().getString(2131493066));
                        tngWorkInterval = "60";
                        break;
                    case 2131165666:
                        rb_interval_custom.setText(context.getResources().getString(2131493066));
                        tngWorkInterval = "360";
                        break;
                    case 2131165667:
                        rb_interval_custom.setText(context.getResources().getString(2131493066));
                        tngWorkInterval = "720";
                        break;
                    case 2131165668:
                        rb_interval_custom.setText(context.getResources().getString(2131493066));
                        tngWorkInterval = "1440";
                        break;
                    case 2131165669:
                        rb_interval_custom.setText(context.getResources().getString(2131493066));
                        tngWorkInterval = "180";
                        break;
                }
            }
        });

        // Same 1 to 720 minute check as the WTWD dialog, but it writes tngWorkInterval.
        rb_interval_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                final EditText editText = new EditText(context);
                editText.setFocusable(true);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setText(tngWorkInterval);
                editText.setHint(context.getResources().getString(2131493158));
                editText.setTextSize(20.0f);
                linearLayout.addView(editText);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(2131493066).setView(linearLayout)
                        .setPositiveButton(context.getResources().getString(2131493046), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (editText.getText().toString() != null && editText.getText().toString().length() > 0) {
                                    int settingValue;
                                    try {
                                        settingValue = Integer.valueOf(editText.getText().toString()).intValue();
                                    } catch (NumberFormatException e) {
                                        settingValue = 0;
                                    }
                                    if (settingValue > 0 && settingValue < 721) {
                                        tngWorkInterval = editText.getText().toString();
                                        rb_interval_custom.setText(context.getResources().getString(2131493066)
                                                + ":" + tngWorkInterval + context.getResources().getString(2131493202));
                                    }
                                    else {
                                        Toast.makeText(context, 2131493158, 3000).show();
                                    }
                                }
                                else {
                                    Toast.makeText(context, 2131493158, 3000).show();
                                }
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        });

        et_start_hour.setOnClickListener(new TngStartHourPicker(this, et_start_hour));
        et_end_hour.setOnClickListener(new TngEndHourPicker(this, et_end_hour));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout).setNegativeButton(context.getResources().getString(2131492990), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setPositiveButton(context.getResources().getString(2131493046), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Sends tngWorkInterval as it stands, which is an empty string if nothing was
                // loaded or chosen.
                sendCommand("TNGWORK", tngWorkInterval, 1);
            }
        });
        builder.create().show();

        // Registered although this dialog hides the window controls, so the user can't trigger it
        // here.
        rg_window_switch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case 2131165678:
                        workEnabled = true;
                        ll_time_layout.setVisibility(View.VISIBLE);
                        break;
                    case 2131165677:
                        workEnabled = false;
                        ll_time_layout.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * Builds a non-cancelable dialog with a rotating image and the given text; the caller shows
     * it. Only the inner LinearLayout becomes the content view.
     */
    public static Dialog createWaitingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(2131296364, null);
        LinearLayout layout = (LinearLayout) view.findViewById(2131165440);
        ImageView imageView = (ImageView) view.findViewById(2131165534);
        TextView tv = (TextView) view.findViewById(2131165883);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.dialog_progress_rotate);
        imageView.startAnimation(animation);
        tv.setText(msg);
        Dialog waitingDialog = new Dialog(context, 2131558754);
        waitingDialog.setCancelable(false);
        waitingDialog.setContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return waitingDialog;
    }

    /**
     * Fetches settings for the selected device with request code 0, the code onResponse's settings
     * branch handles.
     */
    private void requestDeviceSettings(boolean showWaitingDialog) {
        ApiRequest request = new ApiRequest(context, 0, showWaitingDialog, "GetDeviceSetInfo");
        HashMap<String, Object> params = new HashMap<>();
        // The device id is read when the request is built, so each request uses whichever device
        // is selected at that moment.
        params.put("DeviceID", AppSettings.getInstance(context).getSelectedDevice());
        request.setResponseListener(this);
        request.execute(params);
    }

    /**
     * Request code 12, handled by the SIM branch of onResponse.
     */
    private void requestSimStatus(boolean showWaitingDialog) {
        ApiRequest request = new ApiRequest(context, 12, showWaitingDialog, "GetSIMStatus");
        HashMap<String, Object> params = new HashMap<>();
        params.put("DeviceID", AppSettings.getInstance(context).getSelectedDevice());
        request.setResponseListener(this);
        request.execute(params);
    }

    /**
     * Edits the TNG timed switch: on with a start and end hour, or off. The interval controls are
     * hidden, and the positive button sends TNGDSKG.
     */
    private void showTngSwitchDialog() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                .inflate(2131296384, null, false);
        final RadioGroup rg_interval = (RadioGroup) layout.findViewById(2131165702);
        RadioButton rb_interval_10 = (RadioButton) layout.findViewById(2131165663);
        RadioButton rb_interval_custom = (RadioButton) layout.findViewById(2131165664);
        RadioButton rb_interval_60 = (RadioButton) layout.findViewById(2131165665);
        RadioButton rb_interval_360= (RadioButton) layout.findViewById(2131165666);
        RadioButton rb_interval_720 = (RadioButton) layout.findViewById(2131165667);
        RadioButton rb_interval_1440 = (RadioButton) layout.findViewById(2131165668);
        RadioButton rb_interval_180 = (RadioButton) layout.findViewById(2131165669);
        final RadioGroup rg_window_switch = (RadioGroup) layout.findViewById(2131165703);
        final RadioButton rb_window_on = (RadioButton) layout.findViewById(2131165678);
        final RadioButton rb_window_off = (RadioButton) layout.findViewById(2131165677);
        final LinearLayout ll_time_layout = (LinearLayout) layout.findViewById(2131165619);
        final EditText et_end_hour = (EditText) layout.findViewById(2131165459);
        final EditText et_start_hour = (EditText) layout.findViewById(2131165792);
        LinearLayout ll_radio_group_interval = (LinearLayout) layout.findViewById(2131165621);
        LinearLayout ll_interval_section = (LinearLayout) layout.findViewById(2131165622);

        // Hides the interval section so only the switch and hours show.
        ll_interval_section.setVisibility(View.GONE);
        ll_radio_group_interval.setVisibility(View.GONE);
        rg_interval.setVisibility(View.GONE);

        et_start_hour.setInputType(InputType.TYPE_CLASS_PHONE);
        et_start_hour.setCursorVisible(false);
        et_start_hour.setFocusable(false);
        et_start_hour.setFocusableInTouchMode(false);

        et_end_hour.setInputType(InputType.TYPE_CLASS_PHONE);
        et_end_hour.setCursorVisible(false);
        et_end_hour.setFocusable(false);
        et_end_hour.setFocusableInTouchMode(false);

        // Empty or 0,0 means off; the hour row is hidden.
        if (tngSetting == "" || tngSetting.length() <= 0 || tngSetting.equals("0,0")) {
            rg_window_switch.check(2131165677);
            workEnabled = false;
            ll_time_layout.setVisibility(View.INVISIBLE);
        }
        else {
            rg_window_switch.check(2131165678);
            workEnabled = true;
            ll_time_layout.setVisibility(View.VISIBLE);

            // Stored as "end,start"
            String[] hours = tngSetting.split(",");

            if (hours.length > 1) {
                // The second part is the start hour and the first the end, e.g. 22,8 shows start 8
                // and end 22.
                et_start_hour.setText(hours[1]);
            }

            if (hours.length > 0) {
                et_end_hour.setText(hours[0]);
            }
        }

        // The plain pickers write hours without padding, e.g. 8, matching the loaded format.
        et_start_hour.setOnClickListener(new PlainStartHourPicker(this, et_start_hour));
        et_end_hour.setOnClickListener(new PlainEndHourPicker(this, et_end_hour));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout).setNegativeButton(context.getResources().getString(2131492990), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setPositiveButton(context.getResources().getString(2131493046), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (workEnabled) {
                    // Start and end must differ; two empty fields, as when the switch was off and
                    // no hour was picked, count as equal and are refused.
                    if (!et_start_hour.getText().toString().equals(et_end_hour.getText().toString())) {
                        startTime = et_start_hour.getText().toString();
                        endTime = et_end_hour.getText().toString();
                        // End goes first: start 8 and end 22 give 22,8, the same order the setting
                        // is loaded in.
                        String timedSwitch = endTime + "," + startTime;
                        sendCommand("TNGDSKG", timedSwitch, 1);
                    }
                    else {
                        Toast.makeText(context, 2131493369, 3000).show();
                    }
                }
                else {
                    // Off is sent as 0,0, which the next load reads as off again.
                    sendCommand("TNGDSKG", "0,0", 1);
                }
            }
        });
        builder.create().show();

        rg_window_switch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case 2131165678:
                        workEnabled = true;
                        ll_time_layout.setVisibility(View.VISIBLE);
                        break;
                    case 2131165677:
                        workEnabled = false;
                        ll_time_layout.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * Single callback for every request made here. code is the request code, so each branch below
     * parses its own reply format; a JSON parse failure only prints the stack trace.
     */
    @Override
    public void onResponse(String action, int code, String result) {
        int state;

        // Settings reply: state 0 copies values into the fields, and both 0 and 2002 unblock
        // showOptionDialog; any other state leaves the gate closed.
        if (code == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                state = jsonObject.getInt("state");
                if (state == 0) {
                    if (jsonObject.has("bmd") && jsonObject.getString("bmd").length() > 0) {
                        String currentDelay = jsonObject.getString("bmd");
                    }
                    if (jsonObject.has("sos1") && jsonObject.getString("sos1").length() > 0) {
                        String currentSos1 = jsonObject.getString("sos1");
                    }
                    if (jsonObject.has("sos2") && jsonObject.getString("sos2").length() > 0) {
                        String currentSos2 = jsonObject.getString("sos2");
                    }
                    if (jsonObject.has("sos3") && jsonObject.getString("sos3").length() > 0) {
                        String currentSos3 = jsonObject.getString("sos3");
                    }
                    if (jsonObject.has("dhb") && jsonObject.getString("dhb").length() > 0) {
                        dhbSetting = jsonObject.getString("dhb");
                    }
                    if (jsonObject.has("gsensor") && jsonObject.getString("gsensor").length() > 0) {
                        String currentgSensor = jsonObject.getString("gsensor");
                    }
                    if (jsonObject.has("isEnable") && jsonObject.getString("isEnable").length() > 0) {
                        String currentIsEnable = jsonObject.getString("isEnable");
                    }
                    if (jsonObject.has("workModel") && jsonObject.getString("workModel").length() > 0) {
                        String currentWorkModel = jsonObject.getString("workModel");
                    }
                    if (jsonObject.has("workTime") && jsonObject.getString("workTime").length() > 0) {
                        int currentWorkTime = Integer.parseInt(jsonObject.getString("workTime"));
                    }
                    // Sensitivity is also saved in AppSettings for use outside this object.
                    if (jsonObject.has("SENSITIVITY") && jsonObject.getString("SENSITIVITY").length() > 0) {
                        this.sensitivity = Integer.parseInt(jsonObject.getString("SENSITIVITY"));
                        AppSettings.getInstance(context).setSensitivity(this.sensitivity);
                    }
                    if (jsonObject.has("WTWDYCKGJ") && jsonObject.getString("WTWDYCKGJ").length() > 0) {
                        this.remoteSwitch = Integer.parseInt(jsonObject.getString("WTWDYCKGJ"));
                    }
                    if (jsonObject.has("WTWDYY") && jsonObject.getString("WTWDYY").length() > 0) {
                        this.wtwdVoiceMode = Integer.parseInt(jsonObject.getString("WTWDYY"));
                    }
                    if (jsonObject.has("TNGYY") && jsonObject.getString("TNGYY").length() > 0) {
                        this.tngVoiceMode = Integer.parseInt(jsonObject.getString("TNGYY"));
                    }
                    // These four keys are taken even when empty, so an empty server value clears
                    // the stored schedule or switch.
                    if (jsonObject.has("WTWDZNDWMS")) {
                        this.workSchedule = jsonObject.getString("WTWDZNDWMS");
                    }
                    if (jsonObject.has("WTWDYJXM")) {
                        this.nightSleepHours = jsonObject.getString("WTWDYJXM");
                    }
                    if (jsonObject.has("TNGDSKG")) {
                        this.tngSetting = jsonObject.getString("TNGDSKG");
                    }
                    if (jsonObject.has("TNGWORK")) {
                        this.tngWorkInterval = jsonObject.getString("TNGWORK");
                    }
                    if (jsonObject.has("hrtstart") && jsonObject.getString("hrtstart").length() > 0) {
                        int currentHrtstart = Integer.parseInt(jsonObject.getString("hrtstart"));
                    }
                    if (jsonObject.has("drinkremind") && jsonObject.getString("drinkremind").length() > 0) {
                        this.drinkRemindSetting = jsonObject.getString("drinkremind");
                    }
                    if (jsonObject.has("clock") && jsonObject.getString("clock").length() > 0) {
                        this.clockSetting = jsonObject.getString("clock");
                    }
                    if (jsonObject.has("centerPhone") && jsonObject.getString("centerPhone").length() > 0) {
                        String centerPhone = jsonObject.getString("centerPhone");
                    }
                    if (jsonObject.has("silencetime") && jsonObject.getString("silencetime").length() > 0) {
                        String silenceTime = jsonObject.getString("silencetime");
                    }
                    if (jsonObject.has("remove") && jsonObject.getString("remove").length() > 0) {
                        int currentRemove = Integer.parseInt(jsonObject.getString("remove"));
                    }
                    if (jsonObject.has("uploadTime") && jsonObject.getString("uploadTime").length() > 0) {
                        this.uploadInterval = Integer.parseInt(jsonObject.getString("uploadTime"));
                    }
                    if (jsonObject.has("spof0")) {
                        String currentSpof0 = jsonObject.getString("spof0");
                    }
                    if (jsonObject.has("spof1")) {
                        String currentSpof1 = jsonObject.getString("spof1");
                    }

                    // Marks settings as loaded and opens the deferred option at most once;
                    // clearing showPendingDialog keeps later reloads from opening it again.
                    synchronized (this) {
                        this.responseReceived = true;

                        if (showPendingDialog && pendingAction != 0)
                            showOptionDialog(pendingAction);

                        showPendingDialog = false;
                    }
                }
                else
                if (state == 2002) {
                    this.responseReceived = true;

                    if (this.showPendingDialog && this.pendingAction != 0)
                        showOptionDialog(this.pendingAction);

                    showPendingDialog = false;
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        else
        if (code == 12) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getInt("code") == 200) {
                    String data = jsonObject.getString("data");
                    JSONObject jsonDetails = new JSONObject(data);
                    simPhoneNumber = jsonDetails.getString("msisdn");
                    expiryDate = jsonDetails.getString("expiry_date");
                    String accountStatusFull = jsonDetails.getString("account_status");
                    String expiryDateAgain;

                    // The raw status code and expiry date are also saved in AppSettings.
                    AppSettings.getInstance(context).setAccountStatus(accountStatusFull);
                    AppSettings.getInstance(context).setExpiryDate(jsonDetails.getString("expiry_date"));

                    // Maps the two-digit status code to a label; 99 and any unlisted code share
                    // the same label.
                    if (accountStatusFull.equals("00")) {
                        accountStatus = "正使用";
                    }
                    else
                    if (accountStatusFull.equals("10")) {
                        accountStatus = "测试期";
                    }
                    else
                    if (accountStatusFull.equals("02")) {
                        accountStatus = "停机";
                    }
                    else
                    if (accountStatusFull.equals("03")) {
                        accountStatus = "预销号";
                    }
                    else
                    if (accountStatusFull.equals("04")) {
                        accountStatus = "销号";
                    }
                    else
                    if (accountStatusFull.equals("11")) {
                        accountStatus = "沉默期";
                    }
                    else
                    if (accountStatusFull.equals("12")) {
                        accountStatus = "停机保号";
                    }
                    else
                    if (accountStatusFull.equals("99")) {
                        accountStatus = "未知";
                    }
                    else {
                        accountStatus = "未知";
                    }

                    // Compares the saved login time with the expiry date, both read as yyyy-MM-dd.
                    String loginDate = AppSettings.getInstance(context).getLoginTime();
                    expiryDateAgain = expiryDate;

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date d1 = null;
                    Date d2 = null;
                    try {
                        d1 = sdf.parse(loginDate);
                    }
                    catch (ParseException e) {
                        e.printStackTrace();
                    }

                    try {
                        d2 = sdf.parse(expiryDateAgain);
                    }
                    catch (ParseException e) {
                        e.printStackTrace();
                    }

                    GregorianCalendar cal1 = new GregorianCalendar();
                    GregorianCalendar cal2 = new GregorianCalendar();
                    cal1.setTime(d1);
                    cal2.setTime(d2);
                    // Whole days left until the SIM expires
                    long time = (cal2.getTimeInMillis() - cal1.getTimeInMillis()) / 86400000;

                    // Shows the payment dialog when expiry is within 30 days and simTime is 2, or
                    // within 90 days and simTime is 3, and no notice was shown yet. Expiry 20 days
                    // after login gives 20 and qualifies for both; an already expired SIM gives a
                    // negative count and qualifies too.
                    if (time <= 30 && AppSettings.getInstance(context).getSimTime().equals("2") && !AppSettings.getInstance(context).getHasNotice()) {
                        showPayDialog();
                    }
                    else
                    if (time <= 90 && AppSettings.getInstance(context).getSimTime().equals("3") && !AppSettings.getInstance(context).getHasNotice()) {
                        showPayDialog();
                    }
                }
                else {
                    // A non-200 code changes only the label; the number and expiry fields keep
                    // older values.
                    accountStatus = "未知卡号";
                }
            }
            catch (JSONException ex1) {
                ex1.printStackTrace();
            }
        }
        else
        if (code == 13) {
            // Payment reply: Code 0 carries the fields for PayReq, which is sent only if
            // registering the app id succeeds; otherwise the server's Message is shown.
            try {
                JSONObject jsonObject = new JSONObject(result);
                state = jsonObject.getInt("Code");

                if (state == 0) {
                    PayReq req = new PayReq();
                    req.appId = Application.wxAppId;
                    req.partnerId = jsonObject.getString("partnerid");;
                    req.prepayId = jsonObject.getString("prepay_id");
                    req.nonceStr = jsonObject.getString("nonce_str");
                    req.timeStamp = jsonObject.getString("timestamp");
                    req.packageValue = jsonObject.getString("package");
                    req.sign = jsonObject.getString("sign");

                    if (wxApi.registerApp(Application.wxAppId)) {
                        wxApi.sendReq(req);
                    }
                }
                else {
                    String reason = jsonObject.getString("Message");
                    Toast.makeText(context, reason, 3000).show();
                }
            }
            catch (JSONException ex2) {
                ex2.printStackTrace();
            }
        }
        else
        if (code == 1) {
            // SPOF0 and SPOF1 chain: any result other than 0 for SPOF0 sends SPOF1 with a fixed
            // parameter, whose reply lands in the next branch. A 0 result shows a toast and ends
            // the chain, and neither is polled.
            if (lastCommandType.equals("SPOF0")) {
                if (result.equals("0")) {
                    Toast.makeText(context, 2131493017, 3000).show();
                }
                else {
                    sendCommand("SPOF1", "23:59,0,1111111", 1);
                }
            }
            else
            if (lastCommandType.equals("SPOF1")) {
                if (result.equals("0")) {
                    Toast.makeText(context, 2131493017, 3000).show();
                }
                else {
                    Toast.makeText(context, 2131493022, 3000).show();
                }
            }
            else
            if (result.equals("-1")) {
                Toast.makeText(context, 2131493099, 3000).show();
            }
            else
            if (result.equals("-2")) {
                Toast.makeText(context, 2131493100, 3000).show();
            }
            else
            if (result.equals("-3")) {
                Toast.makeText(context, 2131493017, 3000).show();
            }
            else
            if (result.equals("-4")) {
                Toast.makeText(context, 2131493016, 3000).show();
            }
            else
            if (result.equals("-5")) {
                Toast.makeText(context, 2131493020, 3000).show();
            }
            else {
                // Any other result means the command was accepted. For commands other than S2, S8,
                // SOS and WORKTIME, D1 or UPLOAD resets uploadInterval to the default and PHB
                // resets dhbSetting, until a reload after an answer overwrites them.
                if (!lastCommandType.equals("S2")
                        && !lastCommandType.equals("S8")
                        && !lastCommandType.equals("SOS")
                        && !lastCommandType.equals("WORKTIME")) {
                    if (lastCommandType.equals("D1") || lastCommandType.equals("UPLOAD")) {
                        uploadInterval = defaultUploadInterval;
                    }
                    else
                    if (lastCommandType.equals("PHB")) {
                        dhbSetting = defaultDhbSetting;
                    }
                }

                // The waiting dialog stays up until resultHandler, a 2002 or error poll reply, or
                // the timeout dismisses it.
                showWaitingHandler.sendEmptyMessage(0);

                // An older timeout is cancelled first, so only one is ever pending.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }

                timeoutTimer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread has no looper; preparing one lets Toast be created
                        // there.
                        Looper.prepare();

                        // A null dialog means a result already arrived, so the timeout says
                        // nothing.
                        if (waitingDialog != null) {
                            Toast.makeText(context, 2131493023, 3000).show();
                            dismissWaitingHandler.sendEmptyMessage(0);
                        }

                        timeoutTimer = null;
                        Looper.loop();
                    }
                };
                // 5 * 10000 is 50000 ms, 50 seconds, longer than the three polls spaced five
                // seconds apart.
                timeoutTimer.schedule(task,5 * 10000);

                // The command result is the id used to poll for the device's reply. Any other text
                // (empty when the server can't be reached) polls nothing, and the timeout above
                // reports the failure.
                retryCount = 1;
                try {
                    commandId = Integer.parseInt(result);
                } catch (NumberFormatException e) {
                    return;
                }
                // The first poll goes out at once; later ones are delayed by the poll branch.
                pollHandler.sendEmptyMessage(0);
            }
        }
        else
        if (code == 10) {
            if (result.equals("-1")) {
                Toast.makeText(context, 2131493099, 3000).show();
            }
            else
            if (result.equals("-2")) {
                Toast.makeText(context, 2131493100, 3000).show();
            }
            else
            if (result.equals("-3")) {
                Toast.makeText(context, 2131493017, 3000).show();
            }
            else
            if (result.equals("-4")) {
                Toast.makeText(context, 2131493016, 3000).show();
            }
            else
            if (result.equals("-5")) {
                Toast.makeText(context, 2131493020, 3000).show();
            }
            else {
                Toast.makeText(context, 2131493021, 3000).show();
            }
        }
        else
        if (code == 2) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getInt("state") == 0) {
                    if (jsonObject.getInt("isResponse") == 0) {
                        if (retryCount < 3) {
                            retryCount++;
                            pollHandler.sendEmptyMessageDelayed(0, 5000);
                        }
                        else {
                            resultHandler.sendEmptyMessage(0);
                        }
                    }
                    else {
                        // The device answered: resultHandler toasts, cancels the timeout and
                        // reloads settings.
                        resultHandler.sendEmptyMessage(1);
                    }
                }
                else if (jsonObject.getInt("state") == 2002) {
                    if (timeoutTimer != null) {
                         timeoutTimer.cancel();
                         timeoutTimer.purge();
                    }

                    dismissWaitingHandler.sendEmptyMessage(0);
                    Toast.makeText(context, 2131493224, 3000).show();
                }
                else {
                    if (timeoutTimer != null) {
                         timeoutTimer.cancel();
                         timeoutTimer.purge();
                    }

                    dismissWaitingHandler.sendEmptyMessage(0);
                    Toast.makeText(context, 2131493132, 3000).show();
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends one command for the selected device. lastCommandType is set first so onResponse can
     * tell which command a reply belongs to; code picks the reply branch, 1 to poll and 10 not to.
     */
    public void sendCommand(String commandType, String parameter, int code) {
        lastCommandType = commandType;
        // Always passes true for the waiting flag.
        ApiRequest request = new ApiRequest(context, code, true, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<>();
        // SN is always empty and Model always 0; only type and parameter change per command.
        params.put("SN", "");
        params.put("DeviceID", AppSettings.getInstance(context).getSelectedDevice());
        params.put("CommandType", commandType);
        params.put("Model", 0);
        params.put("Paramter", parameter);
        request.setResponseListener(this);
        request.execute(params);
    }

    /**
     * Opens the editor for one option. actionId is a string resource id, also used as the dialog
     * title; each if tests a distinct id, so at most one branch runs.
     */
    public void showOptionDialog(int actionId) {
        // Stored before the gate so a call made before settings load can be replayed by
        // onResponse.
        pendingAction = actionId;

        // Deferred until the device settings have been loaded
        synchronized (this) {
            if (!responseReceived)
                return;
        }

        if (actionId == 2131492995) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            String[] options = {context.getResources().getString(2131492971),
                    context.getResources().getString(2131492973),
                    context.getResources().getString(2131492972),
                    context.getResources().getString(2131492970)};

            ArrayAdapter arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, options);
            final Spinner sp = new Spinner(context);
            sp.setAdapter(arrayAdapter);

            // Sensitivity 1 to 4 selects positions 0 to 3; any other value leaves the first item
            // selected.
            switch (sensitivity) {
                case 1:
                    sp.setSelection(0);
                    break;
                case 2:
                    sp.setSelection(1);
                    break;
                case 3:
                    sp.setSelection(2);
                    break;
                case 4:
                    sp.setSelection(3);
                    break;
                default:
                    break;
            }

            linearLayout.addView(sp);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            layoutParams.setMargins(30, 15, 0, 15);

            RelativeLayout hintLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // A red hint line sits under the spinner, vertically centred and left-aligned.
            hintParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            hintParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            hintParams.setMargins(0, 0, 0, 0);
            TextView textView = new TextView(context);
            textView.setText(2131492996);
            textView.setTextColor(Color.RED);
            hintLayout.addView(textView, hintParams);
            linearLayout.addView(hintLayout, layoutParams);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(actionId).setView(linearLayout)
                    .setNegativeButton(context.getString(2131492990), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getString(2131493046), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Sends the position plus one, e.g. the third item sends 3, with code
                            // 10 so the reply isn't polled.
                            sendCommand("SENSITIVITY", String.valueOf(sp.getSelectedItemPosition() + 1), 10);
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // Free text is sent unchanged, even when empty: TNGTC for model 971, WTWDTOUCHUAN
        // otherwise.
        if (actionId == 2131493259) {
            inputLayout = new LinearLayout(context);
            inputLayout.setOrientation(LinearLayout.VERTICAL);

            final EditText editText = new EditText(context);
            editText.setHint(context.getResources().getString(2131493259));
            editText.setFocusable(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            inputLayout.addView(editText);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(actionId).setView(inputLayout)
                    .setNegativeButton(context.getString(2131492990), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getString(2131493046), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (deviceModel == 971) {
                                sendCommand("TNGTC", editText.getText().toString(), 1);
                            }
                            else {
                                sendCommand("WTWDTOUCHUAN", editText.getText().toString(), 1);
                            }
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // Opens the AlarmSet activity; no command is sent.
        if (actionId == 2131492864) {
            Intent intent = new Intent();
            intent.setClass(context, AlarmSet.class);
            context.startActivity(intent);
        }

        // Opens the schedule editor for the model.
        if (actionId == 2131493373) {
            if (deviceModel == 971) {
                showTngScheduleDialog();
            }
            else {
                showWtwdScheduleDialog();
            }
        }

        // Confirmation dialogs share one message; the positive button sends a command with an
        // empty parameter, the TNG or WTWD one by model.
        if (actionId == 2131492898) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(actionId).setMessage(2131493352)
                    .setNegativeButton(context.getString(2131492990), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getString(2131493046), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (deviceModel == 971) {
                                sendCommand("TNGFACTORY", "", 1);
                            }
                            else {
                                sendCommand("WTWDHFCC", "", 1);
                            }
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        if (actionId == 2131493107) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(actionId).setMessage(2131493352)
                    .setNegativeButton(context.getString(2131492990), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getString(2131493046), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (deviceModel == 971) {
                                sendCommand("TNGLJDW", "", 1);
                            }
                            else {
                                sendCommand("WTWDLJDW", "", 1);
                            }
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // Sends TNGCSCX for every model.
        if (actionId == 2131493245) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(actionId).setMessage(2131493352)
                    .setNegativeButton(context.getString(2131492990), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getString(2131493046), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            sendCommand("TNGCSCX", "", 1);
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        if (actionId == 2131492896) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(actionId).setMessage(2131493352)
                    .setNegativeButton(context.getString(2131492990), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getString(2131493046), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (deviceModel == 971) {
                                sendCommand("TNGREBOOT", "", 1);
                            }
                            else {
                                sendCommand("WTWDCQ", "", 1);
                            }
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // Remote switch: remoteSwitch 0 or 1 selects that position and the positive button sends
        // the position itself. The item order here is the reverse of the voice list below, so
        // position 0 shows a different label in each.
        if (actionId == 2131493301) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            String[] options = {context.getResources().getString(2131493240),
                    context.getResources().getString(2131493005)};

            ArrayAdapter arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, options);
            final Spinner sp = new Spinner(context);
            sp.setAdapter(arrayAdapter);

            switch (remoteSwitch) {
                case 0:
                    sp.setSelection(0);
                    break;
                case 1:
                    sp.setSelection(1);
                    break;
                default:
                    break;
            }

            linearLayout.addView(sp);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(actionId).setView(linearLayout)
                    .setNegativeButton(context.getString(2131492990), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getString(2131493046), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            sendCommand("WTWDYCKGJ", String.valueOf(sp.getSelectedItemPosition()), 1);
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // Voice mode: tngVoiceMode for model 971, wtwdVoiceMode otherwise; the spinner position is
        // sent as the value.
        if (actionId == 2131493211) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            String[] options = {context.getResources().getString(2131493005),
                    context.getResources().getString(2131493240)};

            ArrayAdapter arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, options);
            final Spinner sp = new Spinner(context);
            sp.setAdapter(arrayAdapter);

            if (deviceModel == 971) {
                switch (this.tngVoiceMode) {
                    case 0:
                        sp.setSelection(0);
                        break;
                    case 1:
                        sp.setSelection(1);
                        break;
                    default:
                        break;
                }
            }
            else {
                switch (this.wtwdVoiceMode) {
                    case 0:
                        sp.setSelection(0);
                        break;
                    case 1:
                        sp.setSelection(1);
                        break;
                    default:
                        break;
                }
            }

            linearLayout.addView(sp);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(actionId).setView(linearLayout)
                    .setNegativeButton(context.getString(2131492990), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getString(2131493046), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (deviceModel == 971) {
                                sendCommand("TNGYY", String.valueOf(sp.getSelectedItemPosition()), 1);
                            }
                            else {
                                sendCommand("WTWDYY", String.valueOf(sp.getSelectedItemPosition()), 1);
                            }
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // Model 971 gets the TNG timed switch; others get the sleep-hours editor built below.
        if (actionId == 2131493368) {
            if (deviceModel == 971) {
                showTngSwitchDialog();
            }
            else {
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(50, 20, 50, 0);

                String[] options = {context.getResources().getString(2131493005),
                        context.getResources().getString(2131493240)};

                ArrayAdapter arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, options);
                final Spinner sp = new Spinner(context);
                sp.setAdapter(arrayAdapter);
                linearLayout.addView(sp);

                // Time picker for a sleep hour. Unparseable text, such as an empty field, starts
                // it at midnight; the minute is set but HH keeps only the hour, and the negative
                // button empties the field.
                View.OnClickListener hourClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        final EditText editText = (EditText) v;
                        try {
                            calendar.setTime(hourFormat.parse(editText.getText().toString()));
                        }
                        catch (ParseException e) {
                            e.printStackTrace();
                            Date date = new Date();
                            date.setHours(0);
                            date.setMinutes(0);
                            date.setSeconds(0);
                            calendar.setTime(date);
                        }

                        TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);
                                editText.setText(hourFormat.format(calendar.getTime()));
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(2131493003), new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editText.setText("");
                            }
                        });

                        dialog.setTitle(context.getResources().getString(2131493367));
                        dialog.show();
                    }
                };

                final EditText et_sleep_start = new EditText(context);
                et_sleep_start.setInputType(InputType.TYPE_CLASS_PHONE);
                et_sleep_start.setOnClickListener(hourClickListener);
                et_sleep_start.setCursorVisible(false);
                et_sleep_start.setFocusable(false);
                et_sleep_start.setFocusableInTouchMode(false);
                et_sleep_start.setHint(context.getResources().getString(2131493338));
                linearLayout.addView(et_sleep_start);

                final EditText et_sleep_end = new EditText(context);
                et_sleep_end.setInputType(InputType.TYPE_CLASS_PHONE);
                et_sleep_end.setOnClickListener(hourClickListener);
                et_sleep_end.setCursorVisible(false);
                et_sleep_end.setFocusable(false);
                et_sleep_end.setFocusableInTouchMode(false);
                et_sleep_end.setHint(context.getResources().getString(2131493117));
                linearLayout.addView(et_sleep_end);

                // Null or empty sleep hours mean off; otherwise start,end fill the two fields.
                if (nightSleepHours == null || nightSleepHours.length() <= 0) {
                    sp.setSelection(0);
                    et_sleep_end.setVisibility(View.GONE);
                    et_sleep_start.setVisibility(View.GONE);
                }
                else {
                    String[] hours = nightSleepHours.split(",");

                    sp.setSelection(1);
                    et_sleep_end.setVisibility(View.VISIBLE);
                    et_sleep_start.setVisibility(View.VISIBLE);

                    if (hours.length > 0) {
                        et_sleep_start.setText(hours[0]);
                    }

                    if (hours.length > 1) {
                        et_sleep_end.setText(hours[1]);
                    }
                }

                // Switching off hides the hour fields but keeps their text; only the spinner
                // position decides what is sent.
                sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                et_sleep_end.setVisibility(View.GONE);
                                et_sleep_start.setVisibility(View.GONE);
                                break;
                            case 1:
                                et_sleep_end.setVisibility(View.VISIBLE);
                                et_sleep_start.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(actionId).setView(linearLayout)
                        .setNegativeButton(context.getResources().getString(2131492990), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(context.getResources().getString(2131493046), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Off sends an empty parameter; on sends start,end, e.g. 22,07,
                                // and an emptied field leaves its side blank.
                                switch (sp.getSelectedItemPosition()) {
                                    case 0:
                                        sendCommand("WTWDYJXM", "", 1);
                                        break;
                                    case 1:
                                        String sleepHours = et_sleep_start.getText().toString() + "," + et_sleep_end.getText().toString();
                                        sendCommand("WTWDYJXM", sleepHours, 1);
                                        break;
                                }
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

        // Opens DeviceInfo; nothing is sent.
        if (actionId == 2131493102) {
            Intent intent = new Intent();
            intent.setClass(context, DeviceInfo.class);
            context.startActivity(intent);
        }

        // Opens Password; nothing is sent.
        if (actionId == 2131492997) {
            Intent intent = new Intent();
            intent.setClass(context, Password.class);
            context.startActivity(intent);
        }
    }

}
