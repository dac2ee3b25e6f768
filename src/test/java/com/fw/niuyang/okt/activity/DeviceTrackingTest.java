/*
 * Opens DeviceTracking through MapSteps after a login and checks what is reached from the map. It
 * covers the geo intent for another map app, the low-battery mark and the voice button shown only
 * for model 168. It also covers the work or schedule dialog opened from a device's info window,
 * which refuses a custom interval that overflows an int. The selected device is set in AppSettings
 * before each screen opens, and after each test MapSteps closes every screen it opened.
 */
package com.fw.niuyang.okt.activity;

import static com.fw.niuyang.okt.activity.DeviceSettingsTest.device;
import static com.fw.niuyang.okt.activity.DeviceSettingsTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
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
        // The info text of Van 925, with its trailing space, appears once the device's place has
        // loaded, so the button has coordinates to send.
        TestSupport.waitUntil(() -> MapSteps.text(tracking.findViewById(R.id.map), "Van 925 ") != null);
        tracking.findViewById(R.id.cmd_global_map).performClick();
        Intent intent = shadowOf(tracking).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The geo URI carries the same coordinates both as the point and as the query.
        assertEquals("geo:22.543096,114.057865?q=22.543096,114.057865", intent.getData().toString());
    }

    @Test
    public void aBatteryAtOrBelow20PercentShowsTheLowBatteryMark() {
        Intent login = MapSteps.logIn(2);
        // Device 102 is selected after login and before the screen opens; the mark becomes visible
        // once its battery level has loaded.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(102);
        DeviceTracking tracking = MapSteps.open(DeviceTracking.class, login);
        TestSupport.waitUntil(() -> tracking.findViewById(R.id.battery_status).getVisibility() == View.VISIBLE);
    }

    @Test
    public void voiceIsOfferedForModel168Only() {
        Intent login = MapSteps.logIn(2);
        DeviceTracking van = MapSteps.open(DeviceTracking.class, login);
        // The device selected at login hides the voice button; device 104 shows it, and tapping it
        // starts VoiceComm.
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
        AlertDialog work = LoginSteps.dialog();
        // Model 971's work dialog hides the timeSlot section.
        assertEquals(View.GONE, work.findViewById(R.id.timeSlot).getVisibility());
        typeCustomInterval(work, "99999999999"); // too large for an int
        assertEquals(tracking.getString(R.string.hint_inputint), ShadowToast.getTextOfLatestToast());
        work.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> tracking.getString(R.string.command_sent).equals(ShadowToast.getTextOfLatestToast()));
        // After saving, the address line shows the name and the coordinates with five decimals and
        // hemisphere letters.
        assertEquals("Truck 971:22.56000N, 113.95000E", ((TextView) tracking.findViewById(R.id.device_address)).getText().toString());
    }

    /** The schedule dialog of the selected device, opened from its info window as a user does. */
    private static AlertDialog openSchedule(DeviceTracking tracking, String name) {
        View map = tracking.findViewById(R.id.map);
        TestSupport.waitUntil(() -> MapSteps.text(map, name + " ") != null);
        MapSteps.infoButton(map, true).performClick();
        TestSupport.waitUntil(() -> LoginSteps.dialog() != null);
        return LoginSteps.dialog();
    }

    /** Types minutes into the custom interval of a schedule or work dialog (DeviceTracking's or Monitoring's) and taps OK. */
    static void typeCustomInterval(AlertDialog dialog, String minutes) {
        dialog.findViewById(R.id.customise).performClick();
        AlertDialog input = LoginSteps.dialog();
        ((EditText) ((ViewGroup) shadowOf(input).getView()).getChildAt(0)).setText(minutes);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the confirm listener queued on the main looper, so its toast or label change is in
        // place before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDeviceWithoutAStoredScheduleOpensItsDialogAndSavesTheSlotOff() throws Exception {
        Intent login = MapSteps.logIn(2);
        // Removing WTWDZNDWMS leaves the device with no stored schedule, and the dialog must still
        // open.
        device(101).getJSONObject("settings").remove("WTWDZNDWMS");
        DeviceTracking tracking = MapSteps.open(DeviceTracking.class, login);
        AlertDialog schedule = openSchedule(tracking, "Van 925");
        typeCustomInterval(schedule, "99999999999"); // too large for an int
        assertEquals(tracking.getString(R.string.hint_inputint), ShadowToast.getTextOfLatestToast());
        ((RadioGroup) schedule.findViewById(R.id.modeType)).check(R.id.min60);
        schedule.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the slot switch untouched
        waitForToast(tracking.getString(R.string.command_sent));
        // With 60 minutes checked and the slot switch untouched, both times are saved as 000000
        // after the interval.
        assertEquals("60-000000,000000", device(101).getJSONObject("settings").getString("WTWDZNDWMS"));
    }
}
