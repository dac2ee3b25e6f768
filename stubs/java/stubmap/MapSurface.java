package stubmap;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Not an SDK class: the camera and the plain view that the map SDK stand-ins in stubs/java
 * (com.amap.api.maps, com.baidu.mapapi.map, com.google.android.gms.maps) share. The camera is a
 * web-Mercator one with 256 px tiles; the view is an empty FrameLayout that shows the open info
 * window and turns a tap into a click.
 */
public class MapSurface {
    public double latitude;
    public double longitude;
    public float zoom;
    public float bearing;
    public final float minZoom;
    public final float maxZoom;
    private FrameLayout view;
    private View window;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface TapListener {
        void onTap(float x, float y);
    }

    public MapSurface(float minZoom, float maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.zoom = minZoom;
    }

    /** Takes the map's view; a tap that no child view takes goes to the listener. */
    public FrameLayout attach(FrameLayout v, TapListener taps) {
        view = v;
        v.setOnTouchListener((touched, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP)
                taps.onTap(event.getX(), event.getY());
            return true;
        });
        return v;
    }

    public boolean hasView() {
        return view != null;
    }

    /** Runs on the main thread, after what runs now: the SDKs report changes that way. */
    public void post(Runnable r) {
        handler.post(r);
    }

    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : 256;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : 256;
    }

    private static double mx(double lng) {
        return (lng + 180) / 360;
    }

    private static double my(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lngOf(double x) {
        return x * 360 - 180;
    }

    private static double latOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public float[] toScreen(double lat, double lng) {
        double world = 256 * Math.pow(2, zoom);
        return new float[]{(float) ((mx(lng) - mx(longitude)) * world + width() / 2.0),
                (float) ((my(lat) - my(latitude)) * world + height() / 2.0)};
    }

    /** {latitude, longitude} under a point of the view. */
    public double[] toLatLng(float x, float y) {
        double world = 256 * Math.pow(2, zoom);
        return new double[]{latOf(my(latitude) + (y - height() / 2.0) / world), lngOf(mx(longitude) + (x - width() / 2.0) / world)};
    }

    /** {north, east, south, west} of what the view shows. */
    public double[] bounds() {
        double[] ne = toLatLng(width(), 0);
        double[] sw = toLatLng(0, height());
        return new double[]{ne[0], ne[1], sw[0], sw[1]};
    }

    public void moveTo(double lat, double lng, float z) {
        latitude = lat;
        longitude = lng;
        zoom = Math.max(minZoom, Math.min(maxZoom, z));
    }

    /** Centres the bounds at the largest zoom that shows them with padding px free at each side. */
    public void fit(double north, double east, double south, double west, int padding) {
        double dx = Math.abs(mx(east) - mx(west)) * 256;
        double dy = Math.abs(my(south) - my(north)) * 256;
        // Example: a 512 px wide view, padding 0, bounds a quarter of the world wide gives dx = 64
        // and log2(512 / 64) = 3; bounds of a single point give an infinite zoom, which moveTo
        // clamps to maxZoom.
        double z = Math.min(Math.log(Math.max(1, width() - 2 * padding) / dx), Math.log(Math.max(1, height() - 2 * padding) / dy)) / Math.log(2);
        moveTo(latOf((my(north) + my(south)) / 2), lngOf((mx(east) + mx(west)) / 2), (float) z);
    }

    /** Shows an info window's view with its bottom centre yOffset px below the point. */
    public void showWindow(View content, double lat, double lng, int yOffset) {
        hideWindow();
        if (view == null || content == null)
            return;
        if (content.getParent() != null)
            ((ViewGroup) content.getParent()).removeView(content);
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        float[] p = toScreen(lat, lng);
        content.setX(p[0] - content.getMeasuredWidth() / 2f);
        content.setY(p[1] + yOffset - content.getMeasuredHeight());
        view.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        window = content;
    }

    public void hideWindow() {
        if (window != null && view != null)
            view.removeView(window);
        window = null;
    }

    /** Whether the point is within a finger's reach of a tap. */
    public boolean near(double lat, double lng, float x, float y) {
        float[] p = toScreen(lat, lng);
        return Math.abs(p[0] - x) <= 30 && Math.abs(p[1] - y) <= 30;
    }
}
