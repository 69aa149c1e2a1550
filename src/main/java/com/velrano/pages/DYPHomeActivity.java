/*
 * Hosts the main screen as five fragment tabs in a MyFragmentTabHost and opens on the third tab.
 * On creation it reads the config, starts the navigation manager, creates the local folder and
 * registers a broadcast receiver and an event bus subscriber. It then shows a stored one-time
 * notice and an update prompt when they apply. Red dots on the message and discovery tabs are set
 * in onResume from UserInfo, local data and preferences, and are updated by "msg" broadcasts and
 * HasNewMessage events. Activity results for album, camera, owner selection and city change are
 * passed on to the matching fragment.
 */
package com.velrano.pages;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.velrano.R;
import com.velrano.baidu.map.BaiduNavManager;
import com.velrano.bean.ConfigBean;
import com.velrano.bean.HasNewMessage;
import com.velrano.bean.RefreshWeatherEvent;
import com.velrano.bean.UploadImageCompletedEvent;
import com.velrano.fragments.DYPFindFragment;
import com.velrano.fragments.DYPMessageFragment;
import com.velrano.fragments.DYPNearByFragment;
import com.velrano.fragments.DYPShowMainFragment;
import com.velrano.fragments.DYPWeatherFragment;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.util.AppUpgradeService;
import com.velrano.util.LocalUserFile;
import com.velrano.util.ToastMaker;
import com.squareup.otto.BusProvider;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

/**
 * 首页tab容器
 * 
 */
@SuppressLint("InflateParams")
public class DYPHomeActivity extends FragmentActivity {

    private MyFragmentTabHost mTabHost = null;
    // 定义一个布局
    private LayoutInflater layoutInflater;
    // 定义数组来存放Fragment界面
    @SuppressWarnings("rawtypes")
    private Class fragmentArray[] = {DYPWeatherFragment.class, DYPNearByFragment.class, DYPShowMainFragment.class, DYPMessageFragment.class, DYPFindFragment.class};
    // 定义数组来存放按钮图片
    private int mImageViewArray[] = {R.drawable.tab_zhishu_btn, R.drawable.tab_fujin_btn, R.drawable.tab_shaitu_btn, R.drawable.tab_xiaoxi_btn, R.drawable.tab_faxian_btn};
    // 选项卡文本
    private String mTextviewArray[] = {"指数", "附近", "晒图", "消息", "发现"};

    public static final int RESULT_FISHERY_CITY = 0x00000067;

    public static final int RESULT_FISHERY_TYPE = 0x00000068;
    /**
     * Request code checked in onActivityResult; a successful result sets the first_gps preference
     * to false.
     */
    public static final int RESULT_GET_LOC = 0x00000069;

    private ConfigBean config;

