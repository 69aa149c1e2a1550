/*
 * Shows a swipeable row of images from a list of URLs, with dot indicators and a tap that opens a
 * single-image screen. setImageUrls builds one ImageView and one dot per URL and then notifies the
 * pager adapter, which serves those same ImageView objects as its pages. Page changes repaint the
 * dots and record the current index, and a click sends the tapped URL, that index and the whole
 * URL list to DYPSingleImageActivity. setImageUrls uses the containers found in onCreateView, so
 * it must run after the view exists.
 */
package com.velrano.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPSingleImageActivity;
import com.velrano.util.ImageLocalCache;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DYPImagePagerFragment extends Fragment implements
		View.OnClickListener, ViewPager.OnPageChangeListener {

	private Context mContext;
	private ViewPager viewPager;
	private List<ImageView> ivList;
	private List<String> imageUrlList;
	private RelativeLayout rl_points;
	private RelativeLayout rl_top_points;
	/**
	 * URLs in page order, rebuilt on every setImageUrls call and passed whole to the single-image
	 * screen on click.
	 */
	private ArrayList<String> imgs = new ArrayList<String>();

	/**
	 * Each page is one ImageView from ivList; the view itself is the key returned from
	 * instantiateItem, which is why isViewFromObject is a plain identity check.
	 */
	PagerAdapter mPagerAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return ivList == null ? 0 : ivList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Views from a replaced ivList are no longer found, so they report POSITION_NONE and
			// the pager drops and rebuilds those pages when notifyDataSetChanged runs.
			int i = ivList == null ? -1 : ivList.indexOf(object);
			return i < 0 ? POSITION_NONE : i;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(ivList.get(position));
			return ivList.get(position);
		}

	};

	/**
	 * Rebuilds both the pages and the dot row from urls; isTop picks the top or the bottom dot
	 * container, and isShow picks which expiry value is stored on each image.
	 */
	public void setImageUrls(Context context, List<String> urls, boolean isTop,
			boolean isShow) {

		imageUrlList = urls;
		rl_points.removeAllViews();
		rl_top_points.removeAllViews();

		// Old views lose their click listener before the list is cleared, so they no longer call
		// back into this fragment.
		if (ivList != null) {
			for (ImageView iv : ivList)
				iv.setOnClickListener(null);
			ivList.clear();
		}

		if (pointIvList == null) {
			pointIvList = new LinkedList<ImageView>();
		} else {
			pointIvList.clear();
		}

		// A fresh list is assigned rather than reusing the cleared one, so old page views are
		// missing from it and getItemPosition returns POSITION_NONE for them.
		ivList = new LinkedList<ImageView>();
		imgs.clear();

		for (String url : imageUrlList) {

			ImageView iv = new ImageView(context);
			// The plain tag holds the URL that onClick reads back with toString.
			iv.setTag(url);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ViewGroup.LayoutParams ivParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			iv.setLayoutParams(ivParams);
			iv.setOnClickListener(this);
			long l = isShow ? UserInfo.getSingleton().getShow_photo_expires()
					: UserInfo.getSingleton().getFishery_photo_expires();
			// Keyed tag of current epoch seconds, an underscore, and the expiry value; at 1234567
			// seconds with an expiry of 300 it reads "1234567_300".
			iv.setTag(R.string.tag_pic_timeout,
					(System.currentTimeMillis() / 1000) + "_" + l);
			ImageLocalCache.getSingleton().loadImageBig(url, iv);

			ivList.add(iv);
			imgs.add(url);

		}
		mPagerAdapter.notifyDataSetChanged();

		// One horizontally centred row holds all dots; with an empty URL list the row is still
		// added, just with no children.
		LinearLayout ll = new LinearLayout(context);
		RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		llParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		for (int i = 0; i < imageUrlList.size(); i++) {
			ImageView pointIv = new ImageView(context);
			pointIv.setScaleType(ImageView.ScaleType.CENTER);
			// Each dot is 20 by 20 pixels with 2 pixels of padding on every side.
			ViewGroup.LayoutParams pointIvParams = new ViewGroup.LayoutParams(20, 20);
			pointIv.setPadding(2, 2, 2, 2);

			pointIvList.add(pointIv);

			// The first dot starts selected, matching the pager showing page 0 after a rebuild.
			if (i == 0) {
				pointIv.setImageResource(R.drawable.point_choice);
			} else {
				pointIv.setImageResource(R.drawable.point_no_choice);
			}

			ll.addView(pointIv, pointIvParams);
		}

		if (isTop) {
			rl_top_points.addView(ll, llParams);
		} else {
			rl_points.addView(ll, llParams);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_image_pager, container,
				false);
		findViews(view);
		addListeners(view);

		return view;
	}

	void findViews(View view) {

		viewPager = (ViewPager) view.findViewById(R.id.fip_images_vp);
		// The adapter and page listener are attached here, so pages and dot updates work only once
		// the view is created.
		viewPager.setAdapter(mPagerAdapter);
		viewPager.setOnPageChangeListener(this);

		rl_points = (RelativeLayout) view.findViewById(R.id.fip_image_points_rl);
		rl_top_points = (RelativeLayout) view
				.findViewById(R.id.fip_image_points_top_rl);
	}

	void addListeners(View view) {
		
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {

		// An exact class match, so a subclass of ImageView would not open the viewer.
		if (v.getClass().equals(ImageView.class)) {

			ImageView iv = (ImageView) v;
			String url = iv.getTag().toString();

			Intent intent = new Intent(mContext, DYPSingleImageActivity.class);
			intent.putExtra("url", url);
			// index comes from the last onPageSelected call and starts at 0.
			intent.putExtra("index", index);
			intent.putStringArrayListExtra("imgs", imgs);
			mContext.startActivity(intent);
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * One dot per page in the same order as ivList, so a page position indexes its dot directly.
	 */
	List<ImageView> pointIvList;

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Position of the page last selected; onClick sends it as the starting index.
	 */
	int index = 0;

	@Override
	public void onPageSelected(int position) {
		// Every dot is reset before one is marked, so exactly one dot shows as selected.
		for (ImageView iv : pointIvList) {
			iv.setImageResource(R.drawable.point_no_choice);
		}
		pointIvList.get(position).setImageResource(R.drawable.point_choice);

		index = position;
	}
}
