/*
 * Shows the user's tracked devices in a list with All, Online and Offline tabs, and records the
 * device the user taps as the current selection. Device data comes from a list held by the
 * Application object. When that list is null, loadDevices requests it, onResponse stores the reply
 * there, and the handler re-runs filterDevices. filterDevices rebuilds the devices field from that
 * list, and DeviceAdapter draws each row from devices by position. Add and delete requests share
 * the same onResponse callback, which tells replies apart by request code (1 for the list, 0 for
 * add, 10 for delete).
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.service.Alert;
import com.fw.zxinglib.CaptureActivity;

import device.ApiRequest;
import app.device.AppSettings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the three tab buttons and the response listener for every
 * ApiRequest it starts.
 */
public class DeviceList extends Activity implements OnClickListener, ApiRequest.ResponseListener
{
	private Button tabAll;
	private Button tabOnline;
	private Button tabOffline;
	private ImageButton refreshButton, addButton;
	private ListView deviceListView;
	private EditText snInput;
	/**
	 * Tab index: 0 is All, 1 is Online, 2 is Offline. It is kept so that a refilter after a reload
	 * stays on the tab the user last picked.
	 */
	private int selectedTab = 0;
	/**
	 * Holds the filtered subset of the Application's device list that DeviceAdapter reads by
	 * position. It must be created in onCreate before the first filterDevices call, which clears
	 * it.
	 */
	private List<JSONObject> devices;
	private DeviceAdapter adapter;

	/**
	 * onResponse posts an empty message here instead of calling filterDevices directly, so the
	 * refilter runs on this handler's thread. The message content is ignored, and any exception is
	 * only printed.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {   
            try {
            	super.handleMessage(msg);
            	filterDevices(selectedTab);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }       
    };
    
    /**
     * Requests the whole device list for the stored user. Request code 1 sends the reply to the
     * branch of onResponse that saves the list and posts to the handler.
     */
    private void loadDevices()
    {
    	ApiRequest request = new ApiRequest(this, 1, (String) getResources().getText(R.string.loading_text), "GetDeviceList", true);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ID", AppSettings.getInstance(this).getUserId());
        params.put("PageNo", 1);
        // Page 1 with a page size of 10000 asks for up to 10000 devices in a single request, so no
        // paging is done here.
        params.put("PageCount", 10000);
        params.put("TypeID", 0);
        params.put("IsAll", true);
        params.put("Language", getResources().getConfiguration().locale.getLanguage());
        request.setResponseListener(this);
        request.execute(params);
    }
    
