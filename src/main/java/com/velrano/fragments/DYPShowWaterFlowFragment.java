/*
 * Shows a paged list of items in an XListView, taking pages from the server or, for the favorites
 * type, from local storage. setSortType resets paging and picks the source, while pull-to-refresh
 * and load-more go through request4ShowListWithPageIndex, whose parameters depend on sortType,
 * fisheryId, actId, the plaza type and the region flag. Every response lands in requestSuccess or
 * requestFail, which use pageIndex and the two loading flags to decide whether to replace or
 * append and which spinner to stop. Removing a favorite posts a cancel request, and on success the
 * cached response and the local favorite are cleared and the list is reloaded. onCreate must run
 * before setEdit, setSortType or findViews, since they all use the adapter it creates.
 */
package com.velrano.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.velrano.map.DYPCommonMapActivity;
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
public class DYPShowWaterFlowFragment extends BaseFragmentNew implements DYPDeleteFavItemCallback,
        RequestCallBackDelegate, XListView.IXListViewListener{
    XListView lv;
    private Context mContext;
    DYPMainShowAdapter adapter;
    /**
     * Holds every item loaded so far: page 0 replaces it and later pages are merged into it.
     */
    private JSONArray showArray;

    /**
     * Set from each list response; while false, onLoadMore only closes the footer instead of
     * requesting.
     */
    private boolean hasMore = true;

    /**
     * Index of the next page to request, raised by one after each successful list response, so it
     * is 1 once the first page has arrived.
     */
    private int pageIndex = 0;
    /**
     * Sent as page_size; a response whose size is below 30 marks the end of the list.
     */
    private final int PAGE_COUNT = 30;
    /**
     * The two flags keep a refresh and a load-more from overlapping; requestFail clears both.
     */
    private boolean isHeaderLoading = false;
    private boolean isFooterLoading = false;
    
    public boolean isEdit(){
		return isEdit;
	}
    
    /**
     * The adapter must exist already, and the redraw applies the new mode to rows already shown.
     */
    public void setEdit(boolean isEdit){
    	this.isEdit = isEdit;
    	this.adapter.setEdit(isEdit);
    	this.adapter.notifyDataSetChanged();
    }
    
	/**
	 * Returns the live field itself, so callers see later merges and replacements.
	 */
	public JSONArray getData(){
		return this.showArray;
	}
	
    public DYPShowListType sortType;
    
    public boolean isEdit = false;
    
    /**
     * Scrolls to the top, resets paging and reloads for the new type; in the favorites branch lv
     * is used without a null check, so the view must already exist.
     */
    public void setSortType(DYPShowListType sType) {
        if(lv != null){
        	lv.smoothScrollToPosition(0);
        }
        // Dismissed at once for favorites, otherwise by requestSuccess or requestFail.
        showProgressDialog();
    	
        this.sortType = sType;
    	
        pageIndex = 0;

        pageIndex = 0;
        hasMore = true;

        // Marking a header load in progress makes onRefresh ignore pulls until page 0 returns.
        isHeaderLoading = true;
        // Favorites come from local storage only, so both pull gestures are turned off.
        if (sortType == DYPShowListType.ShowLIstType_MyFav) {
            showArray = LocalJsonDataMaker.getShowFavAll();

            adapter.setArray(showArray, sortType);
            dissmissProgressDialog();
            lv.setPullLoadEnable(false);
            lv.setPullRefreshEnable(false);
        }else if (sortType == DYPShowListType.ShowListType_MyComment || sortType == DYPShowListType.ShowLIstType_MyFav) {
            if (isHeaderLoading) {
                isHeaderLoading = true;
                request4ShowListWithPageIndex(pageIndex);
            }
        }else{
            // Both requests go out without waiting for each other, so the list request reads
            // whatever region code UserInfo held before this call answers.
            request4RegionCode();
            request4ShowListWithPageIndex(pageIndex);
        }
    }
    
    /**
     * Sent as fisheryid only for the TheyCome type.
     */
    String fisheryId;
    public void setFisheryId(String fisheryId){
        this.fisheryId = fisheryId;
    }
    
    private String actId;
    public void setActId(String actId) {
    	this.actId = actId;
    }
    
    /**
     * When non-empty, overrides any plaza_type chosen by sortType; require_region_code adds
     * region_code to list requests of any type.
     */
    String plazzType;
    boolean require_region_code;
    public void setPlazaType(String plazaType,boolean require_region_code){
        this.plazzType = plazaType;
        this.require_region_code = require_region_code;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getActivity();
        sortType = DYPShowListType.ShowListType_ALL;
        
		// The adapter starts with no data and is filled later by setArray.
		adapter = new DYPMainShowAdapter(mContext, null, this, sortType);
	}
	void findViews(){
		lv = (XListView) findViewById(R.id.mpsf_lv);
		lv.setAdapter(adapter);
        lv.setPullLoadEnable(true);
        lv.setPullRefreshEnable(true);
		lv.setXListViewListener(this);
	}
    /**
     * Favorites reload from local storage and TheyCome restarts at page 0; other types are left as
     * they are. Called after a favorite is cancelled.
     */
    public void refresh() {
        if (sortType == DYPShowListType.ShowLIstType_MyFav) {
            showArray = LocalJsonDataMaker.getShowFavAll();

            adapter.setArray(showArray, sortType);
            lv.setPullLoadEnable(false);
            lv.setPullRefreshEnable(false);
        }else if (sortType == DYPShowListType.ShowListType_TheyCome) {
            pageIndex = 0;
            isHeaderLoading = true;
            request4ShowListWithPageIndex(pageIndex);
        }
    }
    
	@Override
	public void onRefresh() {
        // A new page 0 starts only when no request is running; during a load-more the header
        // spinner is closed instead, and during a header load the pull is ignored.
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
        // pageIndex already points at the first page not yet loaded, so it is passed as is.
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
        // The answer is stored in UserInfo by requestSuccess and read by later list requests.
        showProgressDialog();
        
        RequestHelper regionCodeHelper = new RequestHelper(mContext, RequestKey.REQUEST_GET_REGION_CODE, this);
        regionCodeHelper.reqMethod = METHOD.GET;
        
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        // Without a location fix, 0 is sent for both coordinates.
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
        // Each type adds its own filter; types without a branch send only paging, user and the
        // optional overrides below.
        if (sortType == DYPShowListType.ShowListType_Local) {
            if (LocationUtil.getSingleton().getLocation() != null) {
                params.put("longitude", "" + LocationUtil.getSingleton().getLocation().getLongitude());
                params.put("latitude",  "" + LocationUtil.getSingleton().getLocation().getLatitude());
            }else{
                params.put("longitude", "" + "0");
                params.put("latitude",  "" + "0");
            }
            params.put("region_code", UserInfo.getSingleton().getRegionCode());
        }else if (sortType == DYPShowListType.ShowListType_MyComment) {
            params.put("comment_uid", UserInfo.getSingleton().getUserID());
        }else if (sortType == DYPShowListType.ShowListType_TheyCome) {
            params.put("fisheryid", ""+fisheryId);
        }else if(sortType == DYPShowListType.ShowListType_Act || sortType == DYPShowListType.ShowListType_Act_SHOW) {
        	// With no activity id, -1 is sent together with the stored region code.
        	if(TextUtils.isEmpty(actId)){
        		params.put("activityid", "-1");
        		params.put("region_code", UserInfo.getSingleton().getRegionCode());
        	}else{
        		params.put("activityid", actId);
        	}
        }else if(sortType == DYPShowListType.ShowListType_Shop2){
        	params.put("plaza_type","20000");
        	params.put("region_code", UserInfo.getSingleton().getRegionCode());
        }else if(sortType == DYPShowListType.ShowListType_SiMi){
            params.put("plaza_type","20001");
        }
        
        // Runs after the type branches, so a set plaza type replaces the one they chose.
        if (!TextUtils.isEmpty(plazzType)) {
            params.put("plaza_type", plazzType);
        }
        
        
        params.put("page_index", ""+pageIndex);
        params.put("page_size", ""+PAGE_COUNT);
        params.put("create_uid", ""); // 不根据userid过滤
        
        if (require_region_code) {
                params.put("region_code", UserInfo.getSingleton().getRegionCode());
        }
        
        // cache_flag is sent only with the first page.
        if (pageIndex == 0) {
            params.put("cache_flag", "2");
        }
        
        showHelper.requestWithParam(params);
	}
    

	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
        
        // For list failures both flags are cleared and both spinners stopped, so the next gesture
        // can retry; other request keys only show a generic toast.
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
        
        // Starting at -1 means a missing or non-integer ret counts as a failure.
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
                // For example, a size of 12 is below 30, so hasMore becomes false and load-more
                // stops asking.
                if (resultJson.getInt("size") < PAGE_COUNT) {
                    hasMore = false;
                }else{
                    hasMore = true;
                }
                JSONArray array = resultJson.getJSONArray("content");
                // pageIndex is still the page just requested, because it is only raised below:
                // after a refresh 0 replaces the list and becomes 1, then load-more asks for 1,
                // merges it and becomes 2.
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
        // Kept in a field so requestSuccess can clear the matching cache and local entry; a second
        // call before the answer replaces it.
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
     * Removes the cached response keyed by the user and the show id, with 3 passed through to
     * ResponseCache.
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
        findViews();
	}

	@Override
	public void initData() {
	}
	
	/**
	 * Opens the map with the whole loaded list, centered on the first item's coordinates; with an
	 * empty array getJSONObject(0) throws, the exception is printed and no map is opened.
	 */
	public void gotoFuJin(){
		if(showArray != null){
	        try {
	            Intent intent = new Intent(getActivity(), DYPCommonMapActivity.class);
	            intent.putExtra(DYPCommonMapActivity.TYPE, 4);
	            intent.putExtra(DYPCommonMapActivity.DATA, showArray.toString());
	            intent.putExtra(DYPCommonMapActivity.TITLE, "附近的二手");
	            intent.putExtra(DYPCommonMapActivity.IS_SHOW_NAVI, false);
	            
	            JSONObject json = showArray.getJSONObject(0);
	            intent.putExtra(DYPCommonMapActivity.CENTER_LAT, json.optDouble("latitude"));
	            intent.putExtra(DYPCommonMapActivity.CENTER_LON, json.optDouble("longitude"));
	            
	            startActivity(intent);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
