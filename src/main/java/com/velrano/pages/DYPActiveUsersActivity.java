/*
 * Hosts a fragment listing users related to an activity. The intent's "users" JSON, "owner_uid"
 * and "type" extras are read when the layout is inflated. initView then hands them to the fragment
 * as arguments and sets up the title bar's back button.
 */
package com.velrano.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.velrano.R;
import com.velrano.fragments.DYPActiveUsersFragment;

public class DYPActiveUsersActivity extends BaseActivityNew {
	String json, owner_uid;
	private int type;

	@Override
	protected View getCustomView() {
		json = getIntent().getStringExtra("users");
		owner_uid = getIntent().getStringExtra("owner_uid");
		type = getIntent().getIntExtra("type", -1);
		return getLayoutInflater().inflate(R.layout.activity_fragment, null);
	}

	@Override
	protected void initView() {
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.container, getFragment(), getFragmentName()).commit();
		tb.left.setBackgroundResource(R.drawable.bk_back_click);
		tb.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tb.middle.setText("相关用户");
		tb.right.setVisibility(View.INVISIBLE);
	}

	private Fragment getFragment() {
		Bundle bundle = new Bundle();
		try {
			bundle.putString("json", json);
			bundle.putString("owner_uid", owner_uid);
			bundle.putInt("type", type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The fragment receives the extras unchanged as its argument bundle and is added with its
		// class name as tag.
		return Fragment.instantiate(this,
				DYPActiveUsersFragment.class.getName(), bundle);
	}

	private String getFragmentName() {
		return DYPActiveUsersFragment.class.getName();
	}

	@Override
	protected void initData() {
		hideEmptyView();
		hideLoadingView();
	}

}
