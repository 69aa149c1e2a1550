/*
 * Bitmap file helpers: JPEG writing, GPS EXIF tags and drawing a Drawable into a Bitmap. saveLocal
 * gives ShareHelper its shareable file; the EXIF readers turn rational degree/minute/second
 * strings into signed decimal degrees and give 0 on any failure.
 */
package com.velrano.util.bitmapfun;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import com.velrano.util.LocalUserFile;
import com.velrano.util.LocationUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageCommonFun {
	
	/**
	 * 压缩图片并写入文件
	 * @param bmp
	 * @param filename
	 */
	public static void compressBmpToFile(Bitmap bmp, String filename) {
		
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality starts at 75 and drops by 10 while the JPEG is over 100 KB, trying 75, 65, ...,
        // 15, 5; the loop stops at 5 even if still too large. Integer division means only 103424
        // bytes or more count as over.
        int options = 75;
        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // check size
        while (baos.toByteArray().length / 1024 > 100 && options >= 10) { //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();//重置baos即让下一次的写入覆盖之前的内容
            options -= 10;//图片质量每次减少10
            bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);//将压缩后的图片保存到baos中
        }

        FileOutputStream fos = null;
        try {
            try {
                // The file is truncated, not appended; if opening fails, fos stays null, the flush
                // in finally throws into the empty catch, and nothing is written.
                File file = new File(filename);
                // if file doesnt exists, then create it
                fos = new FileOutputStream(file, false);

                fos.write(baos.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                fos.flush();
                fos.close();
            } catch (Exception e) {

            }
        }
    }
	/**
	 * save local and return file path
	 * @param bitmap
	 * @return file path
	 */
	public static String saveLocal( final Bitmap bitmap){
		// One fixed name, so each call overwrites the previous call's image; an empty string
		// return signals failure.
		String file_path = LocalUserFile.FOLDER_NAME+"tmp.jpg";
		try {
			File file = new File(file_path);
			// 已存在则先删了再创建
			if (file.exists()) {
				try {
					file.delete();
					file.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				try {
					file.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			FileOutputStream fos;
			
			fos = new FileOutputStream(file_path);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			} finally {
				fos.close();
			}
			return file_path;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Stores the current location as plain decimal strings; an exception before saveAttributes is
	 * swallowed and leaves the file unchanged.
	 */
	public static void addGPS4Image(String file){
		try {
			ExifInterface exif = new ExifInterface(file);
			exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, String.valueOf(LocationUtil
					.getSingleton().getLocation().getAltitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, String.valueOf(LocationUtil
					.getSingleton().getLocation().getLongitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, String.valueOf(LocationUtil
					.getSingleton().getLocation().getLatitude()));

			exif.saveAttributes();

			
		} catch (Exception e) {
		}
		
	}
	
	public static float getLatitude4Image(String file){
		// 0 also means not found, so a point on the equator cannot be told apart from a missing
		// tag.
		float lat = 0.f;
		try {
			ExifInterface exif = new ExifInterface(file);
			String latString = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			lat = convertRationalLatLonToFloat(latString, latRef);
		} catch (Exception e) {
		}
		return lat;
	}
	
	public static float getLongitude4Image(String file){
		float lon = 0.f;
		try {
			ExifInterface exif = new ExifInterface(file);
			String longString = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String longRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

			lon = convertRationalLatLonToFloat(longString, longRef);
		} catch (Exception e) {
		}
		
		return lon;
	}
	
	/**
	 * Example: "40/1,26/1,4630/100" with ref "N" gives 40 + 26/60 + 46.3/3600 ≈ 40.4462; "S" or
	 * "W" flips the sign. Degrees and minutes are cut to whole numbers, so "305/10" degrees counts
	 * as 30.
	 */
	private static float convertRationalLatLonToFloat(
            String rationalString, String ref) {

			float result = 0;
	try {	
			String[] parts = rationalString.split(",");

		        String[] pair;
		        pair = parts[0].split("/");
		        int degree = (int) (Float.parseFloat(pair[0].trim()) / Float.parseFloat(pair[1].trim()));
		
		        pair = parts[1].split("/");
		        int minutes = (int) (Float.parseFloat(pair[0].trim()) / Float.parseFloat(pair[1].trim()));
		
		        pair = parts[2].split("/");
		        float seconds = Float.parseFloat(pair[0].trim()) / Float.parseFloat(pair[1].trim());
		

			result =  degree + (minutes / 60.0f) + (seconds / 3600.0f);
			if ((ref.equals("S") || ref.equals("W"))) {
				result = -result;
			}
	} catch (RuntimeException ex) {
		// A null string or ref, fewer than three parts, or a bad number all end here with 0.
		result = 0 ;
	}
			return result;
		}
	  
	  public static Bitmap convertDrawable2BitmapByCanvas(Drawable drawable) {
		  Bitmap bitmap = Bitmap
		                  .createBitmap(
		                                  drawable.getIntrinsicWidth(),
		                                  drawable.getIntrinsicHeight(),
		                                  drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
		  Canvas canvas = new Canvas(bitmap);
		  drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		  drawable.draw(canvas);
		  return bitmap;
		}
}
