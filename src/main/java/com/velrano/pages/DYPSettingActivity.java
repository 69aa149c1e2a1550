/*
 * Settings screen that maps each row in its layout to one action: opening the feedback, about,
 * push-setting or help screens, clearing cached responses, images and the "pic" preferences,
 * opening the app store listing, or checking for an update. initView sets up the title bar, then
 * looks up the rows, then registers this activity as their shared click listener, so findViews
 * must run before addListeners. The update check compares the bundled version_code string with the
 * version held by UserInfo. When the server version is newer, a dialog either starts the download
 * service or postpones the prompt by one day.
 */
package com.velrano.pages;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.AppUpgradeService;
import com.velrano.util.DYP;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.ResponseCache;

public class DYPSettingActivity extends BaseActivityNew implements View.OnClickListener {
    /**
     * These stay null until initView runs. onClick reads every row's id in turn before it reaches
     * a match, so clicks can only be handled after findViews has filled them.
     */
    RelativeLayout feedback = null, clear = null, star = null, update = null, about = null, help = null, push = null;

    @Override
    protected View getCustomView() {
        return getLayoutInflater().inflate(R.layout.activity_dyp_setting, null);
    }

    @Override
    protected void initView() {
        tb.middle.setText("设置");
        tb.left.setBackgroundResource(R.drawable.bk_back_click);
        tb.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tb.right.setVisibility(View.INVISIBLE);
        // Order matters because addListeners calls setOnClickListener on the fields that findViews
        // fills, and it would throw on null otherwise.
        findViews();
        addListeners();
    }

    @Override
    protected void initData() {
        // Nothing is fetched for this screen, so the base class's empty and loading placeholders
        // are hidden right away.
        hideEmptyView();
        hideLoadingView();
    }

    void findViews() {
        feedback = (RelativeLayout) findViewById(R.id.adyp_setting_feedback_rl);
        clear = (RelativeLayout) findViewById(R.id.adyp_setting_clear);
        star = (RelativeLayout) findViewById(R.id.adyp_setting_give_me_5_rl);
        update = (RelativeLayout) findViewById(R.id.adyp_setting_check_update_rl);
        about = (RelativeLayout) findViewById(R.id.adyp_setting_about_dyp_rl);
        help = (RelativeLayout) findViewById(R.id.adyp_setting_help_dyp_rl);
        push = (RelativeLayout) findViewById(R.id.adyp_setting_push_dyp_rl);
    }

    void addListeners() {
        feedback.setOnClickListener(this);
        clear.setOnClickListener(this);
        update.setOnClickListener(this);
        about.setOnClickListener(this);
        help.setOnClickListener(this);
        star.setOnClickListener(this);
        push.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The branches compare the clicked view's id with each row's id in a fixed order, and a
        // click that matches no row does nothing.
        if (feedback.getId() == v.getId()) {
            Intent intent = new Intent(this, DYPFeedbackActivity.class);
            startActivity(intent);
        } else if (clear.getId() == v.getId()) {
            ResponseCache.getSingleton().clear();
            ImageLocalCache.getSingleton().clearImageCache();
            // commit writes synchronously, so the toast below appears only after the "pic"
            // preferences have been emptied.
            getSharedPreferences("pic", Context.MODE_MULTI_PROCESS).edit().clear().commit();
            ToastMaker.showToastLong(this, "缓存已清除");
        } else if (update.getId() == v.getId()) {
            showNewVersion(true);
        } else if (about.getId() == v.getId()) {
            Intent intent = new Intent(this, DYPAboutActivity.class);
            startActivity(intent);
        } else if (star.getId() == v.getId()) {
            // Any installed store app may handle the market scheme; with none installed,
            // startActivity throws ActivityNotFoundException, which is caught below to show a
            // toast instead of crashing.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Couldn't launch the market !", Toast.LENGTH_SHORT).show();
            }
        } else if (help.getId() == v.getId()) {// 跳到帮助页面
            Intent intent = new Intent(this, DYPWebViewActivity.class);
            intent.putExtra("url", DYP.URL_SETTING_HELP);
            startActivity(intent);
        } else if (push.getId() == v.getId()) {
            Intent intent = new Intent(this, DYPPushSettingActivity.class);
            intent.putExtra("url", DYP.URL_SETTING_HELP);
            startActivity(intent);
        }
    }

    /**
     * Passing true bypasses the postponement timestamp. Both versions are parsed with
     * Float.valueOf, so a non-numeric string throws NumberFormatException. Example: local "2.1"
     * and server "2.3" with tm one hour ahead shows the dialog when isSetting is true; when it is
     * false, the else branch shows the up-to-date toast.
     */
    void showNewVersion(boolean isSetting) {
        float myVersion = Float.valueOf(getString(R.string.version_code));
        final float newVersion = Float.valueOf(UserInfo.getSingleton().getAndroidAppVersion());
        long tm = UserInfo.getSingleton().getAndroidAppVersionTimeStamp();
        if (newVersion > myVersion && (System.currentTimeMillis() > tm || isSetting)) {
            // Carriage returns in the release notes become newlines so the dialog breaks lines
            // where the text does.
            String msg = UserInfo.getSingleton().getAndroidAppVersionInfo().replace('\r', '\n');

            new AlertDialog.Builder(this)
                    .setTitle("更新提示")
                    .setMessage(msg)
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ToastMaker.showToastLong(DYPSettingActivity.this, "版本" + "V" + newVersion + "正在后台下载中");

                            Intent intent = new Intent(DYPSettingActivity.this,
                                    AppUpgradeService.class);
                            // A velrano.app.download system property overrides the built-in
                            // default download address.
                            intent.putExtra("downloadUrl", System.getProperty("velrano.app.download", "https://www.fishing-app.example/app/download.php?from=android_client"));
                            intent.putExtra("version", newVersion);
                            startService(intent);
                        }
                    })
                    .setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pushes the next automatic prompt 24 × 3600 × 1000 = 86,400,000 ms
                            // (one day) ahead; the condition in showNewVersion compares this value
                            // against currentTimeMillis.
                            UserInfo.getSingleton().setAndroidAppVersionTimeStamp(System.currentTimeMillis() + 24 * 3600 * 1000);
                            dialog.cancel();
                        }
                    })
                    .create().show();
        } else {
            ToastMaker.showToastLong(this, "已经是最新版本！");
        }
    }
}
