package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * Stand-in for ShareSDK's OnekeyShare panel. show() lists the platforms in a dialog; the one the
 * user picks gets the content set here (its ShareParams), changed by the app's
 * ShareContentCustomizeCallback, and is asked to share them, which reports the completed share
 * to the app's PlatformActionListener. Nothing is sent anywhere. Closing the dialog without a pick
 * shares nothing.
 */
public class OnekeyShare {

	/** The content, handed to the picked platform as it is after the app's customize callback. */
	private final Platform.ShareParams params = new Platform.ShareParams();
	private boolean silent;
	private boolean ssoDisabled;
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void setTitle(String title) {
		params.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		params.titleUrl = titleUrl;
	}

	public void setText(String text) {
		params.text = text;
	}

	public void setImagePath(String imagePath) {
		params.imagePath = imagePath;
	}

	public void setImageUrl(String imageUrl) {
		params.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		params.url = url;
	}

	public void setComment(String comment) {
		params.comment = comment;
	}

	/**
	 * Whether to share without the edit page. The panel here has no edit page, so both share
	 * straight from the pick.
	 */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/**
	 * Asks for web authorisation instead of the platform apps' single sign-on. Nothing is
	 * authorised here.
	 */
	public void disableSSOWhenAuthorize() {
		ssoDisabled = true;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.customizeCallback = callback;
	}

	public void show(Context context) {
		ShareSDK.initSDK(context);
		final Platform[] platforms = ShareSDK.getPlatformList();
		String[] labels = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			labels[i] = platforms[i].getLabel();
		}
		new AlertDialog.Builder(context).setTitle("分享到")
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(platforms[which]);
					}
				}).setNegativeButton("取消", null).show();
	}

	private void share(Platform platform) {
		if (customizeCallback != null) {
			customizeCallback.onShare(platform, params);
		}
		platform.setPlatformActionListener(callback);
		platform.share(params);
	}
}
