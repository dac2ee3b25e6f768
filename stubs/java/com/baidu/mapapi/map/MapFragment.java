// Stand-in for Baidu's map SDK (not served). It keeps what the code sets and shows a plain view.
package com.baidu.mapapi.map;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Its MapView and BaiduMap exist once the fragment's view does; null before. */
public class MapFragment extends Fragment {
    private volatile MapView mapView;
    private volatile BaiduMap baiduMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext());
        baiduMap = new BaiduMap(view);
        mapView = view;
        return view;
    }

    public MapView getMapView() {
        return mapView;
    }

    public BaiduMap getBaiduMap() {
        return baiduMap;
    }
}
