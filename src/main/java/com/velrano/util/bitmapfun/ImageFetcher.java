package com.velrano.util.bitmapfun;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.velrano.R;
import com.velrano.util.ToastMaker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A simple subclass of {@link ImageResizer} that fetches and resizes images fetched from a URL.
 */
public class ImageFetcher extends ImageResizer {
    private static final String TAG = "ImageFetcher";
    /**
     * Cap for the HTTP image disk cache: 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

    public static final String HTTP_CACHE_DIR = "http";

    /**
     * Initialize providing a target image width and height for the processing images.
     * @param context
     * @param imageWidth
     * @param imageHeight
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
        init(context);
    }

    /**
     * Initialize providing a single target image size (used for both width and height);
     * @param context
     * @param imageSize
     */
    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
        init(context);
    }

    /**
     * Only warns with a toast when offline; construction continues either way.
     */
    private void init(Context context) {
         checkConnection(context);
    }
    
    private void checkConnection(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
        		.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            ToastMaker.showToastLong(context, "网络链接失败!");
        }
    }

    /**
     * The main process method.
     *
     * @param data The data to load the bitmap, in this case, a regular http URL
     * @return The downloaded and resized bitmap
     */
    private Bitmap processBitmap(String data,String tag) {
        // Download a bitmap, write it to a file
        final File f = downloadBitmap(mContext, data,tag);

        if (f != null) {
            // Return a sampled down version
            final Bitmap bitmap = decodeSampledBitmapFromFile(f.toString(), mImageWidth,
                    mImageHeight);
            return bitmap;
        }

        return null;
    }
    
    
    
    /**
     * The main process method.
     *
     * @param data The data to load the bitmap, in this case, a regular http URL
     * @return The downloaded and resized bitmap
     */
    @Override
    protected Bitmap processBitmap(Object data,String tag) {
    	// Any data object is used through its string form as the URL.
    	return processBitmap(String.valueOf(data),tag);
    }

    /**
     * Download a bitmap from a URL, write it to a disk and return the File pointer. This
     * implementation uses a simple disk cache.
     *
     * @param context The context to use
     * @param urlString The URL to fetch
     * @return A File pointing to the fetched bitmap
     */
    public static File downloadBitmap(Context context, String urlString,String tag) {
    	// Each URL has a cache file plus a ".dat" side file holding
    	// "etag_fetchSeconds_maxAgeSeconds".
    	File cacheDir =  DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR);
    	final DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, HTTP_CACHE_SIZE);
    	final File cacheFile = new File(cache.createFilePath(urlString));
    	final File cacheDatFile = new File(cache.createFilePath(urlString)+".dat");
    	
    	String etag = "" ;
    	// The default max age is 86,400 seconds (one day). A time of -1 means no known fetch time,
    	// and the freshness check below always treats that as expired.
    	long time = -1 , expries = 24*3600 ;//default fetch image network interface every 24*3600 seconds
    	if (cacheDatFile.exists()) {
    		String data = ImageHelper.file2oneLine(cacheDatFile);
    		if (!TextUtils.isEmpty(data)) {
    			String[] tmp = data.split("_");
    			// Only a line with exactly three parts is used. Anything else keeps the defaults.
    			if (tmp != null && tmp.length == 3) {
    				etag = tmp[0];
    				time = Long.valueOf(tmp[1]);
    				expries = Long.valueOf(tmp[2]) ;
    			}
    		}
    	}
    	
    	//if above 获取有错,则从tag中获取时间 和 过期时间
    	if (time == -1 && !TextUtils.isEmpty(tag)) {
    		String[] tmp = tag.split("_") ;
    		time = Long.valueOf(tmp[0]);
    		expries = Long.valueOf(tmp[1]) ;
    	}
    	
    	//can return cache if not expired
    	if (!cache.containsKey(urlString)
    			||(/*now*/System.currentTimeMillis()/1000/*seconds*/ >= time + expries)) {
    		BufferedOutputStream out = null;
    		OutputStreamWriter osw = null;
             Utils.disableConnectionReuseIfNecessary();
             HttpURLConnection urlConnection = null;
    
             try {
                 final URL url = new URL(urlString);
                 urlConnection = (HttpURLConnection) url.openConnection();
                 //set http header referer
                 urlConnection.setRequestProperty("referer", 
                		 "http://api.fishing-app.example/client/android/"+context.getString(R.string.version_code));
                 
                 //set http header etag
                 if (!TextUtils.isEmpty(etag)) { 
                	 // Sends the stored etag so the server may answer 304.
                	 urlConnection.setRequestProperty("If-None-Match", etag);
                 }
                 
                 urlConnection.connect();
                 
                 if (!cacheDatFile.exists()) {
                	 cacheDatFile.createNewFile();
                 }
                 // The .dat file is rewritten with the response ETag and the current second before
                 // the status is read, so a 304 also restarts the max-age window.
                 etag = urlConnection.getHeaderField("ETag"); //get new etag
                 osw = new OutputStreamWriter(
                			 new FileOutputStream(cacheDatFile));
                 osw.write(etag+"_"+System.currentTimeMillis()/1000+"_"+expries);
                 
                 //lean return if 304 
                 if (urlConnection.getResponseCode() == 304) {
                	 // On 304, the existing cache file is returned as is.
                	 return cacheFile ;
                 }
                 final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
                 out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8 * 1024);
    
                 int b;
                 // Copies byte by byte through 8 KB buffers into the cache file.
                 while ((b = in.read()) != -1) {
                     out.write(b);
                 }
    
                 return cacheFile;
    
    		 } catch (final Exception e) {
                 // Any failure returns null, which processBitmap passes on as a null bitmap. A body
                 // cut off while being copied is not kept as cache: the file and its .dat go, so
                 // the next load fetches the image again.
                 if (out != null) {
                     cacheFile.delete();
                     cacheDatFile.delete();
                 }
                 return null;
             }finally {
    		 	if (osw != null) {
    		 		try{osw.close();}catch(Exception e) {}
    		 	}
    			 if (urlConnection != null) {
                     urlConnection.disconnect();
                 }
                 if (out != null) {
                     try {
                         out.close();
                     } catch (final Exception e) {}
                 }
             }
    	}else {
    		return cacheFile ; 
    	}
    }
    
}
