/*
 * Gives subclass screens one cancelable spinner dialog, created on the first show and then reused,
 * with its message reset on each show.
 */
package com.velrano.pages;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

	private ProgressDialog progDialog = null;

	/**
	 * 显示Progress弹出框
	 */
	protected void showProgressDialog() {
		showProgressDialog("数据提交中");
	}
	
	protected void showProgressDialog(String msg) {
		// Reusing one instance means a second show call updates the dialog already on screen
		// instead of stacking another.
		if (progDialog == null)
			progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setMessage(msg+"\n");
		progDialog.show();
	}

	/**
	 * 隐藏Progress弹出框
	 */
	protected void dissmissProgressDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}
}
