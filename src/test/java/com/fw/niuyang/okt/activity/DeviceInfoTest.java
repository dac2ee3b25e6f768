/*
 * Opens DeviceInfo for a selected device and waits until the serial number field is filled from
 * PlatformServer. It then checks loading, editing, saving, choosing an icon and copying.
 * buttonEdit switches between viewing and editing: the first click shows the editable fields, and
 * the second sends the changes. Once the server accepts them, the fields are hidden and the
 * trimmed values shown. setUp resets the server data, so every test sees the same devices.
 */
package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.device.AppSettings;
import stubserver.PlatformServer;

/** JOBS 17: the selected device's details. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Before
    public void setUp() {
        PlatformServer.start();
        PlatformServer.reset();
    }

    private static DeviceInfo open(int deviceId) {
        // Set before the activity is built, so the activity loads this device.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(deviceId);
        DeviceInfo activity = Robolectric.buildActivity(DeviceInfo.class).setup().get();
        // An empty serial field means the details have not arrived yet.
        TestSupport.waitUntil(() -> ((TextView) activity.findViewById(R.id.editSN)).getText().length() > 0);
        return activity;
    }

    private static String text(DeviceInfo activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsEditsSavesAndCopies() throws Exception {
        DeviceInfo activity = open(101);
        assertEquals("Van 925", text(activity, R.id.editCarNum2));
        assertEquals("2030-12-31", text(activity, R.id.editCarNum3));
        assertEquals("A-12345", text(activity, R.id.editCarNum9));
        assertTrue(((CheckBox) activity.findViewById(R.id.chkLBS)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.chkWIFI)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.radio1)).isChecked());

        activity.findViewById(R.id.buttonEdit).performClick();
        EditText name = activity.findViewById(R.id.editCarNumEdit2);
        assertEquals(View.VISIBLE, name.getVisibility());
        // The leading and trailing spaces must be gone after saving, as the checks below show.
        name.setText(" Van 925 B ");
        // The check box change is saved together with the name and shows up as glWifi "1".
        activity.findViewById(R.id.chkWIFI).performClick();
        activity.findViewById(R.id.buttonEdit).performClick();
        // The dev_updated toast only appears after the server has answered.
        TestSupport.waitUntil(() -> activity.getString(R.string.dev_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Van 925 B", text(activity, R.id.editCarNum2));
        assertEquals(View.GONE, name.getVisibility());
        // The test reads the first devices entry of the server data as device 101's record.
        JSONObject device = PlatformServer.data().getJSONArray("devices").getJSONObject(0);
        assertEquals("Van 925 B", device.getString("name"));
        assertEquals("1", device.getString("glWifi"));

        // Another icon is saved at once, and the other screens get it.
        activity.findViewById(R.id.radio3).performClick();
        TestSupport.waitUntil(() -> device.optInt("icon") == 3);
        TestSupport.waitUntil(() -> AppSettings.getInstance(activity).getSelectedDeviceIcon() == 3);

        activity.findViewById(R.id.btnCopyICC).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("89860000000000000101", clipboard.getText().toString());
    }

    @Test
    public void aModel175ShowsItsStoredSensitivity() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Model and sensitivity are set in AppSettings before opening; sensitivity 2 must show as
        // sensitivity_Med.
        settings.setSelectedDeviceModel(175);
        settings.setSensitivity(2);
        DeviceInfo activity = open(105);
        // The status row must be shown for model 175.
        assertTrue(activity.findViewById(R.id.status_value).isShown());
        assertEquals(activity.getString(R.string.sensitivity_Med), text(activity, R.id.status_value));
    }

    @Test
    public void anExpiredServiceRefusesTheSave() {
        // Device 105 is the device whose service has expired, so its save is refused.
        DeviceInfo activity = open(105);
        activity.findViewById(R.id.buttonEdit).performClick();
        ((EditText) activity.findViewById(R.id.editCarNumEdit2)).setText("Renamed");
        activity.findViewById(R.id.buttonEdit).performClick();
        TestSupport.waitUntil(() -> activity.getString(R.string.hireexpired).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the edit field goes back to the stored name and does not keep
        // "Renamed".
        TestSupport.waitUntil(() -> "Tracker 175".equals(text(activity, R.id.editCarNumEdit2)));
    }
}
