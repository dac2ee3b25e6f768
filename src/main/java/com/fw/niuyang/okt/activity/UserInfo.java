/*
 * Shows the signed-in user's profile: onCreate wires a back arrow and four editable rows, then
 * fetchUserInfo asks the server for the profile. Each row opens a dialog prefilled with the row's
 * current text. Confirming writes the new text into that row's TextView and calls updateUserInfo,
 * which reads all four rows back out of the views and sends them together. The TextViews are the
 * only store of the edited values, shared by the dialogs, the update request and the fetch reply.
 * When an update reply reports success the profile is fetched again, so the screen shows what the
 * server kept.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.niuyang.okt.R;

import device.ApiRequest;
import app.device.AppSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the signed-in user's profile and lets each row be edited in its own dialog. Request code 0
 * is the update request and 1 is the fetch; both answer through onResponse.
 */
public class UserInfo extends Activity implements ApiRequest.ResponseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_info);

        // The back arrow just closes the screen; there are no pending edits to lose, since each
        // confirm sends its update straight away.
        findViewById(R.id.leftImageId).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 修改名称弹出框
        findViewById(R.id.relativeLayout1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This row edits the userInfo_mobile view under the user-name title; that same
                // view is sent as FirstName and filled from the reply's contact key, so all three
                // refer to one field.
                LinearLayout lay = new LinearLayout(UserInfo.this);
                lay.setOrientation(LinearLayout.VERTICAL);
                // Declared final so the confirm listener below can read what was typed.
                final EditText input = new EditText(UserInfo.this);
                input.setFocusable(true);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // The prefill trims the shown text, but confirm stores the raw input;
                // updateUserInfo trims again when sending, so surrounding spaces never reach the
                // server.
                input.setText(((TextView) findViewById(R.id.userInfo_mobile)).getText().toString().trim());
                lay.addView(input);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UserInfo.this);
                alertDialogBuilder
                        .setTitle(getResources().getString(R.string.user_name))
                        .setView(lay)
                        .setNegativeButton(getString(R.string.cacel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(getString(R.string.comfirm), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((TextView) findViewById(R.id.userInfo_mobile)).setText(input.getText().toString());
                                // Must run after the setText above, because updateUserInfo reads
                                // every row straight from the views; reversing the order would
                                // send the old value.
                                updateUserInfo();
                            }
                        });
                alertDialogBuilder.create();
                alertDialogBuilder.show();
            }
        });

        // 修改手机号码弹出框
        findViewById(R.id.relativeLayout2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LinearLayout lay = new LinearLayout(UserInfo.this);
                lay.setOrientation(LinearLayout.VERTICAL);
                final EditText input = new EditText(UserInfo.this);
                input.setFocusable(true);
                // The phone row follows the same flow for userInfo_phone, sent as CellPhone.
                // TYPE_CLASS_PHONE only brings up a phone keypad and does not check the format.
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                input.setText(((TextView) findViewById(R.id.userInfo_phone)).getText().toString().trim());
                lay.addView(input);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UserInfo.this);
                alertDialogBuilder
                        .setTitle(getResources().getString(R.string.mobile))
                        .setView(lay)
                        .setNegativeButton(getString(R.string.cacel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(getString(R.string.comfirm), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((TextView) findViewById(R.id.userInfo_phone)).setText(input.getText().toString());
                                // Each confirm sends all four fields, not only the one that
                                // changed.
                                updateUserInfo();
                            }
                        });
                alertDialogBuilder.create();
                alertDialogBuilder.show();

            }
        });

        // 修改电子邮箱弹出框
        findViewById(R.id.relativeLayout3).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LinearLayout lay = new LinearLayout(UserInfo.this);
                lay.setOrientation(LinearLayout.VERTICAL);
                final EditText input = new EditText(UserInfo.this);
                input.setFocusable(true);
                // Plain text input, so no address format is enforced before sending.
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(((TextView) findViewById(R.id.userInfo_email)).getText().toString().trim());
                lay.addView(input);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UserInfo.this);
                alertDialogBuilder
                        .setTitle(getResources().getString(R.string.email))
                        .setView(lay)
                        .setNegativeButton(getString(R.string.cacel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(getString(R.string.comfirm), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((TextView) findViewById(R.id.userInfo_email)).setText(input.getText().toString());
                                updateUserInfo();
                            }
                        });
                alertDialogBuilder.create();
                alertDialogBuilder.show();

            }
        });

        // 修改详细地址弹出框
        findViewById(R.id.relativeLayout4).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The address row goes out under the Address key and is refilled from the reply's
                // address key.
                LinearLayout lay = new LinearLayout(UserInfo.this);
                lay.setOrientation(LinearLayout.VERTICAL);
                final EditText input = new EditText(UserInfo.this);
                input.setFocusable(true);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(((TextView) findViewById(R.id.userInfo_address)).getText().toString().trim());
                lay.addView(input);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UserInfo.this);
                alertDialogBuilder
                        .setTitle(getResources().getString(R.string.address))
                        .setView(lay)
                        .setNegativeButton(getString(R.string.cacel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(getString(R.string.comfirm), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((TextView) findViewById(R.id.userInfo_address)).setText(input.getText().toString());
                                updateUserInfo();
                            }
                        });
                alertDialogBuilder.create();
                alertDialogBuilder.show();

            }
        });

        // Runs after every listener is in place; until the reply arrives the rows show whatever
        // the layout holds.
        fetchUserInfo();

    }

    /**
     * 更新客户信息
     * 
     */
    public void updateUserInfo() {

        // Request code 0 routes the reply to the update branch of onResponse.
        ApiRequest apiRequest = new ApiRequest(this, 0, (String) getResources().getText(R.string.obtaining_information),
                "UpdateUserInfo");
        // UserID comes from stored settings; the other four values are the trimmed texts of the
        // editable rows, so an empty row is sent as an empty string.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("UserID", AppSettings.getInstance(this).getUserId());
        params.put("FirstName", ((TextView) findViewById(R.id.userInfo_mobile)).getText().toString().trim());
        params.put("CellPhone", ((TextView) findViewById(R.id.userInfo_phone)).getText().toString().trim());
        params.put("Email", ((TextView) findViewById(R.id.userInfo_email)).getText().toString().trim());
        params.put("Address", ((TextView) findViewById(R.id.userInfo_address)).getText().toString().trim());
        apiRequest.setResponseListener(this);
        apiRequest.execute(params);
    }

    /**
     * 查询客户信息
     * 
     */
    private void fetchUserInfo() {

        // Request code 1 routes the reply to the JSON branch of onResponse.
        ApiRequest apiRequest = new ApiRequest(this, 1, (String) getResources().getText(R.string.obtaining_information),
                "GetUserInfo");
        Map<String, Object> params = new HashMap<String, Object>();
        // The stored time zone is sent with the user id.
        params.put("UserID", AppSettings.getInstance(this).getUserId());
        params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());

        apiRequest.setResponseListener(this);
        apiRequest.execute(params);
    }

    @Override
    public void onResponse(String method, int requestCode, String reply) {
        try {
            // Only a reply of exactly 2005 triggers a refetch; any other update reply is dropped
            // without a message, and the rows keep the values typed locally.
            if (requestCode == 0) {
                if (reply.equals("2005")) {
                    fetchUserInfo();
                }
            } else if (requestCode == 1) {
                // Bad JSON or a missing key ends in the catch below, which tells the user.
                JSONObject res = new JSONObject(reply);

                // State 0 means success, and all six rows are overwritten in order, including the
                // name and login name that have no dialog. getString throws on a missing key, so
                // the rows set before that key keep their new text, and the catch then shows the
                // failure toast.
                if (res.getInt("state") == 0) {
                    ((TextView) findViewById(R.id.userInfo_name)).setText(res.getString("name"));
                    ((TextView) findViewById(R.id.userInfo_admin)).setText(res.getString("loginName"));
                    ((TextView) findViewById(R.id.userInfo_mobile)).setText(res.getString("contact"));
                    ((TextView) findViewById(R.id.userInfo_phone)).setText(res.getString("phone"));
                    ((TextView) findViewById(R.id.userInfo_email)).setText(res.getString("email"));
                    ((TextView) findViewById(R.id.userInfo_address)).setText(res.getString("address"));
                } else {
                    // A nonzero state leaves every row as it was.
                    Toast.makeText(this, R.string.fail_user, 3000).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.fail_user, 3000).show();
        }
    }
}
