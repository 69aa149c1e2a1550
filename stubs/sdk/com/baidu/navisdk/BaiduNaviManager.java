package com.baidu.navisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;

/**
 * Stand-in for the Baidu navigation SDK's BaiduNaviManager. There is no navigation engine:
 * initEngine reports a passed key check and a started engine to the app's listeners, and
 * launchNavigator hands the route (start and end points and names, coordinate type, real or
 * simulated navigation, route strategy) straight to the app's OnStartNavigationListener in the
 * config Bundle, under the KEY_* names below, for the app's own guide screen.
 */
public class BaiduNaviManager {

	public static final String KEY_START_LAT = "start_lat";
	public static final String KEY_START_LON = "start_lon";
	public static final String KEY_START_NAME = "start_name";
	public static final String KEY_END_LAT = "end_lat";
	public static final String KEY_END_LON = "end_lon";
	public static final String KEY_END_NAME = "end_name";
	public static final String KEY_COORD_TYPE = "coord_type";
	public static final String KEY_REAL_NAVI = "real_navi";
	public static final String KEY_STRATEGY = "strategy";

	/**
	 * Told when the route is ready to be shown (onJumpToNavigator) or the navigation data must be
	 * downloaded first (onJumpToDownloader, never the case here).
	 */
	public interface OnStartNavigationListener {
		void onJumpToNavigator(Bundle configParams);

		void onJumpToDownloader();
	}

	private static BaiduNaviManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized BaiduNaviManager getInstance() {
		if (instance == null) {
			instance = new BaiduNaviManager();
		}
		return instance;
	}

	private BaiduNaviManager() {
	}

	/**
	 * Reports engineInitStart at once, then (on the main thread) the key check result 0 and
	 * engineInitSuccess.
	 */
	public void initEngine(Activity activity, String sdcardDir,
			final BNaviEngineManager.NaviEngineInitListener initListener,
			final LBSAuthManagerListener authListener) {
		if (initListener != null) {
			initListener.engineInitStart();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (authListener != null) {
					authListener.onAuthResult(0, "");
				}
				if (initListener != null) {
					initListener.engineInitSuccess();
				}
			}
		});
	}

	/**
	 * Stops the engine: an init result not yet reported is dropped.
	 */
	public void uninitEngine(Context context) {
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Calls listener.onJumpToNavigator at once with the route in the config Bundle.
	 */
	public void launchNavigator(Activity activity, double startLat, double startLon,
			String startName, double endLat, double endLon, String endName, int coordType,
			boolean realNavi, int strategy, OnStartNavigationListener listener) {
		Bundle config = new Bundle();
		config.putDouble(KEY_START_LAT, startLat);
		config.putDouble(KEY_START_LON, startLon);
		config.putString(KEY_START_NAME, startName);
		config.putDouble(KEY_END_LAT, endLat);
		config.putDouble(KEY_END_LON, endLon);
		config.putString(KEY_END_NAME, endName);
		config.putInt(KEY_COORD_TYPE, coordType);
		config.putBoolean(KEY_REAL_NAVI, realNavi);
		config.putInt(KEY_STRATEGY, strategy);
		if (listener != null) {
			listener.onJumpToNavigator(config);
		}
	}
}
