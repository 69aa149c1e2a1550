/*
 * Shows one fishing-tackle shop's details fetched from the server and lets the user favourite,
 * share, call, map, report or edit it. initData reads the shop id from the launching intent and
 * sends the detail request. requestSuccess stores the whole response in jsonObj, which every later
 * action reads. updateDatas fills the views and attaches most click listeners only after that
 * response arrives. Favourite changes go through fav or unFav, whose responses update jsonObj's
 * "faved" field, the local favourite store and, via setFav, the title-bar icon.
 */
package com.velrano.pages;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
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

public class DYPShopInfoNewActivity extends BaseActivityNew implements RequestCallBackDelegate {

    /**
     * Holds the full shop-detail response and stays null until the detail request succeeds; doFav,
     * doShare and the comments click do nothing while it is null.
     */
    private JSONObject jsonObj;
    /**
     * Photo count and first-photo URL are filled in updateDatas and passed to ShareHelper; before
     * photos are parsed they are 0 and null.
     */
    int shareImgCount;
    String shareImgUrl;
    /**
     * JSON text for an owner placeholder entry, built in updateDatas and handed to the comments
     * screen.
     */
    String baseArray;
    WebView desc_detail;

    @Override
    protected View getCustomView() {
        return getLayoutInflater().inflate(R.layout.activity_shop_new, null);
    }

    public static final String TAG_SHOP_ID = "TAG_SHOP_ID";
    public static final String TAG_DISTANCE = "TAG_DISTANCE";
    /**
     * Read from TAG_SHOP_ID and replaced by "0" when absent; it is concatenated into every request
     * and image URL built here.
     */
    String shopId;
    private String dist;

    private ImageView pics;
    private TextView pic_num;
    private TextView name;
    private TextView distance;
    private TextView addr;
    private TextView tel;
    private TextView desc;
    private TextView all_act;
    private TextView related_users;
    private TextView comments;
    private TextView modify;
    private TextView report;

