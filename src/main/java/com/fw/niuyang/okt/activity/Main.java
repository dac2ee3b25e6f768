/*
 * Runs the main screen as four bottom tabs (home, device list, monitoring, messages), each backed
 * by an activity started from an Intent. initTabs builds the tabs and picks the monitoring tab's
 * content from the stored map type: a web page with the user id in its address, or the native map
 * screen. onResume compares the stored map type with builtMapType and rebuilds every tab when they
 * differ. A broadcast receiver, registered in onResume and removed in onPause, switches back to
 * the home tab. The back key opens an exit dialog that ends the process.
 */
package com.fw.niuyang.okt.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.niuyang.okt.R;

import app.device.AppSettings;

public class Main extends TabActivity {
    private TabHost tabHost;
    /**
     * Incremented on each initTabs call and appended to the monitoring tab's tag, so a rebuilt
     * monitoring tab never shares its tag with the one it replaces (first build "tab_monitoring1",
     * next "tab_monitoring2").
     */
    private int tabCount;
    /**
     * The map type in effect when the tabs were last built; onResume compares it with the current
     * setting to decide whether to rebuild.
     */
    private int builtMapType;
    private int permissionRequestCode = 1;

    /**
     * Indicator views of the current tabs, reassigned on every initTabs call and read by
     * updateTabIcons; they are null until initTabs has run.
     */
    ImageView homeIcon;
    TextView homeLabel;
    ImageView listIcon;
    TextView  listLabel;
    ImageView monitorIcon;
    TextView  monitorLabel;
    TextView messageLabel;
    ImageView messageIcon;

