/*
 * Shows a list of shops in a pull-to-refresh XListView, filled in one of two ways chosen by type.
 * In TYPE_MY_FAV mode the whole favourites array comes from local storage at once, with no paging.
 * In TYPE_MY_COMMENT mode the server's shop list for the logged-in user is fetched PAGE_COUNT rows
 * at a time: pull-down and load-more both go through request4FriendListWithPageIndex, guarded by
 * the isHeaderLoading and isFooterLoading flags, and requestSuccess merges the pages into
 * shopArray and adds a distance to each row. A delete runs from delItem through a cancel-favourite
 * POST to a local removal and a reload of the favourites. setType must be called before initData,
 * because initData runs the first refresh.
 */
package com.velrano.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrano.R;
import com.velrano.adapters.DYPNearShopAdapter;
import com.velrano.callback.DYPDeleteFavItemCallback;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.controls.waterflow.lib.internal.PLA_AdapterView;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPFootActivity;
import com.velrano.util.CommonFun;
import com.velrano.util.JsonFuns;
import com.velrano.util.LocationUtil;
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

public class DYPShopFragment extends BaseFragmentNew implements RequestCallBackDelegate, XListView.IXListViewListener,
		DYPDeleteFavItemCallback {
	XListView lv;
	DYPNearShopAdapter adapter;
	/**
	 * All rows loaded so far in comment mode; the first page replaces it and each later page
	 * extends it.
	 */
	JSONArray shopArray;
	String uid;
	private static final int PAGE_COUNT = 15;
	/**
	 * Turns false once a reply reports fewer than PAGE_COUNT rows; load-more then only closes the
	 * footer.
	 */
	private boolean hasMore = true;
	/**
	 * Index of the next page to request: reset to 0 on refresh and incremented after each
	 * successful page, so it reads 1 right after the first page arrives.
	 */
	private int pageIndex = 0;
	/**
	 * In-flight flags that stop a second pull or load-more from sending a duplicate request; every
	 * list reply, success or failure, clears them.
	 */
	private boolean isHeaderLoading = false;
	private boolean isFooterLoading = false;
	private Context mContext;
	/**
	 * Shop id from the latest unFavShop call, read again by the success handler to drop the cache
	 * and the local favourite.
	 */
	private String shopid;
	public static final int TYPE_MY_FAV = 1;
	public static final int TYPE_MY_COMMENT = 2;
	/**
	 * Starts at 0, which matches neither mode, so refresh and onRefresh do nothing until setType
	 * picks one.
	 */
	int type = 0;
	public boolean isEdit = false;

	public boolean isEdit() {
		return isEdit;
	}

	/**
	 * Needs the adapter that initData creates; passes the flag down and redraws the rows.
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
		adapter.setEdit(isEdit);
		adapter.notifyDataSetChanged();
	}

	public void setType(int type) {
		this.type = type;
	}

	// 删除收藏
	private void unFavShop(JSONObject item) {
		// Posts a cancel of the favourite with type 2 for the item's shopid; both reply paths
		// dismiss the progress dialog shown here.
		RequestHelper unFavHelper = new RequestHelper(getActivity(), RequestKey.REQUEST_CANCEL_FAVE, this);
		unFavHelper.reqMethod = METHOD.POST;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		shopid = item.optString("shopid");
		params.put("faveid", "" + shopid);
		params.put("type", "2");
		unFavHelper.requestWithParam(params);
		showProgressDialog("取消收藏...");
	}

	/**
	 * Removes cached responses keyed by the user id and the last unfavourited shopid.
	 */
	void delCache() {
		Map<String, String> keys = new HashMap<String, String>();
		keys.put("uid", UserInfo.getSingleton().getUserID());
		keys.put("shopid", "" + shopid);
		ResponseCache.getSingleton().delCache(keys, 40);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	@Override
	public View getCustomView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.only_xlistview, container, false);
	}

	@Override
	public void initView() {
		findViews(root);
		addListeners();
	}

	@Override
	public void initData() {
		// Created without data for refresh to fill, with this fragment as the delete callback.
		adapter = new DYPNearShopAdapter(getActivity(), null, this);
		lv.setAdapter(adapter);
		refresh();
	}

	void findViews(View view) {
		lv = (XListView) view.findViewById(R.id.xlistview);
		lv.setPullLoadEnable(true);
		lv.setPullRefreshEnable(true);
		lv.setXListViewListener(this);
	}

	void addListeners() {
		lv.setXListViewListener(this);
		// Row 0 starts DYPFootActivity with the logged-in user's id and nickname; any other row
		// uses its own dst_uid and dst_nick.
		lv.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, DYPFootActivity.class);
				long uid;
				String nick;
				if (position == 0) {
					uid = Long.parseLong(UserInfo.getSingleton().getUserID());
					nick = UserInfo.getSingleton().getNickName();
				} else {
					JSONObject json = (JSONObject) parent.getItemAtPosition(position);
					uid = json.optLong("dst_uid");
					nick = json.optString("dst_nick");
				}
				intent.putExtra("TAG_FOOT_UID", uid);
				intent.putExtra("TAG_FOOT_NICK", nick);
				startActivity(intent);
			}
		});
	}

	public void refresh() {
		// Favourites reload from local data at once; comment mode restarts at page 0 and requests
		// directly, clearing the header flag so a later pull is not blocked.
		if (type == TYPE_MY_FAV) {
			// shop
			loadFriends2View();
		} else if (type == TYPE_MY_COMMENT) {
			// my
			pageIndex = 0;
			isHeaderLoading = false;
			request4FriendListWithPageIndex(pageIndex);
		}
	}

	@Override
	public void onRefresh() {
		// Favourites have nothing to fetch, so a pull only closes the header.
		if (type == TYPE_MY_FAV) {
			lv.stopRefresh();
		} else if (type == TYPE_MY_COMMENT) {
			// A pull while a load-more is out only closes the header.
			if (isFooterLoading) {
				lv.stopRefresh();
				return;
			}
			// Page 0 is set even when a header request is already out; only the request itself is
			// skipped then.
			pageIndex = 0;
			if (isHeaderLoading == false) {
				isHeaderLoading = true;
				request4FriendListWithPageIndex(pageIndex);
			}
		}
	}

	@Override
	public void onLoadMore() {
		// Favourites are loaded whole, so there is never a next page.
		if (type == TYPE_MY_FAV) {
			lv.stopLoadMore();
			return;
		}

		if (hasMore) {
			if (isFooterLoading == false) {
				isFooterLoading = true;
				request4FriendListWithPageIndex(pageIndex);
			}
		} else {
			lv.stopLoadMore();
		}
	}

	void loadFriends2View() {
		// Replaces the adapter's data with every stored favourite; it also runs after a successful
		// unfavourite so the list no longer shows the removed shop.
		JSONArray array = LocalJsonDataMaker.getShopFavAll();
		adapter.setArray(array);
		hideEmptyView();
		hideLoadingView();
	}

	private void request4FriendListWithPageIndex(int index) {
		// Requests the shops commented on by the logged-in user (comment_uid equals uid),
		// PAGE_COUNT rows starting at the given page index.
		RequestHelper helper = new RequestHelper(getActivity(), RequestKey.REQUEST_GET_SHOP_LIST, this);
		helper.reqMethod = METHOD.GET;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("comment_uid", UserInfo.getSingleton().getUserID());
		params.put("page_index", "" + index);
		params.put("page_size", "" + PAGE_COUNT);
		// cache_flag=2 is sent on the first page alone.
		if (index == 0) {
			params.put("cache_flag", "2");
		}
		helper.requestWithParam(params);
	}

	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
		// A failed list request clears both flags and closes both indicators so the next pull or
		// load-more can run; other keys show a generic message instead of the error.
		if (requestKey == RequestKey.REQUEST_GET_SHOP_LIST) {
			isFooterLoading = false;
			isHeaderLoading = false;
			ToastMaker.showToastShort(mContext, error);
			lv.stopLoadMore();
			lv.stopRefresh();
		} else {
			ToastMaker.showToastShort(mContext, "未知错误");
		}
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		dissmissProgressDialog();
		// A missing or non-integer ret leaves -1 here and is reported as a format error.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}

		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
		} else if (ret == 9) {
			ToastMaker.showToastShort(mContext, resultJson.optString("msg"));
			if (requestKey == RequestKey.REQUEST_GET_SHOP_LIST) {
				isFooterLoading = false;
				isHeaderLoading = false;
				lv.stopLoadMore();
				lv.stopRefresh();
			}
		} else {
			try {
				if (requestKey == RequestKey.REQUEST_GET_SHOP_LIST) {
					lv.setRefreshTime(System.currentTimeMillis());
					JSONArray array = resultJson.getJSONArray("content");

					int realSize = resultJson.getInt("size"); // 实际返回的条数
					// With PAGE_COUNT 15, a size of 15 keeps load-more on and a size of 9 turns it
					// off; the count comes from the reply's size field, not from the array length.
					if (realSize < PAGE_COUNT) {
						hasMore = false;
					} else {
						hasMore = true;
					}

					// pageIndex still holds the requested page at this point, so 0 marks a refresh
					// reply and any other value marks a load-more reply.
					if (pageIndex == 0) {
						isHeaderLoading = false;
					} else {
						isFooterLoading = false;
					}

					pageIndex++;

					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObj = (JSONObject) array.get(i);
						CommonFun.decode_poi(jsonObj);

						// Coordinates arrive as strings; a non-numeric value throws
						// NumberFormatException, which the catch below reports as a format error.
						double lon = Double.valueOf(jsonObj.getString("longitude"));
						double lat = Double.valueOf(jsonObj.getString("latitude"));
						double myLon = 0;
						double myLat = 0;
						// Without a location fix, both of the user's own coordinates stay 0.
						if (LocationUtil.getSingleton().getLocation() != null) {
							myLon = LocationUtil.getSingleton().getLocation().getLongitude();
							myLat = LocationUtil.getSingleton().getLocation().getLatitude();
						}
						// The distance is truncated to an int and stored in the row as distance.
						int distance = (int) CommonFun.getDistance(lat, lon, myLat, myLon);
						jsonObj.put("distance", distance);
					}
					lv.stopRefresh();
					lv.stopLoadMore();
					isHeaderLoading = false;
					// The first page replaces the list, later ones are appended to it.
					shopArray = pageIndex == 1 ? array : JsonFuns.joinJSONArray(shopArray, array);
					adapter.setArray(shopArray);
				} else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
					ToastMaker.showToastShort(mContext, "取消收藏成功");
					// Clears the cache, then the local favourite, then reloads the list; all three
					// rely on the shopid stored by unFavShop.
					delCache();
					LocalJsonDataMaker.delShopFav(shopid);
					loadFriends2View();
				}
			} catch (JSONException | NumberFormatException e) {
				requestFail(requestKey, "数据格式错误");
			}

		}

	}

	@Override
	public void delItem(JSONObject item) {
		// The row disappears only after the server confirms the cancel.
		unFavShop(item);
	}
}
