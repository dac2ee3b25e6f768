/*
 * Lets the user choose how the selected device reports: timed uploads at a chosen interval, or an
 * SMS mode with its own intervals. The chosen setting is sent to the server as a device command.
 * On create it asks the server for the current settings. The reply fills workModelSetting, a
 * "mode,seconds" text, and enableState, which applyWorkMode and updateSendButton turn into
 * checkbox states and the send button's behaviour. Checkbox listeners keep each group to one
 * choice and store the picked interval in intervalSeconds, which the OK button reads, range-checks
 * for custom entries, and packs into an UPLOAD or WORKMODEL command. The MODEL extra decides which
 * sections show and which command and range apply.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.niuyang.okt.R;

import device.ApiRequest;
import app.device.AppSettings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Trackingmode extends Activity implements ApiRequest.ResponseListener
{
	private LinearLayout layout_time, layout_sms;
	/**
	 * cbx_time and cbx_sms pick the mode. off, 1m, 10m, 1h and custom_time are the time-mode
	 * intervals, while 30m, 1h_sms, 3h and custom_sms are the SMS-mode intervals.
	 */
	private CheckBox cbx_time, cbx_sms, cbx_off, cbx_30m, cbx_1h, cbx_3h, cbx_1h_sms, cbx_1m, cbx_10m, cbx_custom_time, cbx_custom_sms;
	/**
	 * Mode parsed from the first field of workModelSetting: 0 is timed, 1 is SMS, and anything
	 * else clears both modes.
	 */
	private int workModel;
	/**
	 * Server text in the form "mode,seconds", for example "0,600". For models 175, 177 and 178 it
	 * may be rebuilt from uploadTime.
	 */
	private String workModelSetting;
	/**
	 * Server isEnable text; only "1" makes the send button call sendSms.
	 */
	private String enableState;
	/**
	 * Shared by the interval listeners, applyWorkMode and the OK handler. Checking a preset sets
	 * it, unchecking any box resets it to 0, and custom entries overwrite it at OK time.
	 */
	private int intervalSeconds;
	private EditText etx_intervalMinute;
	private EditText etx_smsMinute;
	private Button btn_ok;
	private Button btn_send;
	private TextView tv_dialog;
	/**
	 * Device model from the MODEL intent extra. A missing extra gives 0, which falls into the last
	 * layout branch.
	 */
	private int deviceModel;
	private RelativeLayout listitem_interval, listitem_sms;
	private LinearLayout listitem_model112, listitem_model73, listitem_model208;
	private TextView tv_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.trackingmode);

		// The reply comes back through onResponse with id IDGetDeviceSetInfo and is applied to the
		// checkboxes looked up below.
		requestDeviceSettings();

		findViewById(R.id.trackingmode_imgBtn_back).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		layout_time = (LinearLayout) findViewById(R.id.layout_time);
		etx_intervalMinute = (EditText) findViewById(R.id.etx_minute);
		etx_smsMinute = (EditText) findViewById(R.id.etx_minute_sms);
		layout_sms = (LinearLayout) findViewById(R.id.layout_sms);
		cbx_time = (CheckBox) findViewById(R.id.trackingmode_cbx_time);
		cbx_sms = (CheckBox) findViewById(R.id.trackingmode_cbx_sms);
		cbx_off = (CheckBox) findViewById(R.id.trackingmode_cbx_off);
		cbx_1m = (CheckBox) findViewById(R.id.trackingmode_cbx_1m);
		cbx_10m = (CheckBox) findViewById(R.id.trackingmode_cbx_10m);
		cbx_1h = (CheckBox) findViewById(R.id.trackingmode_cbx_1h);
		cbx_custom_time = (CheckBox) findViewById(R.id.trackingmode_cbx_custom_time);
		cbx_30m = (CheckBox) findViewById(R.id.trackingmode_cbx_30m);
		cbx_1h_sms = (CheckBox) findViewById(R.id.trackingmode_cbx_1h_sms);
		cbx_3h = (CheckBox) findViewById(R.id.trackingmode_cbx_3h);
		cbx_custom_sms = (CheckBox) findViewById(R.id.trackingmode_cbx_custom_sms);
		listitem_interval = (RelativeLayout) findViewById(R.id.trackingmode_listitem_interval);
		listitem_sms = (RelativeLayout) findViewById(R.id.trackingmode_listitem_sms);
		tv_title = (TextView) findViewById(R.id.trackingmode_title);
		listitem_model208 = (LinearLayout) findViewById(R.id.trackingmode_listitem_model208);
		listitem_model73 = (LinearLayout) findViewById(R.id.trackingmode_listitem_model73);
		listitem_model112 = (LinearLayout) findViewById(R.id.trackingmode_listitem_model112);
		deviceModel = getIntent().getIntExtra("MODEL", 0);
		// Model 173 shows only the model208 list and uses the update-time title.
		if (deviceModel == 173)
		{
			listitem_model208.setVisibility(View.VISIBLE);
			listitem_interval.setVisibility(View.GONE);
			listitem_sms.setVisibility(View.GONE);
			listitem_model73.setVisibility(View.GONE);
			listitem_model112.setVisibility(View.GONE);
			tv_title.setText(R.string.set_update_time);
		}
		else if (deviceModel == 161 || deviceModel == 160 || deviceModel == 167 || deviceModel == 168 || deviceModel == 174)
		{
			listitem_model73.setVisibility(View.GONE);
			listitem_model208.setVisibility(View.GONE);
			listitem_interval.setVisibility(View.GONE);
			listitem_sms.setVisibility(View.GONE);
			tv_title.setText(R.string.setup_einfache);
		}
		else if (deviceModel == 175 || deviceModel == 178 || deviceModel == 177)
		{
			listitem_model208.setVisibility(View.VISIBLE);
			listitem_model73.setVisibility(View.GONE);
			listitem_model112.setVisibility(View.GONE);
			listitem_interval.setVisibility(View.GONE);
			listitem_sms.setVisibility(View.GONE);
			if (deviceModel == 177)
			{
				tv_title.setText(R.string.set_update_time);
			}
			else
			{
				tv_title.setText(R.string.setup_beispiel);
			}
			etx_intervalMinute.setHint(R.string.work_time_gt);
			cbx_off.setText(R.string.off);
			cbx_1m.setText(R.string.hourly);
			cbx_10m.setText(R.string.set_oclock);
			cbx_1h.setText(R.string.set_moclock);
		}
		else
		{
			listitem_model208.setVisibility(View.VISIBLE);
			listitem_model112.setVisibility(View.GONE);
			listitem_model73.setVisibility(View.GONE);
			listitem_interval.setVisibility(View.VISIBLE);
			listitem_sms.setVisibility(View.VISIBLE);
			tv_title.setText(R.string.setup_beispiel);
		}

		// Checking time mode clears SMS mode and all its intervals and swaps the panels.
		// Unchecking only hides the time panel, which leaves neither mode selected.
		cbx_time.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (cbx_time.isChecked())
				{
					cbx_sms.setChecked(false);

					cbx_1h_sms.setChecked(false);
					cbx_3h.setChecked(false);
					cbx_custom_sms.setChecked(false);
					cbx_30m.setChecked(false);

					layout_time.setVisibility(View.VISIBLE);
					layout_sms.setVisibility(View.GONE);
				}
				else
				{
					layout_time.setVisibility(View.GONE);
				}
			}
		});

		// By the time this runs the click has already toggled cbx_sms, so the dialog buttons act
		// on its new state. Cancel always ends in time mode, and OK commits SMS mode only if the
		// box is still checked.
		cbx_sms.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final LinearLayout linearLayout = new LinearLayout(Trackingmode.this);//用于装载dialog的布局  
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				tv_dialog = new TextView(Trackingmode.this);
				tv_dialog.setText(R.string.set_work_sms);
				tv_dialog.setTextSize(12);
				tv_dialog.setTextColor(Color.RED);

				LayoutParams rl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rl.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
				rl.setMargins(30, 0, 30, 0);

				linearLayout.addView(tv_dialog, rl);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Trackingmode.this);
				alertDialogBuilder.setTitle(R.string.set_work_sms_title).setView(linearLayout).setNegativeButton(Trackingmode.this.getString(R.string.CANCEL), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (cbx_time.isChecked())
						{

							cbx_sms.setChecked(false);
							cbx_1h_sms.setChecked(false);
							cbx_3h.setChecked(false);
							cbx_custom_sms.setChecked(false);
							cbx_30m.setChecked(false);

							layout_time.setVisibility(View.VISIBLE);
							layout_sms.setVisibility(View.GONE);
						}
						else
						{
							// SMS was the only mode, so cancelling switches to time mode rather
							// than leaving no mode.
							cbx_sms.setChecked(false);
							cbx_time.setChecked(true);
							layout_time.setVisibility(View.VISIBLE);
							layout_sms.setVisibility(View.GONE);
						}

					}
				}).setPositiveButton(Trackingmode.this.getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (cbx_sms.isChecked())
						{

							cbx_time.setChecked(false);
							cbx_off.setChecked(false);
							cbx_1m.setChecked(false);
							cbx_10m.setChecked(false);
							cbx_1h.setChecked(false);
							cbx_custom_time.setChecked(false);

							layout_time.setVisibility(View.GONE);
							layout_sms.setVisibility(View.VISIBLE);
						}
						else
						{
							layout_sms.setVisibility(View.GONE);
						}
					}
				});
				alertDialogBuilder.create();
				alertDialogBuilder.show();
			}
		});

		// Off stores 0 seconds whether it is checked or not, so an OK with off sends an interval
		// of 0.
		cbx_off.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (cbx_off.isChecked())
				{
					cbx_1m.setChecked(false);
					cbx_10m.setChecked(false);
					cbx_1h.setChecked(false);
					cbx_custom_time.setChecked(false);

					intervalSeconds = 0;
				}
				else
				{
					intervalSeconds = 0;
				}
			}
		});

		// Each preset clears its siblings and stores its length in seconds: 1m is 60, 10m is 600
		// and 1h is 3600. These match the values applyWorkMode maps back to boxes.
		cbx_1m.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (cbx_1m.isChecked())
				{
					cbx_off.setChecked(false);
					cbx_10m.setChecked(false);
					cbx_1h.setChecked(false);
					cbx_custom_time.setChecked(false);

					intervalSeconds = 60;
				}
				else
				{
					intervalSeconds = 0;
				}
			}
		});

		cbx_10m.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (cbx_10m.isChecked())
				{
					cbx_1m.setChecked(false);
					cbx_off.setChecked(false);
					cbx_1h.setChecked(false);
					cbx_custom_time.setChecked(false);

					intervalSeconds = 10 * 60;
				}
				else
				{
					intervalSeconds = 0;
				}
			}
		});

		cbx_1h.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (cbx_1h.isChecked())
				{
					cbx_1m.setChecked(false);
					cbx_10m.setChecked(false);
					cbx_custom_time.setChecked(false);
					cbx_off.setChecked(false);

					intervalSeconds = 3600;
				}
				else
				{
					intervalSeconds = 0;
				}
			}
		});

		// The custom box stores no seconds here; the OK handler reads the minutes from
		// etx_intervalMinute instead.
		cbx_custom_time.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (cbx_custom_time.isChecked())
				{
					cbx_1m.setChecked(false);
					cbx_10m.setChecked(false);
					cbx_1h.setChecked(false);
					cbx_off.setChecked(false);
				}
				else
				{
					intervalSeconds = 0;
				}
			}
		});

		// SMS presets store 30m as 1800, 1h as 3600 and 3h as 10800, the same values applyWorkMode
		// recognises.
		cbx_30m.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (cbx_30m.isChecked())
				{
					cbx_1h_sms.setChecked(false);
					cbx_3h.setChecked(false);
					cbx_custom_sms.setChecked(false);

					intervalSeconds = 30 * 60;
				}
				else
				{
					intervalSeconds = 0;
				}
			}
		});

		cbx_1h_sms.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (cbx_1h_sms.isChecked())
				{
					cbx_30m.setChecked(false);
					cbx_3h.setChecked(false);
					cbx_custom_sms.setChecked(false);

					intervalSeconds = 3600;
				}
				else
				{
					intervalSeconds = 0;
				}
			}
		});

		cbx_3h.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (cbx_3h.isChecked())
				{
					cbx_30m.setChecked(false);
					cbx_1h_sms.setChecked(false);
					cbx_custom_sms.setChecked(false);

					intervalSeconds = 3 * 3600;
				}
				else
				{
					intervalSeconds = 0;
				}
			}
		});

		// As with custom time, the SMS minutes are read from etx_smsMinute at OK time.
		cbx_custom_sms.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (cbx_custom_sms.isChecked())
				{
					cbx_30m.setChecked(false);
					cbx_1h_sms.setChecked(false);
					cbx_3h.setChecked(false);
				}
				else
				{
					intervalSeconds = 0;
				}
			}
		});

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Time mode is checked first, then SMS mode; with neither checked the user gets
				// the nosetnote toast.
				if (cbx_time.isChecked())
				{
					if (cbx_custom_time.isChecked())
					{
						if (etx_intervalMinute != null && etx_intervalMinute.getText().toString().length() > 0)
						{
							// Minutes become seconds, so 90 becomes 5400. Text that isn't an int
							// gives 0, which fails the range checks below.
							try
							{
								intervalSeconds = Integer.parseInt(etx_intervalMinute.getText().toString()) * 60;
							}
							catch (NumberFormatException e)
							{
								intervalSeconds = 0;
							}
							// These models accept 60 to 86400 seconds (1 minute to 24 hours) and
							// get the seconds alone, so 90 minutes sends UPLOAD "5400".
							if (deviceModel == 175 || deviceModel == 177 || deviceModel == 178)
							{
								if (intervalSeconds <= 86400 && intervalSeconds >= 60)// 24*60*60
								{
									sendCommand("UPLOAD", String.valueOf(intervalSeconds), IDSetTime);
								}
								else
								{
									Toast.makeText(Trackingmode.this, R.string.set_alarm_r_note, 3000).show();
								}
							}
							else
							{
								// Other models accept 60 to 43200 seconds (12 hours) and get "0,"
								// plus the seconds, so 90 minutes sends WORKMODEL "0,5400".
								if (intervalSeconds <= 12 * 60 * 60 && intervalSeconds >= 60)
								{
									sendCommand("WORKMODEL", "0," + intervalSeconds, IDSetTime);
								}
								else
								{
									Toast.makeText(Trackingmode.this, R.string.set_alarm_r_note, 3000).show();
								}
							}
						}
						else
						{
							Toast.makeText(Trackingmode.this, R.string.set_alarm_r_note, 3000).show();
						}
					}
					else
					{
						// A preset path needs one preset checked. It sends whatever
						// intervalSeconds the listeners last stored, for example 600 after tapping
						// 10m.
						if (!cbx_1m.isChecked() && !cbx_10m.isChecked() && !cbx_1h.isChecked() && !cbx_off.isChecked())
						{
							Toast.makeText(Trackingmode.this, R.string.nosetnote, 3000).show();
						}
						else
						{
							if (deviceModel == 175 || deviceModel == 177 || deviceModel == 178)
							{
								sendCommand("UPLOAD", String.valueOf(intervalSeconds), IDSetTime);
							}
							else
							{
								sendCommand("WORKMODEL", "0," + intervalSeconds, IDSetTime);
							}
						}
					}
				}
				else if (cbx_sms.isChecked())
				{
					if (cbx_custom_sms.isChecked())
					{
						if (etx_smsMinute != null && etx_smsMinute.getText().toString().length() > 0)
						{
							// Minutes become seconds, so 45 becomes 2700. Text that isn't an int
							// gives 0, which fails the range check below.
							try
							{
								intervalSeconds = Integer.parseInt(etx_smsMinute.getText().toString()) * 60;
							}
							catch (NumberFormatException e)
							{
								intervalSeconds = 0;
							}
							// SMS custom entries must be 1800 to 54000 seconds (30 minutes to 15
							// hours). For example, 45 minutes gives 2700, which passes and sends
							// "1,2700".
							if (intervalSeconds <= 15 * 60 * 60 && intervalSeconds >= 30 * 60)
							{
								sendCommand("WORKMODEL", "1," + intervalSeconds, IDSetTime);
							}
							else
							{
								Toast.makeText(Trackingmode.this, R.string.set_alarm_r_note, 3000).show();
							}
						}
						else
						{
							Toast.makeText(Trackingmode.this, R.string.set_alarm_r_note, 3000).show();
						}
					}
					else
					{
						// At least one SMS preset must be checked; its seconds go out as "1," plus
						// the value.
						if (!cbx_30m.isChecked() && !cbx_1h_sms.isChecked() && !cbx_3h.isChecked())
						{
							Toast.makeText(Trackingmode.this, R.string.nosetnote, 3000).show();
						}
						else
						{
							sendCommand("WORKMODEL", "1," + intervalSeconds, IDSetTime);
						}
					}
				}
				else
				{
					// 点击确定之前，需要先选择一个两个均可
					Toast.makeText(Trackingmode.this, R.string.nosetnote, 3000).show();
				}
			}
		});

	}

	/**
	 * Sends a SendCommandByAPP request for the selected device with an empty SN and Model 0,
	 * routing the reply to onResponse with the given id. The screen closes as soon as execute
	 * returns.
	 */
	private void sendCommand(String commandType, String commandParam, int requestId)
	{
		ApiRequest apiRequest = new ApiRequest(this, requestId, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", commandParam);
		apiRequest.setResponseListener(this);
		apiRequest.execute(params);

		this.finish();
	}

	/**
	 * Asks GetDeviceSetInfo for the selected device's current settings, passing the loading string
	 * to ApiRequest. The reply is handled in onResponse under IDGetDeviceSetInfo.
	 */
	private void requestDeviceSettings()
	{
		ApiRequest apiRequest = new ApiRequest(this, IDGetDeviceSetInfo, (String) getResources().getText(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
		apiRequest.setResponseListener(this);
		apiRequest.execute(params);
	}

	/**
	 * Request ids that onResponse uses to tell the replies apart.
	 */
	private static final int IDGetDeviceSetInfo = 0;
	private static final int IDSetTime = 1;
	private static final int IDSendSMS = 12;

	/**
	 * A state of 0 means the reply carries settings. getString throws JSONException when a key is
	 * absent; that is caught below and skips the remaining steps.
	 */
	@Override
	public void onResponse(String apiName, int id, String result)
	{

		if (id == IDGetDeviceSetInfo)
		{
			try
			{

				JSONObject jsonObject = new JSONObject(result);

				if (jsonObject.getInt("state") == 0)
				{
					if (jsonObject.getString("workModel").length() > 0)
					{
						workModelSetting = jsonObject.getString("workModel");

						applyWorkMode();
					}
					// For these models an uploadTime value replaces the workModel just applied and
					// is treated as time mode. For example, uploadTime "3600" becomes "0,3600" and
					// checks the 1h box.
					if ((deviceModel == 175 || deviceModel == 177 || deviceModel == 178) && jsonObject.has("uploadTime"))
					{
						if (jsonObject.getString("uploadTime").length() > 0)
						{
							workModelSetting = "0," + jsonObject.getString("uploadTime");
							applyWorkMode();
						}

					}
					if (jsonObject.getString("isEnable").length() > 0)
					{
						enableState = jsonObject.getString("isEnable");
						updateSendButton();
					}

				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if (id == IDSetTime)
		{
			try
			{

				JSONObject jsonObject = new JSONObject(result);

				if (jsonObject.getInt("state") == 0)
				{
					if (jsonObject.getString("workModel").length() > 0)
					{
						workModelSetting = jsonObject.getString("workModel");

						applyWorkMode();
					}

					if (jsonObject.getString("isEnable").length() > 0)
					{
						enableState = jsonObject.getString("isEnable");
						updateSendButton();
					}

				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if (id == IDSendSMS)
		{
			// The SendSMS reply is compared as plain text rather than JSON; anything other than
			// "1" or "0" shows nothing.
			if (result.equals("1"))
			{
				Toast.makeText(Trackingmode.this, R.string.nowsend, 3000).show();
			}
			else if (result.equals("0"))
			{
				Toast.makeText(Trackingmode.this, R.string.send_err, 3000).show();
			}
		}
	}

	/**
	 * Splits workModelSetting at the comma into mode and seconds; for example, "1,2700" selects
	 * SMS mode with 2700 seconds. Text without a comma or with non-numeric parts throws, and
	 * onResponse catches only JSONException.
	 */
	private void applyWorkMode()
	{
		if (workModelSetting != null && workModelSetting.length() > 0)
		{
			String[] workModels = workModelSetting.split(",");
			workModel = Integer.parseInt(workModels[0]);
			intervalSeconds = Integer.parseInt(workModels[1]);

			if (workModel == 1)
			{
				cbx_sms.setChecked(true);

				cbx_time.setChecked(false);
				cbx_1m.setChecked(false);
				cbx_10m.setChecked(false);
				cbx_1h.setChecked(false);
				cbx_custom_time.setChecked(false);
				cbx_off.setChecked(false);

				// Looks up the same panel views again into locals and shows the SMS panel in place
				// of the time panel.
				LinearLayout layout_time = (LinearLayout) findViewById(R.id.layout_time);
				layout_time.setVisibility(View.GONE);
				LinearLayout layout_sms = (LinearLayout) findViewById(R.id.layout_sms);
				layout_sms.setVisibility(View.VISIBLE);

				// Only 3600, 1800 and 10800 match SMS presets; any other value is shown as a
				// custom entry.
				if (intervalSeconds == 3600)
				{
					cbx_1h_sms.setChecked(true);
					cbx_3h.setChecked(false);
					cbx_custom_sms.setChecked(false);
					cbx_30m.setChecked(false);
				}
				else if (intervalSeconds == 1800)
				{
					cbx_1h_sms.setChecked(false);
					cbx_3h.setChecked(false);
					cbx_custom_sms.setChecked(false);
					cbx_30m.setChecked(true);
				}
				else if (intervalSeconds == 10800)
				{
					cbx_1h_sms.setChecked(false);
					cbx_3h.setChecked(true);
					cbx_custom_sms.setChecked(false);
					cbx_30m.setChecked(false);
				}
				else
				{
					cbx_1h_sms.setChecked(false);
					cbx_3h.setChecked(false);
					cbx_custom_sms.setChecked(true);
					cbx_30m.setChecked(false);

					// Integer division turns seconds back into minutes, so 2700 shows 45 and 5430
					// shows 90.
					etx_smsMinute.setText(String.valueOf(intervalSeconds / 60));
				}

			}
			else if (workModel == 0)
			{
				cbx_sms.setChecked(false);
				cbx_time.setChecked(true);

				cbx_1h_sms.setChecked(false);
				cbx_3h.setChecked(false);
				cbx_custom_sms.setChecked(false);
				cbx_30m.setChecked(false);

				LinearLayout layout_sms = (LinearLayout) findViewById(R.id.layout_sms);
				layout_sms.setVisibility(View.GONE);
				LinearLayout layout_time = (LinearLayout) findViewById(R.id.layout_time);
				layout_time.setVisibility(View.VISIBLE);

				// Time presets are 0 (off), 60, 600 and 3600 seconds; any other value is shown as
				// a custom entry.
				if (intervalSeconds == 0)
				{
					cbx_1m.setChecked(false);
					cbx_10m.setChecked(false);
					cbx_1h.setChecked(false);
					cbx_custom_time.setChecked(false);
					cbx_off.setChecked(true);
				}
				else if (intervalSeconds == 60)
				{
					cbx_1m.setChecked(true);
					cbx_10m.setChecked(false);
					cbx_1h.setChecked(false);
					cbx_custom_time.setChecked(false);
					cbx_off.setChecked(false);
				}
				else if (intervalSeconds == 600)
				{
					cbx_1m.setChecked(false);
					cbx_10m.setChecked(true);
					cbx_1h.setChecked(false);
					cbx_custom_time.setChecked(false);
					cbx_off.setChecked(false);
				}
				else if (intervalSeconds == 3600)
				{
					cbx_1m.setChecked(false);
					cbx_10m.setChecked(false);
					cbx_1h.setChecked(true);
					cbx_custom_time.setChecked(false);
					cbx_off.setChecked(false);
				}
				else
				{
					cbx_1m.setChecked(false);
					cbx_10m.setChecked(false);
					cbx_1h.setChecked(false);
					cbx_custom_time.setChecked(true);
					cbx_off.setChecked(false);

					etx_intervalMinute.setText(String.valueOf(intervalSeconds / 60));
				}
			}
			else
			{
				cbx_sms.setChecked(false);
				cbx_time.setChecked(false);

				LinearLayout layout_sms = (LinearLayout) findViewById(R.id.layout_sms);
				layout_sms.setVisibility(View.GONE);
				LinearLayout layout_time = (LinearLayout) findViewById(R.id.layout_time);
				layout_time.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A "1" gives the send button its active background and makes a click call sendSms. Any other
	 * value, including null or empty, gives the imagesbtn background and a set_nosend_note toast.
	 * Each call replaces the button's earlier click listener.
	 */
	private void updateSendButton()
	{
		if (enableState != null && enableState.length() > 0)
		{
			if (enableState.equals("1"))
			{
				btn_send = (Button) findViewById(R.id.format_btn_ok);
				btn_send.setBackgroundResource(R.drawable.deleteackgroungd);
				btn_send.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						sendSms();
					}
				});
			}
			else
			{

				btn_send = (Button) findViewById(R.id.format_btn_ok);
				btn_send.setBackgroundResource(R.drawable.imagesbtn);
				btn_send.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Toast.makeText(Trackingmode.this, R.string.set_nosend_note, 3000).show();
					}
				});
			}
		}
		else
		{

			btn_send = (Button) findViewById(R.id.format_btn_ok);
			btn_send.setBackgroundResource(R.drawable.imagesbtn);
			btn_send.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Toast.makeText(Trackingmode.this, R.string.set_nosend_note, 3000).show();
				}
			});
		}

	}

	/**
	 * Sends a SendSMS request for the selected device under IDSendSMS; onResponse turns the "1" or
	 * "0" reply into a toast.
	 */
	private void sendSms()
	{
		ApiRequest apiRequest = new ApiRequest(Trackingmode.this, IDSendSMS, (String) getResources().getText(R.string.loading), "SendSMS");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(Trackingmode.this).getSelectedDevice());
		apiRequest.setResponseListener(this);
		apiRequest.execute(params);
	}
}
