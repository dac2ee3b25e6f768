/*
 * Checks Main's tab switching and exit prompt, and the Home screen that an account or device login
 * leads to. Each test logs in through LoginSteps and then builds the target activity from the
 * intent Login started. The test reads status text, the alarm line and the menu grid. Started and
 * stopped activities and services are read from the Robolectric shadows. The Alert service that
 * Home starts is checked as started after login and as stopped again after logout.
 */
package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;
import com.fw.niuyang.okt.service.Alert;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.device.AppSettings;

/** JOBS 6 and 7: Main's tabs and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Clears the AppSettings singleton, so that the next test's reset or logInDemo starts from
     * empty settings.
     */
    @After
    public void tearDown() {
        LoginSteps.forget();
    }


    @Test
    public void mainSwitchesTabsJumpsHomeAndAsksBeforeExit() {
        // The intent Login started for the demo account, which Main is built from directly.
        Intent intent = LoginSteps.logInDemo();
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        main.getTabHost().setCurrentTab(1);
        assertEquals("tab_list", main.getTabHost().getCurrentTabTag());
        // Main listens for this broadcast and returns to the home tab. Idling the main looper
        // delivers it before the check.
        main.sendBroadcast(new Intent("com.fw.gps.device"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("tab_home", main.getTabHost().getCurrentTabTag());

        // Back on Main does not finish at once. It shows a confirmation dialog with exit_message.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.exit_message), shadowOf(LoginSteps.dialog()).getMessage());
    }

    @Test
    public void homeShowsStatusAlarmAndMenu() {
        Intent intent = LoginSteps.logInDemo();
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        TextView status = home.findViewById(R.id.statustext);
        // The status line is filled from a server reply. Once it reads online, the whole line is
        // compared: device name, status and time.
        TestSupport.waitUntil(() -> status.getText().toString().contains(home.getString(R.string.status_online)));
        assertEquals("Van 925 " + home.getString(R.string.status_online) + " 08:30", status.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_alarm_layout).getVisibility());
        // The alarm text keeps its leading space.
        assertEquals(" 2026-12-15 08:28:00 Overspeed", ((TextView) home.findViewById(R.id.warntext)).getText().toString());
        home.findViewById(R.id.home_alarm_layout).performClick();
        assertEquals(DeviceMessage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // By this point Home has started the Alert service. It is read here, so the
        // stopped-service check after logout refers to the same service.
        assertEquals(Alert.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());

        // The grid holds nine cells after an account login.
        assertEquals(9, LoginSteps.menu(home).size());
        LoginSteps.item(home, R.string.page_userinfo).performClick();
        assertEquals(UserInfo.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        LoginSteps.item(home, R.string.website_help).performClick();
        // The help page opens only after an asynchronous step, so the test waits for the start
        // before reading the url and title extras.
        TestSupport.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        assertEquals("http://service.example:8090/help.html", web.getStringExtra("url"));
        assertEquals(home.getString(R.string.website_help), web.getStringExtra("title"));

        // Back on Home asks alarm_confirm_exit. The negative button keeps Home open, so the logout
        // below still runs on a live screen.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.alarm_confirm_exit), shadowOf(LoginSteps.dialog()).getMessage());
        LoginSteps.tap(DialogInterface.BUTTON_NEGATIVE);

        // Auto login is switched on so that logout can be seen switching it off.
        AppSettings.getInstance(home).setAutoLogin(true);
        LoginSteps.item(home, R.string.page_logout).performClick();
        // After confirmation, logout opens Login, stops Alert, clears auto login and finishes
        // Home.
        LoginSteps.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Alert.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        assertFalse(AppSettings.getInstance(home).getAutoLogin());
        assertTrue(home.isFinishing());
    }

    @Test
    public void deviceLoginHomeHasNoUserInfo() {
        AppSettings settings = LoginSteps.reset();
        // Consent is stored in advance so that Login does not stop at its privacy dialog.
        settings.setPrivacy(true);
        Intent intent = LoginSteps.logIn(LoginSteps.start(), LoginSteps.DEVICE_TAB, "925000000001", "925925");
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        List<TextView> labels = LoginSteps.menu(home);
        // A device login still yields nine cells. None of them is the user info item, and the
        // ninth label is empty.
        assertEquals(9, labels.size());
        for (TextView label : labels) {
            assertFalse(label.getText().toString().equals(home.getString(R.string.page_userinfo)));
        }
        assertEquals("", labels.get(8).getText().toString());
    }
}
