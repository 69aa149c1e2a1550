/*
 * Second step of password recovery. It shows the mobile number from the previous screen, takes the
 * SMS code and a new password typed twice, and posts them with sms_code_id as a change-password
 * request. On success it sets RESULT_OK, so the first step closes as well, and it opens the login
 * screen.
 */
package com.velrano.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.MathUtil;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPFindPwd2Activity extends BaseActivity implements View.OnClickListener, RequestCallBackDelegate {
	ImageButton bt_back, bt_submit;
	TextView tv_title, tv_submit;
	TextView tel;
	EditText code, pwd,et_pwd2;
	int sms_code_id = 0;
	String phone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd_2);

		findViews();
		addListeners();
		tv_title.setText("设置密码");
		tv_submit.setText("提交");
		tv_submit.setTextSize(18);
		// Both extras come from DYPFindPwd1Activity; sms_code_id falls back to 0 if absent.
		sms_code_id = getIntent().getIntExtra("sms_code_id", 0);
		phone = getIntent().getStringExtra("tel");
		tel.append(phone);
	}

	void findViews() {
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		tel = (TextView) findViewById(R.id.tel);
		code = (EditText) findViewById(R.id.code);
		pwd = (EditText) findViewById(R.id.pwd);
		et_pwd2 = (EditText) findViewById(R.id.afp2_pwd);

	}

	void addListeners() {
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DYPFindPwd2Activity.this.finish();
			}
		});
		tv_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (tv_submit.getId() == v.getId()) {
			resetPwd();
		}
	}

	private void resetPwd() {
		// Checks run in order: empty password, empty code, then the two passwords must match. Only
		// the first failing check is shown.
		if (TextUtils.isEmpty(pwd.getText().toString())) {
			ToastMaker.showToastShort(this, "密码不能为空");
		} else if (TextUtils.isEmpty(code.getText().toString())) {
			ToastMaker.showToastShort(this, "验证码不能为空");
		}else if (!pwd.getText().toString().equals(et_pwd2.getText().toString())) {
			ToastMaker.showToastShort(this, "两次输入的密码不一致");
		}  else {
			RequestHelper helper = new RequestHelper(this, RequestKey.REQUEST_CHANGE_PWD, this);
			helper.reqMethod = METHOD.POST;
			DYPRequstParams params = new DYPRequstParams();
			params.put("uid", UserInfo.getSingleton().getUserID());
			params.put("mobile", phone);
			// The password is passed through MathUtil.get32MD5 before sending, while the code and
			// the phone number go as typed.
			params.put("new_pwd", MathUtil.get32MD5(pwd.getText().toString()));
			params.put("sms_code", code.getText().toString());
			params.put("sms_code_id", "" + sms_code_id);
			helper.requestWithParam(params);
			showProgressDialog();
		}
	}

	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
		ToastMaker.showToastLong(this, "获取数据失败");
		// Every failure, including an unexpected ret, closes this screen without RESULT_OK, so the
		// number entry screen stays open behind it.
		finish();
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		dissmissProgressDialog();
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}

		// There is no ret < 0 check here: an unreadable ret stays -1 and reaches the final else,
		// failing like any value other than 0 and 9. ret 9 shows the server message and keeps the
		// screen open for another try.
		if (ret == 9) {
			ToastMaker.showToastLong(this, resultJson.optString("msg"));
		} else if (ret == 0) {
			if (requestKey == RequestKey.REQUEST_CHANGE_PWD) {
				ToastMaker.showToastLong(this, "修改密码成功");
				// Set before finish so the caller's onActivityResult sees RESULT_OK and finishes
				// too.
				setResult(Activity.RESULT_OK);
				Intent intent = new Intent(this, DYPMyLoginActivity.class);
				startActivity(intent);
				finish();
			}
		} else {
			requestFail(requestKey, "数据格式错误");
		}
	}
}
