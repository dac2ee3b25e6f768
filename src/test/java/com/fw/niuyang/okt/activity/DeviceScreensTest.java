/*
 * Starts each device screen directly, with the device set as selected in AppSettings and its model
 * sent as the MODEL intent extra. Each test checks what the screen shows from the stub server and
 * what it writes back into that device's settings. start resets LoginSteps before opening. open
 * does not, so a test can reset, edit the stub's settings and then open. device and waitForToast
 * come from DeviceSettingsTest. Waits poll because the server's replies arrive asynchronously.
 */
package com.fw.niuyang.okt.activity;

import static com.fw.niuyang.okt.activity.DeviceSettingsTest.device;
import static com.fw.niuyang.okt.activity.DeviceSettingsTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import app.device.AppSettings;

/** JOBS 19: the device screens that are started by intent. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    /**
     * Tests that preset a setting call LoginSteps.reset themselves, make the edit and then call
     * open, so the edit comes after the reset.
     */
    private static <T extends Activity> T start(Class<T> screen, int device, int model) {
        LoginSteps.reset();
        return open(screen, device, model);
    }

    private static <T extends Activity> T open(Class<T> screen, int device, int model) {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(device);
        // The device id goes through AppSettings and the model through the intent; Robolectric's
        // setup drives the activity through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("MODEL", model);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Returns the live settings object of the device in the stub data, or null if it has none, so
     * a test can both preset and read back values.
     */
    private static JSONObject settings(int device) {
        return device(device).optJSONObject("settings");
    }

    @Test
    public void trackingmodeShowsTheModeSendsAnSmsAndTheNewMode() throws Exception {
        Trackingmode screen = start(Trackingmode.class, 101, 925);
        CheckBox tenMinutes = screen.findViewById(R.id.trackingmode_cbx_10m);
        // The ten-minute box turns checked only once the device's current mode has loaded.
        TestSupport.waitUntil(tenMinutes::isChecked);
        assertTrue(((CheckBox) screen.findViewById(R.id.trackingmode_cbx_time)).isChecked());

        // The first button only leads to the nowsend toast; checking the one-hour box and pressing
        // btn_ok then finishes the screen.
        screen.findViewById(R.id.format_btn_ok).performClick();
        waitForToast(screen.getString(R.string.nowsend));
        screen.findViewById(R.id.trackingmode_cbx_1h).performClick();
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.isFinishing());
        // One hour is sent as 3600 seconds, so the stored workModel becomes "0,3600".
        TestSupport.waitUntil(() -> "0,3600".equals(settings(101).optString("workModel")));
    }

    @Test
    public void trackingMode2SendsTheModelsUploadInterval() throws Exception {
        TrackingMode2 screen = start(TrackingMode2.class, 101, 170);
        // The options are built at runtime inside the container: child 0 is the RadioGroup and
        // child 1 the EditText for a custom value, with radio ids counting from 0.
        RadioGroup options = (RadioGroup) ((LinearLayout) screen.findViewById(R.id.container)).getChildAt(0);
        TestSupport.waitUntil(() -> options.getCheckedRadioButtonId() == 0); // 600 s
        // For model 170, id 2 is thirty minutes, so the submitted uploadTime is 30 × 60 = 1800
        // seconds.
        options.check(2);
        assertEquals(screen.getString(R.string.f30min), ((TextView) options.findViewById(2)).getText().toString());
        screen.findViewById(R.id.btn_submit).performClick();
        waitForToast(screen.getString(R.string.toast_modify_success));
        assertEquals("1800", settings(101).getString("uploadTime"));
    }

    @Test
    public void trackingMode2CustomValueIsInMinutesBothWays() throws Exception {
        LoginSteps.reset();
        // 900 seconds is none of model 175's fixed options, so the screen checks the custom id 4
        // and shows 900 / 60 = 15 minutes; submitting that unchanged sends 15 × 60 = 900 back.
        settings(101).put("uploadTime", "900");
        TrackingMode2 screen = open(TrackingMode2.class, 101, 175);
        RadioGroup options = (RadioGroup) ((LinearLayout) screen.findViewById(R.id.container)).getChildAt(0);
        TestSupport.waitUntil(() -> options.getCheckedRadioButtonId() == 4);
        assertEquals("15", ((EditText) ((LinearLayout) screen.findViewById(R.id.container)).getChildAt(1)).getText().toString());
        screen.findViewById(R.id.btn_submit).performClick();
        waitForToast(screen.getString(R.string.toast_modify_success));
        assertEquals("900", settings(101).getString("uploadTime"));
    }

    @Test
    public void trackingMode2SendsNothingWithNoOptionChecked() throws Exception {
        LoginSteps.reset();
        settings(104).put("uploadTime", "600"); // none of model 168's options
        TrackingMode2 screen = open(TrackingMode2.class, 104, 168);
        // With no option checked, submit only shows the Upload_input_empty toast.
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals(screen.getString(R.string.Upload_input_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackingMode2RefusesCustomValuesTooLargeForAnInt() {
        TrackingMode2 seconds = start(TrackingMode2.class, 101, 170);
        LinearLayout container = seconds.findViewById(R.id.container);
        RadioGroup options = (RadioGroup) container.getChildAt(0);
        TestSupport.waitUntil(() -> options.getCheckedRadioButtonId() == 0);
        // For model 170, id 3 is checked before the custom value is typed; the eleven-digit text
        // overflows an int and gets the same empty-input toast.
        options.check(3);
        ((EditText) container.getChildAt(1)).setText("99999999999");
        seconds.findViewById(R.id.btn_submit).performClick();
        assertEquals(seconds.getString(R.string.Upload_input_empty), ShadowToast.getTextOfLatestToast());

        TrackingMode2 minutes = open(TrackingMode2.class, 101, 175);
        LinearLayout container2 = minutes.findViewById(R.id.container);
        RadioGroup options2 = (RadioGroup) container2.getChildAt(0);
        TestSupport.waitUntil(() -> options2.getCheckedRadioButtonId() == 2); // 600 s
        // For model 175 the custom id is 4 and its value is in minutes, so the same overflow shows
        // upload_custom_minutes instead.
        options2.check(4);
        ((EditText) container2.getChildAt(1)).setText("99999999999");
        minutes.findViewById(R.id.btn_submit).performClick();
        assertEquals(minutes.getString(R.string.upload_custom_minutes), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackingmodeRefusesCustomMinutesTooLargeForAnInt() {
        Trackingmode screen = start(Trackingmode.class, 101, 925);
        TestSupport.waitUntil(((CheckBox) screen.findViewById(R.id.trackingmode_cbx_10m))::isChecked);
        screen.findViewById(R.id.trackingmode_cbx_custom_time).performClick();
        ((EditText) screen.findViewById(R.id.etx_minute)).setText("99999999999");
        // Counting toasts proves each refused value adds exactly one toast, not only that the
        // latest text matches.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.set_alarm_r_note), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.trackingmode_cbx_sms).performClick();
        // Choosing SMS mode raises a confirmation dialog, which must be accepted before the SMS
        // custom field is used.
        LoginSteps.tap(DialogInterface.BUTTON_POSITIVE);
        screen.findViewById(R.id.trackingmode_cbx_custom_sms).performClick();
        ((EditText) screen.findViewById(R.id.etx_minute_sms)).setText("99999999999");
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.set_alarm_r_note), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stepShowsTheCountAndSwitchesThePedometer() throws Exception {
        Step screen = start(Step.class, 104, 168);
        TextView count = screen.findViewById(R.id.step_count);
        CheckBox pedometer = screen.findViewById(R.id.pedo_box);
        // Waits until the count text is filled and the pedometer box is checked, since both come
        // from the server.
        TestSupport.waitUntil(() -> count.length() > 0 && pedometer.isChecked());
        assertEquals("6210\u6b69", count.getText().toString());

        pedometer.performClick();
        waitForToast(screen.getString(R.string.toast_modify_success));
        // Unchecking the box stores pedo as "0" on the stub, and the box then stays unchecked.
        assertEquals("0", settings(104).getString("pedo"));
        assertFalse(pedometer.isChecked());
    }

    @Test
    public void stepGivesUpAfterThreeUnansweredPolls() throws Exception {
        Step screen = start(Step.class, 104, 168);
        CheckBox pedometer = screen.findViewById(R.id.pedo_box);
        TestSupport.waitUntil(pedometer::isChecked);
        // A device marked asleep leaves the command unanswered, so the screen's polls get nothing.
        device(104).put("asleep", true);
        pedometer.performClick();
        String failed = screen.getString(R.string.toast_modify_failed);
        // The three polls are 5 s apart on the main looper's clock; the screen doesn't sleep through them.
        long deadline = System.currentTimeMillis() + 4500;
        // Each pass advances the looper's clock by one second and sleeps briefly so background
        // replies can arrive; the 4.5 s real-time bound ends the loop if the toast never comes.
        while (!failed.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // After the failure the box is back to checked, as it was before the click.
        assertTrue(pedometer.isChecked());

        // A command reply that is no id, as when the server can't be reached, polls nothing and leaves the screen up.
        screen.onResponse("SendCommandByAPP", 1, "");
    }

    @Test
    public void stepNewShowsADaysStepsAndOpensItsSettings() {
        StepNew screen = start(StepNew.class, 104, 168);
        TextView steps = screen.findViewById(R.id.step_steps);
        TestSupport.waitUntil(() -> steps.length() > 0);
        // Today's figures for device 104 are 6210 steps, a distance of 4.35 and 270 in step_ka.
        assertEquals("6210", steps.getText().toString());
        assertEquals("4.35", ((TextView) screen.findViewById(R.id.step_distance)).getText().toString());
        assertEquals("270", ((TextView) screen.findViewById(R.id.step_ka)).getText().toString());

        // Yesterday comes from the local clock, so the picked date and the expected label follow
        // the day the test runs.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        screen.findViewById(R.id.step_date_select).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Picking yesterday loads that day's total of 8432, and the date label shows the date as
        // yyyy/MM/dd.
        TestSupport.waitUntil(() -> steps.getText().toString().equals("8432"));
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(yesterday.getTime()),
                ((TextView) screen.findViewById(R.id.step_date)).getText().toString());

        screen.findViewById(R.id.step_setting).performClick();
        assertEquals(StepNewSetting.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the time picker of one walk-time field, sets the hour and minute and confirms, leaving
     * the walk-times dialog showing.
     */
    private static void pickTime(Dialog walkTimes, int button, int hour, int minute) {
        walkTimes.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void stepNewSettingSendsWalkTimesAndSavesTheWeight() throws Exception {
        StepNewSetting screen = start(StepNewSetting.class, 104, 168);
        EditText weight = screen.findViewById(R.id.step_weight_edit);
        TestSupport.waitUntil(() -> weight.length() > 0);
        assertEquals("60", weight.getText().toString());
        assertEquals("70", ((EditText) screen.findViewById(R.id.step_layout_edit)).getText().toString());
        // The row shows the first walk slot; the dialog opened from it holds the slots' start and
        // end fields.
        assertEquals("07:00-08:00", ((TextView) screen.findViewById(R.id.walk_time_text)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.step_pedo_box)).isChecked());

        screen.findViewById(R.id.walk_time_row).performClick();
        Dialog walkTimes = ShadowDialog.getLatestDialog();
        assertEquals("12:00", ((TextView) walkTimes.findViewById(R.id.walk_start2)).getText().toString());
        pickTime(walkTimes, R.id.walk_start2, 14, 0); // after its end, 13:00
        // A start of 14:00 after the 13:00 end is refused with the walk_time_order toast.
        walkTimes.findViewById(R.id.walk_time_save_button).performClick();
        assertEquals(screen.getString(R.string.walk_time_order), ShadowToast.getTextOfLatestToast());
        // 12:30 is before the 13:00 end, so saving sends all three slots joined by commas as
        // jbqTime.
        pickTime(walkTimes, R.id.walk_start2, 12, 30);
        walkTimes.findViewById(R.id.walk_time_save_button).performClick();
        waitForToast(screen.getString(R.string.command_sent));
        assertEquals("07:00-08:00,12:30-13:00,18:00-19:00", settings(104).getString("jbqTime"));

        // The weight is saved when back is pressed, not while it is typed; the screen finishes and
        // tizhong becomes "65".
        weight.setText("65");
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
        TestSupport.waitUntil(() -> "65".equals(settings(104).optString("tizhong")));
    }
}
