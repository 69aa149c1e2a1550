/*
 * Shows a menu of four nearby entries, each of which starts its own activity when tapped. Since
 * there is nothing to load, initData only hides the inherited loading and empty views.
 */
package com.velrano.fragments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.pages.DYPNearFisheryActivity;
import com.velrano.pages.DYPNearShop2Activity;
import com.velrano.pages.DYPNearShopActivity;
import com.velrano.pages.DYPNearbyAct;

public class DYPNearByFragment extends BaseFragmentNew{
	
	/**
	 * Each text view is a menu entry; the click listeners set up in initView map each one to its
	 * target screen.
	 */
	private TextView near_fishy,near_fish_shop,near_fish_act,near_shop_2;
	
	@Override
	public View getCustomView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.near_fragment, container, false);
		return view;
	}


	@Override
	public void initView() {
		
		// The title bar comes from BaseFragmentNew; this screen only sets the title text and hides
		// the right button.
		tb.setVisibility(View.VISIBLE);
		tb.middle.setText("附近");
		tb.right.setVisibility(View.INVISIBLE);
		
		
		near_fishy = (TextView) findViewById(R.id.near_fishy);
		near_fishy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoNearFishy();
			}

		});
		
		near_fish_shop = (TextView) findViewById(R.id.near_fish_shop);
		near_fish_shop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoNearShop();
			}
		});
		
		near_fish_act = (TextView) findViewById(R.id.near_fish_act);
		near_fish_act.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoNearAct();
			}
		});
		
		near_shop_2 = (TextView) findViewById(R.id.near_shop_2);
		near_shop_2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoNearShop2();
			}
		});
		
	}


	private void gotoNearShop2() {
		Intent intent = new Intent(getActivity(),DYPNearShop2Activity.class);
		startActivity(intent);
	}


	protected void gotoNearAct() {
		Intent intent = new Intent(getActivity(), DYPNearbyAct.class);
		startActivity(intent);
	}


	protected void gotoNearShop() {
		Intent intent = new Intent(getActivity(), DYPNearShopActivity.class);
		startActivity(intent);
	}


	protected void gotoNearFishy() {
		Intent intent = new Intent(getActivity(), DYPNearFisheryActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void initData() {
		hideLoadingView();
		hideEmptyView();
	}

}
