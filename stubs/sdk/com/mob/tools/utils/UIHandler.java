package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Stand-in for com.mob.tools' UIHandler: hands a message to a Handler.Callback on the main thread.
 */
public class UIHandler {

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static boolean sendMessage(final Message msg, final Handler.Callback callback) {
		return MAIN.post(new Runnable() {
			@Override
			public void run() {
				callback.handleMessage(msg);
			}
		});
	}
}