    /**
     * Rebuilds devices for the given tab, restyles the tab buttons, and redraws the list. It reads
     * the shared Application list each time, so it also refreshes the rows after a reload.
     */
    private void filterDevices(int tab)
    {
    	// Clearing first means the list shows empty rather than stale rows while a reload
    	// triggered below is still pending.
    	devices.clear();
    	selectedTab = tab;
    	
    	tabAll.setBackgroundResource(R.drawable.devicetabbuttonxml);
    	tabOnline.setBackgroundResource(R.drawable.devicetabbuttonxml);
    	tabOffline.setBackgroundResource(R.drawable.devicetabbuttonxml);
    	tabAll.setTextColor(Color.rgb(0, 0, 0));
    	tabOnline.setTextColor(Color.rgb(0, 0, 0));
    	tabOffline.setTextColor(Color.rgb(0, 0, 0));
    	
    	// All three tabs were just reset to the plain style, so only the chosen tab gets the
    	// highlighted background and white text. A tab value outside 0 to 2 leaves every tab
    	// plain.
    	switch (selectedTab) {
		case 0:
			tabAll.setBackgroundResource(R.drawable.devicetabbuttonxml1);
			tabAll.setTextColor(Color.rgb(255, 255, 255));
			break;
			
		case 1:
			tabOnline.setBackgroundResource(R.drawable.devicetabbuttonxml1);
			tabOnline.setTextColor(Color.rgb(255, 255, 255));
			break;
			
		case 2:
			tabOffline.setBackgroundResource(R.drawable.devicetabbuttonxml1);
			tabOffline.setTextColor(Color.rgb(255, 255, 255));
			break;
		}
    	
    	try {
    		// A null list means nothing has been loaded yet. loadDevices is called instead, and
    		// its successful reply re-enters this method through the handler.
    		if(Application.getDeviceList() != null)
    		{
	    		for(int i = 0; i < Application.getDeviceList().length(); i++)
	    		{
	    			JSONObject device = Application.getDeviceList().getJSONObject(i);
	    			// status is either a plain code or "code-time"
	    			int status = 0;
	    			// For example, "1-12:05" splits into "1" and "12:05", giving status 1. A plain
	    			// "3" is read with getInt. A non-numeric leading part throws
	    			// NumberFormatException, which the JSONException catch does not handle.
	    			if(device.getString("status").indexOf("-") >= 0)
	    				status = Integer.parseInt(device.getString("status").split("-")[0]);
	    			else
	    				status = device.getInt("status");
		    		
		    		// codes 1 and 2 count as online
		    		switch (tab) {
					case 0:
						devices.add(device);
						break;
						
					case 1:
						if(status == 1 || status == 2)
							devices.add(device);
						break;
						
					case 2:
						// The Offline tab takes every code other than 1 or 2, so codes 0, 3, 4 and
						// any unknown code all land here.
						if(status != 1 && status != 2)
							devices.add(device);
						break;
					}
	    		}
    		} else {
	    		loadDevices();
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	// This is reached in every case, including an empty or failed load, so the ListView always
    	// matches the freshly cleared or refilled devices list.
    	adapter.notifyDataSetChanged();
    }

    @Override
	public void onResponse(String method, int requestCode, String response) {
		if(requestCode == 0)
		{
			try {
				JSONObject responseObject = new JSONObject(response);
                int state = responseObject.getInt("state"); 
                // After a successful add, the full list is reloaded, so the new device appears
                // through the request-code-1 branch.
                if(state == 0)
                {
                	Toast.makeText(this, R.string.add_device_success, 3000).show();
                	loadDevices();
                } else if(state == 1001) {
                	Toast.makeText(this, R.string.no_right, 3000).show();
                } else if(state == 2001) {
                	Toast.makeText(this, R.string.wrong_devid, 3000).show();
                } else if(state == 1002) {
                	Toast.makeText(this, R.string.add_device_false, 3000).show();
                } else {
                	Toast.makeText(this, R.string.wrong_devid, 3000).show();
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(requestCode == 10) {
			try {
				JSONObject responseObject = new JSONObject(response);
                int state = responseObject.getInt("state"); 
                if(state == 0)
                {
                	Toast.makeText(this, R.string.del_device_success, 3000).show();
                	loadDevices();
                } else if(state == 1001) {
                	Toast.makeText(this, R.string.del_no_right, 3000).show();
                } else if(state == 2001) {
                	Toast.makeText(this, R.string.del_wrong_devid, 3000).show();
                } else if(state == 1002) {
                	Toast.makeText(this, R.string.del_device_false, 3000).show();
                } else {
                	Toast.makeText(this, R.string.del_device_error, 3000).show();
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestCode == 1){
			try {
				JSONObject responseObject = new JSONObject(response);
				int state = responseObject.getInt("state");
				if(state == 0)
				{
					Application myApp = (Application)getApplication();
					// Both the parsed "arr" array and the raw reply text are handed to the
					// Application. filterDevices later reads that array back through
					// getDeviceList.
					myApp.setDeviceList(responseObject.getJSONArray("arr"), response);
					// The refilter uses selectedTab, so a reload keeps the user's current tab.
					handler.sendEmptyMessage(0);
				} else {
					Toast.makeText(this, R.string.load_status_wrong, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * On confirmation, this stops the Alert service and then kills the whole process, so the app
     * exits rather than only closing this screen.
     */
    protected void confirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exit_confirm_message);
		builder.setTitle(R.string.alert_title);

		builder.setPositiveButton(R.string.ok_button,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(DeviceList.this,Alert.class);
						stopService(intent);
						// The kill runs after stopService is called, so the service stop is at
						// least requested before the process goes away.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	protected void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 here belongs to the scan activity started from the add dialog. It is
		// separate from the ApiRequest code 1 used for loading. The scanned text arrives in the
		// "result" extra.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			String result = extras.getString("result");
			// snInput is only created when the add dialog opens, so the null check covers a result
			// that arrives before any dialog existed.
			if(snInput != null) snInput.setText(result);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Maps each tab button to its index. Any other view passed in does nothing.
		if(v == tabAll)
			filterDevices(0);
		else if(v == tabOnline)
			filterDevices(1);
		else if(v == tabOffline)
			filterDevices(2);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.devicelist);
		
		this.findViewById(R.id.topbackbutton).setOnClickListener(new OnClickListener(){
			@Override
	    	public void onClick(View view) {
				finish();
			}
		});
		
		tabAll = (Button)findViewById(R.id.all);
		tabOnline = (Button)findViewById(R.id.online);
		tabOffline = (Button)findViewById(R.id.offline);
		refreshButton = (ImageButton)findViewById(R.id.refreshbutton);
		refreshButton.setOnClickListener(new OnClickListener(){
			@Override
	    	public void onClick(View view) {
				loadDevices();
			}
		});
		
		addButton = (ImageButton)findViewById(R.id.addbutton);
		addButton.setVisibility(ImageButton.GONE);
		addButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				LinearLayout layoutInput = new LinearLayout(DeviceList.this);
				layoutInput.setOrientation(LinearLayout.VERTICAL);
				
		    	// The field is replaced on every dialog open, so a scan result and the OK handler
		    	// both use the newest dialog's input.
		    	snInput = new EditText(DeviceList.this);
		    	snInput.setHint(R.string.please_input_sn_hint);
		    	snInput.setFocusable(true);
		    	snInput.setInputType(EditorInfo.TYPE_CLASS_PHONE);
		    	
		    	ImageButton scanButton = new ImageButton(DeviceList.this);
		    	scanButton.setImageResource(R.drawable.scan);
		    	scanButton.setBackground(null);
		    	
		    	RelativeLayout.LayoutParams editparam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	            editparam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
	            editparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
	            // The large right margin keeps the text field clear of the scan button, which is
	            // pinned to the right edge of the same RelativeLayout.
	            editparam.setMargins(30, 0, 300, 0);
	            
	            RelativeLayout.LayoutParams buttonparam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	            buttonparam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
	            buttonparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
	            buttonparam.setMargins(0, 0, 50, 0);
	            
	            RelativeLayout layout = new RelativeLayout(DeviceList.this);
	            layout.addView(snInput, editparam);
	            layout.addView(scanButton, buttonparam);
	            layoutInput.addView(layout);
		    	
		    	scanButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						Intent openCameraIntent = new Intent(DeviceList.this,CaptureActivity.class);
						// Request code 1 is the value onActivityResult checks before copying the
						// scanned text into snInput.
						startActivityForResult(openCameraIntent, 1);
					}
				});
		    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(DeviceList.this);
		    	builder.setTitle(R.string.add_device).setView(layoutInput)
		    			.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					dialog.dismiss();
		    				}
		    			})
		    			.setPositiveButton(getString(R.string.ok_button),new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					// Request code 0 sends the reply to the add-device branch of
		    					// onResponse.
		    					ApiRequest request = new ApiRequest(DeviceList.this, "http://api.example:8090/getaiopenapi.asmx", 0, true, "AddDevice");
									HashMap<String, Object> params = new HashMap<String, Object>();
									params.put("UserID", AppSettings.getInstance(DeviceList.this).getUserId());
									// The serial number is read when OK is pressed, so it includes
									// any text a scan placed into the field.
									params.put("SN", snInput.getText().toString());
									request.setResponseListener(DeviceList.this);
									request.execute(params);
		    				}
		    			});
		    	builder.create();
		    	builder.show();
			}
		});
		tabAll.setOnClickListener(DeviceList.this);
		tabOnline.setOnClickListener(DeviceList.this);
		tabOffline.setOnClickListener(DeviceList.this);
		
