/*
 * Shows a notice-type choice screen with three tappable options and a back button, and returns the
 * choice to the launching activity under result code TAG_NOTICE_TYPE. onCreate runs findViews,
 * addListeners and init in that order, because the last two use the views that findViews looked
 * up. onClick sends 1, 2 or 3 as the "type" extra for the three options and then finishes. The
 * left title button finishes without setting a result.
 */
package com.velrano.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrano.R;

public class DYPNoticeTypeSelectionActivity extends Activity implements OnClickListener {

	/**
	 * This is the resultCode passed to setResult, so a caller can compare the code it receives
	 * against this constant.
	 */
	public static final int TAG_NOTICE_TYPE = 5111; 
	
	Button bt_title_lb, bt_title_rb;
	TextView tv_title;

	TextView tv_fy,tv_lg,tv_bs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_notice_type_sort_activity);
		findViews();
		addListeners();
		init();
	}

	void findViews() {
		bt_title_lb = (Button) findViewById(R.id.tb_lbt);
		bt_title_rb = (Button) findViewById(R.id.tb_rbt);
		tv_title = (TextView) findViewById(R.id.tb_title);
		
		tv_fy = (TextView) findViewById(R.id.dntsa_fy_tv);
		tv_lg = (TextView) findViewById(R.id.dntsa_lg_tv);
		tv_bs = (TextView) findViewById(R.id.dntsa_bs_tv);
	}
	
	void addListeners() {
		tv_fy.setOnClickListener(this);
		tv_lg.setOnClickListener(this);
		tv_bs.setOnClickListener(this);
		bt_title_lb.setOnClickListener(this);
	}
	
	/**
	 * Hides the right title button and turns the left one into a cancel button.
	 */
	void init(){
		bt_title_rb.setVisibility(View.INVISIBLE);
		bt_title_lb.setBackgroundResource(R.drawable.button_back);
		bt_title_lb.setText("取消");
		// The cast needs the title bar to hold the button in a RelativeLayout. The margins are
		// left 10, top 3, right 5 and bottom 3 pixels.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bt_title_lb
				.getLayoutParams();
		params.setMargins(10, 3, 5, 3);
		bt_title_lb.setLayoutParams(params);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == tv_fy.getId()){
			Intent data = new Intent();
			data.putExtra("type", 1);
			DYPNoticeTypeSelectionActivity.this.setResult(TAG_NOTICE_TYPE, data);
			finish();
		}else if(v.getId() == tv_lg.getId()){
			Intent data = new Intent();
			data.putExtra("type", 2);
			DYPNoticeTypeSelectionActivity.this.setResult(TAG_NOTICE_TYPE, data);
			finish();
		}
		else if(v.getId() == tv_bs.getId()){
			Intent data = new Intent();
			data.putExtra("type", 3);
			DYPNoticeTypeSelectionActivity.this.setResult(TAG_NOTICE_TYPE, data);
			finish();
		}else if(v.getId() == bt_title_lb.getId()){
			finish();
		}
	}

}
