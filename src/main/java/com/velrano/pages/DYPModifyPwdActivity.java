/*
 * Lets the user change their password from three fields, checked in order: old password present,
 * new password present, and confirmation equal to the new one. A valid form POSTs the uid, the MD5
 * of the new password and the old password as typed. When ret is 0 for the password-change key,
 * the same MD5 is stored in UserInfo and written through LocalUserFile, RESULT_OK is set and the
 * screen closes. When ret is 9, the server's "msg" is shown and the screen stays open. Any other
 * outcome goes through requestFail, which shows a toast and closes the screen.
 */
package com.velrano.pages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.LocalUserFile;
import com.velrano.util.MathUtil;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPModifyPwdActivity extends BaseActivity implements
		View.OnClickListener, RequestCallBackDelegate {
	ImageButton bt_back, bt_submit;
	TextView tv_title, tv_submit;
	EditText old_pwd, new_pwd_1, new_pwd_2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		findViews();
		addListeners();
		tv_title.setText("设置密码");
		tv_submit.setText("提交");
		// The right-hand toolbar text serves as the submit control; its clicks go to onClick and
		// then to resetPwd.
		tv_submit.setTextSize(18);
	}

	void findViews() {
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		old_pwd = (EditText) findViewById(R.id.old_pwd);
		new_pwd_1 = (EditText) findViewById(R.id.new_pwd_1);
		new_pwd_2 = (EditText) findViewById(R.id.new_pwd_2);
	}

	// listeners
	void addListeners() {
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_submit.setOnClickListener(this);
	}

	// callbacks
	@Override
	public void onClick(View v) {
		if (tv_submit.getId() == v.getId()) {
			resetPwd();
		}
	}

	private void resetPwd() {
		// Only the first failed check shows a toast, and no request is made. An empty confirmation
		// also fails the equality test, and both cases share one message.
		if (TextUtils.isEmpty(old_pwd.getText().toString())) {
			ToastMaker.showToastShort(this, "密码不能为空");
		} else if (TextUtils.isEmpty(new_pwd_1.getText().toString())) {
			ToastMaker.showToastShort(this, "新密码不能为空");
		} else if (TextUtils.isEmpty(new_pwd_2.getText().toString())
				|| !new_pwd_2.getText().toString()
						.equals(new_pwd_1.getText().toString())) {
			ToastMaker.showToastShort(this, "两次新密码不一致");
		} else {
			RequestHelper helper = new RequestHelper(this,
					36, this);
			helper.reqMethod = METHOD.POST;
			DYPRequstParams params = new DYPRequstParams();
			params.put("uid", UserInfo.getSingleton().getUserID());
			// The new password is sent as its 32-character MD5, the same value that is later
			// stored locally.
			params.put("new_pwd",
					MathUtil.get32MD5(new_pwd_1.getText().toString()));
			params.put("old_pwd", old_pwd.getText().toString());
			helper.requestWithParam(params);
			showProgressDialog();
		}
	}

	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
		ToastMaker.showToastLong(this, "获取数据失败");
		// Any failure, including a ret outside 0 and 9, closes the screen, so the user has to
		// reopen it to retry.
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
		// ret 9 shows the server's own message and leaves the fields filled, so the user can
		// correct them and submit again.
		if (ret == 9) {
			ToastMaker.showToastLong(this, resultJson.optString("msg"));
		} else if (ret == 0) {
			if (requestKey == RequestKey.REQUEST_CHANGE_PWD) {
				ToastMaker.showToastLong(this, "修改密码成功");
				UserInfo.getSingleton().setPassword(
						MathUtil.get32MD5(new_pwd_1.getText().toString()));
				// Splash logs in with the uid/pwd of this file, so it must hold the new password too.
				try {
					LocalUserFile.save(UserInfo.getSingleton().getUserID(), UserInfo.getSingleton().getPassword());
				} catch (Exception e) {
				}
				// RESULT_OK is set only on this path, which tells a caller started for a result
				// that the change succeeded.
				setResult(RESULT_OK);
				finish();
			}
		} else {
			requestFail(requestKey, "数据格式错误");
		}
	}

}
