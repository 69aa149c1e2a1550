package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Stand-in for ShareSDK's entry point. initSDK sets up the platforms the app names (QQ, QZone,
 * WechatMoments); there is no account, key or network behind them.
 */
public class ShareSDK {

	private static Platform[] platforms;

	/**
	 * Sets up the platforms once; later calls keep them.
	 */
	public static synchronized void initSDK(Context context) {
		if (platforms == null) {
			Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			platforms = new Platform[] { new QQ(app), new QZone(app), new WechatMoments(app) };
		}
	}

	/**
	 * The platforms, in panel order (empty before initSDK).
	 */
	public static synchronized Platform[] getPlatformList() {
		return platforms == null ? new Platform[0] : platforms.clone();
	}

	/**
	 * The platform with this NAME, or null.
	 */
	public static synchronized Platform getPlatform(String name) {
		if (platforms != null) {
			for (Platform p : platforms) {
				if (p.getName().equals(name)) {
					return p;
				}
			}
		}
		return null;
	}
}
