/*
 * Shows one fishing spot, passed in as a JSON string extra: a map fragment is centred on its
 * coordinates and a waterflow fragment added under it lists posts for that spot's id in the
 * they-come mode. The sort type is set again on every resume. The right title button opens a
 * shared map screen built from the posts the list has already loaded, centred on the first of
 * them.
 */
package com.velrano.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.baidu.navisdk.BaiduNaviManager;
import com.velrano.R;
import com.velrano.enums.DYPShowListType;
import com.velrano.fragments.DYPMapPositionFragment;
import com.velrano.fragments.DYPShowWaterFlowFragment;
import com.velrano.map.DYPCommonMapActivity;
import com.velrano.map.DYPMapGuideActivity;
import com.velrano.util.LocationUtil;
import com.velrano.util.ToastMaker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPTheyComeActivity extends BaseActivityNew {
	/**
	 * 传入钓点信息
	 */
	public static final String TAG_FISHERY_INFO = "TAG_FISHERY_INFO";

	DYPMapPositionFragment fragmentMap;
	DYPShowWaterFlowFragment fragmentShow;

	@Override
	protected View getCustomView() {
		return getLayoutInflater()
				.inflate(R.layout.activity_they_come, null);
	}

	@Override
	protected void initView() {
		tb.left.setBackgroundResource(R.drawable.bk_back_click);
		tb.left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tb.right.setBackgroundResource(R.drawable.v2_right_map);
		tb.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoFuJin();
			}
		});

		String jsonStr = getIntent().getStringExtra(TAG_FISHERY_INFO);
		double lat = 0;
		double lon = 0;
		try {
			// The null check below only catches a string that fails to parse; if latitude or
			// longitude alone is missing, json is already set and setup goes on with the
			// coordinates left at 0.
			json = new JSONObject(jsonStr);
			lat = json.getDouble("latitude");
			lon = json.getDouble("longitude");
		} catch (JSONException e) {
			e.printStackTrace();
			ToastMaker.showToastLong(this, "钓点数据解析失败");
			finish();
		}
		if(json == null){
			ToastMaker.showToastLong(this, "钓点数据解析失败");
			finish();
			return;
		}

		fragmentMap = (DYPMapPositionFragment) getSupportFragmentManager()
				.findFragmentById(R.id.atc_map);
		fragmentMap.setPosition(lat, lon);

		fragmentShow = new DYPShowWaterFlowFragment();
		FragmentManager fgmgr = getSupportFragmentManager();
		FragmentTransaction tx = fgmgr.beginTransaction();
		// Tagged with the fragment's class name; commit is not immediate, so the setters below act
		// on the instance before it is attached.
		tx.add(R.id.container, fragmentShow, fragmentShow.getClass().getName());
		tx.commit();

		try {
			tb.middle.setText(json.getString("title"));
			// A missing title or fishery id is only logged, leaving the list without a spot id.
			fragmentShow.setFisheryId(json.getString("fisheryid"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	


	@Override
	protected void initData() {
		hideEmptyView();
		hideLoadingView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Relies on initView having created fragmentShow.
		fragmentShow.setSortType(DYPShowListType.ShowListType_TheyCome);
	}
	
	private void gotoFuJin() {
		try {
			Intent i = new Intent(this, DYPCommonMapActivity.class);
			i.putExtra(DYPCommonMapActivity.TYPE, 2);
			i.putExtra(DYPCommonMapActivity.TITLE, "附近的晒图");
			i.putExtra(DYPCommonMapActivity.IS_SHOW_NAVI, false);
			// Uses whatever the list has loaded so far; with nothing loaded a toast is shown and
			// the map is not opened.
			JSONArray dataArray = fragmentShow.getData();
			if (dataArray == null || dataArray.length() == 0) {
				showCustomToast("数据未加载完成");
				return;
			}
			i.putExtra(DYPCommonMapActivity.DATA, dataArray.toString());
			JSONObject obj = dataArray.getJSONObject(0);
			// optDouble yields NaN when the first item lacks a coordinate, and that NaN is passed
			// as the centre.
			i.putExtra(DYPCommonMapActivity.CENTER_LAT, obj.optDouble("latitude"));
			i.putExtra(DYPCommonMapActivity.CENTER_LON, obj.optDouble("longitude"));
			startActivity(i);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void gotoMapGuide() {
		try {
			BaiduNaviManager.getInstance().launchNavigator(
					this,
					LocationUtil.getSingleton().getLocation().getLatitude(),
					LocationUtil.getSingleton().getLocation().getLongitude(),
					"我的位置",
					json.getDouble("latitude"),
					json.getDouble("longitude"), "目的地", 2, true,
					1,
					new BaiduNaviManager.OnStartNavigationListener() {

						@Override
						public void onJumpToNavigator(Bundle configParams) {
							Intent intent = new Intent(
									DYPTheyComeActivity.this,
									DYPMapGuideActivity.class);
							intent.putExtras(configParams);
							startActivity(intent);
						}

						@Override
						public void onJumpToDownloader() {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parsed spot object from the intent; stays null when the string fails to parse.
	 */
	JSONObject json;

}
