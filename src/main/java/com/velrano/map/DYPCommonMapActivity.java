/*
 * Shows a set of places of one kind (fishery, show, shop, a second show kind or activity) as
 * markers on the base map, built from a JSON array string passed in the intent. onCreate reads the
 * intent extras, starts a worker thread that parses the array and hands it to addMarkers on the UI
 * thread, centres the map and wires the listeners. Each marker carries a Bundle with showid,
 * photoid, title and, for activities, type. A marker tap reads that Bundle to build a photo URL
 * and an info window, and a click on the window opens the matching detail page. The type field
 * picks the icon, JSON id field, URL base and page throughout.
 */
package com.velrano.map;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示多个东西的地图
 */
public class DYPCommonMapActivity extends DYPBaseMapActivity {

	/**
	 * Intent extra keys callers use to configure this screen: CENTER_LAT and CENTER_LON are
	 * doubles, DATA is the JSON array string, and TYPE is one of the type_ constants.
	 */
	public static String IS_SHOW_NAVI = "is_show_navi";
	public static String TITLE = "title";
	public static String DATA = "data";
	public static String TYPE = "type";
	public static String CENTER_LAT = "center_lat";
	public static String CENTER_LON = "center_lon";

	/**
	 * TYPE values. For any other value, including the 0 default when the extra is absent,
	 * addMarkers sets no icon or extras and the click handlers take their default branch.
	 */
	public static final int type_fish = 1;
	public static final int type_show = 2;
	public static final int type_shop = 3;
	public static final int type_shop_2 = 4;
	public static final int type_act = 5;

	/**
	 * Map centre and navigation destination; -1 from getDoubleExtra means the extra was missing.
	 */
	double lat1 = 0, lon1 = 0;

	private InfoWindow mInfoWindow;

	private String title, data;

	private int type = 0;

	private boolean show_navi = false;

	View mPopView;
	ImageView pop_iv;
	TextView pop_tv;

