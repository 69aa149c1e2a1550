package com.velrano.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers. get32MD5 hashes passwords, request signs and cache file names.
 */
public class MathUtil {

	/**
	 * Returns the MD5 of the UTF-8 bytes of str as 32 lowercase hex digits, e.g. "" gives
	 * "d41d8cd98f00b204e9800998ecf8427e". A null str is hashed as "null".
	 */
	public static String get32MD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(String.valueOf(str).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : bytes) {
				int v = b & 0xFF;
				if (v < 0x10) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(v));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
