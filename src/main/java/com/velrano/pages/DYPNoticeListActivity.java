/*
 * Shows a fishery's notices from a JSON array string extra and lets the user open one or go on to
 * the submit screen. A second extra holds the fishery's JSON: it is parsed for the ownership check
 * on submit and passed unchanged to DYPNoticeSubmitActivity. The adapter reports taps through the
 * DYPAdapterSelectCallback methods, and selectItem opens DYPNoticeInfoActivity with that notice's
 * content.
 */
package com.velrano.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.adapters.DYPNoticeListAdapter;
import com.velrano.callback.DYPAdapterSelectCallback;
import com.velrano.local.UserInfo;
import com.velrano.util.ToastMaker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPNoticeListActivity extends Activity implements View.OnClickListener, DYPAdapterSelectCallback {
	public static final String TAG_NOTICE_LIST_DATA = "TAG_NOTICE_LIST_DATA";
	public static final String TAG_FISHERY_INFO_DATA = "TAG_FISHERY_INFO_DATA";

	ImageButton bt_back;
	ImageButton bt_submit;
	TextView tv_submit;
	TextView tv_title;
	ListView lv;
	
	DYPNoticeListAdapter adapter;
	JSONArray array;
	JSONObject fisheryObj;
	
	String fisheryInfoJSONStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_list);

		String jsonStr = getIntent().getStringExtra(TAG_NOTICE_LIST_DATA);
		fisheryInfoJSONStr = getIntent().getStringExtra(TAG_FISHERY_INFO_DATA);
		// If the array fails to parse, fisheryObj is not parsed either. The failure is only
		// logged, and the fields stay null.
		try {
			array = new JSONArray(jsonStr);
			fisheryObj = new JSONObject(fisheryInfoJSONStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		findViews();
		addListeners();

		adapter = new DYPNoticeListAdapter(this, array, this);
		lv.setAdapter(adapter);

		tv_title.setText("全部公告");
		tv_submit.setText("提交");
	}

	void findViews() {
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		lv = (ListView) findViewById(R.id.anl_lv);
	}

	void addListeners() {
		bt_back.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (bt_back.getId() == v.getId()) {
			finish();
		} else if (bt_submit.getId() == v.getId()) {
			
			try {
				String ownFisheryId = UserInfo.getSingleton().getOwnFisheryId();
				// Submitting is refused when the user's own fishery id differs from this fishery's
				// id, unless the own id is "-1". For example, own id "-1" passes for any fishery,
				// and own id "7" passes only on fishery "7".
				if (!fisheryObj.getString("fisheryid").equals(ownFisheryId) && !ownFisheryId.equals("-1")) {
					ToastMaker.showToastLong(this, "该功能需申请,请加QQ群123456789申请开通,谢谢!");
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Intent intent = new Intent(this, DYPNoticeSubmitActivity.class);
			intent.putExtra(TAG_FISHERY_INFO_DATA, fisheryInfoJSONStr);
			startActivity(intent);
		}

	}

	@Override
	public void selectItem(int position) {
		// position indexes the same array the adapter was built with. A missing item or content
		// field shows a toast instead of opening the screen.
		Intent intent = new Intent(this, DYPNoticeInfoActivity.class);

		try {
			intent.putExtra(DYPNoticeInfoActivity.TAG_NOTICE_INFO, array.getJSONObject(position).getString("content"));
		} catch (JSONException e) {
			e.printStackTrace();
			ToastMaker.showToastShort(this, "数据访问失败");
			return;
		}
		startActivity(intent);
	}

	@Override
	public void deleteItem(int position) {
		
	}

}
