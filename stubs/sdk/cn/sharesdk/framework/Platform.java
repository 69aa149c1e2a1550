package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's Platform: one place to share to (QQ, QZone, WechatMoments). Nothing is
 * sent anywhere: share() keeps the parameters it was given and reports a completed share to the
 * platform's PlatformActionListener.
 */
public abstract class Platform {

	/** Share type for sharing only an image (0, the default, leaves it to the platform). */
	public static final int SHARE_IMAGE = 2;

	/** The action reported to the PlatformActionListener for a share. */
	public static final int ACTION_SHARE = 9;

	/**
	 * What to share. The fields are public; the setters are the ones the app calls.
	 */
	public static class ShareParams {
		public String title;
		public String titleUrl;
		public String text;
		public String imagePath;
		public String imageUrl;
		public String url;
		public String comment;
		public int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}

	protected final Context context;
	private final String name;
	private final String label;
	private PlatformActionListener listener;
	private ShareParams lastShared;

	/** name: the platform's NAME; label: the name shown in the share panel. */
	protected Platform(Context context, String name, String label) {
		this.context = context;
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * "Shares" the parameters: keeps them (see getLastShared) and reports onComplete.
	 */
	public void share(ShareParams params) {
		lastShared = params;
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	/**
	 * The parameters of the last share on this platform, or null.
	 */
	public ShareParams getLastShared() {
		return lastShared;
	}
}
