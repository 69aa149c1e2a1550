/*
 * Shows a sort-type choice screen with three tappable options and a back button, and returns the
 * chosen option to the activity that launched it. onCreate inflates the layout and runs findViews
 * before addListeners, because addListeners uses the views that findViews looked up. This activity
 * is the single click listener. onClick turns the tapped view into a type value of 1, 2 or 3, puts
 * it in the "type" extra under result code 104 and finishes. The left title button finishes
 * without setting a result.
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

public class DYPFisheryTypeSelectionActivity extends Activity implements OnClickListener{

	TextView tv_hot,tv_distance,tv_free,tv_title;
	Button bt_title_lb,bt_title_rb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_fishery_type_sort_activity);
		findViews();
		addListeners();
		// The left title button is restyled as a cancel button. Its layout params are cast to
		// RelativeLayout's, so the title bar must hold it in a RelativeLayout or the cast fails.
		bt_title_lb.setBackgroundResource(R.drawable.button_back);
		bt_title_lb.setText("取消");
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bt_title_lb
				.getLayoutParams();
		// The margins are left 10, top 3, right 5 and bottom 3 pixels.
		params.setMargins(10, 3, 5, 3);
		bt_title_lb.setLayoutParams(params);
		
		// Only the cancel button stays visible in the title bar.
		bt_title_rb.setVisibility(View.INVISIBLE);
		tv_title.setVisibility(View.INVISIBLE);
		
	}
	
	void findViews(){
		tv_hot = (TextView) findViewById(R.id.dftsa_hot_tv);
		tv_distance = (TextView) findViewById(R.id.dftsa_distance_tv);
		tv_free = (TextView) findViewById(R.id.dftsa_free_tv);
		
		bt_title_lb = (Button) findViewById(R.id.tb_lbt);
		bt_title_rb = (Button) findViewById(R.id.tb_rbt);
		tv_title = (TextView) findViewById(R.id.tb_title);
	}
	
	void addListeners(){
		tv_hot.setOnClickListener(this);
		tv_distance.setOnClickListener(this);
		tv_free.setOnClickListener(this);
		bt_title_lb.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == tv_hot.getId()){
			Intent data = new Intent();
			data.putExtra("type", 1);
			DYPFisheryTypeSelectionActivity.this.setResult(104, data);
			finish();
		}else if(v.getId() == tv_distance.getId()){
			Intent data = new Intent();
			data.putExtra("type", 2);
			DYPFisheryTypeSelectionActivity.this.setResult(104, data);
			finish();
		}
		else if(v.getId() == tv_free.getId()){
			Intent data = new Intent();
			data.putExtra("type", 3);
			DYPFisheryTypeSelectionActivity.this.setResult(104, data);
			finish();
		}else if(v.getId() == bt_title_lb.getId()){
			finish();
		}
	}

}
