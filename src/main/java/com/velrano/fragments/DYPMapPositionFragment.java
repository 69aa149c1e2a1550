package com.velrano.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.velrano.R;

/**
 * A small map showing one point: setPosition puts a red marker there and centres the map on it
 * at zoom 17, like DYPMapPositionActivity. A position set before the view exists is shown once
 * the map is created. The MapView is built in code and follows the fragment's lifecycle.
 */
public class DYPMapPositionFragment extends Fragment {

    private MapView mapView;
    private BaiduMap mBaiduMap;
    private LatLng position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        mBaiduMap = mapView.getMap();
        showPosition();
        return mapView;
    }

    /**
     * Moves the marker and the map's centre to lat/lon (BD09 coordinates, as the map uses).
     */
    public void setPosition(double lat, double lon) {
        position = new LatLng(lat, lon);
        showPosition();
    }

    private void showPosition() {
        if (mBaiduMap == null || position == null) {
            return;
        }
        mBaiduMap.clear();
        mBaiduMap.addOverlay(new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_diao_red)).zIndex(6));
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(position, 17));
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
        mapView = null;
        mBaiduMap = null;
    }
}
