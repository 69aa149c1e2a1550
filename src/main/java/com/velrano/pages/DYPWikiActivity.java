/*
 * Shows a page in a DYPWebViewFragment, with a share button and a back action that follows the
 * page's history. initView reads url, title and show_tool_bar from the intent, attaches the
 * fragment once under its class name and wires the toolbar: the left button runs goBack and the
 * right button runs doShare. doShare saves the app icon to local storage and opens a share panel,
 * using a fixed game link for one kind of page and the current url and title for all others. The
 * hardware back key also goes through goBack, so it steps back inside the page before leaving the
 * screen.
 */
package com.velrano.pages;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.velrano.R;
import com.velrano.fragments.DYPWebViewFragment;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageCommonFun;

import java.util.HashMap;

public class DYPWikiActivity extends BaseActivityNew {


    public String url;
    public String title;

    private DYPWebViewFragment webViewFragment;
    /**
     * Passed on to the fragment in its arguments; this activity does not read it again.
     */
    private boolean show_tool_bar = false;

    @Override
    protected View getCustomView() {
        return inflater.inflate(R.layout.activity_fragment, null);
    }

    @Override
    protected void initView() {
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        show_tool_bar = getIntent().getBooleanExtra("show_tool_bar", false);

        // Reusing the fragment found by tag keeps a restored instance instead of adding a second
        // one.
        webViewFragment = (DYPWebViewFragment) getSupportFragmentManager().findFragmentByTag(getFragmentName());
        if (webViewFragment == null) {
            webViewFragment = (DYPWebViewFragment) getFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, webViewFragment, getFragmentName()).commit();
        }
        tb.left.setBackgroundResource(R.drawable.bk_back_click);
        tb.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        tb.middle.setText(title);
        tb.right.setVisibility(View.VISIBLE);
        tb.right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doShare();
            }
        });

    }

    /**
     * Shares the launcher icon as the image: the icon is turned into a bitmap, saved locally by
     * ImageCommonFun and handed to the share panel by file path.
     */
    private void doShare() {

        Drawable drawable = getResources().getDrawable(R.drawable.ic_launcher);

        // The cast requires ic_launcher to resolve to a BitmapDrawable; any other drawable type
        // throws ClassCastException here.
        BitmapDrawable bmp = (BitmapDrawable) drawable;
        Bitmap resource = bmp.getBitmap();


        if (resource == null) {
            ToastMaker.showToastLong(this, "图片尚未加载完毕");
            return;
        }
        String imgUrl;
        imgUrl = ImageCommonFun.saveLocal(resource);

        OnekeyShare oks = new OnekeyShare();
        // The game link is kept in a local, so the url field still holds the page address for
        // later shares from this screen.
        if (url.contains("diaoyukanpiao")) {
            String gameUrl = "http://float-game.example";
            oks.setTitle("钓鱼看漂游戏");
            oks.setTitleUrl(gameUrl);
            oks.setText("Hi,给您推荐一个非常棒的游戏：钓鱼看漂" + gameUrl);
            oks.setUrl(gameUrl);
            oks.setImagePath(imgUrl);
            oks.setSilent(false);
            oks.disableSSOWhenAuthorize();
        } else {
            oks.setText("分享了一个链接:" + title + " 详情见 " + url);
            oks.setTitle("分享" + title);
            oks.setTitleUrl(url);
            oks.setUrl(url);
            oks.setImagePath(imgUrl);
            oks.setSilent(false);
        }
        // Only a completed share gives feedback, and errors and cancels produce nothing.
        oks.setCallback(new PlatformActionListener() {
            public void onError(Platform platform, int i, Throwable throwable) {
            }

            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                showCustomToast("分享成功");
            }

            public void onCancel(Platform platform, int i) {
            }
        });
        // The customize hook leaves every platform's parameters as they were set above.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
            }
        });
        oks.show(this);
    }

    /**
     * The three intent values are forwarded as the fragment's arguments under the same keys.
     */
    private Fragment getFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        bundle.putBoolean("show_tool_bar", show_tool_bar);
        return Fragment.instantiate(this, DYPWebViewFragment.class.getName(), bundle);
    }

    private String getFragmentName() {
        return DYPWebViewFragment.class.getName();
    }

    @Override
    protected void initData() {
        hideEmptyView();
        hideLoadingView();

    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Steps back in the web view history while there is any, and closes the activity only when
     * none is left.
     */
    private void goBack() {
        if (webViewFragment.wv.canGoBack()) {
            webViewFragment.wv.goBack();
        } else {
            finish();
        }
    }
}
