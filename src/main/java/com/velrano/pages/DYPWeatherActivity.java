/*
 * Shows a five-day weather forecast for the fishing spot whose JSON arrives in the
 * TAG_FISHERY_INFO extra. onCreate reads the spot's region code, turns it into a weather code
 * through CommonFun and starts the request, then binds the views and opens a spinner dialog. The
 * result comes back through the RequestCallBackDelegate methods. requestSuccess stores the
 * response in weatherJson, updateWeather copies its fields into the views, and the dialog is
 * dismissed; any failure shows a toast and closes the screen. The request is issued before
 * findViews runs, so updateWeather can fill the views only when the callback arrives after
 * onCreate has returned.
 */
package com.velrano.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.util.CommonFun;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPWeatherActivity extends Activity implements View.OnClickListener, RequestCallBackDelegate {
	public static final String TAG_FISHERY_INFO = "TAG_FISHERY_INFO";

	/**
	 * Spot data parsed from the intent extra; only region_code is read from it.
	 */
	JSONObject fisheryObj;
	// top tool bar
	ImageButton bt_back;
	ImageButton bt_submit;
	TextView tv_submit, tv_title;

	TextView tv_day1, tv_tm1;
	TextView tv_day2, tv_tm2;
	TextView tv_day3, tv_tm3;
	TextView tv_day4, tv_tm4;
	TextView tv_day5, tv_tm5;

	ImageView iv_icon1, iv_icon2, iv_icon3, iv_icon4, iv_icon5;
	TextView tv_city_name, tv_weather_kind, tv_wind, tv_date, tv_info;

	
	private ProgressDialog progDialog = null;

	/**
	 * Stays 0 when the extra fails to parse, and in that case getWeather is never called.
	 */
	int regionCode = 0;
	String weatherCode;
	/**
	 * Raw weather response, set by requestSuccess just before updateWeather reads it.
	 */
	JSONObject weatherJson;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather);
		// A JSONException here skips the request entirely, but the views are still bound and the
		// spinner still opens below.
		try {
			String jsonStr = getIntent().getStringExtra(TAG_FISHERY_INFO);
			fisheryObj = new JSONObject(jsonStr);
			regionCode = fisheryObj.getInt("region_code");
			
			weatherCode = CommonFun.getWeatherCodeByReigonCode(regionCode);
			getWeather();
		} catch (JSONException e) {
		}

		findViews();
		addListeners();
		init();
	}

	void findViews() {
		// top tool bar
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);

		tv_city_name = (TextView) findViewById(R.id.aw_city_name_tv);
		tv_weather_kind = (TextView) findViewById(R.id.aw_weather_kind_tv);
		tv_wind = (TextView) findViewById(R.id.aw_weather_wind_tv);
		tv_date = (TextView) findViewById(R.id.aw_weather_date_tv);
		tv_info = (TextView) findViewById(R.id.aw_weather_info_tv);

		tv_day1 = (TextView) findViewById(R.id.aw_weather_day1_tv);
		iv_icon1 = (ImageView) findViewById(R.id.aw_weather_icon1_iv);
		tv_tm1 = (TextView) findViewById(R.id.aw_weather_tm1_tv);

		tv_day2 = (TextView) findViewById(R.id.aw_weather_day2_tv);
		iv_icon2 = (ImageView) findViewById(R.id.aw_weather_icon2_iv);
		tv_tm2 = (TextView) findViewById(R.id.aw_weather_tm2_tv);

		tv_day3 = (TextView) findViewById(R.id.aw_weather_day3_tv);
		iv_icon3 = (ImageView) findViewById(R.id.aw_weather_icon3_iv);
		tv_tm3 = (TextView) findViewById(R.id.aw_weather_tm3_tv);

		tv_day4 = (TextView) findViewById(R.id.aw_weather_day4_tv);
		iv_icon4 = (ImageView) findViewById(R.id.aw_weather_icon4_iv);
		tv_tm4 = (TextView) findViewById(R.id.aw_weather_tm4_tv);

		tv_day5 = (TextView) findViewById(R.id.aw_weather_day5_tv);
		iv_icon5 = (ImageView) findViewById(R.id.aw_weather_icon5_iv);
		tv_tm5 = (TextView) findViewById(R.id.aw_weather_tm5_tv);

	}

	void addListeners() {
		bt_back.setOnClickListener(this);
	}

	/**
	 * Hides the right-hand toolbar controls, which this screen does not use, and opens the spinner
	 * that requestSuccess later dismisses.
	 */
	void init() {
		bt_submit.setVisibility(View.INVISIBLE);
		tv_submit.setVisibility(View.INVISIBLE);
		tv_title.setText("钓点天气");
		showProgressDialog();
	}

	// ////////////////////// REQUEST /////////////////////////////////
	void getWeather() {
		// requestSuccess checks the request key given here to tell this weather response apart
		// from other requests.
		RequestHelper weahterHelper = new RequestHelper(this, RequestKey.REQUEST_WEATHER_URL, this);
		String url = "http://m.weather.com.cn/data/" + weatherCode + ".html";
		weahterHelper.getData(url);

	}
	
	// ////////////////////// UPDATE UI /////////////////////////////
	void updateWeather(){
		// Every field is read with getString, so one missing key stops the update at that point,
		// leaving the earlier views filled, and then closes the screen with a toast.
		try {
			JSONObject info = weatherJson.getJSONObject("weatherinfo");
			tv_city_name.setText(info.getString("city"));
			tv_weather_kind.setText(info.getString("weather1"));
			tv_wind.setText(info.getString("wind1"));
			tv_date.setText(info.getString("date_y"));
			tv_info.setText(info.getString("index_d"));
			// The week field names the first forecast day, and setDates derives the other four day
			// labels from it.
			setDates(info.getString("week"));
			
			// img_title1 to img_title5 hold condition names, which getWeatherImgIdByStr maps to
			// bundled icons.
			iv_icon1.setImageResource(getWeatherImgIdByStr(info.getString("img_title1")));
			iv_icon2.setImageResource(getWeatherImgIdByStr(info.getString("img_title2")));
			iv_icon3.setImageResource(getWeatherImgIdByStr(info.getString("img_title3")));
			iv_icon4.setImageResource(getWeatherImgIdByStr(info.getString("img_title4")));
			iv_icon5.setImageResource(getWeatherImgIdByStr(info.getString("img_title5")));
			
			tv_tm1.setText(info.getString("temp1"));
			tv_tm2.setText(info.getString("temp2"));
			tv_tm3.setText(info.getString("temp3"));
			tv_tm4.setText(info.getString("temp4"));
			tv_tm5.setText(info.getString("temp5"));
		} catch (JSONException e) {
			ToastMaker.showToastLong(this, "天气数据解析失败！");
			finish();
		}
	
	}
	
	/**
	 * Fills the five day labels with consecutive weekday names starting at dateStr and wrapping
	 * from Sunday to Monday; for example, Thursday gives Thursday, Friday, Saturday, Sunday,
	 * Monday. A string that matches none of the seven names leaves the labels as they were.
	 */
	void setDates(String dateStr){
		if(dateStr.equals("星期一")){
			tv_day1.setText("星期一");
			tv_day2.setText("星期二");
			tv_day3.setText("星期三");
			tv_day4.setText("星期四");
			tv_day5.setText("星期五");
		}else if(dateStr.equals("星期二")){
			tv_day1.setText("星期二");
			tv_day2.setText("星期三");
			tv_day3.setText("星期四");
			tv_day4.setText("星期五");
			tv_day5.setText("星期六");
		}else if(dateStr.equals("星期三")){
			tv_day1.setText("星期三");
			tv_day2.setText("星期四");
			tv_day3.setText("星期五");
			tv_day4.setText("星期六");
			tv_day5.setText("星期日");
		}else if(dateStr.equals("星期四")){
			tv_day1.setText("星期四");
			tv_day2.setText("星期五");
			tv_day3.setText("星期六");
			tv_day4.setText("星期日");
			tv_day5.setText("星期一");
		}else if(dateStr.equals("星期五")){
			tv_day1.setText("星期五");
			tv_day2.setText("星期六");
			tv_day3.setText("星期日");
			tv_day4.setText("星期一");
			tv_day5.setText("星期二");
		}else if(dateStr.equals("星期六")){
			tv_day1.setText("星期六");
			tv_day2.setText("星期日");
			tv_day3.setText("星期一");
			tv_day4.setText("星期二");
			tv_day5.setText("星期三");
		}else if(dateStr.equals("星期日")){
			tv_day1.setText("星期日");
			tv_day2.setText("星期一");
			tv_day3.setText("星期二");
			tv_day4.setText("星期三");
			tv_day5.setText("星期四");
		}
		
		
		
		
		
	}

	// ////////////////////// LISTENERS //////////////////////////////////
	@Override
	public void onClick(View v) {
		if (v.getId() == bt_back.getId()) {
			this.finish();
		}

	}

	// ////////////////////// DELEGATE //////////////////////////////////
	@Override
	public void requestFail(int requestKey, String error) {
		// Any failed request ends the screen after the toast, and the error text passed in is not
		// shown.
		ToastMaker.showToastLong(this, "获取天气失败");
		this.finish();
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		// -1 stands for a response that has no readable ret field.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e2) {
		}

		// The weather response is used as it is, whatever its ret value; only other request keys
		// go through the ret check below.
		if(requestKey == RequestKey.REQUEST_WEATHER_URL){
			weatherJson = resultJson;
			updateWeather();
			dissmissProgressDialog();
		}else{
			// A missing ret (-1) or any nonzero ret counts as a failure; ret 0 on other keys does
			// nothing here.
			if(ret < 0){
				requestFail(requestKey, "数据格式错误");
				this.finish();
			}else if(ret != 0){
				dissmissProgressDialog();
				requestFail(requestKey, "数据格式错误");
				this.finish();
			}
		}
	}
	
	/**
	 * Maps a condition name to an icon; the first matching branch wins, and any unknown name keeps
	 * the sun icon set at the start. For example, 小雨 gets the small-rain icon, while 小雨-中雨 matches
	 * the moderate-rain branch and gets the big-rain icon.
	 */
	int getWeatherImgIdByStr(String weather){
		int imgId = R.drawable.w_sun;
		
		if(weather.equals("晴")){
            imgId = R.drawable.w_sun;
        }else if(weather.equals("雾")){
            imgId = R.drawable.w_cloud_rain;
        }else if(weather.equals("多云") || weather.equals("阴")){
        	imgId = R.drawable.w_cloud;
        }else if(weather.equals("多云")){
        	imgId = R.drawable.w_cloud_sun;
        }else if(weather.equals("沙尘暴") || weather.equals("浮尘")|| weather.equals("扬沙")|| weather.equals("强沙尘暴")|| weather.equals("霾")){
        	imgId = R.drawable.w_cloud_wind;
        }else if(weather.equals("中雨") || weather.equals("小雨-中雨")){
        	imgId = R.drawable.w_rain_big;
        }else if(weather.equals("小雨")){
        	imgId = R.drawable.w_rain_small;
        }else if(weather.equals("大雨") 
        		 || weather.equals("大暴雨") 
        		 || weather.equals("特大暴雨") 
        		 || weather.equals("冻雨") 
        		 || weather.equals("中雨-大雨") 
        		 || weather.equals("大雨-暴雨") 
        		 || weather.equals("暴雨-特大暴雨")){
        	imgId = R.drawable.w_rain_big;
        }else if(weather.equals("雨夹雪")
        		 || weather.equals("中雪")
        		 || weather.equals("大雪")
        		 || weather.equals("暴雪")
        		 || weather.equals("中雪-大雪")
        		 || weather.equals("大雪-暴雪")){
        	imgId = R.drawable.w_snow_middle;
        }else if(weather.equals("阵雪") 
        		 || weather.equals("小雪") 
        		 || weather.equals("小雪-中雪")){
        	imgId = R.drawable.w_snow_small;
        }else if(weather.equals("阵雨") 
        		 || weather.equals("雷阵雨") 
        		 || weather.equals("雷阵雨伴有冰雹")){
        	imgId = R.drawable.w_thunder_rain;
        }
		return imgId;
		
	}
	
	/**
	 * Reuses one dialog across calls and creates it only on first use; it is cancelable, so the
	 * back key can dismiss it while the request is still pending.
	 */
	private void showProgressDialog() {
		if (progDialog == null)
			progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setMessage("天气获取中...\n");
		progDialog.show();
	}

	/**
	 * Does nothing if showProgressDialog never created the dialog.
	 */
	private void dissmissProgressDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}
}
