/*
 * Registers a phone number in two network steps: the user first asks for an SMS code, then submits
 * the phone number, password and code. Both requests go through RequestHelper with this activity
 * as callback, and requestSuccess tells the replies apart by request key. The SMS reply supplies
 * sms_code_id, which the later registration request sends back. A Handler-driven countdown keeps
 * the code button disabled after a code is sent. A reply with ret 11 opens a dialog whose buttons
 * this class also handles, leading to login or password recovery.
 */
package com.velrano.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.DensityUtil;
import com.velrano.util.DeviceUtil;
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

public class DYPRegisterActivity extends BaseActivity implements
		View.OnClickListener, RequestCallBackDelegate,DialogInterface.OnClickListener {
	ImageButton bt_back;
	ImageButton bt_submit;
	TextView tv_title, tv_submit;

	EditText phone, pwd, et_pwd2, code;
	Button get_code, binding;

	/**
	 * Id from the SMS-code reply; stays 0 until a code request succeeds, and is sent as text with
	 * the registration.
	 */
	int sms_code_id = 0;
	/**
	 * True while the countdown runs; once it is false, or time reaches 0, the next message resets
	 * the button.
	 */
	boolean is_daojishi = false;
	int time = 120;

	// 验证码按钮倒计时，每秒刷新一次
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Example: daojishi_start sets time to 120, so the first tick one second later shows
			// "120秒" and leaves 119. Later ticks count down to "1秒", and the tick after time hits
			// 0 takes the else branch and re-enables the button.
			if (is_daojishi && time > 0) {
				get_code.setEnabled(false);
				get_code.setClickable(false);
				get_code.setText(time-- + "秒");
				// Reschedules itself every second, so one message keeps the countdown going until
				// the else branch stops it.
				mHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				get_code.setEnabled(true);
				get_code.setClickable(true);
				get_code.setText("获取短信验证码");
				is_daojishi = false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		findViews();
		addListeners();
		tv_title.setText("注册");
		// The toolbar's right-hand text and button are hidden; bt_submit still gets a listener,
		// but onClick has no branch for it.
		tv_submit.setVisibility(View.INVISIBLE);
		bt_submit.setVisibility(View.INVISIBLE);
	}

	void findViews() {
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);

		phone = (EditText) findViewById(R.id.phone);
		pwd = (EditText) findViewById(R.id.pwd);
		et_pwd2 = (EditText) findViewById(R.id.ar_pwd2);
		get_code = (Button) findViewById(R.id.get_code);
		binding = (Button) findViewById(R.id.binding);
		code = (EditText) findViewById(R.id.code);
	}

	void addListeners() {
		bt_back.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
		get_code.setOnClickListener(this);
		binding.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (bt_back.getId() == v.getId()) {
			finish();
		} else if (get_code.getId() == v.getId()) {// 获取验证码
			getCode();
		} else if (binding.getId() == v.getId()) {// 注册
			binding();
		}
	}

	private void getCode() {
		// Only the length of the phone number is tested, and it must be exactly 11 characters; the
		// two password fields must also match, although no password is sent with this request.
		if (TextUtils.isEmpty(phone.getText().toString())) {
			ToastMaker.showToastShort(this, "手机号不能为空");
		} else if (phone.getText().length() != 11) {
			ToastMaker.showToastShort(this, "请输入正确的手机号码");
		} else if (!pwd.getText().toString()
                .equals(et_pwd2.getText().toString())) {
            ToastMaker.showToastShort(this, "两次输入的密码不一致");
        } else {
            RequestHelper helper = new RequestHelper(this, RequestKey.REQUEST_GET_SMS_CODE, this);
            helper.reqMethod = METHOD.POST;
            DYPRequstParams params = new DYPRequstParams();
            params.put("uid", UserInfo.getSingleton().getUserID());
            params.put("mobile", phone.getText().toString());
            params.put("from", "3");
            helper.requestWithParam(params);
            // The progress dialog is dismissed again in requestSuccess or requestFail.
            showProgressDialog();
        }
	}

	/**
	 * Starts the countdown one second from now; requestSuccess calls this after the SMS code is
	 * sent.
	 */
	private void daojishi_start() {
		is_daojishi = true;
		time = 120;
		mHandler.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * Stops the countdown at once: with time at 0, the immediate message takes the else branch and
	 * restores the button.
	 */
	private void daojishi_end() {
		is_daojishi = false;
		time = 0;
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * Checks the phone, the password, that both passwords match and the code, in that order, and
	 * toasts the first that fails; then it posts the registration under the REQUEST_LOGIN key.
	 */
	private void binding() {
		if (TextUtils.isEmpty(phone.getText().toString())) {
			ToastMaker.showToastShort(this, "手机号不能为空");
		} else if (TextUtils.isEmpty(pwd.getText().toString())) {
			ToastMaker.showToastShort(this, "密码不能为空");
		} else if (!pwd.getText().toString().equals(et_pwd2.getText().toString())) {
			ToastMaker.showToastShort(this, "两次输入的密码不一致");
		} else if (TextUtils.isEmpty(code.getText().toString())) {
			ToastMaker.showToastShort(this, "验证码不能为空");
		} else {
			RequestHelper helper = new RequestHelper(this, RequestKey.REQUEST_LOGIN, this);
			helper.reqMethod = METHOD.POST;
			DYPRequstParams params = new DYPRequstParams();
			params.put("uid", UserInfo.getSingleton().getUserID());
			// Only the MD5 digest of the typed password is sent; pwd carries whatever password
			// UserInfo currently holds.
			params.put("new_pwd", MathUtil.get32MD5(pwd.getText().toString()));// 新密码，md5加密
			params.put("pwd",  UserInfo.getSingleton().getPassword());// 旧密码
			params.put("os_platform", DeviceUtil.getSingleton().getSystemVersion());
			// Platform, MAC and other id are joined with '|' into one value.
			params.put("hd_platform", DeviceUtil.getSingleton().getPlatform() + "|" + DeviceUtil.getSingleton().getMac() + "|" + DeviceUtil.getSingleton().getOtherId());
			params.put("client_ver", DeviceUtil.getSingleton().getAppVersion());
			params.put("dev_uuid", DeviceUtil.getSingleton().getUUID());
			params.put("mobile", phone.getText().toString());
			params.put("sms_code", code.getText().toString());
			// Echoes the id from the SMS reply, or 0 if none has arrived.
			params.put("sms_code_id", sms_code_id + "");
			params.put("coordtype", "bd09");
			double lon = UserInfo.getSingleton().getLon();
			double lat = UserInfo.getSingleton().getLat();
			// Coordinates are sent as Java double text, for example 120.5 becomes "120.5".
			params.put("longitude", lon + "");
			params.put("latitude", lat + "");
			helper.requestWithParam(params);
			showProgressDialog();
		}
	}

	@Override
	public void requestFail(int requestKey, String error) {
		// Every failure shows the same toast; the error text passed in is not shown.
		dissmissProgressDialog();
		ToastMaker.showToastLong(this, "获取数据失败");
	}

	/**
	 * {
	 * 	"ret": 0,//操作结果
	 * 	"msg": ""//提示文本信息
	 * }
	 */
	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		dissmissProgressDialog();
		int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
		// A reply without an integer ret leaves ret at -1 and is handled as a failure.
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
		}else if(ret==9){
			// ret 9 shows the server's own msg text.
			ToastMaker.showToastLong(this, resultJson.optString("msg"));
		} else {
			if (ret == 11) {
				TextView title = new TextView(this);
				title.setText("【该手机号已注册】");
				title.setGravity(Gravity.CENTER);
				title.setTextSize(18);
				title.setHeight(DensityUtil.getSingleton().dip2px(45));
				// All three buttons report to onClick(DialogInterface, int) below.
				new AlertDialog.Builder(this).setCustomTitle(title).setPositiveButton("重新登陆", this).setNeutralButton("找回密码", this).setNegativeButton("取消", this).show();
			} else if (0 == ret) {
				if (requestKey == RequestKey.REQUEST_LOGIN) {
					// 手机号注册
					try {
						// 保存用户密码
						UserInfo.getSingleton().setPassword(resultJson.optString("pwd"));
						//保存用户登录后sid (before the user ID: a new ID reloads the friends and favourites with it)
						UserInfo.getSingleton().setsId(resultJson.optString("sid"));
						// 保存用户ID
						UserInfo.getSingleton().setUserID(resultJson.optString("uid"));
						// 保存用户昵称
						UserInfo.getSingleton().setNickName(resultJson.optString("nick"));
						// 设置自己拥有的渔场id
						UserInfo.getSingleton().setOwnFisheryId(resultJson.optString("own_fisheryid"));
						// Persists the uid and the password just stored from the reply.
						LocalUserFile.save(UserInfo.getSingleton().getUserID(), UserInfo.getSingleton().getPassword());

						// 保存用户ID
						UserInfo.getSingleton().setUserID(resultJson.optString("uid"));

						// Hands the whole reply to UserInfo as the login state.
						UserInfo.getSingleton().setLogin(resultJson);

						ToastMaker.showToastLong(this, "注册成功！");
						Intent i = new Intent();
						// The caller gets RESULT_OK only on this path; an exception thrown above
						// yields RESULT_CANCELED instead.
						this.setResult(Activity.RESULT_OK, i);
						finish();
					} catch (Exception e) {
						requestFail(requestKey, "数据格式错误");
						this.setResult(Activity.RESULT_CANCELED);
						finish();
					}
				} else if (requestKey == RequestKey.REQUEST_GET_SMS_CODE) {//发送验证码
					// Kept for the registration request; optInt gives 0 if the field is missing.
					sms_code_id = resultJson.optInt("sms_code_id");
					ToastMaker.showToastLong(this, "验证码已下发，请查收");
					daojishi_start();
				}
			} else {
				requestFail(requestKey, "数据格式错误");
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Handles the ret 11 dialog: each real choice starts the next screen and finishes this
		// one, so Back does not return here; Cancel falls to default and does nothing more.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:// 重新登陆
			Intent i = new Intent(this, DYPMyLoginActivity.class);
			startActivity(i);
			finish();
			break;

		case DialogInterface.BUTTON_NEUTRAL:// 找回密码
			Intent h = new Intent(this, DYPFindPwd1Activity.class);
			startActivity(h);
			finish();
			break;

		default:
			break;
		}
	}

}
