// Stand-in for the Google Maps SDK of Google Play services (a host app these machines lack). It keeps what the code sets and shows a plain view.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** Hands out its GoogleMap, on the main thread, once its view exists. */
public class MapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext().getApplicationContext());
        return map.attach(new FrameLayout(inflater.getContext()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        deliver();
    }

    private void deliver() {
        if (map == null)
            return;
        for (OnMapReadyCallback callback : callbacks)
            map.surface.post(() -> callback.onMapReady(map));
        callbacks.clear();
    }
}
