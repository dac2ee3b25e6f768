package com.fw.gps.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;

/** The app's process: its context, the device list of the login, and the services started after privacy consent. */
public class Application extends android.app.Application {
    /** The app identifier that a login sends as LoginAPP. */
    public static String loginApp = "okt";
    /** The WeChat app id that pay requests name. */
    public static String wxAppId = "okt";

    private static Application instance;
    private static JSONArray deviceList;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    /** The devices of the last GetDeviceList, or null before one. */
    public static JSONArray getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(JSONArray devices, String reply) {
        deviceList = devices;
    }

    /** Starts what the app needs once the user has agreed to the privacy terms. */
    public void initServices() {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
    }
}
