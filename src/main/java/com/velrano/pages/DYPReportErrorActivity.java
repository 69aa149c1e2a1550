/*
 * Lets the user report an error on an item identified by the intent extras id and type. Four
 * buttons form a single-choice group of report types. Their labels and ids come from a JSON list
 * stored in UserInfo, with ids 1 to 4 as fallback, and the chosen id lives in reportType. Submit
 * posts the id, the type, the chosen report type and the free-text note. The server's ret code
 * then decides between a toast and closing the screen.
 */
package com.velrano.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class DYPReportErrorActivity extends Activity implements View.OnClickListener, RequestCallBackDelegate {
	ImageButton ib_back;
	TextView tv_title, tv_right;
	ImageButton bt_right;

	Button bt_yellow, bt_photo, bt_info, bt_false, bt_submit;
	EditText other_desc;
	//intent参数
	String id;//钓点id
	/**
	 * Passed through unchanged as the type parameter on submit.
	 */
	String type;//类型
	/**
	 * Id of the selected report type; it is "1" until a button is tapped.
	 */
	String reportType = "1";//纠错类型
	/**
	 * Parsed list of report types, read at indexes 0 to 3 in button order.
	 */
	JSONArray data = null;//纠错类型列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_error);
		type = getIntent().getStringExtra("type");
		id = getIntent().getStringExtra("id");
		findViews();
		addListeners();
		tv_right.setVisibility(View.INVISIBLE);
		bt_right.setVisibility(View.INVISIBLE);
		tv_title.setText("钓点纠错");
	}

	void findViews() {
		bt_yellow = (Button) findViewById(R.id.ar_yellow_bt);
		bt_photo = (Button) findViewById(R.id.ar_photo_bt);
		bt_info = (Button) findViewById(R.id.ar_info_bt);
		bt_false = (Button) findViewById(R.id.ar_false_bt);
		other_desc = (EditText) findViewById(R.id.other_desc);//补充说明
		//解析保存的纠错类型，失败时使用默认类型
		if (!TextUtils.isEmpty(UserInfo.getSingleton().getFishery_report_type())) {
			// The list must hold at least four objects; with fewer, getJSONObject throws, the
			// catch resets the tags to 1-4, and any labels set before the throw stay.
			try {
				data = new JSONArray(UserInfo.getSingleton().getFishery_report_type());
				bt_yellow.setText(data.getJSONObject(0).optString("name"));
				bt_photo.setText(data.getJSONObject(1).optString("name"));
				bt_info.setText(data.getJSONObject(2).optString("name"));
				bt_false.setText(data.getJSONObject(3).optString("name"));

				bt_yellow.setTag(data.getJSONObject(0).optString("id"));
				bt_photo.setTag(data.getJSONObject(1).optString("id"));
				bt_info.setTag(data.getJSONObject(2).optString("id"));
				bt_false.setTag(data.getJSONObject(3).optString("id"));
			} catch (JSONException e) {e.printStackTrace();
				bt_yellow.setTag("1");
				bt_photo.setTag("2");
				bt_info.setTag("3");
				bt_false.setTag("4");
			}
		}else{
			// With no stored list, the labels come from the layout and the tags use the default
			// ids.
			bt_yellow.setTag("1");
			bt_photo.setTag("2");
			bt_info.setTag("3");
			bt_false.setTag("4");
		}
		bt_submit = (Button) findViewById(R.id.ar_submit_bt);
		bt_right = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_right = (TextView) findViewById(R.id.tbab_right_tv);
		ib_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
	}

	void addListeners() {
		bt_yellow.setOnClickListener(this);
		bt_photo.setOnClickListener(this);
		bt_info.setOnClickListener(this);
		bt_false.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
		ib_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (ib_back.getId() == v.getId()) {
			finish();
		} else if (bt_yellow.getId() == v.getId()) {
			// Each type button highlights itself with the click background and white text, resets
			// the other three to the normal background and gray text, and copies its own tag into
			// reportType.
			bt_yellow.setBackgroundResource(R.drawable.topic_item_click);
			bt_photo.setBackgroundResource(R.drawable.topic_item_normal);
			bt_info.setBackgroundResource(R.drawable.topic_item_normal);
			bt_false.setBackgroundResource(R.drawable.topic_item_normal);
			bt_yellow.setTextColor(getResources().getColor(R.color.white_color));
			bt_photo.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_info.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_false.setTextColor(getResources().getColor(R.color.text_gray_color));
			// The tag is a String here, because every path in findViews sets all four tags from
			// optString or string literals.
			reportType = (String) v.getTag();
		} else if (bt_photo.getId() == v.getId()) {
			bt_yellow.setBackgroundResource(R.drawable.topic_item_normal);
			bt_photo.setBackgroundResource(R.drawable.topic_item_click);
			bt_info.setBackgroundResource(R.drawable.topic_item_normal);
			bt_false.setBackgroundResource(R.drawable.topic_item_normal);
			bt_yellow.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_photo.setTextColor(getResources().getColor(R.color.white_color));
			bt_info.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_false.setTextColor(getResources().getColor(R.color.text_gray_color));
			reportType = (String) v.getTag();
		} else if (bt_info.getId() == v.getId()) {
			bt_yellow.setBackgroundResource(R.drawable.topic_item_normal);
			bt_photo.setBackgroundResource(R.drawable.topic_item_normal);
			bt_info.setBackgroundResource(R.drawable.topic_item_click);
			bt_false.setBackgroundResource(R.drawable.topic_item_normal);
			bt_yellow.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_photo.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_info.setTextColor(getResources().getColor(R.color.white_color));
			bt_false.setTextColor(getResources().getColor(R.color.text_gray_color));
			reportType = (String) v.getTag();
		} else if (bt_false.getId() == v.getId()) {
			bt_yellow.setBackgroundResource(R.drawable.topic_item_normal);
			bt_photo.setBackgroundResource(R.drawable.topic_item_normal);
			bt_info.setBackgroundResource(R.drawable.topic_item_normal);
			bt_false.setBackgroundResource(R.drawable.topic_item_click);
			bt_yellow.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_photo.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_info.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_false.setTextColor(getResources().getColor(R.color.white_color));
			reportType = (String) v.getTag();

		} else if (bt_submit.getId() == v.getId()) {
			//用户纠错
			RequestHelper reportHelper = new RequestHelper(this, RequestKey.REQUEST_REPORT, this);
			// The note is sent exactly as typed, even when empty; no progress dialog is shown for
			// this request.
			reportHelper.reqMethod = METHOD.POST;
			DYPRequstParams reportParams = new DYPRequstParams();
			reportParams.put("uid", UserInfo.getSingleton().getUserID());
			reportParams.put("sid", UserInfo.getSingleton().getsId());
			reportParams.put("id", id);
			reportParams.put("type", type);
			reportParams.put("report_type", reportType);
			reportParams.put("content", other_desc.getText().toString());
			reportHelper.requestWithParam(reportParams);
		}
	}

	@Override
	public void requestFail(int requestKey, String error) {
		// Only REQUEST_REPORT failures toast, and the error text passed in is not shown.
		if (requestKey == RequestKey.REQUEST_REPORT) {
			ToastMaker.showToastLong(this, "网络链接错误");
		}
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		int ret = -1;
        try {
            // A missing or non-integer ret leaves -1 and routes to requestFail.
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
		} else if (ret == 0) {
			if (requestKey == RequestKey.REQUEST_REPORT) {
				ToastMaker.showToastLong(this, "纠错成功!");
				// Success closes the screen without setting a result.
				finish();
			}
		} else if (ret == 9) {
			// ret 9 shows the server's msg and keeps the screen open.
			ToastMaker.showToastLong(this, resultJson.optString("msg"));
		} else {
			// Any other positive code is handled like a format error.
			requestFail(requestKey, "数据格式错误");
		}
	}
}
