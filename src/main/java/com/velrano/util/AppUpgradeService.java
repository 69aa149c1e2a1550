package com.velrano.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new app version in the background. The starting intent carries "downloadUrl" (the
 * apk address) and "version" (float, e.g. 3.9). The apk goes to the download folder under
 * LocalUserFile.FOLDER_NAME; a notification shows the progress and, when done, opens the
 * installer for the file (ACTION_VIEW on the apk, as LocalUserFile.uriForOtherApps gives it).
 */
public class AppUpgradeService extends Service {

	private static final String CHANNEL_ID = "app_upgrade";
	private static final int NOTIFY_ID = 0x5570;

	private NotificationManager notificationManager;
	/**
	 * Set while a download runs. A second start during a download is ignored.
	 */
	private volatile boolean downloading = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "版本更新",
					NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (downloading) {
			return START_NOT_STICKY;
		}
		String url = intent == null ? null : intent.getStringExtra("downloadUrl");
		if (TextUtils.isEmpty(url)) {
			url = LocalUserFile.APP_DOWNLOAD_URL;
		}
		float version = intent == null ? 0f : intent.getFloatExtra("version", 0f);
		final String downloadUrl = url;
		final String versionName = "V" + version;
		final File apk = new File(LocalUserFile.FOLDER_NAME + LocalUserFile.DOWNLOAD_PATH,
				"velrano_" + versionName + ".apk");

		downloading = true;
		notifyProgress(versionName, 0, true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = download(downloadUrl, apk, versionName);
				downloading = false;
				if (ok) {
					onDownloaded(apk, versionName);
				} else {
					notifyText(versionName, "下载失败，请稍后重试", null);
				}
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	/**
	 * Writes the reply body to a ".tmp" file next to apk and renames it when complete, so an
	 * interrupted download never leaves a broken apk behind. The notification moves in steps of
	 * at least 5 percent; without a content length it stays indeterminate.
	 */
	private boolean download(String urlString, File apk, String versionName) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		File tmp = new File(apk.getPath() + ".tmp");
		try {
			File dir = apk.getParentFile();
			if (!dir.exists() && !dir.mkdirs()) {
				return false;
			}
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.connect();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			long total = conn.getContentLength();
			in = new BufferedInputStream(conn.getInputStream(), 8 * 1024);
			out = new FileOutputStream(tmp, false);
			byte[] buf = new byte[8 * 1024];
			long done = 0;
			int lastPercent = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				if (total > 0) {
					int percent = (int) (done * 100 / total);
					if (percent - lastPercent >= 5) {
						lastPercent = percent;
						notifyProgress(versionName, percent, false);
					}
				}
			}
			out.close();
			out = null;
			if (total > 0 && done != total) {
				return false;
			}
			if (apk.exists()) {
				apk.delete();
			}
			return tmp.renameTo(apk);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
			if (tmp.exists()) {
				tmp.delete();
			}
		}
	}

	/**
	 * Opens the installer at once and leaves a notification that opens it again.
	 */
	private void onDownloaded(File apk, String versionName) {
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(LocalUserFile.uriForOtherApps(this, apk), "application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		PendingIntent pi = null;
		try {
			pi = PendingIntent.getActivity(this, 0, install,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			startActivity(install);
		} catch (RuntimeException e) {
			// No installer could take the file: the notification still tells where it is.
			e.printStackTrace();
			pi = null;
		}
		notifyText(versionName, pi != null ? "下载完成，点击安装" : "下载完成：" + apk.getPath(), pi);
	}

	private void notifyProgress(String versionName, int percent, boolean indeterminate) {
		Notification.Builder builder = newBuilder()
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle("钓友派" + versionName)
				.setContentText("正在下载 " + percent + "%")
				.setOngoing(true)
				.setProgress(100, percent, indeterminate);
		notificationManager.notify(NOTIFY_ID, builder.build());
	}

	private void notifyText(String versionName, String text, PendingIntent pi) {
		Notification.Builder builder = newBuilder()
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle("钓友派" + versionName)
				.setContentText(text)
				.setAutoCancel(true);
		if (pi != null) {
			builder.setContentIntent(pi);
		}
		notificationManager.notify(NOTIFY_ID, builder.build());
	}

	@SuppressWarnings("deprecation")
	private Notification.Builder newBuilder() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return new Notification.Builder(this, CHANNEL_ID);
		}
		return new Notification.Builder(this);
	}
}
