/*
 * Opens the timed switch screen with device 101's two stored schedule strings as extras, as the
 * screen's caller would pass them. The test changes the first schedule's minute, days and mode and
 * the second schedule's repeat, saves, and checks that both strings were written to the stub
 * server.
 */
package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.device.AppSettings;
import stubserver.PlatformServer;

/** JOBS 19: the timed switch screen, started with the device's two schedules. */
@RunWith(RobolectricTestRunner.class)
public class TimingSwitchTest {
    @Test
    public void sendsBothSchedulesAsPicked() throws Exception {
        PlatformServer.start();
        PlatformServer.reset();
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(101);
        // The same settings object is read again after the save, so the stub server must update it
        // in place for the final assertions to see the new values.
        JSONObject settings = PlatformServer.data().getJSONArray("devices").getJSONObject(0).getJSONObject("settings");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimingSwitch.class)
                .putExtra("spof0", settings.getString("spof0")).putExtra("spof1", settings.getString("spof1"));
        TimingSwitch activity = Robolectric.buildActivity(TimingSwitch.class, intent).setup().get();
        // Hour 23 and the ticked Sunday come from the stored first schedule.
        assertEquals(23, (int) ((TimePicker) activity.findViewById(R.id.time_picker)).getCurrentHour());
        assertTrue(((CheckBox) activity.findViewById(R.id.sun)).isChecked());

        ((TimePicker) activity.findViewById(R.id.time_picker)).setCurrentMinute(30);
        activity.findViewById(R.id.sun).performClick();
        activity.findViewById(R.id.sat).performClick();
        ((Spinner) activity.findViewById(R.id.spinner_mode)).setSelection(0);
        ((Spinner) activity.findViewById(R.id.spinner_repeat2)).setSelection(0);
        // Spinner selections report through posted callbacks, so the main looper runs for a second
        // before save reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.timing_save).performClick();
        // The screen finishing is the signal that the save completed.
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals("23:30,0,0111110", settings.getString("spof0"));
        // The second string is sent too, after its repeat spinner was set to position 0.
        assertEquals("7:0,0,0000000", settings.getString("spof1"));
    }
}
