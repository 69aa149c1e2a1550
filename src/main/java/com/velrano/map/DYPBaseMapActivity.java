/*
 * Hosts a Baidu map in the shared page frame. The layout comes from activity_map_base, and
 * initView finds the map, zooms it to 13, feeds its location layer from the stored user latitude
 * and longitude, and pans there. The map view is forwarded onResume, onPause and onDestroy so it
 * follows the activity lifecycle. Subclasses use mapView and mBaiduMap straight after
 * super.onCreate, so they rely on initView having run by then.
 */
package com.velrano.map;

import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.pages.BaseActivityNew;

public class DYPBaseMapActivity extends BaseActivityNew {

	// 地图相关
	MapView mapView = null;
	BaiduMap mBaiduMap;

	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.activity_map_base, null);
	}

	@Override
	protected void initView() {

		// 初始化地图属性
		mapView = (MapView) findViewById(R.id.amb_base_map);
		mBaiduMap = mapView.getMap();
		// 设置地图可以用两指放大缩小
		mBaiduMap.getUiSettings().setZoomGesturesEnabled(true);

		// Zoom and centre go out as two separate map status updates; a subclass can send its own
		// newLatLngZoom afterwards to replace both.
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(13.0f);
		mBaiduMap.animateMapStatus(u);
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 构造定位数据
		MyLocationData locData = new MyLocationData.Builder()
				.latitude(UserInfo.getSingleton().getLat())
				.longitude(UserInfo.getSingleton().getLon()).build();
		// 设置定位数据
		mBaiduMap.setMyLocationData(locData);

		// 移动到当前位置
		LatLng ll = new LatLng(UserInfo.getSingleton().getLat(), UserInfo
				.getSingleton().getLon());
		MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLng(ll);
		mBaiduMap.animateMapStatus(u1);

		tb.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});
		tb.left.setBackgroundResource(R.drawable.bk_back_click);
		// The right toolbar button starts hidden here; subclasses that need it make it visible
		// again.
		tb.right.setVisibility(View.INVISIBLE);

	}

	@Override
	protected void initData() {
		hideEmptyView();
		hideLoadingView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mapView.onDestroy();
	}

}
