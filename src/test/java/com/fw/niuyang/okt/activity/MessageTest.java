/*
 * Tests the account's message list and one device's message list against the stub PlatformServer.
 * Covered are paging by scroll, deleting ticked rows in edit mode, long-press deletion and
 * clearing everything. Each step is checked both on the list adapter and in the server's "alarms"
 * data. Every test starts from freshly reset server data, with user 1, login type 0 and device 101
 * stored in AppSettings before any screen is built. The tests run on the same seed, so counts
 * carry over within a test, as in the 19 rows of the recycling test.
 */
package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.device.AppSettings;
import stubserver.PlatformServer;

/** JOBS 10: the account's message tab (Message) and one device's messages (DeviceMessage). */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    @Before
    public void setUp() {
        PlatformServer.start();
        // Reset after start, so deletions made by an earlier test never reach this one.
        PlatformServer.reset();
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setUserId(1);
        settings.setLoginType(0);
        settings.setSelectedDevice(101);
    }

    /** Scrolls the list to its end and lets it settle, as a user's fling does. */
    private static void scrollToEnd(ListView list) {
        // ListView offers no getter for its scroll listener, so the private AbsListView field is
        // read and called directly instead of scrolling a laid-out list.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int count = list.getAdapter().getCount();
        // With 30 rows this reports the first visible row as 25 and shows 5 of them, so the last
        // row is on screen. The idle state that follows is when the next page is asked for.
        listener.onScroll(list, count - 5, 5, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Linear scan of the server's alarms. It returns true as soon as any alarm has the id.
     */
    private static boolean hasAlarm(int id) {
        JSONArray alarms = PlatformServer.data().optJSONArray("alarms");
        for (int i = 0; i < alarms.length(); i++) {
            if (alarms.optJSONObject(i).optInt("id") == id) {
                return true;
            }
        }
        return false;
    }

    private static String text(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate and bind a fresh row, so the read does not
        // depend on which rows are on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void accountMessagesPageDeleteAndClear() throws Exception {
        Message activity = Robolectric.buildActivity(Message.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 30);
        assertEquals("Van 925", text(list, 0, R.id.tv_name));
        assertEquals("Overspeed", text(list, 0, R.id.tv_message));
        assertEquals("2026-12-15 08:28:00", text(list, 0, R.id.tv_time));
        scrollToEnd(list);
        // The second page brings the adapter to 35 rows.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 35);

        // Edit mode: tick the first two and delete them; the list reloads from page 1.
        activity.findViewById(R.id.button_edit).performClick();
        for (int i = 0; i < 2; i++) {
            // Each tick goes through a freshly built row, so the adapter must keep the selection
            // outside the row view for the delete to see it.
            CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.checkbox);
            assertEquals(View.VISIBLE, box.getVisibility());
            box.performClick();
        }
        activity.findViewById(R.id.button_delete).performClick();
        // After the delete the list reloads from page one, which again fills 30 rows, so the count
        // alone cannot tell before from after. The hasAlarm check is what proves the delete
        // reached the server.
        TestSupport.waitUntil(() -> !hasAlarm(1) && list.getAdapter().getCount() == 30);
        assertFalse(hasAlarm(2));
        assertEquals("Left geofence Home", text(list, 0, R.id.tv_message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_clear).getVisibility());

        // Long-press deletes one.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count drops by one, to 29, without a reload back up to 30.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 29);
        // Alarm 3 became the first row once alarms 1 and 2 were gone.
        assertFalse(hasAlarm(3));

        // Clear all empties the account's messages.
        activity.findViewById(R.id.button_clear).performClick();
        AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The no_messages toast is the signal that the clear has finished.
        TestSupport.waitUntil(() -> activity.getString(R.string.no_messages).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());
        // One alarm stays in the server data after the account's clear.
        assertEquals(1, PlatformServer.data().getJSONArray("alarms").length());
    }

    @Test
    public void aRecycledRowKeepsEachMessagesTick() {
        Message account = Robolectric.buildActivity(Message.class).setup().get();
        ListView list = account.findViewById(R.id.list);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 30);
        account.findViewById(R.id.button_edit).performClick();
        assertTrue(tickAndRecycle(list, R.id.checkbox));
        account.findViewById(R.id.button_delete).performClick();
        // Only alarm 1 was ticked. Rebinding its recycled view to row 1 must not have ticked alarm
        // 2.
        TestSupport.waitUntil(() -> !hasAlarm(1));
        assertTrue(hasAlarm(2));

        DeviceMessage device = Robolectric.buildActivity(DeviceMessage.class).setup().get();
        ListView warns = device.findViewById(R.id.list_warns);
        // 19 rows, not the 20 of a fresh start: alarm 1, deleted above from the account list, is
        // also one of device 101's messages.
        TestSupport.waitUntil(() -> warns.getAdapter().getCount() == 19);
        device.findViewById(R.id.button_edit).performClick();
        assertTrue(tickAndRecycle(warns, R.id.check_selected));
    }

    /** Ticks the first row, then shows the second, unticked, in the same row view, as scrolling does; returns the
     *  first row's tick, as its view shows it again. */
    private static boolean tickAndRecycle(ListView list, int box) {
        // The row view built for position 0 is then passed as convertView for position 1,
        // rebinding it. A fresh view for position 0 then reads the tick back, which fails if the
        // tick lived only in the view.
        View row = list.getAdapter().getView(0, null, list);
        ((CheckBox) row.findViewById(box)).performClick();
        list.getAdapter().getView(1, row, list);
        return ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(box)).isChecked();
    }

    @Test
    public void deviceMessagesDeleteAndClear() throws Exception {
        DeviceMessage activity = Robolectric.buildActivity(DeviceMessage.class).setup().get();
        ListView list = activity.findViewById(R.id.list_warns);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 20);
        assertEquals("Overspeed", text(list, 0, R.id.text_message_content));

        activity.findViewById(R.id.button_edit).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_done_buttons).getVisibility());
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.check_selected)).performClick();
        activity.findViewById(R.id.button_delete).performClick();
        TestSupport.waitUntil(() -> !hasAlarm(3) && list.getAdapter().getCount() == 19);
        // The delete button is hidden again once the ticked message is deleted.
        assertEquals(View.GONE, activity.findViewById(R.id.button_delete).getVisibility());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 18);
        // Row 0 held alarm 1.
        assertFalse(hasAlarm(1));

        activity.findViewById(R.id.button_clear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> activity.getString(R.string.no_messages).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());
        // Worked count: the server held 36 alarms, and all 20 of this device's were removed (one
        // ticked, one long-pressed, 18 by clear), which leaves 16.
        assertEquals(36 - 20, PlatformServer.data().getJSONArray("alarms").length());
    }
}
