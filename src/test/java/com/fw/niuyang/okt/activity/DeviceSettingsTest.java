/*
 * Reaches the settings screen the way a user does: a device logs in through LoginSteps, Home opens
 * and its more-settings item is followed. The tests check the per-model item list, a command round
 * trip through DeviceSettingsDialog, the polling of an unanswered command and the work schedule's
 * custom interval. They also check the SIM expiry reminder with its renew and pay replies. device
 * and waitForToast are static so the other device test classes share them.
 */
package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import app.device.DeviceSettingsDialog;

import stubserver.PlatformServer;

/** JOBS 16 and 18: the settings list and its items through DeviceSettingsDialog; the SIM reminder and pay. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    /**
     * Scans the stub's device array by id and returns the live object, so edits made through it
     * change what the server answers; an unknown id fails the test with an AssertionError instead
     * of returning null.
     */
    static JSONObject device(int id) {
        JSONArray devices = PlatformServer.data().optJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.optJSONObject(i).optInt("id") == id) {
                return devices.optJSONObject(i);
            }
        }
        throw new AssertionError("no device " + id);
    }

    static void waitForToast(String text) {
        // Only the latest toast is compared, so a toast with the same text shown earlier already
        // satisfies the wait.
        TestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs the device in and opens more-settings on Home, as a user does; waits for its settings to load. */
    private static Setting openSetting(String sn, String password) {
        LoginSteps.reset().setPrivacy(true);
        Intent intent = LoginSteps.logIn(LoginSteps.start(), LoginSteps.DEVICE_TAB, sn, password);
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        LoginSteps.item(home, R.string.page_more_setting).performClick();
        // The click starts Setting asynchronously, so the test waits for the started intent and
        // then builds Setting from it.
        TestSupport.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Setting setting = Robolectric.buildActivity(Setting.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // A dialog shows while the settings load, and its closing marks the end of loading.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return setting;
    }

    private static AlertDialog tapRow(Setting setting, int row) {
        // The list is looked up by this fixed number; tapping a row opens that item's AlertDialog,
        // which LoginSteps.dialog returns.
        ListView list = setting.findViewById(2131165588);
        list.performItemClick(null, row, row);
        return LoginSteps.dialog();
    }

    @Test
    public void settingListsTheModelsItemsAndAnItemRunsItsCommandRoundTrip() throws Exception {
        Setting setting = openSetting("925000000001", "925925");
        // This device's model lists nine items.
        assertEquals(9, ((ListView) setting.findViewById(2131165588)).getAdapter().getCount());

        // Row 4 is the remote switch; its dialog's view has a Spinner as first child, starting at
        // position 0.
        AlertDialog remote = tapRow(setting, 4);
        assertEquals(setting.getString(R.string.remote_switch), shadowOf(remote).getTitle().toString());
        Spinner spinner = (Spinner) ((ViewGroup) shadowOf(remote).getView()).getChildAt(0);
        assertEquals(0, spinner.getSelectedItemPosition());
        spinner.setSelection(1);
        remote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(setting.getString(R.string.toast_modify_success));
        // Choosing position 1 and confirming stores "1" under WTWDYCKGJ on the stub.
        assertEquals("1", device(101).getJSONObject("settings").getString("WTWDYCKGJ"));

        // the settings reload, so the item opens with the new value
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        AlertDialog again = tapRow(setting, 4);
        // Reopened after the reload, the item shows position 1, read back from the server.
        assertEquals(1, ((Spinner) ((ViewGroup) shadowOf(again).getView()).getChildAt(0)).getSelectedItemPosition());

        // A command reply that is no id, as when the server can't be reached, polls nothing and leaves the screen up.
        Field controller = Setting.class.getDeclaredField("controller");
        // controller is a private field of Setting, so reflection reaches the DeviceSettingsDialog
        // to hand it an empty reply directly.
        controller.setAccessible(true);
        ((DeviceSettingsDialog) controller.get(setting)).onResponse("SendCommandByAPP", 1, "");
    }

    @Test
    public void anUnansweredCommandIsPolledAgainLaterWithoutFreezingTheScreen() throws Exception {
        Setting setting = openSetting("925000000001", "925925");
        // An asleep device never answers, so the polls find no reply until the dialog gives up
        // with toast_modify_failed.
        device(101).put("asleep", true);
        tapRow(setting, 4).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String failed = setting.getString(R.string.toast_modify_failed);
        long longest = 0;
        long deadline = System.currentTimeMillis() + 30000;
        while (!failed.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < deadline) {
            long start = System.currentTimeMillis();
            // idleFor runs the polls queued in that span of looper time, so a poll that blocked
            // the main thread would show as a long real-time call.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the pause between polls
            longest = Math.max(longest, System.currentTimeMillis() - start);
            Thread.sleep(20);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // Each call advances 5 s of looper time, so a real duration of 5000 ms or more means the
        // main thread was held.
        assertTrue("the main thread was held for " + longest + " ms", longest < 5000);
    }

    /**
     * Fills the first child EditText of the custom-interval dialog with the minutes and confirms.
     */
    private static void enterCustom(String minutes) {
        AlertDialog custom = LoginSteps.dialog();
        ((EditText) ((ViewGroup) shadowOf(custom).getView()).getChildAt(0)).setText(minutes);
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // a dialog button's listener runs from the looper
    }

    @Test
    public void workScheduleTakesACustomIntervalOf1To720AndThePickedHours() throws Exception {
        Setting setting = openSetting("925000000001", "925925");
        AlertDialog schedule = tapRow(setting, 0);
        View view = shadowOf(schedule).getView();
        EditText start = view.findViewById(R.id.starthour);
        // The stored schedule opens with 60 minutes checked and a start hour of 08.
        assertTrue(((RadioButton) view.findViewById(R.id.min60)).isChecked());
        assertEquals("08", start.getText().toString());

        view.findViewById(R.id.customise).performClick();
        enterCustom("7200000000"); // beyond an int
        assertEquals(setting.getString(R.string.hint_inputint), ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.customise).performClick();
        // 721 is one past the 720 maximum, so it also gets hint_inputint.
        enterCustom("721");
        assertEquals(setting.getString(R.string.hint_inputint), ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.customise).performClick();
        // 30 is in range, so the customise button's label becomes bt_custom + ":30" + unit_minute.
        enterCustom("30");
        assertEquals(setting.getString(R.string.bt_custom) + ":30" + setting.getString(R.string.unit_minute),
                ((TextView) view.findViewById(R.id.customise)).getText().toString());

        start.performClick();
        LoginSteps.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // the picker, untouched at 0
        ShadowLooper.idleMainLooper();
        // Confirming the untouched picker sets the start hour to 00.
        assertEquals("00", start.getText().toString());
        schedule.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(setting.getString(R.string.toast_modify_success));
        // The saved string starts with the interval of 30, followed by the start time, now 000000.
        assertEquals("30-000000,200000", device(101).getJSONObject("settings").getString("WTWDZNDWMS"));
    }

    /**
     * Logs in device 175000000005, whose stub data carries a SIM record, and waits until Home's
     * latest dialog has the SIM expiry title.
     */
    private static Home homeOfSimDevice() {
        Intent intent = LoginSteps.logIn(LoginSteps.start(), LoginSteps.DEVICE_TAB, "175000000005", "175175");
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        TestSupport.waitUntil(() -> LoginSteps.dialog() != null
                && home.getString(R.string.sim_expiry_title).equals(shadowOf(LoginSteps.dialog()).getTitle().toString()));
        return home;
    }

    @Test
    public void simReminderOffersRenewalAndPayAnswersUnpaid() throws Exception {
        LoginSteps.reset().setPrivacy(true);
        Home home = homeOfSimDevice();
        AlertDialog reminder = LoginSteps.dialog();
        TextView text = (TextView) ((ViewGroup) shadowOf(reminder).getView()).getChildAt(0);
        // The reminder's first child shows the SIM number and expiry on two lines, and the expiry
        // is also stored in the config preferences under expirydate.
        assertEquals("SIM number: 1064800000105\nExpires on: 2027-01-10", text.getText().toString());
        assertEquals("2027-01-10", home.getSharedPreferences("config", 0).getString("expirydate", null));

        // The negative button asks for renewal; payment is not available, and the expiry on the
        // stub is left as it was.
        reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast("Payment is not available");
        assertEquals("2027-01-10", device(105).getJSONObject("sim").getString("expiry_date"));
    }

    @Test
    public void renewalIsRefusedForASimInItsTestPeriod() throws Exception {
        LoginSteps.reset().setPrivacy(true);
        // With account_status set to "10" before login, the same button gets sim_renew_refused
        // instead of the pay reply.
        device(105).getJSONObject("sim").put("account_status", "10");
        Home home = homeOfSimDevice();
        LoginSteps.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast(home.getString(R.string.sim_renew_refused));
    }
}
