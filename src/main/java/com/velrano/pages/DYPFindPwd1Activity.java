/*
 * First step of password recovery. It checks the typed mobile number, asks the server to send a
 * verification code, and on success opens DYPFindPwd2Activity with the number and the returned
 * sms_code_id. When that screen finishes with RESULT_OK, onActivityResult closes this one too.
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
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPFindPwd1Activity extends BaseActivity implements
		View.OnClickListener, RequestCallBackDelegate {
	ImageButton bt_back;
	ImageButton bt_submit;
	TextView tv_title;
	TextView tv_submit;
	EditText tel;
	Button next;
	/**
	 * Id returned by the server together with the code; it is forwarded so the next screen can
	 * send it back with the typed code.
	 */
	int sms_code_id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd_1);
		findViews();
		addListeners();
		tv_title.setText("忘记密码");
		tv_submit.setVisibility(View.INVISIBLE);
		bt_submit.setVisibility(View.INVISIBLE);
	}

	void findViews() {
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);

		tel = (EditText) findViewById(R.id.tel);

		next = (Button) findViewById(R.id.next);
	}

	void addListeners() {
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DYPFindPwd1Activity.this.finish();
			}
		});

		next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (next.getId() == v.getId()) {
			getCode();
		}
	}

	private void getCode() {
		if (TextUtils.isEmpty(tel.getText().toString())) {
			ToastMaker.showToastShort(this, "手机号不能为空");
		} else if (tel.getText().length() != 11) {
			ToastMaker.showToastShort(this, "手机号输入错误");
		} else {
			// Request key 32 is passed as a literal. requestSuccess only moves on when the reply's
			// key equals RequestKey.REQUEST_GET_SMS_CODE, and "from" is sent as "2".
			RequestHelper helper = new RequestHelper(this,
					32, this);
			helper.reqMethod = METHOD.POST;
			DYPRequstParams params = new DYPRequstParams();
			params.put("uid", UserInfo.getSingleton().getUserID());
			params.put("mobile", tel.getText().toString());
			params.put("from", "2");
			helper.requestWithParam(params);
			showProgressDialog();
		}
	}

	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
		ToastMaker.showToastLong(this, "验证码发送失败");
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		dissmissProgressDialog();
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}
		// A missing ret (-1) or any value other than 0 and 9 goes to requestFail, which shows the
		// same code-sending failure toast whatever error text it is given.
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
			return;
		}
		if (ret == 9) {
			ToastMaker.showToastShort(this, resultJson.optString("msg"));
		} else if (ret == 0) {
			if (requestKey == RequestKey.REQUEST_GET_SMS_CODE) {
				Intent intent = new Intent(this, DYPFindPwd2Activity.class);
				intent.putExtra("tel", tel.getText().toString());
				sms_code_id = resultJson.optInt("sms_code_id");
				intent.putExtra("sms_code_id", sms_code_id);
				startActivityForResult(intent, 0);
			}
		} else {
			requestFail(requestKey, "数据格式错误");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 matches the startActivityForResult call above.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}
}
