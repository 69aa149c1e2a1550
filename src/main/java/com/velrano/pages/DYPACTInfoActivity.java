/*
 * Shows one activity's detail page. initData reads the id from the TAG_ACT_ID extra and sends a
 * GET request. requestSuccess keeps the response as jsonObj, maps it into actDetail with Gson and
 * calls updateDatas. updateDatas fills the header, the description WebView, the owner card and the
 * counts, and builds the photo URL list and baseArray. The handlers for comments, photos, owner,
 * description and share read this shared state, so they only work fully after a successful
 * response.
 */
package com.velrano.pages;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.bean.ActDetail;
import com.velrano.bean.ConfigBean;
import com.velrano.bean.ConfigBean.ActivityTypeInfoDYP.FisheryDYP;
import com.velrano.bean.ConfigBean.ActivityTypeInfoDYP.FisheryDYP.SubTypeDYP;
import com.velrano.local.UserInfo;
import com.velrano.util.CommonFun;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.ShareHelper;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPACTInfoActivity extends BaseActivityNew implements RequestCallBackDelegate, OnClickListener {

	public static final String TAG_ACT_ID = "TAG_ACT_ID";
	/**
	 * Defaults to "0" when the extra is missing; it is sent as activityid and passed on to the
	 * comments, show page and share.
	 */
	String act_id;

	private JSONObject jsonObj;
	/**
	 * One-entry JSON array that updateDatas builds and the comments screen receives.
	 */
	String baseArray;
	
	/**
	 * Sub-type name of the activity; stays "" when no sub-type id matches.
	 */
	private String tmp="";
	
	private List<SubTypeDYP> types;
	
	private ActDetail actDetail;
	
	private TextView actTypeTime;
	
	private TextView desc;
	private WebView descDetail;
	
	private TextView fisheryPics;
	
	private TextView comments;
	/**
	 * Month-day form for the comments screen title; the header uses a full yyyy-MM-dd form
	 * instead.
	 */
	DateFormat format1 = new SimpleDateFormat("MM-dd");
	
	private ImageView iv;
	private TextView name;
	private TextView len;
	private TextView addr;
	
	private TextView actNum;
	private TextView shareNum;
	private TextView favNum;
	
	String shareImgUrl;
    /**
     * Number of owner photos, passed to the share call; it stays 0 until updateDatas finds photos.
     */
    int shareImgCount;
    
    private void findViews() {
		
    	actTypeTime = (TextView) findViewById(R.id.act_type_time);
    	
    	desc = (TextView) findViewById(R.id.desc);
    	descDetail = (WebView) findViewById(R.id.desc_detail);
    	
    	fisheryPics = (TextView) findViewById(R.id.fishery_pics);
    	owner_ll = getViewById(R.id.owner_ll);
    	
    	fisheryPics.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoFishery();
				
			}
		});
    	comments = (TextView) findViewById(R.id.comments);
    	comments.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				
				// jsonObj is set only by a successful detail response, so taps before that do
				// nothing.
				if (jsonObj != null) {
					
					try {
						
						Intent intent = new Intent(DYPACTInfoActivity.this, DYPCommentsActivity.class);
						intent.putExtra("type", 4);
						intent.putExtra(DYPCommentsActivity.param_theId, act_id);
						// The title is the sub-type name, two spaces, the day as MM-dd, a space
						// and the owner name on screen. activity_time is in seconds, hence the
						// ×1000L.
						intent.putExtra(DYPCommentsActivity.param_title, tmp + "  " + format1.format(new Date(actDetail.getActivity_time()*1000L))+" "+name.getText());

						intent.putExtra(DYPCommentsActivity.param_baseArray, baseArray);
						// A response without an owner object throws here and ends in the
						// parse-error toast instead of opening the comments screen.
						intent.putExtra(DYPCommentsActivity.param_owner_uid, jsonObj.getJSONObject("owner").optString("uid"));
						DYPACTInfoActivity.this.startActivity(intent);

					} catch (JSONException e) {
						e.printStackTrace();
						showCustomToast("数据解析出错");
					}
				}
			}
		});
    	
    	iv = (ImageView) findViewById(R.id.iv);
    	name = (TextView) findViewById(R.id.name);
    	len = (TextView) findViewById(R.id.len);
    	addr = (TextView) findViewById(R.id.addr);
    	
    	actNum = (TextView) findViewById(R.id.act_num);
    	shareNum = (TextView) findViewById(R.id.share_num);
    	favNum = (TextView) findViewById(R.id.fav_num);
	}
    
    private View owner_ll;
   
    @Override
	protected View getCustomView() {
    	return getLayoutInflater().inflate(R.layout.activity_act_new, null);
	}

	@Override
	protected void initView() {
		findViews();
		
		tb.middle.setText("活动详情");
		// Replaces the base class's personal-center action with closing this screen.
		tb.left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		tb.left.setBackgroundResource(R.drawable.bk_back_click);
		
		tb.right.setVisibility(View.VISIBLE);
		tb.right.setBackgroundResource(R.drawable.tb_share);
		tb.right.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				doShare();
				
				
			}
		});
		
		tb.right0.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initData() {
		act_id = getIntent().getStringExtra("TAG_ACT_ID");
		if (act_id == null) {
			act_id = "0";
		}
		request4GetFisheryInfo();
		
	}
	
	private void request4GetFisheryInfo() {
		RequestHelper fisheryInfoHelper = new RequestHelper(this, RequestKey.REQUEST_GET_ACT_DETAIL, this);
		fisheryInfoHelper.reqMethod = METHOD.GET;
		
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("activityid", ""+act_id);
		
		fisheryInfoHelper.requestWithParam(params);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void requestFail(int requestKey, String error) {
		
		// Only a failed detail load closes the screen; failures under any other key, such as the
		// favourite requests, just show a generic toast.
		if (requestKey == RequestKey.REQUEST_GET_ACT_DETAIL) {
			dissmissProgressDialog();
			ToastMaker.showToastShort(this, "" + error);
			finish();
		} else {
			ToastMaker.showToastShort(this, "未知错误");
		}
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		
		
		// A missing or non-integer ret keeps -1, so the response counts as failed.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {}
		
		// A non-negative ret under any other key (the favourite calls) is ignored; a negative ret
		// under any key goes to requestFail with that key.
		if (ret >= 0 && requestKey == RequestKey.REQUEST_GET_ACT_DETAIL) {
			hideEmptyView();
			hideLoadingView();
			jsonObj = resultJson;
			
			CommonFun.decode_poi(jsonObj);
			
			Gson gson = new Gson();
			actDetail = gson.fromJson(jsonObj.toString(), ActDetail.class);
			updateDatas();
		} else if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
		}
	}

	
	private void updateDatas() {
		
		// One try covers the whole fill. The first exception (missing config, bad photo JSON,
		// non-numeric coordinates) skips every later step and leaves those views and baseArray
		// unchanged.
		try {
			
			ConfigBean config = UserInfo.getSingleton().getConfigbean();
			
			FisheryDYP fishery = config.getActivity_type_info().getFishery();
			FisheryDYP shop = config.getActivity_type_info().getShop();
			
			// Any type other than the fishery type id is treated as a shop, both for the sub-type
			// names and for the owner click.
			if (actDetail.getType() == fishery.getTypeid()) {
				types = fishery.getSub_type();
				
				owner_ll.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						gotoFisheryDetail();
					}
				});
			} else {
				types = shop.getSub_type();
				owner_ll.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						gotoShop();
					}
				});
			}
			
			for (SubTypeDYP item : types) {
				if (actDetail.getSub_type() == item.getSub_id()) {
					tmp = item.getName();
              	  break;
                }
			}
			
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// ×1000L turns seconds into the milliseconds Date expects (1000 s becomes 1,000,000
			// ms) and makes the product long, so it cannot wrap the way int arithmetic could.
			actTypeTime.setText(tmp + "  " + format.format(new Date(actDetail.getActivity_time() * 1000L)));
			
			descDetail.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// While a finger is down, the parent may not take over the gesture, so the
					// description scrolls inside the page; ACTION_UP gives control back. Returning
					// false still lets the WebView handle the event.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction()) {
					case (MotionEvent.ACTION_UP):
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
					return false;
				}
			});
			
            descDetail.getSettings().setDefaultTextEncodingName("UTF-8");
			// loadData treats the text as URL-encoded, so a literal % or # must be escaped. % is
			// replaced first, because replacing # first would turn its %23 into %2523.
			descDetail.loadData(actDetail.getDescription().replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", "UTF-8");
			
			comments.setText("咨询评价("+actDetail.getComment_count()+")");
			fisheryPics.setText("活动晒图("+actDetail.getShow_count()+")");
			
			desc.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					gotoDetail();
				}
			});
			
			final ArrayList<String> urlList = new ArrayList<String>();
            String jsonStr = actDetail.getOwner().getPhoto_info();
			// Only the length of the photos array is used; each URL is built from the owner id and
			// a 1-based index.
			JSONObject jsonPhotoInfo = new JSONObject(jsonStr);
			JSONArray jsonPhotoInfos = jsonPhotoInfo.getJSONArray("photos");
			
            boolean isShop = actDetail.getType() == UserInfo.getSingleton().getConfigbean().getActivity_type_info().getShop().getTypeid();
			
            // Example: owner_id 42 with 3 photos gives base + "42/1m1.jpg", "42/2m1.jpg" and
            // "42/3m1.jpg", where the base is the shop or fishery URL base.
            for (int i = 1; i < jsonPhotoInfos.length()+1; i++) {
				
            	String url = "";
            	if (isShop) {
            		url = UserInfo.getSingleton().getShopUrlBase() + actDetail.getOwner_id() + "/" + i + "m1.jpg";
            	} else {
            		url = UserInfo.getSingleton().getFisheryUrlBase() + actDetail.getOwner_id() + "/" + i + "m1.jpg";
            	}
            	// The first URL and the total count are kept for sharing; with no photos,
            	// shareImgCount stays 0 and nothing is loaded into iv.
            	if (i == 1) {
        			shareImgUrl = url;
        			shareImgCount = jsonPhotoInfos.length();
            	}
            	urlList.add(url);
			}
            
            if (urlList.size() > 0) {
	            ImageLocalCache.getSingleton().loadImageBig(urlList.get(0), iv);
            }
            
            iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!urlList.isEmpty()) {
						gotoPics(urlList.get(0), urlList);
					}
				}
			});
			
            CommonFun.decode_poi(actDetail.getOwner());
            
            // The coordinates arrive as strings; a non-numeric one throws and stops the rest of
            // updateDatas.
            len.setText(CommonFun.getDistanceFromHere(Double.parseDouble(actDetail.getOwner().getLatitude()),Double.parseDouble(actDetail.getOwner().getLongitude())));
            
            name.setText(actDetail.getOwner().getTitle());
            addr.setText(actDetail.getOwner().getTitle());
            
            actNum.setText("活动(" + actDetail.getOwner().getActivity_count() + ")");
            shareNum.setText("分享(" + actDetail.getOwner().getShare_count() + ")");
            favNum.setText("收藏(" + actDetail.getOwner().getFave_count() + ")");

            // getString throws when uid is absent, which skips baseArray; the comments click reads
            // the same field with optString instead.
            String ownerUid = jsonObj.getJSONObject("owner").getString("uid");
            String content = "";
        	// Seeds the comments screen with one placeholder entry: the current time in seconds,
        	// empty content, the owner's uid and a nick chosen by whether the uid is "0".
        	if (ownerUid != null && ownerUid.equals("0")) {
        		baseArray = "[{\"create_time\":\""+(System.currentTimeMillis()/1000)+"\",\"content\":\""+content+"\",\"uid\":\""+ownerUid+"\",\"commentid\":\""+"commentid"+"\",\"nick\":\""+"未认领"+"\"}]";
        	} else {
        		baseArray = "[{\"create_time\":\""+(System.currentTimeMillis()/1000)+"\",\"content\":\""+content+"\",\"uid\":\""+ownerUid+"\",\"commentid\":\""+"commentid"+"\",\"nick\":\""+"组织者"+"\"}]";
        	}
            
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void gotoFisheryDetail() {
		
		Intent intent = new Intent(this, DYPFisheryInfoNewActivity.class);
		// The owner id goes under the TAG_ACT_ID key here, while gotoShop uses TAG_SHOP_ID.
		intent.putExtra("TAG_ACT_ID", actDetail.getOwner().getId());
		
		startActivity(intent);
	}
	
	private void gotoShop() {
		
		Intent intent = new Intent(this, DYPShopInfoNewActivity.class);
		intent.putExtra("TAG_SHOP_ID", actDetail.getOwner().getId());
		
		startActivity(intent);
	}

	private void gotoDetail() {
		
		Intent intent = new Intent(this, DYPActDetailOnlyTextInfoActivity.class);
		// Passes the whole detail response as a string for the text-only screen.
		intent.putExtra("TAG_FISHERY_INFO", jsonObj.toString());
		
		startActivity(intent);
	}

	private void gotoFishery() {
		
		DYPController.startOneActSHowPage(this, act_id, false);
	}
	
	private void doShare() {
		
		if (actDetail == null) {
			return;
		}
		// The description is stripped of HTML tags before sharing, and shareImgCount goes to the
		// share helper with the activity id.
		ShareHelper.share(this, 10, "Hi,给您推荐一个非常棒的活动:", DYPEditFisheryInfoNewActivity.delALLHTMLTag(actDetail.getDescription()), act_id, shareImgCount, "");
		
	}
	
	private  void gotoPics(String url, ArrayList<String> imgs) {

		Intent intent = new Intent(this,DYPSingleImageActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("index", 0);
		intent.putStringArrayListExtra("imgs", imgs);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	/**
	 * Posts a type "2" favourite for this activity. If there is no title, the error is logged and
	 * the request goes out without it. The reply comes back through requestSuccess under
	 * REQUEST_ADD_FAVE.
	 */
	void fav() {

		RequestHelper favHelper = new RequestHelper(this, RequestKey.REQUEST_ADD_FAVE, this);
		favHelper.reqMethod = METHOD.POST;

		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("data", "" + act_id);
		params.put("type", "2");

		try {

			params.put("title", jsonObj.getString("title"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		favHelper.requestWithParam(params);
	}

	/**
	 * Removes the favourite by sending the activity id as faveid, with the same type "2".
	 */
	void unFav() {

		RequestHelper unFavHelper = new RequestHelper(this, RequestKey.REQUEST_CANCEL_FAVE, this);
		unFavHelper.reqMethod = METHOD.POST;

		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("faveid", "" + act_id);
		params.put("type", "2");

		unFavHelper.requestWithParam(params);
	}
}
