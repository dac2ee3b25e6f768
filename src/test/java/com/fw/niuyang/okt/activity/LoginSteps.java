/*
 * Shared steps for the login tests. reset restores the stub server and a fresh AppSettings
 * singleton. start builds Login with the launcher's intent. logIn fills a tab's fields, taps login
 * and waits for one of the three outcomes: a new screen, a toast or a dialog. dialog filters out
 * wait dialogs. menu and item read Home's menu grid, so tests can find a cell by its label.
 */
package com.fw.niuyang.okt.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.device.AppSettings;
import stubserver.PlatformServer;

/** What the login tests share: fresh settings and server, starting Login as the launcher does, and logging in. */
final class LoginSteps {
    /**
     * Tab indexes passed to Login's TabHost: 0 is device login, 1 is account login.
     */
    static final int DEVICE_TAB = 0;
    static final int ACCOUNT_TAB = 1;

    private LoginSteps() {
    }

    /** The seed server state, empty settings (AppSettings keeps the first test's preferences otherwise) and the
     *  permissions Main and Home ask for, granted. */
    static AppSettings reset() {
        PlatformServer.start();
        PlatformServer.reset();
        // Clearing the private static instance makes the next getInstance build a new AppSettings
        // with nothing carried over from an earlier test.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The returned object is the one Login will read, because it is created by the first
        // getInstance after the clear.
        return AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Drops the settings these tests left, so that the next test starts from empty ones. */
    static void forget() {
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
    }

    static Login start() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the intent the package manager gives for launching the app, so Login starts exactly
        // as from the launcher. setup runs the activity through create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Login.class, launch).setup().get();
    }

    /** Types name and password on the tab and taps login; returns the screen Login opens, or null. */
    static Intent logIn(Login login, int tab, String name, String password) {
        login.getTabHost().setCurrentTab(tab); // a tap on the tab (Robolectric's TabHost has no indicator views)
        ((EditText) login.findViewById(R.id.name_input)).setText(name);
        ((EditText) login.findViewById(R.id.password_input)).setText(password);
        // The toast count is taken before the tap, so that only a new toast counts as a refused
        // login.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.login).performClick();
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null
                || ShadowToast.shownToastCount() > toasts || dialog() != null);
        // This is null when the login ended in a toast or a dialog. Callers rely on that with
        // assertNull.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Taps a button of the dialog on screen. */
    static void tap(int button) {
        dialog().getButton(button).performClick();
        // Idling runs whatever the button's handler posted to the main looper before the caller
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on screen other than a wait dialog, or null. */
    static AlertDialog dialog() {
        // The latest dialog may already be dismissed, hence isShowing. A ProgressDialog is also an
        // AlertDialog, so it is excluded explicitly.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** An account login (demo), as a user reaches Main and its home tab. */
    static Intent logInDemo() {
        // With consent stored, Login starts without its privacy dialog.
        reset().setPrivacy(true);
        Login login = start();
        Intent next = logIn(login, ACCOUNT_TAB, "demo", "demo2024");
        if (next == null) { // a toast of a screen an earlier test left open came first
            TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
            next = shadowOf(login).getNextStartedActivity();
        }
        return next;
    }

    /** The menu cells' labels and the views that open them, in grid order. */
    static List<TextView> menu(Home home) {
        // Every cell is a ViewGroup whose last child is taken as its label. Rows are read top to
        // bottom and cells left to right, so index 8 is the ninth cell.
        List<TextView> labels = new ArrayList<>();
        TableLayout table = home.findViewById(R.id.menu_table);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(c);
                labels.add((TextView) cell.getChildAt(cell.getChildCount() - 1));
            }
        }
        return labels;
    }

    static View item(Home home, int title) {
        for (TextView label : menu(home)) {
            if (label.getText().toString().equals(home.getString(title))) {
                // Returns the label view itself, and tests click it. Clicking the label is enough
                // to open the item.
                return label;
            }
        }
        // Fails the test by name when the grid has no cell with that title.
        throw new AssertionError("no menu item " + home.getString(title));
    }
}
