/*
 * Shows one tracked device's details from the server and lets the user edit and save some of them.
 * loadDeviceDetail sends request code 0 and updateDevice sends request code 1, and both answers
 * come back to onResponse, which branches on that code. Each editable value has a read-only
 * TextView and an EditText twin. The editing flag decides which twin is visible, what the edit
 * button does and whether checkbox clicks stick. Picking an icon sends an update at once, and icon
 * and savedIcon keep that from happening when the code itself checks a radio button.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.niuyang.okt.R;

import device.ApiRequest;
import app.device.AppSettings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Activity implements ApiRequest.ResponseListener {
	private ImageButton editButton;
	/**
	 * True from the first edit-button press until an update answer with state 2005. A failed
	 * update reloads the fields but leaves this true.
	 */
	private boolean editing;
	private CheckBox lbsCheckBox;
	private CheckBox wifiCheckBox;
	RadioGroup iconGroup;
	TextView statusText;
	/**
	 * Device model read from AppSettings in onCreate; it only decides whether the sensitivity row
	 * is shown.
	 */
	private int deviceType;
	/**
	 * Icon number 1 to 7 taken from the checked radio button or from the server, and sent as
	 * "Icon" by updateDevice.
	 */
	private int icon;
	private RelativeLayout sensitivityLayout;
	/**
	 * Last icon loaded from or already sent to the server; the radio listener compares it with
	 * icon so that only a real change triggers an update.
	 */
	private int savedIcon;

	/**
	 * Fetches the device's details. The answer arrives in onResponse with request code 0 and refills
	 * both the read-only and the editable fields.
	 */
	public void loadDeviceDetail() {
		ApiRequest request = new ApiRequest(this, 0,
				(String) getResources().getText(R.string.wait),
				"GetDeviceDetail");

		// The device ID and time zone come from the shared AppSettings, so this screen always
		// shows whichever device is selected there.
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", AppSettings.getInstance(this)
				.getSelectedDevice());
		parameters.put("TimeZones", AppSettings.getInstance(this).getTimeZone());

		request.setResponseListener(this);

		request.execute(parameters);
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (requestCode == 0) {
				if (state == 0) {
					((TextView) findViewById(R.id.editCarNum2)).setText(jsonObject
							.getString("name"));
					((TextView) findViewById(R.id.editSN)).setText(jsonObject
							.getString("sn"));
					((TextView) findViewById(R.id.editCarNum3)).setText(jsonObject
							.getString("hireExpireTime"));
					((TextView) findViewById(R.id.editCarNum5)).setText(jsonObject
							.getString("type"));
					((TextView) findViewById(R.id.editCarNum6)).setText(jsonObject
							.getString("phone"));
					((TextView) findViewById(R.id.editCarNum7)).setText(jsonObject
							.getString("userName"));
					((TextView) findViewById(R.id.editCarNum8)).setText(jsonObject
							.getString("cellPhone"));
					((TextView) findViewById(R.id.editCarNum9)).setText(jsonObject
							.getString("carNum"));
					((TextView) findViewById(R.id.editICCID)).setText(jsonObject
							.getString("iccid"));

					((EditText) findViewById(R.id.editCarNumEdit2)).setText(jsonObject
							.getString("name"));
					((EditText) findViewById(R.id.editCarNumEdit6))
							.setText(jsonObject.getString("phone"));
					((EditText) findViewById(R.id.editCarNumEdit7))
							.setText(jsonObject.getString("userName"));
					((EditText) findViewById(R.id.editCarNumEdit8))
							.setText(jsonObject.getString("cellPhone"));
					((EditText) findViewById(R.id.editCarNumEdit9))
							.setText(jsonObject.getString("carNum"));

                    // An empty value leaves the checkbox as it was. "1" checks it and any other
                    // number unchecks it, so "0" unchecks.
                    if (!(jsonObject.getString("glLbs") == null) && jsonObject.getString("glLbs").length() > 0)
                        lbsCheckBox.setChecked(Integer.parseInt(jsonObject
                                .getString("glLbs")) == 1);
                    if (!(jsonObject.getString("glWifi") == null) && jsonObject.getString("glWifi").length() > 0)
                        wifiCheckBox.setChecked(Integer.parseInt(jsonObject
                                .getString("glWifi")) == 1);

					// Both are set before iconGroup.check so the radio listener sees equal values
					// and sends no update. For example, Icon 3 gives icon=3 and savedIcon=3, then
					// check(radio3) sets icon to 3 again. A value outside 1 to 7 checks no button.
					icon = jsonObject.getInt("Icon");
					savedIcon = jsonObject.getInt("Icon");
					// The icon from the server is stored in AppSettings as the selected device's
					// icon.
					AppSettings.getInstance(this).setSelectedDeviceIcon(icon);
					switch (icon) {
					case 1:
						iconGroup.check(R.id.radio1);
						break;
					case 2:
						iconGroup.check(R.id.radio2);
						break;
					case 3:
						iconGroup.check(R.id.radio3);
						break;
					case 4:
						iconGroup.check(R.id.radio4);
						break;
					case 5:
						iconGroup.check(R.id.radio5);
						break;
					case 6:
						iconGroup.check(R.id.radio6);
						break;
					case 7:
						iconGroup.check(R.id.radio7);
						break;
					default:
						break;
					}

				} else {
					Toast.makeText(this, R.string.wrong_value, 3000).show();
				}
			} else if (requestCode == 1) {
				if (state == 2003) {
					Toast.makeText(this, R.string.hireexpired, 3000)
							.show();
					// Reloading refills both the TextViews and the EditTexts from the server, so
					// unsaved edits are replaced by the stored values.
					loadDeviceDetail();
				} else if (state == 2005) {
					((TextView) findViewById(R.id.editCarNum9))
							.setText(((EditText) findViewById(R.id.editCarNumEdit9))
									.getText().toString().trim());
					((TextView) findViewById(R.id.editCarNum2))
							.setText(((EditText) findViewById(R.id.editCarNumEdit2))
									.getText().toString().trim());
					((TextView) findViewById(R.id.editCarNum6))
							.setText(((EditText) findViewById(R.id.editCarNumEdit6))
									.getText().toString().trim());
					((TextView) findViewById(R.id.editCarNum7))
							.setText(((EditText) findViewById(R.id.editCarNumEdit7))
									.getText().toString().trim());
					((TextView) findViewById(R.id.editCarNum8))
							.setText(((EditText) findViewById(R.id.editCarNumEdit8))
									.getText().toString().trim());

					((TextView) findViewById(R.id.editCarNum9))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.editCarNum2))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.editCarNum6))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.editCarNum7))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.editCarNum8))
							.setVisibility(View.VISIBLE);

					((EditText) findViewById(R.id.editCarNumEdit9))
							.setVisibility(View.GONE);
					((EditText) findViewById(R.id.editCarNumEdit2))
							.setVisibility(View.GONE);
					((EditText) findViewById(R.id.editCarNumEdit6))
							.setVisibility(View.GONE);
					((EditText) findViewById(R.id.editCarNumEdit7))
							.setVisibility(View.GONE);
					((EditText) findViewById(R.id.editCarNumEdit8))
							.setVisibility(View.GONE);
					// This runs after the trimmed EditText values have been copied into the
					// TextViews and the twins swapped back, so the screen shows what was sent
					// without a reload.
					Toast.makeText(this, R.string.dev_updated,
							3000).show();
					this.editButton.setImageResource(R.drawable.edit);
					editing = false;
					// Stores the new icon only after the server has confirmed the update.
					AppSettings.getInstance(this).setSelectedDeviceIcon(icon);
				} else {
					Toast.makeText(this, R.string.update_device_failed,
							3000).show();
					loadDeviceDetail();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// The request code picks the message, so a broken load answer and a broken update
			// answer read differently.
			Toast.makeText(this, requestCode == 0 ? R.string.wrong_value : R.string.update_device_failed,
					3000).show();
		}
	}

	/**
	 * Sends every editable value, trimmed, plus both checkbox states as "1" or "0" and the current
	 * icon, using request code 1. An icon change calls this outside edit mode too, and then the
	 * EditTexts hold the last loaded values.
	 */
	public void updateDevice() {

		ApiRequest request = new ApiRequest(this, 1,
				(String) getResources().getText(R.string.wait),
				"UpdateDevice5");

		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", AppSettings.getInstance(this)
				.getSelectedDevice());
		parameters.put("DeviceName",
				((EditText) findViewById(R.id.editCarNumEdit2)).getText()
						.toString().trim());
		parameters.put("CarNum",
				((EditText) findViewById(R.id.editCarNumEdit9)).getText()
						.toString().trim());
		parameters.put("PhoneNumbe",
				((EditText) findViewById(R.id.editCarNumEdit6)).getText()
						.toString().trim());
		parameters.put("CarUserName",
				((EditText) findViewById(R.id.editCarNumEdit7)).getText()
						.toString().trim());
		parameters.put("CellPhone",
				((EditText) findViewById(R.id.editCarNumEdit8)).getText()
						.toString().trim());
        parameters.put("GlLBS", lbsCheckBox.isChecked() ? "1" : "0");
        parameters.put("GlWIFI", wifiCheckBox.isChecked() ? "1" : "0");
		parameters.put("Icon", icon);
		// Desc is always sent as an empty string.
		parameters.put("Desc", "");

		request.setResponseListener(this);

		request.execute(parameters);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android needs window features requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinfo);
		findViewById(R.id.buttonBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DeviceInfo.this.finish();
					}
				});

		// These views are kept in fields because onResponse and several listeners use them after
		// onCreate returns.
		editButton = (ImageButton) findViewById(R.id.buttonEdit);
		lbsCheckBox = (CheckBox) findViewById(R.id.chkLBS);
		wifiCheckBox = (CheckBox) findViewById(R.id.chkWIFI);
		statusText = (TextView) findViewById(R.id.status_value);
		sensitivityLayout = (RelativeLayout) findViewById(R.id.sensitivityLayout);

		findViewById(R.id.btnCopyICC).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With an empty ICCID nothing is copied and no toast is shown.
				if (((TextView) findViewById(R.id.editICCID)).getText().toString().length() > 0) {
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(((TextView) findViewById(R.id.editICCID)).getText().toString());
					Toast.makeText(DeviceInfo.this, R.string.copy_success, Toast.LENGTH_LONG).show();
				}
			}
		});

		iconGroup = (RadioGroup) findViewById(R.id.radioGroup);
		iconGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {
						// Maps each radio ID to icons 1 to 7. An ID not listed leaves icon
						// unchanged, so the comparison below sends nothing.
						switch (checkedId) {
                            case R.id.radio1:
                                icon = 1;
                                break;
                            case R.id.radio2:
                                icon = 2;
                                break;
                            case R.id.radio3:
                                icon = 3;
                                break;
                            case R.id.radio4:
                                icon = 4;
                                break;
                            case R.id.radio5:
                                icon = 5;
                                break;
                            case R.id.radio6:
                                icon = 6;
                                break;
                            case R.id.radio7:
                                icon = 7;
                                break;
						}
						// Only send an update when the user picked a different icon
						if (savedIcon != icon) {
							// savedIcon is updated before the request. If the update fails, the
							// reload sets both icon values from the server again.
							savedIcon = icon;
							updateDevice();
						}
					}
				});

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first press swaps the twins and shows the confirm image. The second press
				// only sends the update, and the screen leaves edit mode when onResponse gets
				// state 2005.
				if (!editing) {
					((TextView) findViewById(R.id.editCarNum9))
							.setVisibility(View.GONE);
					((TextView) findViewById(R.id.editCarNum2))
							.setVisibility(View.GONE);
					((TextView) findViewById(R.id.editCarNum6))
							.setVisibility(View.GONE);
					((TextView) findViewById(R.id.editCarNum7))
							.setVisibility(View.GONE);
					((TextView) findViewById(R.id.editCarNum8))
							.setVisibility(View.GONE);

					((EditText) findViewById(R.id.editCarNumEdit9))
							.setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editCarNumEdit2))
							.setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editCarNumEdit6))
							.setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editCarNumEdit7))
							.setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editCarNumEdit8))
							.setVisibility(View.VISIBLE);
					editing = true;
					DeviceInfo.this.editButton
							.setImageResource(R.drawable.confirm);
				} else {
					updateDevice();
				}
			}
		});

		// The model number is read once here; the sensitivity row is not changed later on this
		// screen.
		deviceType = AppSettings.getInstance(this).getSelectedDeviceModel();

		// Only models 175, 177 and 178 show this layout, with their stored sensitivity; every other
		// model hides it.
		if (deviceType == 175 || deviceType == 177 || deviceType == 178) {
			sensitivityLayout.setVisibility(RelativeLayout.VISIBLE);
			int sensitivity = AppSettings.getInstance(this).getSensitivity();
			// Values 1 to 4 map to High, Medium, Low and Off. Any other value leaves the status
			// text as the layout set it.
			switch (sensitivity) {
				case 1:
					statusText.setText(R.string.sensitivity_High);
					break;
				case 2:
					statusText.setText(R.string.sensitivity_Med);
					break;
				case 3:
					statusText.setText(R.string.sensitivity_Low);
					break;
				case 4:
					statusText.setText(R.string.sensitivity_off);
					break;
			}
		} else {
			sensitivityLayout.setVisibility(RelativeLayout.GONE);
		}

		((EditText) findViewById(R.id.editCarNumEdit9)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editCarNumEdit2)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editCarNumEdit6)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editCarNumEdit7)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editCarNumEdit8)).setVisibility(View.GONE);

        // Outside edit mode the checkboxes are read-only: undo the toggle
        lbsCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click has already flipped the checkbox. In edit mode the new state is kept,
                // and updateDevice reads it through isChecked.
                if (!editing) {
                    Toast.makeText(getApplicationContext(), R.string.no_edit, 3000)
                            .show();
                    lbsCheckBox.setChecked(!lbsCheckBox.isChecked());
                }

            }
        });
        wifiCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same rule as the LBS box: outside edit mode the flip is reverted and the no-edit
                // toast is shown.
                if (!editing) {
                    Toast.makeText(getApplicationContext(), R.string.no_edit, 3000)
                            .show();
                    wifiCheckBox.setChecked(!wifiCheckBox.isChecked());
                }

            }
        });

		// Loading runs last so the fields and radio listener are ready when the answer fills the
		// views and checks an icon.
		loadDeviceDetail();
	}
}
