/*
 * Drives screens reached from Camera, Setting and Command the way a logged-in user does, and
 * checks what ends up in PlatformServer's data through the JSON that device(101) returns. open
 * logs device 101 in through LoginSteps, starts the screen and waits until the latest dialog
 * closes. tapRow clicks a list row, checks which activity was started for a result and builds it
 * from that intent. answer feeds the child's result back into Camera, which then saves it. send
 * types a command and waits for a new toast with the expected reply.
 */
package com.fw.niuyang.okt.activity;

import static com.fw.niuyang.okt.activity.DeviceSettingsTest.device;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.device.AppSettings;
import stubserver.PlatformServer;

/** JOBS 19: Camera's phone book and reminder rows (PhoneBook, Clock) and Command; JOBS 5: Password from the settings list. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /** Logs device 101 (model 925) in as a user does, then starts the screen by intent and waits for its settings. */
    private static <T extends Activity> T open(Class<T> screen) {
        LoginSteps.reset().setPrivacy(true);
        LoginSteps.logIn(LoginSteps.start(), LoginSteps.DEVICE_TAB, "925000000001", "925925");
        T activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        // Expects the login to have shown a dialog; if getLatestDialog returned null, this would
        // throw a NullPointerException.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** Taps Camera's row and runs the screen it opens for a result. */
    private static <T extends Activity> T tapRow(Camera camera, int row, Class<T> screen) {
        ((ListView) camera.findViewById(R.id.listview)).performItemClick(null, row, row);
        // The row must start its screen for a result. The class-name check fails early when rows
        // lead to other screens.
        ShadowActivity.IntentForResult started = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // The child is built from the very intent Camera sent, so it sees Camera's extras.
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    private static void answer(Camera camera, Activity screen) {
        // Delivers the child's result code and data to Camera as onActivityResult would, matched
        // to the request by the child's starting intent.
        shadowOf(camera).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void phoneBookAndReminderRowsSendWhatTheirScreensReturn() throws Exception {
        Camera camera = open(Camera.class);
        PhoneBook book = tapRow(camera, 2, PhoneBook.class);
        ((EditText) book.findViewById(R.id.phone_book_input)).setText("Mum,13800000001");
        book.findViewById(R.id.phone_book_save).performClick();
        answer(camera, book);
        // The save is asynchronous. The value shows up under settings.dhb once Camera's request
        // reaches the server.
        TestSupport.waitUntil(() -> "Mum,13800000001".equals(device(101).optJSONObject("settings").optString("dhb")));

        Clock clock = tapRow(camera, 3, Clock.class); // the device's reminders arrive with its settings
        assertEquals("12:00", ((TextView) clock.findViewById(R.id.clock2)).getText().toString());
        clock.findViewById(R.id.toggle2).performClick();
        clock.findViewById(R.id.save_btn).performClick();
        answer(camera, clock);
        // Only clock 2 changes: its toggle turns the stored 0 flag into 1, giving "12:00-1-2".
        TestSupport.waitUntil(() -> "08:00-1-1,12:00-1-2,20:00-1-3-1111100"
                .equals(device(101).optJSONObject("settings").optString("clock")));
    }

    private static void send(Command command, String type, int reply) {
        ((EditText) command.findViewById(R.id.command_input)).setText(type);
        // The toast count is taken before sending, so only a new toast can end the wait, never an
        // earlier one with the same text.
        int toasts = ShadowToast.shownToastCount();
        command.findViewById(R.id.command_send).performClick();
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > toasts
                && command.getString(reply).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void commandSendsTheTypedCommandForTheSelectedDeviceAndShowsTheReply() throws Exception {
        Camera camera = open(Camera.class);
        camera.findViewById(R.id.command).performClick();
        Command command = Robolectric.buildActivity(Command.class, shadowOf(camera).getNextStartedActivity()).setup().get();
        send(command, "CR", R.string.toast_modify_success);
        JSONArray commands = PlatformServer.data().getJSONArray("commands");
        // The newest entry in commands must be this type, sent for the selected device 101.
        assertEquals("CR", commands.getJSONObject(commands.length() - 1).getString("commandType"));
        assertEquals(101, commands.getJSONObject(commands.length() - 1).getInt("deviceID"));

        AppSettings.getInstance(command).setSelectedDevice(106); // offline
        // The same command for device 106 must answer with the offline message instead.
        send(command, "CR", R.string.result_offline);
    }

    @Test
    public void settingsListOpensPasswordWhichChangesIt() throws Exception {
        Setting setting = open(Setting.class);
        ((ListView) setting.findViewById(2131165588)).performItemClick(null, 8, 8);
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(Password.class.getName(), next.getComponent().getClassName());

        Password password = Robolectric.buildActivity(Password.class, next).setup().get();
        ((EditText) password.findViewById(R.id.old_password)).setText("925925");
        ((EditText) password.findViewById(R.id.new_password)).setText("secret9");
        ((EditText) password.findViewById(R.id.repeat_password)).setText("secret9");
        password.findViewById(R.id.password_ok).performClick();
        // Password finishes itself once the change is accepted, so waiting for isFinishing waits
        // for the save.
        TestSupport.waitUntil(password::isFinishing);
        // The new password is stored on device 101's record.
        assertEquals("secret9", device(101).getString("password"));
    }
}
