package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics MobclickAgent. Calls are accepted and nothing is sent; in debug
 * mode each call is logged under the tag "MobclickAgent".
 */
public class MobclickAgent {

	private static volatile boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void updateOnlineConfig(Context context) {
		log("updateOnlineConfig");
	}

	public static void onResume(Context context) {
		log("onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		log("onPause " + context.getClass().getSimpleName());
	}

	public static void onPageStart(String page) {
		log("onPageStart " + page);
	}

	public static void onPageEnd(String page) {
		log("onPageEnd " + page);
	}

	private static void log(String msg) {
		if (debugMode) {
			Log.d("MobclickAgent", msg);
		}
	}
}
