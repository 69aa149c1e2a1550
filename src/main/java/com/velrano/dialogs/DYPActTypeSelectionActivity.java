/*
 * Picker activity that offers three choices and returns the pick with result code 104 and two
 * extras, an int "type" and a display "name", then finishes. The all choice sends -1, while the
 * other two read their type ids from the config held by UserInfo's singleton at click time. The
 * left title button is restyled as a cancel button and only finishes, leaving no result set; the
 * right button and the title are hidden.
 */
package com.velrano.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;

public class DYPActTypeSelectionActivity extends Activity implements
		View.OnClickListener {

	Button bt_title_lb;
	Button bt_title_rb;
	TextView tv_title;

	TextView by_all;
	TextView by_fishy;
	TextView by_shop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_act_type_sort_activity);

		findViews();
		addListeners();

		bt_title_lb.setBackgroundResource(R.drawable.button_back);
		bt_title_lb.setText("取消");

		// The cast requires tb_lbt to sit directly in a RelativeLayout, and setMargins takes
		// pixels, not dp, so the gaps change with screen density.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bt_title_lb.getLayoutParams();
		params.setMargins(10, 3, 5, 3);
		bt_title_lb.setLayoutParams(params);

		bt_title_rb.setVisibility(View.INVISIBLE);

		tv_title.setVisibility(View.INVISIBLE);

	}

	void findViews() {
		by_all = (TextView) findViewById(R.id.by_all);
		by_fishy = (TextView) findViewById(R.id.by_fishy);
		by_shop = (TextView) findViewById(R.id.by_shop);

		bt_title_lb = (Button) findViewById(R.id.tb_lbt);
		bt_title_rb = (Button) findViewById(R.id.tb_rbt);
		tv_title = (TextView) findViewById(R.id.tb_title);
	}

	void addListeners() {
		by_all.setOnClickListener(this);
		by_shop.setOnClickListener(this);
		by_fishy.setOnClickListener(this);

		bt_title_lb.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == by_all.getId()) {
			Intent data = new Intent();
			data.putExtra("type", -1);
			data.putExtra("name", "全部");
			setResult(104, data);
			finish();
		} else if (v.getId() == by_fishy.getId()) {
			Intent data = new Intent();
			data.putExtra("type", UserInfo.getSingleton().getConfigbean()
					.getActivity_type_info().getFishery().getTypeid());
			data.putExtra("name", "按钓点");
			setResult(104, data);
			finish();
		} else if (v.getId() == by_shop.getId()) {
			Intent data = new Intent();
			data.putExtra("type", UserInfo.getSingleton().getConfigbean()
					.getActivity_type_info().getShop().getTypeid());
			data.putExtra("name", "按渔具店");
			setResult(104, data);
			finish();
		} else if (v.getId() == bt_title_lb.getId()) {
			finish();
		}

	}

}
