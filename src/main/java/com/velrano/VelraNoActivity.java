/*
 * Runs the app's main screen, which switches between three tabs: a photo feed fragment, a
 * fishing-spot list fragment and a web view fragment. onCreate wires views and listeners, prompts
 * once to enable location, registers a receiver for "msg" broadcasts and may offer an upgrade.
 * onResume restarts location, asks the server about new messages and refreshes the unread badge.
 * The isDiaoDian flag, set by the tab buttons, decides what the top buttons open, how many album
 * photos are allowed and which screen gets captured or chosen images. Results from the camera,
 * album, city and sort pickers all come back through onActivityResult.
 */
package com.velrano;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrano.baidu.map.BaiduNavManager;
import com.velrano.bean.HasNewMessage;
import com.velrano.controls.MultiImageChooserActivity;
import com.velrano.dialogs.DYPCitySelectionActivity;
import com.velrano.dialogs.DYPFisheryTypeSelectionActivity;
import com.velrano.enums.DYPFisheryListType;
import com.velrano.enums.DYPShowListType;
import com.velrano.fragments.DYPFisheryWaterFlowFragment;
import com.velrano.fragments.DYPShowWaterFlowFragment;
import com.velrano.fragments.DYPWebViewFragment;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.map.DYPMapLongSelectionActivity;
import com.velrano.pages.BaseActivity;
import com.velrano.pages.DYPAboutActivity;
import com.velrano.pages.DYPEditFisheryInfoNewActivity;
import com.velrano.pages.DYPFeedbackActivity;
import com.velrano.pages.DYPPersonalCenterActivity;
import com.velrano.pages.DYPUploadActivity;
import com.velrano.pages.DYPWeatherNewActivity;
import com.velrano.pages.DYPWebViewActivity;
import com.velrano.util.AppUpgradeService;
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
import com.squareup.otto.BusProvider;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Serves as the click listener for every main-screen control and as the button listener for the
 * photo source dialog, so both onClick overloads branch on which control or button fired.
 */
