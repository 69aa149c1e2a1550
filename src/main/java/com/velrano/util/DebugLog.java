package com.velrano.util;

import android.util.Log;

/**
 * The app's debug log. Messages go to the Android log at debug level under the given tag.
 */
public class DebugLog {

	public static void d(String tag, String msg) {
		// Log.d rejects a null message, so null is logged as the text "null".
		Log.d(tag, "" + msg);
	}
}
