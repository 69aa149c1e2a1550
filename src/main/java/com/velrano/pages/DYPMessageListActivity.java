/*
 * Lists conversations in a swipe list, reading them from UserInfo's message array, which is a JSON
 * string. At creation the stored list is shown at once, a GET fetches server messages, and a
 * progress dialog stays up until either callback runs. A successful fetch merges the messages into
 * the local store, re-reads the list and resets the unread counters. Row positions map to array
 * indices in reverse (index = length - 1 - position), both in selectItem and in deleteItem. A
 * front-view click opens a page chosen by the type of the conversation's last message, and a
 * back-view click removes the conversation. onRestart re-reads the stored list.
 */
package com.velrano.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.Splash;
import com.velrano.adapters.DYPMsgListAdapter;
import com.velrano.callback.DYPAdapterSelectCallback;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPMessageListActivity extends Activity implements
		View.OnClickListener, RequestCallBackDelegate, DYPAdapterSelectCallback {
	ImageButton bt_back, bt_submit;
	TextView tv_title, tv_submit;
	SwipeListView lv_msg;
	DYPMsgListAdapter adaper;
	JSONArray msgArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		findViews();
		addListeners();
		init();
		// init has already issued the request; this dialog is closed by requestSuccess or
		// requestFail.
		showProgressDialog("消息获取中...");
	}

	void findViews() {
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		lv_msg = (SwipeListView) findViewById(R.id.aml_msg_lv);
	}

	// listeners
	void addListeners() {
		bt_back.setOnClickListener(this);
		// Of all the swipe events, only the front-view and back-view clicks trigger anything.
		lv_msg.setSwipeListViewListener(new SwipeListViewListener() {

			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}

			@Override
			public void onStartClose(int position, boolean right) {
			}

			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onLastListItem() {
			}

			@Override
			public void onFirstListItem() {
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {

			}

			@Override
			public void onClosed(int position, boolean fromRight) {
			}

			@Override
			public void onClickFrontView(int position) {
				selectItem(position);
			}

			@Override
			public void onClickBackView(int position) {
				deleteItem(position);
			}

			@Override
			public void onChoiceStarted() {
			}

			@Override
			public void onChoiceEnded() {
			}

			@Override
			public void onChoiceChanged(int position, boolean selected) {
			}

			@Override
			public int onChangeSwipeMode(int position) {
				// Every row uses the default swipe mode.
				return SwipeListView.SWIPE_MODE_DEFAULT;
			}
		});
	}

	// functions
	void init() {
		bt_submit.setVisibility(View.INVISIBLE);
		tv_submit.setVisibility(View.INVISIBLE);
		try {
			// The list is parsed fresh from the stored string. If that string does not parse, the
			// list becomes empty instead of failing.
			msgArray = new JSONArray(UserInfo.getSingleton().getMsgArray());
		} catch (JSONException e) {
			e.printStackTrace();
			msgArray = new JSONArray();
		}
		adaper = new DYPMsgListAdapter(this, msgArray, this);
		lv_msg.setAdapter(adaper);
		request4GetMsg();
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

	private ProgressDialog progDialog = null;

	/**
	 * One dialog instance is reused across calls. Because it is cancelable, the user can dismiss
	 * it before the request finishes.
	 */
	public void showProgressDialog(String title) {
		if (progDialog == null)
			progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setMessage(title + "\n");
		progDialog.show();
	}

	private void dissmissProgressDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	void updateDatas() {
		try {
			msgArray = new JSONArray(UserInfo.getSingleton().getMsgArray());
		} catch (JSONException e) {
			e.printStackTrace();
			msgArray = new JSONArray();
		}
		adaper.setArray(msgArray);
	}

	// callbacks
	@Override
	public void onClick(View v) {
		if (v.getId() == bt_back.getId()) {
			finish();
		}
	}

	@Override
	public void requestFail(int requestKey, String error) {
		ToastMaker.showToastLong(this, "网络链接错误");
		dissmissProgressDialog();

	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		dissmissProgressDialog();
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}
		if (ret != 0) {
			requestFail(requestKey, "数据格式错误");
			return;
		}

		// Any key other than the list request, even with ret 0, is reported as a failure toast.
		if (requestKey == RequestKey.REQUEST_SMSG_LIST) {
			try {
				LocalJsonDataMaker.addMsgArray(resultJson
						.getJSONArray("smsgs"));
				// Rebuilds msgArray from UserInfo after the merge, so the adapter shows the stored
				// list, not the raw server array.
				updateDatas();
				UserInfo.getSingleton().setCountOfMsg(0);
				UserInfo.getSingleton().setHasNewMsg(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			requestFail(requestKey, "数据格式错误");
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			msgArray = new JSONArray(UserInfo.getSingleton().getMsgArray());
		} catch (JSONException e) {
			e.printStackTrace();
			msgArray = new JSONArray();
		}
		adaper.setArray(msgArray);
	}

	// adapter call back
	@Override
	public void selectItem(int position) {
		try {
			// Reversed mapping: with 5 conversations, position 0 reads index 4 and position 4
			// reads index 0.
			String nick = msgArray.getJSONObject(msgArray.length() - 1 - position).getString("nick");
			long uid = msgArray.getJSONObject(msgArray.length() - 1 - position).getLong("uid");

			JSONArray msgArray = this.msgArray
					.getJSONObject(this.msgArray.length() - 1 - position)
					.getJSONArray("data");
			// The last entry of the conversation's data array decides the target. optInt returns 0
			// when "type" is missing, so such entries open the chat screen.
			JSONObject msgObj = msgArray.getJSONObject(msgArray.length() - 1);
			int type = msgObj.optInt("type");
			// The three-argument reset runs for every type. Types 0 to 4 also call the
			// two-argument form, while types 7 to 9 do not.
			LocalJsonDataMaker.setNew4Msg(uid, 0, position);
			switch (type) {
			case 0: {
				LocalJsonDataMaker.setNew4Msg(uid, 0);
				Intent intent = new Intent(this, DYPMessageActivity.class);
				intent.putExtra(DYPMessageActivity.TAG_OUID, uid);
				intent.putExtra(DYPMessageActivity.TAG_ONICK, nick);
				startActivity(intent);
			}
				return;
			case 1:
			case 3: {
				LocalJsonDataMaker.setNew4Msg(uid, 0);
				JSONObject json = new JSONObject(
						msgObj.getString("other_data"));
				DYPController.startOneShowPage(this, json.getString("id"));
			}
				return;
			case 2:
			case 4: {
				LocalJsonDataMaker.setNew4Msg(uid, 0);
				JSONObject json = new JSONObject(
						msgObj.getString("other_data"));
				DYPController.startOneFisheryPage(this, json.getString("id"),"0");
			}
				return;
			case 7:
			case 8:
			case 9: {
				JSONObject json = new JSONObject(
						msgObj.getString("other_data"));
				json.getString("id");
				String data = json.getString("data");
				if (data.startsWith("dyp://open/show/")) {
					DYPController.startOneShowPage(this,
							data.substring(data.lastIndexOf("/") + 1));
					return;
				}
				if (data.startsWith("dyp://open/fishery/")) {
					DYPController.startOneFisheryPage(this,
							data.substring(data.lastIndexOf("/") + 1),"0");
					return;
				}
				// For URLs, everything after the prefix is kept, including its own slashes,
				// because it is cut by prefix length and not at the last '/'.
				if (data.startsWith("dyp://open/url/")) {
					Intent it = new Intent(this, DYPWebViewActivity.class);
					it.putExtra("url",
							data.substring("dyp://open/url/".length()));
					startActivity(it);
					return;
				}
				// A link with none of the three known prefixes restarts at Splash with
				// FLAG_ACTIVITY_CLEAR_TOP.
				Intent it = new Intent(this, Splash.class);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
			}
				return;
			}
			// Types 5, 6 and any value outside the cases also end at Splash.
			Intent it = new Intent(this, Splash.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
			ToastMaker.showToastLong(this, "数据解析失败");
		}
	}

	@Override
	public void deleteItem(int position) {
		// Copies every element except the reversed index. With 3 items, position 0 drops index 2
		// and keeps indices 0 and 1.
		JSONArray tmp = new JSONArray();
		for (int i = 0; i < msgArray.length(); i++) {
			if (i != msgArray.length() - 1 - position)
				try {
					tmp.put(msgArray.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		// The local store is updated with the row position and uid -1L, while msgArray is replaced
		// by the filtered copy.
		LocalJsonDataMaker.delMsg(-1L, position);
		msgArray = tmp;
		adaper.setArray(msgArray);
	}
}
