package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.niuyang.okt.R;

import app.device.AppSettings;
import app.map.MapConfig;
import device.ApiRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Asks for the selected device's track over a time span (today by default), keeps the reply in
 * AppSettings.cachedValue and opens DeviceHistoryView, which plays it back.
 */
public class DeviceHistory extends Activity implements View.OnClickListener, ApiRequest.ResponseListener {
    private final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    private final SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private EditText startText;
    private EditText endText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devicehistory);
        ((TextView) findViewById(R.id.historyDevice)).setText(AppSettings.getInstance(this).getSelectedDeviceName());
        startText = (EditText) findViewById(R.id.historyStart);
        endText = (EditText) findViewById(R.id.historyEnd);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        startText.setText(inputFormat.format(day.getTime()));
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        endText.setText(inputFormat.format(day.getTime()));
        findViewById(R.id.historyBack).setOnClickListener(this);
        findViewById(R.id.historyQuery).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.historyBack:
                finish();
                break;
            case R.id.historyQuery:
                Date start;
                Date end;
                try {
                    start = inputFormat.parse(startText.getText().toString().trim());
                    end = inputFormat.parse(endText.getText().toString().trim());
                } catch (ParseException e) {
                    start = null;
                    end = null;
                }
                if (start == null || !start.before(end)) {
                    Toast.makeText(this, R.string.history_time_error, Toast.LENGTH_SHORT).show();
                    break;
                }
                ApiRequest request = new ApiRequest(this, 0, true, "GetDevicesHistory");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
                params.put("StartTime", serverFormat.format(start));
                params.put("EndTime", serverFormat.format(end));
                params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
                params.put("MapType", MapConfig.getMapType());
                request.setResponseListener(this);
                request.execute(params);
                break;
        }
    }

    @Override
    public void onResponse(String method, int requestCode, String reply) {
        // DeviceHistoryView reads the reply once its map has loaded, and tells an empty span itself.
        AppSettings.cachedValue = reply;
        startActivity(new Intent(this, DeviceHistoryView.class));
    }
}
