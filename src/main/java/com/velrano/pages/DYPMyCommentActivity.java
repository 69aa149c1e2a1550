/*
 * Shows the user's own comments split over four tabs, each backed by a fragment declared in the
 * activity_my_comment layout. onCreate inflates the layout, then findViews looks up the toolbar
 * views, the tab buttons and the four fragments, sets each fragment's list mode, and commits a
 * transaction that leaves only the show fragment visible. After addListeners wires the buttons,
 * onClick handles each tab tap: it swaps which fragment is visible, reloads it, and moves the
 * highlight (blue text plus the matching selected_iv_N marker) to the tapped tab. The fragments
 * are found by id rather than created, so they exist only once the layout has been inflated.
 */
package com.velrano.pages;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.enums.DYPFisheryListType;
import com.velrano.enums.DYPShowListType;
import com.velrano.fragments.DYPActivityFragment;
import com.velrano.fragments.DYPFisheryWaterFlowFragment;
import com.velrano.fragments.DYPShopFragment;
import com.velrano.fragments.DYPShowWaterFlowFragmentV2;

public class DYPMyCommentActivity extends FragmentActivity implements View.OnClickListener{
	/**
	 * References to the four layout-declared fragments; the FragmentManager owns them, and these
	 * fields are only used to toggle their visibility and trigger reloads.
	 */
	DYPShowWaterFlowFragmentV2 showFragment;
	DYPFisheryWaterFlowFragment fisheryFragment;
	DYPShopFragment shopFragment;
	DYPActivityFragment activityFragment;
	
	ImageButton bt_back;
	ImageButton bt_submit;
	TextView tv_submit;
	TextView tv_title;
	
	Button bt_show;
	Button bt_fishery;
	Button bt_shop;
	Button bt_act;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must run before findViews, because both the views and the fragments are
		// looked up by id and would come back null before the layout is inflated.
		setContentView(R.layout.activity_my_comment);
		findViews();
		// Runs after findViews because it registers this activity on the button fields that
		// findViews fills in.
		addListeners();
		
		tv_title.setText("我的评论");
		// The right-hand toolbar text and image button have no role on this screen; INVISIBLE
		// rather than GONE keeps their space, so the title does not shift.
		tv_submit.setVisibility(View.INVISIBLE);
		bt_submit.setVisibility(View.INVISIBLE);
	}
	
	void findViews(){
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		
		bt_show = (Button) findViewById(R.id.amc_show_comment_bt);
		bt_fishery = (Button) findViewById(R.id.amc_fishery_comment_bt);
		bt_shop = (Button) findViewById(R.id.amc_shop_comment_bt);
		bt_act = (Button) findViewById(R.id.amc_act_comment_bt);
		
		// Each list mode is assigned right after lookup and before the first refresh, so the first
		// load already uses the my-comment mode.
		showFragment = (DYPShowWaterFlowFragmentV2) getSupportFragmentManager().findFragmentById(R.id.amc_main_show_fragment);
		showFragment.sortType = DYPShowListType.ShowListType_MyComment;
		fisheryFragment = (DYPFisheryWaterFlowFragment) getSupportFragmentManager().findFragmentById(R.id.amc_main_fishery_fragment);
		fisheryFragment.sortType = DYPFisheryListType.FisheryListType_MyComment;
		shopFragment = (DYPShopFragment) getSupportFragmentManager().findFragmentById(R.id.amc_main_shop_fragment);
		shopFragment.setType(2);
		activityFragment = (DYPActivityFragment) getSupportFragmentManager().findFragmentById(R.id.amc_main_activity_fragment);
		activityFragment.type = 2;
		
		// Initial state: only the show tab is visible. commit() only schedules the transaction, so
		// the refresh() below runs before the hide and show calls take effect.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(fisheryFragment);
		ft.hide(shopFragment);
		ft.hide(activityFragment);
		ft.show(showFragment);
		ft.commit();
		showFragment.refresh();
	}
	
	void addListeners(){
		bt_back.setOnClickListener(this);
		bt_show.setOnClickListener(this);
		bt_fishery.setOnClickListener(this);
		bt_shop.setOnClickListener(this);
		bt_act.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps are matched by comparing view ids; the back button just closes the activity.
		if(bt_back.getId()==v.getId()){
			finish();
		} else if(bt_show.getId()==v.getId()){
			// Every tab branch follows the same pattern: one transaction shows the tapped fragment
			// and hides the other three, the fragment is reloaded, the tapped button turns blue
			// and the rest gray, and only its marker stays visible.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.show(showFragment);
			ft.hide(fisheryFragment);
			ft.hide(shopFragment);
			ft.hide(activityFragment);
			ft.commit();
			showFragment.refresh();
			bt_show.setTextColor(getResources().getColor(R.color.blue_color));
			bt_fishery.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_shop.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_act.setTextColor(getResources().getColor(R.color.text_gray_color));
			// Marker numbering for this screen: 1 show, 2 fishery, 3 shop, 4 activity.
			findViewById(R.id.selected_iv_1).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_iv_2).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_3).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_4).setVisibility(View.GONE);
		} else if(bt_fishery.getId()==v.getId()){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.show(fisheryFragment);
			ft.hide(showFragment);
			ft.hide(shopFragment);
			ft.hide(activityFragment);
			ft.commit();
			// The fishery tab is reloaded through setSortType with the same my-comment mode
			// assigned in findViews, instead of through refresh().
			fisheryFragment.setSortType(DYPFisheryListType.FisheryListType_MyComment);
			bt_fishery.setTextColor(getResources().getColor(R.color.blue_color));
			bt_show.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_shop.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_act.setTextColor(getResources().getColor(R.color.text_gray_color));
			findViewById(R.id.selected_iv_2).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_iv_1).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_3).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_4).setVisibility(View.GONE);
		} else if(bt_shop.getId()==v.getId()){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.show(shopFragment);
			ft.hide(fisheryFragment);
			ft.hide(showFragment);
			ft.hide(activityFragment);
			ft.commit();
			shopFragment.refresh();
			bt_shop.setTextColor(getResources().getColor(R.color.blue_color));
			bt_fishery.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_show.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_act.setTextColor(getResources().getColor(R.color.text_gray_color));
			findViewById(R.id.selected_iv_3).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_iv_1).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_2).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_4).setVisibility(View.GONE);
		} else if(bt_act.getId()==v.getId()){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.show(activityFragment);
			ft.hide(shopFragment);
			ft.hide(fisheryFragment);
			ft.hide(showFragment);
			ft.commit();
			// The activity fragment reloads with the type value 2 that findViews assigned to it.
			activityFragment.refresh();
			bt_act.setTextColor(getResources().getColor(R.color.blue_color));
			bt_shop.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_fishery.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_show.setTextColor(getResources().getColor(R.color.text_gray_color));
			findViewById(R.id.selected_iv_4).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_iv_1).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_2).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_3).setVisibility(View.GONE);
		}
	}
}
