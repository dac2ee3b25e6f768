/*
 * Checks under Robolectric that the Alert service runs in the foreground and notifies only alarms
 * that reach the stub server after its first poll, as long as alarm alerts are on. setUp starts
 * and resets PlatformServer, then rebuilds the AppSettings singleton with login type 0, user id 1
 * and alarm alerts on. newAlarm changes the server's data so that a later poll returns one more
 * alarm. pollUntilSeen runs the main looper until the service's private seen set holds that id.
 * tearDown clears the singleton again so no settings carry into the next test.
 */
package com.fw.niuyang.okt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.fw.niuyang.okt.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Set;

import app.device.AppSettings;
import stubserver.PlatformServer;

/** JOBS 11: the Alert service notifies the alarms that reach the server while it runs. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private AppSettings settings;
    private ShadowNotificationManager notifications;

    @After
    public void tearDown() {
        // Clearing it means the next getInstance builds new settings instead of returning the ones
        // this test changed.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
    }

    @Before
    public void setUp() {
        PlatformServer.start();
        PlatformServer.reset();
        // Clearing it before getInstance makes the values set below the only ones, even if an
        // earlier test left an instance behind.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setLoginType(0);
        settings.setUserId(1);
        settings.setAlarmAlert(true);
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A new alarm of device 101, put first as the newest. */
    private static void newAlarm(int id, String warn) throws Exception {
        JSONArray alarms = new JSONArray().put(new JSONObject().put("id", id).put("deviceID", 101).put("warn", warn)
                .put("createDate", "2026-12-15 09:00:00"));
        // The old alarms are copied after the new one, so the new id comes first and the rest keep
        // their order: with [5, 3], newAlarm(9001) gives [9001, 5, 3].
        JSONArray old = PlatformServer.data().getJSONArray("alarms");
        for (int i = 0; i < old.length(); i++) {
            alarms.put(old.get(i));
        }
        PlatformServer.data().put("alarms", alarms);
    }

    /** Lets the service's polls run until its answers have brought the alarm of that id. */
    private static void pollUntilSeen(Alert service, int id) {
        TestSupport.waitUntil(() -> {
            // Each try moves the main looper's clock on 15 seconds and runs any poll due in that
            // time before seen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            Set<Integer> seen = ReflectionHelpers.getField(service, "seen");
            // A null seen means the service has not recorded anything yet, so it counts as not
            // seen.
            return seen != null && seen.contains(id);
        });
    }

    @Test
    public void notifiesNewAlarmsAsTheSettingsSay() throws Exception {
        settings.setAlertSound(true);
        settings.setAlertVibration(false);
        ServiceController<Alert> service = Robolectric.buildService(Alert.class).create();
        // The service is in the foreground as soon as it is created, before any poll.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        int before = notifications.size();
        pollUntilSeen(service.get(), 1); // the first answer only records the alarms already there
        // An unchanged count shows that the alarms already on the server were not notified.
        assertEquals(before, notifications.size());
        newAlarm(9001, "SOS");
        pollUntilSeen(service.get(), 9001);
        // The notification is found by tag "alarm" and the alarm's id.
        Notification alarm = notifications.getNotification("alarm", 9001);
        assertEquals("SOS", alarm.extras.getString(Notification.EXTRA_TEXT));
        NotificationChannel channel = ((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(alarm.getChannelId());
        // Sound and vibration are read from the channel, so the settings above must show there and
        // not only on the notification.
        assertNotNull(channel.getSound());
        assertFalse(channel.shouldVibrate());

        // This is switched off while the service runs, so the next poll has to read the setting at
        // that time.
        settings.setAlarmAlert(false);
        newAlarm(9002, "Overspeed");
        // Waiting until 9002 is seen proves a poll took place, so the missing notification below
        // comes from the setting.
        pollUntilSeen(service.get(), 9002);
        service.destroy();
        assertNull(notifications.getNotification("alarm", 9002));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
