/*
 * Small image helpers: per-URL "etag_seconds" records in the "pic" preferences, one head JPEG at a
 * fixed external-storage path, and a first-line file reader that ImageFetcher uses for its .dat
 * cache record.
 */
package com.velrano.util.bitmapfun;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.velrano.VelraNoApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 保存图片的etag 和 时间
 *
 */
public class ImageHelper {
	/**
	 * 保存图片的相关信息 etag  和url 的获取时间
	 * @param url
	 * @param etag
	 */
	public static void saveEtag(String url,String etag) {
		SharedPreferences sp = VelraNoApplication.dypApp.getSharedPreferences("pic", Context.MODE_PRIVATE);
		// An etag "abc" saved at second 5000 is stored as "abc_5000".
		sp.edit().putString(url, etag+"_"+System.currentTimeMillis()/1000).commit();
	}
	
	/**
	 * 根据url 获取etag
	 * @param url
	 */
	public static String getEtagByUrl(String url) {
		SharedPreferences sp = VelraNoApplication.dypApp.getSharedPreferences("pic", Context.MODE_PRIVATE);
		String etag_time = sp.getString(url, "0_0");
		// Splitting at the last underscore keeps an etag containing underscores whole; an unknown
		// URL reads the default "0_0" and gives "0".
		return etag_time.substring(0, etag_time.lastIndexOf("_"));
	}
	
	public static long getTimeByUrl(String url) {
		long l = 0;
		try {
			
			SharedPreferences sp = VelraNoApplication.dypApp.getSharedPreferences("pic", Context.MODE_PRIVATE);
			String etag_time = sp.getString(url, "0_0");
			// An unknown URL or a non-numeric time gives 0.
			l = Long.valueOf(etag_time.substring(etag_time.lastIndexOf("_")+1));
		}catch(Exception e) {
			
		}
		return l;
	}
	
	public static Bitmap getHead() {
		Bitmap bitmap = null;
		try {
		String path = Environment.getExternalStorageDirectory().getPath()+"/.velrano/head.jpg";
		// Gives null when the file is missing or cannot be decoded.
		bitmap = BitmapFactory.decodeFile(path);
		}catch(Exception e) {
			
		}
		return bitmap;
	}
	
	public static void saveHead(Bitmap bm) {
		
		String path = Environment.getExternalStorageDirectory().getPath()+"/.velrano/head.jpg";
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
		FileOutputStream out = null;
			try {
				// If the .velrano directory does not exist this open fails, the error is only
				// printed and no head image is saved.
				out = new FileOutputStream(f);
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	}
	
	public static void string2File(String s , String file) {
		string2File(s,new File(file));
	}
	
	public static void string2File(String s , File file) {
		// 空实现
	}
	
	public static String file2oneLine(String file) {
		return file2oneLine(new File(file));
	}
	
	/**
	 * read first line in file 
	 * @param cacheDatFile
	 * @return
	 */
	public static String file2oneLine(File cacheDatFile) {
		InputStream is = null;
		InputStreamReader isr = null ;
		BufferedReader br = null ;
		String data = "";
		
		try{
			is = new FileInputStream(cacheDatFile);
			isr = new InputStreamReader(is);
    		br = new BufferedReader(isr);
    		// Returns null for an empty file, since readLine does, and "" when the file cannot be
    		// opened; ImageFetcher checks both with TextUtils.isEmpty.
    		data = br.readLine();
		}catch(Exception e) {
		}finally {
			// Each close is guarded separately because any of the three may still be null after a
			// failed open.
			try{br.close();}catch(Exception e) {}
			try{isr.close();}catch(Exception e) {}
			try{is.close();}catch(Exception e) {}
		}
		return data;
	}
}
