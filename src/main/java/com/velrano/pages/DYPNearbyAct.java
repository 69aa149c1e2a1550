/*
 * Lists activities page by page in a pull-to-refresh list, either those in the user's region or,
 * when an owner id is passed in, those of one fishery or shop. initData starts the first request,
 * and onRefresh, onLoadMore and the type picker send more through request4ShopList, with pageIndex
 * and the loading flags as shared state. requestSuccess attaches a distance to each item and
 * rebuilds hotArray and distanceArray from all pages loaded so far. The sort picker only swaps
 * which of the two arrays the adapter shows. The middle bar button leads a fishery or shop owner
 * to the add-activity screen, and a saved activity reloads the list.
 */
package com.velrano.pages;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.adapters.DYPNearActAdapter;
import com.velrano.bean.ConfigBean;
import com.velrano.bean.LoginBean;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.dialogs.DYPActTypeSelectionActivity;
import com.velrano.dialogs.DYPShopTypeSelectionActivity;
import com.velrano.enums.DYPFisheryListType;
import com.velrano.local.UserInfo;
import com.velrano.map.DYPCommonMapActivity;
import com.velrano.util.CommonFun;
import com.velrano.util.DYP;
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

public class DYPNearbyAct extends BaseActivityNew implements XListView.IXListViewListener, RequestCallBackDelegate {
	
	/**
	 * Intent extra keys read in getCustomView: a non-empty OWNER_ID switches the page to one
	 * owner's activities, and TYPE filters by activity type.
	 */
	public static String OWNER_ID ="owner_id";
	public static String TYPE ="type";
	
	/**
	 * Activity type filter sent with each request; -1 means no type parameter is sent. On an
	 * owner's page it is also copied into typeid when adding an activity.
	 */
	int type = -1;
	private String owner_id = null;
	private boolean isMyAct = false;
	
	ImageView bar_left;
	ImageView bar_middle;
	ImageView bar_right;
	
	private DYPNearActAdapter adapter;
	
	/**
	 * Type id handed to the add-activity screen. It comes from the intent type on an owner's page,
	 * otherwise from the config entry for fisheries or shops.
	 */
	private int typeid;
	private LoginBean loginBean;
	private ConfigBean config;

	/**
	 * Request code under which the type picker's result returns; RESULT_FISHERY_TYPE carries the
	 * sort picker's result.
	 */
	public static final int RESULT_FISHERY_CITY = 103;

	public static final int RESULT_FISHERY_TYPE = 104;

	private TextView act_type;

	private TextView other;

	/**
	 * Page size sent with every request; a response whose size is below it ends paging.
	 */
	private static final int PAGE_COUNT = 30;
	/**
	 * Counts of owned fisheries and shops, reassigned in doMiddleOnClick only when the matching
	 * list is non-null.
	 */
	private int fisher_count;
	private int show_count;
	private LoginBean lb;
	/**
	 * Zero-based index of the next page to request. A success while it is 0 replaces the list, and
	 * each success advances it by one.
	 */
	int pageIndex = 0;
	boolean hasMore = true;
	/**
	 * Keep a refresh and a load-more from overlapping; both are cleared when a failure or an error
	 * response arrives.
	 */
	boolean isFooterLoading = false;
	boolean isHeaderLoading = false;
	XListView lv;
	public String regionCode;
	int SELECT_OWNID = 100;
	int ADD_ACT = 200;
	public DYPFisheryListType sortType;
	/**
	 * The two orderings of every loaded item; the adapter shows one of them and the map reads
	 * distanceArray. Both stay null until the first successful load.
	 */
	private JSONArray distanceArray;
	private JSONArray fisheryArray;
	private JSONArray hotArray;

	/**
	 * 读取传入的活动类型和所属者，返回页面布局
	 * @return
	 */
	@Override
	protected View getCustomView() {
		// Read before the layout is built, so initView and the first request already see the owner
		// and type.
		type = getIntent().getIntExtra(TYPE, -1);
		owner_id = getIntent().getStringExtra(OWNER_ID);
		if(!TextUtils.isEmpty(owner_id)){
			isMyAct = true;
		}
		return getLayoutInflater().inflate(R.layout.activity_near_fishery, null);
	}

