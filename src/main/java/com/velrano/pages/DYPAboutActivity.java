/*
 * Shows the about screen: a title bar whose left button closes it, and a version line joined from
 * two string resources.
 */
package com.velrano.pages;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.velrano.R;

public class DYPAboutActivity extends BaseActivityNew {

	TextView tv_version;
	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.activity_about, null);
	}

	@Override
	protected void initView() {
		tb.middle.setText("关于钓友派");
		tb.right.setVisibility(View.INVISIBLE);
		tb.left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tb.left.setBackgroundResource(R.drawable.bk_back_click);
		tv_version = (TextView) findViewById(R.id.aa_version_tv);
		tv_version.setText(getText(R.string.about_version).toString()+getText(R.string.version_code).toString());
	}

	@Override
	protected void initData() {
		// Nothing is loaded here, so both shared overlays are hidden as soon as the screen is
		// built.
		hideEmptyView();
		hideLoadingView();
	}

}
