/*
 * Shows a device's warning messages in a paged list. Each page of 30 entries is fetched from the
 * server and appended to one shared list, which the inner adapter renders. onCreate wires four
 * actions: clear all, an edit mode with checkboxes, delete of the checked entries, and single
 * delete by long-click. Clear all and checked delete go through their own listeners and always end
 * by emptying the list and reloading page 1. Page loads (code 0) and single deletes (code 2)
 * return through onResponse, where the loading flag is cleared so scrolling can fetch the next
 * page.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.niuyang.okt.R;

import model.WarnRecord;

import app.device.AppSettings;
import device.ApiRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage extends Activity implements ApiRequest.ResponseListener {
	private ListView listView;
	/**
	 * Taken from the selected device in the app settings, then replaced by the intent's "deviceId"
	 * extra when that extra is nonzero.
	 */
	private int deviceId;
	private WarnAdapter warnAdapter;
	/**
	 * Shared by the adapter and every handler, and created in onCreate before the first load.
	 * Adapter positions, selectedPosition and the checked flags all index into it.
	 */
	private List<WarnRecord> warns;
	/**
	 * One-based number of the last page requested; reset to 1 wherever the list is emptied.
	 */
	private int pageNo = 1;
	/**
	 * Total pages from the latest successful page load; it stays 0 until then, so the scroll
	 * listener requests nothing more.
	 */
	private int pageCount;
	/**
	 * Index one past the last row on screen, refreshed on every scroll callback.
	 */
	private int lastVisibleItem;
	/**
	 * Row picked by the last long-click, or -1 when no single delete is pending.
	 */
	private int selectedPosition = -1;
	
	/**
	 * True from a page request until any response reaches onResponse; it keeps the scroll listener
	 * from requesting a second page meanwhile.
	 */
	private boolean loading = false;

	/**
	 * Renders each WarnRecord in the shared list as a row; checkboxes show only while edit mode is
	 * on.
	 */
	private class WarnAdapter extends BaseAdapter {
		private Context context;
		private boolean editMode;

		public WarnAdapter(Context context) {
			this.context = context;
		}
		
		/**
		 * Joins the ids of checked entries in list order, so checked ids 5 and 9 give "5,9". With
		 * none checked the result is the empty string.
		 */
		public String getSelectedIds() {
			String ids = "";
			for (int i = 0; i < warns.size(); i++) {
				if (warns.get(i).checked) {
					if (ids.length() == 0) {
						ids = String.valueOf(warns.get(i).getId());
					} else {
						ids += "," + warns.get(i).getId();
					}
				}
			}
			return ids;
		}

		public void setEditMode(boolean editMode) {
			this.editMode = editMode;
			// Redraws every row so the checkbox visibility follows the new mode at once.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return warns.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RelativeLayout item;
			if (convertView == null) {
				item = (RelativeLayout) LayoutInflater.from(context).inflate(
						R.layout.item_message, parent, false);
			} else {
				item = (RelativeLayout) convertView;
			}
			TextView textMessageTitle = (TextView) item
					.findViewById(R.id.text_message_title);
			CheckBox checkBox = (CheckBox) item
					.findViewById(R.id.check_selected);
			// A recycled row still carries the listener of the entry it showed before; it is dropped
			// first so that setChecked does not write this entry's state into that one.
			checkBox.setOnCheckedChangeListener(null);
			// Restores the saved checked flag, so a row scrolled away and back keeps its tick.
			checkBox.setChecked(warns.get(position).checked);
			textMessageTitle.setText(warns.get(position).name);
			// Read entries are drawn in gray (96,96,96) and unread ones in black; the time text
			// below follows the same rule.
			if (warns.get(position).read) {
				textMessageTitle.setTextColor(Color.rgb(96,96,96));
			} else {
				textMessageTitle.setTextColor(Color.rgb(0,0,0));
			}
			TextView textMessageContent = (TextView) item
					.findViewById(R.id.text_message_content);
			textMessageContent.setText(warns.get(position).warn);
			if (warns.get(position).read) {
				textMessageContent.setTextColor(Color.rgb(96,96,96));
			} else {
				textMessageContent.setTextColor(Color.rgb(0,0,0));
			}
			if (editMode) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
			}
			// The listener captures this row's final position, so each toggle writes into the
			// matching entry, which getSelectedIds reads later.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					warns.get(position).checked = isChecked;
				}
			});

			TextView textMessageTime = (TextView) item
					.findViewById(R.id.text_message_time);
			textMessageTime.setText(warns.get(position).createDate);
			if (warns.get(position).read) {
				textMessageTime.setTextColor(Color.rgb(96,96,96));
			} else {
				textMessageTime.setTextColor(Color.rgb(0,0,0));
			}
			return item;
		}

	}

	/**
	 * Sets loading before sending, so the scroll listener stays idle until onResponse clears it.
	 */
	private void loadWarnList() {
		loading = true;
		// Request code 0 with this activity as listener sends the reply to the code-0 branch of
		// onResponse, which appends it.
		ApiRequest apiRequest = new ApiRequest(this,
				0, true, "GetWarnList", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", deviceId);
		params.put("PageNo", pageNo);
		// Page size 30 must match the divisor used when onResponse computes pageCount.
		params.put("PageCount", 30);
		params.put("TypeID", 1);
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		apiRequest.setResponseListener(this);
		apiRequest.execute(params);
	}

	@Override
	public void onResponse(String method, int requestCode, String response) {
		// Cleared for every request code so the scroll listener can request the next page again.
		loading = false;
		if (requestCode == 0) {
			try {
				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");
				if (state == 0) {
					// With resSize 61, pageCount becomes (61+29)/30 = 3, so paging stops after
					// page 3; resSize 0 gives 0 pages.
					JSONArray warnsArray = json.getJSONArray("arr");
					// number of pages of 30 entries, rounded up
					pageCount = (json.getInt("resSize") + 29) / 30;
					for (int i = 0, c = warnsArray.length(); i < c; i++) {
						JSONObject warnJson = warnsArray.getJSONObject(i);
						WarnRecord warnRecord = new WarnRecord();
						warnRecord.id = warnJson.getInt("id");
						warnRecord.createDate = warnJson
								.getString("createDate");
						// The value is not kept; the call only throws when the key is absent,
						// which ends parsing of the rest of the page.
						warnJson.getString("deviceDate");
						warnRecord.name = warnJson.getString("name");
						warnRecord.warn = warnJson.getString("warn");
						warnRecord.checked = false;
						// Appended rather than inserted, so later pages follow earlier ones in the
						// list.
						warns.add(warnRecord);
					}
					warnAdapter.notifyDataSetChanged();
				} else if (state == 2002) {
					Toast.makeText(this, R.string.no_messages,
							3000).show();
				} else {
					Toast.makeText(this, R.string.load_messages_failed,
							3000).show();
				}
			} catch (JSONException e) {
				// A parse failure is only logged: entries added before it stay in the list, and
				// the adapter is not notified.
				e.printStackTrace();
			}
		} else if (requestCode == 2) {
			// Code 2 is only the single-entry delete sent from the long-click dialog, so
			// selectedPosition still points at the entry that request named; it is reset to -1
			// once that row is gone.
			warns.remove(selectedPosition);
			selectedPosition = -1;
			warnAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// The list must exist before the adapter is built and the first page is loaded, since both
		// read it.
		warns = new LinkedList<WarnRecord>();
		listView = (ListView) findViewById(R.id.list_warns);
		deviceId = AppSettings.getInstance(this).getSelectedDevice();
		// The extra defaults to 0, so an intent without it keeps the device from settings.
		if (getIntent().getIntExtra("deviceId", 0) != 0) {
			deviceId = getIntent().getIntExtra("deviceId", 0);
		}
		warnAdapter = new WarnAdapter(this);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		listView.setAdapter(warnAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With firstVisibleItem 20 and 10 rows visible this gives 30, which equals the
				// adapter count when the last of 30 rows is on screen.
				lastVisibleItem = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page is fetched only when scrolling stops with the last row visible,
				// more pages remain and nothing is loading. For example, 30 loaded rows with
				// pageNo 1 and pageCount 3 lead to a request for page 2.
				if (scrollState == SCROLL_STATE_IDLE
						&& lastVisibleItem == warnAdapter.getCount()
						&& pageNo < pageCount && !loading) {
					++pageNo;
					loadWarnList();
				}
			}

		});

		findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(DeviceMessage.this);
                builder.setMessage(R.string.message_clear_all);   
                builder.setTitle(R.string.tip);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						// This request has its own listener, so onResponse is not called for it
						// and loading is not cleared by it.
						ApiRequest apiRequest = new ApiRequest(DeviceMessage.this,
								0, true, "ClearExceptionMessageForJND");
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("ID", deviceId);
						params.put("TypeID", 1);
						apiRequest.setResponseListener(new ApiRequest.ResponseListener() {
							
							@Override
							public void onResponse(String method, int requestCode, String response) {
								// The reply does not change what follows: edit mode is switched
								// off, the list is emptied and page 1 reloaded in every case.
								response.equals("1");
								warnAdapter.setEditMode(false);
								// Emptying the list and resetting pageNo before reloading keeps
								// the fresh first page from being appended to the old entries.
								warns.clear();
								pageNo = 1;
								loadWarnList();
							}
						});
						apiRequest.execute(params);
					}
				});
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				});
                builder.create().show();

			}
		});
		
		findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Turns on checkboxes and swaps the toolbar: the edit buttons give way to done,
				// and clear gives way to delete.
				warnAdapter.setEditMode(true);
				((LinearLayout)findViewById(R.id.layout_edit_buttons)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.layout_done_buttons)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.button_clear)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.button_delete)).setVisibility(View.VISIBLE);
			}
		});
		
		findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				warnAdapter.setEditMode(false);
				((LinearLayout)findViewById(R.id.layout_edit_buttons)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.layout_done_buttons)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.button_clear)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.button_delete)).setVisibility(View.GONE);
				// Leaving edit mode reloads from page 1, so all checked flags are dropped with the
				// old entries.
				warns.clear();
				pageNo = 1;
				loadWarnList();
			}
		});
		
		findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 7 is handled by the listener set below, not by onResponse.
				ApiRequest apiRequest = new ApiRequest(DeviceMessage.this,
						7, true, "DeleteExceptionMessage");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("ID", deviceId);
				params.put("TypeID", 1);
				// The ids are sent as given, even when no entry is checked and the string is
				// empty.
				params.put("IDs", warnAdapter.getSelectedIds());
				apiRequest.setResponseListener(new ApiRequest.ResponseListener() {
					
					@Override
					public void onResponse(String method, int requestCode, String response) {
						response.equals("1");
						((LinearLayout)findViewById(R.id.layout_edit_buttons)).setVisibility(View.VISIBLE);
						((LinearLayout)findViewById(R.id.layout_done_buttons)).setVisibility(View.GONE);
						((TextView)findViewById(R.id.button_clear)).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.button_delete)).setVisibility(View.GONE);
						// Restores the normal toolbar and reloads page 1 so only the entries still
						// on the server are shown.
						warnAdapter.setEditMode(false);
						warns.clear();
						pageNo = 1;
						loadWarnList();
					}
				});
				apiRequest.execute(params);
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Kept for the code-2 response, which removes this row once the server has
				// answered.
				selectedPosition = position;
				AlertDialog dialog = new AlertDialog.Builder(DeviceMessage.this)
				.setTitle(R.string.tip)
				.setMessage(R.string.delete_message)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						dialogInterface.dismiss();
					}
				})
				.create();
				dialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						ApiRequest apiRequest = new ApiRequest(DeviceMessage.this,
								2, true, "ClearExceptionMessageByID");
						HashMap<String, Object> params = new HashMap<String, Object>();
						// Login type 0 sends the user id, and any other type sends the device id;
						// the login type itself goes as TypeID.
						if (AppSettings.getInstance(DeviceMessage.this).getLoginType() == 0) {
							params.put("ID", AppSettings.getInstance(DeviceMessage.this).getUserId());
						} else {
							params.put("ID", deviceId);
						}
						params.put("TypeID", AppSettings.getInstance(DeviceMessage.this).getLoginType());
						// The entry is read at confirm time through selectedPosition, the same
						// index the code-2 branch of onResponse later removes.
						params.put("ExceptionID", warns.get(selectedPosition).id);
						// Routing this reply to onResponse with code 2 is what removes the row
						// locally.
						apiRequest.setResponseListener(DeviceMessage.this);
						apiRequest.execute(params);
						dialogInterface.dismiss();
					}
				});
				dialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				});
				dialog.show();
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});

		// The first page is requested only after the adapter and every listener are in place.
		loadWarnList();
	}

}
