// Stand-in for AMap's 3D map SDK: its renderer is native code that can't load in this JVM. It keeps what the code sets and shows a plain view.
package com.amap.api.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Its AMap exists at once; the map shows in the fragment's view. */
public class MapFragment extends Fragment {
    private final AMap map = new AMap();

    public AMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map.attach(new FrameLayout(inflater.getContext()));
    }
}
