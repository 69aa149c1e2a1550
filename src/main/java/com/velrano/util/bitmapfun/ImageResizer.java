package com.velrano.util.bitmapfun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images into ImageViews off the main thread, scaled down to about mImageWidth x
 * mImageHeight. loadImage shows the loading image at once, then looks in the memory cache, the
 * disk cache and finally processBitmap (here: decode data as a local file path; ImageFetcher
 * downloads it), and sets the result unless the view was given other data in the meantime (list
 * rows are reused).
 */
public class ImageResizer {

	/**
	 * Worker threads shared by all loaders. Daemon threads, so they never keep the process alive.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageResizer");
			t.setDaemon(true);
			return t;
		}
	});

	protected Context mContext;
	protected int mImageWidth;
	protected int mImageHeight;

	private ImageCache mImageCache;
	private int mLoadingImageResId = 0;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The data each view waits for. Read and written on the main thread only.
	 */
	private final Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();

	/**
	 * Initialize providing a target image width and height for the processing images.
	 */
	public ImageResizer(Context context, int imageWidth, int imageHeight) {
		mContext = context;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	/**
	 * Initialize providing a single target image size (used for both width and height).
	 */
	public ImageResizer(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	public void setImageCache(ImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	/**
	 * The drawable shown while an image loads, and kept when loading fails.
	 */
	public void setLoadingImage(int resId) {
		mLoadingImageResId = resId;
	}

	/**
	 * Call on the main thread. data is the image's URL (any object, through its string form); null
	 * or "" shows the loading image only.
	 */
	public void loadImage(final Object data, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		final String key = data == null ? "" : String.valueOf(data);
		if (key.length() == 0) {
			mPending.remove(imageView);
			showLoadingImage(imageView);
			return;
		}
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
		if (bitmap != null) {
			mPending.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (key.equals(mPending.get(imageView))) {
			// Already on its way into this view.
			return;
		}
		mPending.put(imageView, key);
		showLoadingImage(imageView);

		final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(imageView);
		final ImageCache cache = mImageCache;
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap result = null;
				try {
					if (cache != null) {
						result = cache.getBitmapFromDiskCache(key);
					}
					if (result == null) {
						result = processBitmap(data, null);
						if (result != null && cache != null) {
							cache.addBitmapToCache(key, result);
						}
					}
				} catch (Exception e) {
					result = null;
				} catch (OutOfMemoryError e) {
					result = null;
				}
				final Bitmap bitmap = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						ImageView view = viewRef.get();
						if (view == null || !key.equals(mPending.get(view))) {
							return;
						}
						mPending.remove(view);
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private void showLoadingImage(ImageView imageView) {
		if (mLoadingImageResId != 0) {
			imageView.setImageResource(mLoadingImageResId);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	/**
	 * Makes the bitmap for data, on a worker thread. Here data is a local file path; subclasses
	 * fetch it from elsewhere. tag may carry "fetchSeconds_maxAgeSeconds" for ImageFetcher, or null.
	 */
	protected Bitmap processBitmap(Object data, String tag) {
		return decodeSampledBitmapFromFile(String.valueOf(data), mImageWidth, mImageHeight);
	}

	/**
	 * Decodes the file scaled down by a power of two so that it is still at least reqWidth x
	 * reqHeight. Returns null when the file can't be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * The largest power of two that keeps both sides at or above the requested size, e.g. 3200 x
	 * 2400 for 800 x 800 gives 2 (1600 x 1200); 4 would make the height 600.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			while ((height / (inSampleSize * 2)) >= reqHeight && (width / (inSampleSize * 2)) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
