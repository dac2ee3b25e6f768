/*
 * Shows the user's warning messages as a list loaded in pages of 30 through "GetWarnList"
 * requests, each page appended to the shared exceptions list that the adapter renders. Scrolling
 * to the last row while idle loads the next page until pageCount is reached. An edit mode shows
 * checkboxes whose selection is sent as a comma-separated id list for deletion. Clear removes all
 * messages on the server, and a long press deletes one. onResponse tells list pages apart from
 * single deletes by request code, and clear, batch delete and cancel all empty the list and reload
 * from page 1.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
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

import model.WarnRecord;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.service.Alert;

import app.device.AppSettings;
import device.ApiRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message extends Activity implements ApiRequest.ResponseListener{
    private ListView listView;
    /**
     * Shared between the activity and its adapter; records are appended per page and cleared
     * before each reload from page 1.
     */
    private List<WarnRecord> exceptions;
    private MessageAdapter adapter;
    private int pageNo = 1;
    /**
     * Total pages reported by the last list response; 0 until the first response arrives.
     */
    private int pageCount;
    /**
     * Index one past the last visible row, refreshed by onScroll and compared with the row count
     * to detect the end of the list.
     */
    private int lastVisibleItem;
    /**
     * Row picked by a long press; onResponse removes that row and resets this to -1.
     */
    private int selectedPosition = -1;
    /**
     * Set while a list request is pending so scrolling cannot start a second page request.
     */
    private boolean loading = false;
    private int deleteRequestCode = 7;

    /**
     * Reads the outer exceptions list directly; getItem and getItemId both return the position
     * itself. editMode only controls whether row checkboxes are shown.
     */
    private class MessageAdapter extends BaseAdapter{
        private Context context;
        private boolean editMode;

        public MessageAdapter(Context context){
            this.context = context;
        }

        /**
         * Joins the ids of checked records with commas, e.g. checked ids 5 and 9 give "5,9"; with
         * nothing checked it returns an empty string.
         */
        public String getSelectedIds(){
            String ids = "";
            for(int i = 0; i < exceptions.size(); i ++){
                if(exceptions.get(i).checked){
                    if(ids.length() == 0){
                        ids += String.valueOf(exceptions.get(i).getId());
                    }else{
                        ids += "," + String.valueOf(exceptions.get(i).getId());
                    }
                }
            }
            return ids;
        }

        public void setEditMode(boolean edit){
            this.editMode = edit;
            // Redraws the visible rows so the checkbox visibility follows the new mode.
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return exceptions.size();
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
        public View getView(final int position,  View convertView, ViewGroup parent) {
            RelativeLayout relativeLayout;
            // Inflates a new row only when the list has no recycled one to reuse; otherwise every
            // field is set again below, since a reused row still shows the previous record.
            if(convertView == null){
                relativeLayout = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.list_item_message,parent,false);
            }else{
                relativeLayout = (RelativeLayout) convertView;
            }
            TextView tvName = (TextView) relativeLayout.findViewById(R.id.tv_name);
            CheckBox checkBox = (CheckBox) relativeLayout.findViewById(R.id.checkbox);
            tvName.setText(exceptions.get(position).name);
            if(exceptions.get(position).read){
                // Read records use grey, unread black; the same rule is applied to the message and
                // time text below.
                tvName.setTextColor(Color.rgb(96, 96, 96));
            }else{
                tvName.setTextColor(Color.rgb(0, 0, 0));
            }
            TextView tvMessage = (TextView) relativeLayout.findViewById(R.id.tv_message);
            tvMessage.setText(exceptions.get(position).warn);
            // A recycled row still carries the listener of the record it showed before; it is
            // dropped first so that setChecked does not write this record's state into that one.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(exceptions.get(position).checked);
            // read messages are shown in grey
            if(exceptions.get(position).read){
                tvMessage.setTextColor(Color.rgb(96, 96, 96));
            }else{
                tvMessage.setTextColor(Color.rgb(0, 0, 0));
            }
            if(this.editMode){
                checkBox.setVisibility(View.VISIBLE);
            }else{
                checkBox.setVisibility(View.GONE);
            }
            // position is captured at bind time, so this listener writes the checked state into
            // the record this row currently shows.
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    exceptions.get(position).checked = isChecked;
                }
            });

            TextView tvTime = (TextView) relativeLayout.findViewById(R.id.tv_time);
            tvTime.setText(exceptions.get(position).createDate);
            if(exceptions.get(position).read){
                tvTime.setTextColor(Color.rgb(96, 96, 96));
            }else{
                tvTime.setTextColor(Color.rgb(0, 0, 0));
            }
            return relativeLayout;
        }
    }

    /**
     * Marks a load as pending and asks for page pageNo with 30 records per page. The page size
     * must match the 30 used for pageCount in onResponse. Request code 0 routes the answer to the
     * list branch of onResponse.
     */
    private void requestWarnList(){
        loading = true;
        ApiRequest request = new ApiRequest(this,0,true,"GetWarnList",true);
        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("ID",AppSettings.getInstance(this).getUserId());
        params.put("PageNo",pageNo);
        params.put("PageCount",30);
        params.put("TypeID",0);
        params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
        params.put("Language",this.getResources().getConfiguration().locale.getLanguage());
        request.setResponseListener(this);
        request.execute(params);
    }

    @Override
    public void onResponse(String tag, int requestCode, String response) {
        // Cleared before any branch, so a failed or unparsable page still lets scrolling request
        // pages again.
        loading = false;
        if(requestCode == 0){
            try {
                JSONObject json = new JSONObject(response);
                int state = json.getInt("state");
                if(state == 0){
                    JSONArray arr = json.getJSONArray("arr");
                    int resCount = json.getInt("resSize");
                    // Ceiling of resSize / 30, e.g. 61 records give (61 + 29) / 30 = 3 pages, 60
                    // give 2, and 0 gives 0.
                    pageCount = (resCount + 29) / 30;
                    // Parsed records are appended after those already loaded; callers that want a
                    // fresh list clear exceptions and reset pageNo first.
                    for(int i = 0, len = arr.length(); i < len; i ++){
                        JSONObject record = arr.getJSONObject(i);
                        WarnRecord r = new WarnRecord();
                        r.id = record.getInt("id");
                        r.createDate = record.getString("createDate");
                        // getString throws JSONException when a key is absent, so a record lacking
                        // any of these keys ends the loop in the catch below; records added before
                        // it stay in the list but no redraw is requested.
                        record.getString("deviceDate");
                        r.name = record.getString("name");
                        r.warn = record.getString("warn");
                        r.checked = false;
                        exceptions.add(r);
                    }
                    this.adapter.notifyDataSetChanged();
                }else if(state == 2002){
                    Toast.makeText(this, R.string.no_messages, 3000).show();
                } else{
                    Toast.makeText(this, R.string.service_failed, 3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(requestCode == deleteRequestCode){//to remove the deleted item
            // Depends on selectedPosition still holding the row chosen by the long press; the
            // entry is dropped locally instead of reloading the list.
            this.exceptions.remove(selectedPosition);
            selectedPosition = -1;
            this.adapter.notifyDataSetChanged();
        } else{
            // Request code 1, used by the single-message delete, arrives here and removes the
            // long-pressed row the same way.
            this.exceptions.remove(selectedPosition);
            selectedPosition = -1;
            this.adapter.notifyDataSetChanged();
        }
    }

    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Message.this);
        builder.setMessage(R.string.exit_message);
        builder.setTitle(R.string.exit);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Unlike the main screen's dialog, this one stops the Alert service before killing
                // the process.
                Intent intent = new Intent(Message.this, Alert.class);
                stopService(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_message);

        this.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.this.finish();
            }
        });

        exceptions = new LinkedList<WarnRecord>();
        listView = (ListView) this.findViewById(R.id.list);
        this.adapter = new MessageAdapter(this);
        listView.setAdapter(adapter);
        // A cache colour hint of 0 is transparent, so the list background shows through while
        // scrolling.
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The end is reached when the index past the last visible row equals the row
                // count, e.g. 30 rows with rows 22 to 29 visible give 22 + 8 = 30. The next page
                // is then requested only if more pages exist and no load is pending.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && (lastVisibleItem == Message.this.adapter.getCount())) {
                    if(pageNo < pageCount && !loading){
                        pageNo ++;
                        requestWarnList();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs on every scroll step, so lastVisibleItem is current when scrolling stops.
                Message.this.lastVisibleItem = firstVisibleItem + visibleItemCount;
            }
        });

        this.findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Message.this);
                builder.setMessage(R.string.clear_message);
                builder.setTitle(R.string.tip);
                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // This request has its own listener, so its code 0 never reaches
                                // the activity's onResponse. The ID sent is the user id for login
                                // type 0 and the selected device otherwise, with the login type
                                // passed as TypeID.
                                ApiRequest request = new ApiRequest(Message.this,0,true,"ClearExceptionMessageForJND");
                                HashMap<String,Object> params = new HashMap<String, Object>();
                                if(AppSettings.getInstance(Message.this).getLoginType() == 0)
                                    params.put("ID",AppSettings.getInstance(Message.this).getUserId());
                                else
                                    params.put("ID",AppSettings.getInstance(Message.this).getSelectedDevice());
                                params.put("TypeID",AppSettings.getInstance(Message.this).getLoginType());
                                request.setResponseListener(new ApiRequest.ResponseListener() {
                                    @Override
                                    public void onResponse(String tag, int requestCode, String response) {
                                        if (response.equals("1")) {
                                        }
                                        // The server reply does not change what follows: edit mode
                                        // is left and the list is reloaded from page 1.
                                        adapter.setEditMode(false);
                                        exceptions.clear();
                                        pageNo = 1;
                                        requestWarnList();
                                    }
                                });
                                request.execute(params);
                            }
                        });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();


            }
        });
        this.findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows row checkboxes and swaps the normal toolbar for the edit toolbar with its
                // delete button.
                Message.this.adapter.setEditMode(true);
                ((LinearLayout)findViewById(R.id.operations)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.button_layout)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.button_clear)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.button_delete)).setVisibility(View.VISIBLE);
            }
        });
        this.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setEditMode(false);
                ((LinearLayout)findViewById(R.id.operations)).setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.button_layout)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.button_clear)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.button_delete)).setVisibility(View.GONE);
                // Reloading rebuilds every record with checked false, so leaving edit mode also
                // drops the current selection.
                exceptions.clear();
                pageNo = 1;
                requestWarnList();
            }
        });
        this.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiRequest request = new ApiRequest(Message.this, deleteRequestCode, true, "DeleteExceptionMessage");
                HashMap<String, Object> params = new HashMap<>();
                if (AppSettings.getInstance(Message.this).getLoginType() == 0)
                    params.put("ID", AppSettings.getInstance(Message.this).getUserId());
                else
                    params.put("ID", AppSettings.getInstance(Message.this).getSelectedDevice());
                params.put("TypeID", AppSettings.getInstance(Message.this).getLoginType());
                // Ids come from the checked records as one comma-separated string built by
                // getSelectedIds.
                params.put("IDs", adapter.getSelectedIds());
                request.setResponseListener(new ApiRequest.ResponseListener() {
                    @Override
                    public void onResponse(String tag, int requestCode, String response) {
                        if (response.equals("1")) {
                        }
                        ((LinearLayout) findViewById(R.id.operations)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.button_layout)).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.button_clear)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.button_delete)).setVisibility(View.GONE);
                        adapter.setEditMode(false);
                        exceptions.clear();
                        pageNo = 1;
                        requestWarnList();
                    }
                });
                request.execute(params);
            }
        });

        // long press deletes a single warning message
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Stored in a field because onResponse, not this listener, removes the row once
                // the server answers.
                selectedPosition = position;
                AlertDialog ad = new AlertDialog.Builder(Message.this)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.delete_message)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                ad.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 1 sends the reply to the activity's onResponse, which
                        // removes the selected row.
                        ApiRequest request = new ApiRequest(Message.this, 1, true, "ClearExceptionMessageByID");
                        HashMap<String, Object> params = new HashMap<>();
                        if (AppSettings.getInstance(Message.this).getLoginType() == 0)
                            params.put("ID", AppSettings.getInstance(Message.this).getUserId());
                        else
                            params.put("ID", AppSettings.getInstance(Message.this).getSelectedDevice());
                        params.put("TypeID", AppSettings.getInstance(Message.this).getLoginType());
                        // Read when Yes is pressed, so the id belongs to the row long-pressed when
                        // this dialog opened.
                        params.put("ExceptionID", exceptions.get(selectedPosition).id);
                        request.setResponseListener(Message.this);
                        request.execute(params);
                        dialog.dismiss();
                    }
                });
                ad.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ad.show();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
        // Loads the first page as soon as the screen is built.
        requestWarnList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back button pressed
            showExitDialog();
        }
        // Back is always consumed here, so this activity is left only through the exit dialog's
        // process kill or the back button in the layout.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
