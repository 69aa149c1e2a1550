/*
 * Shows a paged list in an XListView for the MyComment type or, for favorites, from local storage,
 * using a shorter request than the first fragment. initView builds the list view and adapter and
 * sets MyComment as the default type, and setSortType, onRefresh and onLoadMore then drive
 * request4ShowListWithPageIndex. Responses arrive in requestSuccess or requestFail, which use
 * pageIndex and the loading flags to replace or append pages and stop the right spinner.
 * Cancelling a favorite posts a request and, on success, clears the cache and the local favorite
 * and calls refresh. mContext and lv are set only in initView, so requests and list updates must
 * come after it.
 */
package com.velrano.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrano.R;
import com.velrano.adapters.DYPMainShowAdapter;
import com.velrano.callback.DYPDeleteFavItemCallback;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.enums.DYPShowListType;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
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

/**
 * 列表的显示逻辑
 *  ShowLIstType_MyFav // 仅用于显示本地收藏列表
 *  ShowListType_MyComment // 我评论过的列表
 */
@SuppressLint("HandlerLeak")
public class DYPShowWaterFlowFragmentV2 extends BaseFragmentNew implements DYPDeleteFavItemCallback,
        RequestCallBackDelegate, XListView.IXListViewListener{
    XListView lv;
    private Context mContext;
    DYPMainShowAdapter adapter;
    /**
     * All loaded items; page 0 replaces it and later pages are merged into it.
     */
    private JSONArray showArray;

    private boolean hasMore = true;

    private int pageIndex = 0;
    /**
     * Page size sent with each request and the threshold that ends load-more.
     */
    private final int PAGE_COUNT = 30;
    private boolean isHeaderLoading = false;
    private boolean isFooterLoading = false;
    
    public boolean isEdit(){
		return isEdit;
	}
    
    /**
     * Forwards the flag to the adapter and redraws the rows.
     */
    public void setEdit(boolean isEdit){
    	this.isEdit = isEdit;
    	this.adapter.setEdit(isEdit);
    	this.adapter.notifyDataSetChanged();
    }
	
    public DYPShowListType sortType;
    
    public boolean isEdit = false;
    
    /**
     * When true, list requests carry the stored region code.
     */
    boolean require_region_code;
    
    /**
     * Scrolls to the top, resets paging and marks a header load so onRefresh waits for page 0.
     */
    public void setSortType(DYPShowListType sType) {
        if(lv != null){
        	lv.smoothScrollToPosition(0);
        }
        showProgressDialog();
    	
        this.sortType = sType;
    	
        pageIndex = 0;

        pageIndex = 0;
        hasMore = true;

        isHeaderLoading = true;
        // Every type except MyComment and favorites requests the region code and page 0.
        if (sortType != DYPShowListType.ShowListType_MyComment && sortType != DYPShowListType.ShowLIstType_MyFav) {
            request4RegionCode();
            request4ShowListWithPageIndex(pageIndex);
        }else if (sortType == DYPShowListType.ShowLIstType_MyFav) {
            showArray = LocalJsonDataMaker.getShowFavAll();

            adapter.setArray(showArray, sortType);
            dissmissProgressDialog();
            lv.setPullLoadEnable(false);
            lv.setPullRefreshEnable(false);
        }
        // Kept apart from the first branch so MyComment also loads page 0.
        if (sortType == DYPShowListType.ShowListType_MyComment) {
            isHeaderLoading = true;
            request4ShowListWithPageIndex(pageIndex);
        }
    }
    
    String fisheryId;
    public void setFisheryId(String fisheryId){
        this.fisheryId = fisheryId;
    }
    
    /**
     * Favorites are read again from local storage and MyComment restarts at page 0; other types
     * are left unchanged. Called after a favorite is cancelled.
     */
    public void refresh() {
        if (sortType == DYPShowListType.ShowLIstType_MyFav) {
            showArray = LocalJsonDataMaker.getShowFavAll();

            // Builds an adapter if none exists yet so setArray has a target.
            if (adapter == null) {
                adapter =new DYPMainShowAdapter(getActivity(), null, this, sortType);
            }
            
            adapter.setArray(showArray, sortType);
            lv.setPullLoadEnable(false);
            lv.setPullRefreshEnable(false);
            dissmissProgressDialog();
        }else if (sortType == DYPShowListType.ShowListType_MyComment) {
            pageIndex = 0;
            isHeaderLoading = true;
            request4ShowListWithPageIndex(pageIndex);
        }
    }
    
	@Override
	public void onRefresh() {
        // Starts page 0 only when nothing is loading; during a load-more it just closes the header
        // spinner.
        if (isHeaderLoading == false && isFooterLoading == false) {
            pageIndex = 0;
            isHeaderLoading = true;
            request4ShowListWithPageIndex(pageIndex);
        }else if (isFooterLoading) {
            lv.stopRefresh();
        }
	}

	@Override
	public void onLoadMore() {
        // pageIndex already names the next page not yet loaded.
        if (hasMore) {
            if (isFooterLoading == false) {
                isFooterLoading = true;
                request4ShowListWithPageIndex(pageIndex);
            }
        }else{
            lv.stopLoadMore();
        }
	}
    
    /**
     * 单独获取区域code的接口
     */
    private void request4RegionCode() {
        // The region code returned is stored in UserInfo by requestSuccess.
        showProgressDialog();
        
        RequestHelper regionCodeHelper = new RequestHelper(mContext, RequestKey.REQUEST_GET_REGION_CODE, this);
        regionCodeHelper.reqMethod = METHOD.GET;
        
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        // With no location fix, 0 is sent for both coordinates.
        if (LocationUtil.getSingleton().getLocation() != null) {
            params.put("longitude", "" + LocationUtil.getSingleton().getLocation().getLongitude());
            params.put("latitude",  "" + LocationUtil.getSingleton().getLocation().getLatitude());
        }else{
            params.put("longitude", "" + "0");
            params.put("latitude",  "" + "0");
        }
        params.put("coordtype", "bd09");
        
        regionCodeHelper.requestWithParam(params);
    }
    /**
     * 请求分页列表的接口
     * @param pageIndex 页码
     */
    private void request4ShowListWithPageIndex(int pageIndex) {
    	
        RequestHelper showHelper = new RequestHelper(mContext, RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST, this);
        showHelper.reqMethod = METHOD.GET;
        
        
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());

        // Only MyComment adds a filter; every other type sends only user, paging and the optional
        // region code.
        if (sortType == DYPShowListType.ShowListType_MyComment) {
            params.put("comment_uid", UserInfo.getSingleton().getUserID());
        }
        
        
        params.put("page_index", ""+pageIndex);
        params.put("page_size", ""+PAGE_COUNT);
        params.put("create_uid", ""); // 不根据userid过滤
        
        if (require_region_code) {
                params.put("region_code", UserInfo.getSingleton().getRegionCode());
        }
        
        // cache_flag is added only to the first page.
        if (pageIndex == 0) {
            params.put("cache_flag", "2");
        }
        
        showHelper.requestWithParam(params);
	}
    

	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
        
        // Clearing both flags and stopping both spinners lets the next gesture retry.
        if (requestKey == RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST) {
            isFooterLoading = false;
            isHeaderLoading = false;
            ToastMaker.showToastShort(mContext, error);
            lv.stopLoadMore();
            lv.stopRefresh();
        }else{
            ToastMaker.showToastShort(mContext, "未知错误");
        }
	}

    String showId;
	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		dissmissProgressDialog();
        
        // A missing or non-integer ret stays -1 and is handled as a failure.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e1) {
        }
        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
            return;
        }

        try {
            if (requestKey == RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST) {
                lv.setRefreshTime(System.currentTimeMillis());
                // A size under 30, such as 12, means no further pages are requested.
                if (resultJson.getInt("size") < PAGE_COUNT) {
                    hasMore = false;
                }else{
                    hasMore = true;
                }
                JSONArray array = resultJson.getJSONArray("content");
                // pageIndex is raised only after this, so 0 here means a refresh: the list is
                // replaced and pageIndex becomes 1, while a later page is merged and raises it
                // again.
                if (pageIndex == 0) {
                    showArray = array;
                    lv.stopRefresh();
                    isHeaderLoading = false;
                }else{
                    isFooterLoading = false;
                    showArray = JsonFuns.joinJSONArrayQuChong(showArray, array);
                    lv.stopLoadMore();
                }

                pageIndex ++;
                if (adapter == null) {
                    adapter =new DYPMainShowAdapter(getActivity(), null, this, sortType);
                }
                adapter.setArray(showArray, sortType);
                
            }else if (requestKey == RequestKey.REQUEST_GET_REGION_CODE) {
                String code = resultJson.getString("region_code");
                UserInfo.getSingleton().setRegionCode(code);
            }else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
                dissmissProgressDialog();
                delCache();
                LocalJsonDataMaker.delShowFav(showId);
                ToastMaker.showToastLong(mContext, "取消收藏成功");
                refresh();
            }else{
                requestFail(requestKey, "数据格式错误");
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
            requestFail(requestKey, "数据格式错误");
        }
        
	}


	@Override
	public void delItem(JSONObject data) {
		unFav(data);
	}
	
    private void unFav(JSONObject item) {
        // Saved in a field for use once the cancel request answers; a second call before then
        // replaces it.
        showId = item.optString("showid");

        RequestHelper unFavHelper = new RequestHelper(mContext, RequestKey.REQUEST_CANCEL_FAVE, this);
        unFavHelper.reqMethod = METHOD.POST;
        
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("faveid", "" + showId);
        params.put("type", "1");
        
        unFavHelper.requestWithParam(params);
        
        showProgressDialog("取消收藏...");
    }
    
    /**
     * Removes the cached response for this user and show; 3 is passed through to ResponseCache.
     */
    private void delCache() {
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("uid", UserInfo.getSingleton().getUserID());
        keys.put("showid", "" + showId);
        ResponseCache.getSingleton().delCache(keys, 3);
    }
    
    @Override
	public View getCustomView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_main_page_show, container, false);
        
        return view;
	}

	@Override
	public void initView() {
        // Sets the context and default type before the adapter is built, since the adapter takes
        // sortType.
        mContext = getActivity();
        sortType = DYPShowListType.ShowListType_MyComment;
		
		lv = (XListView) findViewById(R.id.mpsf_lv);
		adapter =new DYPMainShowAdapter(getActivity(), null, this, sortType);
		lv.setAdapter(adapter);
        lv.setPullLoadEnable(true);
        lv.setPullRefreshEnable(true);
		lv.setXListViewListener(this);
	}

	@Override
	public void initData() {
        // For types other than MyComment the empty and loading views are hidden at once; for
        // MyComment they stay until the list loads.
        if (sortType != DYPShowListType.ShowListType_MyComment) {
            hideEmptyView();
            hideLoadingView();
        }
	}
}
