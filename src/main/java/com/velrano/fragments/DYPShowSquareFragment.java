/*
 * Builds a grid of tappable images from the plaza types in the config, placing and sizing each
 * cell by the type's x, y, w and h. Tapping an image opens a detail page for that type. onCreate
 * computes the cell side as a third of the screen width in dp, and initData then converts the
 * config through Gson and adds one ImageView per type to the GridLayout.
 */
package com.velrano.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.velrano.R;
import com.velrano.bean.PlzazType;
import com.velrano.bean.PlzazTypeInfo;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPSquareDetailActivity;
import com.velrano.util.DensityUtil;
import com.velrano.util.ImageLocalCache;
import com.google.gson.Gson;

import java.util.List;

public class DYPShowSquareFragment extends BaseFragmentNew {
	
	String plazzType;
	ScrollView square_ll;
	GridLayout square_gl;
	boolean require_region_code;
	public void setPlazaType(String plazeType,boolean require_region_code){
		this.plazzType = plazeType;
		this.require_region_code = require_region_code;
	}
	private float density;
	int square_item_w ;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        density = getResources().getDisplayMetrics().density;
		// 屏幕宽度(dp)三等分，作为单元格边长
		square_item_w = (int)(getResources().getDisplayMetrics().widthPixels * 100 / (density * 100) / 3);
		square_item_w--;
    }
	private void findViews(){
		square_ll = (ScrollView)findViewById(R.id.square_ll);
		square_gl = (GridLayout)findViewById(R.id.square_gl);
	}
	private void openShowList(int type,String title,int require_reg_code){
		Intent intent = new Intent(getActivity(),DYPSquareDetailActivity.class);
		intent.putExtra("plazz_type", type);
		intent.putExtra("plazz_title", title);
		intent.putExtra("plazz_reg_code", require_reg_code);
		startActivity(intent);
	}
	@Override
	public View getCustomView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_show_main_square, container, false);
	}

	@Override
	public void initView() {
		findViews();
	}

	@Override
	public void initData() {
		Gson gson = new Gson();
		// Serialising and re-parsing with Gson turns the config's plaza object into a
		// PlzazTypeInfo.
		String plzaz = gson.toJson(UserInfo.getSingleton().getConfigbean().getPlaza_type_info());
		PlzazTypeInfo pti = gson.fromJson(plzaz, PlzazTypeInfo.class);
		// With no plaza data, only the loading view is hidden and no cells are added.
		if(pti==null||pti.types==null){
			hideLoadingView();
			return;
		}
		List<PlzazType> lst = pti.types;
		for(final PlzazType plzazType:lst){
			ImageView iv = new ImageView(getActivity());
			// The view spans w cells and h rows, and rows are scaled by 18/23. Example with 119 dp
			// and w 2, h 1: width 237 dp, and height 119*18/23 = 93 by integer division, minus 1 =
			// 92 dp. The layout params below use 238 and 93.
			iv.setMinimumWidth(DensityUtil.getSingleton().dip2px(square_item_w*plzazType.w-1));
			iv.setMaxWidth(DensityUtil.getSingleton().dip2px(square_item_w*plzazType.w-1));
			iv.setMinimumHeight(DensityUtil.getSingleton().dip2px(square_item_w*plzazType.h*18/23-1));
			iv.setMaxHeight(DensityUtil.getSingleton().dip2px(square_item_w*plzazType.h*18/23-1));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setPadding(1, 1, 1, 1);
			ImageLocalCache.getSingleton().loadImageSmall(pti.pic_url_base+plzazType.pic, iv);
			// x and y in the config start at 1, while GridLayout positions start at 0.
			GridLayout.Spec rowSpec = GridLayout.spec(plzazType.y-1, plzazType.h);
			GridLayout.Spec columnSpec = GridLayout.spec(plzazType.x-1, plzazType.w);
			GridLayout.LayoutParams params =new GridLayout.LayoutParams(rowSpec,columnSpec);
			params.setGravity(Gravity.FILL);
			params.width = DensityUtil.getSingleton().dip2px(square_item_w*plzazType.w);
			params.height = DensityUtil.getSingleton().dip2px(square_item_w*plzazType.h*18/23);
			square_gl.addView(iv,params);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the tapped type's id, name and region-code flag to the detail page.
					openShowList(plzazType.id,plzazType.name,plzazType.require_region_code);
				}
			});
		}
		
        hideEmptyView();
        hideLoadingView();
	}
	
}
