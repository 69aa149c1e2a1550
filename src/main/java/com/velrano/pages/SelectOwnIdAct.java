/*
 * Shows the activity_select_own_id layout and adds no view setup or data loading of its own.
 */
package com.velrano.pages;

import android.view.View;

import com.velrano.R;

public class SelectOwnIdAct extends BaseActivityNew {

	@Override
	protected View getCustomView() {
		return getLayoutInflater()
				.inflate(R.layout.activity_select_own_id, null);
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

}
