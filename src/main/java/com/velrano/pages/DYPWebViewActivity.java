/*
 * Shows the web page named by the TAG_URL extra inside the DYPWebViewFragment found in the layout,
 * and keeps the toolbar title in step with it. initView hands the URL to the fragment and
 * registers this activity as its callback, and the fragment then reports page titles through
 * getWebViewTitle. Seven fixed help URLs get the help label instead of the page title.
 */
package com.velrano.pages;

import android.view.View;

import com.velrano.R;
import com.velrano.callback.DYPWebViewCallback;
import com.velrano.fragments.DYPWebViewFragment;
import com.velrano.util.DYP;

public class DYPWebViewActivity extends BaseActivityNew implements DYPWebViewCallback {
	
	public static final String TAG_URL = "url"; // String
	
	String url;
	DYPWebViewFragment webFragment;
	
	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.activity_webview, null);
	}
	
	@Override
	protected void initView() {
		url = getIntent().getStringExtra(TAG_URL);
		findViews();
		// getWebViewTitle tests the same seven URLs, so a help page added to one list must also be
		// added to the other.
		if (url.equals(DYP.URL_HOW_TO_TUIGUANG_FISHEY)
			|| url.equals(DYP.URL_HOW_TO_UPLOAD_FISHEY)
			|| url.equals(DYP.URL_LVL_ABOUT)
			|| url.equals(DYP.URL_LVL_HOW_TO_GET_FISHEY)
			|| url.equals(DYP.URL_LVL_HOW_TO_IMPROVE)
			|| url.equals(DYP.URL_LVL_USEFUL)
			|| url.equals(DYP.URL_SETTING_HELP)) {
			
			tb.middle.setText("帮助");
		}
		
		tb.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tb.left.setBackgroundResource(R.drawable.bk_back_click);
		tb.right.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void initData() {
		hideEmptyView();
		hideLoadingView();
	}
	
	void findViews() {
		webFragment = (DYPWebViewFragment)getSupportFragmentManager().findFragmentById(R.id.av_webview_fragement);
		// The callback is set before setURL so that titles from the first load can reach this
		// activity.
		webFragment.callback = this;
		webFragment.setURL(url, false);
	}
	
	@Override
	public void getWebViewTitle(String title) {
		if (!url.equals(DYP.URL_HOW_TO_TUIGUANG_FISHEY)
				&& !url.equals(DYP.URL_HOW_TO_UPLOAD_FISHEY)
				&& !url.equals(DYP.URL_LVL_ABOUT)
				&& !url.equals(DYP.URL_LVL_HOW_TO_GET_FISHEY)
				&& !url.equals(DYP.URL_LVL_HOW_TO_IMPROVE)
				&& !url.equals(DYP.URL_LVL_USEFUL)
				&& !url.equals(DYP.URL_SETTING_HELP)) {
			tb.middle.setText(title);
		} else {
			tb.middle.setText("帮助");
		}
	}
}
