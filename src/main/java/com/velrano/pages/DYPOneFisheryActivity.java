/*
 * Shows one fishing spot. It fetches the spot's details by the id from the intent, then fills the
 * title, photo pager, scrolling latest notice, battle icon and favourite icon, and hands the spot
 * to the comment fragment. jsonObj holds the details reply once it arrives, and most click
 * handlers read it; onClick ignores most buttons until it is set. Detail, favourite and
 * unfavourite replies all return through requestSuccess and requestFail, told apart by RequestKey.
 * A successful favourite change clears the cached details and updates the local favourites store.
 * One reused spinner dialog covers the loading and the favourite requests.
 */
package com.velrano.pages;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.navisdk.BaiduNaviManager;
import com.velrano.R;
import com.velrano.controls.VerticalScrollTextView;
import com.velrano.fragments.DYPBbsFragment;
import com.velrano.fragments.DYPImagePagerFragment;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.map.DYPMapGuideActivity;
import com.velrano.map.DYPMapPositionActivity;
import com.velrano.util.CommonFun;
import com.velrano.util.LocationUtil;
import com.velrano.util.ShareHelper;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.velrano.util.net.ResponseCache;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPOneFisheryActivity extends FragmentActivity implements RequestCallBackDelegate, View.OnClickListener {
	
	
	/**
	 * 钓点的id
	 */
	String fisheryId;
	
	/**
	 * Defaults to "0" when the intent has none, and is only forwarded to the edit page.
	 */
	String charge_type;
	
	/**
	 * 整个钓点的信息
	 */
	private JSONObject jsonObj;
	
	private TextView tv_title;
	
	/**
	 * 返回按钮
	 */
	private ImageButton bt_back;
	
	private ImageButton bt_weather;
	
	/**
	 *  查看钓点照片的控件
	 */
	private DYPImagePagerFragment imagePagerFragment;
	
	/**
	 * 显示回复列表
	 */
	private DYPBbsFragment bbsFragment;
	
	private ImageButton ib_fav;	//收藏
	private ImageButton ib_share;	//分享
	private ImageButton ib_report;	//举报
	private ImageButton ib_modify;	//修改
	private ImageButton ib_battle;	//通天塔
	private ImageButton ib_info;	//钓点信息
	private ImageButton ib_nav;	//导航

	private RelativeLayout rl_position;	//点击进入地图的按钮
	private RelativeLayout rl_notice;
	
	private VerticalScrollTextView vtv_notice;// 滚动显示的公告
	
	/**
	 * Set from the details "notice" array, whose element 0 is treated as the latest notice. It
	 * stays null until the details arrive.
	 */
	private JSONArray noticeArray;

	/**
	 * 表示整个钓点的id
	 */
	public static final String TAG_FISHERY_ID = "TAG_ACT_ID";
	public static final String TAG_FISHERY_CHARGE_TYPE = "TAG_FISHERY_ID_CHARGE_TYPE";
	public static final String TAG_DISTANCE = "TAG_DISTANCE";
	
	/**
	 * 获取钓点详细资料和收藏时弹出的等待框
	 */
	private ProgressDialog progDialog = null;
	
	/**
	 * URL of the first photo, and below it the photo count, both passed to ShareHelper. They stay
	 * null and 0 when the spot has no photos.
	 */
	String shareImgUrl;
	
	int shareImgCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_fishery);
		
		//这里是获取传递了进来的钓点的id
		Intent intent = getIntent();
		fisheryId = intent.getStringExtra(TAG_FISHERY_ID);
		charge_type = intent.getStringExtra(TAG_FISHERY_CHARGE_TYPE);
		// A null or empty charge type becomes "0".
		if(TextUtils.isEmpty(charge_type)){
			charge_type = "0";
		}
		// A missing id becomes "0", so the details request is still sent with a value.
		if(fisheryId==null){
			fisheryId="0";
		}
		findViews();
		addListeners();

		// 公告的默认文字
		vtv_notice.setText("欢迎光临!欢迎光临!欢迎光临!");
		//弹出等待框
		showProgressDialog();
		// This is called after findViews and addListeners, because its callbacks write to the
		// views.
		request4GetFisheryInfo();
		
	}

	/**
	 * 初始化内部的控件们
	 */
	void findViews() {
		//大图控件,显示钓点的大图
		imagePagerFragment = (DYPImagePagerFragment) getSupportFragmentManager().findFragmentById(
				R.id.aof_image_pager);
		//这里显示用户的评论
		bbsFragment = (DYPBbsFragment) getSupportFragmentManager().findFragmentById(R.id.aof_bbs);
		//标题的返回按钮
		bt_back = (ImageButton) findViewById(R.id.tof_back_bt);
		bt_weather = (ImageButton) this.findViewById(R.id.tof_weather_bt);
		//标题
		tv_title = (TextView) findViewById(R.id.tof_title_tv);

		//收藏
		ib_fav = (ImageButton) findViewById(R.id.aof_fav_ib);
		//分享
		ib_share = (ImageButton) findViewById(R.id.aof_share_ib);
		//举报
		ib_report = (ImageButton) findViewById(R.id.aof_report_ib);
		//修改
		ib_modify = (ImageButton) findViewById(R.id.aof_modify_ib);
		//通天塔
		ib_battle = (ImageButton) findViewById(R.id.aof_battle_ib);
		//钓点信息
		ib_info = (ImageButton) findViewById(R.id.aof_info_ib);
		//导航
		ib_nav = (ImageButton) findViewById(R.id.aof_nav_ib);
		//点击进入地图展示
		rl_position = (RelativeLayout) findViewById(R.id.aof_position_rl);
		//点击进入钓点公告列表
		rl_notice = (RelativeLayout) findViewById(R.id.aof_notice_rl);
		
		// 滚动的字体,显示当前最新的公告
		vtv_notice = (VerticalScrollTextView) findViewById(R.id.aof_scroll_stv);
	}

	/**
	 * 这里给控件们添加监听器
	 */
	void addListeners() {
		//地图按钮点击事件
		rl_position.setOnClickListener(this);
		rl_notice.setOnClickListener(this);
		//标题返回按钮
		bt_back.setOnClickListener(this);
		//天气按钮
		bt_weather.setOnClickListener(this);
		
		ib_fav.setOnClickListener(this);
		ib_share.setOnClickListener(this);
		ib_report.setOnClickListener(this);
		ib_modify.setOnClickListener(this);
		ib_battle.setOnClickListener(this);
		ib_info.setOnClickListener(this);
		ib_nav.setOnClickListener(this);
		vtv_notice.setOnClickListener(this);
	}

	
	/**
	 * 请求钓点的详细资料
	 */
	void request4GetFisheryInfo() {
		RequestHelper fisheryInfoHelper = new RequestHelper(this, RequestKey.REQUEST_GET_FISHERY_DETAILS, this);
		fisheryInfoHelper.reqMethod = METHOD.GET;

		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("fisheryid", ""+fisheryId);
		//发送请求
		fisheryInfoHelper.requestWithParam(params);
	}
	
	/**
	 * 如果当前用户对数据做了修改，需要把钓点信息的缓存清空
	 */
	void delCache() {
		// The cache entry is identified by uid and fisheryid only; sid is left out even though the
		// details request sends it. This runs after a favourite change because the cached details
		// carry the old faved flag.
		Map<String, String> keys = new HashMap<String, String>();
		keys.put("uid", UserInfo.getSingleton().getUserID());
		keys.put("fisheryid", ""+fisheryId);
		
		ResponseCache.getSingleton().delCache(keys, 5);
	}
	
	/**
	 * The spinner is dismissed first, so it closes even if parsing fails. Any JSONException
	 * silently skips the rest; for example, a missing photo_info leaves the notice, battle icon,
	 * photo pager and favourite icon untouched.
	 */
	void updateDatas() {
		try {
			//把正在等待的对话框取消
			dissmissProgressDialog();
			// 钓点名称
			String fisheryTitle = jsonObj.getString("title");
			tv_title.setText(fisheryTitle);

			List<String> urlList = new LinkedList<String>();
			// photo_info is itself a JSON string; only the length of its photos array is used.
			String jsonStr = jsonObj.getString("photo_info");

			JSONArray jsonPhotoInfos = new JSONObject(jsonStr).getJSONArray("photos");
			int i = 1;
			// i runs from 1 to the photo count, so 3 photos give base + id + "/1.jpg", "/2.jpg"
			// and "/3.jpg". The first URL also becomes the share image.
			for (; i < jsonPhotoInfos.length() + 1; i++) {
				String url = UserInfo.getSingleton().getFisheryUrlBase() + fisheryId + "/" + i + ".jpg";
				if(i==1){
					this.shareImgUrl = url;
					this.shareImgCount= jsonPhotoInfos.length();
				}
				urlList.add(url);
			}

			// 设置最新公告
			noticeArray = jsonObj.getJSONArray("notice");
			if (noticeArray.length() > 0) {
				JSONObject obj = noticeArray.getJSONObject(0);
				vtv_notice.setText(obj.getString("content"));
			}
			
			// optInt gives 0 when show_count is absent, which keeps the default battle icon.
			if (jsonObj.optInt("show_count") > 0) {
				ib_battle.setImageResource(R.drawable.icon_fishery_theycome_red);
			}
			
			
			//设置钓点的大图控件
			imagePagerFragment.setImageUrls(this, urlList, true, false);
		
			
			// faved is 0 when not favourited. After a favourite, requestSuccess stores the
			// server's faveid here instead.
			if(jsonObj.getInt("faved")==0){
				ib_fav.setImageResource(R.drawable.bt_fave_white);
			}else{
				ib_fav.setImageResource(R.drawable.bt_fave_yellow);
			}
				
		} catch (JSONException e) {
		}
		
	}

	@Override
	public void onClick(View v) {
		// Before the details arrive only back and report can work.
		if (jsonObj == null && v.getId() != bt_back.getId() && v.getId() != ib_report.getId()) {
			return;
		}

		//标题左边返回按钮
		if (v.getId() == bt_back.getId()) {
			finish();
		}else if (v.getId() == bt_weather.getId()) {	//天气按钮
			Intent intent = new Intent(DYPOneFisheryActivity.this, DYPWeatherNewActivity.class);
			//如果是单钓点的页面跳转到该页面，需要传递钓点 id 给该页面
			try {
				intent.putExtra(DYPWeatherNewActivity.FISHERY_ID, jsonObj.getString("fisheryid"));
				intent.putExtra(DYPWeatherNewActivity.REGION_CODE, jsonObj.getInt("region_code"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			startActivity(intent);
			
		}  else if (v.getId() == ib_fav.getId()) {
			//收藏按钮    需要区分是收藏还是取消收藏
			if (jsonObj == null) {
				return;
			}
			try {
				// A faved value of 0 means add; any other value means remove. The icon and faved
				// are updated only when the reply succeeds.
				if(jsonObj.getInt("faved")==0){
					fav();
					showProgressDialog("收藏中...");
				}else{
					unFav();
					showProgressDialog("取消收藏中...");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (v.getId() == ib_share.getId()) {
			//分享按钮
			try {
				ShareHelper.share(this, 2, "Hi,给您推荐一个非常棒的钓点:" + jsonObj.getString("title"  ) , jsonObj.getString("title"), fisheryId, shareImgCount, shareImgUrl);
			} catch (JSONException e) {
			}
		} else if (v.getId() == ib_report.getId()) {
			//举报按钮
			Intent intent = new Intent(DYPOneFisheryActivity.this, DYPReportErrorActivity.class);
			intent.putExtra("id", ""+fisheryId);
			intent.putExtra("type", "2");
			startActivity(intent);
		} else if (v.getId() == ib_modify.getId()) {
			//修改按钮
			if (jsonObj == null) {
				return;
			}
			Intent intent = new Intent(DYPOneFisheryActivity.this, DYPEditFisheryInfoNewActivity.class);
			// The edit page receives the whole details JSON and the charge type.
			intent.putExtra("fisheryinfo", jsonObj.toString());
			intent.putExtra(TAG_FISHERY_CHARGE_TYPE, charge_type);
			intent.putExtra("is_edit_diao_dian", true);
			startActivity(intent);
		} else if (v.getId() == ib_battle.getId()) {
			//通天塔
			Intent intent = new Intent(DYPOneFisheryActivity.this, DYPTheyComeActivity.class);
			intent.putExtra("TAG_FISHERY_INFO", jsonObj.toString());
			startActivity(intent);
		} else if (v.getId() == ib_info.getId()) {
			//钓点信息
			Intent intent = new Intent(DYPOneFisheryActivity.this, DYPFisheryInfoActivity.class);
			intent.putExtra("TAG_FISHERY_INFO", jsonObj.toString());
			startActivity(intent);
		} else if (v.getId() == ib_nav.getId()) {
			//导航
			if(LocationUtil.getSingleton().getLocation() == null ){
				ToastMaker.showToastLong(this, "定位失败,请在设置中启用定位");
			}else{
				
				try {
					// The start point is the user's location and the end point is the spot's
					// latitude and longitude from the details. When the navigator is ready, its
					// config bundle is forwarded to DYPMapGuideActivity.
					BaiduNaviManager.getInstance().launchNavigator(this, LocationUtil.getSingleton().getLocation().getLatitude(), LocationUtil.getSingleton().getLocation().getLongitude(), "我的位置", jsonObj.getDouble("latitude"), jsonObj.getDouble("longitude"),
							jsonObj.getString("title"), 2, true, 1, new BaiduNaviManager.OnStartNavigationListener() {

								@Override
								public void onJumpToNavigator(Bundle configParams) {
									Intent intent = new Intent(DYPOneFisheryActivity.this, DYPMapGuideActivity.class);
									intent.putExtras(configParams);
									DYPOneFisheryActivity.this.startActivity(intent);
								}

								@Override
								public void onJumpToDownloader() {
								}
							});
				} catch (JSONException e) {
				}
			}

		} else if (v.getId() == rl_position.getId()) {
			//跳转到地图页面显示具体位置
			Intent intent = new Intent(DYPOneFisheryActivity.this, DYPMapPositionActivity.class);
			try {
				intent.putExtra("lat1", jsonObj.getDouble("latitude"));
				intent.putExtra("lon1", jsonObj.getDouble("longitude"));
				intent.putExtra("from", "fishy");
				intent.putExtra("fisheryid", fisheryId);
			} catch (JSONException e) {
			}
			startActivity(intent);
		} else if ( v.getId() == rl_notice.getId()) {
			Intent intent = new Intent(DYPOneFisheryActivity.this, DYPNoticeListActivity.class);
			// noticeArray is null only before the details arrive. In that case the prepared intent
			// is simply not started.
			if (noticeArray == null) {
				return;
			}
			intent.putExtra("TAG_NOTICE_LIST_DATA", noticeArray.toString());
			intent.putExtra("TAG_FISHERY_INFO_DATA", jsonObj.toString());
			startActivity(intent);
		} else if ( v.getId() == vtv_notice.getId()) {	//点击了滚动的公告
			//打开最新公告的详情
			Intent intent = new Intent(DYPOneFisheryActivity.this, DYPNoticeInfoActivity.class);
			if (noticeArray == null) {
				return;
			}
			try {
				// Opens the same element 0 that updateDatas shows in the scrolling text.
				intent.putExtra("TAG_NOTICE_INFO",noticeArray.getJSONObject(0).getString("content"));
			} catch (JSONException e) {
				e.printStackTrace();
				ToastMaker.showToastShort(this, "数据访问失败");
				return;
			}
			startActivity(intent);
		}
		
	}

	@Override
	public void requestFail(int requestKey, String error) {
		// A failed details load closes the page, since almost every action depends on jsonObj.
		if (requestKey == RequestKey.REQUEST_GET_FISHERY_DETAILS) {	//如果是请求钓点详细信息请求
			//取消弹出的等待框
			dissmissProgressDialog();
			//界面提示信息
			ToastMaker.showToastShort(this, "" + error);
			//请求失败直接结束掉当前的页面
			finish();
		} else if (requestKey == RequestKey.REQUEST_ADD_FAVE) {
			//收藏失败
			dissmissProgressDialog();
			ToastMaker.showToastLong(this, "收藏失败");
		} else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
			//取消收藏请求失败
			dissmissProgressDialog();
			ToastMaker.showToastLong(this, "取消收藏失败");
		} else {
			ToastMaker.showToastShort(this, "未知错误");
		}

	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		//设置状态码
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}

		//走到这里应该已经是收到服务器返回的数据了，首先检查状态码
		if (ret < 0) {
			//状态码不正常,当作失败来处理
			requestFail(requestKey, "数据格式错误");
		} else {
			//状态码正常
			if (requestKey == RequestKey.REQUEST_GET_FISHERY_DETAILS) {	//如果是请求钓点详细信息
				// The whole reply object becomes jsonObj. decode_poi is applied to it before
				// updateDatas reads the title, photos and notices.
				jsonObj = resultJson;
				CommonFun.decode_poi(jsonObj);
				//更新界面
				updateDatas();
				String owner_uid = jsonObj.optString("owner_uid");
				//commentId是钓点的id
				bbsFragment.setDataAndType(2,""+fisheryId, null, owner_uid);
			} else if (requestKey == RequestKey.REQUEST_ADD_FAVE) {	//如果是收藏钓点
				try {
					delCache();
					dissmissProgressDialog();
					// faved now holds the returned faveid. Even if this throws, the spot is still
					// added to local favourites and the icon turns yellow.
					jsonObj.put("faved", resultJson.getInt("faveid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LocalJsonDataMaker.addFisheryFav(jsonObj);
				ib_fav.setImageResource(R.drawable.bt_fave_yellow);
				ToastMaker.showToastLong(this, "收藏成功");
			} else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
				delCache();
				dissmissProgressDialog();
				try {
					dissmissProgressDialog();
					jsonObj.put("faved", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The local store is keyed by the spot id, as a string.
				LocalJsonDataMaker.delFisheryFav(""+fisheryId);
				ib_fav.setImageResource(R.drawable.bt_fave_white);
				ToastMaker.showToastLong(this, "取消收藏成功");
			} else {
				requestFail(requestKey, "数据格式错误");
			}
		}
	}

	
	/**
	 * 收藏的请求,成功之后要在requestSuccess方法中对界面做相应的调整
	 */
	void fav() {
		RequestHelper favHelper = new RequestHelper(this, RequestKey.REQUEST_ADD_FAVE, this);
		favHelper.reqMethod = METHOD.POST;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("data", ""+fisheryId);
		params.put("type", "2");
		try {
			params.put("title", jsonObj.getString("title"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//发送请求
		favHelper.requestWithParam(params);
	}
	
	/**
	 * 取消收藏的请求,成功之后要在requestSuccess方法中对界面做相应的调整
	 */
	void unFav() {
		RequestHelper unFavHelper = new RequestHelper(this, RequestKey.REQUEST_CANCEL_FAVE, this);
		unFavHelper.reqMethod = METHOD.POST;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		// The spot id is sent in the faveid field.
		params.put("faveid", ""+fisheryId);
		params.put("type", "2");
		//发送请求
		unFavHelper.requestWithParam(params);
	}
	

	/**
	 * 等待框
	 * @param title
	 */
	public void showProgressDialog(String title) {
		// One dialog instance is created lazily and reused for every wait, so dismissing it closes
		// whichever message is showing.
		if(progDialog==null){
			progDialog = new ProgressDialog(this);
		}
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setMessage(title + "\n");
		progDialog.show();

	}
	
	private void showProgressDialog() {
		if(progDialog==null){
			progDialog = new ProgressDialog(this);
		}
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		// The same as the public overload, but with the fixed loading message used while the
		// details are fetched.
		progDialog.setMessage("数据获取中" + "\n");
		progDialog.show();

	}
	
	private void dissmissProgressDialog() {
		if(progDialog!=null){
			progDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng page tracking starts here and is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("DYPOneFisheryActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DYPOneFisheryActivity");
		MobclickAgent.onPause(this);
	}

}
