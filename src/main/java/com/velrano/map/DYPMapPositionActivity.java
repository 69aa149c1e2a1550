/*
 * Shows one target point on the base map with a red marker at zoom 17 and offers navigation to it
 * from the device's current location through the toolbar's right button. The target comes from the
 * "lat1" and "lon1" intent doubles, and the "from" and "fisheryid" extras steer the show-list
 * request. Show markers built from a server list are drawn in blue beneath the target. Tapping one
 * opens the bottom pop panel with its title and photo, tapping the photo opens that show's page,
 * and tapping the map hides the panel.
 */
package com.velrano.map;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.navisdk.BaiduNaviManager;
import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPController;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.LocationUtil;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPMapPositionActivity extends DYPBaseMapActivity {
	/**
	 * Target point from the "lat1" and "lon1" extras; missing extras give 0, 0, which then also
	 * serves as the navigation destination.
	 */
	double lat1 = 0, lon1 = 0;
	String from = "";
	View mPopView;
	ImageView pop_iv;
	TextView pop_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lat1 = getIntent().getDoubleExtra("lat1", 0);
		lon1 = getIntent().getDoubleExtra("lon1", 0);
		from = getIntent().getStringExtra("from");

		mPopView = findViewById(R.id.pop);
		hidePop();
		pop_iv = (ImageView) mPopView.findViewById(R.id.pop_iv);
		pop_tv = (TextView) mPopView.findViewById(R.id.pop_tv);

		// Clears existing overlays before the red target marker is added.
		mBaiduMap.clear();
		//移动到指定的位置
		LatLng llA = new LatLng(lat1, lon1);

		BitmapDescriptor bdA = BitmapDescriptorFactory
				.fromResource(R.drawable.location_diao_red);
		// zIndex 6 keeps the target above the show markers, which use 5.
		OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdA)
				.zIndex(6);
		// Kept final so the click listener can tell the target apart from show markers by
		// reference.
		final Marker mMarkerA = (Marker) mBaiduMap.addOverlay(ooA);

		// Zoom 17 centres closely on the target, replacing the base class's zoom 13 and pan.
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(llA, 17);
		mBaiduMap.animateMapStatus(u);

		tb.middle.setText("定位");
		tb.right.setBackgroundResource(R.drawable.bt_nav_icon_click);
		tb.right.setVisibility(View.VISIBLE);
		tb.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				jump2();
			}
		});
		
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Tapping the target itself does nothing. Any other marker's Bundle gives a show
				// photo URL; for example, showid "42" with photoid 7 yields showBase +
				// "42/7m1.jpg".
				if (mMarkerA != marker) {
					Bundle bundle = marker.getExtraInfo();
					String url = UserInfo.getSingleton().getShowUrlBase() + bundle.getString("showid")
							+ "/"
							+ bundle.getLong("photoid") + "m1.jpg";
					showPop(bundle.getString("title"), url,bundle.getString("showid"));
				}
				return false;
			}
		});

		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}

			@Override
			public void onMapClick(LatLng arg0) {
				// A tap on bare map hides the pop panel and any info window.
				hidePop();
				mBaiduMap.hideInfoWindow();
			}
		});
	}

	/**
	 * Fills the bottom panel with the title and photo and shows it; tapping the photo opens the
	 * show page for showid.
	 */
	void showPop(String title, String url, final String showid) {
		ImageLocalCache.getSingleton().loadImageSmall(url, pop_iv);
		pop_tv.setText(title);
		mPopView.setVisibility(View.VISIBLE);

		pop_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DYPController.startOneShowPage(DYPMapPositionActivity.this, showid);
			}

		});
	}

	void hidePop() {
		mPopView.setVisibility(View.GONE);
	}

	private void getData() {
		if ("show".equals(from)) {
			getShow();
		} else if ("fishy".equals(from)) {
			getShow();
		}
	}

	/**
	 * 获取水秀数据
	 * */
	private void getShow() {
		// Fetches up to 30 shows (page 0) for the intent's fisheryid as a GET carrying the user's
		// uid and sid. On success the "content" array becomes markers; on failure the error is
		// toasted.
		RequestHelper showHelper = new RequestHelper(this, RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST,
				new RequestCallBackDelegate() {

					@Override
					public void requestSuccess(int requestKey, JSONObject resultJson) {
						try {
							addMarkers(resultJson.getJSONArray("content"));
						} catch (JSONException e) {
							e.printStackTrace();

						}
					}

					@Override
					public void requestFail(int requestKey, String error) {
						ToastMaker.showToastLong(DYPMapPositionActivity.this, error);
					}
				});
		showHelper.reqMethod = METHOD.GET;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		String fisheryid = this.getIntent().getStringExtra("fisheryid");
		// A null, empty or "0" fisheryid stops here with a toast and no request.
		if (fisheryid != null && !TextUtils.isEmpty(fisheryid)
				&& !"0".equals(fisheryid)) {
			params.put("fisheryid", fisheryid);
		} else {
			ToastMaker.showToastLong(this, "fisheryid is null");
			return;
		}
		params.put("page_index", "0");
		params.put("page_size", "30"); // 限制在30条
		params.put("create_uid", "");
		showHelper.requestWithParam(params);
	}

	/**
	 * 添加markers
	 */
	private void addMarkers(JSONArray lst) {
		for (int i = 0; i < lst.length(); i++) {
			try {
				JSONObject json = lst.getJSONObject(i);
				String jsonStr = json.optString("photo_info");
				// photo_info is itself a JSON string. The first photo's photoid is stored, so an
				// entry without photos throws and is skipped.
				JSONObject json2 = new JSONObject(jsonStr)
						.getJSONArray("photos").getJSONObject(0);
				// Each entry is caught on its own, so one bad show loses only its own marker.
				LatLng llA = new LatLng(json.optDouble("latitude"),
						json.optDouble("longitude"));
				BitmapDescriptor bdA = BitmapDescriptorFactory
						.fromResource(R.drawable.location_diao_blue);
				OverlayOptions ooA = new MarkerOptions().position(llA)
						.icon(bdA).zIndex(5);
				Marker mMarker = (Marker) mBaiduMap.addOverlay(ooA);
				Bundle bundle = new Bundle();
				bundle.putString("title", json.getString("title"));
				bundle.putLong("photoid", json2.getLong("photoid"));
				bundle.putString("showid", json.getString("showid")); // 曝光id
				mMarker.setExtraInfo(bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts Baidu navigation from the device's current location to lat1/lon1; once the SDK is
	 * ready, its config Bundle is passed on to DYPMapGuideActivity.
	 */
	private void jump2() {
		BaiduNaviManager
				.getInstance()
				.launchNavigator(this,
						LocationUtil.getSingleton().getLocation().getLatitude(),
						LocationUtil.getSingleton().getLocation().getLongitude(),
						"我的位置", lat1, lon1, "目的地", 2,
						true, 1,
						new BaiduNaviManager.OnStartNavigationListener() {
							@Override
							public void onJumpToNavigator(Bundle configParams) {
								Intent intent = new Intent(
										DYPMapPositionActivity.this,
										DYPMapGuideActivity.class);
								intent.putExtras(configParams);
								startActivity(intent);
							}

							@Override
							public void onJumpToDownloader() {

							}
						});
	}
}
