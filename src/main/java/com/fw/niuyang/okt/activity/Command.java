package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.niuyang.okt.R;

import device.ApiRequest;
import app.device.AppSettings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a command typed by the user to the selected device (SendCommandByAPP, code 1) and shows the reply:
 * the send error, or, polling GetResponse (code 2) up to three times 5 s apart, whether the device answered.
 */
public class Command extends Activity implements ApiRequest.ResponseListener {
    private TextView replyText;
    private int commandId;
    private int retryCount;
    private Handler handler = new Handler();

    private Runnable poll = new Runnable() {
        public void run() {
            ApiRequest request = new ApiRequest(Command.this, 2, false, "GetResponse");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("CommandID", commandId);
            params.put("TimeZones", AppSettings.getInstance(Command.this).getTimeZone());
            request.setResponseListener(Command.this);
            request.executePolling(params);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_command);
        replyText = (TextView) findViewById(R.id.command_reply);

        findViewById(R.id.leftImageId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.command_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String command = ((EditText) findViewById(R.id.command_input)).getText().toString().trim();
                if (command.length() == 0) {
                    return;
                }
                handler.removeCallbacks(poll);
                replyText.setText("");
                ApiRequest request = new ApiRequest(Command.this, 1, true, "SendCommandByAPP");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("SN", "");
                params.put("DeviceID", AppSettings.getInstance(Command.this).getSelectedDevice());
                params.put("CommandType", command);
                params.put("Model", 0);
                params.put("Paramter", "");
                request.setResponseListener(Command.this);
                request.execute(params);
            }
        });
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    @Override
    public void onResponse(String method, int requestCode, String reply) {
        if (requestCode == 1) {
            if (reply.equals("-1")) {
                replyText.setText(R.string.param_error);
            } else if (reply.equals("-2")) {
                replyText.setText(R.string.username_password_error);
            } else if (reply.equals("-3")) {
                replyText.setText(R.string.result_fail);
            } else if (reply.equals("-4")) {
                replyText.setText(R.string.result_blocked);
            } else if (reply.equals("-5")) {
                replyText.setText(R.string.result_offline);
            } else {
                try {
                    commandId = Integer.parseInt(reply);
                } catch (NumberFormatException e) {
                    replyText.setText(R.string.s_network_error);
                    return;
                }
                retryCount = 1;
                replyText.setText(R.string.command_waiting);
                handler.post(poll);
            }
        } else if (requestCode == 2) {
            try {
                JSONObject json = new JSONObject(reply);
                int state = json.getInt("state");
                if (state == 0 && json.getInt("isResponse") == 0) {
                    if (retryCount < 3) {
                        retryCount++;
                        handler.postDelayed(poll, 5000);
                    } else {
                        replyText.setText(R.string.toast_modify_failed);
                    }
                } else if (state == 0) {
                    replyText.setText(R.string.toast_modify_success);
                } else if (state == 2002) {
                    replyText.setText(R.string.toast_modify_timeout);
                } else {
                    replyText.setText(R.string.toast_modify_notsupport);
                }
            } catch (JSONException e) {
                replyText.setText(R.string.s_network_error);
            }
        }
    }
}
