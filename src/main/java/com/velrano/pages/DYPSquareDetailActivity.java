/*
 * Shows a detail feed for one plaza inside a layout-declared waterflow fragment, set up from three
 * intent extras: the plaza type, a region-code flag and the title. The fragment gets the type and
 * the square-detail sort before it is shown, and the title bar keeps only back, which closes the
 * screen.
 */
package com.velrano.pages;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.enums.DYPShowListType;
import com.velrano.fragments.DYPShowWaterFlowFragment;

public class DYPSquareDetailActivity extends BaseActivity {
	
	ImageButton bt_back;
	ImageButton bt_submit;
	TextView tv_submit;
	TextView tv_title;
	
	DYPShowWaterFlowFragment showFragment;
	boolean require_region_code = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_square_detail);

		// Only the value 1 turns the region code on; a missing extra reads as 0.
		require_region_code  = this.getIntent().getIntExtra(PLAZA_REG_CODE, 0) == 1;
		
		showFragment = (DYPShowWaterFlowFragment) this
				.getSupportFragmentManager().findFragmentById(
						R.id.adyp_main_show_fragment);
		// A missing type extra defaults to 1 and is passed on as text.
		showFragment.setPlazaType("" + getIntent().getIntExtra(PLAZA_TYPE, 1), require_region_code);
		showFragment.setSortType(DYPShowListType.ShowListType_Square_detail);
		

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.show(showFragment);
		ft.commit();

		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);

		tv_title.setText(getIntent().getStringExtra(PLAZA_TITLE));
		bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Both right-hand title bar controls are hidden because this screen has no action for
		// them.
		tv_submit.setVisibility(View.INVISIBLE);
		bt_submit.setVisibility(View.INVISIBLE);
	}

	/**
	 * Extra keys that callers must use when starting this screen.
	 */
	public static final String PLAZA_TYPE = "plazz_type";
	public static final String PLAZA_REG_CODE = "plazz_reg_code";
	public static final String PLAZA_TITLE = "plazz_title";
}
