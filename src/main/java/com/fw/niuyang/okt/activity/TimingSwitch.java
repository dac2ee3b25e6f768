/*
 * Edits two timed schedules that arrive as the intent extras spof0 and spof1, each shaped
 * "H:M,mode,days", where days is seven '0' or '1' characters. onCreate parses both and finishes at
 * once if either is empty or has fewer than three comma parts. It then presets the pickers,
 * spinners and day boxes, whose listeners keep the hour, minute, enabled, mode and day fields
 * current. Saving sends SPOF0; a non-"0" reply makes onResponse send SPOF1, and a non-"0" reply to
 * that shows a success toast and closes the screen.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.device.AppSettings;
import device.ApiRequest;

import java.util.HashMap;

public class TimingSwitch extends Activity implements View.OnClickListener,ApiRequest.ResponseListener {
	private Spinner firstEnableSpinner;
	private TimePicker firstTimePicker;
	private CheckBox firstDay0Check;
	private CheckBox firstDay1Check;
	private CheckBox firstDay2Check;
	private CheckBox firstDay3Check;
	private CheckBox firstDay4Check;
	private CheckBox firstDay5Check;
	private CheckBox firstDay6Check;
	private Spinner firstModeSpinner;
	
	private Spinner secondEnableSpinner;
	private TimePicker secondTimePicker;
	private CheckBox secondDay0Check;
	private CheckBox secondDay1Check;
	private CheckBox secondDay2Check;
	private CheckBox secondDay3Check;
	private CheckBox secondDay4Check;
	private CheckBox secondDay5Check;
	private CheckBox secondDay6Check;	
	
	/**
	 * Raw extras, used only for parsing in onCreate.
	 */
	private String firstSetting, secondSetting;
	
	public String firstTime, secondTime;
	private int firstHour, firstMinute;
	private int secondHour, secondMinute;
	/**
	 * Seven-character day masks where index 0 to 6 matches the checkbox of the same number. An
	 * all-zero mask means no day, and it is also what a disabled schedule sends.
	 */
	private String firstDays = "0000000", secondDays = "0000000";
	/**
	 * Enable-spinner positions: 0 makes the command send "0000000" instead of the mask. onCreate
	 * sets 0 when the received mask is all zeros.
	 */
	private int firstEnabled = 1;
	private int secondEnabled = 1;
	/**
	 * One mode value, taken from the single mode spinner, is sent in both commands.
	 */
	private int mode;
	/**
	 * The box is set from its character in firstDays before its listener is attached, so the
	 * initial check does not write back the value it just read. Each later toggle rewrites only
	 * that one character.
	 */
	private void bindFirstDay(final CheckBox box, final int index){
		if(!TextUtils.isEmpty(firstDays))
			box.setChecked(firstDays.charAt(index) == '1');
		else
			box.setChecked(false);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
					setFirstDayBit('1',index);
				else
					setFirstDayBit('0',index);
					
			}
		});
	}
	
	private void bindSecondDay(final CheckBox box, final int index){
		if(!TextUtils.isEmpty(secondDays))
			box.setChecked(secondDays.charAt(index) == '1');
		else
			box.setChecked(false);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
					setSecondDayBit('1',index);
				else
					setSecondDayBit('0',index);
					
			}
		});
	}
	
	/**
	 * Rebuilds the mask with one character replaced, e.g. "0000000" with '1' at index 2 becomes
	 * "0010000". The length never changes, and an index at or past it throws.
	 */
	private void setFirstDayBit(char digit, int index){
		int len = firstDays.length();
		char[] buffer = new char[len];
		for(int i = 0; i < firstDays.length();++i){
			buffer[i] = firstDays.charAt(i);
		}
		buffer[index] = digit;
		firstDays = "";
		for(int i = 0; i < len;++i){
			firstDays += buffer[i];
		}
	}
	
	/**
	 * Same rebuild as setFirstDayBit, applied to secondDays.
	 */
	private void setSecondDayBit(char digit, int index){
		int len = secondDays.length();
		char[] buffer = new char[len];
		for(int i = 0; i < secondDays.length();++i){
			buffer[i] = secondDays.charAt(i);
		}
		buffer[index] = digit;
		secondDays = "";
		for(int i = 0; i < len;++i){
			secondDays += buffer[i];
		}
	}
	
	/**
	 * Set in sendCommand before each request so that onResponse can tell an SPOF0 reply from an
	 * SPOF1 reply.
	 */
	public String lastCommand;
	
	@Override
	public void onResponse(String method, int requestCode, String result) {
		if(requestCode == 1){
			if(lastCommand.equals("SPOF0")){
				if(result.equals("0"))
					//更新失败
					Toast.makeText(TimingSwitch.this, 2131493017,  3000).show();
				else
					{
					//更新成功， 并更新下次的值
					// clearFocus makes the picker commit a value typed into its text field before
					// it is read.
					secondTimePicker.clearFocus();
					firstHour = secondTimePicker.getCurrentHour();
					firstMinute = secondTimePicker.getCurrentMinute();
					// Hour and minute are not zero-padded, e.g. "7:5,1,1111111"; the middle field is
					// the mode.
					sendCommand("SPOF1", firstHour+":"+firstMinute + ","+mode+"," + (secondEnabled == 0 ? "0000000" : secondDays),1);
					}
			}
			else if(lastCommand.equals("SPOF1")){
				if(result.equals("0"))
					//更新失败
					Toast.makeText(TimingSwitch.this, 2131493017,  3000).show();
				else
					{
					//更新成功	
					Toast.makeText(TimingSwitch.this, 2131493022,  3000).show();
					finish();
					}
			}
		}
		
	}
	
	/**
	 * Callers here always pass request code 1, which is the only code onResponse handles.
	 */
	public void sendCommand(String commandType,String param,int requestCode){
		lastCommand = commandType;
		ApiRequest request = new ApiRequest(TimingSwitch.this, requestCode, true, "SendCommandByAPP");
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("SN","");
		params.put("DeviceID", AppSettings.getInstance(TimingSwitch.this).getSelectedDevice());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", param);
		request.setResponseListener(this);
		request.execute(params);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 2131165294:
			finish();
			break;
		case 2131165296:
			// Starts the SPOF0 then SPOF1 chain, with the ticked days ("0000000" when disabled).
			firstTimePicker.clearFocus();
			firstHour = firstTimePicker.getCurrentHour();
			firstMinute = firstTimePicker.getCurrentMinute();
			// Nothing is checked before sending; the reply continues the chain in onResponse.
			sendCommand("SPOF0", firstHour+":"+firstMinute + ","+mode+"," + (firstEnabled == 0 ? "0000000" : firstDays),1);
			break;
		default:
			break;
		}
		
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2131296284);
		Intent intent = getIntent();
		firstSetting = intent.getStringExtra("spof0");
		secondSetting = intent.getStringExtra("spof1");
		// Missing or malformed extras close the screen before any view is looked up, so no widget
		// field is assigned on that path.
		if(TextUtils.isEmpty(firstSetting)){
			finish();
			return;
		}
		String[] firstSettings = firstSetting.split(",");
		if(firstSettings.length < 3){
			finish();
			return;
		}
		
		firstTime = firstSettings[0];
		if(!TextUtils.isEmpty(firstTime)){
			// "00" maps straight to 0, and other minutes go through Integer.valueOf, which also
			// reads a leading zero such as "05" as 5. A time without ':' has no times[1] and
			// throws.
			String[] times = firstTime.split(":");
			
			firstHour = Integer.valueOf(times[0]);
			if(times[1].equals("00"))
				firstMinute = 0;
			else
			firstMinute = Integer.valueOf(times[1]);
		}
		else{
			// An empty time field defaults to 08:00.
			firstHour = 8;
			firstMinute = 0;
		}
		// mode is read again from the second setting below, so the spinner starts from the second
		// value.
		mode = Integer.parseInt(firstSettings[1]);
		firstDays = firstSettings[2];
		// An all-zero mask marks the schedule disabled. The mask itself is kept, so ticking days
		// still edits it.
		if(firstDays.equals("0000000"))
			firstEnabled = 0;
		else
			firstEnabled = 1;
		
		if(TextUtils.isEmpty(secondSetting)){
			finish();
			return;
		}
		String[] secondSettings = secondSetting.split(",");
		if(secondSettings.length < 3){
			finish();
			return;
		}
		
		secondTime = secondSettings[0];
		if(!TextUtils.isEmpty(secondTime)){
			String[] times = secondTime.split(":");
			
			secondHour = Integer.valueOf(times[0]);
			if(times[1].equals("00"))
				secondMinute = 0;
			else
				secondMinute = Integer.valueOf(times[1]);
		}
		else {
			secondHour = 8;
			secondMinute = 0;
		}
		
		mode = Integer.parseInt(secondSettings[1]);
		secondDays = secondSettings[2];
		if(secondDays.equals("0000000"))
			secondEnabled = 0;
		else
			secondEnabled = 1;
		
		//first settings
		findViewById(2131165294).setOnClickListener(this);
		firstEnableSpinner = (Spinner) findViewById(2131165782);
		secondEnableSpinner = (Spinner) findViewById(2131165783);
		firstTimePicker = (TimePicker) findViewById(2131165889);
		firstDay0Check = (CheckBox) findViewById(2131165387);
		firstDay1Check = (CheckBox) findViewById(2131165380);
		firstDay2Check = (CheckBox) findViewById(2131165391);
		firstDay3Check = (CheckBox) findViewById(2131165393);
		firstDay4Check = (CheckBox) findViewById(2131165389);
		firstDay5Check = (CheckBox) findViewById(2131165371);
		firstDay6Check = (CheckBox) findViewById(2131165385);
		firstModeSpinner = (Spinner) findViewById(2131165781);
		findViewById(2131165295).setOnClickListener(this);
		findViewById(2131165294).setOnClickListener(this);
		//second settings
		secondTimePicker = (TimePicker) findViewById(2131165890);
		secondDay0Check = (CheckBox) findViewById(2131165388);
		secondDay1Check = (CheckBox) findViewById(2131165381);
		secondDay2Check = (CheckBox) findViewById(2131165392);
		secondDay3Check = (CheckBox) findViewById(2131165394);
		secondDay4Check = (CheckBox) findViewById(2131165390);
		secondDay5Check = (CheckBox) findViewById(2131165372);
		secondDay6Check = (CheckBox) findViewById(2131165386);
		findViewById(2131165296).setOnClickListener(this);
		
		// Both pickers are switched to 24-hour view before being preset. Their listeners keep the
		// hour and minute fields current, though the save paths read the pickers again after
		// clearFocus.
		firstTimePicker.setIs24HourView(true);
		firstTimePicker.setCurrentHour(firstHour);
		firstTimePicker.setCurrentMinute(firstMinute);
		firstTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				firstHour = hourOfDay;
				firstMinute = minute;
				
			}
		});
		secondTimePicker.setIs24HourView(true);
		secondTimePicker.setCurrentHour(secondHour);
		secondTimePicker.setCurrentMinute(secondMinute);
		secondTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				secondHour = hourOfDay;
				secondMinute = minute;
			}
		});
		
		// The selected position is stored as the enabled flag, and position 0 sends the all-zero
		// mask, so the order of the two options carries meaning.
		String[] firstEnableOptions = {getResources().getString(2131493329), getResources().getString(2131493070)};
		ArrayAdapter<String> firstEnableAdapter = new ArrayAdapter<String>(TimingSwitch.this, android.R.layout.simple_spinner_item,firstEnableOptions);

		firstEnableSpinner.setAdapter(firstEnableAdapter);
		firstEnableSpinner.setSelection(firstEnabled);
		firstEnableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				firstEnabled = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		String[] secondEnableOptions = {getResources().getString(2131493329), getResources().getString(2131493070)};
		ArrayAdapter<String> secondEnableAdapter = new ArrayAdapter<String>(TimingSwitch.this, android.R.layout.simple_spinner_item,secondEnableOptions);
		secondEnableSpinner.setAdapter(secondEnableAdapter);
		secondEnableSpinner.setSelection(secondEnabled);
		secondEnableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				secondEnabled = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// The selected position is stored directly as mode, which goes into both commands, so the
		// option order must match the expected mode numbers.
		String[] modeOptions = {getResources().getString(2131493005), getResources().getString(2131493240)};
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(TimingSwitch.this, android.R.layout.simple_spinner_item,modeOptions);
		firstModeSpinner.setAdapter(modeAdapter);
		firstModeSpinner.setSelection(mode);
		firstModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				mode = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// Days are bound last, after both masks are parsed, so each box starts from the received
		// mask. A mask shorter than seven characters throws at charAt.
		bindFirstDay(firstDay0Check, 0);
		bindFirstDay(firstDay1Check, 1);
		bindFirstDay(firstDay2Check, 2);
		bindFirstDay(firstDay3Check, 3);
		bindFirstDay(firstDay4Check, 4);
		bindFirstDay(firstDay5Check, 5);
		bindFirstDay(firstDay6Check, 6);
		
		bindSecondDay(secondDay0Check, 0);
		bindSecondDay(secondDay1Check, 1);
		bindSecondDay(secondDay2Check, 2);
		bindSecondDay(secondDay3Check, 3);
		bindSecondDay(secondDay4Check, 4);
		bindSecondDay(secondDay5Check, 5);
		bindSecondDay(secondDay6Check, 6);
	}
}
