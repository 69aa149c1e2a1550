/*
 * Shows the login layout with an empty title and a hidden right-hand toolbar button, checks that
 * the phone and password fields are filled, and posts a login request built from them plus device
 * and location data. RequestHelper reports back through requestSuccess or requestFail with key 1.
 * On success the UserInfo singleton is filled from the reply, uid and password are saved through
 * LocalUserFile, and the screen closes. Any failure shows a toast and also closes it, while the
 * register and find-password buttons open their screens and finish this one.
 */
package com.velrano.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.DeviceUtil;
import com.velrano.util.LocalUserFile;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPFindPwdActivity extends Activity implements View.OnClickListener,RequestCallBackDelegate {

	EditText tel;
	EditText pwd;
	Button reg;
	Button login;
	Button find_pwd;
	
	ImageButton bt_back;
	ImageButton bt_submit;
	TextView tv_submit;
	TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// findViews must run before addListeners and the lines below, since both use the view
		// fields it assigns.
		findViews();
		addListeners();
		
		tv_title.setText("");
		tv_submit.setVisibility(View.INVISIBLE);
		bt_submit.setVisibility(View.INVISIBLE);
		
	}

	void findViews() {
		
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		tel = (EditText) findViewById(R.id.name);
		pwd = (EditText) findViewById(R.id.pwd);
		reg  = (Button) findViewById(R.id.bt_register);
		login = (Button) findViewById(R.id.bt_lonin);
		find_pwd = (Button) findViewById(R.id.find_pwd);
	}

	void addListeners() {
		
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		reg.setOnClickListener(this);
		login.setOnClickListener(this);
		find_pwd.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		
		// Dispatch compares view ids, so it relies on the three buttons having distinct ids in the
		// layout.
		if(reg.getId() == v.getId())
		{
			Intent intent = new Intent(DYPFindPwdActivity.this, DYPRegisterActivity.class);
			DYPFindPwdActivity.this.startActivity(intent);
			DYPFindPwdActivity.this.finish();
		}
		else if(login.getId() == v.getId()) //登录
		{
			lonin();
		}
		else if(find_pwd.getId() == v.getId())
		{
			// Opens a new instance of this same activity and finishes the current one, replacing
			// it rather than stacking a copy above it.
			Intent intent = new Intent(DYPFindPwdActivity.this, DYPFindPwdActivity.class);
			DYPFindPwdActivity.this.startActivity(intent);
			DYPFindPwdActivity.this.finish();
		}
	}
	
	/**
	 * Returns early with a toast when phone or password is empty; otherwise it hands the request
	 * to RequestHelper, and the result comes back through requestSuccess or requestFail.
	 */
	private void lonin()
	{
		if(TextUtils.isEmpty(tel.getText().toString()))
		{
			ToastMaker.showToastShort(DYPFindPwdActivity.this, "手机号不能为空");
			return;
		}
		
		if(TextUtils.isEmpty(pwd.getText().toString()))
		{
			ToastMaker.showToastShort(DYPFindPwdActivity.this, "密码不能为空");
			return;
		}

		RequestHelper loginHelper = new RequestHelper(DYPFindPwdActivity.this,
				1, this);
		loginHelper.reqMethod = METHOD.POST;
		DYPRequstParams params = new DYPRequstParams();

		// uid, sms_code and sms_code_id are sent as the fixed string "0"; only mobile and pwd
		// carry what the user typed.
		params.put("uid", "0");
		params.put("pwd", pwd.getText().toString());
		params.put("os_platform", DeviceUtil.getSingleton().getSystemVersion()); // 设备 操作系统版本
		// The hardware id joins three device values with "|", giving the form
		// platform|mac|otherId.
		params.put("hd_platform",
				DeviceUtil.getSingleton().getPlatform() + "|"
						+ DeviceUtil.getSingleton().getMac() + "|"
						+ DeviceUtil.getSingleton().getOtherId()); // 设备 硬件标识
		params.put("client_ver", DeviceUtil.getSingleton().getAppVersion()); // 客户端版本号
		params.put("dev_uuid", DeviceUtil.getSingleton().getUUID()); // 设备 UUID
		params.put("mobile", tel.getText().toString());
		params.put("sms_code", "0");
		params.put("sms_code_id", "0");
		params.put("coordtype", "bd09");
		
		// 经纬度
		double lon = UserInfo.getSingleton().getLon();
		double lat = UserInfo.getSingleton().getLat();
		// String concatenation formats the double through Double.toString, so 121.5 is sent as
		// "121.5".
		String longitude = "" + lon;
		String latitude = "" + lat;
		params.put("longitude", longitude);
		params.put("latitude", latitude);
		
		loginHelper.requestWithParam(params);
		
	}
	
	@Override
	public void requestFail(int requestKey, String error) {
		
		// The error text is ignored: every failure shows the same toast, then closes the activity.
		ToastMaker.showToastLong(this, "获取数据失败");
		finish();
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		
		// A missing or non-integer "ret" stays at -1 and counts as a failure. Any nonzero value
		// also closes the screen, and 0 stores the login as the login screen does and closes it.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}
		
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
			return;
		}
		
		if (ret != 0) {
			requestFail(requestKey, "数据格式错误");
			return;
		}
		
		try {
			// The setters must run before LocalUserFile.save, which reads uid and password back
			// from UserInfo. Missing keys become "" through optString instead of throwing, so only
			// exceptions from the UserInfo calls reach the catch.
			UserInfo.getSingleton().getLogin(resultJson.toString());
			UserInfo.getSingleton().setPassword(resultJson.optString("pwd"));
			UserInfo.getSingleton().setsId(resultJson.optString("sid"));
			UserInfo.getSingleton().setNickName(resultJson.optString("nick"));
			UserInfo.getSingleton().setOwnFisheryId(resultJson.optString("own_fisheryid"));
			UserInfo.getSingleton().setUserID(resultJson.optString("uid"));
			LocalUserFile.save(UserInfo.getSingleton().getUserID(), UserInfo.getSingleton().getPassword());
			UserInfo.getSingleton().setLogin(resultJson);
			finish();
		} catch (Exception e) {
			requestFail(requestKey, "数据格式错误");
		}
		
	}
}
