package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Stand-in for the Getui push SDK's PushManager. There is no push service: initialize() gives
 * this install a client id (made once, then kept) and hands it, once per process, to the app's
 * push receiver the way Getui does: a broadcast with action "com.igexin.sdk.action." + the app id
 * (see getAction), limited to the app's package, with extras "action" = GET_CLIENTID (10002) and
 * "clientid". A pass-through message reaches the same receiver as a broadcast with "action" =
 * GET_MSG_DATA (10001) and the bytes in "payload". The app's manifest declares its receiver for
 * that action.
 */
public class PushManager {

	/** Start of the broadcast action; the app id follows. */
	public static final String ACTION_PREFIX = "com.igexin.sdk.action.";
	/** "action" extra values the receiver handles. */
	public static final int GET_MSG_DATA = 10001;
	public static final int GET_CLIENTID = 10002;

	private static final String PREFS = "igexin_stand_in";

	private static PushManager instance;

	private boolean initialized;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	private PushManager() {
	}

	/**
	 * The first call in a process broadcasts the client id; later calls do nothing.
	 */
	public synchronized void initialize(Context context) {
		if (initialized) {
			return;
		}
		initialized = true;
		Intent intent = new Intent(getAction(context));
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", GET_CLIENTID);
		intent.putExtra("clientid", getClientid(context));
		context.sendBroadcast(intent);
	}

	/**
	 * The action of the broadcasts to the app's push receiver: ACTION_PREFIX + the app id, which is
	 * the application's meta-data "PUSH_APPID", or else the last part of the package name
	 * ("com.velrano" gives "com.igexin.sdk.action.velrano").
	 */
	public static String getAction(Context context) {
		String appId = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				Object v = info.metaData.get("PUSH_APPID");
				appId = v == null ? null : String.valueOf(v);
			}
		} catch (PackageManager.NameNotFoundException e) {
			appId = null;
		}
		if (appId == null || appId.length() == 0) {
			String pkg = context.getPackageName();
			appId = pkg.substring(pkg.lastIndexOf('.') + 1);
		}
		return ACTION_PREFIX + appId;
	}

	/**
	 * This install's client id: 32 hex digits, made on first use and kept in the stand-in's own
	 * preferences.
	 */
	public String getClientid(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String cid = sp.getString("clientid", null);
		if (cid == null) {
			cid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("clientid", cid).commit();
		}
		return cid;
	}
}
