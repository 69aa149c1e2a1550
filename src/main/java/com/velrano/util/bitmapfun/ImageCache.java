package com.velrano.util.bitmapfun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.util.LruCache;

import java.io.File;

/**
 * Cache of decoded images, keyed by the image's data string (its URL): a memory LruCache in front
 * of a DiskLruCache in the folder named by ImageCacheParams.uniqueName.
 */
public class ImageCache {

	private LruCache<String, Bitmap> mMemoryCache;
	private DiskLruCache mDiskCache;
	private ImageCacheParams mCacheParams;

	public ImageCache(Context context, ImageCacheParams cacheParams) {
		mCacheParams = cacheParams;
		File diskCacheDir = DiskLruCache.getDiskCacheDir(context, cacheParams.uniqueName);
		// Null when the folder can't be written; the memory cache still works then.
		mDiskCache = DiskLruCache.openCache(context, diskCacheDir, cacheParams.diskCacheSize);
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Utils.getBitmapSize(bitmap);
			}
		};
	}

	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		if (mMemoryCache.get(data) == null) {
			mMemoryCache.put(data, bitmap);
		}
		if (mDiskCache != null && !mDiskCache.containsKey(data)) {
			mDiskCache.put(data, bitmap, mCacheParams.compressFormat, mCacheParams.compressQuality);
		}
	}

	public Bitmap getBitmapFromMemCache(String data) {
		if (data == null) {
			return null;
		}
		return mMemoryCache.get(data);
	}

	/**
	 * Reads the file, so callers off the main thread are best. A hit is also put in memory.
	 */
	public Bitmap getBitmapFromDiskCache(String data) {
		if (data == null || mDiskCache == null) {
			return null;
		}
		Bitmap bitmap = mDiskCache.get(data);
		if (bitmap != null) {
			mMemoryCache.put(data, bitmap);
		}
		return bitmap;
	}

	public void clearCaches() {
		mMemoryCache.evictAll();
		if (mDiskCache != null) {
			mDiskCache.clearCache();
		}
	}

	/**
	 * Settings of one ImageCache. Each of the app's two image loaders (small and big) holds 1/16 of
	 * the heap in memory and 10 MB on disk.
	 */
	public static class ImageCacheParams {
		public String uniqueName;
		public int memCacheSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 16);
		public int diskCacheSize = 10 * 1024 * 1024;
		public CompressFormat compressFormat = CompressFormat.JPEG;
		public int compressQuality = 75;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}
}
