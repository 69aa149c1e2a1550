/*
 * Shows a list of fishing spots for a chosen region, along with the user's own entry points for
 * adding a spot. request4FisheryList sends the region, the user id and the current location.
 * requestSuccess then adds a distance to each returned item and builds three orderings (distance,
 * hot, free) that are kept in fields. setSortType only swaps which of these arrays the adapter
 * shows, while a city change fetches the list again. Deleting a favourite runs from the adapter's
 * delItem callback through unFav and a POST request to the REQUEST_CANCEL_FAVE branch of
 * requestSuccess, which clears the cache and the local favourite, then reloads. The bottom bar
 * opens help pages or a camera/album flow that hands image paths to the spot editor.
 */
package com.velrano.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.adapters.DYPNearFisheryAdapter;
import com.velrano.callback.DYPDeleteFavItemCallback;
import com.velrano.controls.MultiImageChooserActivity;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.dialogs.DYPCitySelectionActivity;
import com.velrano.dialogs.DYPFisheryTypeSelectionActivity;
import com.velrano.enums.DYPFisheryListType;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.map.DYPCommonMapActivity;
import com.velrano.util.CommonFun;
import com.velrano.util.DYP;
import com.velrano.util.DensityUtil;
import com.velrano.util.LocalUserFile;
import com.velrano.util.LocationUtil;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageCommonFun;
import com.velrano.util.bitmapfun.ImageResizer;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.velrano.util.net.ResponseCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the list's pull listener, as the network callback for every request and as the
 * listener for the add-spot dialog's buttons. The adapter receives it as its delete callback.
 */
