package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fw.niuyang.okt.R;

import app.device.AppSettings;
import app.device.DeviceSettingsDialog;

/**
 * Sends a command typed by the user to the selected device through DeviceSettingsDialog.sendCommand, which shows
 * the send error or polls GetResponse for the device's answer and shows the result.
 */
public class Command extends Activity {
    private DeviceSettingsDialog settingsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_command);
        settingsDialog = new DeviceSettingsDialog(this, AppSettings.getInstance(this).getSelectedDeviceModel());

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
                if (command.length() > 0) {
                    settingsDialog.sendCommand(command, "", 1);
                }
            }
        });
    }
}
