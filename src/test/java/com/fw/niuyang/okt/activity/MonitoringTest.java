/*
 * Tests the monitoring screen on map providers 1 and 2 with the stub server. The first test
 * fetches the monitor reply itself and hands it to a created but not yet started screen. It then
 * checks that the markers still appear once the map is found. The second picks devices in the
 * strip, opens their settings from the info window and checks that oversized intervals are refused
 * and that a schedule is saved when none was stored. The After hook pauses both the test's own
 * controller and any screens opened through MapSteps.
 */
package com.fw.niuyang.okt.activity;

import static com.fw.niuyang.okt.activity.DeviceSettingsTest.device;
import static com.fw.niuyang.okt.activity.DeviceSettingsTest.waitForToast;
import static com.fw.niuyang.okt.activity.DeviceTrackingTest.typeCustomInterval;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapFragment;
import com.baidu.mapapi.map.Marker;
import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.device.AppSettings;
import app.map.MapConfig;
import device.ApiRequest;

/** JOB 12 on Baidu, whose view finds its map with a 100 ms poll. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    /**
     * Set only by the test that builds the screen itself; it stays null in tests that open screens
     * through MapSteps.
     */
    private ActivityController<Monitoring> controller;

    @After
    public void closeTheScreen() {
        if (controller != null) {
            controller.pause();
        }
        MapSteps.closeAll();
    }

    @Test
    public void devicesRepliedBeforeTheBaiduMapIsFoundAreDrawnOnceItIs() throws ReflectiveOperationException {
        Intent login = MapSteps.logIn(1);
        AtomicReference<String> reply = new AtomicReference<>();
        // The monitor request is sent outside the screen and its raw reply is kept, so the test
        // controls when the screen receives it.
        ApiRequest request = new ApiRequest(RuntimeEnvironment.getApplication(), 0, false, "GetMonitorByUserID");
        request.setResponseListener((method, requestCode, text) -> reply.set(text));
        HashMap<String, Object> params = new HashMap<>();
        params.put("UserID", AppSettings.getInstance(RuntimeEnvironment.getApplication()).getUserId());
        params.put("TimeZones", AppSettings.getInstance(RuntimeEnvironment.getApplication()).getTimeZone());
        // Parameters come from the stored user id and time zone, the current map type and the
        // default locale.
        params.put("MapType", MapConfig.getMapType());
        params.put("Language", Locale.getDefault().toString());
        request.execute(params);
        TestSupport.waitUntil(() -> reply.get() != null);

        // create() alone: the activity exists but has not been started, so the reply below arrives
        // before the map is looked for.
        controller = Robolectric.buildActivity(Monitoring.class, login).create();
        controller.get().onResponse("GetMonitorByUserID", 0, reply.get());
        // Runs any work the reply posted to the main thread before the screen starts.
        ShadowLooper.idleMainLooper();
        controller.start().resume().visible();

        BaiduMap map = null;
        // Keeps the last MapFragment found. If none is found, map stays null and reading the field
        // below throws.
        for (Fragment fragment : controller.get().getFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                map = ((MapFragment) fragment).getBaiduMap();
            }
        }
        // The private overlays list is read once. Because it is the live list, the wait below sees
        // markers added later.
        Field field = BaiduMap.class.getDeclaredField("overlays");
        field.setAccessible(true);
        List<?> overlays = (List<?>) field.get(map);
        TestSupport.waitUntil(() -> overlays.stream().anyMatch(Marker.class::isInstance));
        // Counted after the first marker appears, so all four must be there by then.
        assertEquals(4, overlays.stream().filter(Marker.class::isInstance).count());
    }

    /** Picks the strip's device as a user does and opens its settings from the info window. */
    private static AlertDialog openSettings(Monitoring monitoring, int row, String address) {
        RecyclerView strip = monitoring.findViewById(R.id.device_strip);
        // getChildAt counts laid-out children, so row matches the adapter position only while the
        // strip shows from its first item.
        TestSupport.waitUntil(() -> strip.getAdapter().getItemCount() == 4 && strip.getChildCount() > row);
        strip.getChildAt(row).performClick();
        // The address panel must show the picked device, such as "Bike 926:", before its info
        // window button is looked up.
        TestSupport.waitUntil(() -> monitoring.findViewById(R.id.device_address).isShown()
                && ((TextView) monitoring.findViewById(R.id.device_address)).getText().toString().startsWith(address));
        MapSteps.infoButton(monitoring.findViewById(R.id.map), true).performClick();
        TestSupport.waitUntil(() -> LoginSteps.dialog() != null);
        return LoginSteps.dialog();
    }

    @Test
    public void settingsWithoutAStoredScheduleOpenAndSaveTheWindowOffAndTooLargeIntervalsAreRefused() throws Exception {
        Intent login = MapSteps.logIn(2);
        // Removes the stored value so the dialog opens with nothing stored for it.
        device(102).getJSONObject("settings").remove("WTWDZNDWMS");
        Monitoring monitoring = MapSteps.open(Monitoring.class, login);
        AlertDialog settings = openSettings(monitoring, 1, "Bike 926:");
        typeCustomInterval(settings, "99999999999"); // too large for an int
        assertEquals(monitoring.getString(R.string.hint_inputint), ShadowToast.getTextOfLatestToast());
        ((RadioGroup) settings.findViewById(R.id.modeType)).check(R.id.min60);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the window switch untouched
        waitForToast(monitoring.getString(R.string.command_sent));
        // The stored string starts with the picked 60.
        assertEquals("60-000000,000000", device(102).getJSONObject("settings").getString("WTWDZNDWMS"));

        // Row 2 is the third device in the strip.
        AlertDialog work = openSettings(monitoring, 2, "Truck 971:"); // model 971's interval-only dialog
        typeCustomInterval(work, "99999999999");
        assertEquals(monitoring.getString(R.string.hint_inputint), ShadowToast.getTextOfLatestToast());
    }
}
