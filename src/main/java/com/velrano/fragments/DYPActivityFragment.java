/*
 * Shows a pull-to-refresh list in one of two modes, chosen with setType before initData runs: a
 * favourites mode filled from locally stored shop favourites, and a comments mode that pages
 * activity lists from the server. initView finds the XListView and registers this fragment as its
 * listener, and initData attaches the adapter and calls refresh. Server replies come back through
 * requestSuccess or requestFail, matched by request key. These callbacks clear the loading flags,
 * advance pageIndex and grow listArray. Deleting a favourite goes from delItem to a cancel
 * request, and its success clears the cache entry and the local favourite, then reloads the
 * favourites.
 */
package com.velrano.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrano.R;
import com.velrano.adapters.DYPNearActAdapter;
import com.velrano.callback.DYPDeleteFavItemCallback;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.util.CommonFun;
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

public class DYPActivityFragment extends BaseFragmentNew implements RequestCallBackDelegate, XListView.IXListViewListener, DYPDeleteFavItemCallback
{
    DYPNearActAdapter adapter;

    XListView         lv;

    private Context  mContext;

    private String   shopid;

    String           uid;

    /**
     * Sent as page_size. A reply whose size is below this value marks the last page.
     */
    private final static int PAGE_COUNT = 30;
    private boolean           hasMore         = true;
    /**
     * Index of the next page to request. It is reset to 0 on refresh and incremented after each
     * successful list reply.
     */
    private int               pageIndex       = 0;
    /**
     * Set while a page-0 request from a pull-down is pending, so a second pull does not send a
     * duplicate request.
     */
    private boolean           isHeaderLoading = false;
    /**
     * Set while a load-more request is pending, so repeated footer pulls send only one request.
     */
    private boolean           isFooterLoading = false;
    /**
     * Rows from every page loaded since the last first-page reply. This is the array handed to the
     * adapter.
     */
    private JSONArray         listArray;
    // 集合类型
    public final static int TYPE_MY_FAV = 1;
    public final static int TYPE_MY_COMMENT = 2;

    public boolean isEdit = false;

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * Compared with TYPE_MY_FAV and TYPE_MY_COMMENT. With the default 0 or any other value,
     * refresh loads nothing.
     */
    public int type = 0;

    /**
     * Uses the adapter, so it must be called only after initData has created it.
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;

        adapter.setEdit(isEdit);
        adapter.notifyDataSetChanged();
    }

    public void setType(int type) {
        this.type = type;

    }

    /**
     * shopid is kept in a field because the success handler reads it later to delete the cache
     * entry and the local favourite. Either callback dismisses the progress dialog.
     */
    private void unFavShop(final JSONObject item)
    {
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
     * Removes the cached response keyed by the current uid and the shopid from the last cancel
     * request.
     */
    void delCache()
    {
        // 删除缓存
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("uid", UserInfo.getSingleton().getUserID());
        keys.put("shopid", shopid + "");
        ResponseCache.getSingleton().delCache(keys, 37);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View getCustomView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.only_xlistview, container, false);
    }

    @Override
    public void initView()
    {
        findViews(root);
        addListeners();
    }

    @Override
    public void initData()
    {
        adapter = new DYPNearActAdapter(getActivity(), null);
        lv.setAdapter(adapter);

        refresh();
    }

    void findViews(View root)
    {
        lv = (XListView) root.findViewById(R.id.xlistview);
        lv.setPullLoadEnable(true);
        lv.setPullRefreshEnable(true);

    }

    void addListeners()
    {
        lv.setXListViewListener(this);
    }

    public void refresh()
    {
        // Favourites load synchronously from local data. Comments restart from page 0 with a
        // server request.
        if (type == TYPE_MY_FAV)
        {
            loadFriends2View();
        }
        else if (type == TYPE_MY_COMMENT)
        {
            pageIndex = 0;
            isHeaderLoading = false;
            request4ActivityListWithPageIndex(pageIndex);
        }

    }

    @Override
    public void onRefresh()
    {
        // Only the comments mode reloads on pull-down. It skips the request while an earlier
        // header load is still pending.
        if (type == TYPE_MY_FAV)
        {

        }
        else if (type == TYPE_MY_COMMENT)
        {
            // 刷新
            pageIndex = 0;
            if (isHeaderLoading)
            {

            }
            else
            {
                isHeaderLoading = true;
                request4ActivityListWithPageIndex(pageIndex);
            }
        }

    }

    @Override
    public void onLoadMore()
    {
        if (type == TYPE_MY_FAV)
        {

        }
        else
        {
            // When the last reply reported a short page, the footer is stopped at once and no
            // request is sent.
            if (hasMore)
            {
                if (isFooterLoading)
                    return;
                else
                {
                    isFooterLoading = true;
                    request4ActivityListWithPageIndex(pageIndex);
                }

            }
            else
                lv.stopLoadMore();
        }
    }

