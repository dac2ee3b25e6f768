package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.device.AppSettings;

/** JOB 13's other parts: the place opens in another map app, and model 971's work dialog saves. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTrackingTest {
    @After
    public void closeTheScreens() {
        MapSteps.closeAll();
    }


    @Test
    public void openInAnotherMapAppSendsAGeoIntent() {
        DeviceTracking tracking = MapSteps.open(DeviceTracking.class, MapSteps.logIn(2));
        TestSupport.waitUntil(() -> MapSteps.text(tracking.findViewById(R.id.map), "Van 925 ") != null);
        tracking.findViewById(R.id.cmd_global_map).performClick();
        Intent intent = shadowOf(tracking).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("geo:22.543096,114.057865?q=22.543096,114.057865", intent.getData().toString());
    }

    @Test
    public void aBatteryAtOrBelow20PercentShowsTheLowBatteryMark() {
        Intent login = MapSteps.logIn(2);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(102);
        DeviceTracking tracking = MapSteps.open(DeviceTracking.class, login);
        TestSupport.waitUntil(() -> tracking.findViewById(R.id.battery_status).getVisibility() == View.VISIBLE);
    }

    @Test
    public void voiceIsOfferedForModel168Only() {
        Intent login = MapSteps.logIn(2);
        DeviceTracking van = MapSteps.open(DeviceTracking.class, login);
        assertEquals(View.GONE, van.findViewById(R.id.cmd_voice).getVisibility());
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(104);
        DeviceTracking watch = MapSteps.open(DeviceTracking.class, login);
        watch.findViewById(R.id.cmd_voice).performClick();
        assertEquals(VoiceComm.class.getName(), shadowOf(watch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void workDialogOfModel971SavesWithSuccess() {
        Intent login = MapSteps.logIn(2);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(103);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSelectedDeviceName("Truck 971");
        DeviceTracking tracking = MapSteps.open(DeviceTracking.class, login);
        View map = tracking.findViewById(R.id.map);
        TestSupport.waitUntil(() -> MapSteps.text(map, "Truck 971 ") != null);
        MapSteps.infoButton(map, true).performClick();
        TestSupport.waitUntil(() -> LoginSteps.dialog() != null);
        assertEquals(View.GONE, LoginSteps.dialog().findViewById(R.id.timeSlot).getVisibility());
        LoginSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> tracking.getString(R.string.command_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Truck 971:22.56000N, 113.95000E", ((TextView) tracking.findViewById(R.id.device_address)).getText().toString());
    }
}