    /**
     * On the "com.fw.gps.device" action, selects tab 0, which is home because home is the first
     * tab added in initTabs, then resets the icons and label colours.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.fw.gps.device")){
                tabHost.setCurrentTab(0);
                updateTabIcons();
            }
        }
    };

    //initialize tabs
    private void initTabs(){
        // getTabHost needs the content view set in onCreate, so initTabs must run after
        // setContentView.
        this.tabHost = this.getTabHost();
        tabCount ++;

        //Home Tab
        View homeView = LayoutInflater.from(this).inflate(R.layout.bottom_tab, null);
        homeLabel = (TextView) homeView.findViewById(R.id.tab_title);
        homeIcon = (ImageView) homeView.findViewById(R.id.tab_icon);
        homeLabel.setText(R.string.home);
        homeIcon.setImageResource(R.drawable.ic_home);
        Intent intentHome = new Intent().setClass(this,Home.class);
        // Tabs are indexed in the order they are added: home 0, devices 1, monitoring 2, messages
        // 3.
        this.tabHost.addTab(
                this.tabHost.newTabSpec("tab_home")
                        .setIndicator(homeView)
                        .setContent(intentHome)
        );

        //Device List Tab
        View listView = LayoutInflater.from(this).inflate(R.layout.bottom_tab,null);
        listLabel = (TextView) listView.findViewById(R.id.tab_title);
        listIcon = (ImageView) listView.findViewById(R.id.tab_icon);
        listLabel.setText(R.string.devices);
        listIcon.setImageResource(R.drawable.ic_device);
        Intent intentList = new Intent().setClass(this, DeviceList.class);
        this.tabHost.addTab(
                this.tabHost.newTabSpec("tab_list")
                        .setIndicator(listView)
                        .setContent(intentList)
        );

        //Monitoring Tab
        View monitorView = LayoutInflater.from(this).inflate(R.layout.bottom_tab,null);
        monitorLabel = (TextView) monitorView.findViewById(R.id.tab_title);
        monitorIcon = (ImageView) monitorView.findViewById(R.id.tab_icon);
        monitorLabel.setText(R.string.monitoring);
        monitorIcon.setImageResource(R.drawable.ic_track);
        Intent intentMonitor = new Intent();
        //map types 11 and 12 use the web monitor page, the others the native map
        if(AppSettings.getInstance(this).getMapType() == 11) {
            // The user id is appended to the query, while the time zone and language parameters
            // are fixed in the string rather than read from settings.
            String url = "http://monitor.example/webapp/monitor.html?uid=" + AppSettings.getInstance(this).getUserId()+"&tz=China Standard Time&t=zh-Cn&key=YOUR_MONITOR_KEY";
            // The page address and title travel to the web screen as the "url" and "title" extras.
            intentMonitor.putExtra("url", url);
            intentMonitor.putExtra("title", getResources().getString(R.string.monitoring));
            intentMonitor.setClass(this, Web.class);
        }else if(AppSettings.getInstance(this).getMapType() == 12){
            String url = "http://monitor.example/webapp/monitor-tdt.html?uid=" + AppSettings.getInstance(this).getUserId()+"&tz=China Standard Time&t=zh-Cn&key=YOUR_MONITOR_KEY";
            intentMonitor.putExtra("url", url);
            intentMonitor.putExtra("title", getResources().getString(R.string.monitoring));
            intentMonitor.setClass(this, Web.class);
        }else
            intentMonitor.setClass(this, Monitoring.class);

        this.tabHost.addTab(
                this.tabHost.newTabSpec("tab_monitoring" + this.tabCount )
                        .setIndicator(monitorView)
                        .setContent(intentMonitor)
        );
        // Recorded right after the monitoring tab is added, so it reflects the map type that chose
        // that tab's content.
        builtMapType = AppSettings.getInstance(this).getMapType();

        //Message Tab
        View messageView = LayoutInflater.from(this).inflate(R.layout.bottom_tab,null);
        messageLabel = (TextView) messageView.findViewById(R.id.tab_title);
        messageIcon = (ImageView) messageView.findViewById(R.id.tab_icon);
        messageLabel.setText(R.string.message);
        messageIcon.setImageResource(R.drawable.ic_message);
        Intent intentMessage = new Intent().setClass(this,Message.class);
        this.tabHost.addTab(
                this.tabHost.newTabSpec("tab_message")
                        .setIndicator(messageView)
                        .setContent(intentMessage)
        );

        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            }
        });

        // Applies the default icons and colour state list to the freshly inflated indicators.
        this.updateTabIcons();
    }

    /**
     * Runtime permissions exist only from API 23, so older devices return at once. If both
     * location and storage are already granted, nothing is asked; otherwise both are requested
     * together and the answer arrives in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermissions(){
        if(Build.VERSION.SDK_INT < 23){
            return;
        }
        if(
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ){
            //Permissions already granted
            return;
        }
        requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                this.permissionRequestCode
        );
    }

    /**
     * Resets every tab to its default drawable and to the tab_text_color colour state list, which
     * decides how the label looks per state. Throws NullPointerException if called before initTabs
     * has assigned the views.
     */
    private void updateTabIcons(){
        this.homeIcon.setImageResource(R.drawable.ic_home);
        this.listIcon.setImageResource(R.drawable.ic_device);
        this.monitorIcon.setImageResource(R.drawable.ic_track);
        this.messageIcon.setImageResource(R.drawable.ic_message);

        this.homeLabel.setTextColor(this.getResources().getColorStateList(R.color.tab_text_color));
        this.listLabel.setTextColor(this.getResources().getColorStateList(R.color.tab_text_color));
        this.monitorLabel.setTextColor(this.getResources().getColorStateList(R.color.tab_text_color));
        this.messageLabel.setTextColor(this.getResources().getColorStateList(R.color.tab_text_color));
    }

    /**
     * Yes kills this process directly instead of finishing the activity; No only closes the
     * dialog.
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        builder.setMessage(R.string.exit_message);
        builder.setTitle(R.string.exit);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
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
        this.setContentView(R.layout.tabs);
        // Tabs are built before permissions are requested, so the screen is in place while the
        // permission prompt shows.
        this.initTabs();
        this.requestLocationPermissions();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking the repeat count keeps a held back key from opening one dialog per repeat
        // event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back button pressed
            showExitDialog();
        }
        // Returning true for back means the default back handling never finishes this activity;
        // other keys, such as volume, keep their default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two calls must
        // stay matched.
        this.unregisterReceiver(this.gpsReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(grantResults.length == 1){
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //Permission for reading the location granted
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //rebuild the tabs when the map type has changed
        if(builtMapType != AppSettings.getInstance(this).getMapType()){
            // Every tab is removed before initTabs adds the new set, and the bumped tabCount gives
            // the new monitoring tab a fresh tag.
            this.tabHost.clearAllTabs();
            initTabs();
            builtMapType = AppSettings.getInstance(this).getMapType();
        }
        // Registered on every resume so the receiver is active only while this screen is in the
        // foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fw.gps.device");
        this.registerReceiver(gpsReceiver, filter);

    }
}
