/*
 * Shows a report screen where the user picks one of four report categories and submits it for the
 * item named by the "id" and "type" intent extras. Category labels and ids come from a JSON array
 * cached in UserInfo, with ids "1" to "4" used when that string is empty or cannot be read.
 * onCreate must call findViews before addListeners and the toolbar setup, because both use the
 * views it binds. Tapping a category restyles all four buttons and stores that button's tag in
 * reportType. Submit posts it through RequestHelper, which answers through requestSuccess or
 * requestFail.
 */
package com.velrano.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:举报的Activity
 */
public class DYPReportActivity extends Activity implements View.OnClickListener, RequestCallBackDelegate {
	Button bt_yellow,bt_photo,bt_info,bt_false,bt_submit;
	ImageButton bt_right;
	ImageButton ib_back;
	TextView tv_right,tv_title;
	/**
	 * Defaults to "1", so submitting without picking a category sends "1", even when the cached
	 * list gives the first button another id.
	 */
	String reportType = "1";
	/**
	 * Both are read from the launching Intent and sent as they are; either is null when the extra
	 * is absent.
	 */
	String id,type;
	/**
	 * Holds the parsed category list; only findViews reads it.
	 */
	JSONArray data = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_report);

		type = this.getIntent().getStringExtra("type");
		id = this.getIntent().getStringExtra("id");

		findViews();
		addListeners();
		tv_right.setVisibility(View.INVISIBLE);
		bt_right.setVisibility(View.INVISIBLE);
		tv_title.setText("举报");
	}

	void findViews(){
		bt_yellow = (Button) this.findViewById(R.id.ar_yellow_bt);
		bt_photo = (Button) this.findViewById(R.id.ar_photo_bt);
		bt_info = (Button) this.findViewById(R.id.ar_info_bt);
		bt_false = (Button) this.findViewById(R.id.ar_false_bt);
		// Expects an array of at least four objects with "name" and "id", whose order maps to the
		// yellow, photo, info and false buttons. optString yields "" for a missing key, so an
		// object without "id" tags its button "" rather than using a default.
		if(!TextUtils.isEmpty(UserInfo.getSingleton().getShow_report_type())) {
			try {
				data = new JSONArray(UserInfo.getSingleton().getShow_report_type());
				bt_yellow.setText(data.getJSONObject(0).optString("name"));
				bt_photo.setText(data.getJSONObject(1).optString("name"));
				bt_info.setText(data.getJSONObject(2).optString("name"));
				bt_false.setText(data.getJSONObject(3).optString("name"));
				bt_yellow.setTag(data.getJSONObject(0).optString("id"));
				bt_photo.setTag(data.getJSONObject(1).optString("id"));
				bt_info.setTag(data.getJSONObject(2).optString("id"));
				bt_false.setTag(data.getJSONObject(3).optString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
				bt_yellow.setTag("1");
				bt_photo.setTag("2");
				bt_info.setTag("3");
				bt_false.setTag("4");
			}
		}else {
			bt_yellow.setTag("1");
			bt_photo.setTag("2");
			bt_info.setTag("3");
			bt_false.setTag("4");
		}
		bt_submit = (Button) this.findViewById(R.id.ar_submit_bt);
		bt_right = (ImageButton) this.findViewById(R.id.tbab_right_bt);
		tv_right = (TextView) this.findViewById(R.id.tbab_right_tv);
		ib_back = (ImageButton) this.findViewById(R.id.tbab_back_bt);
		tv_title = (TextView) this.findViewById(R.id.tbab_title_tv);
	}

	void addListeners(){
		bt_yellow.setOnClickListener(this);
		bt_photo.setOnClickListener(this);
		bt_info.setOnClickListener(this);
		bt_false.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
		ib_back.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Views are matched by id. Each category branch gives only the tapped button
		// topic_item_click and white text and resets the other three, so exactly one category
		// looks selected.
		if(ib_back.getId() == v.getId()){
			finish();
		}else if(bt_yellow.getId() == v.getId()){
			bt_yellow.setBackgroundResource(R.drawable.topic_item_click);
			bt_photo.setBackgroundResource(R.drawable.topic_item_normal);
			bt_info.setBackgroundResource(R.drawable.topic_item_normal);
			bt_false.setBackgroundResource(R.drawable.topic_item_normal);
			bt_yellow.setTextColor(this.getResources().getColor(R.color.white_color));
			bt_photo.setTextColor(this.getResources().getColor(R.color.text_gray_color));
			bt_info.setTextColor(this.getResources().getColor(R.color.text_gray_color));
			bt_false.setTextColor(this.getResources().getColor(R.color.text_gray_color));
			// The tag is the category id set in findViews; every tag there is a String, so the
			// cast holds.
			reportType = (String)v.getTag();
		}else if(bt_photo.getId() == v.getId()){
			bt_yellow.setBackgroundResource(R.drawable.topic_item_normal);
			bt_photo.setBackgroundResource(R.drawable.topic_item_click);
			bt_info.setBackgroundResource(R.drawable.topic_item_normal);
			bt_false.setBackgroundResource(R.drawable.topic_item_normal);
			bt_yellow.setTextColor(this.getResources().getColor(R.color.text_gray_color));
			bt_photo.setTextColor(this.getResources().getColor(R.color.white_color));
			bt_info.setTextColor(this.getResources().getColor(R.color.text_gray_color));
			bt_false.setTextColor(this.getResources().getColor(R.color.text_gray_color));
			reportType = (String)v.getTag();
		}else if(bt_info.getId() == v.getId()){
			bt_yellow.setBackgroundResource(R.drawable.topic_item_normal);
			bt_photo.setBackgroundResource(R.drawable.topic_item_normal);
			bt_info.setBackgroundResource(R.drawable.topic_item_click);
			bt_false.setBackgroundResource(R.drawable.topic_item_normal);
			bt_yellow.setTextColor(this.getResources().getColor(R.color.text_gray_color));
			bt_photo.setTextColor(this.getResources().getColor(R.color.text_gray_color));
			bt_info.setTextColor(this.getResources().getColor(R.color.white_color));
			bt_false.setTextColor(this.getResources().getColor(R.color.text_gray_color));
			reportType = (String)v.getTag();
		}else if(bt_false.getId() == v.getId()){
			bt_yellow.setBackgroundResource(R.drawable.topic_item_normal);
			bt_photo.setBackgroundResource(R.drawable.topic_item_normal);
			bt_info.setBackgroundResource(R.drawable.topic_item_normal);
			bt_false.setBackgroundResource(R.drawable.topic_item_click);
			bt_yellow.setTextColor(this.getResources().getColor(R.color.text_gray_color));
			bt_photo.setTextColor(this.getResources().getColor(R.color.text_gray_color));
			bt_info.setTextColor(this.getResources().getColor(R.color.text_gray_color));
			bt_false.setTextColor(this.getResources().getColor(R.color.white_color));
			reportType = (String)v.getTag();
		}else if(bt_submit.getId() == v.getId()){
			// Each tap builds a new RequestHelper and posts the current reportType, with content
			// always an empty string.
			RequestHelper reportHelper = new RequestHelper(this, RequestKey.REQUEST_REPORT, this);
			reportHelper.reqMethod = METHOD.POST;
			DYPRequstParams params = new DYPRequstParams();
			params.put("uid",UserInfo.getSingleton().getUserID());
			params.put("sid", UserInfo.getSingleton().getsId());
			params.put("id",id);
			params.put("type",type);
			params.put("report_type",reportType);
			params.put("content","");
			reportHelper.requestWithParam(params);
		}
	}
	
	@Override
	public void requestFail(int requestKey, String error) {
		if(requestKey == RequestKey.REQUEST_REPORT){
			ToastMaker.showToastLong(this, "网络链接错误");
		}
	}
	
	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		// Starts at -1 so a missing or non-integer "ret" counts as failure. For example, {"ret":0}
		// shows the success toast and closes the screen, while {"ret":2} or {} goes to
		// requestFail.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e1) {
		}
		
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
			
		} else if (ret == 0) {
			if(requestKey == RequestKey.REQUEST_REPORT){
				ToastMaker.showToastLong(DYPReportActivity.this, "举报成功!");
				// The screen closes only after a successful report; on failure it stays open so
				// the user can submit again.
				this.finish();
			}
			
		} else {
			requestFail(requestKey, "数据格式错误");
		}
	}
}
