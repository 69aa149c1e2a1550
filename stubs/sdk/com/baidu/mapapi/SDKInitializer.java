package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's SDKInitializer. There is no map engine or key check here: it
 * only keeps the application context, which the map stand-ins use to load marker icons.
 */
public class SDKInitializer {

	private static Context sContext;

	public static void initialize(Context context) {
		sContext = context.getApplicationContext();
	}

	/**
	 * The context given to initialize, or null before it ran.
	 */
	public static Context getContext() {
		return sContext;
	}
}
