/*
 * Lists the geofences of the currently selected device and lets the user open, delete or add one.
 * loadGeofences sends a "GetGeofence" request under request code 0, and a row's delete
 * confirmation sends "DelGeofence" under request code 1; ApiRequest hands both replies to
 * onResponse, which tells them apart by that code. The adapter draws rows straight from the shared
 * geofences list, so every change to that list is followed by notifyDataSetChanged. selectedIndex
 * links a row tap to the later delete reply. Opening or creating a fence starts DeviceZonePoint
 * with request code 0, and a result code of 1 from it reloads the list.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import device.ApiRequest;
import app.device.AppSettings;

import app.map.MapConfig;

import model.GeofenceInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZone extends Activity
implements ApiRequest.ResponseListener {
	/**
	 * Reads the outer geofences list directly rather than holding its own copy, so this adapter
	 * only reflects that list after notifyDataSetChanged.
	 */
	private class GeofenceAdapter extends BaseAdapter {
		private Context context;

		public GeofenceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// geofences is created in onCreate before this adapter is attached to the list view,
			// so size() is not called on a null list.
			return geofences.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns the boxed position, not a GeofenceInfo; the handlers below read fence data
			// from geofences by index instead.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewgroup) {
			// onResponse skips reply objects that lack a fenceType key, so each listed entry has
			// had this field set from the reply.
			if(geofences.get(position).fenceType.equals("0")){
				RelativeLayout layout =
						(RelativeLayout)LayoutInflater.from(context).inflate(2131296286, viewgroup, false);
				((ImageView)layout.findViewById(2131165553)).setBackgroundResource(2131361818);
				((LinearLayout)layout.findViewById(2131165617)).setVisibility(View.VISIBLE);
				((TextView)layout.findViewById(2131165909)).setText(geofences.get(position).name);
				((TextView)layout.findViewById(2131165915)).setText(geofences.get(position).radius+"m");
				((TextView)layout.findViewById(2131165895)).setText(geofences.get(position).address);
				((CheckBox)layout.findViewById(2131165370)).setChecked(geofences.get(position).alarm == 1);
				((CheckBox)layout.findViewById(2131165370)).setEnabled(false);
				// A row tap opens DeviceZonePoint for this fence, passing every field as an extra
				// and New=false, so that screen edits rather than creates.
				layout.findViewById(2131165611).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectedIndex = position;

						Intent intent = new Intent();



						intent.putExtra("fenceType", geofences.get(selectedIndex).fenceType);
						intent.putExtra("id", geofences.get(selectedIndex).id);
						intent.putExtra("New", false);
						intent.putExtra("name", geofences.get(selectedIndex).name);
						intent.putExtra("lat", geofences.get(selectedIndex).lat);
						intent.putExtra("lng", geofences.get(selectedIndex).lng);
						intent.putExtra("radius", geofences.get(selectedIndex).radius);
						intent.putExtra("isAlarm", geofences.get(selectedIndex).alarm);
						intent.putExtra("points", geofences.get(selectedIndex).points);
						intent.setClass(DeviceZone.this, DeviceZonePoint.class);
						// Request code 0: onActivityResult reloads the list only when the result
						// code is 1.
						startActivityForResult(intent, 0);
					}
				});

				layout.findViewById(2131165618).setOnClickListener(
						new View.OnClickListener() {
							@Override public void onClick(View view) {
								// Recording the row here lets the delete branch of onResponse find
								// which entry to remove once the reply arrives.
								selectedIndex = position;

								android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
										DeviceZone.this)
										.setTitle(2131493230)
										.setMessage(2131493353)
										.setOnCancelListener(
												new DialogInterface.OnCancelListener() {
													@Override public void onCancel(
															DialogInterface dialoginterface) {
														dialoginterface.dismiss();
													}
												});
								// The dialog is created first and its buttons attached afterwards;
								// setButton and setButton2 are the positive and negative buttons
								// of the older AlertDialog API.
								final android.app.AlertDialog dialog = builder.create();
								dialog.setButton(getResources().getString(2131493046),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialoginterface, int i) {
												//处理删除围栏命令。
												ApiRequest apirequest = new ApiRequest(DeviceZone.this, 1, true,
														"DelGeofence");
												HashMap<String, Object> params = new HashMap<String, Object>();
												// The list is not touched here; the entry at
												// selectedIndex is removed only when the reply with
												// request code 1 reports success.
												params.put("GeofenceID", geofences.get(selectedIndex).id);
												params.put("DeviceID", AppSettings.getInstance(DeviceZone.this).getSelectedDevice());
												apirequest.setResponseListener(DeviceZone.this);
												apirequest.execute(params);

												dialoginterface.dismiss();
											}
										});
								dialog.setButton2(getResources().getString(2131492990),
										new DialogInterface.OnClickListener() {

											@Override public void onClick(
													DialogInterface dialoginterface, int i) {
												dialoginterface.dismiss();
											}
										});
								dialog.show();
							}
						});
				return layout;
			}else{
				RelativeLayout layout =
						(RelativeLayout)LayoutInflater.from(context).inflate(2131296286, viewgroup, false);
				((ImageView)layout.findViewById(2131165553)).setBackgroundResource(2131361819);
				((LinearLayout)layout.findViewById(2131165617)).setVisibility(View.INVISIBLE);
				((TextView)layout.findViewById(2131165909)).setText(geofences.get(position).name);
				((TextView)layout.findViewById(2131165915)).setText(geofences.get(position).radius + "m");
				TextView textView = (TextView)layout.findViewById(2131165895);
				textView.setText(geofences.get(position).address);
				textView.setVisibility(View.GONE);
				CheckBox checkbox = (CheckBox)layout.findViewById(2131165370);
				checkbox.setChecked(geofences.get(position).alarm == 1);
				checkbox.setEnabled(false);
				// Same extras as the type "0" row, so DeviceZonePoint receives fenceType and
				// points for either kind.
				layout.findViewById(2131165611).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectedIndex = position;

						Intent intent = new Intent();
						intent.putExtra("id", geofences.get(selectedIndex).id);
						intent.putExtra("id", geofences.get(selectedIndex).id);
						intent.putExtra("New", false);
						intent.putExtra("name", geofences.get(selectedIndex).name);
						intent.putExtra("lat", geofences.get(selectedIndex).lat);
						intent.putExtra("lng", geofences.get(selectedIndex).lng);
						intent.putExtra("radius", geofences.get(selectedIndex).radius);
						intent.putExtra("isAlarm", geofences.get(selectedIndex).alarm);

						intent.putExtra("fenceType", geofences.get(selectedIndex).fenceType);
						intent.putExtra("points", geofences.get(selectedIndex).points);
						intent.setClass(DeviceZone.this, DeviceZonePoint.class);
						startActivityForResult(intent, 0);
					}
				});

				layout.findViewById(2131165618).setOnClickListener(
						new View.OnClickListener() {
							@Override public void onClick(View view) {
								// As in the other branch, the index is stored for the later delete
								// reply.
								selectedIndex = position;

								android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
										DeviceZone.this)

										.setTitle(2131493230)
										.setMessage(2131493353)
										.setOnCancelListener(
												new DialogInterface.OnCancelListener() {
													@Override public void onCancel(
															DialogInterface dialoginterface) {
														dialoginterface.dismiss();
													}
												});
								final android.app.AlertDialog dialog = builder.create();
								dialog.setButton(getResources().getString(2131493046),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialoginterface,
																int i) {
												//处理删除围栏命令。
												ApiRequest apirequest
														= new ApiRequest(DeviceZone.this,
														1, true, "DelGeofence");
												HashMap<String, Object> params
														= new HashMap<String, Object>();
												params.put("GeofenceID",
														geofences.get(selectedIndex).id);
												params.put("DeviceID", AppSettings.getInstance(
														DeviceZone.this).getSelectedDevice());
												apirequest.setResponseListener(DeviceZone.this);
												apirequest.execute(params);

												dialoginterface.dismiss();
											}
										});
								dialog.setButton2(getResources().getString(2131492990),
										new DialogInterface.OnClickListener() {

											@Override public void onClick(
													DialogInterface dialoginterface, int i) {
												dialoginterface.dismiss();
											}
										});
								dialog.show();
							}
						});
				return layout;
			}
		}
	}
	/**
	 * -1 means no row chosen. Row handlers set it, the delete reply consumes it, and loadGeofences
	 * resets it.
	 */
	private int selectedIndex = -1;
	/**
	 * Filled only by onResponse, which clears it before each rebuild.
	 */
	private List<GeofenceInfo> geofences;
	private ListView listView;
	private GeofenceAdapter adapter;

	/**
	 * The reply rebuilds the whole list, so any stored row index would no longer match;
	 * selectedIndex is reset before the request goes out.
	 */
	private void loadGeofences() {
		selectedIndex = -1;

		HashMap<String, Object> apiparams = new HashMap<String, Object>();
		// The fifth constructor argument is only in this call; the delete request omits it.
		ApiRequest request = new ApiRequest(this, 0, true, "GetGeofence", true);
		apiparams.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
		apiparams.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		apiparams.put("MapType", MapConfig.getMapType());
		request.setResponseListener(this);
		request.execute(apiparams);
	}

	@Override
	public void onResponse(String method, int requestCode, String reply){
		// Request code 0 is the list fetch and 1 is a delete; any other code is ignored.
		if(requestCode==0) {
			try {
				JSONObject obj = new JSONObject(reply);
				// The list is cleared before the state is checked, so for any state other than 0
				// the list ends up empty.
				geofences.clear();
				// State 0 carries the fence array. State 2002 leaves the list empty and opens the
				// add dialog, and any other state only leaves it empty.
				if (obj.getInt("state") == 0) {
					JSONArray geofencearr = obj.getJSONArray("geofences");
					for (int index = 0, count = geofencearr.length(); index < count; ++index) {
						JSONObject geofenceobj = geofencearr.getJSONObject(index);
						// Objects without fenceType are dropped rather than shown.
						if (!geofenceobj.has("fenceType")) {
							continue;
						}
						GeofenceInfo geofence = new GeofenceInfo();
						// getInt and getString throw JSONException when a key is missing, which
						// ends the loop and keeps only the fences already added.
						geofence.id = geofenceobj.getInt("geofenceID");
						geofence.fenceType = geofenceobj.getString("fenceType");
						geofence.name = geofenceobj.getString(("fenceName"));
						geofence.lng = geofenceobj.getString("lng");
						geofence.lat = geofenceobj.getString("lat");
						geofence.radius = geofenceobj.getString("radius");
						geofence.address = geofenceobj.getString("address");
						// isAlarm is optional; when it is missing or empty, alarm keeps its
						// GeofenceInfo initial value, and the row shows it checked only if it is
						// 1.
						if ((geofenceobj.has("isAlarm")) && (geofenceobj.getString("isAlarm").length() > 0))
							geofence.alarm = geofenceobj.getInt("isAlarm");
						// The value is not kept, but a missing createTime still throws and stops
						// parsing at this object.
						geofenceobj.getString("createTime");

						// points arrive as "[{...},{...}]" and are stored as "lat,lng|lat,lng"
						if (geofenceobj.getString("points").length() > 2) {
							String pointsJson = geofenceobj.getString("points");
							// Example: [{"lat":"1","lng":"2"},{"lat":"3","lng":"4"}] loses its
							// brackets and becomes {"lat":"1","lng":"2"};{"lat":"3","lng":"4"},
							// which splits into two objects and yields "1,2|3,4".
							String pointObjects = pointsJson.substring(1, pointsJson.length() - 1).replace("},{", "};{");
							String[] pointList = pointObjects.split(";");
							for (int j = 0; j < pointList.length; j++) {
								JSONObject point = new JSONObject(pointList[j]);
								// The first point starts the string and each later point is
								// appended after a "|".
								if(j == 0) {
									geofence.points = point.getString("lat")
											+ "," + point.getString("lng");
								} else {
									geofence.points += "|" + point.getString("lat")
											+ "," + point.getString("lng");
								}
							}
						}
						geofences.add(geofence);
					}
				} else if (obj.getInt("state") == 2002){
					showAddDialog();
				}
				adapter.notifyDataSetChanged();
			} catch (JSONException jsonexception) {
				jsonexception.printStackTrace();
				// The list was already cleared and partly refilled; the list view is told of it.
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == 1) {
			// A reply of exactly "1" is the only one treated as success; any other reply leaves
			// the list unchanged and shows the other toast.
			if (reply.equals("1")) {
				// selectedIndex was set by the delete button of the row that sent this request.
				geofences.remove(selectedIndex);
				selectedIndex = -1;
				adapter.notifyDataSetChanged();
				Toast.makeText(this, 2131493086,
						3000).show();
			} else {
				Toast.makeText(this, 2131493085,
						3000).show();
			}
		}
	}

	/**
	 * Builds the chooser in code: two tappable rows separated by a divider row, each holding an
	 * icon and a label. Each row opens DeviceZonePoint with New=true and its own fenceType, "0"
	 * for circleLayout and "1" for polygonLayout.
	 */
	protected void showAddDialog(){
		LinearLayout layout=new LinearLayout(this);
		ImageView circleView = new ImageView(this);
		ImageView polygonView = new ImageView(this);
		LinearLayout circleLayout = new LinearLayout(this);
		LinearLayout polygonLayout = new LinearLayout(this);
		LinearLayout lineLayout = new LinearLayout(this);
		TextView circleTextView = new TextView(this);
		TextView polygonTextView = new TextView(this);

		layout.setOrientation(LinearLayout.VERTICAL);
		circleTextView.setText(getResources().getString(2131492867));
		polygonTextView.setText(getResources().getString(2131492895));
		circleView.setBackgroundResource(2131361874);
		polygonView.setBackgroundResource(2131361872);
		lineLayout.setBackgroundResource(2131361873);

		layout.setPadding(50, 20, 50, 0);
		circleLayout.setPadding(10,20,10,20);
		polygonLayout.setPadding(10,20,10,20);

		// Icons get weight 0 and keep their own width, while labels get weight 1 and take the rest
		// of the row.
		LinearLayout.LayoutParams circleIconParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,0);
		circleIconParams.setMargins(10, 15, 0, 15);

		LinearLayout.LayoutParams circleLabelParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		circleLabelParams.setMargins(50, 15, 0, 15);

		LinearLayout.LayoutParams polygonIconParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,0);
		polygonIconParams.setMargins(10, 15, 0, 15);

		LinearLayout.LayoutParams polygonLabelParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		polygonLabelParams.setMargins(50, 15, 0, 15);

		circleLayout.addView(circleView, circleIconParams);
		circleLayout.addView(circleTextView, circleLabelParams);
		polygonLayout.addView(polygonView, polygonIconParams);
		polygonLayout.addView(polygonTextView,polygonLabelParams);

		layout.addView(circleLayout);
		layout.addView(lineLayout);
		layout.addView(polygonLayout);

		// Only a negative button is set; a choice is made by tapping one of the rows.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
				.setTitle(getString(2131492947))
				.setView(layout)
				.setNegativeButton(getString(2131492990), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// The row listeners below capture this dialog so each can close it after starting
		// DeviceZonePoint.
		final AlertDialog alertdialog = builder.create();
		alertdialog.show();

		circleLayout.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {


				Intent intent = new Intent();
				intent.putExtra("New", true);
				intent.putExtra("fenceType","0");
				intent.setClass(DeviceZone.this, DeviceZonePoint.class);
				startActivityForResult(intent, 0);

				alertdialog.dismiss();
			}
		});

		polygonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("New", true);
				intent.putExtra("fenceType","1");
				intent.setClass(DeviceZone.this, DeviceZonePoint.class);
				startActivityForResult(intent,0);


				alertdialog.dismiss();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes from the row and add handlers, which reload only when
		// DeviceZonePoint returns result code 1.
		switch (requestCode) {
			case 0:
				if(1 == resultCode) {
					loadGeofences();
				}
				break;
			case 1:
				loadGeofences();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// It must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2131296313);

		// Must exist before the adapter is attached, since getCount reads it.
		geofences = new LinkedList<GeofenceInfo>();

		listView = (ListView) this.findViewById(2131165438);
		adapter = new GeofenceAdapter(this);
		listView.setAdapter(adapter);
		// A cache colour hint of 0 is transparent.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setClickable(true);

		this.findViewById(2131165331).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DeviceZone.this.finish();
			}
		});

		this.findViewById(2131165328).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddDialog();
			}
		});

		// First fetch. Later reloads come only from onActivityResult.
		loadGeofences();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here and registering in onResume keeps the receiver active only while the
		// screen is in the foreground, and keeps the two calls paired.
		unregisterReceiver(refreshReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.gps.refresh");
		registerReceiver(refreshReceiver, filter);
	}

	/**
	 * A "com.fw.gps.refresh" broadcast received while this screen is resumed opens the add dialog.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fw.gps.refresh")) {
				showAddDialog();
			}
		}
	};
}
