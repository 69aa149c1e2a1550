/*
 * Loads images into ImageViews through two ImageFetcher instances, a small one built with 160 and
 * a big one with 480. Each has its own ImageCache and placeholder drawable. The constructor uses
 * the context stored by init, so init must come first, and init also rebuilds both fetchers and
 * caches.
 */
package com.velrano.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.velrano.R;
import com.velrano.util.bitmapfun.ImageCache;
import com.velrano.util.bitmapfun.ImageFetcher;

public class ImageLocalCache {

	private static ImageLocalCache singlton;
	private static Context mContext;
	
	private ImageLocalCache(){
		mImageFetcherSmall = new ImageFetcher(mContext, 160);
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("mImageFetcherSmall");
		mImageFetcherSmall.setImageCache(new ImageCache(mContext, cacheParams));
		mImageFetcherSmall.setLoadingImage(R.drawable.empty_photo);
		
		mImageFetcherBig = new ImageFetcher(mContext, 480);
		ImageCache.ImageCacheParams cacheParams1 = new ImageCache.ImageCacheParams("mImageFetcherBig");
		mImageFetcherBig.setImageCache(new ImageCache(mContext, cacheParams1));
		mImageFetcherBig.setLoadingImage(R.drawable.empty_photo600);
	}
	
	private ImageFetcher mImageFetcherSmall;
	private ImageFetcher mImageFetcherBig;
	
	public static ImageLocalCache getSingleton(){
		if(singlton == null) singlton = new ImageLocalCache();
		return singlton;
	}
	
	public static void init(Context context){
		mContext = context;
		singlton = new ImageLocalCache();
	}

	public void loadImageSmall(String url, ImageView imgView){
		mImageFetcherSmall.loadImage(url, imgView);
	}
	
	public void loadImageBig(String url, ImageView imgView){
		mImageFetcherBig.loadImage(url, imgView);
	}
	
	public Bitmap getBitmap(String url){
		Bitmap b = null;
		try {
			// Only the big fetcher's cache is consulted, memory first and then disk; the small
			// fetcher's cache is never searched here. A miss or any exception returns null.
			b = mImageFetcherBig.getImageCache().getBitmapFromMemCache(url);
			if(b == null){
				b = mImageFetcherBig.getImageCache().getBitmapFromDiskCache(url);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return b;
	}
	
	public void clearImageCache(){
		try {
			// Both clears share one try, so if the small cache throws, the big one is left
			// uncleared and the exception is dropped.
			mImageFetcherSmall.getImageCache().clearCaches();
			mImageFetcherBig.getImageCache().clearCaches();
		} catch (Exception e) {
		}
	}
	
}
