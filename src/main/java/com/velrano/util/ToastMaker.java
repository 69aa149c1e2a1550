/*
 * Shows toasts through one shared Toast, created on the first call with that call's context, so a
 * new message replaces the text of the one on screen instead of queueing behind it.
 */
package com.velrano.util;

import android.content.Context;
import android.widget.Toast;

/**
 * @description Toast 生产工具类
 */
public class ToastMaker {

	private static Toast toast = null;

	public static void showToastLong(Context context, String text) {
		showToast(context, "" + text, Toast.LENGTH_LONG);
	}
	
	public static void showToastLong(Context context, int textID) {
		showToast(context, ""+context.getString(textID), Toast.LENGTH_LONG);
	}

	public static void showToastShort(Context context, String text) {
		showToast(context, "" + text, Toast.LENGTH_SHORT);
	}
	
	public static void showToastShort(Context context, int textID) {
		showToast(context, ""+context.getString(textID), Toast.LENGTH_SHORT);
	}

	private static void showToast(Context context, String text, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, text, duration);
		}
		String text_new = "";
		// Only the exact text "can't resolve host" is swapped for a network message; callers
		// prepend "", so a null text arrives here as "null".
		if (text.equals("can't resolve host")) {
			text_new = "网络不给力,请稍后重试";
		}else {
			text_new = text ;
		}
		toast.setDuration(duration);
		toast.setText(text_new);
		toast.show();
	}

}
