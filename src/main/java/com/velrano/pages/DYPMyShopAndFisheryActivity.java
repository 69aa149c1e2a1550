/*
 * Shows the user's own fishing spots and tackle shops together in one list with sticky section
 * headers. initData starts a fishery request and a shop request one after the other without
 * waiting. Each success callback adds a distance, a type label and a tp flag to every entry,
 * stores the array and its state, then calls checkReq. Only when both states are OK does showData
 * join the arrays and bind them to the list. Tapping an entry either returns it to the caller as a
 * result or opens its detail screen.
 */
package com.velrano.pages;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.CommonFun;
import com.velrano.util.DYP;
import com.velrano.util.JsonFuns;
import com.velrano.util.LocationUtil;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DYPMyShopAndFisheryActivity extends
		BaseActivityNew implements
		AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener,
		StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,
		StickyListHeadersListView.OnStickyHeaderChangedListener {

	private StickyListHeadersListView stickyList;
	/**
	 * Always true here, so onStickyHeaderOffsetChanged fades the header on API 11 and later.
	 */
	private boolean fadeHeader = true;
	private TestBaseAdapter adapter;
	/**
	 * onItemClick indexes this joined array by list position, so it must stay in the same order as
	 * the adapter's rows.
	 */
	private JSONArray all;
	private String regionCode;
	/**
	 * Set from the "get" intent extra; when true, tapping an entry returns it to the caller
	 * instead of opening a detail screen.
	 */
	private boolean get = false;

	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.act_myshop_and_fishery, null);
	}

	@Override
	protected void initView() {
		tb.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tb.left.setBackgroundResource(R.drawable.bk_back_click);
		tb.middle.setText(getString(R.string.pc_myshop));
		tb.right.setBackgroundResource(R.drawable.help_in_title);
		tb.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DYPMyShopAndFisheryActivity.this, DYPWebViewActivity.class);
				intent.putExtra("url", DYP.URL_MY_SHOP_AND_FISHERY);
				startActivity(intent);
			}
		});
		tb.right.setVisibility(View.VISIBLE);

		stickyList = (StickyListHeadersListView) findViewById(R.id.list);
		stickyList.setOnItemClickListener(this);
		stickyList.setOnHeaderClickListener(this);
		stickyList.setOnStickyHeaderChangedListener(this);
		stickyList.setOnStickyHeaderOffsetChangedListener(this);
		// Lets rows scroll beneath the sticky header, which stays visible as it fades.
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
	}

	@Override
	protected void initData() {
		// Read before the requests start, so the mode is known before any row can be tapped.
		get = getIntent().getBooleanExtra("get", false);
		regionCode = UserInfo.getSingleton().getRegionCode();
		getFish();
		getShop();
	}

	// Request states of the fishery and shop lists
	int INIT = 0;
	int REQ = 1;
	int ERROR = 2;
	int OK = 3;
	/**
	 * Each state goes INIT to REQ, then to OK or ERROR. getFish and getShop send a request only
	 * from INIT or ERROR, so calling one again while it is REQ or OK does nothing.
	 */
	int fish = INIT;
	int shop = INIT;

	private void getShop() {
		if (shop == INIT
				|| shop == ERROR)
		{
			shop = REQ;
			request4ShopList();
		}
	}

	private void getFish() {
		if (fish == INIT
				|| fish == ERROR)
		{
			fish = REQ;
			request4FisheryList();
		}
	}

	JSONArray fish_data = null;
	JSONArray shop_data = null;
	Character[] sep = null;

	/**
	 * Fetches the shop list. The success path changes each entry in place before storing the array
	 * in shop_data.
	 */
	private void request4ShopList() {
		RequestHelper fisheryHelper = new RequestHelper(this,
				40, new RequestCallBackDelegate() {

					@Override
					public void requestFail(int requestKey, String error) {
						// A null or empty error is replaced with a fixed fallback message before
						// the toast is shown.
						if (error == null || error.equals(""))
							error = "未知错误";
						showCustomToast("" + error);
						shop = ERROR;
						checkReq();
					}

					@Override
					public void requestSuccess(
							int requestKey, JSONObject resultJson) {
						try {
							int ret = resultJson.getInt("ret");
							// ret 9 shows the server's msg, and a negative ret counts as a format
							// error. Any other value, including 0, is treated as success.
							if (ret == 9) {
								showCustomToast(resultJson.optString("msg"));
								shop = ERROR;
								checkReq();
							} else if (ret < 0) {
								showCustomToast("商店数据格式错误");
								shop = ERROR;
								checkReq();
							} else {
								JSONArray array = resultJson
										.getJSONArray("content");
								for (int i = 0; i < array.length(); i++) {
									JSONObject jsonObj = (JSONObject) array.get(i);
									CommonFun.decode_poi(jsonObj);

									// Coordinates arrive as strings. A non-numeric value throws
									// NumberFormatException, which is caught below and fails the
									// whole list, not just that entry.
									double lon = Double.valueOf(jsonObj.getString("longitude"));
									double lat = Double.valueOf(jsonObj.getString("latitude"));
									// With no location fix, distance is measured from latitude 0,
									// longitude 0, so a distance is still written for every entry.
									double myLon = 0.0;
									double myLat = 0.0;
									if (LocationUtil.getSingleton().getLocation() != null) {
										myLon = LocationUtil.getSingleton().getLocation()
												.getLongitude();
										myLat = LocationUtil.getSingleton().getLocation()
												.getLatitude();
									}
									// The cast truncates toward zero: 1234.9 becomes 1234.
									int distance = (int) CommonFun.getDistance(lat, lon, myLat, myLon);
									jsonObj.put("distance", distance);
									jsonObj.put("type", "我的渔具店");
									// tp 1 marks a shop. onItemClick uses it to choose the shop
									// detail screen or the shop type id.
									jsonObj.put("tp", 1);
								}
								shop_data = array;
								shop = OK;
								checkReq();
							}
						} catch (JSONException | NumberFormatException e) {
							showCustomToast("商店数据格式错误");
							shop = ERROR;
							checkReq();
						}
					}
				});

		fisheryHelper.reqMethod = METHOD.GET;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		// A null or empty region code falls back to a fixed default code, so region_code is always
		// sent.
		if (regionCode != null
				&& !regionCode
				.equals("")) {
			params.put(
					"region_code",
					regionCode);
		} else {
			params.put(
					"region_code",
					"110100");
		}
		// Both list requests send the same parameters. They differ only in the request key given
		// to RequestHelper: 40 here, 4 for fisheries.
		params.put("cache_flag", "2");
		params.put("only_mine", "1");
		fisheryHelper.requestWithParam(params);
	}

	/**
	 * Fetches the fishery list. It follows the same steps as request4ShopList but writes fish and
	 * fish_data.
	 */
	private void request4FisheryList() {
		RequestHelper fisheryHelper = new RequestHelper(this,
				4, new RequestCallBackDelegate() {

					@Override
					public void requestFail(int requestKey, String error) {
						if (error == null || error.equals(""))
							error = "未知错误";
						showCustomToast("" + error);
						fish = ERROR;
						checkReq();
					}

					@Override
					public void requestSuccess(
							int requestKey, JSONObject resultJson) {
						try {
							int ret = resultJson.getInt("ret");
							if (ret == 9) {
								showCustomToast(resultJson.optString("msg"));
								fish = ERROR;
								checkReq();
							} else if (ret < 0) {
								showCustomToast("钓点数据格式错误");
								fish = ERROR;
								checkReq();
							} else {
								JSONArray array = resultJson
										.getJSONArray("content");
								for (int i = 0; i < array.length(); i++) {
									JSONObject jsonObj = (JSONObject) array.get(i);
									CommonFun.decode_poi(jsonObj);

									double lon = Double.valueOf(jsonObj.getString("longitude"));
									double lat = Double.valueOf(jsonObj.getString("latitude"));
									double myLon = 0.0;
									double myLat = 0.0;
									if (LocationUtil.getSingleton().getLocation() != null) {
										myLon = LocationUtil.getSingleton().getLocation()
												.getLongitude();
										myLat = LocationUtil.getSingleton().getLocation()
												.getLatitude();
									}
									int distance = (int) CommonFun.getDistance(lat, lon, myLat, myLon);
									jsonObj.put("distance", distance);
									jsonObj.put("type", "我的钓点");
									// tp 0 marks a fishery. onItemClick routes it to the fishery
									// detail screen.
									jsonObj.put("tp", 0);
								}
								fish_data = array;
								fish = OK;
								checkReq();
							}
						} catch (JSONException | NumberFormatException e) {
							showCustomToast("钓点数据格式错误");
							fish = ERROR;
							checkReq();
						}
					}
				});

		fisheryHelper.reqMethod = METHOD.GET;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		if (regionCode != null
				&& !regionCode
				.equals("")) {
			params.put(
					"region_code",
					regionCode);
		} else {
			params.put(
					"region_code",
					"110100");
		}
		params.put("cache_flag", "2");
		params.put("only_mine", "1");
		fisheryHelper.requestWithParam(params);
	}

	/**
	 * Does nothing while either request is still REQ. An error takes priority: if one list is OK
	 * and the other is ERROR, only the loading view is hidden and nothing is shown. For example,
	 * fish OK then shop ERROR hides the loading view and leaves the list empty.
	 */
	private void checkReq() {
		if (fish == REQ
				|| shop == REQ)
			return;
		else if (fish == ERROR
				|| shop == ERROR)
		{
			hideLoadingView();
		} else if (fish == OK
				&& shop == OK) {
			hideEmptyView();
			hideLoadingView();
			showData();
		}
	}

	/**
	 * Builds a new adapter on every call. all keeps the joined array so onItemClick can map
	 * positions back to entries.
	 */
	private void showData() {
		adapter = new TestBaseAdapter(this);
		all = JsonFuns.joinJSONArray(fish_data, shop_data);
		adapter.restore(all);
		stickyList.setAdapter(adapter);
	}

	@Override
	public void onHeaderClick(
			StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {

	}

	@Override
	public void onItemClick(
			AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// A position outside the array throws JSONException. It is caught below and only
			// logged.
			JSONObject item = all.getJSONObject(position);
			// In pick mode the caller receives the entry as a JSON string, plus the configured
			// type id for a fishery or a shop.
			if (get) {
				Intent intent = new Intent();
				intent.putExtra("data", item.toString());
				if (item.getInt("tp") == 0) {
					intent.putExtra("type",
							UserInfo.getSingleton().getConfigbean().getActivity_type_info().getFishery().getTypeid());
				} else {
					intent.putExtra("type",
							UserInfo.getSingleton().getConfigbean().getActivity_type_info().getShop().getTypeid());
				}
				setResult(RESULT_OK, intent);
				finish();
			} else {

				// In browse mode the tp flag set during loading decides which detail screen opens.
				if (item.getInt("tp") == 0) {
					gotoFisheryDetail(item);
				} else {
					gotoShop(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void gotoShop(JSONObject item) {
		try {
			Intent intent = new Intent(this, DYPShopInfoNewActivity.class);
			// A missing shopid throws JSONException, which is logged, and no screen opens.
			intent.putExtra("TAG_SHOP_ID", item.getString("shopid"));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void gotoFisheryDetail(JSONObject item) {
		try {
			Intent intent = new Intent(this, DYPFisheryInfoNewActivity.class);
			// The fishery id is passed under the TAG_ACT_ID key. A missing fisheryid is logged and
			// no screen opens.
			intent.putExtra("TAG_ACT_ID", item.getString("fisheryid"));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onStickyHeaderOffsetChanged(
			StickyListHeadersListView l, View header,
			int offset) {
		// Alpha is 1 - offset / height, so an offset of 20 on an 80-pixel header gives 0.75. The
		// SDK check guards setAlpha, which needs API 11.
		if (fadeHeader && Build.VERSION.SDK_INT >= 11) {
			header.setAlpha(1
					- (float) offset
					/ header.getMeasuredHeight());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onStickyHeaderChanged(
			StickyListHeadersListView l, View header,
			int itemPosition, long headerId) {
		// Resets the header to fully opaque whenever a different header becomes sticky, so a faded
		// alpha does not carry over.
		header.setAlpha(1);
	}
}
