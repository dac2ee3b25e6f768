/*
 * Screen for the selected device's step settings. On creation it requests the stored settings with
 * request code 0, then fills the weight and layout fields, the pedometer box and the walk-time
 * summary, and keeps the received values for a later comparison. Leaving through the back key or
 * the first button uploads weight and layout with code 1, but only when either field differs from
 * what was received. The walk-time dialog edits three start-end slots with time-picker buttons and
 * sends them as one WALKTIME command, and toggling the pedometer box sends PEDO; both use code 2,
 * whose reply selects a toast.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.device.AppSettings;
import device.ApiRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StepNewSetting extends Activity implements ApiRequest.ResponseListener , View.OnClickListener {
	private TextView walkTimeView;
	private EditText layoutEdit;
	private EditText weightEdit;
	private CheckBox pedometerBox;
	
	/**
	 * Values from the last settings reply. weightValue and layoutValue stay null until that reply
	 * arrives and are compared with the edit fields on exit. Each timeSlot holds one "HH:mm-HH:mm"
	 * range and is filled only when the reply has at least three comma-separated parts.
	 */
	String weightValue , layoutValue , pedoValue , timeSlot1 , timeSlot2 , timeSlot3;
	
	/**
	 * Shared 24-hour format that parses button labels, validates the slots and, through
	 * TimeSetHandler, writes picked times back onto buttons.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm"); 
	/**
	 * Kept so that opening the dialog again first cancels the earlier instance.
	 */
	Dialog timeDialog;
	
	/**
	 * The reply to this request, code 0, is parsed in onResponse and fills the views.
	 */
	private void loadSettings(){
		ApiRequest getRequest = new ApiRequest(this, 0, true, "GetDeviceSetInfo");
		HashMap<String, Object> datas = new HashMap<String, Object>();
		datas.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
		getRequest.setResponseListener(this);
		getRequest.execute(datas);
	}
	
	/**
	 * Sends the edit-field text unchanged with request code 1; the text is not checked before
	 * sending.
	 */
	private void uploadSteps(){
		ApiRequest upRequest = new ApiRequest(this, 1, true, "UpdateStep");
		HashMap<String, Object> datas = new HashMap<String, Object>();
		datas.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
		datas.put("Tizhong", weightEdit.getText().toString());
		datas.put("Buju", layoutEdit.getText().toString());
		upRequest.setResponseListener(this);
		upRequest.execute(datas);
	}
	
	private void showWalkTimeDialog(){
		if(timeDialog != null)
			timeDialog.cancel();
		View layout = getLayoutInflater().inflate(2131296317, null);
		timeDialog = new Dialog(StepNewSetting.this, 2131558756);
        timeDialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The width and height are changed here but take effect only when
        // onWindowAttributesChanged is called just before show.
        WindowManager.LayoutParams lp = timeDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        
        TextView walkLabel1 = (TextView) layout.findViewById(2131165894);
        TextView walkLabel2 = (TextView) layout.findViewById(2131165896);
        TextView walkLabel3 = (TextView) layout.findViewById(2131165897);
        
        walkLabel1.setText(getString(2131493260)  +"1");
        walkLabel2.setText(getString(2131493260)  +"2");
        walkLabel3.setText(getString(2131493260)  +"3");
        
        final Button slot1Start = (Button) layout.findViewById(2131165322);
        final Button slot1End = (Button) layout.findViewById(2131165305);
        final Button slot2Start = (Button) layout.findViewById(2131165323);
        final Button slot2End = (Button) layout.findViewById(2131165306);
        final Button slot3Start = (Button) layout.findViewById(2131165324);
        final Button slot3End = (Button) layout.findViewById(2131165307);
        
        // Each slot pre-fills its buttons by splitting the stored range on '-', e.g. "07:00-08:30"
        // gives start "07:00" and end "08:30". Empty slots keep the layout's own labels.
        if(!TextUtils.isEmpty(timeSlot1)){
        	slot1Start.setText(timeSlot1.split("-")[0]);
        	slot1End.setText(timeSlot1.split("-")[1]);
        }
        if(!TextUtils.isEmpty(timeSlot2)){
        	slot2Start.setText(timeSlot2.split("-")[0]);
        	slot2End.setText(timeSlot2.split("-")[1]);
        }
        if(!TextUtils.isEmpty(timeSlot3)){
        	slot3Start.setText(timeSlot3.split("-")[0]);
        	slot3End.setText(timeSlot3.split("-")[1]);
        }
        
        // Binding runs after pre-filling so each picker opens at the label's time. A label that
        // does not parse leaves that button without a listener.
        bindTimeButton(slot1Start);        
        bindTimeButton(slot1End);
        bindTimeButton(slot2Start);        
        bindTimeButton(slot2End);
        bindTimeButton(slot3Start);        
        bindTimeButton(slot3End);
        
        Button saveBtn = (Button) layout.findViewById(2131165297);
        Button cancelBtn = (Button) layout.findViewById(2131165302);
        saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A label that fails to parse throws ParseException, which is only logged, so the
				// dialog stays open and nothing is sent.
				try {
					Calendar start = Calendar.getInstance();
					start.setTime(timeFormat.parse(slot1Start.getText().toString()));
					Calendar end = Calendar.getInstance();
					end.setTime(timeFormat.parse(slot1End.getText().toString()));
					// compareTo returns 1 when start is later than end, so 09:00-08:00 shows the
					// error toast and stops, while equal times pass. Slots are checked in the
					// order 1, 2, 3, and the first bad slot aborts the save.
					if(start.compareTo(end) == 1){
						Toast.makeText(StepNewSetting.this, 2131493366, 
								Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The same two Calendar objects are reused for slots 2 and 3.
					start.setTime(timeFormat.parse(slot2Start.getText().toString()));			
					end.setTime(timeFormat.parse(slot2End.getText().toString()));
					if(start.compareTo(end) == 1){
						Toast.makeText(StepNewSetting.this, 2131493366, 
								Toast.LENGTH_SHORT).show();
						return;
					}
					
					start.setTime(timeFormat.parse(slot3Start.getText().toString()));
					end.setTime(timeFormat.parse(slot3End.getText().toString()));
					if(start.compareTo(end) == 1){
						Toast.makeText(StepNewSetting.this, 2131493366, 
								Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Joined as three comma-separated ranges, e.g.
					// "07:00-08:00,12:00-13:00,18:00-19:00", the same shape that onResponse splits
					// apart.
					String walkTimes = slot1Start.getText().toString() + "-" + slot1End.getText().toString()
							+ "," + slot2Start.getText().toString() + "-" + slot2End.getText().toString()
							+ "," + slot3Start.getText().toString() + "-" + slot3End.getText().toString();
					
					// The main screen shows only slot 1, matching what onResponse displays after a
					// load.
					walkTimeView.setText(slot1Start.getText().toString() + "-" 
							+ slot1End.getText().toString());
					sendCommand("WALKTIME", walkTimes);
					timeDialog.cancel();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				timeDialog.cancel();		
			}
		});
        
        timeDialog.onWindowAttributesChanged(lp);
        timeDialog.setCanceledOnTouchOutside(true);
        timeDialog.show();
	}
	
	/**
	 * Uses request code 2 so that onResponse maps the reply to a toast. SN is empty and Model is 0
	 * for every command sent from this screen.
	 */
	private void sendCommand(String cmd, String param){
		ApiRequest cmdReq = new ApiRequest(this, 2, true, "SendCommandByAPP");
		HashMap<String, Object> datas = new HashMap<String, Object>();
		datas.put("SN", "");
		datas.put("DeviceID", AppSettings.getInstance(StepNewSetting.this).getSelectedDevice());
		datas.put("CommandType", cmd);
		datas.put("Model", 0);
		datas.put("Paramter", param);
		cmdReq.setResponseListener(this);
		cmdReq.execute(datas);
	}
	
	@Override
	public void onResponse(String method, int requestCode, String result) {
		try {
			if(requestCode == 0){
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				// Fields are filled only when state is 0; any other state leaves the screen
				// unchanged. A missing key throws JSONException, which is only logged, and any
				// values assigned before that key stay set.
				if(state == 0)
				{
					layoutValue = jsonObject.getString("buju");
					weightValue = jsonObject.getString("tizhong");
					pedoValue = jsonObject.getString("pedo");
					
					String jbqTime = jsonObject.getString("jbqTime");
					String[] jbqTimes  = jbqTime.split(",");
					// With fewer than three ranges, all slots and the summary keep their previous
					// values.
					if(jbqTimes.length > 2){
						timeSlot1 = jbqTimes[0];
						timeSlot2 = jbqTimes[1];
						timeSlot3 = jbqTimes[2];
						
						walkTimeView.setText(timeSlot1);
					}
					layoutEdit.setText(layoutValue);
					weightEdit.setText(weightValue);
					
					// The box is ticked only when pedo is exactly "1".
					pedometerBox.setChecked(pedoValue.equals("1"));
				}
			}
			else if(requestCode == 1){
				result.equals("1");
			}
			else if( requestCode == 2){
				// The replies "-1" through "-5" each select their own message, and any other reply
				// shows the last message.
				if (result.equals("-1")) 
					Toast.makeText(StepNewSetting.this, 2131493099,  3000).show();
				else if (result.equals("-2")) 
					Toast.makeText(StepNewSetting.this, 2131493100,  3000).show();
				else if (result.equals("-3")) 
					Toast.makeText(StepNewSetting.this, 2131493017,  3000).show();
				else if (result.equals("-4")) 
					Toast.makeText(StepNewSetting.this, 2131493016,  3000).show();
				else if (result.equals("-5")) 
					Toast.makeText(StepNewSetting.this, 2131493020,  3000).show();
				else
					Toast.makeText(StepNewSetting.this, 2131493021,  3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The label is parsed once, and its listener keeps that fixed Date. A later pick changes the
	 * label but not this Date, so the picker reopens at the time from binding.
	 */
	private void bindTimeButton(Button button){
		try {
			Date date = timeFormat.parse(button.getText().toString());
			button.setOnClickListener(new TimeButtonListener(this, date, button));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Views are looked up before loadSettings because the reply handler writes into them. The
		// pedometer box id at 244 is also a click target handled in onClick.
		setContentView(2131296373);
		findViewById(2131165331).setOnClickListener(this);
		findViewById(2131165750).setOnClickListener(this);	
		findViewById(2131165382).setOnClickListener(this);	
		
		walkTimeView = (TextView) findViewById(2131165913);
		layoutEdit = (EditText) findViewById(2131165481);
		weightEdit = (EditText) findViewById(2131165503);
		pedometerBox = (CheckBox) findViewById(2131165382);
		
		loadSettings();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the first button in onClick. Null baselines become empty strings, so
		// leaving before the settings reply uploads only if the user typed something. The upload
		// is started and the activity finishes without waiting for its reply.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if(layoutValue == null)
				layoutValue = "";
			if(weightValue == null)
				weightValue = "";
			if(!weightValue.equals(weightEdit.getText().toString())
					|| !layoutValue.equals(layoutEdit.getText().toString())){
				uploadSteps();
			}
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 2131165331:
			if(layoutValue == null)
				layoutValue = "";
			if(weightValue == null)
				weightValue = "";
			if(!weightValue.equals(weightEdit.getText().toString())
					|| !layoutValue.equals(layoutEdit.getText().toString())){
				uploadSteps();
			}
			finish();
			break;
		case 2131165750:
			showWalkTimeDialog();
			break;
		case 2131165382:
			// The new state is sent at once as "1" or "0". The box is not reset if the command's
			// reply reports an error.
			String pedo = pedometerBox.isChecked() ? "1" : "0";
			sendCommand("PEDO", pedo);
			break;
		default:
			break;
		}
		
	}
}
