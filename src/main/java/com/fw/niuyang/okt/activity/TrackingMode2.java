/*
 * Lets the user pick how often the selected device uploads, with a set of choices that depends on
 * the MODEL number passed in the intent. onCreate reads the model, builds one radio button per
 * choice (plus a number box for a custom value on some models), then requests GetDeviceSetInfo and
 * checks the button matching the returned uploadTime. On submit, onClick turns the checked
 * button's index into seconds and sends it through the DeviceSettingsDialog as an UPLOAD command.
 * The model, the radioButtons list and the button ids are shared by all three steps, so each
 * model's choice order must agree in buildOptionViews, selectCurrentOption and onClick.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.niuyang.okt.R;

import device.ApiRequest;
import app.device.AppSettings;
import app.device.DeviceSettingsDialog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跟踪模式
 */
public class TrackingMode2 extends Activity implements View.OnClickListener {

    /**
     * Device model from the intent's MODEL extra, 0 if absent. It picks the title, the set of
     * choices, how a stored interval maps back to a choice and how a choice maps to seconds. Only
     * 151, 170, 168, 174, 175, 177 and 178 get any choices.
     */
    private int model;
    /**
     * Built in onCreate from this activity and the model. uploadInterval holds the value read from
     * GetDeviceSetInfo. onClick reuses defaultUploadInterval, first for the checked index and then
     * for the seconds sent.
     */
    DeviceSettingsDialog settings;
    private TextView titleText;
    private LinearLayout container;
    private RadioGroup radioGroup;
    /**
     * Buttons in creation order, so a button's list index equals its id and the option index used
     * by selectCurrentOption and onClick.
     */
    private List<RadioButton> radioButtons;
    /**
     * Created only for models 151/170 and 175/177/178, otherwise null; every use sits inside those
     * models' branches.
     */
    private EditText customInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 禁用窗口默认的标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tracking_mode_list);

        // The bin_title view acts as a back control that just closes the activity.
        findViewById(R.id.bin_title).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingMode2.this.finish();
            }
        });
        // Must exist before buildOptionViews adds buttons to it.
        radioButtons = new LinkedList<>();
        titleText = (TextView) findViewById(R.id.tv_title);
        container = (LinearLayout) findViewById(R.id.container);
        // Read before the title, the DeviceSettingsDialog and the option views are set up, because
        // all of them branch on it.
        model = getIntent().getIntExtra("MODEL", 0);
        // Models outside both groups keep whatever title the layout gives.
        if (model == 151 || model == 170) {
            titleText.setText(R.string.setting_upload_time2);
        } else if (model == 168 || model == 174 || model == 175 || model == 177 || model == 178) {
            titleText.setText(R.string.setting_upload_time1);
        }

        // Views are built before the fetch because the response handler checks buttons by index in
        // radioButtons. The request is sent without a loading dialog.
        settings = new DeviceSettingsDialog(this, model);
        buildOptionViews();
        fetchDeviceSettings(false);
        // Submit is handled by this activity's onClick, which tests for btn_submit.
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    /**
     * Builds a RadioGroup for the current model with one button per choice and a 1dp gray divider
     * after each button. For two model groups it also adds a hidden number box that shows only
     * while the last choice is checked. The group and the box go into container. One layout params
     * object is shared by all buttons, one by all dividers.
     */
    private void buildOptionViews() {
        RadioGroup.LayoutParams customInputParams = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        customInputParams.setMargins(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
        // Button rows are 20dp high with 20dp side and 10dp top and bottom margins; dividers are
        // 1dp lines spanning the width.
        RadioGroup.LayoutParams radioButtonLayoutParams = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(20));
        RadioGroup.LayoutParams viewLayoutParams = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1));
        radioButtonLayoutParams.setMargins(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));

        String data[] = null;
        // The 151 and 170 label sets differ only in the first entry, as do the seconds onClick
        // sends for choice 0 (60 for 151, 600 for 170).
        if (model == 151 || model == 170) {
            if (model == 170) {
                data = new String[]{getString(2131493397), getString(2131493398), getString(R.string.f30min), getString(2131493242)};
            } else {
                data = new String[]{getString(2131493399), getString(2131493398), getString(R.string.f30min), getString(2131493242)};
            }
            radioGroup = new RadioGroup(this);

            for (int i = 0; i < data.length; i++) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setText(data[i]);
                radioButton.setButtonDrawable(R.drawable.bg_radiogroupbutton);
                // The id equals the loop index, so getCheckedRadioButtonId in onClick returns the
                // option index directly. The dividers are plain Views, so they never count as a
                // checked option.
                radioButton.setId(i);
                radioButtons.add(radioButton);
                radioGroup.addView(radioButton, radioButtonLayoutParams);
                View view = new View(this);
                view.setBackgroundColor(Color.GRAY);
                radioGroup.addView(view, viewLayoutParams);
            }

            // Number box for a custom interval in seconds, starting hidden until option 3 is
            // checked.
            customInput = new EditText(this);
            customInput.setHint(2131493314);
            customInput.setFocusable(true);
            customInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            customInput.setVisibility(View.GONE);
            // radioGroup的监听事件，id为选中的radioButton
            radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Index 3 is the last of the four choices, the custom one.
                    if (checkedId == 3) {
                        customInput.setVisibility(View.VISIBLE);
                    } else {
                        customInput.setVisibility(View.GONE);
                    }
                }
            });
            container.addView(radioGroup);
            container.addView(customInput, customInputParams);
        } else if (model == 168) {
            // Model 168 has three fixed choices and no custom box; onClick maps them to 30, 300
            // and 1200 seconds.
            data = new String[]{getResources().getString(2131493141), getResources().getString(2131493143), getResources().getString(R.string.f20min)};

            radioGroup = new RadioGroup(this);

            for (int i = 0; i < data.length; i++) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setText(data[i]);
                radioButton.setId(i);
                radioButton.setButtonDrawable(R.drawable.bg_radiogroupbutton);
                radioButtons.add(radioButton);
                radioGroup.addView(radioButton, radioButtonLayoutParams);
                View view = new View(this);
                view.setBackgroundColor(Color.GRAY);
                radioGroup.addView(view, viewLayoutParams);
            }
            container.addView(radioGroup);

        } else if (model == 174) {
            // Model 174 adds a fourth fixed choice; onClick maps indices 0 to 3 to 30, 60, 300 and
            // 1200 seconds.
            data = new String[]{getResources().getString(2131493141), getResources().getString(2131493147), getResources().getString(2131493143), getResources().getString(R.string.f20min)};

            radioGroup = new RadioGroup(this);

            for (int i = 0; i < data.length; i++) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setText(data[i]);
                radioButton.setId(i);
                radioButton.setButtonDrawable(R.drawable.bg_radiogroupbutton);
                radioButtons.add(radioButton);
                radioGroup.addView(radioButton, radioButtonLayoutParams);
                View view = new View(this);
                view.setBackgroundColor(Color.GRAY);
                radioGroup.addView(view, viewLayoutParams);
            }
            container.addView(radioGroup);
        } else if (model == 175 || model == 177 || model == 178) {
            // Five choices for 175/177/178, where index 4 is the custom one; onClick maps 0 to 3
            // to 0, 60, 600 and 3600 seconds.
            data = new String[]{getString(2131493135), getString(2131493145), getString(2131493144), getString(R.string.f1hour), getString(2131493148)};
            radioGroup = new RadioGroup(this);

            for (int i = 0; i < data.length; i++) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setText(data[i]);
                radioButton.setButtonDrawable(R.drawable.bg_radiogroupbutton);
                radioButton.setId(i);
                radioButtons.add(radioButton);
                radioGroup.addView(radioButton, radioButtonLayoutParams);
                View view = new View(this);
                view.setBackgroundColor(Color.GRAY);
                radioGroup.addView(view, viewLayoutParams);
            }

            // Unlike the seconds box of 151/170, this box takes minutes.
            customInput = new EditText(this);
            customInput.setHint(2131493202);
            customInput.setFocusable(true);
            customInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            customInput.setVisibility(View.GONE);
            // radioGroup的监听事件，id为选中的radioButton
            radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Index 4 is the custom choice for these models.
                    if (checkedId == 4) {
                        customInput.setVisibility(View.VISIBLE);
                    } else {
                        customInput.setVisibility(View.GONE);
                    }
                }
            });
            container.addView(radioGroup);
            container.addView(customInput, customInputParams);
        }

    }

    /**
     * Converts dp to whole pixels using the screen density, rounding to nearest by adding 0.5
     * before the int cast. With density 1.5, 20dp gives 30.5 and becomes 30, and 1dp gives 2.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    /**
     * Requests GetDeviceSetInfo for the device chosen in AppSettings. On a state 0 reply it copies
     * a non-empty uploadTime into settings.uploadInterval and checks the matching option. Any
     * other state leaves the screen with nothing checked, and a JSON error is only printed.
     */
    private void fetchDeviceSettings(final boolean showLoadDialog) {
        ApiRequest request = new ApiRequest(this, 0, showLoadDialog, "GetDeviceSetInfo");
        HashMap<String, Object> map = new HashMap<>();
        map.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
        request.setResponseListener(new ApiRequest.ResponseListener() {
            @Override
            public void onResponse(String method, int requestCode, String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only state 0 leads to an option being checked.
                    if (jsonObject.getInt("state") == 0) {
                        // A missing or empty uploadTime leaves settings.uploadInterval as it was,
                        // yet selectCurrentOption still runs on that value.
                        if (jsonObject.has("uploadTime")) {
                            if (jsonObject.getString("uploadTime").length() > 0) {
                                settings.uploadInterval = Integer.parseInt(jsonObject.getString("uploadTime"));
                            }
                        }
                        selectCurrentOption();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        request.execute(map);
    }

    /**
     * Maps the stored interval in seconds back to an option index, the reverse of onClick. For
     * 151/170 and 175/177/178 any value not listed selects the custom option and shows the value
     * in the box. For 168 and 174 an unlisted value checks nothing.
     */
    private void selectCurrentOption() {
        if (model == 151 || model == 170) {
            switch (settings.uploadInterval) {
                // 60 (sent by 151) and 600 (sent by 170) both come from option 0, so both check
                // it.
                case 60:
                    radioButtons.get(0).setChecked(true);
                    break;
                case 600:
                    radioButtons.get(0).setChecked(true);
                    break;
                case 3600:
                    radioButtons.get(1).setChecked(true);
                    break;
                // 1800 = 30 * 60, the value onClick sends for option 2.
                case 1800:
                    radioButtons.get(2).setChecked(true);
                    break;
                default:
                    // The box shows raw seconds here, which onClick case 3 sends back unchanged.
                    customInput.setText(String.valueOf(settings.uploadInterval));
                    customInput.setVisibility(View.VISIBLE);
                    radioButtons.get(3).setChecked(true);
                    break;
            }
        } else if (model == 168) {
            // Cases mirror onClick: 30, 300 and 1200 seconds are options 0, 1 and 2.
            switch (settings.uploadInterval) {
                case 30:
                    radioButtons.get(0).setChecked(true);
                    break;
                case 300:
                    radioButtons.get(1).setChecked(true);
                    break;
                case 1200:
                    radioButtons.get(2).setChecked(true);
                    break;
            }

        } else if (model == 174) {
            // Cases mirror onClick: 30, 60, 300 and 1200 seconds are options 0 to 3.
            switch (settings.uploadInterval) {
                case 30:
                    radioButtons.get(0).setChecked(true);
                    break;
                case 60:
                    radioButtons.get(1).setChecked(true);
                    break;
                case 300:
                    radioButtons.get(2).setChecked(true);
                    break;
                case 1200:
                    radioButtons.get(3).setChecked(true);
                    break;
            }
        } else if (model == 175 || model == 177 || model == 178) {
            switch (settings.uploadInterval) {
                // 0 is the value onClick sends for option 0.
                case 0:
                    radioButtons.get(0).setChecked(true);
                    break;
                case 60:
                    radioButtons.get(1).setChecked(true);
                    break;
                case 600:
                    radioButtons.get(2).setChecked(true);
                    break;
                case 3600:
                    radioButtons.get(3).setChecked(true);
                    break;
                default:
                    // The custom box takes minutes.
                    customInput.setText(String.valueOf(settings.uploadInterval / 60));
                    customInput.setVisibility(View.VISIBLE);
                    radioButtons.get(4).setChecked(true);
                    break;
            }
        }
    }

    /**
     * Acts only on btn_submit: reads the checked option index, turns it into seconds for the
     * current model and sends it with sendCommand("UPLOAD", seconds, 1). Missing or invalid custom
     * input shows a toast and returns before anything is sent.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            // 选中的ID是选项下标，下面换算为秒
            settings.defaultUploadInterval = radioGroup.getCheckedRadioButtonId();
            // -1: no option is checked, so there is no interval to send.
            if (settings.defaultUploadInterval == -1) {
                Toast.makeText(this, R.string.Upload_input_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // Fixed choices give 600 (model 170) or 60 (model 151), then 3600 and 1800 seconds.
            // For example, model 170 with option 0 sends "600".
            if (model == 151 || model == 170) {
                switch (settings.defaultUploadInterval) {
                    case 0:
                        if (model == 170) {
                            settings.defaultUploadInterval = 10 * 60;
                        } else {
                            settings.defaultUploadInterval = 60;
                        }
                        break;
                    case 1:
                        settings.defaultUploadInterval = 60 * 60;
                        break;
                    case 2:
                        settings.defaultUploadInterval = 30 * 60;
                        break;
                    case 3:
                        // Blank or whitespace-only input is rejected before parsing.
                        if (TextUtils.isEmpty(customInput.getText().toString().trim())) {
                            Toast.makeText(this, R.string.Upload_input_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // For 151/170 the custom value is sent as seconds, with no range check.
                        // Text that isn't an int is treated like blank input.
                        int timeInterval;
                        try {
                            timeInterval = Integer.valueOf(customInput.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            Toast.makeText(this, R.string.Upload_input_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        settings.defaultUploadInterval = timeInterval;
                        break;
                }
                // Each branch sends only after its switch has replaced the index with seconds.
                settings.sendCommand("UPLOAD", String.valueOf(settings.defaultUploadInterval), 1);
            } else if (model == 168) {
                // All three indices of model 168 have a case, so the value sent is a number of
                // seconds, not an index.
                switch (settings.defaultUploadInterval) {
                    case 0:
                        settings.defaultUploadInterval = 30;
                        break;
                    case 1:
                        settings.defaultUploadInterval = 60 * 5;
                        break;
                    case 2:
                        settings.defaultUploadInterval = 20 * 60;
                        break;
                }
                settings.sendCommand("UPLOAD", String.valueOf(settings.defaultUploadInterval), 1);
            } else if (model == 174) {
                // All four indices of model 174 have a case; option 2 sends "300".
                switch (settings.defaultUploadInterval) {
                    case 0:
                        settings.defaultUploadInterval = 30;
                        break;
                    case 1:
                        settings.defaultUploadInterval = 60;
                        break;
                    case 2:
                        settings.defaultUploadInterval = 5 * 60;
                        break;
                    case 3:
                        settings.defaultUploadInterval = 20 * 60;
                        break;
                }
                settings.sendCommand("UPLOAD", String.valueOf(settings.defaultUploadInterval), 1);
            }else if (model == 175 || model == 177 || model == 178) {
                // Option 0 sends 0 seconds.
                switch (settings.defaultUploadInterval) {
                    case 0:
                        settings.defaultUploadInterval = 0;
                        break;
                    case 1:
                        settings.defaultUploadInterval = 60;
                        break;
                    case 2:
                        settings.defaultUploadInterval = 60 * 10;
                        break;
                    case 3:
                        settings.defaultUploadInterval = 60 * 60;
                        break;
                    case 4:
                        // Blank input gets the same toast as having no option checked.
                        if (TextUtils.isEmpty(customInput.getText().toString().trim())) {
                            Toast.makeText(this, R.string.Upload_input_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 自定义输入以分钟为单位
                        int timeInterval;
                        try {
                            timeInterval = Integer.valueOf(customInput.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            // Setting 0 sends unparseable text into the out-of-range branch below.
                            timeInterval = 0;
                        }
                        // Custom input here is in minutes and must be 1..1440 (one day). For
                        // example, 15 becomes 900 seconds. Values outside that range, and text
                        // that isn't an int, show a toast and send nothing.
                        if (timeInterval > 0 && timeInterval <= 24 * 60) {
                            settings.defaultUploadInterval = timeInterval * 60;
                        } else {
                            // This toast uses a different message from the blank-input one above.
                            Toast.makeText(this, 2131493148, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                }
                settings.sendCommand("UPLOAD", String.valueOf(settings.defaultUploadInterval), 1);
            }
        }
    }
}
