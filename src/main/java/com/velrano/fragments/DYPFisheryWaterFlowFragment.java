/*
 * Shows fishing spots from a server list request in an XListView, sorted three ways from one reply
 * so the user can switch sorts without a new request. request4FisheryList sends the user and
 * session ids plus either the commenter id in my-comment mode, or the region code and current
 * coordinates. requestSuccess stamps each spot with its distance from the current location, builds
 * the distance, hot and free arrays and gives the one matching sortType to the adapter.
 * isHeaderLoading is set before the initial and pull-to-refresh requests and cleared on every list
 * reply path, so onRefresh ignores pulls while one is pending. Removing a favourite goes through
 * unFav, and the server's cancel reply clears the cached response and the local favourite before
 * the list reloads.
 */
package com.velrano.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrano.R;
import com.velrano.adapters.DYPNearFisheryAdapter;
import com.velrano.callback.DYPDeleteFavItemCallback;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.dialogs.DYPCitySelectionActivity;
import com.velrano.enums.DYPFisheryListType;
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

public class DYPFisheryWaterFlowFragment extends BaseFragmentNew implements DYPDeleteFavItemCallback,
        XListView.IXListViewListener, RequestCallBackDelegate {
    /**
     * When null or empty, request4FisheryList sends a fixed default region code instead.
     */
    public String regionCode;
    public DYPFisheryListType sortType;
    private Context mContext;
    /**
     * Used only in MyFav mode, where it holds the locally stored favourites.
     */
    private JSONArray fisheryArray;
    /**
     * All three hold the same spots from the last list reply outside my-comment mode. Hot and free
     * are derived from the distance array, so the three are replaced together.
     */
    private JSONArray distanceArray, hotArray, freeArray;
    /**
     * Guards onRefresh against starting a second list request while one is pending.
     */
    private boolean isHeaderLoading = false;
    public boolean isEdit = false;

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * Needs adapter from initData; the redraw makes every row pick up the new edit flag.
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        adapter.setEdit(isEdit);
        adapter.notifyDataSetChanged();
    }

    DYPNearFisheryAdapter adapter;
    XListView lv;

    /**
     * Distance, hot and free reuse the cached arrays and only close the progress dialog.
     * My-comment mode has no cached array, so it requests from the server, and MyFav leaves the
     * list as it is. Before the first reply, the cached arrays are still null.
     */
    public void setSortType(DYPFisheryListType type) {
        lv.smoothScrollToPosition(0);
        sortType = type;
        if (sortType == DYPFisheryListType.FisheryListType_Distance) {
            adapter.setArray(distanceArray);
            dissmissProgressDialog();
        } else if (sortType == DYPFisheryListType.FisheryListType_Hot) {
            adapter.setArray(hotArray);
            dissmissProgressDialog();
        } else if (sortType == DYPFisheryListType.FisheryListType_Free) {
            adapter.setArray(freeArray);
            dissmissProgressDialog();
        } else if (sortType == DYPFisheryListType.FisheryListType_MyComment) {
            request4FisheryList();
        }
    }

    /**
     * The progress dialog shown here is closed by requestSuccess or requestFail.
     */
    public void setRegionCode(String code) {
        showProgressDialog();
        lv.smoothScrollToPosition(0);
        regionCode = code;
        request4FisheryList();
    }

    @Override
    public View getCustomView(LayoutInflater inflater, ViewGroup container) {
        mContext = getActivity();
        return inflater.inflate(R.layout.only_xlistview, container, false);
    }

    @Override
    public void initView() {
        lv = (XListView) findViewById(R.id.xlistview);
        lv.setPullRefreshEnable(true);
        lv.setXListViewListener(this);
    }

    @Override
    public void initData() {
        //界面
        adapter = new DYPNearFisheryAdapter(mContext, null, this);
        lv.setAdapter(adapter);

        // initData always starts in hot mode, with the region from
        // DYPCitySelectionActivity.getRegionCode.
        sortType = DYPFisheryListType.FisheryListType_Hot;
        regionCode = DYPCitySelectionActivity.getRegionCode(mContext);

        //不是我的评论列表
        if (sortType != DYPFisheryListType.FisheryListType_MyComment) {
            //请求数据
            isHeaderLoading = true;
            if (sortType != DYPFisheryListType.FisheryListType_MyComment
                    && sortType != DYPFisheryListType.FisheryLIstType_MyFav) {
                request4FisheryList();
            }
        }

        if (sortType == DYPFisheryListType.FisheryLIstType_MyFav) {
            fisheryArray = LocalJsonDataMaker.getFisheryFavAll();
            adapter.setArray(fisheryArray);
            //去掉下拉刷新
            lv.setPullLoadEnable(false);
            lv.setPullRefreshEnable(false);
        }
    }

    /**
     * Reloads only in MyFav mode, whose list comes from local favourites rather than the server;
     * in other modes nothing changes.
     */
    public void refresh() {
        if (sortType == DYPFisheryListType.FisheryLIstType_MyFav) {
            fisheryArray = LocalJsonDataMaker.getFisheryFavAll();
            adapter.setArray(fisheryArray);
            //去掉下拉刷新
            lv.setPullLoadEnable(false);
            lv.setPullRefreshEnable(false);
        }
    }

    @Override
    public void onRefresh() {
        // The flag is cleared again in requestSuccess or requestFail for the list request.
        if (!isHeaderLoading) {
            isHeaderLoading = true;
            request4FisheryList();
        }
    }

    @Override
    public void onLoadMore() {
    }

    private void request4FisheryList() {
        RequestHelper fisheryHelper = new RequestHelper(mContext, RequestKey.REQUEST_GET_FISHERY_SIMPLE_LIST, this);
        fisheryHelper.reqMethod = METHOD.GET;

        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());

        //我的评论的id
        if (sortType == DYPFisheryListType.FisheryListType_MyComment) {
            params.put("comment_uid", UserInfo.getSingleton().getUserID());
        } else {
            //当前用户所在城市地区编号
            if (regionCode == null || regionCode.equals("")) {
                params.put("region_code", "110100");
            } else {
                params.put("region_code", regionCode);
            }

            //当前用户经纬度
            if (LocationUtil.getSingleton().getLocation() != null) {
                params.put("longitude", LocationUtil.getSingleton().getLocation().getLongitude() + "");
                params.put("latitude", LocationUtil.getSingleton().getLocation().getLatitude() + "");
            } else {
                params.put("longitude", "0");
                params.put("latitude", "0");
            }
        }
        params.put("cache_flag", "2");

        fisheryHelper.requestWithParam(params);
    }

    @Override
    public void requestFail(int requestKey, String error) {
        dissmissProgressDialog();

        // Only the list request resets the loading flag and stops the header and footer; other
        // failures show just a generic toast.
        if (requestKey == RequestKey.REQUEST_GET_FISHERY_SIMPLE_LIST) {
            isHeaderLoading = false;

            // A null or empty error falls back to a generic message.
            String s = "未知错误";
            if (error != null && !error.equals("")) {
                s = error;
            }
            ToastMaker.showToastShort(mContext, "" + s);

            lv.stopLoadMore();
            lv.stopRefresh();
        }else {
            ToastMaker.showToastShort(mContext,"未知错误");
        }
    }

    /**
     * Both arrays are derived from distanceArray, so it must be set first; the reply handler calls
     * this right after makeDistance.
     */
    void make3TypeList() {
        //热门-排序
        hotArray = CommonFun.makeSortHot(distanceArray);
        //免费-排序
        freeArray = CommonFun.makeSortFree(distanceArray);
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();

        //ret:数据格式
        int ret = -1;
        // A missing or non-integer ret leaves -1, which is handled as a malformed reply.
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {}

        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
            return;
        } else if (ret == 9) {
            ToastMaker.showToastLong(mContext, resultJson.optString("msg"));
            if (requestKey == RequestKey.REQUEST_GET_FISHERY_SIMPLE_LIST) {
                isHeaderLoading = false;
                lv.stopRefresh();
            }
            return;
        }

        //正常响应
        try {
            if (requestKey == RequestKey.REQUEST_GET_FISHERY_SIMPLE_LIST) {//获取钓点列表
                lv.setRefreshTime(System.currentTimeMillis());
                JSONArray array = resultJson.getJSONArray("content");
                for (int i=0; i< array.length(); i++) {
                    JSONObject jsonObj = (JSONObject) array.get(i);
                    CommonFun.decode_poi(jsonObj);

                    //坐标
                    double longitude = Double.valueOf(jsonObj.getString("longitude"));
                    double latitude = Double.valueOf(jsonObj.getString("latitude"));

                    //经纬度-我的位置
                    double locationLon = 0;
                    double locationLat = 0;
                    if (LocationUtil.getSingleton().getLocation() != null) {
                        locationLon = LocationUtil.getSingleton().getLocation().getLongitude();
                        locationLat = LocationUtil.getSingleton().getLocation().getLatitude();
                    }

                    //距离-两点之间
                    int distance = (int) CommonFun.getDistance(latitude, longitude, locationLat,
                            locationLon);
                    jsonObj.put("distance", distance);
                }

                // My-comment results keep the server order and skip the three sorted arrays, which
                // keep their previous contents.
                if (sortType == DYPFisheryListType.FisheryListType_MyComment) {
                    adapter.setArray(array);
                    lv.stopRefresh();
                    isHeaderLoading = false;
                    return;
                } else {
                    distanceArray = CommonFun.makeDistance(array);
                    make3TypeList();
                }

                lv.stopRefresh();
                isHeaderLoading = false;
                // Picks which cached array to show; MyComment and MyFav leave the adapter
                // unchanged.
                switch (sortType) {
                    case FisheryListType_Distance:
                        adapter.setArray(distanceArray);
                        break;
                    case FisheryListType_Hot:
                        adapter.setArray(hotArray);
                        break;
                    case FisheryListType_Free:
                        adapter.setArray(freeArray);
                        break;
                    case FisheryListType_MyComment:
                        break;
                    case FisheryLIstType_MyFav:
                        break;
                }

            } else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
                delCache();
                //通知停止菊花转
                dissmissProgressDialog();

                //删除本地
                LocalJsonDataMaker.delFisheryFav(fisheryId);
                ToastMaker.showToastLong(mContext, "取消收藏成功");
                // refresh reloads the local favourites only in MyFav mode.
                refresh();
            } else {
                requestFail(requestKey, "数据格式错误");
            }
        } catch (JSONException | NumberFormatException e) {
            requestFail(requestKey, "数据格式错误");
        }
    }

    @Override
    public void delItem(JSONObject item) {
        // The adapter's delete callback; the local removal waits until the server confirms the
        // cancel.
        unFav(item);
    }

    //取消收藏钓点
    void unFav(JSONObject item) {
        RequestHelper unFavHelper = new RequestHelper(mContext, RequestKey.REQUEST_CANCEL_FAVE, this);
        unFavHelper.reqMethod = METHOD.POST;

        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());

        // Stored on the fragment for the reply handler and delCache; a second unFav before the
        // first reply replaces it.
        fisheryId = item.optString("fisheryid");
        params.put("faveid", fisheryId + "");
        params.put("type", "2");
        unFavHelper.requestWithParam(params);

        showProgressDialog("取消收藏...");
    }

    /**
     * Holds the id from the latest unFav call; the cancel reply and delCache read it.
     */
    String fisheryId;

    /**
     * Removes the cached response keyed by the user id and this fishery id.
     */
    void delCache() {
        Map<String, String> keys = new HashMap<>();
        keys.put("uid", UserInfo.getSingleton().getUserID());
        keys.put("fisheryid", fisheryId + "");

        ResponseCache.getSingleton().delCache(keys, 5);
    }
}
