/*
 * Lists the device settings offered for the selected device's model and hands each tapped item to
 * a DeviceSettingsDialog. onCreate first finds the model, either from the cached device list or
 * from the stored setting. It then builds the ordered list of item title resources for that model
 * and attaches an adapter that draws each row from that list and the icon map. Results returned to
 * this activity under request codes 0, 1 and 2 are forwarded to the same controller as device
 * commands, so the controller must exist before any result or tap arrives.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.util.Application;

import app.device.AppSettings;
import app.device.DeviceSettingsDialog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends Activity {
    private ListView listView;
    private SettingAdapter adapter;
    /**
     * Stays 71 when no device list entry matches the selected device. 71 is not a case of the
     * model switch in onCreate, so the item list then stays empty.
     */
    private int model = 71;

    /**
     * Title string resource ids in display order. A row's list position is its index here, and the
     * click listener and the adapter both rely on that.
     */
    private List<Integer> itemIds;
    /**
     * Keyed by the same title ids as itemIds. Every id that any model case adds has an entry, and
     * a new item needs one too, because getView unboxes the lookup result straight into
     * setImageResource.
     */
    private Map<Integer, Integer> iconMap;

    /**
     * Created as the last step of onCreate. It receives both the item taps and the forwarded
     * activity results.
     */
    private DeviceSettingsDialog controller;
	
	// Maps each item's title string resource to its icon resource
	private void initIconMap(){
		// Several titles share one icon value, so the map is many-to-one, and titles no model
		// currently lists are harmless extras.
		iconMap = new HashMap<Integer, Integer>();
		iconMap.put(2131492993, 2131099837);
		iconMap.put(2131492991, 2131099836);
		iconMap.put(2131493121, 2131099967);
		iconMap.put(2131492992, 2131099836);
		iconMap.put(2131493122, 2131099967);
		iconMap.put(2131493396, 2131100450);
		iconMap.put(2131493375, 2131100450);
		iconMap.put(2131493372, 2131100450);
		iconMap.put(2131493373, 2131361796);
		iconMap.put(2131493344, 2131100398);
		iconMap.put(2131493211, 2131361905);
		iconMap.put(2131493245, 2131361906);
		iconMap.put(2131492900, 2131100058);
		iconMap.put(2131493368, 2131361794);
		iconMap.put(2131492896, 2131361909);
	    iconMap.put(2131493301, 2131361910);
	    iconMap.put(2131492987, 2131099820);
        iconMap.put(2131493328, 2131100388);
        iconMap.put(2131493102, 2131361907);
        iconMap.put(2131492997, 2131361903);
        iconMap.put(2131493259, 2131361908);
        iconMap.put(2131492864, 2131361795);
        iconMap.put(2131492882, 2131100054);
        iconMap.put(2131493068, 2131100053);
        iconMap.put(2131492995, 2131100371);
        iconMap.put(2131493395, 2131100449);
        iconMap.put(2131493303, 2131100364);
        iconMap.put(2131493181, 2131100086);
        iconMap.put(2131492985, 2131099796);
        iconMap.put(2131493384, 2131100256);
        iconMap.put(2131493341, 2131100389);
        iconMap.put(2131493262, 2131099820);
        iconMap.put(2131492873, 2131099941);
        iconMap.put(2131493004, 2131099893);
        iconMap.put(2131493154, 2131099990);
        iconMap.put(2131493130, 2131100169);
        iconMap.put(2131493201, 2131100245);
        iconMap.put(2131493385, 2131100439);
        iconMap.put(2131493263, 2131100326);
        iconMap.put(2131493265, 2131100068);
        iconMap.put(2131493198, 2131100186);
        iconMap.put(2131493285, 2131100338);
        iconMap.put(2131493107, 2131361904);
        iconMap.put(2131493175, 2131100079);
        iconMap.put(2131492898, 2131361911);
        iconMap.put(2131493126, 2131100169);
    }
	
	private void showOptionDialog(int id){
		// The id passed is the tapped row's title resource id, not its position.
		controller.showOptionDialog(id);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code picks the command sent with the returned string. Any result other than
		// RESULT_OK sends nothing, and unknown codes are ignored.
		switch (requestCode) {
	        case 0:
	            if (resultCode == RESULT_OK) {
					String dhbs = data.getStringExtra("dhbs");
	                // The returned value is stored on the controller as well as sent, so the
	                // controller keeps the latest value locally.
	                controller.defaultDhbSetting = dhbs;
					controller.sendCommand("PHB", data.getStringExtra("dhbs"), 1);
	            }
	            break;
			case 1:
				if (resultCode == RESULT_OK) {
					String remind = data.getStringExtra("data");
					controller.sendCommand("REMIND", remind, 1);
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					String drinkRemind = data.getStringExtra("data");
					controller.sendCommand("DRINKREMIND", drinkRemind, 1);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2131296368);
		
		// Login type 0 scans the cached device list for the selected device's model. Every other
		// login type reads the model saved in AppSettings.
		if(AppSettings.getInstance(Setting.this).getLoginType() == 0){
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				JSONObject device;
				try {
					device = Application.getDeviceList().getJSONObject(i);
					// The first entry whose id matches wins, and break ends the scan. A
					// JSONException on one entry is logged and the scan moves on to the next
					// entry.
					if(AppSettings.getInstance(Setting.this).getSelectedDevice() == device.getInt("id")){
						model = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else{
			model = AppSettings.getInstance(Setting.this).getSelectedDeviceModel();
		}
		
		// back button
		findViewById(2131165331).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// This view and the one below both open the Command screen.
		findViewById(2131165341).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Setting.this, Command.class);
				startActivity(intent);
			}
		});
		
		findViewById(2131165353).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Setting.this, Command.class);
				startActivity(intent);
			}
		});
		
		// title string resources of the items offered for this device model
		itemIds = new LinkedList<Integer>();
		// Model 925 yields 9 items and 926 yields the same 9 plus one inserted after the fifth, so
		// 10. Model 971 yields 11. Any other model adds nothing.
		switch(model){
			case 925:
			case 926:
				itemIds.add(2131493373);
				itemIds.add(2131492898);
				itemIds.add(2131493107);
				itemIds.add(2131492896);
				itemIds.add(2131493301);
				if(model == 926)
					itemIds.add(2131493211);
				itemIds.add(2131493259);
				itemIds.add(2131492864);
				itemIds.add(2131493102);
				itemIds.add(2131492997);
				break;
			case 971:
				itemIds.add(2131493373);
				itemIds.add(2131493368);
				itemIds.add(2131492898);
				itemIds.add(2131493107);
				itemIds.add(2131492896);
				itemIds.add(2131493211);
				itemIds.add(2131493245);
				itemIds.add(2131493259);
				itemIds.add(2131492864);
				itemIds.add(2131493102);
				itemIds.add(2131492997);
				break;	
		}
		
		// Must run before the adapter is attached, because getView reads iconMap for every visible
		// row.
		initIconMap();
		
		listView = (ListView)findViewById(2131165588);
		
		adapter = new SettingAdapter(this);
		listView.setAdapter(adapter);
		
		// A cache color hint of 0 is transparent for the list's scrolling cache.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes itemIds directly, matching the adapter's row order.
				showOptionDialog(itemIds.get(position));
			}
		});
		
		// The resolved model is passed so the controller works with the same device model the list
		// was built for.
		controller = new DeviceSettingsDialog(this, model, true, false);
	}
	
	/**
	 * Reads the outer itemIds and iconMap on every call, so the row count and contents follow
	 * those fields.
	 */
	private class SettingAdapter extends BaseAdapter {
		private Context context;
		
		public SettingAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return itemIds.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the title id. Callers needing the id read itemIds.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout view;
			// A recycled row still shows its previous item, so both the icon and the text below
			// are set on every call.
			if(convertView == null){
				LayoutInflater inflater = LayoutInflater.from(context);
				view = (RelativeLayout)inflater.inflate(2131296369, parent, false);
			} else {
				view = (RelativeLayout)convertView;
			}
			ImageView iconView = (ImageView)view.findViewById(2131165539);
			iconView.setImageResource(iconMap.get(itemIds.get(position)));
			
			TextView valueText = (TextView)view.findViewById(2131165855);
			// The int overload of setText treats the value as a string resource id and shows that
			// string.
			valueText.setText(itemIds.get(position));
			return view;
		}

	}
	
}