    /**
     * Replaces the adapter contents with all stored shop favourites and hides the empty and
     * loading views.
     */
    void loadFriends2View()
    {
        JSONArray array = LocalJsonDataMaker.getShopFavAll();
        adapter.setArray(array);
        hideEmptyView();
        hideLoadingView();
    }

    private void request4ActivityListWithPageIndex(int pageIndex)
    {
        RequestHelper helper = new RequestHelper(getActivity(), RequestKey.REQUEST_GET_ACT_LIST, this);
        helper.reqMethod = METHOD.GET;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("comment_uid", UserInfo.getSingleton().getUserID());

        // Only the first page request carries cache_flag.
        if (pageIndex == 0)
        {
            params.put("cache_flag", "2");
        }

        params.put("page_index", "" + pageIndex);
        params.put("page_size", PAGE_COUNT + "");

        helper.requestWithParam(params);
    }

    @Override
    public void requestFail(int requestKey, String errorMsg)
    {
        // Runs for every request key, so the unfavourite progress dialog is also closed on
        // failure.
        dissmissProgressDialog();

        if (requestKey == RequestKey.REQUEST_GET_ACT_LIST)
        {
            isFooterLoading = false;
            isHeaderLoading = false;
            ToastMaker.showToastShort(mContext, errorMsg);
            lv.stopLoadMore();
            lv.stopRefresh();
        }
        else
            ToastMaker.showToastShort(mContext, "未知错误");

    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson)
    {
        dissmissProgressDialog();
        // ret stays -1 when the reply has no integer "ret". Such a reply is then reported through
        // requestFail as a format error.
        int ret = -1;
        try
        {
            ret = resultJson.getInt("ret");
        }
        catch (JSONException e)
        {
        }
        if (ret < 0)
        {
            requestFail(requestKey, "数据格式错误");
            return;
        }
        else
        {
            // A ret of 9 shows the server's msg as a toast. It ends any list loading without
            // changing the list.
            if (ret == 9)
            {
                ToastMaker.showToastShort(mContext, resultJson.optString("msg"));
                if (requestKey == RequestKey.REQUEST_GET_ACT_LIST)
                {
                    isFooterLoading = false;
                    isHeaderLoading = false;
                    lv.stopLoadMore();
                    lv.stopRefresh();
                }
                return;
            }
            else
            {
                try
                {

                    if (requestKey == RequestKey.REQUEST_GET_ACT_LIST)
                    {
                        lv.setRefreshTime(System.currentTimeMillis());
                        JSONArray array = resultJson.getJSONArray("content");
                        // For example, a reply with size 12 and a page size of 30 sets hasMore to
                        // false, so later footer pulls just stop.
                        if (resultJson.getInt("size") < PAGE_COUNT)
                        {
                            hasMore = false;
                        }
                        else
                        {
                            hasMore = true;
                        }
                        // pageIndex still holds the page just requested, so 0 means this reply
                        // answers a refresh.
                        if (pageIndex == 0)
                        {
                            isHeaderLoading = false;
                        }
                        else
                        {
                            isFooterLoading = false;
                        }
                        pageIndex++;
                        // Each row receives its owner's coordinates after decode_poi and a
                        // distance computed by getDistanceFromLocal. A missing owner or an
                        // unparsable coordinate throws, and the catch block handles it.
                        for (int i = 0; i < array.length(); i++)
                        {
                            JSONObject jsonObj = array.getJSONObject(i);
                            JSONObject owner = jsonObj.getJSONObject("owner");
                             CommonFun.decode_poi(owner);
                            double lon = Double.valueOf(owner.getString("longitude"));
                            double lat = Double.valueOf(owner.getString("latitude"));
                            jsonObj.put("longitude", owner.getString("longitude"));
                            jsonObj.put("latitude", owner.getString("latitude"));
                            
                            int distance = CommonFun.getDistanceFromLocal(lat, lon);
                            jsonObj.put("distance", distance);
                        }
                        lv.stopRefresh();
                        lv.stopLoadMore();
                      
                        isHeaderLoading = false;
                        // After the increment, 1 means the first page, which replaces the list.
                        // Later pages are appended, so two full pages give 60 rows.
                        if (pageIndex == 1 || listArray == null)
                        {
                            listArray = array;
                        }
                        else
                        {
                            for (int i = 0; i < array.length(); i++)
                            {
                                listArray.put(array.getJSONObject(i));
                            }
                        }
                        adapter.setArray(listArray);
                                            }
                    else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE)
                    {
                        // The cache entry and the local favourite are removed before the
                        // favourites list is rebuilt from local data.
                        ToastMaker.showToastShort(mContext, "取消收藏成功");
                        delCache();
                        LocalJsonDataMaker.delShopFav(shopid);
                        loadFriends2View();
                    }

                }
                catch (JSONException | NumberFormatException e)
                {
                    // Parse errors go through requestFail, which clears the loading flags and
                    // stops the list animations for list requests.
                    requestFail(requestKey, "数据格式错误");
                }
            }

        }
    }

    @Override
    public void delItem(JSONObject item)
    {
        // Called from the adapter when the user removes an item in edit mode.
        unFavShop(item);

    }
}
