/*
 * Logs in the demo account, opens the user info screen and checks the profile fields loaded from
 * the stub server. It then edits the address through the dialog and checks that the server stored
 * it, that the contact field stayed the same, and that the screen shows the new value. tearDown
 * forgets the login so the next test starts logged out.
 */
package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.PlatformServer;

/** JOBS 9: the account's user info, viewed and edited. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
    @After
    public void tearDown() {
        LoginSteps.forget();
    }

    private static String text(UserInfo screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAndSavesTheProfile() throws Exception {
        LoginSteps.logInDemo();
        UserInfo screen = Robolectric.buildActivity(UserInfo.class).setup().get();
        // A non-empty name is the signal that the profile has loaded.
        TestSupport.waitUntil(() -> text(screen, R.id.userInfo_name).length() > 0);
        assertEquals("Demo Fleet", text(screen, R.id.userInfo_name));
        assertEquals("demo", text(screen, R.id.userInfo_admin));
        assertEquals("Li Wei", text(screen, R.id.userInfo_mobile));
        assertEquals("13800000001", text(screen, R.id.userInfo_phone));
        assertEquals("demo@example.com", text(screen, R.id.userInfo_email));
        assertEquals("1 Harbour Road", text(screen, R.id.userInfo_address));

        // This row opens the dialog for editing the address.
        screen.findViewById(R.id.relativeLayout4).performClick();
        // The dialog's custom view; its first child is the text field.
        LinearLayout form = (LinearLayout) shadowOf(LoginSteps.dialog()).getView();
        ((EditText) form.getChildAt(0)).setText("9 Hill Street");
        LoginSteps.tap(DialogInterface.BUTTON_POSITIVE);
        // opt calls read missing keys as empty rather than throwing while the wait repeats.
        TestSupport.waitUntil(() -> "9 Hill Street".equals(PlatformServer.data().optJSONArray("accounts")
                .optJSONObject(0).optString("address")));
        // Only the address changed; the contact field keeps its earlier value.
        assertEquals("Li Wei", PlatformServer.data().getJSONArray("accounts").getJSONObject(0).getString("contact"));
        assertEquals("9 Hill Street", text(screen, R.id.userInfo_address));
    }
}
