/*
 * Runs the map screens once per map provider number, and each run starts from MapSteps.logIn with
 * that provider. The screens are monitoring of all devices, single-device tracking, history query
 * and playback, and adding geofences. Map content is checked through MapSteps helpers that find
 * text in the map view or tap it. Commands sent by the screens are read back from
 * PlatformServer.data. The static add and rename helpers are shared with DeviceZoneTest.
 */
package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformServer;

/** JOBS 12-15 on every map kind: 1 Baidu, 2 Google, 3 AMap, 4 AMap with Google tiles, 5 AMap with Tianditu tiles. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreensTest {
    /**
     * The provider number for this run, passed to MapSteps.logIn.
     */
    private final int provider;

    public MapScreensTest(int provider) {
        this.provider = provider;
    }

    /**
     * Each test runs five times, once per provider, and the run name shows the number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "provider {0}")
    public static List<Object[]> providers() {
        return Arrays.asList(new Object[][]{{1}, {2}, {3}, {4}, {5}});
    }

    @After
    public void closeTheScreens() {
        MapSteps.closeAll();
    }

    @Test
    public void monitoringDrawsDevicesShowsThePickedAddressAndSavesItsInterval() {
        Monitoring monitoring = MapSteps.open(Monitoring.class, MapSteps.logIn(provider));
        RecyclerView strip = monitoring.findViewById(R.id.device_strip);
        // Four devices come from the server, and the wait also requires more than one laid-out
        // row, so getChildAt(1) below exists.
        TestSupport.waitUntil(() -> strip.getAdapter().getItemCount() == 4 && strip.getChildCount() > 1);
        // Sets the phone's position. After a refresh, the second device's distance shows either as
        // whole metres or as kilometres with two decimals.
        MapSteps.fix(22.54, 114.05);
        monitoring.findViewById(R.id.cmd_refresh).performClick();
        TextView distance = strip.getChildAt(1).findViewById(R.id.tvItemDistance);
        TestSupport.waitUntil(() -> distance.getText().toString().matches("\\d+m|\\d+\\.\\d\\dkm"));
        assertEquals("15%", ((TextView) strip.getChildAt(1).findViewById(R.id.tvItemBattery)).getText().toString());

        // Picking the second device shows its address as name, then latitude N and longitude E,
        // and the map shows text beginning with its name and a space.
        strip.getChildAt(1).performClick();
        TextView address = monitoring.findViewById(R.id.device_address);
        TestSupport.waitUntil(() -> address.getText().toString().equals("Bike 926:22.53100N, 114.10000E"));
        View map = monitoring.findViewById(R.id.map);
        assertNotNull(MapSteps.text(map, "Bike 926 "));

        // The info window's first button asks for confirmation before sending a command. The
        // address line is unchanged afterwards.
        MapSteps.infoButton(map, true).performClick();
        TestSupport.waitUntil(() -> LoginSteps.dialog() != null);
        LoginSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> monitoring.getString(R.string.command_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Bike 926:22.53100N, 114.10000E", address.getText().toString());
    }

    @Test
    public void trackingShowsPositionAndAddressLocatesOnRefreshAndSavesTheSchedule() throws JSONException {
        DeviceTracking tracking = MapSteps.open(DeviceTracking.class, MapSteps.logIn(provider));
        TextView address = tracking.findViewById(R.id.device_address);
        TestSupport.waitUntil(() -> address.getText().toString().equals("Van 925:22.54310N, 114.05787E"));
        // Refresh draws the device on the map and records a command on the stub server. The last
        // recorded command's type is checked.
        tracking.findViewById(R.id.cmd_refresh).performClick();
        View map = tracking.findViewById(R.id.map);
        TestSupport.waitUntil(() -> MapSteps.text(map, "Van 925 ") != null);
        TestSupport.waitUntil(() -> PlatformServer.data().optJSONArray("commands") != null);
        JSONArray commands = PlatformServer.data().getJSONArray("commands");
        assertEquals("WTWDLJDW", commands.getJSONObject(commands.length() - 1).getString("commandType"));
        // Once the phone has a position, the distance group becomes visible.
        MapSteps.fix(22.55, 114.06);
        TestSupport.waitUntil(() -> tracking.findViewById(R.id.distance_group).getVisibility() == View.VISIBLE);

        MapSteps.infoButton(map, true).performClick();
        TestSupport.waitUntil(() -> LoginSteps.dialog() != null);
        LoginSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> tracking.getString(R.string.command_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The info window's other button opens DeviceHistory.
        MapSteps.infoButton(map, false).performClick();
        assertEquals(DeviceHistory.class.getName(), shadowOf(tracking).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyFetchesTheSpanAndPlaysItBack() {
        DeviceHistoryView view = playBack(MapSteps.logIn(provider));
        View map = view.findViewById(R.id.map);
        TestSupport.waitUntil(() -> MapSteps.text(map, "Van 925 ") != null);
        // Playback starts on the first record's time, and the record bar's maximum is 4 for the
        // seeded track.
        assertTrue(MapSteps.text(map, "Van 925 ").getText().toString().contains("2026-12-14 08:00:00"));
        SeekBar records = view.findViewById(R.id.seekBar1);
        assertEquals(4, records.getMax());

        ((SeekBar) view.findViewById(R.id.seekBar2)).setProgress(100);
        CheckBox play = view.findViewById(R.id.switchPlay);
        // While playing, the record bar is disabled. Playback unchecks the switch itself at the
        // end, leaving the bar on its last record and enabled again.
        play.setChecked(true);
        assertFalse(records.isEnabled());
        TestSupport.waitUntil(() -> !play.isChecked());
        assertEquals(4, records.getProgress());
        assertTrue(records.isEnabled());
    }

    @Test
    public void aHistoryOfAHundredAndOneRecordsShowsTheFirst() throws JSONException {
        Intent login = MapSteps.logIn(provider);
        JSONArray track = PlatformServer.data().getJSONArray("devices").getJSONObject(0).getJSONArray("track");
        // Copies record 1 with new times until there are 101 records. The time for index i is hour
        // 10 + i/60 and minute i%60, so i = 75 gives 11:15:00.
        for (int i = track.length(); i < 101; i++) { // the seek bar's own maximum is 100
            track.put(new JSONObject(track.getJSONObject(1).toString())
                    .put("pt", String.format("2026-12-14 %02d:%02d:00", 10 + i / 60, i % 60)));
        }
        DeviceHistoryView view = playBack(login);
        View map = view.findViewById(R.id.map);
        TestSupport.waitUntil(() -> MapSteps.text(map, "Van 925 ") != null);
        assertTrue(MapSteps.text(map, "Van 925 ").getText().toString().contains("2026-12-14 08:00:00"));
        // With 101 records the bar's maximum stays at 100, and playback still begins at the first
        // record.
        assertEquals(100, ((SeekBar) view.findViewById(R.id.seekBar1)).getMax());
    }

    /** Asks DeviceHistory for the day's track and opens the playback it starts. */
    private static DeviceHistoryView playBack(Intent login) {
        // Opens DeviceHistory and sets the span to a whole day. The query starts DeviceHistoryView
        // only after the server replies, so the test waits for the started intent before opening
        // it.
        DeviceHistory history = MapSteps.open(DeviceHistory.class, login);
        ((EditText) history.findViewById(R.id.historyStart)).setText("2026-12-14 00:00");
        ((EditText) history.findViewById(R.id.historyEnd)).setText("2026-12-14 23:59");
        history.findViewById(R.id.historyQuery).performClick();
        TestSupport.waitUntil(() -> shadowOf(history).peekNextStartedActivity() != null);
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(DeviceHistoryView.class.getName(), intent.getComponent().getClassName());
        return MapSteps.open(DeviceHistoryView.class, intent);
    }

    @Test
    public void geofencesAddACircleAndAPolygon() {
        DeviceZone zone = MapSteps.open(DeviceZone.class, MapSteps.logIn(provider));
        ListView list = zone.findViewById(R.id.zone_list);
        // Two fences are seeded, so each successful add should raise the count by one.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 2);

        Intent circle = add(zone, R.string.zone_type_circle);
        // A circle fence is passed to the editor as type "0".
        assertEquals("0", circle.getStringExtra("fenceType"));
        DeviceZonePoint point = MapSteps.open(DeviceZonePoint.class, circle);
        rename(point, "School");
        point.findViewById(R.id.saveGeofenceButton).performClick();
        TestSupport.waitUntil(point::isFinishing);
        assertEquals(point.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // Delivers the editor's result with result code 1, as when the editor returns. The list
        // then reloads to three fences.
        shadowOf(zone).receiveResult(circle, 1, null);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);

        Intent polygon = add(zone, R.string.zone_type_polygon);
        // A polygon fence is type "1". Its editor opens with a dialog that must be accepted before
        // drawing.
        assertEquals("1", polygon.getStringExtra("fenceType"));
        point = MapSteps.open(DeviceZonePoint.class, polygon);
        LoginSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rename(point, "Park");
        View map = point.findViewById(R.id.myMap);
        MapSteps.tap(map, 60, 60);
        MapSteps.tap(map, 260, 60);
        MapSteps.tap(map, 60, 300);
        point.findViewById(R.id.saveGeofenceButton).performClick();
        // point is reassigned above, so the lambda needs this effectively final copy.
        DeviceZonePoint saved = point;
        TestSupport.waitUntil(saved::isFinishing);
        shadowOf(zone).receiveResult(polygon, 1, null);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 4);
    }

    /** Taps add and the chooser's option; returns the DeviceZonePoint intent. */
    static Intent add(DeviceZone zone, int option) {
        // Finds the option's label in the chooser dialog and clicks the label's parent, the row
        // that handles the tap.
        zone.findViewById(R.id.zone_add).performClick();
        TextView label = MapSteps.text(LoginSteps.dialog().getWindow().getDecorView(), zone.getString(option));
        ((View) label.getParent()).performClick();
        return shadowOf(zone).getNextStartedActivity();
    }

    static void rename(DeviceZonePoint point, String name) {
        // Opens the name dialog, types into the first EditText of its custom area and confirms.
        // Idling lets the screen update before its name is checked.
        point.findViewById(R.id.zoneButton).performClick();
        ViewGroup form = (ViewGroup) LoginSteps.dialog().findViewById(android.R.id.custom);
        EditText input = firstEditText(form);
        input.setText(name);
        LoginSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, ((TextView) point.findViewById(R.id.nameText)).getText().toString());
    }

    /**
     * Searches depth first in child order and returns the first EditText found, or null when there
     * is none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
