/*
 * Shows a fishing-index weather screen that fetches a forecast and fills labelled text views for
 * one of three forecast days. The request is keyed either by a fishery id from the arguments or by
 * stored coordinates. The new-format response is kept in weatherJson. When its first day lacks the
 * fishing fields, a second request loads the older index into weatherJsonOld, and the screen is
 * then drawn from both. Day tabs redraw from the cached data. A city tap opens a map picker whose
 * result triggers a refetch, the title bar's right button shares a screenshot, and a
 * RefreshWeatherEvent reruns the whole load.
 */
package com.velrano.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.bean.RefreshWeatherEvent;
import com.velrano.local.UserInfo;
import com.velrano.map.DYPMapLongSelectionActivity;
import com.velrano.util.CommonFun;
import com.velrano.util.LocationUtil;
import com.velrano.util.ShareHelper;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageCommonFun;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.squareup.otto.BusProvider;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 钓鱼指数
 */
public class DYPWeatherFragment extends BaseFragmentNew implements View.OnClickListener, RequestCallBackDelegate {
    /**
     * -1 means unset. getCustomView then fills it from the user's stored region code and derives
     * weatherCode from it, which only the old-format request uses.
     */
    int regionCode = -1;
    String weatherCode; //天气编码
    TextView zs_wendu;
    TextView zs_ziwaixian;
    TextView zs_kongqizhiliang;
    TextView zs_shidu;
    TextView zs_jiangshuigailv;
    TextView zs_fengxiang;
    TextView fish_detail;
    TextView day1;
    TextView day2;
    TextView day3;
    TextView zs_ok;
    TextView zs_city;
    TextView zs_tianqi;
    TextView zs_qiya;
    TextView zs_richu;
    TextView zs_nengjiandu;
    TextView zs_time;
    TextView zs_shishi_wendu;
    ImageView zs_ok_img;

    /**
     * Read only for its hint_24 and des_24 fields, and only when the chosen day has no fish_brief.
     */
    JSONObject weatherJsonOld;
    /**
     * New-format forecast read by updateWeather for future, now, today, city_name and last_update.
     * The day tabs reuse it without a new request.
     */
    JSONObject weatherJson;

    /**
     * Starts true and becomes false only after updateWeather finishes without an exception. While
     * it is true, showing the fragment again triggers a fresh fetch.
     */
    boolean get_data_error = true;

    public static String FISHERY_ID = "fisheryid";
    public static String REGION_CODE = "regionCode";
    /**
     * A non-empty value switches the request from coordinates to the fishery, keeps a back button
     * in the title bar and selects share type 4 instead of 5.
     */
    private String fisheryid = null;

    public static final String TAG_FISHERY_INFO = "TAG_FISHERY_INFO";

    /**
     * 城市选择
     */
    public static int CHANGE_CITY = 109;


