/*
 * Keeps successful GET responses as JSON text in a map keyed by an MD5 hash of the request key and
 * its stable parameters. The map is saved through DYPRQSharedPreferences under "cacheMap" and
 * loaded when the instance is built. put stamps each entry with a one-hour expiry, and get serves
 * it until then. Seven request keys are never stored or served. The map is static, so init()
 * replaces the in-memory entries with the stored ones.
 */
package com.velrano.util.net;

import com.velrano.util.DYPRQSharedPreferences;
import com.velrano.util.DebugLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseCache {
	private static ResponseCache singleton;
	private static Map<String, String> cacheMap;

	private ResponseCache() {
		try {
			// A failed load keeps whatever map was already there; a null result becomes a fresh
			// empty map below.
			cacheMap = (HashMap<String, String>) DYPRQSharedPreferences
					.getSingleton().loadObj("cacheMap");
		} catch (Exception e) {

		}
		if (cacheMap == null)
			cacheMap = new HashMap<String, String>();
	}

	public static ResponseCache getSingleton() {
		if (singleton == null)
			singleton = new ResponseCache();
		return singleton;
	}

	public static void init() {
		singleton = new ResponseCache();
	}

	private static void saveCache() {
		DYPRQSharedPreferences.getSingleton().saveObj("cacheMap", cacheMap);
	}

	public void clear() {
		cacheMap.clear();
		DYPRQSharedPreferences.getSingleton().saveObj("cacheMap", cacheMap);
	}

	public void put(DYPRequstParams params, JSONObject json, int requestKey) {
		// This exemption list must match the one in get, or entries would be written that are
		// never read.
		if (requestKey == RequestKey.REQUEST_GET_COMMENT_LIST
				|| requestKey == RequestKey.REQUEST_FAVE_LIST
				|| requestKey == RequestKey.REQUEST_GET_REGION_CODE
				|| requestKey == RequestKey.REQUEST_SMSG_LIST
				|| requestKey == RequestKey.REQUEST_PRE_ADD
				|| requestKey == RequestKey.REQUEST_PRE_EDIT
				|| requestKey == RequestKey.REQUEST_GET_WEATHER_NEW)
			return;
		try {
			String key = makeKey(params.map, requestKey);
			// This adds fields to the caller's object. The expiry is one hour ahead, stored as a
			// string: at now = 1,000,000 ms it is "3601000", and getLong parses it back.
			json.put("cache_flag", "2"); // for called from cache
			json.put("expire_time",
					"" + (System.currentTimeMillis() + 1000 * 60 * 60));
			cacheMap.put(key, json.toString());
			DebugLog.d("CACHE_FLAG", requestKey + " push key:" + key);
			// Every put rewrites the whole map to preferences.
			saveCache();
		} catch (JSONException e) {
		}
	}

	public JSONObject get(DYPRequstParams params, int requestKey,
			boolean isGet4Fail) {
		try {
			// A cache_flag in params asks for fresh data, so only the failure fallback reads the
			// cache then.
			if (params.map.containsKey("cache_flag") && !isGet4Fail)
				return null;
			if (requestKey == RequestKey.REQUEST_GET_COMMENT_LIST
					|| requestKey == RequestKey.REQUEST_FAVE_LIST
					|| requestKey == RequestKey.REQUEST_GET_REGION_CODE
					|| requestKey == RequestKey.REQUEST_SMSG_LIST
					|| requestKey == RequestKey.REQUEST_PRE_ADD
					|| requestKey == RequestKey.REQUEST_PRE_EDIT
					|| requestKey == RequestKey.REQUEST_GET_WEATHER_NEW)
				return null;
			String key = makeKey(params.map, requestKey);
			DebugLog.d("CACHE_FLAG", requestKey + " get key:" + key);
			if (cacheMap.containsKey(key)) {
				JSONObject cacheObj = new JSONObject(cacheMap.get(key));
				long time = cacheObj.getLong("expire_time");
				if (System.currentTimeMillis() > time) {
					// Removed in memory only; the stored copy changes at the next save.
					cacheMap.remove(key);
					return null;
				}
				return cacheObj;
			}
		} catch (JSONException e) {
			return null;
		}
		return null;
	}

	/**
	 * Builds a list of the request key followed by key and value pairs in the map's iteration
	 * order, then hashes its toString. For example, key 3 with {id=5, sid=x} gives "[3, id, 5]".
	 */
	public String makeKey(Map map, int requestKey) {
		Iterator iter = map.entrySet().iterator();
		List<String> valueList = new LinkedList<String>();
		valueList.add(requestKey + "");
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = entry.getKey().toString();
			String value = entry.getValue().toString();
			// volatile parameters do not take part in the cache key
			if (key.equals("cache_flag") || key.equals("sid")
					|| key.equals("longitude") || key.equals("latitude")
					|| key.equals("expire_time"))
				continue;
			valueList.add(key);
			valueList.add(value);
		}
		return getMD5Str(valueList.toString());
	}

	/**
	 * Each digest byte becomes two hex digits, so 0x0A gives "0A" and the result is 32 uppercase
	 * characters.
	 */
	private String getMD5Str(String str) {
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.reset();

			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}

		return md5StrBuff.toString().toUpperCase(Locale.getDefault());
	}

	/**
	 * Pass the same params map used for the request, or the hash will not match the stored entry.
	 */
	public void delCache(Map<String, String> map, int requestKey) {
		cacheMap.remove(makeKey(map, requestKey));
		saveCache();
	}
}