    public int index = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_tab);// 载入Activity界面布局文件
        // The config is read once here and used later by reloadNewFind.
        config = UserInfo.getSingleton().getConfigbean();

        BaiduNavManager.getSingleton().startInit(this);

        // Creates the local folder and any missing parents if it does not exist yet.
        File dir = new File(LocalUserFile.FOLDER_NAME);
        if (!dir.exists()) {
            dir.mkdirs();// 没有文件夹则创建
        }

        initView();
        registerBoradcastReceiver();
        BusProvider.getDefault().register(this);// 注册事件总线

        check1001();

        // 检查新版本
        showNewVersion(false);
    }

    private void check1001() {

        // The notice appears only when both the message and the URL preferences are non-empty.
        String msg = PreferenceManager.getDefaultSharedPreferences(this).getString("msg_1001", "");
        final String url = PreferenceManager.getDefaultSharedPreferences(this).getString("url_1001", "");

        if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(url)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            // The dialog can't be dismissed by back or outside taps, so its only button, which
            // opens the URL, is the one way out.
            builder.setCancelable(false);
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openWebUrl(url);
                }
            });
            builder.create().show();
        }
    }

    private void openWebUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        // Both preferences are cleared before finishing, so the notice does not come back on the
        // next launch.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("url_1001", "").putString("msg_1001", "").commit();
        finish();
    }

    void showNewVersion(boolean isSetting) {
        // Versions are compared as floats: local 1.5 against remote 1.6 prompts, equal values do
        // not. A non-numeric string makes Float.valueOf throw NumberFormatException.
        final float myVersion = Float.valueOf(getString(R.string.version_code));
        final float newVersion = Float.valueOf(UserInfo.getSingleton().getAndroidAppVersion());
        long tm = UserInfo.getSingleton().getAndroidAppVersionTimeStamp();
        // Unless called from settings, the prompt waits until the stored timestamp has passed;
        // isSetting skips that wait.
        if (newVersion > myVersion && (System.currentTimeMillis() > tm || isSetting)) {
            // Carriage returns in the version notes are turned into newlines for the dialog.
            String msg = UserInfo.getSingleton().getAndroidAppVersionInfo().replace('\r', '\n');
            new AlertDialog.Builder(this).setTitle("更新提示").setMessage(msg).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ToastMaker.showToastLong(DYPHomeActivity.this, "版本V" + newVersion + "正在后台下载中");
                    Intent it = new Intent(DYPHomeActivity.this, AppUpgradeService.class);
                    it.putExtra("downloadUrl", System.getProperty("velrano.app.download", "https://downloads.example/app/download.php?from=android_client"));
                    it.putExtra("version", newVersion);
                    startService(it);
                }
            }).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining moves the next prompt 86,400,000 ms, one day, past now.
                    UserInfo.getSingleton().setAndroidAppVersionTimeStamp(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
                    dialog.cancel();
                }
            }).create().show();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate, the broadcast receiver and the bus
        // subscription.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
        BusProvider.getDefault().unregister(this);
    }

    ImageView iv_new_msg;
    ImageView iv_new_find;

    @Subscribe
    public void onHasNewMessage(HasNewMessage event) {
        if (event.getCount() > 0) {
            iv_new_msg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化组件
     */
    public void initView() {
        layoutInflater = LayoutInflater.from(this);

        mTabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // 得到fragment的个数
        int count = fragmentArray.length;

        // Each tab gets a spec tagged with its label, the indicator view from getTabItemView and
        // its fragment class.
        for (int i = 0; i < count; i++) {
            // 为每一个Tab按钮设置图标、文字和内容
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
            // 将Tab按钮添加进Tab选项卡中
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
            // 设置Tab分隔线
            mTabHost.getTabWidget().setDividerDrawable(R.color.white_color);
        }
        // Opens on tab 2, the third entry of the arrays.
        mTabHost.setCurrentTab(2);
    }

    /**
     * 给Tab按钮设置图标和文字
     */
    private View getTabItemView(final int index) {
        View view = layoutInflater.inflate(R.layout.tab_item, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.tab_item_image);
        // Icon taps go to doubleClickItem with the index captured for this tab.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doubleClickItem(index);
            }
        });
        imageView.setImageResource(mImageViewArray[index]);

        TextView textView = (TextView) view.findViewById(R.id.tab_item_text);
        textView.setText(mTextviewArray[index]);

        // Tabs 3 and 4 keep their red dot views in fields. The dots start visible and onResume
        // then sets their real state.
        if (index == 3) {
            iv_new_msg = (ImageView) view.findViewById(R.id.red);
            iv_new_msg.setVisibility(View.VISIBLE);
        }

        if (index == 4) {
            iv_new_find = (ImageView) view.findViewById(R.id.red);
            iv_new_find.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void doubleClickItem(int index) {
        // Tapping the tab already shown posts a refresh event for tab 0 or tab 2 and does nothing
        // for the others; tapping another tab switches to it.
        if (index == mTabHost.getCurrentTab()) {
            if (index == 0) {
                BusProvider.getDefault().post(new RefreshWeatherEvent());
            } else if (index == 2) {
                BusProvider.getDefault().post(new UploadImageCompletedEvent());
            }
        } else {
            mTabHost.setCurrentTab(index);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_GET_LOC && resultCode == RESULT_OK) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_gps", false).commit();
        } else if (requestCode == DYPShowMainFragment.RESULT_ALBUM || requestCode == DYPShowMainFragment.RESULT_CAMERA || requestCode == DYPShowMainFragment.SELECT_OWNID) {
            getSupportFragmentManager().findFragmentByTag(DYPShowMainFragment.class.getName()).onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == DYPWeatherFragment.CHANGE_CITY) {
            getSupportFragmentManager().findFragmentByTag(DYPWeatherFragment.class.getName()).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Runs on every resume, including the first one after onCreate, so the red dots always
        // reflect current data.
        reloadNewMsgState();
        reloadNewFind();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Time of the last back press that showed the exit hint.
     */
    long exitTime = 0;

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. A press at t shows the hint and one at t+1500 finishes;
        // one at t+2500 shows the hint again and restarts the window.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    // 红点显示
    private void reloadNewFind() {
        // Any exception, for example from a null list, is swallowed and leaves the dot as it was.
        try {
            List<ConfigBean.PlazaTypeInfoDYP.TypesDYP> discovery_info = config.getDiscovery_info();
            for (ConfigBean.PlazaTypeInfoDYP.TypesDYP item : discovery_info) {
                // An item counts as new when its stored "<id>_ver" preference, "-1" if absent,
                // differs from the version in the config; one such item is enough to show the dot.
                if (!PreferenceManager.getDefaultSharedPreferences(this).getString(item.getId() + "_ver", "-1").equals(item.getVer())) {
                    iv_new_find.setVisibility(View.VISIBLE);
                    return;
                }
            }
            // Reached only when every item matched its stored version.
            iv_new_find.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    public void reloadNewMsgState() {
        // The dot shows when the stored count is positive or local data reports new messages;
        // otherwise it becomes INVISIBLE and keeps its space.
        if (UserInfo.getSingleton().getNewMsgCount() > 0 || LocalJsonDataMaker.hasNewMsg()) {
            iv_new_msg.setVisibility(View.VISIBLE);
        } else {
            iv_new_msg.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * 注册广播接收者：有新消息时刷新消息tab红点
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        // Only broadcasts with the action "msg" reach the receiver.
        myIntentFilter.addAction("msg");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * 广播接收器
     */

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("msg")) {
                reloadNewMsgState();
            }
        }
    };
}
