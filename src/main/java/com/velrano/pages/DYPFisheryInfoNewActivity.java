/*
 * Shows one fishery's details fetched from the server by id and lets the user act on it. initData
 * reads the id from the intent and sends the detail request. requestSuccess keeps the response in
 * jsonObj, and updateDatas fills the views and attaches most click handlers from it. Favourite
 * toggling sends add or cancel requests through the same callback interface, and setFav keeps the
 * title-bar icon in step with both the local favourite store and the server's "faved" value. Until
 * the detail response arrives jsonObj is null, so handlers installed early check for it first.
 */
package com.velrano.pages;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baoyz.actionsheet.ActionSheet;
import com.velrano.R;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.map.DYPMapPositionActivity;
import com.velrano.util.CommonFun;
import com.velrano.util.CoordinateHelper;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.ShareHelper;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.velrano.util.net.ResponseCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network result returns through requestSuccess or requestFail; each request is told apart
 * by its RequestKey.
 */
public class DYPFisheryInfoNewActivity extends BaseActivityNew implements
		RequestCallBackDelegate {
	/**
	 * The key's text differs from the constant's name, so callers must use the constant rather
	 * than the literal.
	 */
	public final static String TAG_FISHERY_ID = "TAG_ACT_ID";
	public final static String TAG_DISTANCE = "TAG_DISTANCE";
	public final static String TAG_FISHERY_CHARGE_TYPE = "TAG_FISHERY_ID_CHARGE_TYPE";
	private LinearLayout ll_header;
	private ImageView pics;
	private TextView pic_num;
	private TextView name;
	private TextView distance;
	private TextView addr;
	private TextView tel;
	private TextView all_act;
	private TextView related_users;
	private TextView fishery_pics;
	private TextView comments;
	private TextView modify;
	private TextView desc;
	/**
	 * Holds the fishery's HTML description; the touch listener set in updateDatas lets it scroll
	 * inside its parent.
	 */
	WebView desc_detail;
	private TextView report;
	String fisheryId;
	/**
	 * A JSON object built as a string in updateDatas and passed to the comments screen; it stays
	 * null until details have loaded.
	 */
	String baseArray;
	/**
	 * The full detail response. It is null until the detail request succeeds, and the favourite
	 * callbacks update its "faved" field in place.
	 */
	private JSONObject jsonObj;
	private JSONArray noticeArray;
	String charge_type;
	private String dist;

	private void findViews() {
		ll_header = (LinearLayout) findViewById(R.id.ll_header);
		pics = (ImageView) findViewById(R.id.pics);
		pic_num = (TextView) findViewById(R.id.pic_num);
		name = (TextView) findViewById(R.id.name);
		distance = (TextView) findViewById(R.id.distance);
		addr = (TextView) findViewById(R.id.addr);

		tel = (TextView) findViewById(R.id.tel);
		desc = (TextView) findViewById(R.id.desc);
		desc_detail = (WebView) findViewById(R.id.desc_detail);
		all_act = (TextView) findViewById(R.id.all_act);
		related_users = (TextView) findViewById(R.id.related_users);
		fishery_pics = (TextView) findViewById(R.id.fishery_pics);
		comments = (TextView) findViewById(R.id.comments);
		// This listener is attached before any data exists, so it does nothing until jsonObj is
		// set.
		comments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (jsonObj != null) {
					Intent intent = new Intent(DYPFisheryInfoNewActivity.this,
							DYPCommentsActivity.class);
					intent.putExtra(DYPCommentsActivity.param_title,
							jsonObj.optString("title"));
					// Type 2 matches the type sent with the favourite and report requests for a
					// fishery.
					intent.putExtra("type", 2);
					intent.putExtra(DYPCommentsActivity.param_theId, fisheryId);
					intent.putExtra(DYPCommentsActivity.param_baseArray,
							baseArray);
					intent.putExtra(DYPCommentsActivity.param_owner_uid,
							jsonObj.optString("owner_uid"));
					startActivity(intent);
				}
			}
		});
		modify = (TextView) findViewById(R.id.modify);
		report = (TextView) findViewById(R.id.report);
		findViewById(R.id.weather).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoWeather();
					}
				});
	}

	private void gotoWeather() {
		Intent intent = new Intent(this, DYPWeatherNewActivity.class);
		intent.putExtra(DYPWeatherNewActivity.FISHERY_ID, fisheryId);
		startActivity(intent);
	}

	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.activity_fishery_new, null);
	}

	@Override
	protected void initView() {
		this.findViews();

		tb.middle.setText("钓点详情");
		tb.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tb.left.setBackgroundResource(R.drawable.bk_back_click);
		tb.right0.setVisibility(View.VISIBLE);
		tb.right0.setBackgroundResource(R.drawable.tb_share);
		tb.right0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doShare();
			}
		});
		tb.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doFav();
			}
		});
		tb.right.setBackgroundResource(R.drawable.tb_fav);

	}

	/**
	 * Does nothing before details load, because the fav request needs the title from jsonObj.
	 */
	private void doFav() {
		if (jsonObj == null) {
			return;
		}
		boolean favedLocal = LocalJsonDataMaker.isFavedFishery(fisheryId);
		// Adds a favourite only when neither the local store nor the server marks it; if either
		// does, it cancels. setFav tests the same condition, so the icon and the action agree.
		if (!(favedLocal || jsonObj.optInt("faved") != 0)) {
			fav();
		} else {
			unFav();
		}
	}

	@Override
	protected void initData() {
		Intent intent = getIntent();
		fisheryId = intent.getStringExtra(TAG_FISHERY_ID);
		charge_type = intent.getStringExtra(TAG_FISHERY_CHARGE_TYPE);
		dist = intent.getStringExtra(TAG_DISTANCE);
		// Both a missing extra and an empty string fall back to "0".
		if (TextUtils.isEmpty(charge_type)) {
			charge_type = "0";
		}
		// A missing id becomes "0", so the detail request always carries some fisheryid value.
		if (fisheryId == null) {
			fisheryId = "0";
		}
		request4GetFisheryInfo();
	}

	private void request4GetFisheryInfo() {
		RequestHelper helper = new RequestHelper(this, RequestKey.REQUEST_GET_FISHERY_DETAILS, this);
		helper.reqMethod = METHOD.GET;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		// The empty-string prefix turns a null id into "null"; here it is already non-null after
		// initData.
		params.put("fisheryid", "" + fisheryId);
		helper.requestWithParam(params);
	}

	/**
	 * Removes the cached response keyed by uid and fisheryid, the same pair the detail request
	 * sends without sid. Both favourite callbacks call it after a change.
	 */
	private void delCache() {
		Map<String, String> keys = new HashMap<String, String>();
		keys.put("uid", UserInfo.getSingleton().getUserID());
		keys.put("fisheryid", "" + fisheryId);
		ResponseCache.getSingleton().delCache(keys, 5);
	}

	@Override
	public void requestFail(int requestKey, String error) {
		// A failed detail load closes the screen, since the page has nothing to show without
		// jsonObj.
		if (requestKey == RequestKey.REQUEST_GET_FISHERY_DETAILS) {
			dissmissProgressDialog();
			ToastMaker.showToastShort(this, "" + error);
			finish();
		} else if (requestKey == RequestKey.REQUEST_ADD_FAVE) {
			dissmissProgressDialog();
			ToastMaker.showToastLong(this, "收藏失败");
		} else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
			dissmissProgressDialog();
			ToastMaker.showToastLong(this, "取消收藏失败");
		} else {
			ToastMaker.showToastShort(this, "未知错误");
		}

	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		// A missing or non-integer "ret" leaves -1, which goes to requestFail as a data format
		// error.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e) {
		}
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
			return;
		}
		if (ret >= 0) {
			if (requestKey == RequestKey.REQUEST_GET_FISHERY_DETAILS) {
				this.hideEmptyView();
				hideLoadingView();
				jsonObj = resultJson;
				// decode_poi runs before updateDatas, so any rewriting it does to the response is
				// visible to every field read.
				CommonFun.decode_poi(jsonObj);
				updateDatas();
				jsonObj.optString("owner_uid");
				return;
			} else if (requestKey == RequestKey.REQUEST_ADD_FAVE) {
				try {
					delCache();
					dissmissProgressDialog();
					// The server's faveid is stored as "faved", so any non-zero id counts as
					// favourited in setFav and doFav.
					jsonObj.put("faved", resultJson.getInt("faveid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The local store is updated as well, so isFavedFishery agrees with the server on
				// later visits.
				LocalJsonDataMaker.addFisheryFav(jsonObj);
				setFav();
				ToastMaker.showToastLong(this, "收藏成功");
				return;
			} else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
				delCache();
				dissmissProgressDialog();
				try {
					dissmissProgressDialog();
					// Zeroing "faved" and removing the local entry together make setFav and doFav
					// both treat the fishery as not favourited.
					jsonObj.put("faved", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LocalJsonDataMaker.delFisheryFav(fisheryId);
				setFav();
				ToastMaker.showToastLong(this, "取消收藏成功");
				return;
			}
		}
		// Reached only when ret is non-negative but the key matches none of the three handled
		// requests.
		requestFail(requestKey, "数据格式错误");
	}

	private void updateDatas() {
		// Every getX call can throw. A missing key such as "latitude", "active_users",
		// "description" or "photo_info" stops the remaining steps, including later listeners,
		// baseArray and setFav.
		try {
			name.setText(jsonObj.optString("title"));
			distance.setText(""
					+ CommonFun.getDistanceFromHere(
							jsonObj.getDouble("latitude"),
							jsonObj.getDouble("longitude")));
			addr.setText(jsonObj.optString("address"));

			addr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoMap();
				}
			});
			tel.setText(jsonObj.optString("contect"));
			tel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the text shown in the view, which is the "contect" value set just
					// above.
					doCall(tel.getText().toString());
				}
			});
			all_act.setText("所有活动(" + jsonObj.optString("activity_count") + ")");
			all_act.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoAllAct();
				}
			});
			related_users.setText("相关用户("
					+ jsonObj.getJSONArray("active_users").length() + ")");
			related_users.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoActiveUsers();
				}
			});
			fishery_pics.setText("周边晒图("
					+ jsonObj.optString("show_count") + ")");
			fishery_pics.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoFishery();
				}
			});
			comments.setText("咨询评价("
					+ jsonObj.optString("comment_count") + ")");
			desc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoDetail();
				}
			});
			desc_detail.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Stops the scrolling parent from taking touch events, so the WebView can
					// scroll itself. On ACTION_UP the parent may intercept again; returning false
					// still lets the WebView handle each event.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
					return false;
				}
			});
			desc_detail.getSettings().setDefaultTextEncodingName("UTF-8");
			// loadData reads its data as URL-encoded, so a literal '%' or '#' in the HTML would be
			// taken as an escape or as the start of a fragment. '%' is replaced first, so the
			// "%23" added for '#' is not escaped again.
			desc_detail.loadData(jsonObj.getString("description").replace("%", "%25").replace("#", "%23"),
					"text/html; charset=UTF-8", "UTF-8");
			modify.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doModify();
				}
			});
			report.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doReport();
				}
			});

			final ArrayList<String> urlList = new ArrayList<String>();
			String jsonStr = jsonObj.optString("photo_info");
			// photo_info holds a JSON string, not an object, so it is parsed a second time.
			JSONObject jsonPhotoInfo = new JSONObject(jsonStr);
			JSONArray jsonPhotoInfos = jsonPhotoInfo.getJSONArray("photos");
			pic_num.setText(jsonPhotoInfos.length() + "张");
			// Photo files are numbered from 1. With 3 photos the URLs end in 1m1.jpg, 2m1.jpg and
			// 3m1.jpg under the base URL plus the fishery id.
			for (int i = 1; i < jsonPhotoInfos.length() + 1; i++) {
				String url = UserInfo.getSingleton().getFisheryUrlBase()
						+ fisheryId + "/" + i + "m1.jpg";
				if (i == 1) {
					// The first photo and the photo count are saved for doShare. With no photos
					// they keep their defaults, 0 and null.
					shareImgUrl = url;
					shareImgCount = jsonPhotoInfos.length();
				}
				urlList.add(url);
			}
			// Nothing is loaded and no tap handler is set when the list is empty, so get(0) is
			// never called on an empty list.
			if (!urlList.isEmpty()) {
				ImageLocalCache.getSingleton().loadImageBig(urlList.get(0), pics);
				pics.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoPics(urlList.get(0), urlList);
					}
				});
			}

			String base = "content";
			String owner_uid = jsonObj.getString("owner_uid");
			// An owner_uid of "0" gives the unclaimed nickname; any other value gives the owner
			// nickname. create_time is the current time in seconds.
			if (owner_uid != null && owner_uid.equals("0")) {
				baseArray = "{" + "\"create_time\":\""
						+ System.currentTimeMillis() / 1000 + "\"," +
						"\"content\":\"" + base + "\"," + "\"uid\":\""
						+ owner_uid + "\"," + "\"commentid\":\"commentid\","
						+ "\"nick\":\"未认领\"}";
			} else {
				baseArray = "{" + "\"create_time\":\""
						+ System.currentTimeMillis() / 1000 + "\"," +
						"\"content\":\"" + base + "\"," + "\"uid\":\""
						+ owner_uid + "\"," + "\"commentid\":\"commentid\","
						+ "\"nick\":\"钓场主\"}";
			}

			setFav();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assumes jsonObj is non-null; it is called only after the detail or favourite responses have
	 * set it.
	 */
	private void setFav() {
		boolean favedLocal = LocalJsonDataMaker.isFavedFishery(fisheryId);
		if (!favedLocal && jsonObj.optInt("faved") == 0) {
			tb.right.setBackgroundResource(R.drawable.tb_un_fav);
		} else {
			tb.right.setBackgroundResource(R.drawable.tb_fav);
		}
	}

	private void doCall(final String tel) {
		if (TextUtils.isEmpty(tel)) {
			showCustomToast("暂无联系方式");
		} else {
			// Several numbers separated by ';' are offered in an action sheet, and the button
			// index picks from the same split array. A single number dials directly.
			if (tel.contains(";")) {
				final String[] tels = tel.split(";");
				ActionSheet
						.createBuilder(this, getSupportFragmentManager())
						.setCancelButtonTitle("取消")
						.setOtherButtonTitles(tels)
						.setCancelableOnTouchOutside(true)
						.setListener(new ActionSheet.ActionSheetListener() {
							@Override
							public void onDismiss(ActionSheet actionSheet,
									boolean isCancel) {

							}

							@Override
							public void onOtherButtonClick(
									ActionSheet actionSheet, int index) {
								real_call(tels[index]);
							}
						}).show();
			} else {
				real_call(tel);
			}

		}

	}

	private void real_call(final String tel) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
		// the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		startActivity(intent);
	}

	private void gotoAllAct() {
		Intent intent = new Intent(DYPFisheryInfoNewActivity.this,
				DYPNearbyAct.class);
		intent.putExtra(DYPNearbyAct.OWNER_ID, fisheryId);
		// The type id comes from the user's loaded configuration, so that config must already be
		// present.
		intent.putExtra(DYPNearbyAct.TYPE, UserInfo.getSingleton()
				.getConfigbean().getActivity_type_info().getFishery()
				.getTypeid());
		startActivity(intent);
	}

	private void gotoActiveUsers() {
		Intent intent = new Intent(DYPFisheryInfoNewActivity.this,
				DYPActiveUsersActivity.class);
		// If a key is missing, the activity still starts with whichever extras were added before
		// the exception.
		try {
			intent.putExtra("users",
					jsonObj.getJSONArray("active_users").toString());
			intent.putExtra("owner_uid", jsonObj.getString("owner_uid"));
			intent.putExtra("type", 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startActivity(intent);

	}

	private void doModify() {
		Intent intent = new Intent(this, DYPEditFisheryInfoNewActivity.class);
		// Passes the whole response as a string, together with the charge type from the launching
		// intent.
		intent.putExtra("fisheryinfo", jsonObj.toString());
		intent.putExtra(TAG_FISHERY_CHARGE_TYPE, charge_type);
		intent.putExtra("is_edit_diao_dian", true);
		startActivity(intent);
	}

	private void doReport() {
		Intent intent = new Intent(this, DypReportActivityNew.class);
		intent.putExtra("id", String.valueOf(fisheryId));
		intent.putExtra("type", "2");
		startActivity(intent);
	}

	private void gotoDetail() {
		Intent intent = new Intent(this, DYPFisheryInfoActivity.class);
		intent.putExtra("TAG_FISHERY_INFO", jsonObj.toString());
		intent.putExtra("TAG_FISHERY_INFO_TYPE", 9);
		startActivity(intent);
	}

	private void gotoFishery() {
		Intent intent = new Intent(this, DYPTheyComeActivity.class);
		intent.putExtra("TAG_FISHERY_INFO", jsonObj.toString());
		startActivity(intent);
	}

	private void gotoMap() {
		Intent intent = new Intent(this, DYPMapPositionActivity.class);
		// Server coordinates are converted to Baidu's system according to the configured geo type.
		// Any other type passes them through unchanged, and missing coordinates start the map with
		// no position extras.
		try {
			LatLng ll = new LatLng(jsonObj.getDouble("latitude"),
					jsonObj.getDouble("longitude"));
			if ("wgs84".equals(UserInfo.getSingleton().getConfigbean()
					.getFishery_geo_type())) {
				ll = CoordinateHelper.wgs84ToBaidu(ll);
			} else if ("gcj02".equals(UserInfo.getSingleton().getConfigbean()
					.getFishery_geo_type())) {
				ll = CoordinateHelper.gcj02ToBaidu(ll);
			}
			intent.putExtra("lat1", ll.latitude);
			intent.putExtra("lon1", ll.longitude);
			intent.putExtra("from", "fishy");
			intent.putExtra("fisheryid", fisheryId);
		} catch (JSONException e) {
		}
		startActivity(intent);
	}

	/**
	 * Set only in updateDatas, when there is at least one photo.
	 */
	int shareImgCount;
	String shareImgUrl;

	private void doShare() {
		if (jsonObj == null) {
			return;
		}
		try {
			// Shares the description with its HTML tags stripped. If "description" is missing,
			// nothing is shared.
			ShareHelper.share(DYPFisheryInfoNewActivity.this,//
					2,//
					"Hi,给您推荐一个非常棒的钓点",//
					DYPEditFisheryInfoNewActivity.delALLHTMLTag(jsonObj
							.getString("description")),//
					fisheryId,shareImgCount,shareImgUrl);
					
		} catch (JSONException e) {
		}
	}

	private void gotoPics(String url, ArrayList<String> imags) {
		Intent intent = new Intent(this, DYPSingleImageActivity.class);
		intent.putExtra("url", url);
		// Index 0 matches the first URL passed as "url".
		intent.putExtra("index", 0);
		intent.putStringArrayListExtra("imgs", imags);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/* 收藏钓场 */
	void fav() {
		// The result arrives in requestSuccess under REQUEST_ADD_FAVE, which stores the returned
		// faveid.
		RequestHelper helper = new RequestHelper(this, RequestKey.REQUEST_ADD_FAVE, this);
		helper.reqMethod = METHOD.POST;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		params.put("data", "" + fisheryId);
		params.put("type", "2");
		try {
			// A missing title only drops that parameter; the request is still sent.
			params.put("title", jsonObj.getString("title"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		helper.requestWithParam(params);
	}

	/* 取消收藏钓场 */
	void unFav() {
		// The result arrives in requestSuccess under REQUEST_CANCEL_FAVE, which clears "faved" and
		// the local entry.
		RequestHelper helper = new RequestHelper(this, RequestKey.REQUEST_CANCEL_FAVE, this);
		helper.reqMethod = METHOD.POST;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		// Sends the fishery id as the faveid parameter, not the id returned by the add request.
		params.put("faveid", "" + fisheryId);
		params.put("type", "2");
		helper.requestWithParam(params);
	}

	
}
