/*
 * Shows the text of one notice, passed as the TAG_NOTICE_INFO string extra, under a fixed title.
 */
package com.velrano.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;

public class DYPNoticeInfoActivity extends Activity implements View.OnClickListener {
	public static final String TAG_NOTICE_INFO = "TAG_NOTICE_INFO";
	ImageButton bt_back;
	ImageButton bt_submit;
	TextView tv_submit;
	TextView tv_title;
	TextView tv_info;
	
	String infoStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_info);
		
		// When the extra is missing the value is null, and the text view then shows nothing.
		infoStr = getIntent().getStringExtra(TAG_NOTICE_INFO);
		
		findViews();
		addListeners();
		
		tv_title.setText("公告详情");
		// The shared title bar's submit controls are hidden, and onClick acts only on the back
		// button.
		bt_submit.setVisibility(View.INVISIBLE);
		tv_submit.setVisibility(View.INVISIBLE);
		tv_info.setText(infoStr);
	}
	
	void findViews() {
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		tv_info = (TextView) findViewById(R.id.ani_inf_tv);
	}
	
	void addListeners() {
		bt_back.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (bt_back.getId() == v.getId()) {
			finish();
		}
	}

}
