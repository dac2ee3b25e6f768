/*
 * Seeds AppSettings with alarm on, sound on and vibration off, opens AlarmSet and checks that the
 * three check boxes mirror those settings. A click on a box saves through PlatformServer. The test
 * waits until the stored setting changes, checks the success toast and reads the warnStr of the
 * first account back from the server data.
 */
package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.device.AppSettings;
import stubserver.PlatformServer;

/** JOBS 11: the alarm switches screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSetTest {
    @Test
    public void showsStoredSwitchesAndSavesAChange() throws Exception {
        PlatformServer.start();
        // Reset after start, so the account's warnStr starts from the seeded data and not from an
        // earlier test.
        PlatformServer.reset();
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setUserId(1);
        settings.setLoginType(0);
        settings.setAlarmAlert(true);
        settings.setAlertSound(true);
        settings.setAlertVibration(false);
        AlarmSet activity = Robolectric.buildActivity(AlarmSet.class).setup().get();
        CheckBox sound = activity.findViewById(R.id.warnFirstBox);
        CheckBox vibration = activity.findViewById(R.id.warnSecondBox);
        assertTrue(((CheckBox) activity.findViewById(R.id.warnOnOffBox)).isChecked());
        assertTrue(sound.isChecked());
        assertFalse(vibration.isChecked());

        vibration.performClick();
        // The save runs asynchronously. Once the stored flag turns true, the server's reply has
        // been handled.
        TestSupport.waitUntil(() -> settings.getAlertVibration());
        assertEquals(activity.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
        assertEquals("1-1-1-1-1-1-1-1-1-1-1-1-1",
                PlatformServer.data().getJSONArray("accounts").getJSONObject(0).getString("warnStr"));

        // The master switch off clears and locks the other two.
        activity.findViewById(R.id.warnOnOffBox).performClick();
        // Both checks run right after the click with no wait, so the boxes must change at once,
        // while the stored settings only follow after the save.
        assertFalse(sound.isChecked());
        assertFalse(sound.isEnabled());
        TestSupport.waitUntil(() -> !settings.getAlarmAlert() && !settings.getAlertSound());
        // Only the leading fields of warnStr are checked here.
        assertTrue(PlatformServer.data().getJSONArray("accounts").getJSONObject(0).getString("warnStr").startsWith("0-0-0-"));
    }
}
