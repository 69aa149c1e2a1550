package com.velrano.util.bitmapfun;

import android.graphics.Bitmap;
import android.os.Build;

/**
 * Small helpers of the image loading classes.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * Before Froyo, reusing a keep-alive HttpURLConnection could corrupt later replies, so keep-alive
	 * is switched off there. Later versions are left alone.
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Bytes held by a bitmap, used to size the memory cache.
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		return bitmap.getByteCount();
	}
}
