/*
 * Checks the three entries locally, then sends one ChangePassword call with a wait dialog and
 * handles the reply in onResponse. The target ID and TypeID both come from the stored login type:
 * 0 means an account, anything else the selected device. A reply state of 0 means success. On a
 * forced change it also clears the flag and reopens Login before finishing.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.niuyang.okt.R;

import device.ApiRequest;
import app.device.AppSettings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password of the account or device that is logged in: old, new and repeated password. After
 * the change forced by a login with the default password (change-password type 1) it goes back to Login.
 */
public class Password extends Activity implements ApiRequest.ResponseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_password);

        findViewById(R.id.leftImageId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.password_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three entries are trimmed, so a password made only of spaces counts as
                // empty, and leading or trailing spaces are never sent.
                String oldPass = ((EditText) findViewById(R.id.old_password)).getText().toString().trim();
                String newPass = ((EditText) findViewById(R.id.new_password)).getText().toString().trim();
                String repeatPass = ((EditText) findViewById(R.id.repeat_password)).getText().toString().trim();
                // The repeat box is not checked for emptiness here; an empty repeat with a
                // non-empty new password fails the equality test below instead.
                if (oldPass.length() == 0 || newPass.length() == 0) {
                    Toast.makeText(Password.this, R.string.password_empty, 3000).show();
                    return;
                }
                if (!newPass.equals(repeatPass)) {
                    Toast.makeText(Password.this, R.string.password_mismatch, 3000).show();
                    return;
                }
                // The string-text constructor shows a progress dialog with the changing text until
                // the reply comes back.
                ApiRequest request = new ApiRequest(Password.this, 0, (String) getResources().getText(R.string.password_changing), "ChangePassword");
                HashMap<String, Object> data = new HashMap<String, Object>();
                // Account logins (type 0) send the user id; device logins send the selected
                // device.
                if (AppSettings.getInstance(Password.this).getLoginType() == 0) {
                    data.put("ID", AppSettings.getInstance(Password.this).getUserId());
                } else {
                    data.put("ID", AppSettings.getInstance(Password.this).getSelectedDevice());
                }
                data.put("TypeID", AppSettings.getInstance(Password.this).getLoginType());
                data.put("OldPass", oldPass);
                data.put("NewPass", newPass);
                request.setResponseListener(Password.this);
                request.execute(data);
            }
        });
    }

    @Override
    public void onResponse(String method, int requestCode, String reply) {
        try {
            // A reply that does not parse, including the empty string given when the server can't
            // be reached, lands in the network-error branch.
            int state = new JSONObject(reply).getInt("state");
            if (state == 0) {
                Toast.makeText(this, R.string.password_changed, 3000).show();
                // Type 1 marks a change forced at login: it is reset to 0 and Login is opened
                // again, while an ordinary change just closes this screen.
                if (AppSettings.getInstance(this).getChangePasswordType() == 1) {
                    AppSettings.getInstance(this).setChangePasswordType(0);
                    startActivity(new Intent(this, Login.class));
                }
                finish();
            } else {
                // Any non-zero state is shown as a wrong old password.
                Toast.makeText(this, R.string.password_old_wrong, 3000).show();
            }
        } catch (JSONException e) {
            Toast.makeText(this, R.string.s_network_error, 3000).show();
        }
    }
}
