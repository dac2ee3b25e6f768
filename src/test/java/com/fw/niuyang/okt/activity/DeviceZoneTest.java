/*
 * Drives the geofence list and its editor against the stub server: MapSteps.logIn prepares a
 * logged-in intent, MapSteps.open builds DeviceZone, and the tests wait for its two seeded fences
 * to load. The edit and add buttons only start DeviceZonePoint. Each test therefore takes the
 * started intent from the Robolectric shadow and opens the editor from it. Results show up as
 * toasts, dialogs and list rows. Because they arrive asynchronously, the tests poll for them with
 * TestSupport.waitUntil.
 */
package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** JOB 15's rules: a fence opens for editing with its values, deletes, and a nameless or too small one is refused. */
@RunWith(RobolectricTestRunner.class)
public class DeviceZoneTest {
    /**
     * Runs after every test so that screens opened here cannot raise a toast or dialog during the
     * next test.
     */
    @After
    public void closeTheScreens() {
        MapSteps.closeAll();
    }


    @Test
    public void editOpensTheFenceOrRedrawsThePolygonAndDeleteRemovesIt() {
        DeviceZone zone = MapSteps.open(DeviceZone.class, MapSteps.logIn(2));
        ListView list = zone.findViewById(R.id.zone_list);
        // The rows come from a server reply, so reading getChildAt before both fences are laid out
        // would find nothing.
        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.zone_name)).getText().toString());
        assertEquals("500.0m", ((TextView) list.getChildAt(0).findViewById(R.id.zone_radius)).getText().toString());

        list.getChildAt(0).findViewById(R.id.zone_edit).performClick();
        // The edit button starts DeviceZonePoint rather than showing it, so the test opens the
        // editor itself from the intent the list started.
        Intent edit = shadowOf(zone).getNextStartedActivity();
        DeviceZonePoint point = MapSteps.open(DeviceZonePoint.class, edit);
        assertEquals(point.getString(R.string.editzone), ((TextView) point.findViewById(R.id.titleText)).getText().toString());
        assertEquals("Home", ((TextView) point.findViewById(R.id.nameText)).getText().toString());
        // The row shows a radius of 500.0m and the editor shows the same fence as progress 4 on
        // its radius bar.
        assertEquals(4, ((SeekBar) point.findViewById(R.id.radiusBar)).getProgress());
        point.findViewById(R.id.saveGeofenceButton).performClick();
        // The editor finishes only after the save reaches the server, which is why the test polls
        // instead of asserting at once.
        TestSupport.waitUntil(point::isFinishing);

        // The second seeded fence is a polygon, so its editor offers the clear button that a
        // circle's editor lacks.
        list.getChildAt(1).findViewById(R.id.zone_edit).performClick();
        DeviceZonePoint polygon = MapSteps.open(DeviceZonePoint.class, shadowOf(zone).getNextStartedActivity());
        assertEquals("Office park", ((TextView) polygon.findViewById(R.id.nameText)).getText().toString());
        assertEquals(View.VISIBLE, polygon.findViewById(R.id.clearPolygonButton).getVisibility());
        polygon.findViewById(R.id.clearPolygonButton).performClick();
        // Clearing asks for confirmation first. The three taps that follow place new vertices at
        // pixel positions on the map, which is one more than the two that the refusal test shows
        // are rejected.
        LoginSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View map = polygon.findViewById(R.id.myMap);
        MapSteps.tap(map, 60, 60);
        MapSteps.tap(map, 260, 60);
        MapSteps.tap(map, 60, 300);
        polygon.findViewById(R.id.saveGeofenceButton).performClick();
        TestSupport.waitUntil(polygon::isFinishing);

        // Delete also asks first. Once it is confirmed, the success toast and the shrinking list
        // both depend on the server reply, so both are polled.
        list.getChildAt(1).findViewById(R.id.zone_delete).performClick();
        LoginSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> zone.getString(R.string.delete_zone_success).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil(() -> list.getChildCount() == 1);
    }

    @Test
    public void aFenceWithoutNameOrWithTooFewPointsIsRefused() {
        DeviceZone zone = MapSteps.open(DeviceZone.class, MapSteps.logIn(2));
        DeviceZonePoint circle = MapSteps.open(DeviceZonePoint.class, MapScreensTest.add(zone, R.string.zone_type_circle));
        // A new circle saved without a name is refused with a toast, and the editor stays open.
        circle.findViewById(R.id.saveGeofenceButton).performClick();
        assertEquals(circle.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(circle.isFinishing());

        DeviceZonePoint polygon = MapSteps.open(DeviceZonePoint.class, MapScreensTest.add(zone, R.string.zone_type_polygon));
        // A new polygon editor opens with a dialog, which must be accepted before the name can be
        // set or the map tapped.
        LoginSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapScreensTest.rename(polygon, "Park");
        View map = polygon.findViewById(R.id.myMap);
        // Only two vertices are placed here, so the save is refused with points_error and the
        // screen stays open.
        MapSteps.tap(map, 60, 60);
        MapSteps.tap(map, 260, 60);
        polygon.findViewById(R.id.saveGeofenceButton).performClick();
        assertEquals(polygon.getString(R.string.points_error), ShadowToast.getTextOfLatestToast());
        assertFalse(polygon.isFinishing());
    }
}
