package com.velrano.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrano.R;

/**
 * The title bar of BaseActivityNew and BaseFragmentNew screens, built in code: left (an icon
 * button, the personal-centre button by default), middle (the title), and on the right right0
 * (hidden until a screen shows it) followed by right. Screens set their icons, texts and clicks
 * through these public views; an icon shows the word for what it does (WordImageButton.word).
 */
public class TitleBar extends RelativeLayout {

	public ImageView left;
	public TextView middle;
	public TextView right0;
	public TextView right;

	public TitleBar(Context context) {
		super(context);
		init(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	private void init(Context context) {
		setBackgroundColor(Color.parseColor("#2B7BC4"));
		int pad = dp(8);
		setPadding(pad, 0, pad, 0);

		left = new WordImageButton(context);
		left.setBackgroundResource(R.drawable.button_main_user);
		left.setClickable(true);
		RelativeLayout.LayoutParams lpLeft = new RelativeLayout.LayoutParams(dp(32), dp(32));
		lpLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpLeft.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(left, lpLeft);

		// right0 and right sit side by side at the right end; each keeps its own layout params,
		// which screens change (e.g. wrap_content width for a text button).
		LinearLayout rightBox = new LinearLayout(context);
		rightBox.setOrientation(LinearLayout.HORIZONTAL);
		rightBox.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lpBox = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lpBox.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(rightBox, lpBox);

		right0 = newRightView(context);
		right0.setVisibility(View.GONE);
		LinearLayout.LayoutParams lpRight0 = new LinearLayout.LayoutParams(dp(32), dp(32));
		lpRight0.rightMargin = dp(8);
		rightBox.addView(right0, lpRight0);

		right = newRightView(context);
		rightBox.addView(right, new LinearLayout.LayoutParams(dp(32), dp(32)));

		middle = new TextView(context);
		middle.setTextColor(Color.WHITE);
		middle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		middle.setGravity(Gravity.CENTER);
		middle.setSingleLine(true);
		middle.setEllipsize(TextUtils.TruncateAt.END);
		middle.setMaxWidth(dp(220));
		middle.setCompoundDrawablePadding(dp(4));
		RelativeLayout.LayoutParams lpMiddle = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lpMiddle.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(middle, lpMiddle);
	}

	private TextView newRightView(Context context) {
		TextView tv = new TextView(context) {
			@Override
			public void setBackgroundResource(int resid) {
				super.setBackgroundResource(resid);
				// a placeholder picture gets the word for what the button does
				String word = WordImageButton.word(resid);
				if (word != null)
					setText(word);
			}
		};
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine(true);
		tv.setClickable(true);
		return tv;
	}
}
