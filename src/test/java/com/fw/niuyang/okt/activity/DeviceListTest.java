/*
 * Drives the device list screen under Robolectric against the stub platform server. setUp resets
 * the server data and marks one device offline. It clears the list held by Application, selects
 * device 101 for user 1 and waits until all four rows have loaded. The tests then switch between
 * the all, online and offline tabs, refresh, pick and delete rows. They check the adapter's rows
 * together with what reached the server, AppSettings or the broadcast queue.
 */
package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import app.device.AppSettings;
import stubserver.PlatformServer;

/** JOBS 8: the device list tab. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private DeviceList activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        PlatformServer.start();
        PlatformServer.reset();
        // This change to the stub data comes before the activity is built, so the first load
        // already sees one offline and three online devices; the tab counts later rely on that.
        PlatformServer.data().getJSONArray("devices").getJSONObject(2).put("status", 0); // Truck 971 offline
        ((Application) RuntimeEnvironment.getApplication()).setDeviceList(null, null);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setUserId(1);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(101);
        activity = Robolectric.buildActivity(DeviceList.class).setup().get();
        list = activity.findViewById(R.id.list);
        // Loading is asynchronous, so the test polls until the adapter reports four rows before
        // anything is asserted.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 4);
    }

    /**
     * Builds a fresh row for the position with no recycled view and reads its name label, so it
     * reflects the adapter's current, filtered data.
     */
    private String name(int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.devicename)).getText().toString();
    }

    @Test
    public void loadsFiltersRefreshesAndPicks() throws Exception {
        assertEquals("Van 925", name(0));
        View row = list.getAdapter().getView(0, null, list);
        // The status text begins with a space, and the expected value includes it.
        assertEquals(" Moving 08:30", ((TextView) row.findViewById(R.id.status)).getText().toString());

        // The offline tab keeps only the device marked offline in setUp; the online tab gives the
        // other three, and 1 + 3 matches the four rows loaded at first.
        activity.findViewById(R.id.offline).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Truck 971", name(0));
        activity.findViewById(R.id.online).performClick();
        assertEquals(3, list.getAdapter().getCount());

        // A refresh reloads from the server and keeps the chosen tab.
        PlatformServer.data().getJSONArray("devices").getJSONObject(0).put("status", 0);
        activity.findViewById(R.id.refreshbutton).performClick();
        // Device 0 is now offline too, so the online tab holds 3 - 1 = 2 rows, which shows the
        // online tab stayed selected through the reload.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Bike 926", name(0));

        // Position 1 of the two online rows is device 104; picking it stores its id, name and
        // model in AppSettings and sends the device broadcast.
        list.performItemClick(null, 1, 1);
        AppSettings settings = AppSettings.getInstance(activity);
        assertEquals(104, settings.getSelectedDevice());
        assertEquals("Watch 168", settings.getSelectedDeviceName());
        assertEquals(168, settings.getSelectedDeviceModel());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is the one from the pick, so earlier broadcasts do not matter.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("com.fw.gps.device", broadcast.getAction());
        assertEquals(104, broadcast.getIntExtra("deviceId", 0));
    }

    @Test
    public void recycledRowDropsTheWorkTimeOfTheDeviceBefore() throws Exception {
        // Only the first device has a work field, so a worktime left over from device a would show
        // on device b's recycled row if the adapter did not reset it.
        JSONArray devices = new JSONArray()
                .put(new JSONObject("{id:1,name:a,status:'1-08:00',work:'08:00-18:00'}"))
                .put(new JSONObject("{id:2,name:b,status:'0-08:00'}"));
        ((Application) activity.getApplication()).setDeviceList(devices, "");
        // Clicking the all tab rebuilds the rows from the two devices just set, with no status
        // filter.
        activity.findViewById(R.id.all).performClick();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("08:00-18:00", ((TextView) row.findViewById(R.id.worktime)).getText().toString());
        // Passing the previous row as the convert view exercises recycling.
        row = list.getAdapter().getView(1, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.worktime)).getText().toString());
    }

    @Test
    public void deleteRemovesTheDeviceOfItsRow() throws Exception {
        // Taps the delete button inside row 1's own view, then confirms the alert dialog that it
        // raises.
        list.getAdapter().getView(1, null, list).findViewById(R.id.deldevicebutton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
        // The deleted device is unbound on the stub by a userID of "0", while device 0 still
        // belongs to user 1.
        assertEquals("0", PlatformServer.data().getJSONArray("devices").getJSONObject(1).getString("userID"));
        assertTrue(PlatformServer.data().getJSONArray("devices").getJSONObject(0).getInt("userID") == 1);
    }
}
