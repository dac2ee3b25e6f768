/*
 * Tests the Web screen. With map type 12, the monitoring tab loads its web map page, and the URL
 * carries the user id, time zone and language. With map type 11, Home's position item starts Web
 * with the track page for the selected device, and the back image closes it. A second test checks
 * that the page's geolocation prompt is granted only for the page's own origin. tearDown forgets
 * the login between tests.
 */
package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.niuyang.okt.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppSettings;

/** JOBS 21: web pages, and the web map pages of map types 11 and 12. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    @After
    public void tearDown() {
        LoginSteps.forget();
    }


    @Test
    public void showsTheGivenPageAndTheWebMapPages() {
        Intent intent = LoginSteps.logInDemo();
        // Set after login but before Main builds its tabs, so the monitoring tab points at the web
        // map page.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setMapType(12);
        TabHost tabs = Robolectric.buildActivity(Main.class, intent).setup().get().getTabHost();
        // The tab's own intent starts the Web screen the way the tab host would.
        Web monitor = Robolectric.buildActivity(Web.class, LoginTest.tab(tabs, "tab_monitoring1")).setup().get();
        // uid=1 comes from the demo account and t=zh-Cn from the language setting.
        assertEquals("http://monitor.example/webapp/monitor-tdt.html?uid=1&tz=China Standard Time&t=zh-Cn&key=YOUR_MONITOR_KEY",
                shadowOf((WebView) monitor.findViewById(R.id.mapView)).getLastLoadedUrl());
        assertEquals(monitor.getString(R.string.monitoring), ((TextView) monitor.findViewById(R.id.titleId)).getText().toString());

        // Switched to 11 before Home is built, so the position item opens the web track page.
        AppSettings.getInstance(monitor).setMapType(11);
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        LoginSteps.item(home, R.string.page_position).performClick();
        Intent track = shadowOf(home).getNextStartedActivity();
        assertEquals(Web.class.getName(), track.getComponent().getClassName());
        // did=101 is the device selected after login.
        assertEquals("http://track.example/webapp/track.html?did=101&tz=China Standard Time&t=zh-Cn&key=YOUR_API_KEY",
                track.getStringExtra("url"));
        Web page = Robolectric.buildActivity(Web.class, track).setup().get();
        assertEquals(home.getString(R.string.page_position), ((TextView) page.findViewById(R.id.titleId)).getText().toString());
        // The left image is the back control; it finishes the screen.
        page.findViewById(R.id.leftImageId).performClick();
        assertEquals(true, page.isFinishing());
    }

    @Test
    public void givesLocationToItsOwnPageOnly() {
        Intent intent = LoginSteps.logInDemo();
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setMapType(11);
        TabHost tabs = Robolectric.buildActivity(Main.class, intent).setup().get().getTabHost();
        Web monitor = Robolectric.buildActivity(Web.class, LoginTest.tab(tabs, "tab_monitoring1")).setup().get();
        WebChromeClient client = shadowOf((WebView) monitor.findViewById(R.id.mapView)).getWebChromeClient();
        Map<String, Boolean> granted = new HashMap<>();
        // Records each origin's answer so both prompts can be checked.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> granted.put(origin, allow);
        client.onGeolocationPermissionsShowPrompt("http://monitor.example/", callback);
        client.onGeolocationPermissionsShowPrompt("http://elsewhere.example/", callback);
        assertEquals(true, granted.get("http://monitor.example/"));
        // A prompt from any other origin is denied.
        assertEquals(false, granted.get("http://elsewhere.example/"));
    }
}
