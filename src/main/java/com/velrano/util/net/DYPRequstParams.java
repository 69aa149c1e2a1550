package com.velrano.util.net;

import com.velrano.util.MathUtil;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request parameters of every API call: loopj RequestParams that also keep the caller's text
 * fields in map, which ResponseCache turns into cache keys. addSign adds "tm" and "sign" to the
 * request only, so they stay out of map and out of the cache keys.
 */
public class DYPRequstParams extends RequestParams {

	private static final long serialVersionUID = 1L;

	/**
	 * The text fields put by the caller, name to value. A HashMap, like the maps the screens build
	 * for ResponseCache.delCache, so equal fields give the same cache key. Files are not in it.
	 */
	public Map<String, String> map = new HashMap<String, String>();

	public DYPRequstParams() {
		super();
	}

	@Override
	public void put(String key, String value) {
		super.put(key, value);
		if (key != null && value != null)
			map.put(key, value);
	}

	@Override
	public void put(String key, int value) {
		super.put(key, value);
		if (key != null)
			map.put(key, String.valueOf(value));
	}

	@Override
	public void put(String key, long value) {
		super.put(key, value);
		if (key != null)
			map.put(key, String.valueOf(value));
	}

	@Override
	public void put(String key, Object value) {
		super.put(key, value);
		if (key != null && value != null)
			map.put(key, String.valueOf(value));
	}

	@Override
	public void remove(String key) {
		super.remove(key);
		map.remove(key);
	}

	/**
	 * Adds "tm" (milliseconds, unless the caller put its own tm) and "sign" to the request and
	 * returns the sign: the 32-digit MD5 of the text fields and tm, sorted by name and joined as
	 * "k1=v1&k2=v2...". Files are not part of the sign. Neither field enters map.
	 */
	public String addSign() {
		TreeMap<String, String> fields = new TreeMap<String, String>(map);
		fields.remove("sign");
		String tm = fields.get("tm");
		if (tm == null) {
			tm = String.valueOf(System.currentTimeMillis());
			fields.put("tm", tm);
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		String sign = MathUtil.get32MD5(sb.toString());
		super.put("tm", tm);
		super.put("sign", sign);
		return sign;
	}
}