    /**
     * Sent only when fisheryid is empty. They stay 0 until getCustomView finds a location or a map
     * pick replaces them.
     */
    private double lat = 0;
    private double lon = 0;
    private TextView moon_phase_name;
    private TextView moonrise;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The literal key matches FISHERY_ID. A missing key yields "", which TextUtils.isEmpty
            // treats the same as null.
            fisheryid = bundle.getString("fisheryid", "");
        }
        // Registration lasts until onDestroy, so a RefreshWeatherEvent arriving at any point in
        // between reruns initData, which shows the progress dialog and refetches.
        BusProvider.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        BusProvider.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onRefreshWeatherEvent(RefreshWeatherEvent event) {
        initData();
    }

    void findViews() {
        zs_ok = (TextView) findViewById(R.id.zs_ok);
        // The layout text is the fixed label, and storing it as the tag lets every update write
        // tag plus value instead of appending to the previous value. The same pattern repeats for
        // each labelled view below.
        zs_ok.setTag(zs_ok.getText());
        zs_city = (TextView) findViewById(R.id.zs_city);
        zs_time = (TextView) findViewById(R.id.zs_time);
        zs_qiya = (TextView) findViewById(R.id.zs_qiya);
        zs_qiya.setTag(zs_qiya.getText());
        zs_wendu = (TextView) findViewById(R.id.zs_wendu);
        zs_wendu.setTag(zs_wendu.getText());
        zs_richu = (TextView) findViewById(R.id.zs_richu);
        zs_richu.setTag(zs_richu.getText());
        fish_detail = (TextView) findViewById(R.id.zs_fish_detail);
        fish_detail.setTag(fish_detail.getText());
        zs_ok_img = (ImageView) findViewById(R.id.zs_ok_img);
        zs_fengxiang = (TextView) findViewById(R.id.zs_fengxiang);
        zs_fengxiang.setTag(zs_fengxiang.getText());
        zs_shidu = (TextView) findViewById(R.id.zs_shidu);
        zs_shidu.setTag(zs_shidu.getText());
        zs_tianqi = (TextView) findViewById(R.id.zs_tianqi);
        zs_tianqi.setTag(zs_tianqi.getText());
        zs_shishi_wendu = (TextView) findViewById(R.id.zs_shishi_wendu);
        zs_shishi_wendu.setTag(zs_shishi_wendu.getText());
        zs_nengjiandu = (TextView) findViewById(R.id.zs_nengjiandu);
        zs_nengjiandu.setTag(zs_nengjiandu.getText());
        zs_kongqizhiliang = (TextView) findViewById(R.id.zs_kongqizhiliang);
        zs_kongqizhiliang.setTag(zs_kongqizhiliang.getText());
        zs_ziwaixian = (TextView) findViewById(R.id.zs_zaiwaixian);
        zs_ziwaixian.setTag(zs_ziwaixian.getText());
        zs_jiangshuigailv = (TextView) findViewById(R.id.zs_jiangshuigailv);
        zs_jiangshuigailv.setTag(zs_jiangshuigailv.getText());
        day1 = (TextView) findViewById(R.id.day1);
        day2 = (TextView) findViewById(R.id.day2);
        day3 = (TextView) findViewById(R.id.day3);
        moon_phase_name = (TextView) findViewById(R.id.moon_phase_name);
        moon_phase_name.setTag(moon_phase_name.getText().toString());
        moonrise = (TextView) findViewById(R.id.moonrise);
        moonrise.setTag(moonrise.getText().toString());
    }

    void addListeners() {
        day1.setOnClickListener(this);
        day2.setOnClickListener(this);
        day3.setOnClickListener(this);
        zs_city.setOnClickListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        // Refetches on becoming visible only if the last parse failed. Unlike init, this path
        // shows no progress dialog.
        if (!hidden) {
            if (get_data_error) {
                getWeather();
            }

        }
    }

    void init() {
        showProgressDialog("天气获取中...");
        getWeather();
    }

    /**
     * The answer returns through requestSuccess or requestFail with key REQUEST_GET_WEATHER_NEW.
     * Coordinates are sent as decimal strings, for example lon 120.15 becomes "120.15".
     */
    void getWeather() {
        RequestHelper weahterHelper = new RequestHelper(getActivity(), RequestKey.REQUEST_GET_WEATHER_NEW, this);
        weahterHelper.reqMethod = METHOD.GET;
        DYPRequstParams p = new DYPRequstParams();
        p.put("uid", UserInfo.getSingleton().getUserID());
        p.put("sid", UserInfo.getSingleton().getsId());
        if (TextUtils.isEmpty(fisheryid)) {
            p.put("longitude", String.valueOf(lon));
            p.put("latitude", String.valueOf(lat));
            p.put("coordtype", "wgs84");
        } else {
            p.put("fisheryid", fisheryid);
        }
        weahterHelper.requestWithParam(p);
    }

    //old
    void getWeatherOld() {
        // The answer arrives under REQUEST_WEATHER_URL, after which requestSuccess draws day 0
        // with this response as the fishing-hint source. The trailing parameter is the current
        // time in whole seconds (milliseconds divided by 1000), so each URL differs.
        RequestHelper weahterHelper = new RequestHelper(getActivity(), RequestKey.REQUEST_WEATHER_URL, this);
        String url = "http://ext.weather.com.cn/home/Weather.ashx?service=3&cityid=" +
                weatherCode + "&zsname=dy&_=" + System.currentTimeMillis()
                / 1000;
        weahterHelper.getData(url, true);
    }

    /**
     * Index 0, 1 or 2 selects an entry of future, and the tab labels always read entries 0 to 2,
     * so the array needs at least three. Any missing key read with getString, or a short
     * last_update, lands in the catch: a toast appears, get_data_error stays true and the loading
     * view is left as it was.
     */
    void updateWeather(int index) {
        try {

            JSONObject temp = weatherJson.getJSONArray("future").getJSONObject(index);
            zs_city.setText(weatherJson.getString("city_name") + "");
            // Characters 11 to 18 are kept, so for a "yyyy-MM-ddTHH:mm:ss" value this shows
            // HH:mm:ss. A string shorter than 19 characters throws.
            zs_time.setText("\t \t " + weatherJson.optString("last_update").substring(11, 19));
            JSONObject current_weather = weatherJson.getJSONObject("now");

            // Only the current day shows the live readings from now and today. The other days hide
            // these six views, so stale current values never appear under a future date.
            if (index == 0) {
                zs_qiya.setVisibility(View.VISIBLE);
                zs_shidu.setVisibility(View.VISIBLE);
                zs_nengjiandu.setVisibility(View.VISIBLE);
                zs_kongqizhiliang.setVisibility(View.VISIBLE);
                zs_ziwaixian.setVisibility(View.VISIBLE);
                zs_shishi_wendu.setVisibility(View.VISIBLE);
                zs_qiya.setText(zs_qiya.getTag().toString() + current_weather.getString("pressure") + "hPa");
                JSONObject todayObj = weatherJson.getJSONObject("today");
                zs_shidu.setText(zs_shidu.getTag().toString() + current_weather.optString("humidity"));
                zs_shishi_wendu.setText(zs_shishi_wendu.getTag().toString() + current_weather.getString("temperature") + "°C");
                zs_nengjiandu.setText(zs_nengjiandu.getTag().toString() + current_weather.getString("visibility"));
                zs_kongqizhiliang.setText(zs_kongqizhiliang.getTag().toString() + current_weather.getString("air_quality"));
                zs_ziwaixian.setText(zs_ziwaixian.getTag().toString() + todayObj.optString("uv_brief"));
            } else {
                zs_qiya.setVisibility(View.GONE);
                zs_shidu.setVisibility(View.GONE);
                zs_nengjiandu.setVisibility(View.GONE);
                zs_kongqizhiliang.setVisibility(View.GONE);
                zs_ziwaixian.setVisibility(View.GONE);
                zs_shishi_wendu.setVisibility(View.GONE);
            }
            // Rise and set pairs read with getString, so a day missing sunrise, sunset, moonrise
            // or moonset aborts the whole redraw.
            zs_richu.setText(zs_richu.getTag().toString() + temp.getString("sunrise") + "/" + temp.getString("sunset"));
            moon_phase_name.setText(moon_phase_name.getTag().toString() + temp.getString("moon_phase_name"));
            moonrise.setText(moonrise.getTag().toString() + temp.getString("moonrise") + "/" + temp.getString("moonset"));

            // optString yields "" for a missing key, so a day without low or high shows only the
            // label, "~" and "度".
            zs_wendu.setText(zs_wendu.getTag().toString() + temp.optString("low") + "~" + temp.optString("high") + "度");
            zs_jiangshuigailv.setText(zs_jiangshuigailv.getTag().toString() + temp.optString("cop"));
            zs_fengxiang.setText(zs_fengxiang.getTag().toString() + temp.optString("wind"));
            zs_tianqi.setText(zs_tianqi.getTag().toString() + temp.optString("text"));
            JSONObject day1 = weatherJson.getJSONArray("future").getJSONObject(0);
            JSONObject day2 = weatherJson.getJSONArray("future").getJSONObject(1);
            JSONObject day3 = weatherJson.getJSONArray("future").getJSONObject(2);
            // Tab labels are rebuilt on every redraw from the same three entries, whichever day is
            // selected.
            this.day1.setText(formatDate(day1.getString("day"), day1.getString("date")));
            this.day2.setText(formatDate(day2.getString("day"), day2.getString("date")));
            this.day3.setText(formatDate(day3.getString("day"), day3.getString("date")));
            // New data carries its own fishing hint per day. Otherwise the 24-hour hint from the
            // older response is used for every day.
            if (temp.has("fish_brief")) {
                zs_ok.setText(temp.getString("fish_brief"));
                fish_detail.setText(temp.getString("fish_details"));
            } else {
                JSONObject temp1 = weatherJsonOld;
                zs_ok.setText(temp1.optString("hint_24"));
                fish_detail.setText(temp1.optString("des_24"));
            }

            // The icon follows characters in the hint, checked in order: text containing 不 gets
            // ic_ku even if it also contains 般. Text with neither gets ic_xiao.
            if (zs_ok.getText().toString().contains("不")) {
                zs_ok_img.setImageResource(R.drawable.ic_ku);
            } else if (zs_ok.getText().toString().contains("般")) {
                zs_ok_img.setImageResource(R.drawable.ic_nor);
            } else {
                zs_ok_img.setImageResource(R.drawable.ic_xiao);
            }
            get_data_error = false;

            hideLoadingView();
            hideEmptyView();
        } catch (Exception e) {
            ToastMaker.showToastLong(getActivity(), "天气数据解析失败！");
        }
    }

    @Override
    public void onClick(View v) {
        // Each day tab shows its own marker, hides the other two and redraws from the cached
        // weatherJson with no network call.
        if (v.getId() == day1.getId()) {
            findViewById(R.id.img_day1).setVisibility(View.VISIBLE);
            findViewById(R.id.img_day2).setVisibility(View.GONE);
            findViewById(R.id.img_day3).setVisibility(View.GONE);
            updateWeather(0);
        } else if (v.getId() == day2.getId()) {
            findViewById(R.id.img_day1).setVisibility(View.GONE);
            findViewById(R.id.img_day2).setVisibility(View.VISIBLE);
            findViewById(R.id.img_day3).setVisibility(View.GONE);
            updateWeather(1);
        } else if (v.getId() == day3.getId()) {
            findViewById(R.id.img_day1).setVisibility(View.GONE);
            findViewById(R.id.img_day2).setVisibility(View.GONE);
            findViewById(R.id.img_day3).setVisibility(View.VISIBLE);
            updateWeather(2);
        } else if (v.getId() == zs_city.getId()) {
            // The picked coordinates come back through onActivityResult.
            Intent intent = new Intent(getActivity(), DYPMapLongSelectionActivity.class);
            startActivityForResult(intent, CHANGE_CITY);
        }

    }

    /**
     * The date loses its first five characters, so "yyyy-MM-dd" shows as "MM-dd" in grey under the
     * black, enlarged day name.
     */
    private Spanned formatDate(String day, String date) {
        return Html.fromHtml(String.format("<font color='#000000'><big>%s</big></font><br><font color='#646464'>%s</font>",
                day, date.substring(5)));
    }

    /**
     * Captures the window's decor view from its drawing cache, then crops off the status bar. For
     * example, a display height of 1920 with a visible frame top of 72 keeps 1848 rows starting at
     * row 72. The display size from the window manager sets the crop width.
     */
    private Bitmap takeScreenShot(Activity activity) {
        // View是你需要截图的View
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();

        // 获取状态栏高度
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;

        // 获取屏幕长和高
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();

        // 去掉状态栏
        Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);

        view.destroyDrawingCache();

        return b;
    }


    private void share() {

        // A null screenshot or an empty saved path each stop the share with the same toast.
        Bitmap bm = takeScreenShot(getActivity());
        if (bm == null) {
            ToastMaker.showToastLong(getActivity(), "图片尚未加载完毕");
            return;
        }
        String url = ImageCommonFun.saveLocal(bm);
        if (url.equals("")) {
            ToastMaker.showToastLong(getActivity(), "图片尚未加载完毕");
            return;
        }
        // Type 4 is used for a fishery and type 5 for coordinates, and both share the saved image
        // path under the same title.
        int type = 4;
        if (TextUtils.isEmpty(fisheryid))
            type = 5;

        ShareHelper.share(
                getActivity(),
                type,
                "分享钓鱼指数",
                "分享钓鱼指数",
                null, -1, url, null);
    }

    @Override
    public void requestFail(int requestKey, String msg) {
        
        // Replaces the loading view with the empty view and a retry message, and hides the second
        // empty-view line.
        ToastMaker.showToastLong(getActivity(), "获取天气失败");
        hideLoadingView();
        showEmptyView();
        empty_msg_1.setText("获取天气失败！请稍后再试！");
        empty_msg_2.setVisibility(View.INVISIBLE);
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        
        // ret keeps -1 when the key is absent. It only matters for request keys other than the two
        // weather keys.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
        if (requestKey == RequestKey.REQUEST_WEATHER_URL) {
            weatherJsonOld = resultJson;
            updateWeather(0);
            dissmissProgressDialog();
        } else if (requestKey == RequestKey.REQUEST_GET_WEATHER_NEW) {
            weatherJson = resultJson;
            try {
                JSONObject obj1 = weatherJson.getJSONArray("future").getJSONObject(0);
                // If either fishing field is missing from today's entry, the progress dialog stays
                // up and drawing waits for the old-format response.
                if (!obj1.has("fish_brief") || !obj1.has("fish_details")) {//若未返回当日新数据，则取旧数据
                    getWeatherOld();
                } else {
                    updateWeather(0);
                    dissmissProgressDialog();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing or empty future array is reported like a failed request.
                requestFail(requestKey, "数据格式错误");
            }
        } else {
            // Negative or positive ret reports a format error. ret 0 does nothing.
            if (ret < 0) {
                requestFail(requestKey, "数据格式错误");
            } else if (ret == 0) {
                
            } else {
                dissmissProgressDialog();
                requestFail(requestKey, "数据格式错误");
            }
        }

    }


    @Override
    public View getCustomView(LayoutInflater inflater, ViewGroup container) {
        View mainView = inflater.inflate(R.layout.activity_weather_v6, container, false);
        // Location is read once at inflation. Later fetches reuse these values until a map
        // selection replaces them. Without a fix yet they stay 0 and the server finds no place.
        if (LocationUtil.getSingleton().getLocation() != null) {
            lon = LocationUtil.getSingleton().getLocation().getLongitude();
            lat = LocationUtil.getSingleton().getLocation().getLatitude();
        }
        // Parsed only while still -1. A non-numeric stored code makes parseInt throw
        // NumberFormatException.
        if (regionCode == -1) {
            regionCode = Integer.parseInt(UserInfo.getSingleton().getRegionCode());
        }
        // Used only by getWeatherOld to build its query.
        weatherCode = CommonFun.getWeatherCodeByReigonCode(regionCode);
        return mainView;
    }

    @Override
    public void initView() {
        // Views must be bound before listeners are attached, since addListeners dereferences the
        // day and city views.
        findViews();
        addListeners();
        
        tb.setVisibility(View.VISIBLE);
        tb.middle.setText("钓鱼指数");
        tb.right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        // The back action appears only when a fishery id is present, and it finishes the hosting
        // activity.
        if (!TextUtils.isEmpty(fisheryid)) {
            tb.left.setBackgroundResource(R.drawable.bk_back_click);
            tb.left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

    }

    @Override
    public void initData() {
        
        // Every data load goes through init, so each one shows the progress dialog before
        // requesting.
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Any OK result replaces the coordinates, with 0 for a missing extra, and refetches.
            // getWeather still prefers fisheryid when it is set, so a pick only changes the query
            // on the coordinate path.
            lat = data.getDoubleExtra("lat", 0);
            lon = data.getDoubleExtra("lon", 0);
            init();
        }

    }
}
