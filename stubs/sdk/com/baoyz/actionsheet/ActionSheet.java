/*
 * Unlike the library's ActionSheet, which is a plain support Fragment, this one is a
 * DialogFragment, so the sheet is a bottom-gravity Dialog that the FragmentManager shows and
 * dismisses. The Context handed to createBuilder and the Builder is not used here.
 */
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Replacement for the com.baoyz.actionsheet library: a sheet of buttons at the bottom of the
 * screen, one per "other" button title and a cancel button under them. Tapping a title tells the
 * listener its index (onOtherButtonClick) and closes the sheet; the cancel button, Back or (when
 * allowed) a tap outside close it as cancelled. The listener's onDismiss runs once, when the sheet
 * closes, with isCancel telling whether no title was picked.
 */
public class ActionSheet extends DialogFragment {

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	private static final String ARG_CANCEL_TITLE = "cancel_button_title";
	private static final String ARG_OTHER_TITLES = "other_button_titles";
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
	private static final String TAG = "actionSheet";

	private ActionSheetListener listener;
	private boolean isCancel = true;
	private boolean dismissReported;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	public static class Builder {
		private final FragmentManager fragmentManager;
		private String cancelButtonTitle;
		private String[] otherButtonTitles;
		private boolean cancelableOnTouchOutside;
		private ActionSheetListener listener;

		/** The sheet takes its context from the activity it is shown in. */
		public Builder(Context context, FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			cancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			otherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			this.listener = listener;
			return this;
		}

		public ActionSheet show() {
			Bundle args = new Bundle();
			args.putString(ARG_CANCEL_TITLE, cancelButtonTitle);
			args.putStringArray(ARG_OTHER_TITLES, otherButtonTitles);
			args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, cancelableOnTouchOutside);
			ActionSheet sheet = new ActionSheet();
			sheet.setArguments(args);
			sheet.listener = listener;
			sheet.show(fragmentManager, TAG);
			return sheet;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A sheet rebuilt by the system has lost its listener, so it goes away at once.
		if (savedInstanceState != null && listener == null) {
			dismissReported = true;
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context ctx = getActivity();
		Bundle args = getArguments();
		Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		float density = ctx.getResources().getDisplayMetrics().density;
		int pad = (int) (8 * density);
		LinearLayout panel = new LinearLayout(ctx);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.rgb(0xF2, 0xF2, 0xF2));
		panel.setPadding(pad, pad, pad, pad);

		String[] titles = args.getStringArray(ARG_OTHER_TITLES);
		if (titles != null) {
			for (int i = 0; i < titles.length; i++) {
				final int index = i;
				Button b = makeButton(ctx, titles[i], Color.rgb(0x1E, 0x88, 0xE5));
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isCancel = false;
						if (listener != null) {
							listener.onOtherButtonClick(ActionSheet.this, index);
						}
						dismiss();
					}
				});
				panel.addView(b, buttonParams(0, 1));
			}
		}
		String cancelTitle = args.getString(ARG_CANCEL_TITLE);
		Button cancel = makeButton(ctx, cancelTitle == null ? "取消" : cancelTitle,
				Color.rgb(0xD3, 0x2F, 0x2F));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCancel = true;
				dismiss();
			}
		});
		panel.addView(cancel, buttonParams(pad, 0));

		dialog.setContentView(panel);
		dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE));
		Window window = dialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return dialog;
	}

	private static Button makeButton(Context ctx, String title, int textColor) {
		Button b = new Button(ctx);
		b.setText(title);
		b.setTextColor(textColor);
		b.setBackgroundColor(Color.WHITE);
		b.setAllCaps(false);
		return b;
	}

	private static LinearLayout.LayoutParams buttonParams(int topMargin, int bottomMargin) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = topMargin;
		lp.bottomMargin = bottomMargin;
		return lp;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		isCancel = true;
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!dismissReported) {
			dismissReported = true;
			if (listener != null) {
				listener.onDismiss(this, isCancel);
			}
		}
	}
}
