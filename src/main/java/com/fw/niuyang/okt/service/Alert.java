/*
 * A Handler on the main looper runs poll at once and then every 15 s. Each run sends a GetWarnList
 * request for the first 30 alarms, and onResponse compares their ids with the seen set. The first
 * reply only fills that set, so alarms that existed before the service started never notify; later
 * replies notify each new alarm until an id already seen is met. Notifications go to channels that
 * builder makes for each sound and vibration setting, and the foreground notification keeps the
 * service running while it polls.
 */
package com.fw.niuyang.okt.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.activity.DeviceMessage;
import com.fw.niuyang.okt.activity.Message;

import app.device.AppSettings;
import device.ApiRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs in the foreground while the user is logged in: every 15 s it asks for the newest alarms of the account
 * (or of the device, after a device login) and posts a notification for each one it has not seen, with sound
 * and vibration as the alarm settings say. Home starts it; exit and logout stop it.
 */
public class Alert extends Service implements ApiRequest.ResponseListener {
    /**
     * Id of the ongoing foreground notification. Alarm notifications carry the "alarm" tag, so
     * their ids never replace it.
     */
    private static final int SERVICE_NOTIFICATION = 1;
    /**
     * Poll period in milliseconds.
     */
    private static final long INTERVAL = 15000;

    /**
     * Main-looper handler, so poll runs and re-posts itself on the main thread; ApiRequest does
     * the network work on its own thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The alarms already known, null until the first answer. */
    private Set<Integer> seen;

    /**
     * Each run builds its request from the current settings, so a change of login or device takes
     * effect on the next poll.
     */
    private final Runnable poll = new Runnable() {
        public void run() {
            AppSettings settings = AppSettings.getInstance(Alert.this);
            ApiRequest request = new ApiRequest(Alert.this, 0, false, "GetWarnList");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("ID", settings.getLoginType() == 0 ? settings.getUserId() : settings.getSelectedDevice());
            params.put("PageNo", 1);
            params.put("PageCount", 30);
            params.put("TypeID", settings.getLoginType());
            params.put("TimeZones", settings.getTimeZone());
            params.put("Language", getResources().getConfiguration().locale.getLanguage());
            request.setResponseListener(Alert.this);
            request.execute(params);
            // Re-posts itself before any reply arrives, so polling goes on every 15 s even when a
            // request fails or is slow; only onDestroy's removeCallbacks stops it.
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(SERVICE_NOTIFICATION, builder("alert_service", NotificationManager.IMPORTANCE_LOW, false, false)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.alert_service_running))
                .build());
        // The first poll runs as soon as the main thread is free, not after a full interval.
        handler.post(poll);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // starts polling again with a new, empty seen state.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the pending poll; a reply already on its way can still arrive afterwards.
        handler.removeCallbacks(poll);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The replies list the newest first: what comes before the first alarm already seen is new. */
    @Override
    public void onResponse(String method, int requestCode, String reply) {
        try {
            JSONObject json = new JSONObject(reply);
            // A non-zero state is treated as an empty list. A reply that is not JSON, such as the
            // "" from an unreachable server, throws before seen is set, so the next reply still
            // counts as the first.
            JSONArray arr = json.getInt("state") == 0 ? json.getJSONArray("arr") : new JSONArray();
            boolean first = seen == null;
            if (first) {
                seen = new HashSet<Integer>();
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject warn = arr.getJSONObject(i);
                // add returns false for a known id. The list is newest first, so everything after
                // that id is older and already seen. Example: seen holds {7, 6} and the reply
                // lists 9, 8, 7, 6; 9 and 8 are notified, and the loop stops at 7.
                if (!seen.add(warn.getInt("id"))) {
                    break;
                }
                // The first round records ids without notifying.
                if (!first) {
                    notifyAlarm(warn.getInt("id"), warn.getString("name"), warn.getString("warn"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void notifyAlarm(int id, String name, String warn) {
        AppSettings settings = AppSettings.getInstance(this);
        // With alarm alerts off, nothing is shown, but the id is already in seen, so turning
        // alerts on later does not replay it.
        if (!settings.getAlarmAlert()) {
            return;
        }
        boolean sound = settings.getAlertSound();
        boolean vibration = settings.getAlertVibration();
        Intent open = new Intent(this, settings.getLoginType() == 0 ? Message.class : DeviceMessage.class);
        // Every alarm uses request code 0 and the same intent, so all of them share one
        // PendingIntent that opens the account or device message list.
        PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        // The channel id encodes both switches: sound on and vibration off gives "alarm_10". On
        // Android 8 and later a channel's sound and vibration are fixed once it is created, so
        // each combination needs its own channel.
        Notification.Builder builder = builder("alarm_" + (sound ? 1 : 0) + (vibration ? 1 : 0),
                NotificationManager.IMPORTANCE_HIGH, sound, vibration)
                .setContentTitle(name)
                .setContentText(warn)
                .setContentIntent(content)
                .setAutoCancel(true)
                .setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibration ? Notification.DEFAULT_VIBRATE : 0));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify("alarm", id, builder.build());
    }

    /** A notification builder on the channel of the given id, made with the given sound and vibration. */
    private Notification.Builder builder(String channelId, int importance, boolean sound, boolean vibration) {
        Notification.Builder builder;
        // Channels exist only from API 26. Creating a channel that already exists keeps its
        // earlier sound and vibration; older versions rely on the builder's defaults flags.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(channelId.startsWith("alarm") ? R.string.alert_channel_alarms : R.string.alert_channel_service), importance);
            // A null sound makes the channel silent.
            channel.setSound(sound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null, null);
            channel.enableVibration(vibration);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        // Uses the app's launcher icon as the small icon.
        return builder.setSmallIcon(getApplicationInfo().icon);
    }
}
