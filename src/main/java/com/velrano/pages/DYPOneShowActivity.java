/*
 * Displays one shared photo post ("show") fetched by id, and lets the user favourite it, praise
 * it, share it, report it, open its place or map position, and navigate there. initView reads the
 * id and binds the views, and initData sends the details request. requestSuccess stores the
 * response in jsonObj, and updateDatas renders it. Every click handler reads from jsonObj
 * afterwards, so they depend on that first response having arrived. Favourite, unfavourite and
 * praise requests come back through the same requestSuccess/requestFail pair and are told apart by
 * their RequestKey.
 */
package com.velrano.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.navisdk.BaiduNaviManager;
import com.velrano.R;
import com.velrano.fragments.DYPBbsFragment;
import com.velrano.fragments.DYPImagePagerFragment;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.map.DYPMapGuideActivity;
import com.velrano.map.DYPMapPositionActivity;
import com.velrano.util.CommonFun;
import com.velrano.util.CoordinateHelper;
import com.velrano.util.LocationUtil;
import com.velrano.util.ShareHelper;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.velrano.util.net.ResponseCache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for every RequestHelper it creates and as the click listener for the
 * place rows and the five action buttons, so both callbacks dispatch on a request key or a view
 * id.
 */
public class DYPOneShowActivity extends BaseActivityNew implements RequestCallBackDelegate, View.OnClickListener {

    private RelativeLayout rl_fishery_name, rl_position;

    private TextView tv_place_name, tv_color;

    private ImageButton ib_fav, ib_share, ib_report, ib_foot, ib_zan;

    private DYPBbsFragment bbsFragment;

    private DYPImagePagerFragment imagePagerFragment;

    /**
     * Holds the whole details response, set in requestSuccess. Its "faved" value is then
     * overwritten locally after favourite changes, so the next fav click picks the opposite
     * request.
     */
    JSONObject jsonObj;

    /**
     * The URL of the first photo and the total photo count, filled by updateDatas and passed to
     * ShareHelper. They remain null and 0 when the photos array is empty.
     */
    String shareImgUrl;
    int shareImgCount;
    /**
     * Sent as showid or data in every request, used in photo URLs and in the cache key, and passed
     * to the comment list.
     */
    String showId;

    @Override
    protected View getCustomView() {

        return getLayoutInflater().inflate(R.layout.activity_one_show, null);
    }

