/*
 * Application entry that stores itself in the static dypApp first, so classes such as Splash can
 * reach it without a context. onCreate warns when external storage has under 10 MB free. It then
 * starts the map SDK, location tracking, navigation and the app's singletons in a fixed order, and
 * runs FaceConversionUtil.getFileText on a background thread. It also holds a string-keyed map of
 * User objects and the adm_del_show value that login writes.
 */
package com.velrano;

import android.app.Application;
import android.os.Environment;
import android.os.StatFs;

import com.baidu.mapapi.SDKInitializer;
import com.velrano.baidu.map.BaiduNavManager;
import com.velrano.bean.User;
import com.velrano.local.UserInfo;
import com.velrano.util.DensityUtil;
import com.velrano.util.DeviceUtil;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.LocationUtil;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.uploader.DYPUploadTaskManager;
import com.example.facedemo.FaceConversionUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VelraNoApplication extends Application {
	
	public static VelraNoApplication dypApp;
	/**
	 * Written by Splash from the login answer and stays 0 until then.
	 */
	public int adm_del_show=0;
	private Map<String, User> userInfos;

	@Override
	public void onCreate() {
		super.onCreate();
		dypApp=this;
		userInfos = new HashMap<String, User>();
		MobclickAgent.setDebugMode(false);
		if (getSDFreeSize()<10) {
			ToastMaker.showToastLong(this, "手机存储已满，您可能无法正常使用”钓友派“，请清理！");
		}
		
		SDKInitializer.initialize(this);
		LocationUtil.init(this);
		LocationUtil.getSingleton().start();
		BaiduNavManager.init(this);
		
		UserInfo.init(this);
		DeviceUtil.init(this);
		ImageLocalCache.init(this);//图片缓存
		DYPUploadTaskManager.init(this);
		DensityUtil.init(this);
		
		// Runs off the main thread so onCreate does not wait for it. It reads dypApp, which is
		// already set at this point.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				FaceConversionUtil.getInstace().getFileText(dypApp);
				
			}
		}).start();
	}
	public Map<String, User> getUserInfos() {
		// Recreates the map if it is null, so callers never get null back.
		if(userInfos == null){
			userInfos = new HashMap<String, User>();
		}
		return userInfos;
	}
	
	public long getSDFreeSize(){
	    //取得sdcard文件路径  
	    File path = Environment.getExternalStorageDirectory();   
	    // Free space in MB is free blocks times block size, divided twice by 1024. For example,
	    // 2000 blocks of 4096 bytes give 8,192,000 bytes, which is 7 MB after integer division, so
	    // the warning shows.
	    StatFs sf = new StatFs(path.getPath());   
	    //获取单个数据块的大小(Byte)  
	    long blockSize = sf.getBlockSize();  
	    //空闲的数据块的数量  
	    long freeBlocks = sf.getAvailableBlocks();  
	    //返回MBytes
	    return freeBlocks * blockSize / 1024 / 1024;   
	} 

}
