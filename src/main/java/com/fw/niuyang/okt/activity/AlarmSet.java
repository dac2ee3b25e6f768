/*
 * Shows three alarm check boxes: a master switch and two options that depend on it. onCreate
 * restores their states from AppSettings. Any later change to a box runs onCheckedChanged, which
 * locks or unlocks the two options and sends all three states to the server as a SetWarn request.
 * Only a reply with state 0 copies the box states into AppSettings; any other state shows a
 * different toast and leaves the stored values as they were.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.fw.niuyang.okt.R;

import device.ApiRequest;
import app.device.AppSettings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSet extends Activity implements
		CompoundButton.OnCheckedChangeListener, ApiRequest.ResponseListener {

	/**
	 * The master switch: while it is unchecked, warnFirstBox and warnSecondBox are forced off and
	 * disabled.
	 */
	CheckBox warnEnabledBox;
	CheckBox warnFirstBox;
	CheckBox warnSecondBox;

	/**
	 * WarnStr is the three box flags followed by ten fixed 1 flags, all joined by dashes. For
	 * example, master on, first off and second on gives 1-0-1-1-1-1-1-1-1-1-1-1-1. ID is the user
	 * id under login type 0 and the selected device for any other login type.
	 */
	private void uploadWarnSettings() {
		ApiRequest req = new ApiRequest(this, 1,
				(String) getResources().getText(2131493187),
				"SetWarn");
		HashMap<String, Object> args = new HashMap<String, Object>();
		if (AppSettings.getInstance(this).getLoginType() == 0) {
			args.put("ID", AppSettings.getInstance(this)
					.getUserId());
		} else {
			args.put("ID", AppSettings.getInstance(this)
					.getSelectedDevice());
		}
		args.put("TypeID",
				Integer.valueOf(AppSettings.getInstance(this)
						.getLoginType()));
		args.put(
				"WarnStr",
				(this.warnEnabledBox.isChecked() ? "1" : "0")
						+ "-"
						+ (this.warnFirstBox.isChecked() ? "1" : "0")
						+ "-"
						+ (this.warnSecondBox.isChecked() ? "1" : "0")
						+ "-" + "1-1-1-1-1-1-1-1-1-1");
		req.setResponseListener(this);
		req.execute(args);
	}

	/**
	 * Writes 0000 as the alarm set value and saves the current box states only when the server's
	 * state is 0. A reply that fails to parse as JSON is only printed, and no toast appears.
	 */
	@Override
	public void onResponse(String method, int requestCode, String responseJson) {
		try {
			JSONObject jobj = new JSONObject(responseJson);
			int state = jobj.getInt("state");
			if (state == 0) {
				AppSettings.getInstance(this).setAlarmSet("0000");
				AppSettings.getInstance(this).setAlarmAlert(
						this.warnEnabledBox.isChecked());
				AppSettings.getInstance(this).setAlertSound(
						this.warnFirstBox.isChecked());
				AppSettings.getInstance(this).setAlertVibration(
						this.warnSecondBox.isChecked());
				Toast.makeText(this, 2131493308, 3000)
						.show();
			} else {
				Toast.makeText(this, 2131493132, 3000)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!this.warnEnabledBox.isChecked()) {
			this.warnFirstBox.setChecked(false);
			this.warnSecondBox.setChecked(false);

			this.warnFirstBox.setEnabled(false);
			this.warnSecondBox.setEnabled(false);
		} else {
			this.warnFirstBox.setEnabled(true);
			this.warnSecondBox.setEnabled(true);
		}
		uploadWarnSettings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2131296289);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlarmSet.this.finish();
			}
		});

		this.warnEnabledBox = ((CheckBox) findViewById(R.id.warnOnOffBox));
		this.warnFirstBox = ((CheckBox) findViewById(R.id.warnFirstBox));
		this.warnSecondBox = ((CheckBox) findViewById(R.id.warnSecondBox));
		this.warnEnabledBox.setChecked(AppSettings.getInstance(
				AlarmSet.this).getAlarmAlert());
		this.warnFirstBox.setChecked(AppSettings.getInstance(
				AlarmSet.this).getAlertSound());
		this.warnSecondBox.setChecked(AppSettings.getInstance(
				AlarmSet.this).getAlertVibration());

		// Applies the same rule as onCheckedChanged to the restored values. The listeners are
		// attached only afterwards, so this restore sends no request.
		if (!this.warnEnabledBox.isChecked()) {
			this.warnFirstBox.setChecked(false);
			this.warnSecondBox.setChecked(false);

			this.warnFirstBox.setEnabled(false);
			this.warnSecondBox.setEnabled(false);
		}

		this.warnEnabledBox.setOnCheckedChangeListener(this);
		this.warnFirstBox.setOnCheckedChangeListener(this);
		this.warnSecondBox.setOnCheckedChangeListener(this);
	}
}
