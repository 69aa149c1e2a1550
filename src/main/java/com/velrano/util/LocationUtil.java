/*
 * Obtains the device location through the location library's LocationClient and copies it into
 * UserInfo. init stores the context and builds the client with its options, and start begins a
 * request. The listener stores the first non-null fix in loc, saves its latitude and longitude,
 * then stops the client. Until a fix arrives, getLocation falls back to the coordinates saved in
 * UserInfo.
 */
package com.velrano.util;

import android.content.Context;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.velrano.local.UserInfo;

public class LocationUtil {

	private static LocationUtil singlton;
	private static Context mContext;
	
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	
	private LocationUtil(){
		initLocationMsg();
	}
	
	public static LocationUtil getSingleton(){
		if(singlton == null) singlton = new LocationUtil();
		return singlton;
	}
	
	void initLocationMsg(){
		mLocationClient = new LocationClient(mContext);
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		
		option.setOpenGps(true);// 打开gps

		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Although a repeating scan span is set, the listener stops the client after the first
		// non-null result, so each start yields at most one stored fix.
		option.setScanSpan(1000);
		
		mLocationClient.setLocOption(option);
	}
	
public void start(){
		
		// An already running client is skipped, so a second start while waiting neither restarts
		// nor re-requests.
		if(mLocationClient!=null&&!mLocationClient.isStarted()){
			mLocationClient.start();
			mLocationClient.requestLocation();
		}		
	}
	
	
	public void close(){
		
		if(mLocationClient!=null&&mLocationClient.isStarted())
			mLocationClient.stop();
	}
	
	
	
	public class MyLocationListener implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location){
			if (location != null){
				// The fix replaces any earlier one and stays in loc after the client stops, so
				// getLocation keeps returning it.
				loc = location;
				UserInfo.getSingleton().setUserLocation(loc.getLatitude(), loc.getLongitude());
				close();
			}
		}
	}





	public BDLocation loc;
	public static void init(Context context){
		mContext = context;
		singlton = new LocationUtil();
	}
	
	public BDLocation getLocation(){
		BDLocation loc = null;
		if(this.loc == null)
		{
			double lon = UserInfo.getSingleton().getLon();
			double lat = UserInfo.getSingleton().getLat();
			// A saved coordinate of exactly 0 counts as unset: lon 120.1 with lat 0 returns null.
			if(lon == 0 || lat == 0) return null;
			loc = new BDLocation();
			loc.setLongitude(lon);
			loc.setLatitude(lat);
			return loc;
		}
		
		return this.loc;
	}

	public boolean isGPSOpen(){
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		
		//gps定位
		boolean isGPSProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		//wifi定位
		boolean isWIFIProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return isGPSProvider || isWIFIProvider;
	}
}
