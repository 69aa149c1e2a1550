/*
 * Shows the user's saved favorite links as a list loaded from local storage by LocalJsonDataMaker,
 * and opens a tapped entry in DYPWikiActivity. Refresh, pull and load-more all end in
 * request4FriendListWithPageIndex, which swaps in the full local set and closes paging. In edit
 * mode each row's icon posts a cancel-favorite request, and the shared currentUrl field carries
 * the target from unFav to requestSuccess, which deletes the local entry and reloads. The
 * callbacks also handle a paged friend-list response, accumulating its pages into showArray.
 */
package com.velrano.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.controls.waterflow.lib.internal.PLA_AdapterView;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPWikiActivity;
import com.velrano.util.JsonFuns;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPWikiListFragment extends BaseFragment implements RequestCallBackDelegate, XListView.IXListViewListener  {
	private Context mContext;
	/**
	 * Cleared after the first local load, so later load-more gestures only stop the footer
	 * spinner.
	 */
	private boolean hasMore = true;
	private int pageIndex = 0;
	/**
	 * Page size for the paged response: a reply whose size is below this marks the last page.
	 */
	private static final int PAGE_COUNT = 15;
	/**
	 * Accumulated rows of the paged response; replaced on page 0 and extended on later pages.
	 */
	private JSONArray showArray;

	/**
	 * These guards keep a second load from starting while one is in flight; every completion path
	 * resets them.
	 */
	private boolean isHeaderLoading = false;
	private boolean isFooterLoading = false;
	
	XListView lv;
	WikiListAdapter mAdapter = new WikiListAdapter();
	
	/**
	 * Set by unFav and read back on success to know which local favorite to delete; a second unFav
	 * before the first reply overwrites it.
	 */
	String currentUrl;
	String uid;
	
	public boolean isEdit = false;
	public boolean isEdit(){
		return isEdit;
	}
	
	/**
	 * Rebinding every row switches each option icon between delete and arrow.
	 */
	public void setEdit(boolean isEdit){
		this.isEdit = isEdit;
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friends, container, false);
		findViews(view);
		addListeners(view);
		return view;
	}
	
	void findViews(View view){
		lv = (XListView) view.findViewById(R.id.mpsf_lv);
		lv.setAdapter(mAdapter);
		lv.setPullLoadEnable(true);
		// Only the footer gesture is enabled, so onLoadMore is the gesture-driven entry point.
		lv.setPullRefreshEnable(false);
	}
	
	void addListeners(View view){
		lv.setXListViewListener(this);
		lv.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
					PLA_AdapterView<?> parent, View view,
					int position, long id) {
				// Each row is a JSONObject whose "data" field holds the link to open and whose
				// "title" is passed as the page heading.
				JSONObject json = (JSONObject) parent.getItemAtPosition(position);
				String url = json.optString("data");
				Intent intent = new Intent(mContext,DYPWikiActivity.class);
				intent.putExtra("show_tool_bar", true);
				intent.putExtra("url", url);
				intent.putExtra("title",json.optString("title"));
				startActivity(intent);
			}
		});
	}

	/**
	 * Unlike onRefresh, this reloads even when a header load is already marked active.
	 */
	public void refresh(){
		pageIndex = 0;
		isHeaderLoading = true;
		request4FriendListWithPageIndex(pageIndex);
	}
	
	@Override
	public void onRefresh() {
		pageIndex = 0;
		if (!isHeaderLoading) {
			isHeaderLoading = true;
			request4FriendListWithPageIndex(pageIndex);
		}
	}

	@Override
	public void onLoadMore() {
		if (hasMore) {
			if (!isFooterLoading) {
				isFooterLoading = true;
				// The local load resets isFooterLoading and sets hasMore false, so a second pull
				// just stops the footer.
				request4FriendListWithPageIndex(pageIndex);
			}
		} else {
			lv.stopLoadMore();
		}
	}
	
	/**
	 * Ignores the index: it always shows the complete local favorite list at once, then stops both
	 * spinners.
	 */
	private void request4FriendListWithPageIndex(int index){
		JSONArray wikiArray = LocalJsonDataMaker.getUrlFavAll();
		mAdapter.setData(wikiArray);
		hasMore = false;
		isHeaderLoading = false;
		isFooterLoading = false;
		lv.stopRefresh();
		lv.stopLoadMore();
	}
	
	

	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
		// Only the paged list needs its loading flags and spinners reset; any other failure just
		// shows a generic message.
		if (requestKey == RequestKey.REQUEST_GET_FRIEND_LIST){
			isFooterLoading = false;
			isHeaderLoading = false;
			ToastMaker.showToastShort(mContext, error);
			lv.stopLoadMore();
			lv.stopRefresh();
		}else{
			ToastMaker.showToastShort(mContext, "未知错误");
		}
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		dissmissProgressDialog();
		int ret = -1;
		try {
			// A missing or non-integer ret leaves -1, which the check below routes to requestFail.
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
		} else if (ret == 9) {
			ToastMaker.showToastShort(mContext,
					resultJson.optString("msg"));
		} else {
			try {
				if (requestKey == RequestKey.REQUEST_GET_FRIEND_LIST){
					lv.setRefreshTime(System.currentTimeMillis());
					// Example: size 10 with PAGE_COUNT 15 sets hasMore false; size 15 allows
					// another page.
					if(resultJson.getInt("size") < PAGE_COUNT){
						hasMore = false;
					}else{
						hasMore = true;
					}
					JSONArray array = resultJson.getJSONArray("friends");
					if(pageIndex == 0){
						showArray = array;
						lv.stopRefresh();
						isHeaderLoading = false;
					}else{
						isFooterLoading = false;
						showArray = JsonFuns.joinJSONArrayQuChong(showArray, array);
						lv.stopLoadMore();
					}
					// Counts pages received, so the next onLoadMore asks for the following page.
					pageIndex ++;
					mAdapter.setData(showArray);
				}else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE){
					// The server confirmed the cancel, so the local copy is dropped too and
					// refresh reloads the list from local storage.
					LocalJsonDataMaker.delUrlFav(currentUrl);
					mAdapter.notifyDataSetChanged();
					ToastMaker.showToastLong(mContext, "取消收藏成功");
					refresh();
				}
			} catch (JSONException e) {
				requestFail(requestKey, "数据格式错误");
			}
		}
	}
	
	void unFav(String url){
		currentUrl = url;
		// The fragment is the delegate, so the reply arrives in requestSuccess or requestFail
		// under REQUEST_CANCEL_FAVE.
		RequestHelper unFavHelper = new RequestHelper(mContext, RequestKey.REQUEST_CANCEL_FAVE,this);
		unFavHelper.reqMethod = METHOD.POST;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("faveid", currentUrl);
		params.put("type", "3");
		unFavHelper.requestWithParam(params);
		// Either callback closes this dialog through dissmissProgressDialog.
		showProgressDialog("取消收藏中...");
	}
	
	class WikiListAdapter extends BaseAdapter{

		JSONArray arr;
		
		public void setData(JSONArray arr){
			this.arr = arr;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return arr == null? 0 : arr.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when no data is set or the index holds no JSONObject.
			JSONObject object = null;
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
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				if(convertView == null){
					convertView = LayoutInflater.from(mContext).inflate(R.layout.item_wiki_list,parent,false);
				}
				final JSONObject jsonObj = (JSONObject) getItem(position);
				TextView tv_title = (TextView) convertView.findViewById(R.id.iwl_title_tv);
				// A row without "title" throws here, so the icon setup below is skipped for it.
				tv_title.setText(jsonObj.getString("title"));
				ImageView opt = (ImageView) convertView.findViewById(R.id.opt);
				if (isEdit) {
					opt.setImageResource(R.drawable.icon_delete);
					// A new listener is attached on each bind so a recycled row deletes its
					// current item, not an earlier one.
					opt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							delWiki(jsonObj.optString("data"));
						}
					});
				} else {
					opt.setImageResource(R.drawable.ic_jiantou);
					// Clearing the listener and clickability leaves taps to the list's own
					// item-click handler.
					opt.setOnClickListener(null);
					opt.setClickable(false);
				}
			} catch (JSONException e) {
			}
			return convertView;
		}
	}

	private void delWiki(String data) {
		unFav(data);
	}
}