    private void findViews() {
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
        comments = (TextView) findViewById(R.id.comments);

        comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the detail response arrives are ignored, because the title and
                // owner_uid come from jsonObj.
                if (jsonObj != null) {
                    Intent intent = new Intent(DYPShopInfoNewActivity.this, DYPCommentsActivity.class);
                    intent.putExtra("type", 3);
                    intent.putExtra(DYPCommentsActivity.param_theId, shopId);
                    intent.putExtra(DYPCommentsActivity.param_title, jsonObj.optString("title"));
                    intent.putExtra(DYPCommentsActivity.param_baseArray, baseArray);
                    intent.putExtra(DYPCommentsActivity.param_owner_uid, jsonObj.optString("owner_uid"));

                    startActivity(intent);
                }
            }
        });
        modify = (TextView) findViewById(R.id.modify);
        report = (TextView) findViewById(R.id.report);

    }

    @Override
    protected void initView() {
        findViews();

        tb.middle.setText("渔具店详情");
        tb.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tb.left.setBackgroundResource(R.drawable.bk_back_click);
        // right0 is the share button and right is the favourite toggle; the toggle starts with the
        // unfilled icon until setFav runs after loading.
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
        tb.right.setBackgroundResource(R.drawable.tb_un_fav);
        tb.right.setVisibility(View.VISIBLE);

    }

    private void doFav() {
        if (jsonObj == null) {
            return;
        }
        // The shop counts as favourited if either the local store lists it or the server record
        // has a non-zero "faved". setFav uses the same test, so the action chosen here matches the
        // icon shown.
        if (LocalJsonDataMaker.isFavedShop(shopId) || (jsonObj.optInt("faved") != 0)) {
            unFav();
        } else {
            fav();
        }
    }


    @Override
    protected void initData() {
        Intent intent = getIntent();
        shopId = intent.getStringExtra(TAG_SHOP_ID);
        dist = intent.getStringExtra(TAG_DISTANCE);

        // The fallback keeps shopId non-null, so the parameters and URLs below never contain the
        // text "null".
        if (shopId == null)
            shopId = "0";

        request4GetFisheryInfo();
    }

    private void request4GetFisheryInfo() {
        // The request key routes the response to the REQUEST_GET_SHOP_DETAIL branches of
        // requestSuccess and requestFail.
        RequestHelper fisheryInfoHelper = new RequestHelper(this, RequestKey.REQUEST_GET_SHOP_DETAIL, this);
        fisheryInfoHelper.reqMethod = METHOD.GET;

        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("shopid", shopId + "");

        fisheryInfoHelper.requestWithParam(params);
    }

    /**
     * Called after each successful favourite change; it asks ResponseCache to drop the entry
     * matching this uid and shopid.
     */
    private void delCache() {
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("uid", UserInfo.getSingleton().getUserID());
        keys.put("shopid", shopId + "");

        ResponseCache.getSingleton().delCache(keys, 41);
    }

    @Override
    public void requestFail(int requestKey, String error) {
        // A failed detail load closes the screen, since nothing can be shown without jsonObj;
        // favourite failures only dismiss the progress dialog and show a toast.
        if (requestKey == RequestKey.REQUEST_GET_SHOP_DETAIL) {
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
        // ret starts at -1, so a response without an integer "ret" field counts as malformed just
        // like a negative ret. It is routed to requestFail, which for the detail request also
        // closes the activity.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
        } else if (requestKey == RequestKey.REQUEST_GET_SHOP_DETAIL) {
            this.hideEmptyView();
            this.hideLoadingView();

            this.jsonObj = resultJson;
            // decode_poi is applied to the stored response before updateDatas reads any field from
            // it.
            CommonFun.decode_poi(jsonObj);
            updateDatas();
            jsonObj.optString("owner_uid");
        } else if (requestKey == RequestKey.REQUEST_ADD_FAVE) {
            dissmissProgressDialog();

            try {
                delCache();
                // The server-issued faveid replaces "faved", so the icon turns filled when it is
                // non-zero. If the response lacks faveid, the exception is caught and the shop is
                // still added to the local store below.
                jsonObj.put("faved", resultJson.getInt("faveid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LocalJsonDataMaker.addShopFav(jsonObj);
            setFav();
            ToastMaker.showToastLong(this, "收藏成功");
        } else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
            delCache();
            dissmissProgressDialog();
            try {
                // Both resetting "faved" to 0 and removing the shop from the local store are
                // needed, because setFav treats either one as favourited.
                jsonObj.put("faved", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LocalJsonDataMaker.delShopFav(shopId);

            setFav();
            ToastMaker.showToastLong(this, "取消收藏成功");
        } else {
            requestFail(requestKey, "数据格式错误");
        }
    }

    private void setFav() {
        if (LocalJsonDataMaker.isFavedShop(shopId) || (jsonObj.optInt("faved") != 0)) {
            tb.right.setBackgroundResource(R.drawable.tb_fav);
        } else {
            tb.right.setBackgroundResource(R.drawable.tb_un_fav);
        }
    }

    private void updateDatas() {
        try {
            this.name.setText(jsonObj.optString("title"));
            // getDouble throws when latitude or longitude is missing, which skips everything below
            // in this method, including the later listeners and setFav.
            this.distance.setText(CommonFun.getDistanceFromHere(jsonObj.getDouble("latitude"), jsonObj.getDouble("longitude")) + "");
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
                    // The number is read back from the view at click time, so it is whatever
                    // "contect" held when the data was shown.
                    DYPShopInfoNewActivity.this.doCall(tel.getText().toString());
                }
            });
            all_act.setText("所有活动(" + jsonObj.optInt("activity_count") + ")");
            all_act.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gotoAllAct();
                }
            });
            // Unlike the optInt counts, getJSONArray throws when "active_users" is absent, which
            // leaves the remaining views unset.
            related_users.setText("相关用户(" + jsonObj.getJSONArray("active_users").length() + ")");
            related_users.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gotoActiveUsers();
                }
            });
            comments.setText("咨询评价(" + jsonObj.optInt("comment_count") + ")");
            desc.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gotoDetail();
                }
            });

            // 滑动描述时不让外层拦截触摸事件，抬起后恢复
            desc_detail.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // Returning false leaves each event to the WebView's own handling, so it still
                    // scrolls.
                    return false;
                }
            });
            desc_detail.getSettings().setDefaultTextEncodingName("UTF-8");
            // loadData treats its text as URL-encoded, so literal "%" and "#" would be misread.
            // "%" is escaped first so that the "%23" produced for "#" is not escaped again; "50%
            // off #1" becomes "50%25 off %231".
            desc_detail.loadData(jsonObj.getString("description").replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", "UTF-8");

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
            // Photo URLs follow base + shopId + "/" + n + "m1.jpg" with n counting from 1; shop
            // "12" with three photos yields 12/1m1.jpg, 12/2m1.jpg and 12/3m1.jpg. With empty
            // photo_info the list stays empty and pic_num keeps its layout text.
            final ArrayList<String> urlList = new ArrayList<String>();
            String jsonStr = jsonObj.optString("photo_info");
            if (jsonStr != null && jsonStr.trim().length() > 0) {
                // photo_info holds JSON inside a string, so it is parsed a second time to reach
                // its "photos" array.
                JSONObject json = new JSONObject(jsonStr);
                JSONArray jsonPhotoInfos = json.getJSONArray("photos");
                pic_num.setText(jsonPhotoInfos.length() + "张");
                for (int i = 1; i < jsonPhotoInfos.length() + 1; i++) {
                    String url = UserInfo.getSingleton().getShopUrlBase() + shopId + "/" + i + "m1" + ".jpg";
                    if (i == 1) {
                        shareImgUrl = url;
                        shareImgCount = jsonPhotoInfos.length();
                    }
                    urlList.add(url);
                }
            }
            // The cover always requests photo 1, even when photo_info lists no photos.
            String url = UserInfo.getSingleton().getShopUrlBase() + shopId + "/1m1.jpg";
            ImageLocalCache.getSingleton().loadImageBig(url, pics);

            pics.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gotoPics(null, urlList);
                }
            });

            String ownerUid = jsonObj.optString("owner_uid");
            String content = "content";
            if (ownerUid != null && ownerUid.equals("0")) {//表示未认领
                // create_time is in seconds (milliseconds / 1000), and content and commentid are
                // fixed literals. Only the nick differs: the unclaimed text for owner uid "0", the
                // shop-owner text otherwise.
                baseArray = "{\"create_time\":\"" + System.currentTimeMillis() / 1000 + "\",\"content\":\""
                        + content + "\",\"uid\":\"" + ownerUid
                        + "\",\"commentid\":\"" + "commentid"
                        + "\",\"nick\":\"" + "未认领" + "\"}";
            } else {
                baseArray = "{\"create_time\":\"" + System.currentTimeMillis() / 1000 + "\",\"content\":\""
                        + content + "\",\"uid\":\"" + ownerUid
                        + "\",\"commentid\":\"" + "commentid"
                        + "\",\"nick\":\"" + "店主" + "\"}";
            }

            // Runs last so the icon reflects the freshly loaded "faved" value; it is skipped if
            // any earlier getter threw.
            setFav();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void doCall(String tel) {
        if (TextUtils.isEmpty(tel)) {
            showCustomToast("暂无联系方式");
            return;
        }

        // Several numbers separated by ";" are offered in an action sheet, where the tapped
        // button's index picks the matching entry of tels; a single number goes straight to the
        // dialer.
        if (tel.contains(";")) {

            final String[] tels = tel.split(";");


            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles(tels)
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            real_call(tels[index]);
                        }
                    }).show();
        } else {
            real_call(tel);
        }
    }

    private void real_call(String tel) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        startActivity(i);
    }

    private void gotoAllAct() {
        Intent intent = new Intent(this, DYPNearbyAct.class);
        intent.putExtra(DYPNearbyAct.OWNER_ID, shopId);
        // The activity type id is taken from the cached configuration held by UserInfo.
        intent.putExtra(DYPNearbyAct.TYPE, UserInfo.getSingleton().getConfigbean()
                .getActivity_type_info().getShop().getTypeid());
        startActivity(intent);
    }

    private void gotoActiveUsers() {
        Intent intent = new Intent(this, DYPActiveUsersActivity.class);
        // If active_users or owner_uid is missing, the extras already set are kept and the screen
        // still opens.
        try {
            intent.putExtra("users", jsonObj.getJSONArray("active_users").toString());
            intent.putExtra("owner_uid", jsonObj.getString("owner_uid"));
            intent.putExtra("type", 3);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(intent);
    }

    private void doModify() {
        Intent intent = new Intent(this, DYPEditShopInfoActivity.class);
        intent.putExtra("shopinfo", jsonObj.toString());
        intent.putExtra("is_edit_diao_dian", true);
        startActivity(intent);
    }

    private void doReport() {
        Intent intent = new Intent(this, DypReportActivityNew.class);
        intent.putExtra("id", String.valueOf(shopId));
        intent.putExtra("type", "3");
        startActivity(intent);
    }

    private void gotoDetail() {
        Intent intent = new Intent(this, DYPFisheryInfoActivity.class);
        intent.putExtra("TAG_FISHERY_INFO", jsonObj.toString());
        intent.putExtra("TAG_FISHERY_INFO_TYPE", 8);
        startActivity(intent);
    }

    private void gotoFishery() {
        Intent intent = new Intent(this, DYPTheyComeActivity.class);

        intent.putExtra("TAG_FISHERY_INFO", jsonObj.toString());
        startActivity(intent);
    }

    private void gotoMap() {
        Intent intent = new Intent(DYPShopInfoNewActivity.this, DYPMapPositionActivity.class);
        try {
            LatLng ll = new LatLng(jsonObj.getDouble("latitude"), jsonObj.getDouble("longitude"));
            // Stored coordinates are converted to the Baidu map's system according to the
            // configured shop_geo_type, either wgs84 or gcj02. Any other value is used unchanged.
            // If latitude or longitude is missing, the map screen still opens without coordinates.
            if ("wgs84".equals(UserInfo.getSingleton().getConfigbean().getShop_geo_type())) {
                ll = CoordinateHelper.wgs84ToBaidu(ll);
            } else if ("gcj02".equals(UserInfo.getSingleton().getConfigbean().getShop_geo_type())) {
                ll = CoordinateHelper.gcj02_To_Bd09(ll);
            }
            intent.putExtra("lat1", ll.latitude);
            intent.putExtra("lon1", ll.longitude);
            intent.putExtra("from", "fishy");
            intent.putExtra("fisheryid", shopId);
        } catch (JSONException e) {
        }
        startActivity(intent);
    }

    private void doShare() {
        if (jsonObj == null) {
            return;
        }
        try {
            // The title appears both in the recommendation text and as the share title.
            // shareImgCount and shareImgUrl stay 0 and null unless updateDatas parsed photos, and
            // a missing title cancels the share without notice.
            ShareHelper.share(this, 7, "Hi,给您推荐一个非常棒的渔具店:" + jsonObj.getString("title"), jsonObj.getString("title"), shopId,
                    shareImgCount, shareImgUrl);
        } catch (JSONException e) {
        }
    }

    private void gotoPics(String url, ArrayList<String> imgs) {
        Intent intent = new Intent(this, DYPSingleImageActivity.class);
        intent.putExtra("url", url);
        // The viewer always opens at index 0; the cover click passes null as url together with the
        // full imgs list.
        intent.putExtra("index", 0);
        intent.putStringArrayListExtra("imgs", imgs);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    void fav() {
        // Sends the shop id as "data" with type "2" and shows a progress message, which both the
        // success and the failure branches for REQUEST_ADD_FAVE dismiss.
        showJH("添加收藏……");
        RequestHelper
                favHelper = new RequestHelper(DYPShopInfoNewActivity.this, RequestKey.REQUEST_ADD_FAVE, this);
        favHelper.reqMethod = METHOD.POST;
        DYPRequstParams params = new DYPRequstParams();

        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("data", "" + shopId);
        params.put("type", "2");
        try {
            params.put("title", jsonObj.getString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        favHelper.requestWithParam(params);
    }

    void unFav() {
        showJH("取消收藏……");
        RequestHelper unFavHelper = new RequestHelper(DYPShopInfoNewActivity.this, RequestKey.REQUEST_CANCEL_FAVE, this);
        unFavHelper.reqMethod = METHOD.POST;
        DYPRequstParams params = new DYPRequstParams();

        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        // The favourite is identified by the shop id under the "faveid" key, with the same type
        // "2" used when adding.
        params.put("faveid", "" + shopId);
        params.put("type", "2");
        unFavHelper.requestWithParam(params);
    }
}
