/*
 * Shows the selected device's step count and a checkbox for its pedometer setting, and sends a
 * command when the user toggles it. onCreate requests the current settings under request code 0
 * and the step count under 100, and onResponse dispatches replies by those codes. A toggle sends a
 * PEDO command under code 1, and the reply is either a negative error code or a command id. For an
 * id, a progress dialog and a 50 s timeout start, and GetResponse polls under code 2 check whether
 * the device has answered. The handlers, the timer task and onResponse share progressDialog,
 * timer, commandId, retryCount and pedoState, and resultHandler ends a poll run either by
 * re-reading the settings or by restoring the checkbox.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.niuyang.okt.R;

import app.device.AppSettings;
import device.ApiRequest;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Step extends Activity implements ApiRequest.ResponseListener{
	/**
	 * Non-null while a command waits for the device. The timeout task checks it to decide whether
	 * to report failure, and dismissDialogHandler sets it back to null.
	 */
	private Dialog progressDialog;
	/**
	 * Built when the activity is constructed, so this handler and the others run their messages on
	 * the main thread even when sent from the timer thread.
	 */
	private Handler showDialogHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = createProgressDialog(Step.this, getResources().getString(2131493024));
				progressDialog.show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Handler dismissDialogHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	// polls the server for the device's response to the last command
	private Handler requestHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				
				// Code 2 sends the reply to onResponse's polling branch. The commandId field is
				// read here, so it must be set before this message is sent.
				ApiRequest apiRequest = new ApiRequest(Step.this, 2, false, "GetResponse");
				HashMap<String, Object> parameterMap = new HashMap<String, Object>();
				parameterMap.put("CommandID", commandId);
				parameterMap.put("TimeZones", AppSettings.getInstance(Step.this).getTimeZone());
				apiRequest.setResponseListener(Step.this);
				apiRequest.executePolling(parameterMap);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	/**
	 * what 1 means the device confirmed the command. what 0 means it had not answered after the
	 * last poll.
	 */
	private Handler resultHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				
				dismissDialogHandler.sendEmptyMessage(0);

				if(msg.what == 1){
					Toast.makeText(Step.this, 2131493022, 3000).show();
					
					// The timeout task can set timer to null on another thread, so the field is
					// read once into a local before it is checked and used.
					Timer currentTimer = timer;
					if(currentTimer != null){
						currentTimer.cancel();
						currentTimer.purge();
					}
					
					// After success the settings are read again, so the checkbox ends up showing
					// what the device now reports.
					requestDeviceInfo();
				} else {
					Toast.makeText(Step.this, 2131493023, 3000).show();
					
					Timer currentTimer = timer;
					if(currentTimer != null){
						currentTimer.cancel();
						currentTimer.purge();
					}
					
					// The listener only sends while the box is enabled, so disabling it around
					// setChecked restores the last known state without sending another command.
					pedoCheckBox.setEnabled(false);
					pedoCheckBox.setChecked(pedoState == 1);
					pedoCheckBox.setEnabled(true);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	/**
	 * Last pedometer value read from the device. Every failure path resets the checkbox from it,
	 * with 1 meaning checked.
	 */
	private int pedoState;
	
	/**
	 * Number of GetResponse polls sent for the current command. It is set to 1 before the first
	 * poll and capped at 3, so at most three polls run, 5 s apart.
	 */
	private int retryCount;
	private CheckBox pedoCheckBox;
	private TextView stepText;
	private int commandId;
	
	/**
	 * Builds a dialog that cannot be cancelled, with a rotating image and the given message.
	 * Callers must show it themselves.
	 */
	public static Dialog createProgressDialog(Context context, String message){
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(2131296364, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(2131165440);// 加载布局
        ImageView progressImage = (ImageView) v.findViewById(2131165534);
        TextView tipTextView = (TextView) v.findViewById(2131165883);// 提示文字
        // 加载动画
        Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.dialog_progress_rotate);
        // 使用ImageView显示动画
        progressImage.startAnimation(rotateAnimation);
        tipTextView.setText(message);// 设置加载信息

        Dialog dialog = new Dialog(context, 2131558754);// 创建自定义样式dialog
        dialog.setCancelable(false);// 设置是否可以按退回键取消
        dialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        return dialog;
    }
	
	private void requestSteps(){
		// onResponse treats request code 100 as the step-count reply.
		ApiRequest apiRequest = new ApiRequest(this, 100, (String)getResources().getText(2131493187), "GetSteps");
		HashMap<String, Object> parameterMap = new HashMap<String, Object>();
    	parameterMap.put("DeviceID", AppSettings.getInstance(Step.this).getSelectedDevice());
    	parameterMap.put("TimeZones", AppSettings.getInstance(Step.this).getTimeZone());
		apiRequest.setResponseListener(this);
		apiRequest.execute(parameterMap);
	}
	
	private void requestDeviceInfo(){
		// onResponse treats request code 0 as this reply and reads "pedo" from it.
		ApiRequest apiRequest = new ApiRequest(this, 0, (String)getResources().getText(2131493187), "GetDeviceSetInfo");
		HashMap<String, Object> parameterMap = new HashMap<String, Object>();
    	parameterMap.put("DeviceID", AppSettings.getInstance(Step.this).getSelectedDevice());
		apiRequest.setResponseListener(this);
		apiRequest.execute(parameterMap);
	}
	
	/**
	 * 发送指令
	 * @param paraName 指令代码
	 * @param paraValue 指令内容
	 */
	private void sendCommand(String paraName, String paraValue, int requestCode){
		ApiRequest apiRequest = new ApiRequest(this, requestCode, true, 
				"SendCommandByAPP");
		HashMap<String, Object> parameterMap = new HashMap<String, Object>();
    	// SN is sent empty and Model as 0. Only the device id, command type and parameter vary
    	// between calls.
    	parameterMap.put("SN", "");
    	parameterMap.put("DeviceID", AppSettings.getInstance(Step.this).getSelectedDevice());
    	parameterMap.put("CommandType", paraName);
    	parameterMap.put("Model", 0);
    	parameterMap.put("Paramter", paraValue);
		apiRequest.setResponseListener(this);
		apiRequest.execute(parameterMap);
	}
	
	/**
	 * The 50 s timeout for the current command. It is cleared by the task itself or cancelled by
	 * whichever result path runs first.
	 */
	Timer timer;
	
	@Override
	public void onResponse(String method, int requestCode, String reply) {
		// Code 0 is the settings reply, 100 the step count, 1 the reply to a sent command, and 2 a
		// poll reply.
		if(requestCode == 0){
			try {
	            JSONObject jsonObj = new JSONObject(reply);
	            if (jsonObj.getInt("state") == 0) {
	            	// An empty pedo value leaves both the checkbox and pedoState unchanged.
	            	if(jsonObj.getString("pedo").length() > 0){
	            		pedoState = Integer.parseInt(jsonObj.getString("pedo"));
	            		pedoCheckBox.setEnabled(false);
	            		pedoCheckBox.setChecked(pedoState == 1);
	            		pedoCheckBox.setEnabled(true);
	            	}
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
		} else if (requestCode == 100) {
			if (reply != null && reply.length() > 0) {
				// The raw reply is shown with one fixed character appended. A null or empty reply
				// leaves the previous text.
				stepText.setText(reply + "\u6b69");
			}
		} else if(requestCode == 1){
			// Each of the codes -1 to -5 shows its own message and restores the checkbox. No
			// dialog, timer or poll is started for them.
			if(reply.equals("-1")){
            	Toast.makeText(this, 2131493099, 3000).show();
            	
            	pedoCheckBox.setEnabled(false);
        		pedoCheckBox.setChecked(pedoState == 1);
        		pedoCheckBox.setEnabled(true);
            } else if(reply.equals("-2")){
            	Toast.makeText(this, 2131493100, 3000).show();
            	
            	pedoCheckBox.setEnabled(false);
        		pedoCheckBox.setChecked(pedoState == 1);
        		pedoCheckBox.setEnabled(true);
            } else if(reply.equals("-3")){
            	Toast.makeText(this, 2131493017, 3000).show();
            	
            	pedoCheckBox.setEnabled(false);
        		pedoCheckBox.setChecked(pedoState == 1);
        		pedoCheckBox.setEnabled(true);
            } else if(reply.equals("-4")){
            	Toast.makeText(this, 2131493016, 3000).show();
            	
            	pedoCheckBox.setEnabled(false);
        		pedoCheckBox.setChecked(pedoState == 1);
        		pedoCheckBox.setEnabled(true);
            } else if(reply.equals("-5")){
            	Toast.makeText(this, 2131493020, 3000).show();
            	
            	pedoCheckBox.setEnabled(false);
        		pedoCheckBox.setChecked(pedoState == 1);
        		pedoCheckBox.setEnabled(true);
            } else {
            	
            	// Any other reply starts the wait. An earlier timer is cancelled first, so only
            	// one timeout is pending.
            	showDialogHandler.sendEmptyMessage(0);
            	
            	Timer currentTimer = timer;
				if(currentTimer != null){
					currentTimer.cancel();
					currentTimer.purge();
				}
				
				timer = new Timer();
				// Runs on the timer's own thread, where Looper.prepare lets the Toast be created.
				// The failure message appears only if the dialog is still showing after 50 s,
				// meaning no result path dismissed it.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						Looper.prepare();
						if(progressDialog != null){
							Toast.makeText(Step.this, 2131493023, 3000).show();
							dismissDialogHandler.sendEmptyMessage(0);
						}
						// Clearing the field lets later result paths see that no timeout is
						// pending.
						timer = null;
						Looper.loop();
					}
				}, 50 * 1000);
            	
				// Counts the poll about to be sent as the first.
				retryCount = 1;
            	// Other text than a command id (empty when the server can't be reached) polls
            	// nothing, and the timeout reports the failure.
            	int commandId;
            	try {
            		commandId = Integer.parseInt(reply);
            	} catch (NumberFormatException e) {
            		return;
            	}
            	this.commandId = commandId;
            	// The id is stored before the poll message is sent, because requestHandler reads
            	// the field.
            	requestHandler.sendEmptyMessage(0);
            }
		} else if(requestCode == 2){
			try {
	            JSONObject jsonObj = new JSONObject(reply);
	            // State 0 is a normal poll answer. State 2002 and every other state cancel the
	            // timeout, close the dialog and show their own message.
	            if (jsonObj.getInt("state") == 0) {
					// isResponse 0 means the device has not answered yet, so the next poll is
					// posted to run 5 s later. A nonzero value reports success.
					if(jsonObj.getInt("isResponse") == 0){
						// With no answer, retryCount goes 1→2 and 2→3 with a delayed poll each
						// time. The third unanswered poll reports failure through resultHandler.
						if(retryCount < 3){
							retryCount++;
			            	requestHandler.sendEmptyMessageDelayed(0, 5000);
						} else{
							resultHandler.sendEmptyMessage(0);
						}
					} else {
						resultHandler.sendEmptyMessage(1);
					}
				} else if(jsonObj.getInt("state") == 2002){
					Timer currentTimer = timer;
					if(currentTimer != null){
						currentTimer.cancel();
						currentTimer.purge();
					}
					
					dismissDialogHandler.sendEmptyMessage(0);
					Toast.makeText(Step.this, 2131493224, 3000).show();
				} else{
					Timer currentTimer = timer;
					if(currentTimer != null){
						currentTimer.cancel();
						currentTimer.purge();
					}
					
					dismissDialogHandler.sendEmptyMessage(0);
					Toast.makeText(Step.this, 2131493132, 3000).show();
				}
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
		} 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2131296371);
		
		// back button
		findViewById(2131165331).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Looked up before the listener is attached and before the requests whose replies update
		// these views.
		pedoCheckBox = (CheckBox) findViewById(2131165412);
		stepText = (TextView) findViewById(2131165862);
		
		pedoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// the box is disabled while its state is set from the device
				if (pedoCheckBox.isEnabled()) {
					// Checked sends "1" and unchecked sends "0". onResponse handles request code 1 as the
					// reply holding the command id or an error code.
					sendCommand("PEDO", isChecked ? "1" : "0", 1);
				}
				
			}
		});
		
		// Both requests run asynchronously, and their replies may arrive in either order. The
		// request codes keep them apart in onResponse.
		requestDeviceInfo();
		requestSteps();
	}
	
}
