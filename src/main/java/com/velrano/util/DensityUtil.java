package com.velrano.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Converts dp values to pixels with the screen density of the context given to init.
 */
public class DensityUtil {

	private static DensityUtil singleton;
	private static Context mContext;

	private float density;

	private DensityUtil() {
		// Before init the system density is used.
		density = (mContext != null ? mContext.getResources() : Resources.getSystem())
				.getDisplayMetrics().density;
	}

	public static void init(Context context) {
		mContext = context;
		singleton = new DensityUtil();
	}

	public static DensityUtil getSingleton() {
		if (singleton == null)
			singleton = new DensityUtil();
		return singleton;
	}

	/**
	 * Rounds to the nearest pixel, e.g. 45dp at density 1.5 gives 68.
	 */
	public int dip2px(float dpValue) {
		return (int) (dpValue * density + 0.5f);
	}
}
