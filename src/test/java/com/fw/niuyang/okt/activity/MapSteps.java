/*
 * Shared steps for the map-screen tests. logIn logs in the demo account, picks a map provider and
 * grants fine location. open builds a screen through Robolectric, records its controller and waits
 * until any map fragment on it is ready. closeAll pauses every recorded screen and resets the
 * provider, so each test must call logIn again before open. The other helpers feed a simulated GPS
 * fix to the shadow LocationManager, search the view tree for a shown text or info-window button,
 * and tap the map with synthetic touch events.
 */
package com.fw.niuyang.okt.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.map.MapConfig;

/** What the map-screen tests share: a logged-in account on a chosen map, the phone's fix, and the views on the map. */
final class MapSteps {
    /**
     * Every controller built by open, in the order they were opened. The list is static, so it
     * lasts across tests until closeAll clears it.
     */
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private MapSteps() {
    }

    /** The demo account logged in (its first device selected) and the map of the provider. */
    static Intent logIn(int provider) {
        Intent intent = LoginSteps.logInDemo();
        // closeAll sets the provider back to 0, 0, so every test that opens a map screen has to
        // come through here first.
        MapConfig.setMapProvider(provider, 1);
        // Granted on the shadow application, so the screens' checks for fine location pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        return intent;
    }

    /**
     * Starts the screen as its caller does and waits until its map, if it has one, is there (Baidu's view polls
     * for its map every 100 ms); closeAll pauses it again (its ticker threads end there).
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, postCreate, resume and visible before
        // anything is waited on.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Added before the waits below, so every controller that was built is in the list closeAll
        // walks.
        OPEN.add(controller);
        // Only framework fragments are searched. A screen with no MapConfig fragment returns as
        // soon as setup ends.
        for (android.app.Fragment fragment : controller.get().getFragmentManager().getFragments()) {
            if (fragment instanceof MapConfig) {
                // A non-null target in the map status means the map object exists and has a camera
                // position.
                TestSupport.waitUntil(() -> ((MapConfig) fragment).getMapStatus().getTarget() != null);
                long end = System.currentTimeMillis() + 200; // the view's setup message follows its map
                TestSupport.waitUntil(() -> System.currentTimeMillis() >= end);
            }
        }
        return controller.get();
    }

    static void closeAll() {
        for (ActivityController<?> controller : OPEN) {
            controller.pause();
        }
        OPEN.clear();
        // Resets the provider so a later test does not inherit this test's map.
        MapConfig.setMapProvider(0, 0);
    }

    /** A GPS fix of the phone, as the map's location source gets it. */
    static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Accuracy, wall time and elapsed-realtime are all set because the platform treats a
        // Location that lacks any of them as incomplete.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager hands the fix to the listeners registered with it for this
        // provider.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .simulateLocation(location);
    }

    /** The shown TextView whose text starts with the prefix, or null. */
    static TextView text(View root, String prefix) {
        // A view that is INVISIBLE or GONE ends the search for its whole subtree, even if a child
        // is itself VISIBLE.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Buttons and EditTexts are TextViews too, so they can match. For example, the prefix
        // "Bike 926:" matches a shown view reading "Bike 926: ...".
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            // Depth-first in child order. The first match wins, and later siblings are not
            // searched.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The open info window's history or action button, whichever map draws it. */
    static View infoButton(View root, boolean action) {
        // The same button under three ids, one per info-window layout. The first one present and
        // shown is returned.
        int[] ids = action ? new int[]{R.id.action_button, R.id.btnNavigate, R.id.action_btn}
                : new int[]{R.id.history_button, R.id.btnHistory, R.id.history_btn};
        for (int id : ids) {
            View button = root.findViewById(id);
            // isShown also needs every ancestor to be visible, so a button left in a hidden layout
            // is skipped.
            if (button != null && button.isShown()) {
                return button;
            }
        }
        // Null when no info window is open. Callers that click the result straight away then fail
        // with a NullPointerException.
        return null;
    }

    /** Taps the map at a point of its container. */
    static void tap(View map, float x, float y) {
        // MotionEvent times use the uptime clock. The up event follows 50 ms after the down, well
        // under the long-press timeout, so the pair reads as a tap.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        // Dispatched to the view itself, so x and y are in the map view's own coordinates.
        map.dispatchTouchEvent(down);
        map.dispatchTouchEvent(up);
    }
}
