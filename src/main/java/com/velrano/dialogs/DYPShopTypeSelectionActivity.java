/*
 * Shows a two-option sort choice for shops plus a back button, and returns the choice to the
 * launching activity. It inflates its own layout but looks up the two options by the dftsa_ view
 * ids. onClick returns 1 or 2 as the "type" extra under result code 104 and finishes. The left
 * title button finishes without setting a result.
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

public class DYPShopTypeSelectionActivity extends Activity implements OnClickListener{

	TextView tv_hot,tv_distance,tv_title;
	Button bt_title_lb,bt_title_rb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_shop_type_sort_activity);
		findViews();
		addListeners();
		bt_title_lb.setBackgroundResource(R.drawable.button_back);
		bt_title_lb.setText("取消");
		
		// The cast requires the left button to sit in a RelativeLayout title bar.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bt_title_lb
				.getLayoutParams();
		params.setMargins(10, 3, 5, 3);
		bt_title_lb.setLayoutParams(params);
		
		// The right button and the title are hidden, so only cancel stays in the title bar.
		bt_title_rb.setVisibility(View.INVISIBLE);
		tv_title.setVisibility(View.INVISIBLE);
		
	}
	
	void findViews(){
		tv_hot = (TextView) findViewById(R.id.dftsa_hot_tv);
		tv_distance = (TextView) findViewById(R.id.dftsa_distance_tv);	
		bt_title_lb = (Button) findViewById(R.id.tb_lbt);
		bt_title_rb = (Button) findViewById(R.id.tb_rbt);
		tv_title = (TextView) findViewById(R.id.tb_title);
	}
	
	void addListeners(){
		tv_hot.setOnClickListener(this);
		tv_distance.setOnClickListener(this);
		bt_title_lb.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == tv_hot.getId()){
			Intent data = new Intent();
			data.putExtra("type", 1);
			DYPShopTypeSelectionActivity.this.setResult(104, data);
			finish();
		}else if(v.getId() == tv_distance.getId()){
			Intent data = new Intent();
			data.putExtra("type", 2);
			DYPShopTypeSelectionActivity.this.setResult(104, data);
			finish();
		}
		else if(v.getId() == bt_title_lb.getId()){
			finish();
		}
	}

}
