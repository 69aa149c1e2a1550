/*
 * Lets the user pick a place by long-pressing the base map. The pressed point's latitude and
 * longitude go back to the caller as the "lat" and "lon" double extras with RESULT_OK, and the
 * page closes at once.
 */
package com.velrano.map;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;

public class DYPMapLongSelectionActivity extends DYPBaseMapActivity {

	public static final int RESULTCODE_MAPSELECTION = 98765;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tb.middle.setText("长按选择您的地点");
		
		mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng arg0) {
				double lat,lon;
				lat = arg0.latitude;
				lon = arg0.longitude;
				
				Intent data = new Intent();
				data.putExtra("lat", lat);
				data.putExtra("lon", lon);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
	}
	
}
