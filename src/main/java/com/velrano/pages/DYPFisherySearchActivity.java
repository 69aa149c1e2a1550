/*
 * Searches fishing spots by the keyword typed into a search header fragment and lists the matches
 * in a pull-to-refresh list. A search or a pull-down calls request4FisheryList, which sends the
 * user id, the current coordinates and the header's key. requestSuccess gives each returned item a
 * distance from the current position, sorts the items through CommonFun.makeDistance and hands the
 * result to the adapter while the list is in distance mode. The adapter reports deletions through
 * delItem, which posts an unfavourite request; once it succeeds, a cached response and the local
 * favourite record are removed.
 */
package com.velrano.pages;

import android.view.View;

import com.velrano.R;
import com.velrano.adapters.DYPNearFisheryAdapter;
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

public class DYPFisherySearchActivity extends BaseActivityNew implements DYPDeleteFavItemCallback,
        XListView.IXListViewListener, RequestCallBackDelegate, SearchHeaderFragment.SearchController {

    /**
     * Starts with no data; setArray later swaps in the sorted search results.
     */
    DYPNearFisheryAdapter adapter;

    /**
     * 当前的列表状态
     */
    public DYPFisheryListType sortType;
    /**
     * 距离列表的数据
     */
    private JSONArray distanceArray;

    /**
     * Set before a pull-down request and cleared on every result path, success or failure, so a
     * second pull made while one is pending is ignored.
     */
    private boolean isHeaderLoading = false;

    /**
     * Written by unFav so the cancel-favourite success handler knows which id to drop from the
     * cache and local favourites; a second unFav before the first returns overwrites it.
     */
    String fisheryId;

    SearchHeaderFragment searchHeader;

    XListView lv;

    @Override
    protected View getCustomView() {
        return getLayoutInflater().inflate(R.layout.activity_fishery_search, null);
    }

    @Override
    protected void initView() {
        // The base title bar is hidden, and the search header fragment gives the page its top
        // controls.
        tb.setVisibility(View.GONE);
        // The fragment must be in the layout from getCustomView; setController routes its searches
        // to doSearch.
        searchHeader = (SearchHeaderFragment) getSupportFragmentManager().findFragmentById(R.id.search);
        searchHeader.setController(this);
        searchHeader.setKeyHint("输入钓点名");

        adapter = new DYPNearFisheryAdapter(this, null, this);

        // Distance is the only sort type that fills the adapter, both here and in requestSuccess.
        sortType = DYPFisheryListType.FisheryListType_Distance;

        lv = (XListView) getViewById(R.id.xlistview);
        lv.setAdapter(adapter);
        // Only pull-down is enabled; onLoadMore does nothing, so every result replaces the whole
        // list.
        lv.setPullRefreshEnable(true);
        lv.setXListViewListener(this);
    }

    @Override
    protected void initData() {
        // Nothing is fetched at start, since results appear only after a search or a pull.
        hideEmptyView();
        hideLoadingView();
    }

    /**
     * 设置排序类型
     *
     * @param type 排序类型
     */
    public void setSortType(DYPFisheryListType type) {
        // For distance mode the last distanceArray is shown again without a new request; any other
        // type only changes sortType.
        lv.smoothScrollToPosition(0);

        sortType = type;

        if (sortType == DYPFisheryListType.FisheryListType_Distance) {
            adapter.setArray(distanceArray);
            dissmissProgressDialog();
        }
    }

    public void refresh() {
    }

    @Override
    public void onRefresh() {
        // A pull that arrives while isHeaderLoading is true starts no second request.
        if (!isHeaderLoading) {
            isHeaderLoading = true;
            request4FisheryList();
        }
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void doSearch(String key) {
        // The key argument is not used; request4FisheryList reads the key from searchHeader
        // instead. This path does not set isHeaderLoading.
        request4FisheryList();
    }

    /**
     * 按搜索关键字获取钓场列表
     */
    private void request4FisheryList() {
        RequestHelper fisheryHelper = new RequestHelper(this, RequestKey.REQUEST_GET_FISHERY_SIMPLE_LIST, this);
        fisheryHelper.reqMethod = METHOD.GET;

        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        // With no location fix, both coordinates are sent as the string "0".
        if (LocationUtil.getSingleton().getLocation() != null) {
            params.put("longitude", "" + LocationUtil.getSingleton().getLocation().getLongitude());
            params.put("latitude", "" + LocationUtil.getSingleton().getLocation().getLatitude());
        } else {
            params.put("longitude", "0");
            params.put("latitude", "0");
        }

        params.put("cache_flag", "2");

        params.put("search_key", searchHeader.getKey());

        fisheryHelper.requestWithParam(params);
    }

    @Override
    public void requestFail(int requestKey, String error) {
        dissmissProgressDialog();

        if (requestKey == RequestKey.REQUEST_GET_FISHERY_SIMPLE_LIST) {
            isHeaderLoading = false;
            // A null or empty error message is replaced by a generic text before the toast.
            ToastMaker.showToastShort(this, "" + (error == null || error.equals("") ? "未知错误" : error));
            lv.stopLoadMore();
            lv.stopRefresh();

        } else {
            ToastMaker.showToastShort(this, "未知错误");
        }
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();
        // A missing or non-integer "ret" leaves -1, which the next check sends to requestFail as a
        // format error.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");

        } else if (ret == 9) {
            // For ret 9 the server's own msg is shown and the list's pull state is reset, but the
            // data is kept.
            ToastMaker.showToastLong(this, resultJson.optString("msg"));
            if (requestKey == RequestKey.REQUEST_GET_FISHERY_SIMPLE_LIST) {
                isHeaderLoading = false;
                lv.stopLoadMore();
                lv.stopRefresh();
            }

        } else {
            try {
                if (requestKey == RequestKey.REQUEST_GET_FISHERY_SIMPLE_LIST) {
                    lv.setRefreshTime(System.currentTimeMillis());

                    JSONArray array = resultJson.getJSONArray("content");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObj = (JSONObject) array.get(i);
                        // 对气泡poi解码
                        CommonFun.decode_poi(jsonObj);

                        // Coordinates arrive as strings; a value that is not numeric throws
                        // NumberFormatException, caught below and reported as a format error.
                        double lon = Double.valueOf(jsonObj.getString("longitude"));
                        double lat = Double.valueOf(jsonObj.getString("latitude"));
                        // Without a location fix the user's position counts as 0,0, so the
                        // distances are measured from there.
                        double myLon = 0, myLat = 0;
                        if (LocationUtil.getSingleton().getLocation() != null) {
                            myLon = LocationUtil.getSingleton().getLocation().getLongitude();
                            myLat = LocationUtil.getSingleton().getLocation().getLatitude();
                        }
                        // The cast truncates, e.g. 1234.9 becomes 1234, before the value is stored
                        // as "distance".
                        int distance = (int) CommonFun.getDistance(lat, lon, myLat, myLon);
                        jsonObj.put("distance", distance);

                    }


                    // 按照距离排序
                    distanceArray = CommonFun.makeDistance(array);

                    // The refresh header is stopped only after distanceArray holds the new sorted
                    // list.
                    lv.stopRefresh();

                    isHeaderLoading = false;

                    switch (sortType) {
                        case FisheryListType_Distance:
                            adapter.setArray(distanceArray);
                            break;
                        default:
                            break;
                    }
                    // Returning here skips the format-error fallback at the end of this branch.
                    return;

                } else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
                    // The cache entry and local favourite are keyed by the fisheryId that unFav
                    // saved.
                    delCache();
                    dissmissProgressDialog();
                    // 取消收藏成功
                    LocalJsonDataMaker.delFisheryFav(fisheryId);
                    ToastMaker.showToastLong(this, "取消收藏成功");
                    refresh();
                    return;
                }
            } catch (JSONException | NumberFormatException e) {
                // 作为数据格式错误在下方处理
            }
            // Reached when parsing fails, or when a request key other than the two handled above
            // succeeds.
            requestFail(requestKey, "数据格式错误");

        }
    }

    // 取消收藏
    @Override
    public void delItem(JSONObject item) {
        unFav(item);
    }

    /**
     * The dialog is shown after the request is sent; the local record changes only when
     * requestSuccess sees REQUEST_CANCEL_FAVE.
     */
    void unFav(JSONObject item) {
        RequestHelper unFavHelper = new RequestHelper(this, RequestKey.REQUEST_CANCEL_FAVE, this);
        unFavHelper.reqMethod = METHOD.POST;

        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());

        fisheryId = item.optString("fisheryid");
        params.put("faveid", "" + fisheryId);
        params.put("type", "2");

        unFavHelper.requestWithParam(params);
        showProgressDialog("取消收藏...");
    }

    /**
     * Removes the cached response keyed by the user id and the fisheryId saved by unFav.
     */
    void delCache() {
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("uid", UserInfo.getSingleton().getUserID());
        keys.put("fisheryid", "" + fisheryId);
        ResponseCache.getSingleton().delCache(keys, 5);
    }
}
