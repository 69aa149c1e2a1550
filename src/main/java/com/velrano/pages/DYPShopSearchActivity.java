/*
 * Runs a shop search screen: the search header's doSearch, or a pull-down on the list, sends a GET
 * shop-list request, and the answer comes back through requestSuccess or requestFail on this
 * activity. Each shop gets a distance from the device's last known location, and the list shown
 * depends on sortType. Deleting an item posts a cancel-favourite request; its success clears a
 * cached response and the local favourite entry, then calls refresh. The search key is read from
 * searchHeader and the removed shop id is kept in the shopid field, so both must be set before
 * their answers are handled.
 */
package com.velrano.pages;

import android.view.View;

import com.velrano.R;
import com.velrano.adapters.DYPNearShopAdapter;
import com.velrano.callback.DYPDeleteFavItemCallback;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.enums.DYPFisheryListType;
import com.velrano.fragments.SearchHeaderFragment;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.util.CommonFun;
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

public class DYPShopSearchActivity extends BaseActivityNew implements
        DYPDeleteFavItemCallback, XListView.IXListViewListener,
        RequestCallBackDelegate, SearchHeaderFragment.SearchController {

	XListView lv;
	DYPNearShopAdapter adapter;
	public DYPFisheryListType sortType;
	/**
	 * Only written by refresh under the favourites sort; the shop-list path never fills it.
	 */
	private JSONArray fisheryArray;
	/**
	 * List of the last shop-list answer as returned by CommonFun.makeDistance; stays null until a
	 * non-comment-sort answer succeeds.
	 */
	private JSONArray distanceArray;
	/**
	 * Stops a second pull-to-refresh from sending another key-40 request. It is cleared when
	 * the key-40 answer or failure arrives.
	 */
	private boolean isHeaderLoading = false;

	public void setSortType(DYPFisheryListType type) {
		// Jumps back to the top so the newly chosen order starts at its first row.
		lv.smoothScrollToPosition(0);
		sortType = type;
		// sorting by distance shows the already loaded list
		if (sortType == DYPFisheryListType.FisheryListType_Distance) {
			adapter.setArray(distanceArray);
			dissmissProgressDialog();
		}
	}

	public void refresh() {
		// Every other sort type leaves the list untouched. Favourites come from local storage, so
		// pulling to refresh or load more is switched off for them.
		if (sortType == DYPFisheryListType.FisheryLIstType_MyFav) {
			fisheryArray = LocalJsonDataMaker.getFisheryFavAll();
			adapter.setArray(fisheryArray);
			lv.setPullLoadEnable(false);
			lv.setPullRefreshEnable(false);
		}
	}

	@Override
	public void onRefresh() {
		if (isHeaderLoading == false) {
			isHeaderLoading = true;
			request4ShopList();
		}
	}

	@Override
	public void onLoadMore() {
	}

	SearchHeaderFragment searchHeader;
	private void request4ShopList() {
		RequestHelper shopListHelper = new RequestHelper(this, RequestKey.REQUEST_GET_SHOP_LIST, this);
		shopListHelper.reqMethod = METHOD.GET;
        DYPRequstParams sp = new DYPRequstParams();
		// uid and sid are read fresh on each call, so a changed login is picked up by the next
		// request.
		String uid = UserInfo.getSingleton().getUserID();
		sp.put("uid", uid);
		String sid = UserInfo.getSingleton().getsId();
		sp.put("sid", sid);
		sp.put("cache_flag", "2");
		  // The key is read from the header at send time, so initView must have run first.
		  sp.put("search_key", searchHeader.getKey());
		shopListHelper.requestWithParam(sp);
	}

	@Override
	public void requestFail(int requestKey, String msg) {
		dissmissProgressDialog();
		if (requestKey == RequestKey.REQUEST_GET_SHOP_LIST) {
			isHeaderLoading = false;
			// A null or empty message is replaced with a generic unknown-error text.
			ToastMaker.showToastShort(this, "" + ((msg == null || msg.equals("")) ? "未知错误" : msg));
			// Only a shop-list failure stops the list's refresh and load animations and frees the
			// pull-to-refresh guard; other keys just show the generic error.
			lv.stopLoadMore();
			lv.stopRefresh();
		} else {
			ToastMaker.showToastShort(this, "未知错误");
		}
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject object) {
		dissmissProgressDialog();
		// Starts at -1 so a missing or non-integer "ret" is handled like a negative code, as a
		// data format error.
		int ret = -1;
		try {
			ret = object.getInt("ret");
		} catch (JSONException e) {
		}
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
			return;
		} else if (ret == 9) {
			if (requestKey == RequestKey.REQUEST_GET_SHOP_LIST) {
				isHeaderLoading = false;
				lv.stopRefresh();
			}
			ToastMaker.showToastLong(this, object.optString("msg"));
		} else {
			try {
				if (requestKey == RequestKey.REQUEST_GET_SHOP_LIST) {
					lv.setRefreshTime(System.currentTimeMillis());
					JSONArray array = object.getJSONArray("content");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObj = (JSONObject) array.get(i);
						// Runs on each item before its coordinates are read.
						CommonFun.decode_poi(jsonObj);
						// Double.valueOf throws NumberFormatException on a non-numeric value; that
						// is caught below and the whole answer becomes a format error.
						double lon = Double.valueOf(jsonObj
								.getString("longitude"));
						double lat = Double.valueOf(jsonObj
								.getString("latitude"));
						// With no known location the device position stays at 0, 0 and every
						// distance is measured from that point.
						double myLon = 0;
						double myLat = 0;
						if (LocationUtil.getSingleton().getLocation() != null) {
							myLon = LocationUtil.getSingleton().getLocation()
									.getLongitude();
							myLat = LocationUtil.getSingleton().getLocation()
									.getLatitude();
						}
						// The cast drops the fraction, so 1234.9 is stored as 1234.
						int distance = (int) CommonFun.getDistance(lat, lon,
								myLat, myLon);
						jsonObj.put("distance", distance);
					}

					// The comment sort shows items in server order; every other sort builds the
					// distance list, which is displayed only under the distance sort.
					if (sortType == DYPFisheryListType.FisheryListType_MyComment) {
						lv.stopRefresh();
						isHeaderLoading = false;
						adapter.setArray(array);
					} else {
						distanceArray = CommonFun.makeDistance(array);

						lv.stopRefresh();
						isHeaderLoading = false;
						switch (sortType) {
						case FisheryListType_Distance:
							adapter.setArray(distanceArray);
							break;
						default:
							break;
						}
					}
					// Returning here keeps a handled answer from reaching the format error at the
					// end.
					return;
				}
				if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {

					// shopid still holds the id saved by unFav, so the cache and local favourite
					// removed are for that shop.
					delCache();
					dissmissProgressDialog();
					LocalJsonDataMaker.delFisheryFav(shopid);
					ToastMaker.showToastLong(this, "取消收藏成功");
					// refresh only reloads when the favourites sort is active.
					refresh();
					return;
				}
			} catch (JSONException | NumberFormatException e) {

			}
			// Reached by a caught parse error, or by a key that neither branch above handles.
			requestFail(requestKey, "数据格式错误");
		}
	}

	@Override
	public void delItem(JSONObject obj) {
		unFav(obj);
	}

	/**
	 * Holds only the most recent shop sent by unFav; if a second cancel is sent before the first
	 * answer, the first answer cleans up the second shop.
	 */
	String shopid;
	void unFav(JSONObject obj) {
		RequestHelper unFavHelper = new RequestHelper(this, RequestKey.REQUEST_CANCEL_FAVE, this);
		unFavHelper.reqMethod = METHOD.POST;
        DYPRequstParams sp = new DYPRequstParams();
		String uid = UserInfo.getSingleton().getUserID();
		sp.put("uid", uid);
		String sid = UserInfo.getSingleton().getsId();
		sp.put("sid", sid);
		// optString gives an empty string when "shopid" is missing, and that empty id is still
		// sent.
		shopid = obj.optString("shopid");
		sp.put("faveid", "" + shopid);
		sp.put("type", "2");
		unFavHelper.requestWithParam(sp);
		// The dialog is dismissed by whichever of requestSuccess or requestFail handles the
		// answer.
		showProgressDialog("取消收藏...");

	}

	void delCache() {
		Map<String, String> params = new HashMap<String, String>();
		String uid = UserInfo.getSingleton().getUserID();
		params.put("uid", uid);
		params.put("shopid", "" + shopid);
		// Removes the cached answer registered under id 41 for this user and shop, so a later read
		// cannot serve the favourite that was just cancelled.
		ResponseCache.getSingleton().delCache(params, 41);

	}


	@Override
	protected View getCustomView() {
		return getLayoutInflater()
				.inflate(R.layout.activity_fishery_search, null);
	}


	@Override
	protected void initView() {
		tb.setVisibility(View.GONE); // hide title bar

		searchHeader = (SearchHeaderFragment)getSupportFragmentManager().findFragmentById(R.id.search);
		// Registers this activity so searches submitted in the header arrive at doSearch.
		searchHeader.setController(this);
		searchHeader.setKeyHint("输入渔具店名");

		// Starts with no data; this activity is also the delete callback, so item deletion comes
		// back through delItem.
		adapter = new DYPNearShopAdapter(this, null, this);

		// The default sort is distance, so the first successful shop-list answer is shown at once.
		sortType = DYPFisheryListType.FisheryListType_Distance;
		lv = (XListView) getViewById(R.id.xlistview);
		lv.setAdapter(adapter);
		lv.setPullRefreshEnable(true);
		lv.setXListViewListener(this);
	}

	@Override
	protected void initData() {
		// Nothing is requested here; the list stays empty until a search or a pull-to-refresh.
		hideEmptyView();
		hideLoadingView();
	}

    // interface SearchController
    @Override
    public void doSearch(String key) {
        // The key argument is not used; request4ShopList reads the key from the header itself.
        request4ShopList();
    }
}