public class VelraNoActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each must be
     * distinct so a result reaches exactly one branch.
     */
    private final int RESULT_CAMERA = 101;  // 拍照
    private final int RESULT_ALBUM = 102;   // 从相册选照片
    public static final int RESULT_FISHERY_CITY = 103; // 按城市筛选
    public static final int RESULT_FISHERY_TYPE = 104; // 按钓场类型筛选
    /**
     * Used for the map location picker that opens when the user declines to turn on location; a
     * RESULT_OK from it marks the location prompt as answered.
     */
    public static final int RESULT_GET_LOC = 105;

    /**
     * Holds the camera button; it is hidden while the web tab is showing.
     */
    RelativeLayout bottomBar;
    private ImageView bt_menu;
    private ImageView bt_personal_center;
    private Button bt_camera;
    private Button bt_fisheries;
    private Button bt_shows;
    private Button bt_wiki;

    private ImageView iv_line_left; // 用来生成下划线的ImageView
    private ImageView iv_line_middle; // 用来生成下划线的ImageView
    private ImageView iv_line_right; // 用来生成下划线的ImageView

    /**
     * Registered for clicks, but its branch in onClick does nothing.
     */
    private ImageView ib_tab;
    RelativeLayout rl_main;
    RelativeLayout rl_setting;
    RelativeLayout rl_feedback; // 意见反馈
    RelativeLayout rl_give5;
    RelativeLayout rl_check_version; //  检查新版本
    RelativeLayout rl_about;    // 关于我们
    /**
     * Sort bars for the spot tab and the feed tab; at most one is visible, and neither is visible
     * on the web tab.
     */
    LinearLayout rl_sort2_fishery;
    LinearLayout rl_sort2_show;

    private Button bt_city;
    private Button bt_fishery_list_type;

    private Button bt_show_china;
    private Button bt_show_local;
    private Button bt_show_square;

    /**
     * Unread-message badge, set by reloadNewMsgState and hidden whenever the spot tab is chosen.
     */
    ImageView iv_new_msg;

    DYPShowWaterFlowFragment showFragment; // 钓友晒图Fragment
    DYPFisheryWaterFlowFragment fisheryFragment; // 钓点种类Fragment，包括时下热门/地理位置/自由垂钓钓场
    /**
     * Shown on the web tab; while that tab is active, onBackPressed walks back through its WebView
     * history.
     */
    DYPWebViewFragment webViewFragment;

    String cameraPhotoPath; // 拍照保存图片路径

    /**
     * Saves the pending camera file path, because the camera app may run while this activity is
     * destroyed and the path is needed when the result arrives.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraPhotoPath", cameraPhotoPath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keeps a path that is already set and falls back to the saved one only when the field is
        // still null.
        if (cameraPhotoPath == null) {
            cameraPhotoPath = savedInstanceState.getString("cameraPhotoPath");
        }
    }

    /**
     * Greater than zero until the spot tab is first opened; that first switch refreshes the spot
     * list once and resets this to 0.
     */
    int start_WaterFishery = 1; // 首次切换到钓点时刷新
    /**
     * True while the spot tab is selected; the feed tab clears it and the web tab leaves it
     * unchanged.
     */
    boolean isDiaoDian = false;
    /**
     * True only while the web tab is showing, which controls how back presses are handled.
     */
    boolean isWiki = false;
    /**
     * Time of the last back press that showed the exit hint; it starts at -1, so the first press
     * always shows the hint.
     */
    long exitTime = -1L;

    public VelraNoActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before findViews looks up views and fragments, and
        // findViews must run before addListeners attaches click handlers to them.
        setContentView(R.layout.activity_diao_you_pai);
        checkGPS();
        BaiduNavManager.getSingleton().startInit(this);
        registerBoradcastReceiver();
        findViews();
        addListeners();
        MobclickAgent.updateOnlineConfig(this); // 友盟在线参数更新

        // The initial state matches the feed tab: its sort bar is visible, the whole-country sort
        // button is disabled as the current choice, and the spot label reads distance to match the
        // sort type findViews gives the spot fragment.
        rl_sort2_fishery.setVisibility(View.INVISIBLE);
        rl_sort2_show.setVisibility(View.VISIBLE);
        bt_fishery_list_type.setText("距离▼");
        bt_city.setText(DYPCitySelectionActivity.getRegionName(this) + " ▼");
        bt_show_china.setEnabled(false);
        bt_show_local.setEnabled(true);
        // Passes false, so the upgrade dialog respects any postpone time saved by an earlier
        // dismiss.
        showNewVersion(false);
    }

    private void checkGPS() {
        // The prompt only runs while "first_gps" is true and location is off. Opening settings or
        // picking a place on the map sets the flag to false. Cancelling the map leaves it true, so
        // the prompt appears again the next time this activity is created.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_gps", true))
            return;
        if (!LocationUtil.getSingleton().isGPSOpen()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("定位");
            builder.setMessage("手机没有开启定位，是否要开启？");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openGPS();
                }
            });
            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Without location, the user picks a spot on a map instead, and the result
                    // returns under RESULT_GET_LOC.
                    Intent intent = new Intent(VelraNoActivity.this, DYPMapLongSelectionActivity.class);
                    intent.putExtra("showTitle", true);
                    startActivityForResult(intent, RESULT_GET_LOC);
                }
            });
            builder.show();
        }
    }

    private void openGPS() {
        // Clears the first-run flag before leaving, so the prompt does not return even if no
        // settings screen can be opened.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_gps", false).commit();
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tries the location settings screen first and falls back to the general settings screen
        // when no activity handles it; a second failure is ignored.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent.setAction(Settings.ACTION_SETTINGS);
            try {
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Listens for the "msg" action so the unread badge can refresh while this screen exists;
     * onDestroy unregisters the receiver.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("msg");

        // 注册广播
        this.registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    public void onBackPressed() {
        // On the web tab, back first steps through page history; the double-press exit logic
        // applies only when there is no history left.
        if (isWiki && webViewFragment.wv.canGoBack()) {
            webViewFragment.wv.goBack();
        } else {
            // A press more than 2000 ms after the last hint shows the hint again and restarts the
            // window. For example, after a hint at 10000 ms, a press at 11500 ms (gap 1500)
            // finishes the activity, while a press at 12500 ms (gap 2500) only shows the hint
            // again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                this.finish();
            }
        }
    }

    void findViews() {

        iv_new_msg = (ImageView) findViewById(R.id.mpbb_new_msg_iv);

        bt_show_china = (Button) findViewById(R.id.adyp_show_china_bt);
        bt_show_local = (Button) findViewById(R.id.adyp_show_local_bt);
        bt_show_square = (Button) findViewById(R.id.adyp_show_square_bt);

        bt_city = (Button) findViewById(R.id.adyp_city_bt);
        bt_fishery_list_type = (Button) findViewById(R.id.adyp_fishery_list_type_bt);
        rl_sort2_fishery = (LinearLayout) findViewById(R.id.adyp_sort2_fishery_rl);
        rl_sort2_show = (LinearLayout) findViewById(R.id.adyp_sort2_show_rl);
        rl_main = (RelativeLayout) findViewById(R.id.adyp_mainpage_rl);
        rl_setting = (RelativeLayout) findViewById(R.id.adyp_settingpage_rl);
        rl_feedback = (RelativeLayout) findViewById(R.id.adyp_setting_feedback_rl);
        rl_give5 = (RelativeLayout) findViewById(R.id.adyp_setting_give_me_5_rl);
        rl_check_version = (RelativeLayout) findViewById(R.id.adyp_setting_check_update_rl);
        rl_about = (RelativeLayout) findViewById(R.id.adyp_setting_about_dyp_rl);

        ib_tab = (ImageButton) findViewById(R.id.ts_tab_bt);
        bottomBar = (RelativeLayout) findViewById(R.id.adyp_bottom_bar);
        bt_menu = (ImageView) findViewById(R.id.mpbb_tab_bt);
        bt_personal_center = (ImageView) findViewById(R.id.mpbb_personal_bt);
        bt_camera = (Button) findViewById(R.id.mpbb_camera_bt);

        iv_line_middle = (ImageView) findViewById(R.id.adyp_line_middle);
        iv_line_left = (ImageView) findViewById(R.id.adyp_line_left);
        iv_line_right = (ImageView) findViewById(R.id.adyp_line_right);

        bt_fisheries = (Button) findViewById(R.id.adyp_fisheries_bt);
        bt_shows = (Button) findViewById(R.id.adyp_shows_bt);
        bt_wiki = (Button) findViewById(R.id.adyp_wiki_bt);

        // The three fragments are declared in the layout, so they are fetched by id rather than
        // created here.
        showFragment = (DYPShowWaterFlowFragment) getSupportFragmentManager().findFragmentById(R.id.adyp_main_show_fragment);
        // The feed starts sorted over all shows and the spot list by distance, matching the labels
        // set in onCreate.
        showFragment.setSortType(DYPShowListType.ShowListType_ALL);

        fisheryFragment = (DYPFisheryWaterFlowFragment) getSupportFragmentManager().findFragmentById(R.id.adyp_main_fishery_fragment);
        fisheryFragment.sortType = DYPFisheryListType.FisheryListType_Distance;

        webViewFragment = (DYPWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.adyp_main_webview_fragement);

        // Hides the spot and web fragments so only the feed fragment shows at start; each hide is
        // committed in its own transaction.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(fisheryFragment);
        ft.commit();

        ft = getSupportFragmentManager().beginTransaction();
        ft.hide(webViewFragment);
        ft.commit();

        isWiki = false;
    }

    void addListeners() {
        bt_menu.setOnClickListener(this);
        bt_personal_center.setOnClickListener(this);

        bt_camera.setOnClickListener(this);
        bt_fisheries.setOnClickListener(this);
        bt_shows.setOnClickListener(this);
        bt_wiki.setOnClickListener(this);

        ib_tab.setOnClickListener(this);

        rl_feedback.setOnClickListener(this);
        rl_give5.setOnClickListener(this);
        rl_check_version.setOnClickListener(this);
        rl_about.setOnClickListener(this);

        bt_city.setOnClickListener(this);

        bt_fishery_list_type.setOnClickListener(this);

        bt_show_china.setOnClickListener(this);
        bt_show_local.setOnClickListener(this);
        bt_show_square.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks are dispatched by comparing view ids, so each registered view needs a unique id.
        // In spot mode the left top button opens a help page; otherwise it opens the weather
        // screen.
        if (view.getId() == bt_menu.getId()) {
            if (isDiaoDian) {
                Intent intent = new Intent(this, DYPWebViewActivity.class);
                intent.putExtra("url", DYP.URL_HOW_TO_UPLOAD_FISHEY);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, DYPWeatherNewActivity.class);
                startActivity(intent);
            }
        } else if (view.getId() == bt_personal_center.getId()) {
            // In spot mode the right top button opens a promotion page; otherwise it opens the
            // personal center.
            if (isDiaoDian) {
                Intent intent = new Intent(this, DYPWebViewActivity.class);
                intent.putExtra("url", DYP.URL_HOW_TO_TUIGUANG_FISHEY);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, DYPPersonalCenterActivity.class);
                startActivity(intent);
            }
        } else if (view.getId() == bt_camera.getId()) {

            // Builds a photo source dialog whose title and album hint depend on the mode; its
            // buttons are handled by onClick(DialogInterface, int) below.
            TextView textView = new TextView(this);
            textView.setText(isDiaoDian ? "添加钓点" : "钓友晒图");
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(18);
            textView.setHeight(DensityUtil.getSingleton().dip2px(45));
            String s = isDiaoDian ? "可选三张" : "可多选";
            new AlertDialog.Builder(this).setCustomTitle(textView).setPositiveButton("拍照", this).setNeutralButton("从相册选图(" + s + ")", this).setNegativeButton("取消", this).show();

        } else if (view.getId() == bt_fisheries.getId()) {
            // Spot tab: sets the mode flag, swaps the icons and underline images, and shows only
            // the spot fragment and its sort bar.
            isDiaoDian = true;
            iv_new_msg.setVisibility(View.INVISIBLE); // 钓点没消息
            bt_menu.setImageResource(R.drawable.button_main_help);
            bt_personal_center.setImageResource(R.drawable.button_main_voice);
            iv_line_left.setImageResource(R.drawable.line_blue);
            iv_line_middle.setImageResource(R.drawable.line_blue_line);
            iv_line_right.setImageResource(R.drawable.line_blue_line);

            rl_sort2_fishery.setVisibility(View.VISIBLE);
            rl_sort2_show.setVisibility(View.INVISIBLE);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.show(fisheryFragment);
            ft.hide(showFragment);
            ft.hide(webViewFragment);
            ft.commit();

            // The spot list refreshes only on the first visit; later visits keep what was already
            // loaded.
            if (start_WaterFishery > 0) {
                fisheryFragment.onRefresh();
                start_WaterFishery = 0;
            }

            isWiki = false;
            // Stops the web fragment whenever it is hidden, pairing with play() when the web tab
            // is shown.
            webViewFragment.stop();

            bt_fisheries.setBackgroundColor(getResources().getColor(R.color.blue_dark_color));
            bt_shows.setBackgroundColor(getResources().getColor(R.color.blue_color));
            bt_wiki.setBackgroundColor(getResources().getColor(R.color.blue_color));

            bt_fisheries.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_top_txt_size_selected));
            bt_shows.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_top_txt_size_unselected));
            bt_wiki.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_top_txt_size_unselected));
            bottomBar.setVisibility(View.VISIBLE);

            bt_camera.setBackgroundResource(R.drawable.my_add_diaodian);
        } else if (view.getId() == bt_shows.getId()) {
            // Feed tab: leaves spot mode and recomputes the badge that the spot tab hid.
            isDiaoDian = false;
            reloadNewMsgState();
            bt_menu.setImageResource(R.drawable.button_main_weather);
            bt_personal_center.setImageResource(R.drawable.button_main_user);
            iv_line_left.setImageResource(R.drawable.line_blue_line);
            iv_line_middle.setImageResource(R.drawable.line_blue);
            iv_line_right.setImageResource(R.drawable.line_blue_line);

            rl_sort2_fishery.setVisibility(View.INVISIBLE);
            rl_sort2_show.setVisibility(View.VISIBLE);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.show(showFragment);
            ft.hide(fisheryFragment);
            ft.hide(webViewFragment);
            ft.commit();

            isWiki = false;
            webViewFragment.stop();

            bt_fisheries.setBackgroundColor(getResources().getColor(R.color.blue_color));
            bt_shows.setBackgroundColor(getResources().getColor(R.color.blue_dark_color));
            bt_wiki.setBackgroundColor(getResources().getColor(R.color.blue_color));

            bt_fisheries.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_top_txt_size_unselected));
            bt_shows.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_top_txt_size_selected));
            bt_wiki.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_top_txt_size_unselected));
            bottomBar.setVisibility(View.VISIBLE);

            bt_camera.setBackgroundResource(R.drawable.my_camera);
        } else if (view.getId() == bt_wiki.getId()) {
            // Web tab: shows only the web fragment and starts it, then hides the bottom bar with
            // its camera button; isDiaoDian keeps its value from the previous tab.
            iv_line_left.setImageResource(R.drawable.line_blue_line);
            iv_line_middle.setImageResource(R.drawable.line_blue_line);
            iv_line_right.setImageResource(R.drawable.line_blue);

            rl_sort2_fishery.setVisibility(View.INVISIBLE);
            rl_sort2_show.setVisibility(View.INVISIBLE);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(showFragment);
            ft.hide(fisheryFragment);
            ft.show(webViewFragment);
            ft.commit();
            webViewFragment.play();

            isWiki = true;

            bt_fisheries.setBackgroundColor(getResources().getColor(R.color.blue_color));
            bt_shows.setBackgroundColor(getResources().getColor(R.color.blue_color));
            bt_wiki.setBackgroundColor(getResources().getColor(R.color.blue_dark_color));

            bt_fisheries.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_top_txt_size_unselected));
            bt_shows.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_top_txt_size_unselected));
            bt_wiki.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_top_txt_size_selected));
            bottomBar.setVisibility(View.INVISIBLE);
        } else if (view.getId() == ib_tab.getId()) {
            // 该按钮不做处理
        } else if (view.getId() == rl_about.getId()) { // 关于页面
            Intent intent = new Intent(this, DYPAboutActivity.class);
            startActivity(intent);
        } else if (view.getId() == rl_check_version.getId()) { // 检查新版本
            showNewVersion(true);
        } else if (view.getId() == rl_feedback.getId()) {
            Intent intent = new Intent(this, DYPFeedbackActivity.class);
            startActivity(intent);
        } else if (view.getId() == bt_city.getId()) { // 选择城市
            Intent intent = new Intent(this, DYPCitySelectionActivity.class);
            startActivityForResult(intent, RESULT_FISHERY_CITY);
        } else if (view.getId() == bt_fishery_list_type.getId()) { // 选择钓点排序类型
            Intent intent = new Intent(this, DYPFisheryTypeSelectionActivity.class);
            startActivityForResult(intent, RESULT_FISHERY_TYPE);
        } else if (view.getId() == bt_show_china.getId()) { // 晒图排序
            // The feed sort buttons act as a radio group. The chosen button is disabled and
            // coloured blue so it cannot be picked again, the other two are re-enabled and greyed,
            // and the feed fragment gets the matching sort type.
            bt_show_local.setEnabled(true);
            bt_show_square.setEnabled(true);
            bt_show_china.setEnabled(false);

            bt_show_china.setTextColor(getResources().getColor(R.color.blue_color));
            bt_show_local.setTextColor(getResources().getColor(R.color.text_gray_color));
            bt_show_square.setTextColor(getResources().getColor(R.color.text_gray_color));

            showFragment.setSortType(DYPShowListType.ShowListType_ALL);
        } else if (view.getId() == bt_show_local.getId()) {
            bt_show_local.setEnabled(false);
            bt_show_china.setEnabled(true);
            bt_show_square.setEnabled(true);

            bt_show_square.setTextColor(getResources().getColor(R.color.text_gray_color));
            bt_show_china.setTextColor(getResources().getColor(R.color.text_gray_color));
            bt_show_local.setTextColor(getResources().getColor(R.color.blue_color));

            showFragment.setSortType(DYPShowListType.ShowListType_Local);
        } else if (view.getId() == bt_show_square.getId()) {
            bt_show_square.setEnabled(false);
            bt_show_local.setEnabled(true);
            bt_show_china.setEnabled(true);

            bt_show_china.setTextColor(getResources().getColor(R.color.text_gray_color));
            bt_show_square.setTextColor(getResources().getColor(R.color.blue_color));
            bt_show_local.setTextColor(getResources().getColor(R.color.text_gray_color));

            showFragment.setSortType(DYPShowListType.ShowListType_Square);
        } else if (view.getId() == rl_give5.getId()) { // 清理缓存
            // Whatever this row's id suggests, the click clears the shared response cache and
            // confirms with a toast.
            ResponseCache.getSingleton().clear();
            ToastMaker.showToastLong(this, "缓存已清除");
        }
    }

    @Override
    public void onClick(DialogInterface arg0, int whitch) {

        // Positive button: the camera writes the full image to a file this activity names, via
        // EXTRA_OUTPUT, instead of returning a thumbnail in the result.
        if (whitch == DialogInterface.BUTTON_POSITIVE) {
            //调用系统相机
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            {
                //用户未主动选择,需要自己产生一个文件来存放照片,这里以时间戳为照片命名
                cameraPhotoPath = LocalUserFile.FOLDER_NAME + "/tmp" + System.currentTimeMillis() + ".jpg";
                // The timestamped path stays in cameraPhotoPath for onActivityResult, and
                // LocalUserFile turns the file into a URI handed to the camera app.
                Uri imageUri = LocalUserFile.uriForOtherApps(this, new File(cameraPhotoPath));
                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, RESULT_CAMERA);
            }
        } else if (whitch == DialogInterface.BUTTON_NEUTRAL) {
            arg0.dismiss();
            Intent intent = new Intent(this, MultiImageChooserActivity.class);
            // The album chooser limit is 3 images in spot mode and 10 otherwise, matching the hint
            // in the dialog title.
            if (isDiaoDian) {
                intent.putExtra(MultiImageChooserActivity.MAX_IMAGES_KEY, 3);
            } else {
                intent.putExtra(MultiImageChooserActivity.MAX_IMAGES_KEY, 10);
            }
            startActivityForResult(intent, RESULT_ALBUM);
        } else if (whitch == DialogInterface.BUTTON_NEGATIVE) {
            arg0.dismiss();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A place picked on the map counts as an answer to the location prompt, so the prompt is
        // not shown again.
        if (requestCode == RESULT_GET_LOC && resultCode == RESULT_OK) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_gps", false).commit();
        }
        // Any exception in the photo branches ends in a failure toast; the city and type branches
        // catch their own exceptions silently.
        try {
            if (requestCode == RESULT_CAMERA && resultCode == RESULT_OK) {
                // Camera result: the original at cameraPhotoPath is decoded downsampled toward
                // 800x800 and compressed into a new timestamped file. The original is deleted only
                // when decoding produced a bitmap.
                String filePath = LocalUserFile.FOLDER_NAME + "/image" + System.currentTimeMillis() + ".jpg";
                Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(cameraPhotoPath, 800, 800);
                ImageCommonFun.compressBmpToFile(bitmap, filePath);
                if (bitmap != null) {
                    bitmap.recycle();
                    File ff = new File(cameraPhotoPath);
                    ff.delete();
                }
                // Location data is added to the new file, which is then passed on as a one-item
                // list flagged as coming from the camera.
                ImageCommonFun.addGPS4Image(filePath);
                ArrayList<String> fileList = new ArrayList<String>();
                fileList.add(filePath);
                final Intent intent;
                // Spot mode sends photos to the spot editor and other modes to the upload screen;
                // the mode is read when the result arrives, not when the camera was opened.
                if (isDiaoDian) {
                    intent = new Intent(this, DYPEditFisheryInfoNewActivity.class);
                } else {
                    intent = new Intent(this, DYPUploadActivity.class);
                }
                intent.putStringArrayListExtra("files", fileList);
                intent.putExtra("TAG_IS_SOURCE_CAMERA", true);
                startActivity(intent);
            } else if (requestCode == RESULT_ALBUM && resultCode == RESULT_OK && data != null) {
                ToastMaker.showToastLong(this, "相册");
                // The chooser returns paths under "MULTIPLEFILENAMES"; they are passed on
                // unchanged as "files", without the camera flag.
                ArrayList<String> list = data.getStringArrayListExtra("MULTIPLEFILENAMES");
                final Intent intent;
                if (isDiaoDian) {
                    intent = new Intent(this, DYPEditFisheryInfoNewActivity.class);
                } else {
                    intent = new Intent(this, DYPUploadActivity.class);
                }
                intent.putStringArrayListExtra("files", list);
                startActivity(intent);
            } else if (requestCode == RESULT_FISHERY_CITY) {
                try {
                    String cityName = data.getStringExtra("name");
                    // A missing region code falls back to a fixed default. The city name is shown
                    // on the button and the code is sent to the spot fragment as a string.
                    long regionCode = data.getLongExtra("region_code", 110100);

                    bt_city.setText(cityName + " ▼");// 显示在页面

                    fisheryFragment.setRegionCode(String.valueOf(regionCode));
                } catch (Exception e) {
                }
            } else if (requestCode == RESULT_FISHERY_TYPE) {
                try {
                    // Type codes map 1 to hot, 2 to distance and 3 to free fishing; a missing
                    // extra defaults to 1, and any other value changes nothing.
                    int type = data.getIntExtra("type", 1);
                    if (type == 1) {
                        bt_fishery_list_type.setText("热门" + " ▼");// 显示在页面
                        fisheryFragment.setSortType(DYPFisheryListType.FisheryListType_Hot);
                    } else if (type == 2) {
                        bt_fishery_list_type.setText("距离" + " ▼");// 显示在页面
                        fisheryFragment.setSortType(DYPFisheryListType.FisheryListType_Distance);
                    } else if (type == 3) {
                        bt_fishery_list_type.setText("野钓" + " ▼");// 显示在页面
                        fisheryFragment.setSortType(DYPFisheryListType.FisheryListType_Free);
                    }

                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            ToastMaker.showToastLong(this, "图片获取失败");
        }
    }

    // 广播接收器
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the one action added in registerBoradcastReceiver and recomputes the badge
            // from stored state.
            if (intent.getAction().equals("msg")) {
                reloadNewMsgState();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters the receiver added in onCreate; location is closed here as well as in
        // onPause.
        unregisterReceiver(this.mBroadcastReceiver);
        LocationUtil.getSingleton().close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location runs only while the screen is in the foreground, paired with close() in
        // onPause.
        LocationUtil.getSingleton().start();
        MobclickAgent.onPageStart("VelraNoActivity");
        MobclickAgent.onResume(this);
        // The server reply comes back asynchronously on the event bus, so the badge refresh just
        // after this uses the counts already stored.
        request4GetMsg(this);
        reloadNewMsgState();
    }

    /**
     * 检查是否有新消息，结果通过事件总线发出
     */
    static void request4GetMsg(Context ctx) {
        // Sends a GET with the user id, session id and check_only=1. On success it posts a
        // HasNewMessage with "smsg_count", which optInt reads as 0 when absent; failures are
        // dropped.
        RequestHelper msgHelper = new RequestHelper(ctx, RequestKey.REQUEST_SMSG_LIST,
                new RequestCallBackDelegate() {
                    @Override
                    public void requestSuccess(int requestKey, JSONObject resultJson) {
                        BusProvider.getDefault().post(new HasNewMessage(resultJson.optInt("smsg_count")));
                    }

                    @Override
                    public void requestFail(int requestKey, String error) {
                    }
                });

        msgHelper.reqMethod = METHOD.GET;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());

        params.put("check_only", "1");
        msgHelper.requestWithParam(params);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationUtil.getSingleton().close();
        MobclickAgent.onPageEnd("VelraNoActivity");
        MobclickAgent.onPause(this);
    }

    void showNewVersion(boolean isSetting) {
        // Both versions are parsed as floats and compared as numbers. For example, a local "1.2"
        // and a server "1.3" qualify, and the dialog then shows if the postpone time has passed or
        // isSetting is true.
        float myVersion = Float.valueOf(getString(R.string.version_code));
        float newVersion = Float.valueOf(UserInfo.getSingleton().getAndroidAppVersion());
        long tm = UserInfo.getSingleton().getAndroidAppVersionTimeStamp();
        if ((newVersion > myVersion) && ((System.currentTimeMillis() > tm) || isSetting)) {
            String msg = UserInfo.getSingleton().getAndroidAppVersionInfo();
            // Carriage returns in the release notes become line breaks for the dialog.
            msg = msg.replace('\r', '\n');
            new AlertDialog.Builder(this).setTitle("更新提示").setMessage(msg)
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ToastMaker.showToastLong(VelraNoActivity.this, "版本V" + newVersion + "正在后台下载中");
                            Intent intent = new Intent(VelraNoActivity.this, AppUpgradeService.class);
                            // The download address comes from a system property with a built-in
                            // default; the upgrade service receives it together with the new
                            // version number.
                            intent.putExtra("downloadUrl", System.getProperty("velrano.app.download", "https://www.fishing-app.example/app/download.php?from=android_client"));
                            intent.putExtra("version", newVersion);
                            VelraNoActivity.this.startService(intent);
                        }
                    }).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Declining postpones automatic prompts by 3600*24*1000 = 86,400,000 ms, which
                    // is one day; the check-version row still shows the dialog at once.
                    UserInfo.getSingleton().setAndroidAppVersionTimeStamp(System.currentTimeMillis() + 3600 * 24 * 1000);
                    dialog.cancel();
                }
            }).create().show();
        }
    }

    public void reloadNewMsgState() {

        // The badge shows when the stored server count is positive or local data reports a new
        // message; otherwise it is hidden.
        if (UserInfo.getSingleton().getNewMsgCount() > 0 || LocalJsonDataMaker.hasNewMsg()) {
            iv_new_msg.setVisibility(View.VISIBLE);
        } else {
            iv_new_msg.setVisibility(View.INVISIBLE);
        }
    }
}
