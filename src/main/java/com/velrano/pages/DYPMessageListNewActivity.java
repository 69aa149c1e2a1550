/*
 * Lists message conversations from a JSON array kept as a string in UserInfo, showing rows in
 * reverse array order. init loads the stored array into DYPMsgListAdapterNew and fetches the
 * server list; on ret 0 the response goes through LocalJsonDataMaker, the array is reloaded from
 * UserInfo and the unread counters are reset. Tapping a row picks a screen from its last data
 * entry's type, and deleting a row rebuilds the array without it. A progress dialog covers the
 * first fetch, and either callback dismisses it.
 */
package com.velrano.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.Splash;
import com.velrano.adapters.DYPMsgListAdapterNew;
import com.velrano.callback.DYPAdapterSelectCallback;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.socks.zlistview.ZListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPMessageListNewActivity extends Activity implements View.OnClickListener, RequestCallBackDelegate, DYPAdapterSelectCallback{
	
	JSONArray msgArray;
	ZListView mListView;
    ImageButton bt_back, bt_submit;
    TextView tv_submit, tv_title;
    
	DYPMsgListAdapterNew adaper;
	private ProgressDialog progDialog = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list_new);
        findViews();
        addListeners();
        init();
		// Shown after init has already sent the request; requestSuccess and requestFail both
		// dismiss it.
		showProgressDialog("消息获取中...");
	}
	
	void findViews() {
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		mListView = (ZListView) findViewById(R.id.z_listview);
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
	}
	
	void addListeners() {
		bt_back.setOnClickListener(this);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts one from the list position before passing it on, so list position 1
				// becomes index 0 for selectItem.
				selectItem(position - 1);
			}
		});
	}
	
	void init() {
		bt_submit.setVisibility(View.INVISIBLE);
		tv_submit.setVisibility(View.INVISIBLE);
		
		try {
			// A stored string that fails to parse falls back to an empty array, so the adapter
			// always receives a non-null array.
			msgArray = new JSONArray(UserInfo.getSingleton().getMsgArray());
		} catch (JSONException e) {
			e.printStackTrace();
			msgArray = new JSONArray();
		}
		
		adaper = new DYPMsgListAdapterNew(this, msgArray, this);
		mListView.setAdapter(adaper);
		
		request4GetMsg();
	}
	
	void request4GetMsg() {
		RequestHelper msgHelper = new RequestHelper(this, RequestKey.REQUEST_SMSG_LIST, this);
		msgHelper.reqMethod = METHOD.GET;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		msgHelper.requestWithParam(params);
	}

	public void showProgressDialog(String text) {
		if (progDialog == null) {
			progDialog = new ProgressDialog(this);
		}
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setMessage(text + "\n");
		progDialog.show();
	}

	private void dissmissProgressDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}
	
	/**
	 * Rereads the array from UserInfo instead of using the response directly, then ends the list's
	 * refresh and load-more states.
	 */
	void updateDatas() {
		try {
			msgArray = new JSONArray(UserInfo.getSingleton().getMsgArray());
		} catch (JSONException e) {
			e.printStackTrace();
			msgArray = new JSONArray();
		}
		adaper.setArray(msgArray);
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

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
		} catch (JSONException e1) {
		}
		// A missing ret (left at -1) or any non-zero ret goes to requestFail, which shows a toast.
		if (ret != 0) {
			requestFail(requestKey, "数据格式错误");
			return;
		}
		if (requestKey == RequestKey.REQUEST_SMSG_LIST) {
			try {
				// The response is handed to LocalJsonDataMaker before updateDatas rereads
				// UserInfo; if "smsgs" is absent, the exception skips both the reload and the
				// counter resets.
				LocalJsonDataMaker.addMsgArray(resultJson.getJSONArray("smsgs"));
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
	
	@Override
	public void selectItem(int position) {
		// 点击跳转
		try {
			// Rows show the array reversed: with 5 conversations, position 0 reads index 4 and
			// position 4 reads index 0, the same mapping deleteItem uses.
			JSONObject obj = msgArray.getJSONObject(msgArray.length() - 1 - position);
			String nick = obj.getString("nick");
			long uid = obj.getLong("uid");
			// This local shadows the field for the rest of the method and holds the conversation's
			// own data list, whose last entry sets the type.
			JSONArray msgArray = obj.getJSONArray("data");
			JSONObject msgObj = msgArray.getJSONObject(msgArray.length() - 1);
			// optInt returns 0 when "type" is absent, so such entries open the chat screen.
			int type = msgObj.optInt("type");
			// Runs for every type before the switch; types 0 to 4 also make the two-argument call.
			LocalJsonDataMaker.setNew4Msg(uid, 0, position);
			switch (type) {
			case 0:
				LocalJsonDataMaker.setNew4Msg(uid, 0);
		        Intent intent0 = new Intent(this, DYPMessageActivity.class);
		        intent0.putExtra("TAG_OUID", uid);
		        intent0.putExtra("TAG_ONICK", nick);
		        startActivity(intent0);
				break;
			case 1:
			case 3:
				LocalJsonDataMaker.setNew4Msg(uid, 0);
				JSONObject json = new JSONObject(msgObj.getString("other_data"));
				String id = json.getString("id");
				DYPController.startOneShowPage(this, id);
				break;
			case 2:
			case 4:
				LocalJsonDataMaker.setNew4Msg(uid, 0);
				JSONObject json2 = new JSONObject(msgObj.getString("other_data"));
				String id2 = json2.getString("id");
				DYPController.startOneFisheryPage(this, id2, "0");
				break;
			case 7:
			case 8:
			case 9:
				JSONObject json3 = new JSONObject(msgObj.getString("other_data"));
				json3.getString("id");
				String data3 = json3.getString("data");
				if (data3.startsWith("dyp://open/show/")) {
					DYPController.startOneShowPage(this, data3.substring(data3.lastIndexOf("/") + 1));
				} else if (data3.startsWith("dyp://open/fishery/")) {
					DYPController.startOneFisheryPage(this, data3.substring(data3.lastIndexOf("/") + 1), "0");
				} else if (data3.startsWith("dyp://open/url/")) {
					Intent intent = new Intent(this, DYPWebViewActivity.class);
	    			intent.putExtra(DYPWebViewActivity.TAG_URL, data3.substring("dyp://open/url/".length()));
	    			startActivity(intent);
				} else {
					// Unknown link prefixes, like unknown types below, restart from Splash with
					// FLAG_ACTIVITY_CLEAR_TOP.
					Intent intentmain = new Intent(this, Splash.class);
					intentmain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(intentmain);
				}
				break;
			default:
				Intent intentmain = new Intent(this, Splash.class);
				intentmain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intentmain);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastMaker.showToastLong(this, "数据解析失败");
		}
	}

	@Override
	public void deleteItem(int position) {
		// Copies every entry except the reversed index of position, so with 3 entries position 0
		// drops index 2; the local store gets -1L and the display position.
		JSONArray tmp = new JSONArray();
		for (int i = 0; i < msgArray.length(); i++) {
			if (i == msgArray.length() - 1 - position) {
				continue;
			}
			try {
				tmp.put(msgArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		LocalJsonDataMaker.delMsg(-1L, position);
		msgArray = tmp;
		adaper.setArray(msgArray);
	}
}
