/*
 * Lets the user post a new notice for one fishing spot, whose details arrive as a JSON string in
 * the intent. onCreate parses that string, then binds the views, attaches listeners and sets the
 * titles. onActivityResult stores the type chosen on the selection page in noticeTypeValue and
 * noticeType. The submit click checks both fields and the text, then sends a POST through
 * RequestHelper, whose reply comes back to requestSuccess or requestFail.
 */
package com.velrano.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.dialogs.DYPNoticeTypeSelectionActivity;
import com.velrano.local.UserInfo;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPNoticeSubmitActivity extends Activity implements View.OnClickListener, RequestCallBackDelegate {
	
	
	//user calculated
	/**
	 * 传进来的钓点的信息
	 */
	JSONObject jsonObj;
	
	/**
	 * 选中了的公告类型的显示文字
	 */
	String noticeType = "";
	/**
	 * 公告的类型
	 */
	int noticeTypeValue = 0;
	
	//ui controlls
	/**
	 * 返回按钮
	 */
	ImageButton bt_back;
	
	ImageButton bt_submit;

	TextView tv_submit;
	
	TextView tv_title;
	
	/**
	 * 弹出选择公告类型的按钮
	 */
	Button bt_notice_type;
	
	/**
	 * 公告内容的编辑框
	 */
	EditText et_info;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_submit);
		Intent intent=getIntent();
		// The fishery detail page puts its whole details JSON under this same key, so the two keys
		// must stay equal.
		String jsonStr = intent.getStringExtra("TAG_FISHERY_INFO_DATA");
		try {
			jsonObj = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// jsonObj stays null when parsing threw, because the JSONException is only printed above.
		if(jsonObj==null){
			ToastMaker.showToastLong(this,"数据格式错误");
			finish();
		}
		findViews();
		addListeners();
		init();
	}
	
	void findViews() {
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		bt_notice_type = (Button) findViewById(R.id.ans_type_bt);
		et_info = (EditText) findViewById(R.id.ans_info_et);
	}
	
	/**
	 * 为控件们添加监听器
	 */
	void addListeners() {
		bt_back.setOnClickListener(this);
		bt_notice_type.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
	}
	
	/**
	 * 刚进来的时候调用
	 */
	void init() {
		//标题
		tv_title.setText("提交");
		//右边的提交按钮
		tv_submit.setText("提交");
	}

	@Override
	public void onClick(View v) {
		//如果是返回按钮
		if (v.getId() == bt_back.getId()) {
			finish();
		} else if (bt_notice_type.getId() == v.getId()) {
			//跳转到类型选择页面
			Intent intent = new Intent(DYPNoticeSubmitActivity.this,DYPNoticeTypeSelectionActivity.class);
			// 5111 is also the result code that onActivityResult expects back from the selection
			// page.
			startActivityForResult(intent, 5111);
		}else if (bt_submit.getId() == v.getId()) {
			//如果是提交按钮
			if(noticeTypeValue<1||noticeTypeValue>3||noticeType.isEmpty()){
				ToastMaker.showToastLong(this,"请选择公告的类型");
			}else if(et_info.getText().toString().isEmpty()){
				ToastMaker.showToastLong(this,"请输入公告内容");
			}else if(et_info.getText().toString().length()>1280){
				ToastMaker.showToastLong(this,"亲!公告太长了,改短点呗^^");
			}else{
				//做提交操作
				try {
					RequestHelper noticeHelper = new RequestHelper(this, RequestKey.REQUEST_SUBMIT_FISHERY_DESC, this);
					noticeHelper.reqMethod = METHOD.POST;
					DYPRequstParams params = new DYPRequstParams();
					params.put("uid", UserInfo.getSingleton().getUserID());
					params.put("sid", UserInfo.getSingleton().getsId());
					// A details JSON without fisheryid throws here, so the catch below shows the
					// format error and no request is sent.
					params.put("fisheryid", String.valueOf(jsonObj.getString("fisheryid")));
					params.put("new_notice_type", String.valueOf(noticeTypeValue));
					params.put("new_notice", et_info.getText().toString());
					noticeHelper.requestWithParam(params);
				} catch (JSONException e) {
					ToastMaker.showToastLong(this,"数据格式错误");
					e.printStackTrace();
				}
				
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// The selection is applied only when the returned result code is 5111.
		if (resultCode == 5111) {
			int type = data.getIntExtra("type", 0);
			
			// An unknown type leaves both fields unchanged, so the button keeps the last chosen
			// label, or gets an empty one if nothing was chosen before.
			switch (type) {
				case 1:
					noticeTypeValue = 1;
					noticeType = "放鱼 ▼";
					break;
				case 2:
					noticeTypeValue = 2;
					noticeType = "练杆 ▼";
					break;
				case 3:
					noticeTypeValue = 3;
					noticeType = "比赛 ▼";
					break;

				default:
					break;
			}
			bt_notice_type.setText(noticeType);
		}
		
	}

	@Override
	public void requestFail(int requestKey, String error) {
		ToastMaker.showToastLong(this, "发送失败");
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		// -1 stays when ret is missing or not an int, which sends the reply to the failure path.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
		} else if (ret == 0) {
			// On ret 0, only the submit request closes the page.
			if (requestKey == RequestKey.REQUEST_SUBMIT_FISHERY_DESC) {
				ToastMaker.showToastLong(this,"公告提交成功!");
				finish();
			} 
		} else if (ret == 2) {
			ToastMaker.showToastLong(this, "没有权限");
		} else {
			requestFail(requestKey, "数据格式错误");
		} 
	}
}
