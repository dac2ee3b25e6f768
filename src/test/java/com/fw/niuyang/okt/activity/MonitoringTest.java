package com.fw.niuyang.okt.activity;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.content.Intent;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapFragment;
import com.baidu.mapapi.map.Marker;
import com.fw.niuyang.okt.TestSupport;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.device.AppSettings;
import app.map.MapConfig;
import device.ApiRequest;

/** JOB 12 on Baidu, whose view finds its map with a 100 ms poll. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private ActivityController<Monitoring> controller;

    @After
    public void closeTheScreen() {
        controller.pause();
        MapSteps.closeAll();
    }

    @Test
    public void devicesRepliedBeforeTheBaiduMapIsFoundAreDrawnOnceItIs() throws ReflectiveOperationException {
        Intent login = MapSteps.logIn(1);
        AtomicReference<String> reply = new AtomicReference<>();
        ApiRequest request = new ApiRequest(RuntimeEnvironment.getApplication(), 0, false, "GetMonitorByUserID");
        request.setResponseListener((method, requestCode, text) -> reply.set(text));
        HashMap<String, Object> params = new HashMap<>();
        params.put("UserID", AppSettings.getInstance(RuntimeEnvironment.getApplication()).getUserId());
        params.put("TimeZones", AppSettings.getInstance(RuntimeEnvironment.getApplication()).getTimeZone());
        params.put("MapType", MapConfig.getMapType());
        params.put("Language", Locale.getDefault().toString());
        request.execute(params);
        TestSupport.waitUntil(() -> reply.get() != null);

        controller = Robolectric.buildActivity(Monitoring.class, login).create();
        controller.get().onResponse("GetMonitorByUserID", 0, reply.get());
        ShadowLooper.idleMainLooper();
        controller.start().resume().visible();

        BaiduMap map = null;
        for (Fragment fragment : controller.get().getFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                map = ((MapFragment) fragment).getBaiduMap();
            }
        }
        Field field = BaiduMap.class.getDeclaredField("overlays");
        field.setAccessible(true);
        List<?> overlays = (List<?>) field.get(map);
        TestSupport.waitUntil(() -> overlays.stream().anyMatch(Marker.class::isInstance));
        assertEquals(4, overlays.stream().filter(Marker.class::isInstance).count());
    }
}