	@Override
	protected void initView() {
		super.initView();
		// The loading view shown here is hidden again at the end of onCreate, without waiting for
		// the worker thread's markers.
		showLoadingView("加载数据……");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		type = getIntent().getIntExtra(TYPE, 0);
		show_navi = getIntent().getBooleanExtra(IS_SHOW_NAVI, false);
		title = getIntent().getStringExtra(TITLE);
		lat1 = getIntent().getDoubleExtra(CENTER_LAT, -1);
		lon1 = getIntent().getDoubleExtra(CENTER_LON, -1);
		if (TextUtils.isEmpty(title)) {
			title = "地图";
		}
		data = getIntent().getStringExtra(DATA);

		mPopView = findViewById(R.id.pop);
		hidePop();
		pop_iv = (ImageView) mPopView.findViewById(R.id.pop_iv);
		pop_tv = (TextView) mPopView.findViewById(R.id.pop_tv);

		// Clears existing overlays before the worker thread adds this screen's markers.
		mBaiduMap.clear();

		// The DATA JSON is parsed on a worker thread and the markers are added on the UI thread. A
		// parse failure of the whole array shows a toast and closes the screen.
		new Thread(new Runnable() {

			@Override
			public void run() {
				addMarker();
			}
		}).start();

		// If either coordinate is missing, both fall back to the stored user position. For
		// example, CENTER_LAT 30.5 with no CENTER_LON leaves lon1 at -1, so the user's lat and lon
		// are both used.
		if (lat1 == -1 || lon1 == -1) {
			lat1 = UserInfo.getSingleton().getLat();
			lon1 = UserInfo.getSingleton().getLon();
		}
		LatLng llA = new LatLng(lat1, lon1);
		int zoom = 12;
		// Activities and shows open closer, at zoom 14; every other type uses 12.
		if (type == type_act || type == type_show) {
			zoom = 14;
		}
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(llA, zoom);
		mBaiduMap.animateMapStatus(u);

		tb.middle.setText(title);
		if (show_navi) {
			tb.right.setText("导航");
			tb.right.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			tb.right.setVisibility(View.VISIBLE);
			tb.right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					jump2();
				}
			});
		}
		// Reads the Bundle that addMarkers stored on the marker. The URL is base + showid + "/" +
		// photoid + "m1.jpg", so showid "42" on a fishery marker gives fisheryBase + "42/1m1.jpg".
		// shop_2 uses the show base, like type_show.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				Bundle bundle = marker.getExtraInfo();
				String url = "";
				switch (type) {
				case type_fish:
					url = UserInfo.getSingleton().getFisheryUrlBase()
							+ bundle.getString("showid") + "/"
							+ bundle.getLong("photoid") + "m1.jpg";
					break;
				case type_show:
					url = UserInfo.getSingleton().getShowUrlBase()
							+ bundle.getString("showid") + "/"
							+ bundle.getLong("photoid") + "m1.jpg";
					break;
				case type_shop:
					url = UserInfo.getSingleton().getShopUrlBase()
							+ bundle.getString("showid") + "/"
							+ bundle.getLong("photoid") + "m1.jpg";
					break;
				case type_shop_2:
					url = UserInfo.getSingleton().getShowUrlBase()
							+ bundle.getString("showid") + "/"
							+ bundle.getLong("photoid") + "m1.jpg";
					break;
				// Activity markers pick the fishery base when their stored type equals the
				// configured fishery activity typeid, and the shop base otherwise.
				case type_act:
					if (bundle.getInt("type") == UserInfo.getSingleton()
							.getConfigbean().getActivity_type_info()
							.getFishery().getTypeid()) {
						url = UserInfo.getSingleton().getFisheryUrlBase()
								+ bundle.getString("showid") + "/"
								+ bundle.getLong("photoid") + "m1.jpg";
					} else {
						url = UserInfo.getSingleton().getShopUrlBase()
								+ bundle.getString("showid") + "/"
								+ bundle.getLong("photoid") + "m1.jpg";
					}
					break;
				// Unknown types leave url as the empty string.
				default:
					break;
				}
				showLocation(marker, bundle.getString("title"), url,
						bundle.getString("showid"));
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
				// A tap on bare map clears both the pop panel and any open info window.
				hidePop();
				mBaiduMap.hideInfoWindow();
			}
		});
		hideLoadingView();
	}

	private void addMarker() {
		try {
			// Parsing runs on the worker thread; only the marker creation in addMarkers touches
			// the map, so it is posted to the UI thread.
			final JSONArray lst = new JSONArray(data);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					addMarkers(lst);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			// 在后台线程中调用，提示和关闭页面需回到主线程
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(DYPCommonMapActivity.this, "数据解析出错", Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
	}

	/**
	 * Builds an info window from map_item showing the marker's title and photo, anchored just
	 * above the marker; tapping it opens the detail page for showid according to type.
	 */
	private void showLocation(Marker marker, final String title,
			final String url, final String showid) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.map_item, null);
		// 获取自定义布局中的控件
		TextView tv = (TextView) view.findViewById(R.id.pop_tv);
		ImageView iv = (ImageView) view.findViewById(R.id.pop_iv);
		ImageLocalCache.getSingleton().loadImageSmall(url, iv);

		// Raising the anchor 140 screen pixels keeps the window clear of the marker icon: a marker
		// drawn at (500, 800) gets a window anchored at the map point under (500, 660).
		Point p = mBaiduMap.getProjection().toScreenLocation(marker.getPosition());
		p.y = p.y - 140;
		LatLng pt = mBaiduMap.getProjection().fromScreenLocation(p);

		tv.setText(title);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				switch (type) {
				case type_fish:
					DYPController
							.startOneFisheryPage(DYPCommonMapActivity.this, showid);
					break;
				case type_show:
					DYPController.startOneShowPage(DYPCommonMapActivity.this, showid);
					break;
				case type_shop:
					DYPController.startOneShopPage(DYPCommonMapActivity.this, showid);
					break;
				case type_shop_2:
					DYPController.startOneShowPage(DYPCommonMapActivity.this, showid);
					break;
				case type_act:
					DYPController.startOneActPage(DYPCommonMapActivity.this, showid);
					break;
				default:
					break;
				}
			}
		};
		view.setOnClickListener(listener);
		// The offset is already in pt, so the window's own y offset is 0.
		mInfoWindow = new InfoWindow(view, pt, 0);
		// 显示InfoWindow
		mBaiduMap.showInfoWindow(mInfoWindow);
	}

	void showPop(String title, String url, final String showid) {
		ImageLocalCache.getSingleton().loadImageSmall(url, pop_iv);
		pop_tv.setText(title);
		mPopView.setVisibility(View.VISIBLE);

		pop_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				switch (type) {
				case type_fish:
					DYPController
							.startOneFisheryPage(DYPCommonMapActivity.this, showid);
					break;
				case type_show:
					DYPController.startOneShowPage(DYPCommonMapActivity.this, showid);
					break;
				case type_shop:
					DYPController.startOneShopPage(DYPCommonMapActivity.this, showid);
					break;
				case type_shop_2:
					DYPController.startOneShowPage(DYPCommonMapActivity.this, showid);
					break;
				case type_act:
					DYPController.startOneActPage(DYPCommonMapActivity.this, showid);
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * Needs only mPopView, which is why onCreate can call it before pop_iv and pop_tv are looked
	 * up.
	 */
	void hidePop() {
		mPopView.setVisibility(View.GONE);
	}

	/**
	 * 添加markers
	 */
	private void addMarkers(JSONArray lst) {
		// Each entry has its own try, so a bad entry is logged and skipped while the rest still
		// get markers.
		for (int i = 0; i < lst.length(); i++) {
			try {
				JSONObject json = lst.getJSONObject(i);
				// optDouble yields NaN for a missing coordinate rather than throwing.
				LatLng llA = new LatLng(json.optDouble("latitude"),
						json.optDouble("longitude"));
				Bundle bundle = new Bundle();
				BitmapDescriptor bdA = null;

				// Fishery, shop and activity entries name their id field fisheryid, shopid and
				// owner_id; all are stored under the showid key so click handling reads one key.
				if (type == type_fish) {
					bdA = BitmapDescriptorFactory
							.fromResource(R.drawable.popo_fishery_big);
					bundle.putString("showid", json.getString("fisheryid")); // 漂钓场id
					// photoid is fixed at 1, so every URL built on click ends in "1m1.jpg".
					bundle.putLong("photoid", 1); // 显示图片id
					bundle.putString("title", json.getString("title"));
				} else if (type == type_show) {
					bdA = BitmapDescriptorFactory
							.fromResource(R.drawable.popo_show_big);
					bundle.putString("showid", json.getString("showid"));
					bundle.putLong("photoid", 1);
					bundle.putString("title", json.getString("title"));
				} else if (type == type_shop) {
					bdA = BitmapDescriptorFactory
							.fromResource(R.drawable.popo_shop_big);
					bundle.putString("showid", json.getString("shopid")); // 秀的id
																		  // ，为漂具店id
					bundle.putLong("photoid", 1); // 显示图片id
					bundle.putString("title", json.getString("title"));
				} else if (type == type_act) {
					bdA = BitmapDescriptorFactory
							.fromResource(R.drawable.popo_activity_big);
					// The activity's own type is kept so the click handler can choose fishery or
					// shop photos; its title comes from the nested owner object.
					bundle.putString("showid", json.getString("owner_id"));
					bundle.putInt("type", json.getInt("type"));
					bundle.putLong("photoid", 1); // 显示图片id
					bundle.putString("title", json.getJSONObject("owner")
							.getString("title"));
				} else if (type == type_shop_2) {
					bdA = BitmapDescriptorFactory
							.fromResource(R.drawable.popo_2_big);
					bundle.putString("showid", json.getString("showid"));
					bundle.putLong("photoid", 1); // 显示图片id
					bundle.putString("title", json.getString("title"));
				}
				OverlayOptions ooA = new MarkerOptions().position(llA)
						.icon(bdA).zIndex(5);
				// addOverlay returns a general overlay, which is cast to Marker to attach the
				// Bundle; a marker gains its extras only after it is on the map.
				Marker mMarker = (Marker) mBaiduMap.addOverlay(ooA);
				mMarker.setExtraInfo(bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts Baidu navigation from the device's current location (from LocationUtil) to lat1/lon1,
	 * which is the user's stored position if no centre was passed. Once the SDK is ready, it hands
	 * its config Bundle to DYPMapGuideActivity.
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
										DYPCommonMapActivity.this, DYPMapGuideActivity.class);
								intent.putExtras(configParams);
								startActivity(intent);
							}

							@Override
							public void onJumpToDownloader() {

							}
						});
	}
}
