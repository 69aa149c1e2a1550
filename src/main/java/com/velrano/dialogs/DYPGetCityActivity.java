/*
 * Runs a three-level region picker (province, area, city) over a JSON tree read from UserInfo, and
 * returns the chosen city to the caller. index_back holds the current level and decides what a row
 * tap does in selectCityIndex and what the left title button does in onClick. A tap at level 0 or
 * 1 loads that entry's "sub_list" into the shared adapter and moves one level down. The button
 * moves one level up, or closes at level 0. A tap at level 2 returns the city's id, name and
 * coordinates under code 103. It also stores the name and id in the "CITY_SELECTION" preferences
 * that getRegionName and getRegionCode read.
 */
package com.velrano.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.adapters.DYPCityAdapter;
import com.velrano.callback.DYPCityAdapterCallback;
import com.velrano.local.UserInfo;
import com.velrano.util.ToastMaker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPGetCityActivity extends Activity implements OnClickListener, DYPCityAdapterCallback {
	
	public static final String TAG_CITY = "TAG_CITY";
	public static final String TAG_PROVINCE = "TAG_PROVINCE";
	public static final String TAG_AREA = "TAG_AREA";
	public static final String TAG_BACK = "TAG_BACK";
	
	public static final String TAG_CITY_NAME = "TAG_CITY_NAME";
	public static final String TAG_CITY_REGION_CODE = "TAG_CITY_REGION_CODE";
	
	Button bt_title_lb, bt_title_rb;
	TextView tv_title;
	ListView lv;
	
	DYPCityAdapter adapter;
	
	JSONObject jsonObj;
	
	/**
	 * These are the indices init uses to preload the lower levels. readSetting sets nothing, so
	 * they stay 0 and init preloads the first province's first area.
	 */
	int index_Province = 0;
	int index_Area = 0;
	int index_City = 0;
	// current list level: 0 = provinces, 1 = areas, 2 = cities
	int index_back = 0;

	JSONArray provinceArray = null;
	JSONArray areaArray = null;
	JSONArray cityArray = null;
	
	boolean showTitle = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_city_selection_activity);
		
		// With showTitle, the left button keeps a fixed prompt on a transparent background, and
		// changePage and onClick leave its text alone.
		showTitle = getIntent().getBooleanExtra("showTitle", false);
		
		findViews();
		addListeners();
		bt_title_rb.setVisibility(View.INVISIBLE);
		init();
	}

	void findViews(){
		bt_title_lb = (Button) findViewById(R.id.tb_lbt);
		bt_title_rb = (Button) findViewById(R.id.tb_rbt);
		tv_title = (TextView) findViewById(R.id.tb_title);
		
		lv = (ListView) findViewById(R.id.dcsa_city_lv);
	}
	
	void addListeners() {
		bt_title_lb.setOnClickListener(this);
	}
	
	void init(){
		
		try{
			if(showTitle){
				bt_title_lb.setText("请设置你的位置");
				bt_title_lb.setBackgroundColor(getResources().getColor(R.color.transparent));
			}else{
				bt_title_lb.setBackgroundResource(R.drawable.button_back);
			}
			String regionData = UserInfo.getSingleton().getRegionData();
	        
			try {
				// A parse failure only prints the trace and leaves jsonObj null. The null makes
				// getProvinceArray throw past its own JSONException catch, so init's outer catch
				// shows the error toast and closes.
				jsonObj = new JSONObject(regionData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			readSetting();
			
			provinceArray = getProvinceArray();
	        areaArray = getAreaArray(index_Province);
	        // The city level is loaded only when an area list exists, so a province without
	        // "sub_list" leaves cityArray null here instead of throwing.
	        cityArray = areaArray == null ? null : getCityArray(index_Area);
	        
			adapter = new DYPCityAdapter(DYPGetCityActivity.this, provinceArray, DYPGetCityActivity.this);
			lv.setAdapter(adapter);
			
			changePage();
			
			// index_back is still 0 here, so the province list is shown.
			switch(index_back){
			case 0:			
				adapter.setArray(provinceArray);
				break;
			case 1:
				adapter.setArray(areaArray);
				break;
			case 2:
				adapter.setArray(cityArray);
				break;
			}
			
			lv.setSelection(0);
			
		}catch(Exception e){
			ToastMaker.showToastLong(this, "地区信息读取错误");
			finish();
		}
	}
	
	void changePage(){
		// Without showTitle, the label names the list a press returns to: level 1 goes back to
		// provinces and level 2 goes back to areas.
		if(!showTitle){
			switch(index_back){
			case 0:
				bt_title_lb.setText("取消");
				break;
			case 1:
				
				bt_title_lb.setText("省");
				
				break;
			case 2:
				
				bt_title_lb.setText("市");
				break;
			}
		}
		
	}
	
	void saveSetting(){
		
	}
	
	void readSetting(){
		
	}

	JSONArray getProvinceArray(){
		
		JSONArray jsonArray = null;
		try {
			jsonArray = jsonObj.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	/**
	 * Returns the "sub_list" of the province at index. It returns null when the index is out of
	 * range or the entry lacks that key, and callers treat null as a data error.
	 */
	JSONArray getAreaArray(int index){
		JSONArray array = null;
		try {
			array = ((JSONObject)provinceArray.get(index)).getJSONArray("sub_list");
		} catch (JSONException e) {
			
		}
		return array;
	}
	
	JSONArray getCityArray(int index){
		JSONArray array = null;
		try {
			array = ((JSONObject)areaArray.get(index)).getJSONArray("sub_list");
		} catch (JSONException e) {
			
		}
		return array;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == bt_title_lb.getId()){  
			// Steps back one level. The decrement after the switch keeps index_back matched to the
			// list the adapter now shows.
			switch(index_back){
			case 0:
				finish();
				break;
			case 1:
				if(!showTitle) bt_title_lb.setText("取消");		
				adapter.setArray(provinceArray);
				
				break;
			case 2:
				if(!showTitle) bt_title_lb.setText("省");
				adapter.setArray(areaArray);
				break;
			}
			index_back--;
		}
	}
	
	/**
	 * Both readers return fixed defaults until a city has been chosen. The region code is stored
	 * as a long and returned as a string.
	 */
	public static String getRegionName(Context context){
		return context.getSharedPreferences("CITY_SELECTION", Context.MODE_PRIVATE).getString(TAG_CITY_NAME, "全北京市");
	}
	
	public static String getRegionCode(Context context){
		return String.valueOf(context.getSharedPreferences("CITY_SELECTION", Context.MODE_PRIVATE).getLong(TAG_CITY_REGION_CODE, 110100));
	}

	@Override
	public void selectCityIndex(int index) {
		
		try {
			JSONObject jsonObj;
			switch(index_back){
			case 0:
				areaArray = getAreaArray(index);
				if(areaArray == null){
					ToastMaker.showToastLong(this, "地区信息读取错误");
					finish();
					return;
				}
				
				adapter.setArray(areaArray);
				index_Province = index;
				
				index_back = 1;
				changePage();
				
				break;
			case 1:
				cityArray = getCityArray(index);
				
				if(cityArray == null){
					ToastMaker.showToastLong(this, "地区信息读取错误");
					finish();
					return;
				}
				
				adapter.setArray(cityArray);
				
				index_Area = index;
				
				index_back = 2;
				changePage();
				
				break;
			case 2:
				// optDouble gives NaN when "ln" or "la" is missing. getLong and getString throw
				// instead, so a city without an id or name lands in the catch below with no result
				// set.
				jsonObj = cityArray.getJSONObject(index);
				
				Intent data = new Intent();
				data.putExtra("region_code", jsonObj.getLong("id"));
				data.putExtra("name", jsonObj.getString("name"));
				data.putExtra("lon", jsonObj.optDouble("ln"));
				data.putExtra("lat", jsonObj.optDouble("la"));
				
				SharedPreferences sp = this.getSharedPreferences("CITY_SELECTION", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(TAG_CITY_NAME, jsonObj.getString("name"));
				editor.putLong(TAG_CITY_REGION_CODE, jsonObj.getLong("id"));
				editor.commit();

				setResult(103, data);

				index_City = index;
				saveSetting();
				
				finish();
				return;
			}
			
			lv.setSelection(0);
			
			saveSetting();
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		
	}

}
