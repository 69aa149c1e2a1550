/*
 * Shows three push-notification toggles: a master message switch plus two sub-switches, reply_tb
 * and xzt_tb. Each change first writes that toggle's boolean to the default SharedPreferences,
 * then posts the combined state of all three to the server as an integer bit flag in a
 * modify-user-info request. findViews restores saved states, defaulting to on, before addListeners
 * attaches listeners, so restoring sends no requests. The master switch forces both sub-switches
 * to its own state and leaves them enabled only while it is on.
 */
package com.velrano.pages;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import org.json.JSONObject;

public class DYPPushSettingActivity extends BaseActivityNew {
	ToggleButton msg_tb, reply_tb, xzt_tb;
	/**
	 * Preference keys for each toggle's saved state; findViews reads and the change handlers write
	 * these same keys.
	 */
	String XIAOZHITIAO = "xiaozhitiao";
	String REPLY_ME = "reply_me";
	String MSG = "msg";

	// 实现ui子类以下是个性化需要实现的方法

	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.activity_dyp_push_setting, null);
	}

	@Override
	protected void initView() {
		tb.middle.setText("消息提醒");
		tb.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DYPPushSettingActivity.this.finish();
			}
		});
		tb.left.setBackgroundResource(R.drawable.bk_back_click);
		tb.right.setVisibility(View.INVISIBLE);

		findViews();
		addListeners();
	}

	@Override
	protected void initData() {
		hideEmptyView();
		hideLoadingView();
	}

	private void addListeners() {
		msg_tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changeMsgTB(isChecked);
			}
		});
		reply_tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changeReplyTB(isChecked);
			}
		});
		xzt_tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changeXztTB(isChecked);
			}
		});
	}

	/**
	 * msg总开关，先修改本地值，再和服务器通信
	 * @param isChecked
	 */
	private void changeMsgTB(boolean isChecked) {
		// setChecked on the sub-toggles fires their listeners when their state actually changes,
		// so flipping the master switch may also store each child's value and send up to two more
		// requests besides this one.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(MSG, isChecked).commit();
		reply_tb.setChecked(isChecked);
		xzt_tb.setChecked(isChecked);
		reply_tb.setEnabled(isChecked);
		xzt_tb.setEnabled(isChecked);
		set_setting_push_flag("1");
	}

	/**
	 * 评论回复开关，先修改本地值，再和服务器通信
	 * @param isChecked
	 */
	private void changeReplyTB(boolean isChecked) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(REPLY_ME, isChecked).commit();
		set_setting_push_flag("1");
	}

	/**
	 * 小纸条开关，先修改本地值，再和服务器通信
	 * @param isChecked
	 */
	private void changeXztTB(boolean isChecked) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(XIAOZHITIAO, isChecked).commit();
		set_setting_push_flag("1");
	}

	/**
	 * 向服务器提交setting_push_flag
	 * @param setting
	 */
	private void set_setting_push_flag(String setting) {
		// Server responses are ignored on success and failure alike, so the local preference keeps
		// the new value whatever the request returns.
		RequestHelper changeNickHelper = new RequestHelper(this, RequestKey.REQUEST_MODIFY_USER_INFO,
				new RequestCallBackDelegate() {
					@Override
					public void requestFail(int requestKey, String mgr) {
					}

					@Override
					public void requestSuccess(int requestKey, JSONObject job) {
					}

				});
		changeNickHelper.reqMethod = METHOD.POST;

		DYPRequstParams rp = new DYPRequstParams();
		rp.put("uid", UserInfo.getSingleton().getUserID());
		rp.put("sid", UserInfo.getSingleton().getsId());

		// Set bits mark what should not be pushed. Master off gives 511; master on with reply off
		// and xzt on gives 30; both sub-toggles off gives 30 | 1 = 31; all on gives 0.
		int msg = 511;
		int reply = 30;
		int xzt = 1;
		int setting_push_flag = 0;
		if (!msg_tb.isChecked()) {// msg总开关未打开，全推掉
			setting_push_flag |= msg;
		} else {
			if (!reply_tb.isChecked()) {
				setting_push_flag |= reply;
			}
			if (!xzt_tb.isChecked()) {
				setting_push_flag |= xzt;
			}
		}
		// Sent as a decimal string alongside the uid and sid taken from UserInfo.
		rp.put("setting_push_flag", "" + setting_push_flag);
		changeNickHelper.requestWithParam(rp);
	}

	/**
	 * 根据SharedPreferences设置每个按钮的check状态
	 */
	private void findViews() {
		msg_tb = (ToggleButton) findViewById(R.id.msg_tb);
		reply_tb = (ToggleButton) findViewById(R.id.reply_tb);
		xzt_tb = (ToggleButton) findViewById(R.id.xzt_tb);

		// A missing key defaults to true, so a first visit shows all three toggles on.
		msg_tb.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MSG, true));
		reply_tb.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(REPLY_ME, true));
		xzt_tb.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(XIAOZHITIAO, true));
		// Sub-toggles are editable only while the master switch is on, the same rule changeMsgTB
		// applies on each change.
		reply_tb.setEnabled(msg_tb.isChecked());
		xzt_tb.setEnabled(msg_tb.isChecked());
	}
}
