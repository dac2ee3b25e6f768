/*
 * Shows the step count, the "ka" value and the distance that the server reports for one day of the
 * selected device. onCreate sets the calendar to now, shows the date and queries it. Picking a
 * date in the dialog overwrites the calendar's year, month and day and queries again. Each
 * GetSteps2 reply fills the three value views, and the settings button opens StepNewSetting.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import app.device.AppSettings;
import device.ApiRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StepNew extends Activity implements ApiRequest.ResponseListener, View.OnClickListener{
	/**
	 * Holds the date on display. The picker opens on it and writes into it, so the next picker
	 * starts on the last chosen day.
	 */
	private Calendar calendar;

	private TextView dateText;
	private TextView stepsText;
	private TextView kaText;
	private TextView distanceText;
	
	/**
	 * The same pattern formats both the shown label and the SearchTime parameter, so the two
	 * always match. The month prints one-based with two digits.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	
	private void querySteps(String dateStr){
		// Request code 0 is the only one this activity uses, and onResponse ignores it.
		ApiRequest apiRequest = new ApiRequest(this, 0, true, "GetSteps2");
		HashMap<String, Object> parameterMap = new HashMap<String, Object>();
    	parameterMap.put("DeviceID", AppSettings.getInstance(StepNew.this).getSelectedDevice());
    	parameterMap.put("SearchTime", dateStr);
    	parameterMap.put("TimeZones", AppSettings.getInstance(StepNew.this).getTimeZone());
		apiRequest.setResponseListener(this);
		apiRequest.execute(parameterMap);
	}
	
	@Override
	public void onResponse(String method, int requestCode, String reply) {
		// Only the GetSteps2 reply arrives here, so the request code is not checked. An empty
		// field leaves its view unchanged. A missing key throws, and the remaining fields are then
		// skipped.
		try {
			JSONObject jsonObj = new JSONObject(reply);
			if (jsonObj.getInt("state") == 0) {
				String stepText = jsonObj.getString("step");
				if(!TextUtils.isEmpty(stepText))
					 this.stepsText.setText(jsonObj.getString("step"));
				
				String kaText = jsonObj.getString("ka");
				if(!TextUtils.isEmpty(kaText))
					this.kaText.setText(jsonObj.getString("ka"));
				
				String distanceText = jsonObj.getString("distance");
				if(!TextUtils.isEmpty(distanceText))
					this.distanceText.setText(jsonObj.getString("distance"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// These ids are the three views registered with this listener in onCreate.
		switch(v.getId()){
		case 2131165331:
			finish();
			break;
		case 2131165354:
			Intent intent = new Intent(this, StepNewSetting.class);
			startActivity(intent);
			break;
		case 2131165610:
			DatePickerDialog selectDate = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					calendar.set(Calendar.YEAR, year);
					// DatePicker months and Calendar.MONTH are both zero-based, so the picker's
					// value is stored unchanged.
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					
					dateText.setText(dateFormat.format(calendar.getTime()));
					querySteps(dateFormat.format(calendar.getTime()));
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			selectDate.show();
			break;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2131296372);
		
		findViewById(2131165331).setOnClickListener(this);
		findViewById(2131165354).setOnClickListener(this);
		findViewById(2131165610).setOnClickListener(this);
		
		dateText = (TextView) findViewById(2131165903);
		stepsText = (TextView) findViewById(2131165923);
		kaText = (TextView) findViewById(2131165906);
		distanceText = (TextView) findViewById(2131165904);
		
		// Calendar.getInstance is the current time in the default time zone, so the first query is
		// for today.
		calendar = Calendar.getInstance();
		dateText.setText(dateFormat.format(calendar.getTime()));
		
		querySteps(dateFormat.format(calendar.getTime()));
	}
	
}