    @Override
    protected void initView() {

        // A missing extra falls back to "0", and that value is still sent to the server.
        showId = getIntent().getStringExtra("show_id");
        if (showId == null)
            showId = "0";

        findViews();
        addListeners();

        // The dialog stays up until updateDatas or requestFail dismisses it after the details
        // request.
        showProgressDialog();
        tb.left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DYPOneShowActivity.this.finish();

            }
        });
        tb.left.setBackgroundResource(R.drawable.bk_back_click);
        tb.right.setBackgroundResource(R.drawable.bt_nav_icon_click);
        // The right toolbar button starts navigation, which gotoBaiduNavi may refuse when the
        // position is hidden or no location is known.
        tb.right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoBaiduNavi();
            }

        });

    }

    @Override
    protected void initData() {

        // Only the details request is sent here, and the rest of the screen is filled when it
        // answers.
        request4GetShowInfo();

    }

    void findViews() {
        imagePagerFragment = (DYPImagePagerFragment) this.getSupportFragmentManager().findFragmentById(
                R.id.aos_image_pager);
        bbsFragment = (DYPBbsFragment) this.getSupportFragmentManager().findFragmentById(R.id.aos_bbs);
        rl_fishery_name = (RelativeLayout) findViewById(R.id.aos_place_rl);
        tv_place_name = (TextView) findViewById(R.id.aos_place_tv);
        rl_position = (RelativeLayout) findViewById(R.id.aos_position_rl);
        ib_fav = (ImageButton) findViewById(R.id.aos_fav_ib);
        ib_share = (ImageButton) findViewById(R.id.aos_share_ib);
        ib_report = (ImageButton) findViewById(R.id.aos_report_ib);
        ib_foot = (ImageButton) findViewById(R.id.aos_foot_ib);
        ib_zan = (ImageButton) findViewById(R.id.aos_zan_ib);
        tv_color = (TextView) findViewById(R.id.aos_color_tv);
    }

    void addListeners() {

        rl_fishery_name.setOnClickListener(this);
        rl_position.setOnClickListener(this);
        tv_place_name.setOnClickListener(this);
        ib_fav.setOnClickListener(this);
        ib_share.setOnClickListener(this);
        ib_report.setOnClickListener(this);
        ib_foot.setOnClickListener(this);
        ib_zan.setOnClickListener(this);
    }

    /**
     * The answer arrives in requestSuccess or requestFail under REQUEST_GET_SHOW_DETAILS, and the
     * session fields come from the UserInfo singleton.
     */
    void request4GetShowInfo() {
        RequestHelper showInfoHelper = new RequestHelper(this, RequestKey.REQUEST_GET_SHOW_DETAILS, this);
        showInfoHelper.reqMethod = METHOD.GET;

        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("showid", "" + showId);

        showInfoHelper.requestWithParam(params);

    }

    /**
     * Drops cached responses keyed by this user and show id. It runs after each favourite change
     * so that a stored response carrying the old favourite state is not served again.
     */
    void delCache() {
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("uid", UserInfo.getSingleton().getUserID());
        keys.put("showid", "" + showId);
        ResponseCache.getSingleton().delCache(keys, 3);
    }

    void updateDatas() {
        try {
            dissmissProgressDialog();

            // jsonObj is passed through CommonFun.decode_poi before any field is read, and the
            // logged text reflects that result.
            CommonFun.decode_poi(jsonObj);
            Log.i("dz", jsonObj.toString());

            // The poster's nick becomes the toolbar title, and tapping it offers to send that
            // poster a note through sendmsg.
            String nick = jsonObj.getString("nick");
            tb.middle.setText(nick);
            tb.middle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    sendmsg();
                }

            });

            String fisheryTitle = jsonObj.getString("fishery_title");
            // An empty fishery title shows a prompt instead. Tapping the place text then opens the
            // submit page (see onClick) rather than the fishery page.
            if (fisheryTitle.equals("")) {
                tv_place_name.setText(R.string.unknow_place_click_to_submit);

            } else {
                tv_place_name.setText(fisheryTitle);
            }

            // The show's own text is passed to the comment list as its first entry
            JSONObject top = new JSONObject();
            // create_time and uid are read as longs and stored as strings. commentid "0" marks
            // this entry as the post itself rather than a reply.
            top.put("create_time", "" + jsonObj.getLong("create_time"));
            top.put("content", jsonObj.getString("title"));
            top.put("uid", "" + jsonObj.getLong("uid"));
            top.put("commentid", "0");
            top.put("nick", jsonObj.getString("nick"));
            // The comment list gets type 1, the show id and a one-element array holding the post
            // text.
            bbsFragment.setDataAndType(1, showId, new JSONArray().put(top), null);

            List<String> urlList = new LinkedList<String>();
            // photo_info is itself a JSON string, so it is parsed a second time to reach its
            // "photos" array.
            String jsonStr = jsonObj.getString("photo_info");
            JSONObject jsonPhotoInfo = new JSONObject(jsonStr);
            final JSONArray jsonPhotoInfos = jsonPhotoInfo.getJSONArray("photos");

            for (int i = 0; i < jsonPhotoInfos.length(); ++i) {
                JSONObject jsonPhoto = jsonPhotoInfos.getJSONObject(i);

                // Each URL is the show base URL, then the show id, a slash, the photo id and
                // ".jpg". For example, show "12" with photoid 34 gives base + "12/34.jpg".
                String url = UserInfo.getSingleton().getShowUrlBase() + showId + "/"
                        + jsonPhoto.getLong("photoid") + ".jpg";
                // Only the first photo becomes the share image, while the count covers all photos.
                if (i == 0) {
                    shareImgUrl = url;
                    shareImgCount = jsonPhotoInfos.length();
                }
                urlList.add(url);
            }

            imagePagerFragment.setImageUrls(this, urlList, false, true);

            // When hide_local is 1, both place rows become INVISIBLE, which keeps their layout
            // space. isHidePosition is also set so that navigation shows a dialog instead.
            if (jsonObj.getInt("hide_local") == 1) {
                isHidePosition = true;
                rl_position.setVisibility(View.INVISIBLE);
                rl_fishery_name.setVisibility(View.INVISIBLE);
            }

            // optInt yields 0 for a missing key, so a response without "faved" shows the
            // not-favourited icon.
            if (jsonObj.optInt("faved") == 0) {
                ib_fav.setImageResource(R.drawable.bt_fave_icon_gray);
            } else {
                ib_fav.setImageResource(R.drawable.bt_fav_icon);
            }

            // Tags also arrive as a JSON string holding an array.
            String tagStr = jsonObj.getString("tags");
            JSONArray tags = new JSONArray(tagStr);

            List<String> tagList = new LinkedList<String>();

            String tag = "";
            for (int i = 0; i < tags.length(); ++i) {
                // A tag that is empty or made only of spaces is left out of both the text and the
                // colour list.
                if (tags.getString(i).isEmpty() || tags.getString(i).replaceAll(" ", "").equals("")) {
                    // blank tags are skipped
                } else {
                    tagList.add(tags.getString(i));

                    // Each kept tag adds exactly its length plus 3 characters: one space before it
                    // and two after. The span loop below relies on that width.
                    tag += " " + tags.getString(i) + "  ";
                }

            }
            SpannableString msp = new SpannableString(tag);
            int start = 0, end = 0;
            // For tags "a" and "bc", the text is " a   bc  " (9 characters). The first span covers
            // 0 to 3 (" a "), and the second covers 4 to 8 (" bc "). The last space of each block
            // stays uncoloured as a gap.
            for (int i = 0; i < tagList.size(); ++i) {
                end = end + tagList.get(i).length() + 3;
                msp.setSpan(new BackgroundColorSpan(getColorID(i)), start, end - 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = end;
            }
            // White text is laid over the whole string on top of the per-tag background colours.
            msp.setSpan(new ForegroundColorSpan(Color.WHITE), 0, tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv_color.setText(msp);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cycles four fixed colours by index modulo 4, so index 5 gets the second colour. Only a
     * negative index reaches the default branch.
     */
    int getColorID(int index) {
        int colorId = 0;

        switch (index % 4) {
            case 0:
                colorId = Color.rgb(0x05, 0xa9, 0xfe);

                break;
            case 1:
                colorId = Color.rgb(0xfe, 0x9d, 0x05);

                break;
            case 2:
                colorId = Color.rgb(0x3c, 0xbd, 0x0a);

                break;
            case 3:
                colorId = Color.rgb(0xfe, 0x05, 0xbb);

                break;

            default:

                colorId = Color.rgb(0x05, 0xa9, 0xfe);

                break;
        }

        return colorId;

    }

    @Override
    public void requestFail(int requestKey, String error) {
        if (requestKey == RequestKey.REQUEST_GET_SHOW_DETAILS) {
            dissmissProgressDialog();
            ToastMaker.showToastShort(DYPOneShowActivity.this, "" + error);
            finish();
        } else if (requestKey == RequestKey.REQUEST_ADD_FAVE) {
            dissmissProgressDialog();
            ToastMaker.showToastLong(DYPOneShowActivity.this, "收藏失败");
        } else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
            dissmissProgressDialog();
            ToastMaker.showToastLong(DYPOneShowActivity.this, "取消收藏失败");
        } else {
            ToastMaker.showToastShort(this, "未知错误");
        }

    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        // ret starts at -1, so a missing or non-integer "ret" counts as a failure.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {

        }
        if (ret < 0)
            requestFail(requestKey, "数据格式错误");
        if (ret >= 0) {
            // The details response replaces jsonObj entirely before rendering.
            if (requestKey == RequestKey.REQUEST_GET_SHOW_DETAILS) {
                jsonObj = resultJson;
                updateDatas();
                return;
            } else if (requestKey == RequestKey.REQUEST_ADD_FAVE) {
                try {
                    dissmissProgressDialog();
                    delCache();
                    // When ret is 7, the server's msg is shown and the local favourite state and
                    // icon are left unchanged.
                    if (ret == 7) {
                        ToastMaker.showToastLong(this, resultJson.getString("msg"));

                        return;
                    }

                    // The returned faveid becomes the new "faved" value, so a non-zero value makes
                    // the next click unfavourite. A missing faveid stores 0.
                    jsonObj.put("faved", resultJson.optInt("faveid"));

                    // 写入收藏到本地
                    LocalJsonDataMaker.addShowFav(jsonObj);

                } catch (JSONException e) {

                    e.printStackTrace();
                }
                // The icon and toast run even if a JSONException was thrown above.
                ib_fav.setImageResource(R.drawable.bt_fav_icon);
                ToastMaker.showToastLong(DYPOneShowActivity.this, "收藏成功");
                return;
            } else if (requestKey == RequestKey.REQUEST_CANCEL_FAVE) {
                // Cancelling sets "faved" to 0 and removes the local favourite entry by show id,
                // so the next click favourites again.
                dissmissProgressDialog();
                try {

                    dissmissProgressDialog();
                    delCache();

                    jsonObj.put("faved", 0);

                    // 删除本地收藏
                    LocalJsonDataMaker.delShowFav(showId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ib_fav.setImageResource(R.drawable.bt_fave_icon_gray);
                ToastMaker.showToastLong(DYPOneShowActivity.this, "取消收藏成功");
                return;
            } else if (requestKey == RequestKey.REQUEST_ZAN) {
                try {
                    dissmissProgressDialog();
                    // For praise, ret 0 thanks the user and ret 9 shows the server's msg. Any
                    // other non-negative ret falls through to the format-error call at the end.
                    if (ret == 0) {
                        ToastMaker.showToastLong(DYPOneShowActivity.this, "感谢您的称赞");
                        return;
                    } else if (ret == 9) {
                        ToastMaker.showToastLong(DYPOneShowActivity.this, "" + resultJson.getString("msg"));
                        return;
                    }
                } catch (Exception e) {
                }

            }
        }
        // Reached by any request whose branch did not return above.
        requestFail(requestKey, "数据格式错误");

    }

    /**
     * Stays false unless the details response has hide_local equal to 1, and it is read only by
     * gotoBaiduNavi.
     */
    boolean isHidePosition;

    @Override
    public void onClick(View v) {
        if (v.getId() == rl_position.getId()) {
            Intent intent = new Intent(this, DYPMapPositionActivity.class);
            try {

                // The coordinates are converted from WGS-84 to Baidu coordinates only when the
                // configured show geo type is "wgs84".
                double lat = jsonObj.getDouble("latitude");
                double lon = jsonObj.getDouble("longitude");

                LatLng latlng = new LatLng(lat, lon);

                // 根据公司配置度坐标类型做转换
                if ("wgs84".equals(UserInfo.getSingleton().getConfigbean()
                        .getShow_geo_type())) {
                    latlng = CoordinateHelper.wgs84ToBaidu(latlng);
                }

                intent.putExtra("lat1", latlng.latitude);
                intent.putExtra("lon1", latlng.longitude);
                intent.putExtra("fisheryid", jsonObj.getString("fisheryid"));
                intent.putExtra("from", "show");

            } catch (JSONException e) {

            }
            // The map page starts even if a JSON read failed, carrying only the extras put before
            // the failure.
            startActivity(intent);
        } else if (v.getId() == rl_fishery_name.getId()) {
            // no action for the fishery name row
        } else if (v.getId() == ib_fav.getId()) {
            try {
                // The request is sent before the dialog appears, and the matching requestSuccess
                // or requestFail branch dismisses it.
                if (jsonObj.optInt("faved") == 0) {

                    fav();
                    showProgressDialog("收藏中...");
                } else {
                    unFav();
                    showProgressDialog("取消收藏中...");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (v.getId() == ib_foot.getId()) {
            Intent intent = new Intent(this, DYPFootActivity.class);
            try {
                // The footprint page receives the poster's uid as a long along with the nick, and
                // it does not open if either is missing.
                intent.putExtra("TAG_FOOT_UID", jsonObj.getLong("uid"));
                intent.putExtra("TAG_FOOT_NICK", jsonObj.getString("nick"));
            } catch (JSONException e) {
                e.printStackTrace();
                ToastMaker.showToastLong(this, "用户数据获取失败");

                return;
            }

            startActivity(intent);

        } else if (v.getId() == ib_report.getId()) {
            Intent intent = new Intent(this, DypReportActivityNew.class);
            // The report page gets the show id as a string, with type "1".
            intent.putExtra("id", String.valueOf(showId));
            intent.putExtra("type", "1");
            startActivity(intent);

        } else if (v.getId() == ib_zan.getId()) {
            showProgressDialog("提交中...");
            zan();
        } else if (v.getId() == ib_share.getId()) {
            try {
                // The share uses the post title, the show id, and the first photo URL and count
                // from updateDatas.
                ShareHelper.share(this, 1, "分享钓友晒图", jsonObj.getString("title"),
                        showId, shareImgCount, shareImgUrl);
            } catch (JSONException e1) {
            }

        } else if (v.getId() == tv_place_name.getId()) {

            try {
                // An empty fishery title opens the submit page with the whole show JSON. Otherwise
                // the fishery page opens by fisheryid.
                if (jsonObj.getString("fishery_title").equals("")) {
                    Intent intent = new Intent(DYPOneShowActivity.this, DYPUnknowFisherySubmitActivity.class);
                    intent.putExtra("TAG_SHOW_INFO", jsonObj.toString());
                    startActivity(intent);
                } else {
                     String fisheryid = jsonObj.getString("fisheryid");
                     DYPController.startOneFisheryPage(this, fisheryid);
                }
            } catch (JSONException e) {
            }

        }

    }

    /**
     * Does nothing when the poster is the current user. Otherwise it asks for confirmation before
     * msg2Creator opens the note page.
     */
    private void sendmsg() {
        String oNick;
        try {
            String oUid = jsonObj.getString("uid");

            oNick = jsonObj.getString("nick");
            if (oUid.equals(UserInfo.getSingleton().getUserID()))
                return;
        } catch (JSONException e) {
            ToastMaker.showToastLong(this, "用户数据获取失败");

            return;
        }
        new AlertDialog.Builder(DYPOneShowActivity.this).setTitle("提示")
                .setMessage("是否向[" + oNick + "]发送小纸条?").setPositiveButton("是", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                msg2Creator();

            }
        }).setNegativeButton("否", null).show();
    }

    /**
     * 如果有位置，就去导航……
     */
    private void gotoBaiduNavi() {

        // With the position hidden, the dialog offers a note to the poster instead of navigating.
        if (isHidePosition) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("楼主隐藏了钓点位置啦！如您想知道可给楼主发送小纸条咨询！")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            msg2Creator();

                        }
                    }).setNegativeButton("否", null).show();
            return;
        }

        // Navigation needs the device's current location as its start point.
        if (LocationUtil.getSingleton().getLocation() == null) {
            ToastMaker.showToastLong(this, "定位失败,请在设置中启用定位");
            return;
        }

        try {

            // Routes from the current location to the show's raw latitude and longitude. When the
            // SDK jumps to its navigator, the provided config bundle is forwarded to
            // DYPMapGuideActivity.
            BaiduNaviManager.getInstance().launchNavigator(this,
                    LocationUtil.getSingleton().getLocation().getLatitude(),
                    LocationUtil.getSingleton().getLocation().getLongitude(), "我的位置", jsonObj.getDouble("latitude"),
                    jsonObj.getDouble("longitude"), "目的地", 2, true, 1,
                    new BaiduNaviManager.OnStartNavigationListener() {

                        @Override
                        public void onJumpToNavigator(Bundle configParams) {
                            Intent intent = new Intent(DYPOneShowActivity.this, DYPMapGuideActivity.class);
                            intent.putExtras(configParams);
                            startActivity(intent);
                        }

                        @Override
                        public void onJumpToDownloader() {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks the user id again because it is also reached from the hidden-position dialog. It
     * sends the uid as a long extra together with the nick.
     */
    void msg2Creator() {
        try {
            String oUid = jsonObj.getString("uid");
            String oNick = jsonObj.getString("nick");
            if (!oUid.equals(UserInfo.getSingleton().getUserID())) {
                Intent intent = new Intent(DYPOneShowActivity.this, DYPMessageActivity.class);
                intent.putExtra("TAG_OUID", jsonObj.getLong("uid"));
                intent.putExtra("TAG_ONICK", oNick);
                startActivity(intent);
            }
        } catch (JSONException e) {

            ToastMaker.showToastLong(this, "用户数据获取失败");
        }

    }

    /**
     * The praise request sends the show id as "data" with type "1", and its answer arrives under
     * REQUEST_ZAN.
     */
    void zan() {
        RequestHelper zanHelper = new RequestHelper(this, RequestKey.REQUEST_ZAN, this);
        zanHelper.reqMethod = METHOD.POST;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("data", "" + showId);
        params.put("type", "1");
        zanHelper.requestWithParam(params);
    }

    /**
     * Uses the same fields as praise plus a title, and its answer arrives under REQUEST_ADD_FAVE.
     */
    void fav() {
        RequestHelper favHelper = new RequestHelper(DYPOneShowActivity.this, RequestKey.REQUEST_ADD_FAVE, this);
        favHelper.reqMethod = METHOD.POST;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("data", "" + showId);
        params.put("type", "1");
        params.put("title", "收藏");
        favHelper.requestWithParam(params);
    }

    /**
     * The show id goes in the "faveid" parameter with type "1", and the answer arrives under
     * REQUEST_CANCEL_FAVE.
     */
    void unFav() {
        RequestHelper unFavHelper = new RequestHelper(DYPOneShowActivity.this, RequestKey.REQUEST_CANCEL_FAVE,
                this);
        unFavHelper.reqMethod = METHOD.POST;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("faveid", "" + showId);
        params.put("type", "1");
        unFavHelper.requestWithParam(params);
    }

}
