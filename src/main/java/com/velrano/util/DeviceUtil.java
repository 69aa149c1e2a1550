/*
 * Gathers device and app facts once, when the instance is built, and the getters return those
 * cached values. The constructor reads everything through the context stored by init, so init must
 * run before the first getSingleton. Calling init again rebuilds all values.
 */
package com.velrano.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * 获取设备信息
 *android id
 *app version
 */
public class DeviceUtil {
	
	private static DeviceUtil singleton;
	private static Context mContext;
	
	private String androidId;
	private String uniqueId;
	private String appVersion;
	private String macString;
	
	private String tmDevice;
	private String tmSerial;
	
	private String systemVersion;
	private String platform;
	
	private DeviceUtil() {
		final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Prefixing "" turns a null result into the text "null", so the hashCode calls below
		// cannot fail.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The high 64 bits come from the Android ID hash. The low bits place the device-id hash
		// above the serial hash, e.g. hashes 1 and 2 give 0x0000000100000002.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		uniqueId = deviceUuid.toString();
		
		systemVersion = "android " + Build.VERSION.RELEASE;
		platform = android.os.Build.DEVICE;
		
		PackageManager pm = mContext.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			appVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version reads "1.0".
			appVersion = "1.0";
		}
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		macString = info.getMacAddress();
	}
	
	public static DeviceUtil getSingleton() {

		if (singleton == null) {
			singleton = new DeviceUtil();
		}

		return singleton;
	}
	
	public static void init(Context context) {
		mContext = context;
		singleton = new DeviceUtil();
	}
	
	public String getUUID(){
		return uniqueId;
	}
	
	public String getSystemVersion(){
		return systemVersion;
	}
	
	public String getPlatform(){
		return platform;
	}
	
	public String getAppVersion(){
		return appVersion;
	}
	
	public String getMac(){
		return macString;
	}

	public String getOtherId() {
		String s;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// MD5 of the Android ID followed by the device id, with the raw digest bytes turned
			// into a String in the default charset. If that fails, the device id text is returned.
			s = new String(md.digest((androidId + tmDevice).getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			s = tmDevice;
		}
		return s;
	}
}
