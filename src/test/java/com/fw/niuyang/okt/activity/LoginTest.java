/*
 * Exercises Login against the stub server, which reset restores before every test. The tests cover
 * the privacy consent dialog, account and device logins and the settings they store, refused
 * logins and their toasts, and remembered and automatic logins. They also cover the saved-accounts
 * drop-down and its limit of twenty, the password visibility toggle, map choice, and the forced
 * change of a default password. Most tests store consent first so that the dialog does not
 * intervene. Results are read from AppSettings, AccountHistory, toasts and the intents Login
 * starts.
 */
package com.fw.niuyang.okt.activity;

import static com.fw.niuyang.okt.activity.LoginSteps.ACCOUNT_TAB;
import static com.fw.niuyang.okt.activity.LoginSteps.DEVICE_TAB;
import static com.fw.niuyang.okt.activity.LoginSteps.dialog;
import static com.fw.niuyang.okt.activity.LoginSteps.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TabHost;

import com.fw.gps.util.DropEditText;
import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.device.AppSettings;
import model.SavedAccount;
import storage.AccountHistory;

/** JOBS 1-5: start, account and device login, remembered logins, password change. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The fresh AppSettings from reset, which is the same instance Login reads and writes.
     */
    private AppSettings settings;

    @After
    public void tearDown() {
        LoginSteps.forget();
    }

    @Before
    public void setUp() {
        settings = LoginSteps.reset();
        // ImageLoader is a process-wide singleton. It is torn down so that a test can see Login
        // initialising it again.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    @Test
    public void privacyDialogGatesTheStart() {
        // Without stored consent, Login opens the privacy dialog. Accepting it stores consent,
        // checks the agree box and initialises ImageLoader.
        Login login = LoginSteps.start();
        LoginSteps.tap(DialogInterface.BUTTON_POSITIVE);
        CheckBox agree = login.findViewById(R.id.agree_check);
        assertTrue(settings.getPrivacy());
        assertTrue(agree.isChecked());
        assertTrue(ImageLoader.getInstance().isInited());

        // Unchecking the box withdraws consent. Login then asks again, and refusing finishes
        // Login.
        agree.performClick();
        assertFalse(settings.getPrivacy());
        login.findViewById(R.id.login).performClick();
        LoginSteps.tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());

        // Consent given at an earlier start starts the services at once.
        settings.setPrivacy(true);
        ImageLoader.getInstance().destroy();
        // With consent already stored, a new start shows no dialog and still initialises
        // ImageLoader.
        LoginSteps.start();
        assertNull(dialog());
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test
    public void accountLoginOpensMainWithItsTabs() {
        settings.setPrivacy(true);
        Intent main = logIn(LoginSteps.start(), ACCOUNT_TAB, "demo", "demo2024");
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // An account login stores login type 0 and user 1. It also stores the seeded account's
        // first device: id 101, its serial, name and model 925.
        assertEquals(0, settings.getLoginType());
        assertEquals(1, settings.getUserId());
        assertEquals(101, settings.getSelectedDevice());
        assertEquals("925000000001", settings.getSn());
        assertEquals("Van 925", settings.getSelectedDeviceName());
        assertEquals(925, settings.getSelectedDeviceModel());

        // Main is built from the started intent. tab() reads the activity intent behind each tab
        // tag.
        TabHost tabs = Robolectric.buildActivity(Main.class, main).setup().get().getTabHost();
        assertEquals("tab_home", tabs.getCurrentTabTag());
        assertEquals(Home.class.getName(), tab(tabs, "tab_home").getComponent().getClassName());
        assertEquals(DeviceList.class.getName(), tab(tabs, "tab_list").getComponent().getClassName());
        assertEquals(Monitoring.class.getName(), tab(tabs, "tab_monitoring1").getComponent().getClassName());
        assertEquals(Message.class.getName(), tab(tabs, "tab_message").getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsShowTheirToasts() {
        settings.setPrivacy(true);
        Login login = LoginSteps.start();
        // A wrong password returns no intent and shows a toast that differs between the account
        // and device tabs.
        assertNull(logIn(login, ACCOUNT_TAB, "demo", "wrong"));
        assertEquals(login.getString(R.string.s_login_name_error), ShadowToast.getTextOfLatestToast());
        assertNull(logIn(login, DEVICE_TAB, "925000000001", "wrong"));
        assertEquals(login.getString(R.string.s_login_plate_error), ShadowToast.getTextOfLatestToast());

        // A name of a single space is refused like an empty one. The empty-name toast differs by
        // tab, and an empty password has its own toast. None of these opens a dialog.
        logIn(login, ACCOUNT_TAB, " ", "demo2024");
        assertEquals(login.getString(R.string.s_login_fail_1), ShadowToast.getTextOfLatestToast());
        logIn(login, DEVICE_TAB, "", "925925");
        assertEquals(login.getString(R.string.s_login_fail_1_1), ShadowToast.getTextOfLatestToast());
        logIn(login, ACCOUNT_TAB, "demo", "");
        assertEquals(login.getString(R.string.s_login_fail_2), ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    @Test
    public void deviceLoginOpensHome() {
        settings.setPrivacy(true);
        Intent home = logIn(LoginSteps.start(), DEVICE_TAB, "971000000003", "971971");
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // A device login stores login type 1 and user 0, and selects the device whose serial was
        // typed: id 101 for the 971 device with model 971.
        assertEquals(1, settings.getLoginType());
        assertEquals(103, settings.getSelectedDevice());
        assertEquals(971, settings.getSelectedDeviceModel());
        assertEquals("971000000003", settings.getSn());
        assertEquals(0, settings.getUserId());
    }

    @Test
    public void rememberedLoginLogsInAtTheNextStart() {
        settings.setPrivacy(true);
        Login login = LoginSteps.start();
        ((CheckBox) login.findViewById(R.id.remember_check)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.auto_login_check)).setChecked(true);
        logIn(login, ACCOUNT_TAB, "demo", "demo2024");

        Login next = LoginSteps.start();
        assertEquals("demo", ((EditText) next.findViewById(R.id.name_input)).getText().toString());
        TestSupport.waitUntil(() -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedAccountsDropDownPicksDeletesAndKeepsTwenty() {
        settings.setPrivacy(true);
        AccountHistory history = new AccountHistory(org.robolectric.RuntimeEnvironment.getApplication());
        // Twenty saved accounts fill the history.
        for (int i = 0; i < 20; i++) {
            SavedAccount account = new SavedAccount();
            account.name = "user" + i;
            account.password = "pass" + i;
            account.type = "1";
            history.add(account);
        }
        Login login = LoginSteps.start();
        ((CheckBox) login.findViewById(R.id.remember_check)).setChecked(true);
        logIn(login, ACCOUNT_TAB, "demo", "demo2024");
        // After the remembered login the size is still twenty: user0 was dropped, user1 is now
        // first and demo was appended at index 19.
        assertEquals(20, history.getAll().size());
        assertEquals("user1", history.getAll().get(0).name);
        assertEquals("demo", history.getAll().get(19).name);

        login = LoginSteps.start();
        DropEditText name = login.findViewById(R.id.name_input);
        name.setText("");
        // The field gets a 400-pixel width so that a touch at x 399 lands on its right edge, where
        // it opens the popup read below.
        name.layout(0, 0, 400, 60);
        name.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 399, 30, 0));
        ListPopupWindow popup = ReflectionHelpers.getField(name, "popup");
        assertTrue(popup.isShowing());
        ListAdapter rows = popup.getListView().getAdapter();
        assertEquals(20, rows.getCount());
        // Row 0 holds demo, the last history entry, so the popup lists newest first. Picking a row
        // fills the name and password and closes the popup.
        View newest = rows.getView(0, null, popup.getListView());
        newest.findViewById(R.id.name).performClick();
        assertEquals("demo", name.getText().toString());
        assertEquals("demo2024", ((EditText) login.findViewById(R.id.password_input)).getText().toString());
        assertFalse(popup.isShowing());

        // Row 19 is the oldest entry, user1. Once its deletion is confirmed, nineteen remain and
        // user2 is first.
        View oldest = rows.getView(19, null, popup.getListView());
        oldest.findViewById(R.id.delete).performClick();
        LoginSteps.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(19, history.getAll().size());
        assertEquals("user2", history.getAll().get(0).name);
    }

    @Test
    public void showPasswordAndMapChoice() {
        settings.setPrivacy(true);
        Login login = LoginSteps.start();
        EditText password = login.findViewById(R.id.password_input);
        // Each tap toggles between plain and masked password text.
        login.findViewById(R.id.show_password).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.show_password).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        Spinner maps = login.findViewById(R.id.language_spinner);
        // Idling delivers the spinner's selection callback. Positions 1 and 2 store map types 2
        // and 5.
        maps.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, settings.getMapType());
        maps.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(5, settings.getMapType());
    }

    @Test
    public void defaultPasswordMustBeChangedAndTheNewOneLogsIn() {
        settings.setPrivacy(true);
        Login login = LoginSteps.start();
        // The seeded default password yields no intent but a dialog. Accepting it opens Password
        // with change type 1.
        assertNull(logIn(login, DEVICE_TAB, "926000000002", "123456"));
        LoginSteps.tap(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Password.class.getName(), next.getComponent().getClassName());
        assertEquals(1, settings.getChangePasswordType());

        Password password = Robolectric.buildActivity(Password.class, next).setup().get();
        change(password, "123456", "secret9", "secret8");
        // A mismatch is reported at once. The wrong old password needs a server reply, so it is
        // polled. The right one finishes Password and returns to Login.
        assertEquals(password.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
        change(password, "654321", "secret9", "secret9");
        TestSupport.waitUntil(() -> password.getString(R.string.password_old_wrong).equals(ShadowToast.getTextOfLatestToast()));
        change(password, "123456", "secret9", "secret9");
        TestSupport.waitUntil(password::isFinishing);
        assertEquals(Login.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());

        login = LoginSteps.start();
        // After the change the old password is refused and the new one opens Home.
        assertNull(logIn(login, DEVICE_TAB, "926000000002", "123456"));
        assertEquals(login.getString(R.string.s_login_plate_error), ShadowToast.getTextOfLatestToast());
        Intent home = logIn(login, DEVICE_TAB, "926000000002", "secret9");
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
    }

    static Intent tab(TabHost tabs, String tag) {
        // Robolectric's TabHost shadow finds the spec by tag, and the spec's shadow exposes the
        // intent that fills that tab.
        return shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
    }

    /**
     * Fills the three fields and taps OK without waiting, so callers poll for any result that
     * depends on the server.
     */
    private static void change(Password screen, String old, String fresh, String repeat) {
        ((EditText) screen.findViewById(R.id.old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.new_password)).setText(fresh);
        ((EditText) screen.findViewById(R.id.repeat_password)).setText(repeat);
        screen.findViewById(R.id.password_ok).performClick();
    }
}
