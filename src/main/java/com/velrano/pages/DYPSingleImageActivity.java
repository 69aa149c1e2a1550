package com.velrano.pages;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.util.ImageLocalCache;

import java.util.ArrayList;

/**
 * Full-screen image viewer. Shows the "imgs" URL list as swipeable pages starting at page "index";
 * with no list it shows the single "url". Images load through ImageLocalCache's big fetcher, as
 * the image pager does. A tap on an image closes the screen. Built in code.
 */
public class DYPSingleImageActivity extends Activity {

    private ArrayList<String> imgs;
    private TextView indexTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imgs = getIntent().getStringArrayListExtra("imgs");
        int index = getIntent().getIntExtra("index", 0);
        if (imgs == null || imgs.isEmpty()) {
            imgs = new ArrayList<String>();
            String url = getIntent().getStringExtra("url");
            if (url != null) {
                imgs.add(url);
            }
            index = 0;
        }
        if (index < 0 || index >= imgs.size()) {
            index = 0;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new ImagesAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        indexTv = new TextView(this);
        indexTv.setTextColor(Color.WHITE);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        indexTv.setPadding(pad, pad, pad, pad);
        root.addView(indexTv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        setContentView(root);
        pager.setCurrentItem(index, false);
        showIndex(index);
    }

    private void showIndex(int position) {
        // A page count like "2/5" only makes sense with more than one image.
        indexTv.setText(imgs.size() > 1 ? (position + 1) + "/" + imgs.size() : "");
    }

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imgs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(DYPSingleImageActivity.this);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(iv, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageLocalCache.getSingleton().loadImageBig(imgs.get(position), iv);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