	@Override
	protected void initView() {
		lv = (XListView)findViewById(R.id.xlistview);
		lv.setXListViewListener(this);
		tb.middle.setText("附近活动");
        tb.left.setBackgroundResource(R.drawable.bk_back_click);
        tb.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tb.right.setBackgroundResource(R.drawable.v2_right_map);
        tb.right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoFuJin();
            }
        });
        // The map button stays visible only for users who own at least one fishery or shop; a null
        // list counts as empty.
        lb = UserInfo.getSingleton().getLoginBean();
        if((lb.getOwn_fisheries() == null || lb.getOwn_fisheries().size() == 0) && (lb.getOwn_shops() == null || lb.getOwn_shops().size() == 0))
            tb.right.setVisibility(View.INVISIBLE);
		act_type = (TextView)getViewById(R.id.city);
		act_type.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DYPNearbyAct.this,
						DYPActTypeSelectionActivity.class);
				// The type picker; its result sets the type filter and reloads from page 0.
				startActivityForResult(intent, RESULT_FISHERY_CITY);
			}
		});

		other = (TextView)getViewById(R.id.other);
		other.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DYPNearbyAct.this,
						DYPShopTypeSelectionActivity.class);
				// The sort picker; its result only switches between the orderings already loaded.
				startActivityForResult(intent, RESULT_FISHERY_TYPE);
			}
		});

		act_type.setText("全部" + "  ▼");
		other.setText("热门" + "  ▼");
		
		bar_left = (ImageView)getViewById(R.id.bar_left);
		bar_middle = (ImageView)getViewById(R.id.bar_middle);
		bar_right = (ImageView)getViewById(R.id.bar_right);
		bar_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLeftOnClick();
			}
		});
		bar_middle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doMiddleOnClick();
			}
		});
		bar_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doRightOnClick();
			}
		});
		// On an owner's page the filter bar is hidden and the title changes; doMiddleOnClick tests
		// this exact title to tell that it is on an owner's page.
		if(!TextUtils.isEmpty(owner_id)){
			findViewById(R.id.select_layout).setVisibility(View.GONE);
			tb.middle.setText("所有活动");
		}
	}
	
	/**
	 * Opens the editor in add mode for the current owner_id and typeid, so callers set both first.
	 * A RESULT_OK returned under ADD_ACT reloads the list.
	 */
	protected void gotoAddAct() {
		final Intent intent = new Intent(this,DYPActEditActivity.class);
		intent.putExtra("isAdd",true);
		intent.putExtra("owner_id",owner_id);
		intent.putExtra("typeid",typeid);
		startActivityForResult(intent,ADD_ACT);
	}

	/**
	 * 实始化页面数据：比如从网络获取json
	 */
	@Override
	protected void initData() {
		config = UserInfo.getSingleton().getConfigbean();
		loginBean = UserInfo.getSingleton().getLoginBean();
		// The adapter starts with no data; the first response fills it.
		adapter = new DYPNearActAdapter(this,null);
		lv.setAdapter(adapter);
		request4ShopList();
	}

	/**
	 * 请求活动列表
	 */
	private void request4ShopList() {
		// The response comes back to requestSuccess or requestFail with REQUEST_GET_ACT_LIST as
		// the key.
		RequestHelper helper = new RequestHelper(DYPNearbyAct.this, RequestKey.REQUEST_GET_ACT_LIST, this);
		helper.reqMethod = METHOD.GET;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("cache_flag", "2");
		if(type!=-1){
			params.put("type", ""+type);
		}
		// An owner's page asks by owner_id; otherwise the list is scoped by the user's region
		// code.
		if(isMyAct){
			params.put("owner_id", ""+owner_id);
		}else{
			params.put("region_code", UserInfo.getSingleton().getRegionCode());
		}
		// The first request asks for page 0, and the next load-more for page 1.
		params.put("page_index", "" + pageIndex);
		params.put("page_size", "" + PAGE_COUNT);

		helper.requestWithParam(params);
	}

	/**
	 * 请求失败，直接返回错误信息
	 */
	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
		isFooterLoading = false;
		isHeaderLoading = false;
		lv.stopRefresh();
		showCustomToast("" + error);
	}

	/**
	 * 请求成功之后，解析活动列表并计算距离，按热门和距离排序后显示
	 */
	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {

		dissmissProgressDialog();

		// A missing or non-integer ret leaves -1 and is reported as a format error.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
		} else if(ret==9){
			isFooterLoading = false;
			isHeaderLoading = false;
			lv.stopRefresh();
			lv.stopLoadMore();
			ToastMaker.showToastLong(this, resultJson.optString("msg"));
		}
		 else {
			if (requestKey == RequestKey.REQUEST_GET_ACT_LIST) {
				try {
					lv.setRefreshTime(System.currentTimeMillis());
					JSONArray array = resultJson.getJSONArray("content");
					// Example: size 30 keeps hasMore true; size 12 sets it false, so the next
					// onLoadMore only closes the footer.
					int size = resultJson.getInt("size");
					if (size < PAGE_COUNT)
						hasMore = false;
					else
						hasMore = true;
					if(pageIndex==0){
						isHeaderLoading = false;
					}else{
						isFooterLoading = false;
					}
					// After this increment pageIndex is 1 exactly when page 0 was just loaded,
					// which is what the merge below tests.
					pageIndex++;
					for(int i=0;i<array.length();i++){
						JSONObject jsonObj= array.getJSONObject(i);
						// Each item's owner is passed through CommonFun.decode_poi, then its
						// coordinates are copied onto the item and CommonFun.getDistanceFromLocal
						// sets the item's distance. A missing owner or a non-numeric coordinate
						// throws, and the whole page is reported as a format error.
						JSONObject owner = jsonObj.getJSONObject("owner");
						CommonFun.decode_poi(owner);
						double lon = Double.valueOf(owner.getString("longitude"));
						double lat = Double.valueOf(owner.getString("latitude"));
						jsonObj.put("longitude",owner.getString("longitude"));
						jsonObj.put("latitude", owner.getString("latitude"));
						int distance = CommonFun.getDistanceFromLocal(lat,lon);
						jsonObj.put("distance", distance);
					}
					lv.stopRefresh();
					lv.stopLoadMore();
					// The distance order is built from the hot order. The list always starts in
					// hot order after a load. A later page joins the ones already loaded.
					hotArray = CommonFun.makeHot_Activity(pageIndex == 1 ? array : JsonFuns.joinJSONArray(hotArray, array));
					distanceArray = CommonFun.makeDistance(hotArray);
					isHeaderLoading = false;
					adapter.setArray(hotArray);
					// Returning here skips the format-error call below, which runs on any parse
					// exception or another request key.
					return;
				} catch (JSONException | NumberFormatException e) {
				}
			}
			requestFail(requestKey, "数据格式错误");
		} 
	}

	@Override
	public void onRefresh() {
		
		//防止多次被触发刷新
		if(!isHeaderLoading && !isFooterLoading){
			isHeaderLoading = true;
			// Resetting to page 0 makes the response replace the loaded arrays instead of
			// extending them.
			pageIndex = 0;
			request4ShopList();
		}else if(isFooterLoading){
			lv.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		// Load-more runs only while the last page was full and no other load-more is pending.
		if (hasMore) {
			if(!isFooterLoading){
				isFooterLoading = true;
				request4ShopList();
			}
		} else {
			lv.stopLoadMore();
		}
	}
	/**
	 * 附近功能
	 */
	private void gotoFuJin() {
		try {
			Intent intent = new Intent(this, DYPCommonMapActivity.class);
			intent.putExtra(DYPCommonMapActivity.TYPE,5);
			// The map gets the whole distance order and is centred on its first item. If nothing
			// has loaded yet or the list is empty, the exception is caught and the map does not
			// open.
			intent.putExtra(DYPCommonMapActivity.DATA, distanceArray.toString());
			intent.putExtra(DYPCommonMapActivity.TITLE, "附近的活动");
			intent.putExtra(DYPCommonMapActivity.IS_SHOW_NAVI, false);
			JSONObject json = distanceArray.getJSONObject(0);
			intent.putExtra(DYPCommonMapActivity.CENTER_LAT, json.optDouble("latitude"));
			intent.putExtra(DYPCommonMapActivity.CENTER_LON, json.optDouble("longitude"));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void doRightOnClick(){
		Intent intent = new Intent(this, DYPWebViewActivity.class);
		intent.putExtra("url",DYP.URL_ACT_RIGHT);
		startActivity(intent);
	}
	private void doMiddleOnClick(){
		// Users without a mobile number or not logged in are sent to the login screen instead.
		if (TextUtils.isEmpty(UserInfo.getSingleton().getLoginBean()
				.getMobile()) || !UserInfo.getSingleton().isLogin()) {
			final Intent intent = new Intent(this, DYPMyLoginActivity.class);
			startActivity(intent);
		} else {
			if(lb.getOwn_fisheries() != null){
				fisher_count = lb.getOwn_fisheries().size();
			}
			if(lb.getOwn_shops() != null)
				show_count = lb.getOwn_shops().size();
			// Users who own neither a fishery nor a shop may not add activities.
			if(fisher_count + show_count == 0){
				showCustomToast("只有钓场主或者渔具店用户才能发起活动");
			}else if(tb.middle.getText().equals("所有活动")){
				if(lb.getOwn_fisheries() != null && lb.getOwn_fisheries().contains(owner_id)){
					typeid = type;
					gotoAddAct();
				}else if(lb.getOwn_shops() != null && lb.getOwn_shops().contains(owner_id)){
					typeid = type;
					gotoAddAct();
				}else{
					showCustomToast("只有该钓场主或者渔具店用户才能发起活动");
				}
			}else if((fisher_count + show_count == 1)){
				if(fisher_count == 1){
					owner_id = lb.getOwn_fisheries().get(0);
					typeid = config.getActivity_type_info().getFishery().getTypeid();
				}else {
					owner_id = lb.getOwn_shops().get(0);	
					typeid = config.getActivity_type_info().getShop().getTypeid();
				}
				gotoAddAct();
			}else if((fisher_count + show_count>1)){
				Intent intent = new Intent(DYPNearbyAct.this, DYPMyShopAndFisheryActivity.class);
				intent.putExtra("get", true);
				startActivityForResult(intent, SELECT_OWNID);
			}
		}
	}
	private void doLeftOnClick(){
		Intent intent = new Intent(this, DYPWebViewActivity.class);
		intent.putExtra("url",DYP.URL_ACT_LEFT);
		startActivity(intent);
	}
	/**
	 * 处理发布活动、选择钓场或渔具店、选择类型和排序的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0 is Activity.RESULT_CANCELED, so a cancelled screen changes nothing.
		if(resultCode == 0)
			return;	
		if(requestCode == ADD_ACT && resultCode == RESULT_OK ){
			// A new activity was saved, so the list reloads from page 0.
			onRefresh();
		}else{
			if(requestCode == SELECT_OWNID && resultCode == RESULT_OK ){
			try {
				JSONObject item=new JSONObject(data.getStringExtra("data"));
				// tp 0 marks a fishery and uses fisheryid; any other tp is taken as a shop and
				// uses shopid.
				if(item.getInt("tp") == 0){
					owner_id = item.getString("fisheryid");
					typeid = config.getActivity_type_info().getFishery().getTypeid();
				}else{
					owner_id = item.getString("shopid");	
					typeid = config.getActivity_type_info().getShop().getTypeid();
				}
				gotoAddAct();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		if (requestCode == RESULT_FISHERY_CITY) {
			try {
				// 返回的数据
				String name = data.getStringExtra("name");
				act_type.setText(name + "  ▼");
				// When the picker returns no type, -1 clears the filter.
				setActType(data.getIntExtra("type", -1));
			} catch (Exception e) {

			}
		} else if (requestCode == RESULT_FISHERY_TYPE) {
			try {
				// 返回的数据
				int type = data.getIntExtra("type", 1);
				// 存储sort
				if (type == 1) {
					other.setText("热门" + "  ▼");
					setSortType(DYPFisheryListType.FisheryListType_Hot);
				} else if (type == 2) {
					other.setText("距离" + "  ▼");
					setSortType(DYPFisheryListType.FisheryListType_Distance);
				}
			} catch (Exception e) {

			}

		}
	}
	}
	/**
	 * Changes the type filter and reloads from page 0; requestSuccess or requestFail closes the
	 * progress dialog.
	 */
	private void setActType(int type) {

		showProgressDialog();

		lv.smoothScrollToPosition(0);

		this.type = type;
		// 切换类型后从第一页重新加载
		pageIndex = 0;
		request4ShopList();

	}

	/**
	 * Switches the adapter between the two loaded orderings without sending a request; before the
	 * first load both are null.
	 */
	public void setSortType(DYPFisheryListType type) {

		showProgressDialog();

		lv.smoothScrollToPosition(0);

		sortType = type;
		if (sortType == DYPFisheryListType.FisheryListType_Distance) {
			adapter.setArray(distanceArray);
			dissmissProgressDialog();
		} else if (sortType == DYPFisheryListType.FisheryListType_Hot) {
			adapter.setArray(hotArray);
			dissmissProgressDialog();
		}
	}
}
