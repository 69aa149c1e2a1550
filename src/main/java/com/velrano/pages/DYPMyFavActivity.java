/*
 * Shows the user's favourites over five tabs (friend, show, fishery, wiki and shop), each a
 * fragment declared in the activity_my_fav layout. onCreate inflates the layout, and findViews
 * looks up the views and fragments, sets the list modes, and commits a transaction that leaves
 * only the friend fragment visible. addListeners then routes every button to onClick. The
 * right-hand toolbar text toggles an edit mode that is pushed to all five fragments at once, so
 * hidden tabs stay in the same mode as the visible one. A tab tap records the tab index, swaps
 * which fragment is visible, reloads it and moves the highlight.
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
import com.velrano.fragments.DYPFisheryWaterFlowFragment;
import com.velrano.fragments.DYPFriendFragment;
import com.velrano.fragments.DYPShopFragment;
import com.velrano.fragments.DYPShowWaterFlowFragmentV2;
import com.velrano.fragments.DYPWikiListFragment;

public class DYPMyFavActivity extends FragmentActivity implements View.OnClickListener{
	/**
	 * References to the five layout-declared fragments. The FragmentManager owns them, and this
	 * activity only toggles their visibility, reloads them and sets their edit mode.
	 */
	DYPShowWaterFlowFragmentV2 showFragment;
	DYPFisheryWaterFlowFragment fisheryFragment;
	DYPShopFragment shopFragment;
	DYPFriendFragment friendFragment;
	DYPWikiListFragment wikiFragment;
	
	ImageButton bt_back;
	ImageButton bt_submit;
	TextView tv_submit;
	TextView tv_title;
	
	Button bt_friend;
	Button bt_show;
	Button bt_fishery;
	Button bt_wiki;
	Button bt_shop;
	
	/**
	 * Index of the selected tab. Each constant equals the N of the selected_iv_N marker shown for
	 * that tab; for example, tab_wiki = 3 pairs with selected_iv_3. The field starts at
	 * tab_friend, which matches the friend fragment that findViews shows.
	 */
	int tab = 0;
	static final int tab_friend = 0;
	static final int tab_show = 1;
	static final int tab_fishery = 2;
	static final int tab_wiki = 3;
	static final int tab_shop = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_fav);
		findViews();
		addListeners();
		
		// The label set here is also the value onClick compares against to choose the toggle
		// direction, so the two literals must stay identical or the first tap will turn editing
		// off instead of on.
		tv_title.setText("我的收藏");
		tv_submit.setText("编辑");
		// The single-argument setTextSize interprets 18 as scaled pixels.
		tv_submit.setTextSize(18);
	}
	
	void findViews(){
		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		
		showFragment = (DYPShowWaterFlowFragmentV2) getSupportFragmentManager().findFragmentById(R.id.amf_main_show_fragment);
		// List modes are set before any refresh. The friend and wiki fragments get no mode here,
		// and the shop fragment gets type 1 (the comment screen passes 2).
		showFragment.sortType = DYPShowListType.ShowLIstType_MyFav;
		fisheryFragment = (DYPFisheryWaterFlowFragment) getSupportFragmentManager().findFragmentById(R.id.amf_main_fishery_fragment);
		fisheryFragment.sortType = DYPFisheryListType.FisheryLIstType_MyFav;
		friendFragment = (DYPFriendFragment) getSupportFragmentManager().findFragmentById(R.id.amf_main_friends_fragment);
		wikiFragment = (DYPWikiListFragment) getSupportFragmentManager().findFragmentById(R.id.amf_main_wiki_fragment);
		shopFragment = (DYPShopFragment) getSupportFragmentManager().findFragmentById(R.id.amf_main_shop_fragment);
		shopFragment.setType(1);
		
		bt_friend = (Button) findViewById(R.id.amf_friend_bt);
		bt_show = (Button) findViewById(R.id.amf_show_bt);
		bt_fishery = (Button) findViewById(R.id.amf_fishery_bt);
		bt_wiki = (Button) findViewById(R.id.amf_wiki_bt);
		bt_shop = (Button) findViewById(R.id.amf_shop_bt);
		
		// Initial state: only the friend tab is visible. commit() only schedules the change, so
		// friendFragment.refresh() runs before the transaction executes.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(fisheryFragment);
		ft.hide(wikiFragment);
		ft.hide(showFragment);
		ft.hide(shopFragment);
		ft.show(friendFragment);
		ft.commit();
		friendFragment.refresh();
	}
	
	void addListeners(){
		bt_back.setOnClickListener(this);
		// Both the image button and the text view on the right are registered, but only the text
		// view's click changes anything in onClick.
		bt_submit.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
		bt_friend.setOnClickListener(this);
		bt_show.setOnClickListener(this);
		bt_fishery.setOnClickListener(this);
		bt_wiki.setOnClickListener(this);
		bt_shop.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(bt_back.getId()==v.getId()){
			finish();
		} else if(bt_submit.getId()==v.getId()){
			// the right image button has no action here
		} else if(tv_submit.getId()==v.getId()){
			// Edit toggle. If the label still reads as it did in onCreate, the label switches to
			// the other text and all five fragments enter edit mode. Any other label restores the
			// original text and turns edit mode off in all five. Because every fragment is
			// updated, switching tabs mid-edit keeps the mode consistent.
			if(tv_submit.getText().equals("编辑")){
				tv_submit.setText("完成");
				friendFragment.setEdit(true);
				showFragment.setEdit(true);
				fisheryFragment.setEdit(true);
				wikiFragment.setEdit(true);
				shopFragment.setEdit(true);
			} else {
				tv_submit.setText("编辑");
				friendFragment.setEdit(false);
				showFragment.setEdit(false);
				fisheryFragment.setEdit(false);
				wikiFragment.setEdit(false);
				shopFragment.setEdit(false);
			}
		} else if(bt_friend.getId()==v.getId()){
			// The tab index is recorded first. Then one transaction hides the other four fragments
			// and shows this one, and a reload, the recoloring and the marker update follow.
			tab = tab_friend;
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(fisheryFragment);
			ft.hide(shopFragment);
			ft.hide(showFragment);
			ft.hide(wikiFragment);
			ft.show(friendFragment);
			ft.commit();
			friendFragment.refresh();
			bt_friend.setTextColor(getResources().getColor(R.color.blue_color));
			bt_show.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_fishery.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_wiki.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_shop.setTextColor(getResources().getColor(R.color.text_gray_color));
			// Marker numbering for this screen: 0 friend, 1 show, 2 fishery, 3 wiki, 4 shop.
			// Exactly one marker is left visible.
			findViewById(R.id.selected_iv_0).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_iv_1).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_2).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_3).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_4).setVisibility(View.GONE);
		} else if(bt_show.getId()==v.getId()){
			tab = tab_show;
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(fisheryFragment);
			ft.hide(friendFragment);
			ft.hide(wikiFragment);
			ft.hide(shopFragment);
			ft.show(showFragment);
			ft.commit();
			// As in the other branches, the reload is called right after commit(), so it runs
			// before the scheduled visibility change is applied.
			showFragment.refresh();
			bt_show.setTextColor(getResources().getColor(R.color.blue_color));
			bt_friend.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_fishery.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_wiki.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_shop.setTextColor(getResources().getColor(R.color.text_gray_color));
			findViewById(R.id.selected_iv_1).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_iv_0).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_2).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_3).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_4).setVisibility(View.GONE);
		} else if(bt_fishery.getId()==v.getId()){
			tab = tab_fishery;
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(showFragment);
			ft.hide(friendFragment);
			ft.hide(wikiFragment);
			ft.hide(shopFragment);
			ft.show(fisheryFragment);
			ft.commit();
			// Unlike the comment screen, the fishery tab here reloads through refresh(). Its
			// my-favourite mode was already fixed in findViews.
			fisheryFragment.refresh();
			bt_fishery.setTextColor(getResources().getColor(R.color.blue_color));
			bt_show.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_friend.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_wiki.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_shop.setTextColor(getResources().getColor(R.color.text_gray_color));
			findViewById(R.id.selected_iv_2).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_iv_0).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_1).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_3).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_4).setVisibility(View.GONE);
		} else if(bt_wiki.getId()==v.getId()){
			tab = tab_wiki;
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(showFragment);
			ft.hide(friendFragment);
			ft.hide(shopFragment);
			ft.hide(fisheryFragment);
			ft.show(wikiFragment);
			ft.commit();
			// The wiki fragment never receives a list mode from this activity, so its refresh
			// depends only on its own state and the edit flag set above.
			wikiFragment.refresh();
			bt_wiki.setTextColor(getResources().getColor(R.color.blue_color));
			bt_show.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_friend.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_fishery.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_shop.setTextColor(getResources().getColor(R.color.text_gray_color));
			findViewById(R.id.selected_iv_3).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_iv_0).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_1).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_2).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_4).setVisibility(View.GONE);
		} else if(bt_shop.getId()==v.getId()){
			tab = tab_shop;
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(showFragment);
			ft.hide(friendFragment);
			ft.hide(wikiFragment);
			ft.hide(fisheryFragment);
			ft.show(shopFragment);
			ft.commit();
			// The shop fragment reloads with the type 1 set in findViews.
			shopFragment.refresh();
			bt_shop.setTextColor(getResources().getColor(R.color.blue_color));
			bt_show.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_friend.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_fishery.setTextColor(getResources().getColor(R.color.text_gray_color));
			bt_wiki.setTextColor(getResources().getColor(R.color.text_gray_color));
			findViewById(R.id.selected_iv_4).setVisibility(View.VISIBLE);
			findViewById(R.id.selected_iv_0).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_1).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_2).setVisibility(View.GONE);
			findViewById(R.id.selected_iv_3).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only delegates to the superclass, so coming back to this screen does not reload the visible
	 * tab or change the edit mode here.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
	}
}
