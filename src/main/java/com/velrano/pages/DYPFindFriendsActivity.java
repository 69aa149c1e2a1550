/*
 * Lets the user search other users by nickname, page through the matches in an XListView, and mark
 * or unmark each one as a favourite friend. A tap on the search row or the keyboard search action
 * calls doSearch, which resets paging and sends a find-friends request. requestSuccess then
 * replaces or extends showArray and hands it to UserListAdapter. Each row's button sends an add or
 * delete request; on success the callback clears a cached response, updates the favourites held by
 * LocalJsonDataMaker and reloads friendFavAll so the labels redraw. The page index, the loading
 * flags and the last target uid and nick are fields shared between the request methods and the
 * callbacks.
 */
package com.velrano.pages;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.controls.waterflow.lib.internal.PLA_AdapterView;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.JsonFuns;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.velrano.util.net.ResponseCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPFindFriendsActivity extends BaseActivityNew implements
		RequestCallBackDelegate, XListView.IXListViewListener {
	private LinearLayout key_ll;
	private TextView key;
	private TextView cancel;
	EditText keyword;
	XListView lv;
	UserListAdapter mAdapter = new UserListAdapter();

	private String nick;
	private int pageIndex;
	/**
	 * Local favourite records, each with a dst_uid. getView compares every row's uid against them
	 * to pick the button label, so this is reloaded after each add, each delete and in onResume.
	 */
	private JSONArray friendFavAll;
	/**
	 * True while a load-more request is in flight. It is cleared when a later page arrives, and
	 * isHeaderLoading is cleared when page 0 arrives; both are cleared on a failure or a ret of 9.
	 */
	private boolean isFooterLoading;
	private boolean isHeaderLoading;
	/**
	 * Set from the last page's user_count; onLoadMore only asks for another page while this is
	 * true.
	 */
	private boolean hasMore;
	/**
	 * Sent as page_size and compared with user_count. A reply counting 30 users leaves hasMore
	 * true; one counting 12 sets it false.
	 */
	private int PAGE_COUNT = 30;
	/**
	 * Target of the last add or delete request. The success callback reads it together with nick
	 * to update the cache and the local favourites, so both hold whichever request was sent most
	 * recently.
	 */
	private String uid;
	Context mContext;

	/**
	 * Picks the action from the button's current label. "收藏" (favourite), which getView sets for
	 * users not in friendFavAll, sends an add; any other label, such as "取消", sends a delete.
	 */
	private void doFavOrUnFav(View v, String uid, String nick) {
		if (((Button) v).getText().equals("收藏")) {
			addFriend(uid, nick);
		} else {
			delFriend(uid);
		}
	}

	private void addFriend(String uid, String nick) {
		this.uid = uid;
		this.nick = nick;
		RequestHelper addHelper = new RequestHelper(this, RequestKey.REQUEST_FRIEND_ADD,
				this);
		addHelper.reqMethod = METHOD.POST;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("dst_uid", "" + uid);
		params.put("dst_nick", nick);
		addHelper.requestWithParam(params);
	}

	@Override
	protected View getCustomView() {
		// Kept so the anonymous listeners and request helpers can reach the activity, since this
		// inside them refers to the listener.
		mContext = this;
		return getLayoutInflater().inflate(R.layout.activity_find_friends, null);
	}

	@Override
	protected void initView() {
		tb.setVisibility(View.GONE);
		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		keyword = (EditText) findViewById(R.id.keyword);
		keyword.setHint("输入好友昵称搜索");
		keyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		key = (TextView) findViewById(R.id.key);
		key_ll = (LinearLayout) findViewById(R.id.key_ll);
		key_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyBorad();
				doSearch();
			}
		});
		keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent keyEvent) {
				// Covers both the IME search action and an Enter key; keyEvent may be null for IME
				// actions, hence the null check. Returning true stops the editor's default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					hideKeyBorad();
					doSearch();
					return true; // 消耗掉事件
				}
				return false;
			}
		});
		keyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Mirrors the typed text into the search row and shows that row only while there
				// is text, so an empty keyword cannot be searched from it.
				key.setText(keyword.getEditableText().toString());
				if (TextUtils.isEmpty(key.getText())) {
					key_ll.setVisibility(View.GONE);
				} else {
					key_ll.setVisibility(View.VISIBLE);
				}
			}
		});

		lv = (XListView) findViewById(R.id.mpsf_lv);
		lv.setAdapter(mAdapter);
		lv.setPullLoadEnable(true);
		lv.setPullRefreshEnable(false);
		lv.setXListViewListener(this);
		lv.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mContext, DYPFootActivity.class);
				long uid;
				String nick;
				// Position 0 opens the signed-in user's own page. Any other position reads uid and
				// nick from the adapter item at that position.
				if (position == 0) {
					uid = Long.parseLong(UserInfo.getSingleton().getUserID());
					nick = UserInfo.getSingleton().getNickName();
				} else {
					JSONObject json = (JSONObject) parent
							.getItemAtPosition(position);
					uid = json.optLong("uid");
					nick = json.optString("nick");
				}
				intent.putExtra("TAG_FOOT_UID", uid);
				intent.putExtra("TAG_FOOT_NICK", nick);
				startActivity(intent);
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads favourites on each return to the screen so the button labels follow the current
		// local list.
		if (mAdapter != null) {
			friendFavAll = LocalJsonDataMaker.getFriendFavAll();
			mAdapter.notifyDataSetChanged();
		}
	}

	private void hideKeyBorad() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Starts a new search from page 0. The reply that arrives while pageIndex is 0 replaces
	 * showArray instead of merging into it.
	 */
	private void doSearch() {
		pageIndex = 0;
		isHeaderLoading = false;
		request4FriendListWithPageIndex(pageIndex);
	}

	@Override
	protected void initData() {
		hideEmptyView();
		hideLoadingView();
		friendFavAll = LocalJsonDataMaker.getFriendFavAll();
	}

	/**
	 * Looks up the friendid stored locally for this uid and posts it. If the entry or its friendid
	 * cannot be read, the exception is printed and an empty friendid is sent.
	 */
	private void delFriend(String uid) {
		this.uid = uid;
		JSONObject obj = LocalJsonDataMaker.getFriendInfoJson(String.valueOf(uid));
		String fid = "";
		try {
			fid = obj.getString("friendid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		RequestHelper addHelper = new RequestHelper(mContext, RequestKey.REQUEST_FRIEND_DEL, this);
		addHelper.reqMethod = METHOD.POST;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("friendid", "" + fid);
		addHelper.requestWithParam(params);
		showProgressDialog("删除好友...");
	}

	/**
	 * Drops the cached response stored under key 33 for the signed-in uid, using the target uid
	 * held in the uid field as friendid.
	 */
	void delCache() {
		Map<String, String> keys = new HashMap<String, String>();
		keys.put("uid", UserInfo.getSingleton().getUserID());
		keys.put("friendid", "" + uid);
		ResponseCache.getSingleton().delCache(keys, 33);
	}

	public void refresh() {
		doSearch();
	}

	@Override
	public void onRefresh() { // 下拉刷新
		// A first-page pull only starts when no load is running. If a load-more is running, the
		// refresh indicator is stopped instead; if a pull is already running, nothing happens.
		if (!isHeaderLoading && !isFooterLoading) {
			pageIndex = 0;
			isHeaderLoading = true;
			request4FriendListWithPageIndex(pageIndex);
		} else if (isFooterLoading) {
			lv.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() { // 上拉更多
		// Requests pageIndex, which already points past the last page received, for example 1
		// after the first page. A repeated call during a load-more is ignored.
		if (hasMore) {
			if (!isFooterLoading) {
				isFooterLoading = true;
				request4FriendListWithPageIndex(pageIndex);
			}
		} else {
			lv.stopLoadMore();
		}
	}

	private void request4FriendListWithPageIndex(int index) {
		RequestHelper showHelper = new RequestHelper(mContext, RequestKey.REQUEST_FIND_FRIENDS, this);
		showHelper.reqMethod = METHOD.GET;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("page_index", "" + index);
		params.put("search_key", keyword.getEditableText().toString());
		params.put("page_size", "" + PAGE_COUNT);
		// cache_flag "2" is sent only with the first page.
		if (index == 0) {
			params.put("cache_flag", "2");
		}
		showHelper.requestWithParam(params);
	}

	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
		if (requestKey == RequestKey.REQUEST_FIND_FRIENDS) {
			isFooterLoading = false;
			isHeaderLoading = false;
			ToastMaker.showToastShort(mContext, error);
			lv.stopLoadMore();
			lv.stopRefresh();
		} else if (requestKey == RequestKey.REQUEST_FRIEND_ADD) {
			ToastMaker.showToastShort(this, "收藏好友失败");
		} else if (requestKey == RequestKey.REQUEST_FRIEND_DEL) {
			ToastMaker.showToastShort(this, "取消收藏好友失败");
		} else {
			ToastMaker.showToastShort(mContext, "未知错误");
		}
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		dissmissProgressDialog();
		// Starts at -1 so that a reply without a readable ret is reported as a format error
		// through requestFail.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
			return;
		}
		// ret 9 carries a server message, which is shown as a toast. For searches the loading
		// state is reset so paging can resume; any other non-negative ret is handled as success.
		if (ret == 9) {
			ToastMaker.showToastShort(mContext, resultJson.optString("msg"));
			if (requestKey == RequestKey.REQUEST_FIND_FRIENDS) {
				isFooterLoading = false;
				isHeaderLoading = false;
				lv.stopLoadMore();
				lv.stopRefresh();
			}
		} else {
			try {
				if (requestKey == RequestKey.REQUEST_FIND_FRIENDS) {
					lv.setRefreshTime(System.currentTimeMillis());
					int realSize = resultJson.getInt("user_count");
					if (realSize < PAGE_COUNT) {
						hasMore = false;
					} else {
						hasMore = true;
					}

					JSONArray array = resultJson.getJSONArray("users");

					// Page 0 replaces the list, and later pages are joined to it through
					// JsonFuns.joinJSONArrayQuChong. Each branch stops only its own indicator.
					if (pageIndex == 0) {
						showArray = array;
						lv.stopRefresh();
						isHeaderLoading = false;
					} else {
						isFooterLoading = false;
						showArray = JsonFuns
								.joinJSONArrayQuChong(showArray, array);
						lv.stopLoadMore();
					}

					// Incremented only on success, so a failed load-more asks for the same page
					// again. For example, after pages 0 and 1 arrive, pageIndex is 2.
					pageIndex++;

					mAdapter.setData(showArray);
					mAdapter.notifyDataSetChanged();
				} else if (requestKey == RequestKey.REQUEST_FRIEND_DEL) { // 取消收藏回调
					ToastMaker.showToastShort(mContext, "取消收藏好友成功");
					// 删除缓存
					delCache();
					// 删除好友喜欢列表
					LocalJsonDataMaker.delFriendFav(uid);
					// 更新列表
					friendFavAll = LocalJsonDataMaker.getFriendFavAll();
					mAdapter.notifyDataSetChanged();
				} else if (requestKey == RequestKey.REQUEST_FRIEND_ADD) { // 添加收藏回调
					ToastMaker.showToastShort(this, "收藏好友成功");
					// 删除缓存
					delCache();
					// 添加好友喜欢列表
					JSONObject jsonObj = new JSONObject();
					// The new local record stores the friendid from the reply along with the
					// target uid and nick; getView matches rows on the dst_uid written here.
					jsonObj.put("friendid", resultJson.optInt("friendid"));
					jsonObj.put("dst_uid", "" + uid);
					jsonObj.put("dst_nick", nick);
					LocalJsonDataMaker.addFriendFav(jsonObj);
					// 更新好友喜欢列表
					friendFavAll = LocalJsonDataMaker.getFriendFavAll();
					mAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				requestFail(requestKey, "数据格式错误");
			}
		}
	}

	/**
	 * Results collected across pages. It is set only in requestSuccess and passed to the adapter.
	 */
	JSONArray showArray;

	/**
	 * Adapter over a JSONArray of user objects carrying uid and nick; getCount is 0 until setData
	 * is called.
	 */
	class UserListAdapter extends BaseAdapter {
		JSONArray arr;

		public void setData(JSONArray arr) {
			this.arr = arr;
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			JSONObject object = null;
			// Returns null when there is no data or when the element at position is not a
			// JSONObject.
			if (arr != null) {
				try {
					object = arr.getJSONObject(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return object;
		}

		@Override
		public int getCount() {
			return arr == null ? 0 : arr.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so the text, label and listeners below are set again for each
			// position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_find_friend,
						parent, false);
			}

			ImageView iv = (ImageView) convertView.findViewById(R.id.header);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			Button opt = (Button) convertView.findViewById(R.id.opt);
			JSONObject json = (JSONObject) getItem(position);
			try {
				final String uid = json.getString("uid");
				final String nick = json.getString("nick");

				String url = UserInfo.getSingleton().getUserUrlBase() + uid
						+ "/1m1.jpg";
				ImageLocalCache.getSingleton().loadImageSmall(url, iv);

				name.setText(nick);

				// The label is reset first and switched only if the uid is found among the
				// favourites. A read failure, such as a missing uid or nick, leaves the row partly
				// filled and is printed.
				opt.setText("收藏");

				opt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doFavOrUnFav(v, uid, nick);
					}
				});

				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goFoot(uid, nick);
					}
				});

				for (int i = 0; i < friendFavAll.length(); i++) {
					if (uid.equals(friendFavAll.getJSONObject(i).getString(
							"dst_uid"))) {
						opt.setText("取消");
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		private void goFoot(String uid, String nick) {
			Intent intent = new Intent(DYPFindFriendsActivity.this,
					DYPFootActivity.class);
			// The uid string is parsed to long because onItemClick puts a long under the same
			// TAG_FOOT_UID key.
			intent.putExtra("TAG_FOOT_UID", Long.parseLong(uid));
			intent.putExtra("TAG_FOOT_NICK", nick);
			startActivity(intent);
		}
	}
}
