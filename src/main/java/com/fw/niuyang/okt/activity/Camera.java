/*
 * Shows the settings menu for the selected device as a list of entries with icons. onCreate works
 * out the device model, fills menuIds and builds a DeviceSettingsDialog for that model. Tapping an
 * entry goes through openMenuItem, which either opens a child screen for a result or hands the id
 * to the dialog. Results from the child screens come back in onActivityResult and are passed on
 * through the dialog's sendCommand. The adapter reads menuIds and iconMap directly from the
 * enclosing activity.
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
import com.fw.niuyang.okt.R;

import app.device.AppSettings;
import app.device.DeviceSettingsDialog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Camera extends Activity {
	private ListView list;
	private CameraItemAdapter adapter;
	private List<Integer> menuIds;
	/**
	 * Keys are the menu entry ids held in menuIds, and values are the icon resource for each
	 * entry. Several entries share one icon.
	 */
	private Map<Integer, Integer> iconMap;
	private DeviceSettingsDialog settingsDialog;
	/**
	 * Decides which menu id opens TrackingMode2. It is passed to DeviceSettingsDialog, and to
	 * TrackingMode2 as MODEL.
	 */
	private int model = 174;

	/**
	 * getView looks up each displayed id here and unboxes the result. Any id added to menuIds
	 * therefore needs an entry here, or drawing its row throws a NullPointerException.
	 */
	private void initIconMap() {
		this.iconMap = new HashMap<Integer, Integer>();
		iconMap.put(2131492993, 2131099837);
		iconMap.put(2131492991, 2131099836);
		iconMap.put(2131493121, 2131099967);
		iconMap.put(2131492992, 2131099836);
		iconMap.put(2131493122, 2131099967);
		iconMap.put(2131493396, 2131100450);
		iconMap.put(2131493375, 2131100450);
		iconMap.put(2131493372, 2131100450);
		iconMap.put(2131493373, 2131100450);
		iconMap.put(2131493344, 2131100398);
		iconMap.put(2131492900, 2131100058);
		iconMap.put(2131493368, 2131099893);
		iconMap.put(2131492987, 2131099820);
		iconMap.put(2131493328, 2131100388);
		iconMap.put(2131493102, 2131099938);
		iconMap.put(2131492997, 2131099839);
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
		iconMap.put(2131493128, 2131100169);
		iconMap.put(2131493201, 2131100245);
		iconMap.put(2131493385, 2131100439);
		iconMap.put(2131493263, 2131100326);
		iconMap.put(2131493265, 2131100068);
		iconMap.put(2131493198, 2131100186);
		iconMap.put(2131493285, 2131100338);
		iconMap.put(2131493107, 2131099939);
		iconMap.put(2131493175, 2131100079);
		iconMap.put(2131492898, 2131100371);
		iconMap.put(2131493126, 2131100169);

	}

	/**
	 * Request codes 0, 1 and 2 pair each child screen with its case in onActivityResult. The two
	 * Clock launches differ only in the type value (1 or 2) and in which stored setting is passed
	 * as clock. An id that matches no branch goes to settingsDialog.showOptionDialog.
	 */
	private void openMenuItem(int menuId) {
		if (menuId == 2131493262) {
			Intent i = new Intent(Camera.this, PhoneBook.class);
			i.putExtra("dhb", settingsDialog.dhbSetting);
			startActivityForResult(i, 0);

		} else if (menuId == 2131493004) {
			Intent i = new Intent(Camera.this, Clock.class);
			i.putExtra("clock", settingsDialog.clockSetting);
			i.putExtra("type", 1);
			startActivityForResult(i, 1);

		} else if (menuId == 2131493201) {
			Intent i = new Intent(Camera.this, Clock.class);
			i.putExtra("type", 2);
			i.putExtra("clock", settingsDialog.drinkRemindSetting);
			startActivityForResult(i, 2);
		} else if (((model == 151)
				|| (model == 170)) && (
				menuId == 2131493396)
				|| (
				(model == 168) && (menuId == 2131493375)) ||
				(
						(model == 174) && (menuId == 2131493375)
				)) {
			// Reached when the model is 151 or 170 with the first id, or 168 or 174 with the
			// second id. Because && binds tighter than ||, each model test pairs only with its own
			// id.
			Intent intent = new Intent();
			intent.putExtra("MODEL", model);
			intent.setClass(Camera.this, TrackingMode2.class);
			startActivity(intent);
		} else {
			settingsDialog.showOptionDialog(menuId);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes match those given in openMenuItem. A cancelled child screen sends nothing
		// to the device.
		switch (requestCode) {
			case 0:/*电话本*/
				if (resultCode == RESULT_OK) {
					settingsDialog.defaultDhbSetting = data.getStringExtra("dhbs");
					settingsDialog.sendCommand("PHB", data.getStringExtra("dhbs"),
							1);
				}
				break;
			case 1:/*日程提醒*/
				if (resultCode == RESULT_OK) {
					// Clock returns its three-slot string under data. Both reminder kinds forward
					// it unchanged; only the command name differs.
					settingsDialog.sendCommand("REMIND", data.getStringExtra("data"),
							1);
				}
				break;
			case 2:/*喝水提醒*/
				if (resultCode == RESULT_OK) {
					settingsDialog.sendCommand("DRINKREMIND",
							data.getStringExtra("data"),
							1);
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2131296295);

		// Login type 0 looks up the selected device's model in Application.getDeviceList(). If
		// no id matches, or the entries fail to parse, model keeps its default of 174. Other login
		// types read the stored model directly.
		if (AppSettings.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					// A bad entry is caught and skipped, and the loop moves on to the next entry.
					JSONObject rec = Application.getDeviceList().getJSONObject(i);

					int deviceId = AppSettings.getInstance(this)
							.getSelectedDevice();
					if (deviceId == rec.getInt("id")) {
						this.model = rec.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			this.model = AppSettings
					.getInstance(this).getSelectedDeviceModel();
		}
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Camera.this.finish();
					}
				});
		findViewById(R.id.command).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Camera.this, Command.class);
						Camera.this.startActivity(intent);
					}
				});
		findViewById(R.id.help).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Camera.this, Command.class);
						Camera.this.startActivity(intent);
					}
				});
		// Rows are shown in this order. A click maps its row back to an id by position, so menuIds
		// drives both drawing and routing.
		this.menuIds = new LinkedList<Integer>();
		this.menuIds.add(Integer.valueOf(2131493263));
		this.menuIds.add(Integer.valueOf(2131493265));
		this.menuIds.add(Integer.valueOf(2131493262));
		this.menuIds.add(Integer.valueOf(2131493004));
		this.menuIds.add(Integer.valueOf(2131493201));
		initIconMap();

		this.list = ((ListView) findViewById(R.id.listview));
		this.adapter = new CameraItemAdapter(this);
		this.list.setAdapter(this.adapter);

		// A cache colour hint of 0 is transparent, so the list background shows through while
		// scrolling.
		this.list.setCacheColorHint(0);
		this.list.setTextFilterEnabled(true);

		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Camera.this.openMenuItem(Camera.this.menuIds
						.get(position).intValue());
			}
		});
		// Built last, after model is settled, because the dialog takes the model. It is used only
		// from click and result callbacks, which run after onCreate.
		settingsDialog = new DeviceSettingsDialog(Camera.this, model, true, false);
	}


	private class CameraItemAdapter extends BaseAdapter {
		private Context context;

		public CameraItemAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return Camera.this.menuIds.size();
		}

		/**
		 * Returns the position rather than the menu id. The click listener reads the id from
		 * menuIds instead.
		 */
		public Object getItem(int position) {
			return Integer.valueOf(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given and otherwise inflates a new row. The same menu id
		 * is the row's text resource and the key for its icon.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout;
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater
						.from(this.context)
						.inflate(2131296369, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}

			ImageView icon = (ImageView) layout.findViewById(R.id.itemIcon);
			icon.setImageResource(Camera.this.iconMap.get(Camera.this.menuIds
					.get(position)).intValue());
			TextView text = (TextView) layout.findViewById(R.id.tvItemName);
			text.setText(Camera.this.menuIds.get(position)
					.intValue());
			return layout;
		}
	}
}
