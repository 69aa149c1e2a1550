/*
 * Base for the app's screens. onCreate builds a shared frame of title bar, content body, loading
 * overlay and retry overlay, and puts the subclass's getCustomView into the body. It then calls
 * initView and initData in that order, so both can use the views it has already found. Subclasses
 * switch between states with showLoadingView, showEmptyView, showErrorView and the hide methods,
 * and the retry button reruns initData through reloadData. A popup spinner (showJH/hideJH) and the
 * deprecated progress-dialog wrappers map older calls onto these overlays. The class also keeps a
 * camera photo path across recreation, reports resume and pause to Umeng analytics and lets a face
 * panel take the back key.
 */
package com.velrano.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velrano.R;
import com.velrano.view.TitleBar;
import com.example.facedemo.FaceRelativeLayout;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivityNew extends FragmentActivity {

	public TitleBar tb;

	private View customBar;

	LayoutInflater inflater;

	LinearLayout ll_root;
	FrameLayout body;

	/**
	 * 加载界面
	 */
	protected View loading_view;
	/**
	 * 重试界面
	 */
	protected View empty_view;
	ImageView empty_img;
	TextView empty_msg_1;
	TextView empty_msg_2;
	Button empty_retry_bt;

	/**
	 * Lets callers skip the cast, e.g. Button b = getViewById(R.id.x). The cast is unchecked, so a
	 * wrong target type fails with ClassCastException where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public final <E extends View> E getViewById(int id) {
		try {
			return (E) findViewById(id);
		} catch (ClassCastException ex) {
			throw ex;
		}
	}

	@Deprecated
	public void showProgressDialog() {
		showLoadingView("数据获取中\n");
	}

	/**
	 * If the loading overlay is already visible, only its text changes; otherwise the popup
	 * spinner is shown. It reads loading_view, so it must not run before onCreate has found that
	 * view.
	 */
	@Deprecated
	public void showProgressDialog(String msg) {

		if (loading_view.getVisibility() == View.VISIBLE) {
			showLoadingView(msg);
			return;
		}

		showJH(msg);
	}

	/**
	 * Clears every busy or error state at once: the popup, the loading overlay and the retry
	 * overlay.
	 */
	@Deprecated
	public void dissmissProgressDialog() {
		hideJH();
		hideLoadingView();
		hideEmptyView();
	}

	protected void showJH() {
		showJH(null);
	}

	PopupWindow popupWindow;

	/** Where a screen's camera writes its photo; kept when the screen is recreated meanwhile. */
	String cameraPhotoPath;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraPhotoPath", cameraPhotoPath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only fills the path when nothing has set it yet, so a value already assigned in the new
		// instance is not replaced by the saved one.
		if (cameraPhotoPath == null) {
			cameraPhotoPath = savedInstanceState.getString("cameraPhotoPath");
		}
	}

	/**
	 * Each call dismisses any popup still showing, then inflates and shows a new one in
	 * loadingPopup.
	 */
	protected void showJH(String msg) {
		hideJH();
		View contentView = getLayoutInflater().inflate(R.layout.data_loading, null);
		// A null or empty msg leaves the tips view exactly as the layout defines it.
		if (!TextUtils.isEmpty(msg)) {
			TextView tips = (TextView) contentView.findViewById(R.id.tips);
			tips.setText(msg);
			tips.setVisibility(View.VISIBLE);
		}
		loadingPopup = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingPopup.setOutsideTouchable(false);
		loadingPopup.setFocusable(true);
		// tb only supplies the window to attach to; Gravity.CENTER with zero offsets centres the
		// popup in that window. Being focusable, the popup takes key input while it is shown.
		loadingPopup.showAtLocation(tb, Gravity.CENTER, 0, 0);
	}

	protected void hideJH() {
		if (loadingPopup != null && loadingPopup.isShowing())
			loadingPopup.dismiss();
	}

	protected abstract View getCustomView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.base_layout);

		inflater = getLayoutInflater();
		ll_root = (LinearLayout) findViewById(R.id.ll_root);
		body = (FrameLayout) findViewById(R.id.body);
		// Index 0 makes the subclass content the first child of body, so the FrameLayout draws any
		// later children over it.
		body.addView(getCustomView(), 0);

		tb = (TitleBar) findViewById(R.id.dyp_tb);

		customBar = onCustomTitlebarCreate();
		// A non-null custom bar takes the title bar's slot in ll_root and reuses its layout
		// params; tb still refers to the removed bar.
		if (customBar != null) {
			int lvIndex = ll_root.indexOfChild(tb);
			ll_root.removeViewAt(lvIndex);
			ll_root.addView(customBar, lvIndex,tb.getLayoutParams());
		}
		// This is the default left-button action; subclasses such as DYPACTInfoActivity replace
		// the listener in initView.
		tb.left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				gotoPersonCenter();
			}
		});

		loading_view = findViewById(R.id.dyp_loading_view);
		empty_view = findViewById(R.id.dyp_empty_view);

		empty_img = (ImageView) findViewById(R.id.empty_img);
		empty_msg_1 = (TextView) findViewById(R.id.empty_msg_1);
		empty_msg_2 = (TextView) findViewById(R.id.empty_msg_2);
		empty_retry_bt = (Button) findViewById(R.id.empty_retry_bt);

		// Returning true consumes every touch on the overlay, so taps cannot reach the content
		// underneath while it is showing.
		loading_view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});

		empty_view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});

		empty_retry_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				reloadData();
			}
		});

		// Runs last, after all shared views are found, so subclass setup can rely on tb and the
		// overlays.
		initView();
		initData();
	}

	protected void gotoPersonCenter() {

		Intent intent = new Intent(this, DYPPersonalCenterActivity.class);

		startActivity(intent);

	}

	public View onCustomTitlebarCreate() {
		return null;
	}

	protected void setTitle(String title) {
		tb.middle.setText(title);
	}

	protected void hideTitleBar() {
		tb.setVisibility(View.GONE);
	}

	protected abstract void initView();

	protected abstract void initData();

	protected boolean isShowNoNetView() {
		return true;
	}

	public void showLoadingView() {
		showLoadingView("");
	}

	public void showLoadingView(String msg) {
		loading_view.setVisibility(View.VISIBLE);
		// An empty msg, as passed by showLoadingView(), keeps whatever text the overlay already
		// shows.
		if (!TextUtils.isEmpty(msg)) {
			TextView tvProgress = (TextView) loading_view.findViewById(R.id.tv_progress_text);
			tvProgress.setText(msg);
		}

	}

	/**
	 * Leaves both overlays visible while initData reruns; the subclass's result handling decides
	 * which to hide, and DYPACTInfoActivity's success path hides both.
	 */
	public void reloadData() {

		showLoadingView();

		showEmptyView();

		initData();

	}

	public void showEmptyView() {

		resetEmptyView();
		empty_view.setVisibility(View.VISIBLE);

	}

	public void hideLoadingView() {

		loading_view.setVisibility(View.GONE);

	}

	public void hideEmptyView() {

		empty_view.setVisibility(View.GONE);

	}

	public void showErrorView() {

		hideLoadingView();
		showEmptyView();

	}

	void resetEmptyView() {

		// Restores the default image, texts and retry action, overwriting any changes a subclass
		// made to these views.
		empty_img.setImageResource(R.drawable.main_earth);
		empty_msg_1.setText(R.string.error_data);
		empty_msg_2.setText(R.string.check_network);
		empty_retry_bt.setText(R.string.load_again);
		empty_img.setVisibility(View.VISIBLE);
		empty_msg_1.setVisibility(View.VISIBLE);
		empty_msg_2.setVisibility(View.VISIBLE);
		empty_retry_bt.setVisibility(View.VISIBLE);

		empty_retry_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				reloadData();

			}
		});

	}
	
    
	@SuppressLint("InflateParams")
	public void showCustomToast(String msg,  int duration, int gravity){
		Toast toast = Toast.makeText(this, msg, duration);
		// Zero x and y offsets place the toast exactly at the given gravity.
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public void showCustomToast(String msg) {

		showCustomToast(msg, Toast.LENGTH_SHORT, Gravity.CENTER);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports each screen's session to Umeng analytics; pairs with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	View view;
	private PopupWindow loadingPopup;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Screens whose layout has no FaceRelativeLayout get default key handling.
		View view = findViewById(R.id.FaceRelativeLayout);
		if (view == null) {
			return super.onKeyDown(keyCode, event);

		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the face panel and consumes the key when hideFaceView reports that
			// it did so; otherwise back behaves normally.
			if (((FaceRelativeLayout) view).hideFaceView()) {
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}

		}

		return super.onKeyDown(keyCode, event);

	}
}
