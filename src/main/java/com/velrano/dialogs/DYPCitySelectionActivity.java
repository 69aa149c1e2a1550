/*
 * Three-level region picker over the region JSON from UserInfo: "data" holds provinces, and each
 * entry's "sub_list" holds the next level, areas then cities. index_back is the current level (0
 * to 2) and decides which array the DYPCityAdapter shows and what the left title button does.
 * selectCityIndex moves down a level or, at cities, returns the pick with result code 103. Indices
 * and level persist in the CITY_SELECTION preferences, together with the city name and code the
 * static getters read.
 */
package com.velrano.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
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

public class DYPCitySelectionActivity extends Activity implements
		View.OnClickListener, DYPCityAdapterCallback {
	Button bt_title_lb;
	Button bt_title_rb;
	TextView tv_title;
	ListView lv;

	public final static String TAG_PROVINCE = "TAG_PROVINCE";
	public final static String TAG_AREA = "TAG_AREA";
	public final static String TAG_CITY = "TAG_CITY";
	public final static String TAG_BACK = "TAG_BACK";
	public final static String TAG_CITY_REGION_CODE = "TAG_CITY_REGION_CODE";

	public static final String TAG_CITY_NAME = "TAG_CITY_NAME";

	/**
	 * Current province, area and city positions and level; readSetting overwrites them from
	 * preferences.
	 */
	int index_Province = 0;
	int index_Area = 0;
	int index_City = 0;
	int index_back = 0;

	DYPCityAdapter adapter;
	JSONObject jsonObj;

	JSONArray provinceArray = null;
	JSONArray areaArray = null;
	JSONArray cityArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_city_selection_activity);

		findViews();
		addListeners();

		bt_title_rb.setVisibility(View.INVISIBLE);

		init();
	}

	void findViews() {
		bt_title_lb = (Button) findViewById(R.id.tb_lbt);
		bt_title_rb = (Button) findViewById(R.id.tb_rbt);
		tv_title = (TextView) findViewById(R.id.tb_title);
		lv = (ListView) findViewById(R.id.dcsa_city_lv);
	}

	void addListeners() {
		bt_title_lb.setOnClickListener(this);
	}

	/**
	 * Any exception here ends in the error toast and finish; a failed parse only prints, leaving
	 * jsonObj null, so getProvinceArray then throws a NullPointerException into that outer catch.
	 */
	void init() {
		try {
			bt_title_lb.setBackgroundResource(R.drawable.button_back);

			String regionData = UserInfo.getSingleton().getRegionData();

			try {
				jsonObj = new JSONObject(regionData);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			readSetting();
			provinceArray = getProvinceArray();

			areaArray = getAreaArray(index_Province);
			cityArray = areaArray == null ? null : getCityArray(index_Area);

			// The adapter starts on provinces and is switched to the restored level's array, so
			// reopening shows where the last saved visit stopped.
			adapter = new DYPCityAdapter(this, provinceArray, this);
			lv.setAdapter(adapter);

			changePage();
			switch (index_back) {
			case 0:
				adapter.setArray(provinceArray);
				break;
			case 1:
				adapter.setArray(areaArray);
				break;
			case 2:
				adapter.setArray(cityArray);
				break;
			default:
				break;
			}

			lv.setSelection(0);
		} catch (Exception e) {
			ToastMaker.showToastLong(DYPCitySelectionActivity.this, "地区信息读取错误");
			finish();
		}
	}

	void changePage() {
		switch (index_back) {
		case 0:
			bt_title_lb.setText("取消");
			break;
		case 1:
			bt_title_lb.setText("省");
			break;
		case 2:
			bt_title_lb.setText("市");
			break;
		default:
			break;
		}
	}

	void saveSetting() {
		SharedPreferences sp = getSharedPreferences("CITY_SELECTION",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(TAG_PROVINCE, index_Province);
		editor.putInt(TAG_AREA, index_Area);
		editor.putInt(TAG_CITY, index_City);
		editor.putInt(TAG_BACK, index_back);

		editor.commit();
	}

	void readSetting() {
		SharedPreferences sp = getSharedPreferences("CITY_SELECTION",
				Context.MODE_PRIVATE);
		index_Province = sp.getInt(TAG_PROVINCE, 0);
		index_Area = sp.getInt(TAG_AREA, 0);
		index_City = sp.getInt(TAG_CITY, 0);
		index_back = sp.getInt(TAG_BACK, 0);

	}

	JSONArray getProvinceArray() {
		JSONArray jsonArray = null;
		try {
			jsonArray = jsonObj.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * A JSONException, such as from a missing "sub_list", is swallowed and null returned;
	 * selectCityIndex checks for that null.
	 */
	JSONArray getAreaArray(int index) {
		JSONArray jsonArray = null;
		try {
			JSONObject obj = (JSONObject) provinceArray.get(index);
			jsonArray = obj.getJSONArray("sub_list");

		} catch (JSONException e) {
		}

		return jsonArray;
	}

	JSONArray getCityArray(int index) {
		JSONArray jsonArray = null;
		try {
			JSONObject obj = (JSONObject) areaArray.get(index);
			jsonArray = obj.getJSONArray("sub_list");

		} catch (JSONException e) {
		}

		return jsonArray;
	}

	/**
	 * The switch reads the level before the decrement, showing the array one level up; the new
	 * level is not saved, as only selectCityIndex calls saveSetting.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == bt_title_lb.getId()) {
			switch (index_back) {
			case 0:
				finish();
				break;
			case 1:
				bt_title_lb.setText("取消");
				adapter.setArray(provinceArray);
				break;
			case 2:
				bt_title_lb.setText("省");
				adapter.setArray(areaArray);
				break;
			default:
				break;
			}
			index_back--;
		}
	}

	public static String getRegionName(Context context) {
		SharedPreferences sp = context.getSharedPreferences("CITY_SELECTION",
				Context.MODE_PRIVATE);
		return sp.getString(TAG_CITY_NAME, "全北京市");
	}

	/**
	 * Stored as a long and returned as a decimal string, with 110100 used when nothing is saved.
	 */
	public static String getRegionCode(Context context) {
		SharedPreferences sp = context.getSharedPreferences("CITY_SELECTION",
				Context.MODE_PRIVATE);
		return String.valueOf(sp.getLong(TAG_CITY_REGION_CODE, 110100));
	}

	/**
	 * At level 0 or 1 the chosen entry's "sub_list" is shown and index_back rises by one; for
	 * example tapping position 3 at level 0 sets index_Province to 3 and index_back to 1, then
	 * saves both.
	 */
	@Override
	public void selectCityIndex(int index) {

		try {
			switch (index_back) {
			case 0:
				areaArray = getAreaArray(index);
	             if (areaArray == null){
					ToastMaker.showToastLong(DYPCitySelectionActivity.this,
							"地区信息读取错误");
					finish();	
					return;
	             }
				adapter.setArray(areaArray);
				index_Province = index;
				index_back++;
				changePage();
				break;
			case 1:
				 cityArray = getCityArray(index);
				  if (cityArray == null){
						ToastMaker.showToastLong(DYPCitySelectionActivity.this,
								"地区信息读取错误");
						finish();	
						return;
		             }
				adapter.setArray(cityArray);
				index_Area = index;
				index_back++;
				changePage();
				break;
			case 2:
				// A missing "id" or "name" throws; the catch only prints, so no result is set and
				// the activity stays open.
				JSONObject jsonObj = cityArray.getJSONObject(index);
				Intent data = new Intent();
				data.putExtra("region_code", jsonObj.getLong("id"));
				data.putExtra("name", jsonObj.getString("name"));
				// optDouble gives NaN for a missing "ln" or "la" instead of throwing.
				data.putExtra("lon", jsonObj.optDouble("ln"));
				data.putExtra("lat", jsonObj.optDouble("la"));

				SharedPreferences sp = getSharedPreferences("CITY_SELECTION",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(TAG_CITY_NAME, jsonObj.getString("name"));
				editor.putLong(TAG_CITY_REGION_CODE, jsonObj.getLong("id"));
				editor.commit();

				setResult(103, data);
				index_City = index;
				// index_back is saved as 2, so the next open starts on this city list.
				saveSetting();

				finish();
				return;
			default:
				break;
			}

			lv.setSelection(0);
			saveSetting();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
