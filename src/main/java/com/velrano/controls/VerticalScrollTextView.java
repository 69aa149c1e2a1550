package com.velrano.controls;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for the fishery's latest notice: when the text has more lines than the view shows,
 * it moves up one line every few seconds and starts again from the top after the end. New text
 * starts at the top.
 */
public class VerticalScrollTextView extends TextView {

	private static final long INTERVAL_MS = 3000;

	private int mLine = 0;
	private boolean mRunning = false;

	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			Layout layout = getLayout();
			int visible = getHeight() - getTotalPaddingTop() - getTotalPaddingBottom();
			if (layout != null && visible > 0 && layout.getHeight() > visible) {
				int next = mLine + 1;
				// Back to the top once the remaining lines already fit.
				if (next >= layout.getLineCount()
						|| layout.getLineTop(mLine) >= layout.getHeight() - visible) {
					next = 0;
				}
				mLine = next;
				scrollTo(0, layout.getLineTop(next));
			}
			postDelayed(this, INTERVAL_MS);
		}
	};

	public VerticalScrollTextView(Context context) {
		super(context);
	}

	public VerticalScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Also called from TextView's constructor, before this class's fields are set.
		mLine = 0;
		scrollTo(0, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mRunning) {
			mRunning = true;
			postDelayed(mTicker, INTERVAL_MS);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mRunning = false;
		removeCallbacks(mTicker);
		super.onDetachedFromWindow();
	}
}