public class DYPNearFisheryActivity extends BaseActivityNew implements
        DYPDeleteFavItemCallback, XListView.IXListViewListener,
		RequestCallBackDelegate, DialogInterface.OnClickListener {
	/**
	 * Request codes for startActivityForResult. They must stay distinct from RESULT_CAMERA (101)
	 * and RESULT_ALBUM (102), because onActivityResult tells the results apart by this code alone.
	 */
	public final static int RESULT_FISHERY_CITY = 103;
	public final static int RESULT_FISHERY_TYPE = 104;

	/**
	 * Stops onRefresh from starting a second list request while one is in flight. It is cleared on
	 * success, in requestFail and on a ret of 9.
	 */
	private boolean isHeaderLoading = false;
	public boolean isEdit = false;

	public boolean isEdit() {
		return isEdit;
	}

	/**
	 * Pushes the flag to the adapter and notifies it, so the visible rows redraw in the new mode
	 * at once.
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
		adapter.setEdit(isEdit);
		adapter.notifyDataSetChanged();
	}

	DYPNearFisheryAdapter adapter;
	/**
	 * Holds the list ordered for the distance view. hotArray and freeArray are derived from it in
	 * make3TypeList. It stays null until the first successful list response.
	 */
	private JSONArray distanceArray;
	private JSONArray fisheryArray;
	private JSONArray hotArray;
	private JSONArray freeArray;
	public DYPFisheryListType sortType;
	public String regionCode;
	private TextView left, right;
	private EditText middle;
	XListView lv;

	/**
	 * Makes no network call: it points the adapter at an array already built by requestSuccess.
	 * Types other than distance, hot and free leave the adapter unchanged.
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
		} else if (sortType == DYPFisheryListType.FisheryListType_Free) {
			adapter.setArray(freeArray);
			dissmissProgressDialog();
		}
	}

	/**
	 * Stores the code and fetches again. The progress dialog shown here is dismissed in
	 * requestSuccess or requestFail.
	 */
	public void setRegionCode(String code) {
		showProgressDialog();
		lv.smoothScrollToPosition(0);
		regionCode = code;
		request4FisheryList();
	}

	/**
	 * Acts only for the favourites type. It rereads favourites from local storage and turns off
	 * both pull gestures, since that list does not come from the server.
	 */
	public void refresh() {
		if(sortType==DYPFisheryListType.FisheryLIstType_MyFav){
			fisheryArray=LocalJsonDataMaker.getFisheryFavAll();
			adapter.setArray(fisheryArray);
			lv.setPullLoadEnable(false);
			lv.setPullRefreshEnable(false);
		}
	}

	@Override
	public void onRefresh() {
		if (!isHeaderLoading) {
			isHeaderLoading = true;
			request4FisheryList();
		}
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Builds the GET parameters for the list. An empty or null regionCode falls back to the fixed
	 * code 110100. A missing location sends "0" for both coordinates.
	 */
	private void request4FisheryList() {
		RequestHelper fisheryHelper = new RequestHelper(this, RequestKey.REQUEST_GET_FISHERY_SIMPLE_LIST, this);
		fisheryHelper.reqMethod = METHOD.GET;
		DYPRequstParams params = new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		if (regionCode != null && !regionCode.equals("")) {
			params.put("region_code", regionCode);
		} else {
			params.put("region_code", "110100");
		}

		if (LocationUtil.getSingleton().getLocation() != null) {
			params.put("longitude", ""
					+ LocationUtil.getSingleton().getLocation().getLongitude());
			params.put("latitude", ""
					+ LocationUtil.getSingleton().getLocation().getLatitude());
		} else {
			params.put("longitude", "0");
			params.put("latitude", "0");
		}
		// Sent with every list request, whatever the sort type or region.
		params.put("cache_flag", "2");
		fisheryHelper.requestWithParam(params);
	}

	/**
	 * Always dismisses the progress dialog. For the list request it also clears isHeaderLoading
	 * and stops both the header and footer animations, so the user can pull again. An empty error
	 * message is replaced by a generic one.
	 */
	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
		if (requestKey == RequestKey.REQUEST_GET_FISHERY_SIMPLE_LIST) {
			isHeaderLoading = false;
			ToastMaker.showToastShort(this, ""
					+ ((error == null || error.equals("")) ? "未知错误" : error));
			lv.stopLoadMore();
			lv.stopRefresh();

		} else {
			ToastMaker.showToastShort(this, "未知错误");
		}
	}

	/**
	 * Both results are computed from distanceArray, so this must run only after distanceArray has
	 * been assigned.
	 */
	void make3TypeList() {
		hotArray = CommonFun.makeSortHot(distanceArray);
		freeArray = CommonFun.makeSortFree(distanceArray);
	}

	/**
	 * Set by unFav and read back by requestSuccess and delCache when the cancel response arrives.
	 * A second unFav before that response overwrites it.
	 */
	String fisheryId;

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		dissmissProgressDialog();
		// Defaults to -1, so a missing or non-integer "ret" falls into the format-error path
		// below.
		int ret = -1;
		try {
			ret = resultJson.getInt("ret");
		} catch (JSONException e1) {

		}
		if (ret < 0) {
			requestFail(requestKey, "数据格式错误");
			return;
		}
		// For ret 9, the server's "msg" is shown and the list's refresh is stopped. The arrays and
		// the adapter keep their previous contents.
		if (ret == 9) {
			ToastMaker.showToastLong(this, resultJson.optString("msg"));
			if (requestKey == RequestKey.REQUEST_GET_FISHERY_SIMPLE_LIST) {
				isHeaderLoading = false;
				lv.stopRefresh();
			}
			return;
		}
		try {
			if (requestKey == RequestKey.REQUEST_GET_FISHERY_SIMPLE_LIST) {
				lv.setRefreshTime(System.currentTimeMillis());
				JSONArray array = resultJson.getJSONArray("content");
				// Each item is decoded, then given an integer "distance" field measured from the
				// current location.
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObj = (JSONObject) array.get(i);
					CommonFun.decode_poi(jsonObj);

					// A coordinate string that is not a number throws NumberFormatException. The
					// catch at the end reports this as a data-format error.
					double lon = Double.valueOf(jsonObj.getString("longitude"));
					double lat = Double.valueOf(jsonObj.getString("latitude"));
					double myLon = 0;
					double myLat = 0;
					if (LocationUtil.getSingleton().getLocation() != null) {
						myLon = LocationUtil.getSingleton().getLocation()
								.getLongitude();
						myLat = LocationUtil.getSingleton().getLocation()
								.getLatitude();
					}

					// With no location fix, the distance is measured from (0, 0). The cast
					// truncates, so 1234.9 becomes 1234.
					int distance = (int) CommonFun.getDistance(lat, lon, myLat, myLon);
					jsonObj.put("distance", distance);
				}
				// The my-comment type shows the array as received and returns. The three ordered
				// arrays are left as they were.
				if (sortType == DYPFisheryListType.FisheryListType_MyComment) {
					adapter.setArray(array);
					return;
				}

				distanceArray = CommonFun.makeDistance(array);
				make3TypeList();
				lv.stopRefresh();
				isHeaderLoading = false;
				// Shows whichever of the three fresh arrays matches the current sort. Any other
				// type leaves the adapter's array alone.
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
				default:
					break;
				}

			} else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
				// delCache and delFisheryFav both use the fisheryId stored by unFav. refresh then
				// rereads the favourites that have just been changed.
				delCache();
				dissmissProgressDialog();
				LocalJsonDataMaker.delFisheryFav(fisheryId);
				ToastMaker.showToastLong(this, "取消收藏成功");
				refresh();
			} else {
				requestFail(requestKey, "数据格式错误");
			}
		} catch (JSONException e) {
			requestFail(requestKey, "数据格式错误");
		} catch (NumberFormatException e) {
			requestFail(requestKey, "数据格式错误");
		}
	}

	final int RESULT_CAMERA = 101;
	final int RESULT_ALBUM = 102;

	@Override
	public void delItem(JSONObject item) {
		unFav(item);

	}

	/**
	 * Posts uid, sid and the item's "fisheryid" with type "2". An item without that key sends an
	 * empty id. The progress dialog is shown after the request is queued.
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
	 * Removes ResponseCache entries matching the current uid and the stored fishery id, passing 5
	 * as the second argument.
	 */
	void delCache() {
		Map<String, String> keys = new HashMap<String, String>();
		keys.put("uid", UserInfo.getSingleton().getUserID());
		keys.put("fisheryid", "" + fisheryId);

		ResponseCache.getSingleton().delCache(keys, 5);
	}

	@Override
	protected View getCustomView() {
		return this.getLayoutInflater().inflate(R.layout.activity_near_fishery,
				null);
	}

	/**
	 * Sets left, right and middle, which initView then uses directly.
	 */
	@Override
	public View onCustomTitlebarCreate() {
		View title = this.getLayoutInflater().inflate(
				R.layout.title_bar_for_search, null);
		left = (TextView) title.findViewById(R.id.left);
		right = (TextView) title.findViewById(R.id.right);
		middle = (EditText) title.findViewById(R.id.middle);
		// Keeps the field from taking focus or opening the keyboard, so a tap only reaches the
		// click listener that opens search.
		middle.setFocusableInTouchMode(false);
		middle.setFocusable(false);
		return title;
	}

	@Override
	protected void initView() {

		left.setBackgroundResource(R.drawable.bk_back_click);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		middle.setText("输入钓点名");
		middle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				gotoSearch();
			}
		});

		right.setBackgroundResource(R.drawable.v2_right_map);
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				gotoFuJin();
			}
		});
		// The adapter starts with no array. The initial sort is distance, and the region is the
		// one DYPCitySelectionActivity has stored.
		adapter = new DYPNearFisheryAdapter(this, null, this);
		sortType = DYPFisheryListType.FisheryListType_Distance;
		regionCode = DYPCitySelectionActivity.getRegionCode(this);

		lv = (XListView) getViewById(R.id.xlistview);
		lv.setAdapter(adapter);
		lv.setPullRefreshEnable(true);
		lv.setXListViewListener(this);

		city = (TextView) getViewById(R.id.city);
		city.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				Intent intent = new Intent(DYPNearFisheryActivity.this,
						DYPCitySelectionActivity.class);
				startActivityForResult(intent, RESULT_FISHERY_CITY);
			}
		});
		other = (TextView) getViewById(R.id.other);
		other.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				Intent intent = new Intent(DYPNearFisheryActivity.this,
						DYPFisheryTypeSelectionActivity.class);
				startActivityForResult(intent, RESULT_FISHERY_TYPE);
			}
		});
		// The initial labels match the default region and the distance sort set above.
		city.setText(DYPCitySelectionActivity.getRegionName(this) + "  ▼");
		other.setText("距离  ▼");

		bar_left = (ImageView) getViewById(R.id.bar_left);
		bar_middle = (ImageView) getViewById(R.id.bar_middle);
		bar_right = (ImageView) getViewById(R.id.bar_right);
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
	}

	ImageView bar_left, bar_middle, bar_right;
	private TextView city, other;

	private void gotoSearch() {
		Intent intent = new Intent(this, DYPFisherySearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Does nothing until the first list load has set distanceArray. The map is centred on the
	 * array's first item. If the array is empty, getJSONObject(0) throws, the catch swallows it
	 * and no map opens.
	 */
	private void gotoFuJin() {

		if (distanceArray != null) {
			try {
				Intent intent = new Intent(DYPNearFisheryActivity.this,
						DYPCommonMapActivity.class);
				intent.putExtra(DYPCommonMapActivity.TYPE, 1);
				intent.putExtra(DYPCommonMapActivity.DATA,
						distanceArray.toString());
				intent.putExtra(DYPCommonMapActivity.TITLE, "附近的钓点");
				// 取第一个钓点作为地图的中心点
				JSONObject json = distanceArray.getJSONObject(0);
				intent.putExtra(DYPCommonMapActivity.CENTER_LAT,
						json.optDouble("latitude"));
				intent.putExtra(DYPCommonMapActivity.CENTER_LON,
						json.optDouble("longitude"));
				intent.putExtra(DYPCommonMapActivity.IS_SHOW_NAVI, false);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void doRightOnClick() {
		Intent intent = new Intent(DYPNearFisheryActivity.this,
				DYPWebViewActivity.class);
		intent.putExtra("url", DYP.URL_HOW_TO_TUIGUANG_FISHEY);
		startActivity(intent);
	}

	/**
	 * Because this activity is the listener for all three buttons, every choice lands in
	 * onClick(DialogInterface, int).
	 */
	private void doMiddleOnClick() {
		TextView textView = new TextView(this);
		textView.setText("添加钓点");
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(18);
		textView.setHeight(DensityUtil.getSingleton().dip2px(45));
		String tmp = "可选三张";
		new AlertDialog.Builder(this).setCustomTitle(textView)
				.setPositiveButton("拍照", this)
				.setNeutralButton("从相册选图(" + tmp + ")", this)
				.setNegativeButton("取消", this).show();
	}

	private void doLeftOnClick() {
		Intent intent = new Intent(DYPNearFisheryActivity.this,
				DYPWebViewActivity.class);
		intent.putExtra("url", DYP.URL_HOW_TO_UPLOAD_FISHEY);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result is ignored. For a city result, a missing "region_code" extra becomes
		// 110100, and the label updates before the refetch.
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == RESULT_FISHERY_CITY) {// 钓点地区
				try {
					String cityName = data.getStringExtra("name");
					long regionCode = data.getLongExtra("region_code", 110100);
					city.setText(cityName + "  ▼");
					setRegionCode(String.valueOf(regionCode));
				} catch (Exception e) {

				}

			} else if (requestCode == RESULT_FISHERY_TYPE) {// 钓点排序
				try {
					// The mapping is 1 for hot, 2 for distance and 3 for free. A missing extra
					// counts as 1 (hot), and any other number changes nothing.
					int type = data.getIntExtra("type", 1);
					if (type == 1) {
						other.setText("热门  ▼");
						setSortType(DYPFisheryListType.FisheryListType_Hot);
					} else if (type == 2) {
						other.setText("距离  ▼");
						setSortType(DYPFisheryListType.FisheryListType_Distance);
					} else if (type == 3) {
						other.setText("野钓  ▼");
						setSortType(DYPFisheryListType.FisheryListType_Free);
					}
				} catch (Exception e) {

				}
			} else if (requestCode == RESULT_CAMERA) {
				// Reads the photo the camera wrote to cameraPhotoPath, set in onClick. It decodes
				// a sample within 800 by 800, writes a compressed copy to a new file, deletes the
				// temporary one and adds GPS data. If decoding returns null, the method stops and
				// the temporary file stays.
				String filePath = LocalUserFile.FOLDER_NAME + "/image"
						+ System.currentTimeMillis() + ".jpg";
				Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(cameraPhotoPath,
						800, 800);
				if (bitmap == null) {
					return;
				}
				ImageCommonFun.compressBmpToFile(bitmap, filePath);

				if (bitmap != null) {
					bitmap.recycle();
					File ff = new File(cameraPhotoPath);
					ff.delete();
				}
				ImageCommonFun.addGPS4Image(filePath);

				ArrayList<String> fileList = new ArrayList<String>();
				fileList.add(filePath);
				Intent intent = new Intent(DYPNearFisheryActivity.this,
						DYPEditFisheryInfoNewActivity.class);
				intent.putStringArrayListExtra("files", fileList);
				intent.putExtra("TAG_IS_SOURCE_CAMERA", true);
				startActivity(intent);

			} else if (requestCode == RESULT_ALBUM) {
				ToastMaker.showToastLong(this, "相册");
				// Passes the chooser's paths straight through to the editor. Unlike the camera
				// branch, it sets no camera flag.
				ArrayList<String> list = data
						.getStringArrayListExtra("MULTIPLEFILENAMES");
				Intent intent = new Intent(DYPNearFisheryActivity.this,
						DYPEditFisheryInfoNewActivity.class);
				intent.putStringArrayListExtra("files", list);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void initData() {
		// The list is fetched once when the screen starts. After that, it is fetched again only on
		// a pull-to-refresh or a city change.
		request4FisheryList();
	}

	@Override
	public void onClick(DialogInterface dialog, int whitch) {
		if (whitch == DialogInterface.BUTTON_POSITIVE) {
			// The camera writes to a timestamped temporary path through a URI from
			// uriForOtherApps. The same path is kept in cameraPhotoPath for the RESULT_CAMERA
			// branch.
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			cameraPhotoPath = LocalUserFile.FOLDER_NAME + "/tmp"
					+ System.currentTimeMillis() + ".jpg";
			Uri imageUri = LocalUserFile.uriForOtherApps(this, new File(cameraPhotoPath));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, RESULT_CAMERA);
		} else if (whitch == DialogInterface.BUTTON_NEUTRAL) {
			dialog.dismiss();
			Intent intent = new Intent(DYPNearFisheryActivity.this,
					MultiImageChooserActivity.class);
			// Limits the album chooser to three images, matching the count in the dialog's button
			// label.
			intent.putExtra(MultiImageChooserActivity.MAX_IMAGES_KEY, 3);
			startActivityForResult(intent, RESULT_ALBUM);
		} else if (whitch == DialogInterface.BUTTON_NEGATIVE) {
			dialog.dismiss();
		}
	}
}