		// Created before the adapter so that getCount can read devices as soon as the ListView
		// binds.
		devices = new LinkedList<JSONObject>();
		deviceListView = (ListView)findViewById(R.id.list);
		adapter = new  DeviceAdapter(this);
	    deviceListView.setAdapter(adapter);
	    
		deviceListView.setCacheColorHint(0);
		deviceListView.setTextFilterEnabled(true);
		deviceListView.setCacheColorHint(0);
		deviceListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				try {
					// Saves the tapped device's id, name, icon, model and command into
					// AppSettings; "sn" is stored only if present. A missing required key throws
					// partway through, which leaves the earlier settings written and skips the
					// broadcast.
					AppSettings.getInstance(DeviceList.this).setSelectedDevice(devices.get(position).getInt("id"));
					if(devices.get(position).has("sn")) AppSettings.getInstance(DeviceList.this).setSn(devices.get(position).getString("sn"));
					AppSettings.getInstance(DeviceList.this).setSelectedDeviceName(devices.get(position).getString("name"));
					AppSettings.getInstance(DeviceList.this).setSelectedDeviceIcon(devices.get(position).getInt("icon"));
			    	AppSettings.getInstance(DeviceList.this).setSelectedDeviceModel(devices.get(position).getInt("model"));
			    	AppSettings.getInstance(DeviceList.this).setCommand(devices.get(position).getString("sendCommand"));
			    	
			    	Intent intent = new Intent();
		            intent.setAction("com.fw.gps.device");
		            intent.putExtra("deviceId", devices.get(position).getInt("id"));
		            // Announces the new selection to any registered receiver, carrying the device
		            // id.
		            sendBroadcast(intent);
			    	
			    	// Redraws the rows so getView moves the highlight to the device just saved as
			    	// selected.
			    	adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		deviceListView.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return false;
			}
		});
		
		// The first load goes through the All tab. If the Application list is still null, this
		// call starts the network load.
		filterDevices(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Only the first back press, not key repeats, opens the exit prompt. Returning true
		// consumes back, so it never finishes this activity directly; other keys keep theirs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			confirmExit();
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	protected void onResume()
	{
		super.onResume();
		// Redraws the rows so each row's highlight matches AppSettings' current selected device
		// whenever the activity returns to the foreground.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Binds rows from the outer devices list by position. It reads that field directly rather than
	 * keeping its own copy.
	 */
	private class DeviceAdapter extends BaseAdapter {

        private Context context;

        public DeviceAdapter(Context context) {
            this.context =  context;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the device. Callers that need row data index
            // devices directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
			RelativeLayout layoutItem; 
			// A recycled row is rebound in full below, including its delete listener, so it shows
			// nothing from its previous position.
			if (convertView == null) 
				layoutItem = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.deviceitem, parent, false); 
			else 
				layoutItem = (RelativeLayout)convertView;

			try {
				// The row whose id equals the stored selected device gets the orange background,
				// and every other row gets white.
				if(devices.get(position).getInt("id") == AppSettings.getInstance(DeviceList.this).getSelectedDevice())
				{
					layoutItem.setBackgroundColor(Color.rgb(255, 117, 0));
					((ImageButton)layoutItem.findViewById(R.id.deldevicebutton)).setVisibility(ImageButton.INVISIBLE);
				} else {
					layoutItem.setBackgroundColor(Color.WHITE);
					((ImageButton)layoutItem.findViewById(R.id.deldevicebutton)).setVisibility(ImageButton.INVISIBLE);
				}
				((ImageButton)layoutItem.findViewById(R.id.deldevicebutton)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						// The delete flow asks for confirmation first. Only the positive button
						// sends the request.
						AlertDialog.Builder builder = new AlertDialog.Builder(DeviceList.this);
						builder.setTitle(R.string.tip).setMessage(R.string.del_device_message)
								.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.setPositiveButton(getString(R.string.ok_button),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Request code 10 routes the reply to the delete branch.
										ApiRequest request = new ApiRequest(DeviceList.this, "http://api.example:8090/getaiopenapi.asmx", 10, true, "DelDevice");
										HashMap<String, Object> params = new HashMap<String, Object>();
										params.put("UserID", AppSettings.getInstance(DeviceList.this).getUserId());
										// optInt yields 0 when "id" is absent, so no JSONException
										// is thrown from inside the dialog callback.
										params.put("DeviceID", devices.get(position).optInt("id"));
										request.setResponseListener(DeviceList.this);
										request.execute(params);
									}
								});
						builder.create();
						builder.show();
					}
				});
				
				TextView nameText = ((TextView)layoutItem.findViewById(R.id.devicename));
				nameText.setText(devices.get(position).getString("name"));
				TextView workText = ((TextView)layoutItem.findViewById(R.id.worktime));
				if(devices.get(position).has("work"))
					workText.setText(devices.get(position).getString("work"));
				else
					workText.setText("");
				TextView statusText = ((TextView)layoutItem.findViewById(R.id.status));
				// The "dl" value, when present, starts the status line, and the state word and
				// time are appended after it.
				String status = (devices.get(position).has("dl") ? devices.get(position).getString("dl") : "");
	            int statusCode = 0;
	            String curStatusTime = "";
	            // status is either a plain code or "code-time"
	            if(devices.get(position).getString("status").indexOf("-") >= 0)
	            {
	            	String[] statusParts = devices.get(position).getString("status").split("-");
	            	statusCode = Integer.parseInt(statusParts[0]);
	            	// Only the piece after the first dash is used as the time. For "0-10-05", the
	            	// time becomes "10" and "05" is dropped.
	            	if(statusParts.length > 1) curStatusTime = statusParts[1];
	            } else {
	            	statusCode = devices.get(position).getInt("status");
	            }
	            // For example, with dl "A" and status "3-2h", code 3 gives "A" + " " + the offline
	            // text + " 2h". Codes 1 and 2 use the moving text.
	            switch (statusCode) 
	            {
	            	case 0:
	            		status += " " + getResources().getString(R.string.offline) + " " + curStatusTime;
	            		break;
	            	case 1:
	            		status += " " + getResources().getString(R.string.moving) + " " + curStatusTime;
	            		break;
	            	case 2:
	            		status += " " + getResources().getString(R.string.moving) + " " + curStatusTime;
	            		break;
	            	case 3:
	            		status += " " + getResources().getString(R.string.offline) + " " + curStatusTime;
	            		break;
	            	case 4:
	            		status += " " + getResources().getString(R.string.offline) + " " + curStatusTime;
	            		break;
	            	default:
	            		// An unknown code replaces the whole line with just the time part, so any
	            		// "dl" prefix is lost, and a plain status leaves the line empty.
	            		status = curStatusTime;
	            		break;
	            }
				statusText.setText(status);
				
				// Uses the same online rule as filterDevices: codes 1 and 2 draw the whole row in
				// blue, and all other codes draw it in gray.
				if(statusCode == 1 || statusCode == 2)
				{
					nameText.setTextColor(Color.rgb(33, 120, 249));
					statusText.setTextColor(Color.rgb(33, 120, 249));
					workText.setTextColor(Color.rgb(33, 120, 249));
				} else { 
					nameText.setTextColor(Color.GRAY);
					statusText.setTextColor(Color.GRAY);
					workText.setTextColor(Color.GRAY);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return layoutItem; 
        }
    }
}
