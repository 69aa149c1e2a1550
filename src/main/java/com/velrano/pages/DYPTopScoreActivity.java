/*
 * Shows a leaderboard with two score fragments from the layout, one set for all users and one for
 * local, with only one visible at a time. The all list shows first; the two tab buttons swap which
 * fragment is shown and move the tab colour and indicator. Share takes a screenshot of the window
 * without the status bar, saves it locally and hands its path to the one-key share dialog.
 * findViews must run before addListeners because the listeners use the fields it fills.
 */
package com.velrano.pages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.velrano.R;
import com.velrano.fragments.DYPTopScoreFragment;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageCommonFun;

import java.util.HashMap;

public class DYPTopScoreActivity extends BaseActivity implements View.OnClickListener {
	
	Button bt_all;
	Button bt_local;
	
	ImageButton bt_back;
	ImageButton bt_submit;
	TextView tv_submit;
	TextView tv_title;

	DYPTopScoreFragment allTopFragment;
	DYPTopScoreFragment localTopFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_list);
		findViews();
		addListeners();
		
		tv_title.setText("排行榜");
		// The right title text doubles as the share button.
		tv_submit.setText("分享");
	}



	void findViews(){
		bt_all = (Button)findViewById(R.id.ast_all_bt);
		bt_local = (Button)findViewById(R.id.ast_local_bt);


		allTopFragment = (DYPTopScoreFragment)getSupportFragmentManager().findFragmentById(R.id.ast_all_top_fragment);
		localTopFragment = (DYPTopScoreFragment)getSupportFragmentManager().findFragmentById(R.id.ast_local_top_fragment);
		
		// Each fragment is told which board it holds before the first transaction shows one of
		// them.
		allTopFragment.setIsAll(true);
		localTopFragment.setIsAll(false);
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		// Local starts hidden so the all board and its highlighted tab match on first display.
		ft.hide(localTopFragment);
		ft.show(allTopFragment);
		ft.commit();
		

		bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
	}

	void addListeners(){
		bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doShare();
			}
		});
		
		bt_all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides local and shows all, then moves the blue colour and the indicator image to
				// the all tab; the local tab does the reverse.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(localTopFragment);
				ft.show(allTopFragment);
				ft.commit();
					bt_all.setTextColor(getResources().getColor(
							R.color.blue_color));
					bt_local.setTextColor(getResources().getColor(R.color.text_gray_color));
					findViewById(R.id.selected_iv_0).setVisibility(View.VISIBLE);
					findViewById(R.id.selected_iv_1).setVisibility(View.GONE);
			}
		});
		bt_local.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.show(localTopFragment);
				ft.hide(allTopFragment);
				ft.commit();
				bt_all.setTextColor(getResources().getColor(
						R.color.text_gray_color));
				bt_local.setTextColor(getResources().getColor(
						R.color.blue_color));
				findViewById(R.id.selected_iv_0).setVisibility(View.GONE);
				findViewById(R.id.selected_iv_1).setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void doShare() {
		try {
			OnekeyShare oks = new OnekeyShare();
			oks.setTitle("分享排行榜");

			Bitmap bm = this.takeScreenShot(this);
			if (bm == null) {
				ToastMaker.showToastLong(this, "图片尚未加载完毕");
				return;
			}
			// An empty path means the screenshot could not be written, and sharing stops with a
			// toast.
			String filePath = ImageCommonFun.saveLocal(bm);
			if (filePath.equals("")) {
				ToastMaker.showToastLong(this, "图片尚未加载完毕");
				return;
			}
			oks.setImagePath(filePath);
			oks.setComment(getString(R.string.share));
			oks.setSilent(false);
			oks.setCallback(new PlatformActionListener() {

				@Override
				public void onError(Platform arg0, int arg1, Throwable t) {
					ToastMaker.showToastLong(DYPTopScoreActivity.this, "分享失败 " + t.getMessage());
				}

				@Override
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
					ToastMaker.showToastLong(DYPTopScoreActivity.this, "分享成功");

				}

				@Override
				public void onCancel(Platform arg0, int arg1) {

				}
			});
			oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
				@Override
				public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
					// QQ gets its image path cleared; other platforms keep the screenshot.
					if (platform.getName().equals("QQ")) 
						paramsToShare.imagePath = "";
				}

			});
			oks.show(this);
		} catch (Exception e) {
			ToastMaker.showToastLong(this, "分享失败，请稍后重试 ");
		}
	}

	private Bitmap takeScreenShot(Activity activity) {
		
		View view = activity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap decorBitmap = view.getDrawingCache();
		
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The visible frame's top is the status bar height, and the crop starts there.
		int statusBarHeight = frame.top;
		
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		// Crops below the status bar to the display size: for a 1080 by 1920 display with top 72,
		// the result is 1080 by 1848 starting at y 72.
		Bitmap screenShot = Bitmap.createBitmap(decorBitmap, 0, statusBarHeight, width,  activity.getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight);

		// The crop is taken before the drawing cache is released.
		view.destroyDrawingCache();
		return screenShot;
	}


	@Override
	public void onClick(View v) {
		// Finishes only when the clicked view has the back button's id.
		if(bt_back.getId()==v.getId()){
			finish();
		}
	}
}
