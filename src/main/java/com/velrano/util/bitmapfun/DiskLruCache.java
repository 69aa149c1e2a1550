package com.velrano.util.bitmapfun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.velrano.util.MathUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-limited file cache in one folder. Each key (an image URL) has the file
 * createFilePath(key); ImageFetcher writes those files itself, so a file found on disk counts as
 * cached even if it was not put here. When the folder grows over its limit the least recently
 * used files go first (a file's ".dat" side file goes with it). One instance per folder is shared
 * by all openCache calls.
 */
public class DiskLruCache {
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private static final Map<String, DiskLruCache> sOpened = new HashMap<String, DiskLruCache>();

	private final File mCacheDir;
	private final long mMaxCacheByteSize;
	private long mCacheByteSize = 0;
	/**
	 * File path to file size, in access order (eldest first).
	 */
	private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(32, 0.75f, true);

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxCacheByteSize = maxByteSize;
		// Files left by earlier runs are taken in, oldest first, so they are evicted first.
		File[] files = cacheDir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					long d = a.lastModified() - b.lastModified();
					return d < 0 ? -1 : (d > 0 ? 1 : 0);
				}
			});
			for (File f : files) {
				if (f.isFile() && f.getName().startsWith(CACHE_FILENAME_PREFIX)) {
					mEntries.put(f.getAbsolutePath(), f.length());
					mCacheByteSize += f.length();
				}
			}
		}
		trim();
	}

	/**
	 * Returns the cache of cacheDir, creating the folder if needed, or null if it can't be
	 * written.
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		synchronized (sOpened) {
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			if (!cacheDir.isDirectory() || !cacheDir.canWrite()) {
				return null;
			}
			String path = cacheDir.getAbsolutePath();
			DiskLruCache cache = sOpened.get(path);
			if (cache == null) {
				cache = new DiskLruCache(cacheDir, maxByteSize);
				sOpened.put(path, cache);
			}
			return cache;
		}
	}

	/**
	 * The folder uniqueName in the app's external cache folder when external storage is mounted,
	 * otherwise in its internal cache folder.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = context.getExternalCacheDir();
		}
		if (base == null) {
			base = context.getCacheDir();
		}
		return new File(base, uniqueName);
	}

	/**
	 * The file that holds key: "cache_" plus the MD5 of the key, in the cache folder.
	 */
	public String createFilePath(String key) {
		return mCacheDir.getAbsolutePath() + File.separator + CACHE_FILENAME_PREFIX
				+ MathUtil.get32MD5(key);
	}

	public synchronized boolean containsKey(String key) {
		String path = createFilePath(key);
		File f = new File(path);
		if (mEntries.containsKey(path)) {
			if (f.exists()) {
				// Touches the entry (access order) and follows a file rewritten in place.
				long len = f.length();
				mCacheByteSize += len - mEntries.put(path, len);
				return true;
			}
			remove(path);
			return false;
		}
		if (f.exists()) {
			// Written by someone else (ImageFetcher) into the folder: account for it now.
			mEntries.put(path, f.length());
			mCacheByteSize += f.length();
			trim();
			return mEntries.containsKey(path);
		}
		return false;
	}

	/**
	 * Stores data under key in the given format; a failed write leaves no entry.
	 */
	public synchronized void put(String key, Bitmap data, CompressFormat format, int quality) {
		String path = createFilePath(key);
		OutputStream out = null;
		boolean ok = false;
		try {
			out = new BufferedOutputStream(new FileOutputStream(path), 8 * 1024);
			ok = data.compress(format, quality, out);
		} catch (Exception e) {
			ok = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					ok = false;
				}
			}
		}
		if (mEntries.containsKey(path)) {
			mCacheByteSize -= mEntries.remove(path);
		}
		File f = new File(path);
		if (ok) {
			mEntries.put(path, f.length());
			mCacheByteSize += f.length();
			trim();
		} else {
			f.delete();
		}
	}

	/**
	 * The bitmap stored under key, or null.
	 */
	public synchronized Bitmap get(String key) {
		if (!containsKey(key)) {
			return null;
		}
		return BitmapFactory.decodeFile(createFilePath(key));
	}

	/**
	 * Deletes every file of the cache folder.
	 */
	public synchronized void clearCache() {
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
		}
		mEntries.clear();
		mCacheByteSize = 0;
	}

	private void remove(String path) {
		Long size = mEntries.remove(path);
		if (size != null) {
			mCacheByteSize -= size;
		}
		new File(path).delete();
	}

	private void trim() {
		while (mCacheByteSize > mMaxCacheByteSize && !mEntries.isEmpty()) {
			String eldest = mEntries.keySet().iterator().next();
			remove(eldest);
			if (!eldest.endsWith(".dat")) {
				remove(eldest + ".dat");
			}
		}
	}
}
