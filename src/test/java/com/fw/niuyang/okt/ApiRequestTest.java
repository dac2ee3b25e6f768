/*
 * Sends a LoginByAndroid request through ApiRequest to PlatformServer and checks the reply.
 * login() registers a listener that asserts it runs on the main looper and stores "method
 * requestCode text" in reply. It then pumps the main looper until the reply arrives and parses the
 * text after the prefix as JSON. seed() starts the server and resets its data, so each test sees
 * the same accounts.
 */
package com.fw.niuyang.okt;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.ApiRequest;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    /**
     * Holds the listener's last reply; it stays null until the listener fires, which is what
     * login() waits on.
     */
    private final AtomicReference<String> reply = new AtomicReference<>();

    @Before
    public void seed() {
        TestSupport.server();
        PlatformServer.reset();
    }

    private JSONObject login(String name, String pass) throws Exception {
        // Request code 7 comes back as the listener's requestCode, which the prefix check below
        // relies on.
        ApiRequest request = new ApiRequest(RuntimeEnvironment.getApplication(), 7, false, "LoginByAndroid");
        request.setResponseListener((method, requestCode, text) -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            reply.set(method + " " + requestCode + " " + text);
        });
        HashMap<String, Object> params = new HashMap<>();
        params.put("Name", name);
        params.put("Pass", pass);
        params.put("LoginType", 0);
        request.execute(params);
        TestSupport.waitUntil(() -> reply.get() != null);
        String prefix = "LoginByAndroid 7 ";
        // The reply must start with the method name and request code, so a reply meant for another
        // request fails here before any parsing.
        assertEquals(prefix, reply.get().substring(0, prefix.length()));
        return new JSONObject(reply.get().substring(prefix.length()));
    }

    @Test
    public void replyReachesTheListenerOnTheMainThread() throws Exception {
        JSONObject answer = login("demo", "demo2024");
        // The demo account answers with state 0 and userID 1.
        assertEquals(0, answer.getInt("state"));
        assertEquals(1, answer.getJSONObject("userInfo").getInt("userID"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // A wrong password gives state 1 instead of 0.
        assertEquals(1, login("demo", "wrong").getInt("state"));
    }
}
