/*
 * Shows the conversation with one other user, whose id and nick come from the launching intent's
 * extras. The messages are first read from the local store, LocalJsonDataMaker.getMsgByUid, and
 * handed to the list adapter. Every onResume then fetches messages from the server. On success
 * they are merged into the local store, the unread counters are cleared and the list is re-read
 * from the store. Sending posts the typed text, and on success a local copy built from the input
 * field is appended before reloading. Both requests report to the same requestSuccess, which
 * branches on requestKey.
 */
package com.velrano.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.velrano.R;
import com.velrano.adapters.DYPMsgAdapter;
import com.velrano.local.LocalJsonDataMaker;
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

public class DYPMessageActivity extends BaseActivityNew implements RequestCallBackDelegate {

	// params
	public final static String TAG_OUID = "TAG_OUID";
	public final static String TAG_ONICK = "TAG_ONICK";

	ListView lv;
	EditText et_msg;
	Button bt_submit;

	DYPMsgAdapter adapter;

	/**
	 * Falls back to 0 when the TAG_OUID extra is absent, so a missing extra looks up the
	 * conversation stored under uid 0.
	 */
	long oUserID;
	String oNick;
	/**
	 * The local record for this conversation and its "data" array. Both are reassigned on every
	 * reload, and the adapter receives the new array through setArray.
	 */
	JSONObject jsonObj;
	JSONArray jsonArray;

	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.activity_message, null);
	}

	@Override
	protected void initView() {
		try {
			Intent i = getIntent();
			oUserID = i.getLongExtra(TAG_OUID, 0L);
			oNick = i.getStringExtra(TAG_ONICK);
			jsonObj = LocalJsonDataMaker.getMsgByUid(oUserID);
			// No local record yet means an empty array, so the adapter starts with zero rows
			// instead of a null array.
			if (jsonObj == null) {
				jsonArray = new JSONArray();
			} else {
				jsonArray = jsonObj.getJSONArray("data");

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		tb.left.setBackgroundResource(R.drawable.bk_back_click);
		tb.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// findViews must run before init, because init calls setAdapter and setSelection on lv.
		findViews();
		addListeners();
		init();

	}

	@Override
	protected void initData() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume means returning to this screen pulls any messages that arrived
		// while it was hidden.
		request4GetMsg();
	}

	void findViews() {
		lv = (ListView) findViewById(R.id.am_msg_lv);
		lv.setDividerHeight(0);
		et_msg = (EditText) findViewById(R.id.et_sendmessage);
		bt_submit = (Button) findViewById(R.id.btn_send);
	}

	// listeners
	void addListeners() {
		bt_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});

	}

	// functions
	void init() {
		tb.right.setBackgroundResource(R.drawable.button_more_icon);
		tb.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delMsg();
			}
		});
		adapter = new DYPMsgAdapter(this, jsonArray);
		lv.setAdapter(adapter);
		tb.middle.setText(oNick);
		tb.middle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DYPController.startFootActivity(DYPMessageActivity.this,
						oUserID, oNick);
			}
		});
		// Selecting the position equal to the item count scrolls the list to its last row.
		lv.setSelection(adapter.getCount());
	}

	void request4GetMsg() {
		RequestHelper msgHelper = new RequestHelper(this,
				20, this);
		msgHelper.reqMethod = METHOD.GET;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		msgHelper.requestWithParam(params);
	}

	void reload() {
		try {
			jsonObj = LocalJsonDataMaker.getMsgByUid(oUserID);
			if (jsonObj == null) {
				jsonArray = new JSONArray();
			} else {
				jsonArray = jsonObj.getJSONArray("data");
			}
			adapter.setArray(jsonArray);
			lv.setSelection(adapter.getCount());
		} catch (JSONException e) {
		}
	}

	void submit() {
		String msgStr = et_msg.getText().toString();
		// Only plain spaces are removed before the emptiness test, so "   " is rejected but text
		// made only of tabs or newlines is still sent.
		if (msgStr.isEmpty() || msgStr.replaceAll(" ", "").equals("")) {
			ToastMaker.showToastLong(this, "留言不能为空");
			return;
		}
		RequestHelper msgHelper = new RequestHelper(this,
				21, this);
		msgHelper.reqMethod = METHOD.POST;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		// Concatenating with "" sends the target uid as a string, e.g. 42 becomes "42".
		params.put("dst_uid", "" + oUserID);
		params.put("msg", msgStr);
		msgHelper.requestWithParam(params);
		// The progress dialog is dismissed in both requestFail and requestSuccess.
		showJH("发送中...");
	}

	void refreshData() {
		try {
			jsonObj = LocalJsonDataMaker.getMsgByUid(oUserID);
			if (jsonObj == null) {
				jsonArray = new JSONArray();
			} else {
				jsonArray = jsonObj.getJSONArray("data");

			}
			adapter.setArray(jsonArray);
			lv.setSelection(adapter.getCount());
		} catch (JSONException e) {
		}
	}

	private void delMsg() {
		new AlertDialog.Builder(this)
				.setTitle("是否删除该对话")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes only the locally stored conversation for this uid; no request is
						// sent before the screen closes.
						LocalJsonDataMaker.delMsg(oUserID);
						finish();
					}
				}).setNegativeButton("否", null).show();
	}

	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
		ToastMaker.showToastLong(this, "网络链接错误");
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		dissmissProgressDialog();
		// Starting at -1 means a response without an integer "ret" is handled as a failure.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}
		if (ret != 0) {
			requestFail(requestKey, "数据格式错误");
			return;
		}

		if (requestKey == RequestKey.REQUEST_SMSG_SEND) {
			try {
				JSONObject obj = new JSONObject();
				obj.put("uid", Long.valueOf(UserInfo.getSingleton().getUserID()));
				obj.put("dst_uid", oUserID);
				obj.put("nick", oNick);
				// The text is read from the input field when the response arrives, so this must
				// happen before it is cleared two lines below.
				obj.put("msg", et_msg.getText().toString());
				// Stored in seconds: 1700000000123 ms becomes 1700000000.
				obj.put("time", System.currentTimeMillis() / 1000);
				LocalJsonDataMaker.addMsg4ME(obj);
				et_msg.setText("");
				reload();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestKey == RequestKey.REQUEST_SMSG_LIST) {
			try {
				LocalJsonDataMaker.addMsgArray(resultJson
						.getJSONArray("smsgs"));
				UserInfo.getSingleton().setCountOfMsg(0);
				UserInfo.getSingleton().setHasNewMsg(0);
				// Clears the unread flag for this one conversation in the local store.
				LocalJsonDataMaker.setNew4Msg(oUserID, 0);
				refreshData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			requestFail(requestKey, "数据格式错误");
		}
	}

}
