/*
 * Lists fishing-gear shops for a chosen region in a pull-to-refresh list, with a city picker, a
 * hot/distance sort picker, a map view and a flow for adding a shop from photos. initData starts
 * request4ShopList; requestSuccess adds a distance to each shop and keeps a distance list and a
 * hot list, and the adapter shows whichever matches sortType, so a sort change needs no request
 * while a region change does. Unfavouriting runs through delItem and unFav, whose response clears
 * the cache and the local favourite and reloads favourites. onClick and onActivityResult share
 * cameraPhotoPath and the request codes to turn a photo or picked images into input for
 * DYPEditShopInfoActivity.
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
import com.velrano.adapters.DYPNearShopAdapter;
import com.velrano.callback.DYPDeleteFavItemCallback;
import com.velrano.controls.MultiImageChooserActivity;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.dialogs.DYPCitySelectionActivity;
import com.velrano.dialogs.DYPShopTypeSelectionActivity;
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

public class DYPNearShopActivity extends BaseActivityNew implements DYPDeleteFavItemCallback, XListView.IXListViewListener,
        RequestCallBackDelegate, DialogInterface.OnClickListener {

    /**
     * Created in initView with this activity as its delete callback; setEdit, setSortType, refresh
     * and the response handlers all use it, so they need initView to have run.
     */
    DYPNearShopAdapter adapter;

    /**
     * distanceArray is built from the last successful list response and hotArray is derived from
     * it; both stay null until the first success, which gotoFuJin checks.
     */
    private JSONArray distanceArray, hotArray;

    /**
     * Holds local favourites, loaded only by refresh.
     */
    private JSONArray fisheryArray;

    /**
     * True while a pull-to-refresh request is in flight; it is cleared on failure, on a ret of 9
     * and after the distance and hot lists are built.
     */
    private boolean isHeaderLoading = false;

    public boolean isEdit = false;

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * The adapter gets the flag and redraws at once so rows switch mode without new data.
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        adapter.setEdit(isEdit);
        adapter.notifyDataSetChanged();
    }

    /**
     * Switches the adapter to an already built array; choosing Hot, for example, shows the
     * hotArray made at the last response without a network call, and only these two branches
     * dismiss the progress dialog here.
     */
    public void setSortType(DYPFisheryListType type) {
        showProgressDialog();
        lv.smoothScrollToPosition(0);
        sortType = type;
        if (sortType == DYPFisheryListType.FisheryListType_Distance) {
            adapter.setArray(distanceArray);
            dissmissProgressDialog();
        }
        else if (sortType == DYPFisheryListType.FisheryListType_Hot) {
            adapter.setArray(hotArray);
            dissmissProgressDialog();
        }
    }

    /**
     * Unlike a sort change, a region change needs a new request; the progress dialog is dismissed
     * by requestSuccess or requestFail.
     */
    public void setRegionCode(String code) {
        showProgressDialog();
        lv.smoothScrollToPosition(0);
        regionCode = code;
        request4ShopList();
    }

    /**
     * Acts only in the favourites sort type: it reloads favourites from local storage and turns
     * off pull refresh and load more, since this list does not come from the server.
     */
    public void refresh() {
        if (sortType == DYPFisheryListType.FisheryLIstType_MyFav) {
            fisheryArray = LocalJsonDataMaker.getFisheryFavAll();
            adapter.setArray(fisheryArray);
            lv.setPullLoadEnable(false);
            lv.setPullRefreshEnable(false);
        }
    }

    @Override
    public void onRefresh() {

        // Extra pulls while a request is in flight are ignored, so one pull sends at most one
        // request.
        if (!isHeaderLoading) {
            isHeaderLoading = true;
            request4ShopList();
        }

    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Sends a GET with user id, session id, region code and cache_flag; the answer comes back to
     * requestSuccess or requestFail under REQUEST_GET_SHOP_LIST.
     */
    private void request4ShopList() {
        RequestHelper helper = new RequestHelper(this, RequestKey.REQUEST_GET_SHOP_LIST, this);
        helper.reqMethod = METHOD.GET;
        // 拼uid, sid, region_code
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());

        // A null or empty regionCode takes the fallback code.
        if (regionCode != null && !regionCode.equals("")) {
            params.put("region_code", regionCode);
        }
        else {
            params.put("region_code", "110100");// 默认北京
        }

        params.put("cache_flag", "2");
        helper.requestWithParam(params);
    }

    @Override
    public void requestFail(int requestKey, String error) {
        // Dismissed for every key, including the progress dialog shown by unFav.
        dissmissProgressDialog();
        if (requestKey == RequestKey.REQUEST_GET_SHOP_LIST) {
            isHeaderLoading = false;
            // A null or empty error shows a generic message instead.
            ToastMaker.showToastShort(this, "" + (error == null || error.equals("") ? "未知错误" : error));
            // Both the footer and the header indicators are stopped so the list leaves its loading
            // state.
            lv.stopLoadMore();
            lv.stopRefresh();
        }
        else {
            // Any other key, such as the unfavourite request, gets only the generic toast.
            ToastMaker.showToastShort(this, "未知错误");
        }
    }

    /**
     * Builds hotArray from distanceArray through makeSortHot, so it must run after distanceArray
     * is assigned.
     */
    void make3TypeList() {
        hotArray = CommonFun.makeSortHot(distanceArray);
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();
        // Starts at -1 so a missing or non-integer "ret" counts as malformed; any negative value
        // goes to requestFail with the format-error message.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
            return;
        }
        // A ret of 9 shows the server's msg and stops loading without changing any data.
        if (ret == 9) {
            ToastMaker.showToastLong(this, resultJson.optString("msg"));
            if (requestKey == RequestKey.REQUEST_GET_SHOP_LIST) {
                isHeaderLoading = false;
                lv.stopLoadMore();
                lv.stopRefresh();
            }
            return;
        }

        try {
            if (requestKey == RequestKey.REQUEST_GET_SHOP_LIST) {
                // The refresh time is stamped before parsing, so it updates even if parsing fails.
                lv.setRefreshTime(System.currentTimeMillis());
                JSONArray array = resultJson.getJSONArray("content");

                // Each shop object is changed in place: decode_poi runs on it first, then a
                // "distance" field is added.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj = (JSONObject) array.get(i);
                    CommonFun.decode_poi(jsonObj);

                    // Coordinates arrive as strings; an unparsable one throws
                    // NumberFormatException and a missing one JSONException, and both drop to
                    // requestFail below with the cached arrays unchanged.
                    double lon = Double.valueOf(jsonObj.getString("longitude"));
                    double lat = Double.valueOf(jsonObj.getString("latitude"));
                    // Without a location fix the distance is measured from latitude 0, longitude
                    // 0.
                    double myLon = 0, myLat = 0;
                    if (LocationUtil.getSingleton().getLocation() != null) {
                        myLon = LocationUtil.getSingleton().getLocation().getLongitude();
                        myLat = LocationUtil.getSingleton().getLocation().getLatitude();
                    }
                    // The distance is truncated to an int, so 1234.9 becomes 1234.
                    int distance = (int) CommonFun.getDistance(lat, lon, myLat, myLon);
                    jsonObj.put("distance", distance);
                }
                // In the comment sort type the raw array is shown and the method returns before
                // the cached arrays are rebuilt.
                if (sortType == DYPFisheryListType.FisheryListType_MyComment) {
                    adapter.setArray(array);
                    return;
                }

                // The order matters: hotArray is derived from the new distanceArray.
                distanceArray = CommonFun.makeDistance(array);
                make3TypeList();

                lv.stopRefresh();
                isHeaderLoading = false;

                // Any other sort type leaves the adapter as it is.
                switch (sortType) {
                    case FisheryListType_Distance:
                        adapter.setArray(distanceArray);
                        return;
                    case FisheryListType_Hot:
                        adapter.setArray(hotArray);
                        return;
                    default:
                        return;
                }
            }
            else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
                // 1，删除"我的收藏缓存"
                // 2，删除本地 收藏数据
                // 3，刷新列表
                delCache();
                dissmissProgressDialog();
                // shopid is the id stored by the latest unFav call.
                LocalJsonDataMaker.delFisheryFav(shopid);
                ToastMaker.showToastLong(this, "取消收藏成功");
                // Reloads the list only when the favourites sort type is active.
                refresh();
                return;
            }
        } catch (JSONException e) {
        } catch (NumberFormatException e) {
        }
        // Reached when parsing threw an exception, or when the request key is neither 40 nor 17.
        requestFail(requestKey, "数据格式错误");
    }

    /**
     * Set to Distance in initView; it decides which array the adapter shows after each response.
     */
    public DYPFisheryListType sortType;

    /**
     * city shows the region name and other shows the sort label, each followed by "  ▼".
     */
    private TextView city, other;// 城市和距离(其它)
    
    /**
     * Set from the saved selection in initView and by setRegionCode, then read by
     * request4ShopList.
     */
    public String regionCode;
    
  
    /**
     * Called by the adapter, which was given this activity as its DYPDeleteFavItemCallback.
     */
    @Override
    public void delItem(JSONObject item) {
        unFav(item);
    }

    void unFav(JSONObject item) {
        // POST
        // uid sid faveid type(2) ，表示取消收藏
        RequestHelper unFavHelper = new RequestHelper(this, RequestKey.REQUEST_CANCEL_FAVE, this);
        unFavHelper.reqMethod = METHOD.POST;

        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        // Kept in a field because the success handler needs the id to clear the cache and the
        // local favourite; optString yields an empty string when "shopid" is missing.
        shopid = item.optString("shopid");
        params.put("faveid", shopid + "");
        params.put("type", "2");
        unFavHelper.requestWithParam(params);
        // Shown after the request is sent and dismissed in requestSuccess or requestFail.
        showProgressDialog("取消收藏...");
    }

    /**
     * Written by unFav and read by delCache and requestSuccess, so it holds the id from the most
     * recent unFav call.
     */
    String shopid;

    /**
     * Removes the cached response that matches this user and shop through ResponseCache, so a
     * later favourites load does not reuse it.
     */
    void delCache() {

        // 删除"我的收藏"的缓存
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("uid", UserInfo.getSingleton().getUserID());
        keys.put("shopid", shopid + "");
        ResponseCache.getSingleton().delCache(keys, 41);
    }

    
    @Override
    protected View getCustomView() {
        return getLayoutInflater().inflate(R.layout.activity_near_fishery, null);
    }

    private TextView left, right;

    private EditText middle;

    /**
     * Sets left, right and middle, which initView uses, so this must run before initView.
     */
    @Override
    public View onCustomTitlebarCreate() {

        View title = getLayoutInflater().inflate(R.layout.title_bar_for_search, null);
        left = (TextView) title.findViewById(R.id.left);
        right = (TextView) title.findViewById(R.id.right);
        middle = (EditText) title.findViewById(R.id.middle);
        // 让搜索框变成不能编辑的
        middle.setFocusable(false);
        // With both focus modes off, a tap fires the click listener that opens search instead of
        // raising the keyboard.
        middle.setFocusableInTouchMode(false);

        return title;
    }

    
    XListView lv;

    @Override
    protected void initView() {

        left.setBackgroundResource(R.drawable.bk_back_click);
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        middle.setText("输入渔具店名");
        middle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoSearch();
            }
        });

        right.setBackgroundResource(R.drawable.v2_right_map);

        right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                gotoFuJin();
            }
        });

        // The adapter starts with a null array and is filled by the first successful response.
        adapter = new DYPNearShopAdapter(this, null, this);
        sortType = DYPFisheryListType.FisheryListType_Distance;// 默认
        // Taken from the saved selection so the first request in initData uses it.
        regionCode = DYPCitySelectionActivity.getRegionCode(this);
        lv = (XListView) getViewById(R.id.xlistview);
        lv.setAdapter(adapter);
        lv.setPullRefreshEnable(true);
        // XListView calls onRefresh on this activity when the user pulls down.
        lv.setXListViewListener(this);

        city = (TextView) getViewById(R.id.city);
        city.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DYPNearShopActivity.this, DYPCitySelectionActivity.class);
                startActivityForResult(intent, RESULT_FISHERY_CITY);
            }
        });
        other = (TextView) getViewById(R.id.other);
        other.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DYPNearShopActivity.this, DYPShopTypeSelectionActivity.class);
                startActivityForResult(intent, RESULT_FISHERY_TYPE);
            }
        });
        
        // The label uses the saved region name, matching regionCode.
        city.setText(DYPCitySelectionActivity.getRegionName(this) + "  ▼");
        // The label starts at distance, matching the default sortType.
        other.setText("距离  ▼");
        
        bar_left = (ImageView) getViewById(R.id.bar_left);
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
        
        
        
        
        
    }

    ImageView bar_left,bar_middle,bar_right;
    
    private void gotoSearch() {
        Intent intent = new Intent(this, DYPShopSearchActivity.class);
        startActivity(intent);
    }

    private void gotoFuJin() {
        // No map can open before the first successful list response.
        if (distanceArray == null) {
            return;
        }
        // 以距离最近的店为地图中心点
        try {
            Intent intent = new Intent(this, DYPCommonMapActivity.class);
            intent.putExtra(DYPCommonMapActivity.TYPE, 3);
            intent.putExtra(DYPCommonMapActivity.DATA, distanceArray.toString());
            intent.putExtra(DYPCommonMapActivity.TITLE, "附近的渔具店");
            intent.putExtra(DYPCommonMapActivity.IS_SHOW_NAVI, false);
            // An empty distanceArray makes this throw a JSONException, which the catch below
            // takes, so no map opens.
            JSONObject json = distanceArray.getJSONObject(0);
            // optDouble gives NaN when the field is missing.
            intent.putExtra(DYPCommonMapActivity.CENTER_LAT, json.optDouble("latitude"));
            intent.putExtra(DYPCommonMapActivity.CENTER_LON, json.optDouble("longitude"));
            startActivity(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

    }

    private void doRightOnClick() {
        Intent intent = new Intent(this,DYPWebViewActivity.class);
        intent.putExtra("url", DYP.URL_SHOP_RIGHT);
        startActivity(intent);
    
    }

    private void doMiddleOnClick() {

        TextView textView = new TextView(this);
        textView.setText("添加渔具店");
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);
        textView.setHeight(DensityUtil.getSingleton().dip2px(45));
        String tmp = "可选三张";
        new AlertDialog.Builder(this).setCustomTitle(textView).setPositiveButton("拍照", this)
                .setNeutralButton("从相册选图(" + tmp + ")", this).setNegativeButton("取消", this).show();
    
    }

    private void doLeftOnClick() {
        Intent intent = new Intent(this,DYPWebViewActivity.class);
        intent.putExtra("url", DYP.URL_SHOP_LEFT);
        startActivity(intent);
    
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 is Activity.RESULT_CANCELED, so a cancelled picker or camera changes nothing.
        if (resultCode == 0) {
            return;
        }

        if (requestCode == RESULT_FISHERY_CITY) {// 渔具店界面选择了location
            try {
                // Any exception here, such as a null data intent, is swallowed and leaves the
                // label and region unchanged.
                String cityName = data.getStringExtra("name");
                // The region comes back as a long, defaulting to 110100 when absent; it is turned
                // into a string and setRegionCode sends a new request.
                long regionCode = data.getLongExtra("region_code", 110100L);
                city.setText(cityName +  "  ▼");
                setRegionCode(  String.valueOf(regionCode));
            } catch (Exception e) {
            }
        }
        else if (requestCode == RESULT_FISHERY_TYPE) {// 渔具店界面选择了 type
            try {
                // 1 selects hot and 2 selects distance; a missing extra defaults to 1, and any
                // other value is ignored.
                int type = data.getIntExtra("type", 1);

                if (type == 1) {
                    other.setText("热门  ▼");
                    setSortType(DYPFisheryListType.FisheryListType_Hot);
                }
                else if (type == 2) {
                    other.setText("距离  ▼");
                    setSortType(DYPFisheryListType.FisheryListType_Distance);
                }

            } catch (Exception e) {
            }
        }
        else if (requestCode == RESULT_CAMERA) {
            String filePath = LocalUserFile.FOLDER_NAME + "/image" + System.currentTimeMillis() + ".jpg";

            // When decoding gives no bitmap, nothing opens and the temporary capture stays on
            // disk.
            Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(cameraPhotoPath, 800, 800);
            if (bitmap == null) {
                return;
            }
            ImageCommonFun.compressBmpToFile(bitmap, filePath);
            if (bitmap != null) {
                bitmap.recycle();
                File ff = new File(cameraPhotoPath);
                ff.delete();
            }
            // The GPS tag goes on the final compressed copy.
            ImageCommonFun.addGPS4Image(filePath);

            ArrayList<String> fileList = new ArrayList<String>();
            fileList.add(filePath);
            // The editor gets a one-element list and the camera flag.
            Intent intent = new Intent(this, DYPEditShopInfoActivity.class);
            intent.putStringArrayListExtra("files", fileList);
            intent.putExtra("TAG_IS_SOURCE_CAMERA", true);
            startActivity(intent);
        }
        else if (requestCode == RESULT_ALBUM) {
            ToastMaker.showToastLong(this, "相册");
            // The picker's chosen paths are forwarded unchanged, without a camera flag.
            ArrayList<String> list = data.getStringArrayListExtra("MULTIPLEFILENAMES");
            Intent intent = new Intent(this, DYPEditShopInfoActivity.class);
            intent.putStringArrayListExtra("files", list);
            startActivity(intent);
        }

    }

    @Override
    protected void initData() {
        // The first load uses the saved region and the default distance sort.
        request4ShopList();
    }

    /**
     * Request codes 103 and 104 differ from 101 and 102, so onActivityResult can tell all four
     * sources apart.
     */
    public static final int RESULT_FISHERY_CITY = 103;
    
    public static final int RESULT_FISHERY_TYPE = 104;
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1, -3 and -2 are DialogInterface.BUTTON_POSITIVE, BUTTON_NEUTRAL and BUTTON_NEGATIVE.
        if (which == -1) { // 拍照
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Stored before the camera starts, because onActivityResult reads this path once the
            // camera returns.
            cameraPhotoPath = LocalUserFile.FOLDER_NAME + "/tmp" + System.currentTimeMillis() + ".jpg";
            Uri imageUri = LocalUserFile.uriForOtherApps(this, new File(cameraPhotoPath));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, RESULT_CAMERA);
        }
        else if (which == -3) { // 从相册选图
            dialog.dismiss();
            Intent intent = new Intent(this, MultiImageChooserActivity.class);
            // The picker is capped at three images, matching the dialog's hint.
            intent.putExtra(MultiImageChooserActivity.MAX_IMAGES_KEY, 3);
            startActivityForResult(intent, RESULT_ALBUM);
        }
        else if (which == -2) {// 取消
            dialog.dismiss();
        }

    }

    private final int RESULT_CAMERA = 101;
    private final int RESULT_ALBUM = 102;
}
