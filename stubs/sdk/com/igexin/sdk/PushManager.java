package com.igexin.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the Getui push SDK's PushManager. There is no push service: initialize() gives
 * this install a client id (made once, then kept) and hands it, once per process and
 * CONNECT_DELAY_MS later (the time Getui takes to connect, by which the app has logged in), to
 * the app's push receiver the way Getui does: a broadcast with action "com.igexin.sdk.action."
 * + the app id (see getAction), limited to the app's package, with extras "action" = GET_CLIENTID (10002) and
 * "clientid". A pass-through message reaches the same receiver as a broadcast with "action" =
 * GET_MSG_DATA (10001) and the bytes in "payload". The app's manifest declares its receiver for
 * that action. push() is the push service's side: a message with a notification for a client id.
 */
public class PushManager {

	/** Start of the broadcast action; the app id follows. */
	public static final String ACTION_PREFIX = "com.igexin.sdk.action.";
	/** "action" extra values the receiver handles. */
	public static final int GET_MSG_DATA = 10001;
	public static final int GET_CLIENTID = 10002;

	private static final String PREFS = "igexin_stand_in";
	/** How long after initialize the client id is handed over. */
	public static final long CONNECT_DELAY_MS = 3000;

	private static PushManager instance;
	private static int notificationId;

	/** The application (so the process) initialize last ran in. */
	private Context initializedIn;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	private PushManager() {
	}

	/**
	 * The first call in a process (an application instance) broadcasts the client id; later calls
	 * do nothing.
	 */
	public synchronized void initialize(Context context) {
		final Context app = context.getApplicationContext();
		if (initializedIn == app) {
			return;
		}
		initializedIn = app;
		final Intent intent = new Intent(getAction(context));
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", GET_CLIENTID);
		intent.putExtra("clientid", getClientid(context));
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				app.sendBroadcast(intent);
			}
		}, CONNECT_DELAY_MS);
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

	/**
	 * The push service delivering a message to a client id, as Getui shows a notification that
	 * carries a pass-through payload: when clientId is this install's, a notification (title, text)
	 * is shown, and tapping it hands the payload to the app's push receiver (GET_MSG_DATA). Returns
	 * false, showing nothing, for another device's client id.
	 */
	public static boolean push(Context context, String clientId, String title, String text, byte[] payload) {
		if (clientId == null || !clientId.equals(getInstance().getClientid(context))) {
			return false;
		}
		Intent intent = new Intent(getAction(context));
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", GET_MSG_DATA);
		intent.putExtra("payload", payload);
		int id;
		synchronized (PushManager.class) {
			id = ++notificationId;
		}
		PendingIntent tap = PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(PREFS, "push", NotificationManager.IMPORTANCE_DEFAULT));
		int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon
				: android.R.drawable.stat_notify_chat;
		nm.notify(id, new Notification.Builder(context, PREFS).setSmallIcon(icon).setContentTitle(title)
				.setContentText(text).setContentIntent(tap).setAutoCancel(true).build());
		return true;
	}
}
