package com.example.facedemo;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrano.bean.Emoji;

import java.util.List;

/**
 * Stands in for the "facedemo" emoji panel (com.example.facedemo is no published library; written
 * from its callers): the input bar of a chat or comment screen. The layout puts the bar's own
 * views in it (the EditText, the send button); when inflated it keeps them in a row, puts an emoji
 * button at the row's left, and under the row a grid of the emoji of FaceConversionUtil, hidden at
 * first. The button shows the grid (closing the keyboard) or hides it; tapping an emoji inserts its
 * tag, shown as its image, at the cursor of the bar's first EditText. A tap on that EditText or
 * hideFaceView closes the grid.
 */
public class FaceRelativeLayout extends RelativeLayout {

	private static final int COLUMNS = 7;

	private EditText editText;
	private GridView faceGrid;
	private boolean built;

	public FaceRelativeLayout(Context context) {
		super(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		build();
	}

	/**
	 * Hides the emoji grid. Returns true if it was showing.
	 */
	public boolean hideFaceView() {
		if (faceGrid != null && faceGrid.getVisibility() == View.VISIBLE) {
			faceGrid.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private void build() {
		if (built) {
			return;
		}
		built = true;
		final Context ctx = getContext();
		float density = getResources().getDisplayMetrics().density;
		final int cell = (int) (44 * density);

		// The layout's own views move, with their rules, into a row of their own.
		RelativeLayout bar = new RelativeLayout(ctx);
		bar.setId(View.generateViewId());
		while (getChildCount() > 0) {
			View child = getChildAt(0);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			removeViewAt(0);
			bar.addView(child, lp);
		}
		editText = findEditText(bar);
		if (editText != null) {
			// Typing again closes the grid.
			editText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideFaceView();
				}
			});
		}

		final List<Emoji.GroupsDYP.EmojiDYP> emojis = FaceConversionUtil.getInstace().getEmojis(ctx);

		// the emoji panel's toggle
		TextView faceButton = new TextView(ctx);
		faceButton.setId(View.generateViewId());
		faceButton.setGravity(Gravity.CENTER);
		faceButton.setText("表情");
		faceButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
		faceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!hideFaceView()) {
					hideKeyboard();
					faceGrid.setVisibility(View.VISIBLE);
				}
			}
		});

		faceGrid = new GridView(ctx);
		faceGrid.setNumColumns(COLUMNS);
		faceGrid.setGravity(Gravity.CENTER);
		faceGrid.setBackgroundColor(Color.rgb(0xF2, 0xF2, 0xF2));
		faceGrid.setSelector(android.R.color.transparent);
		faceGrid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return emojis.size();
			}

			@Override
			public Object getItem(int position) {
				return emojis.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ctx);
				iv.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cell));
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				int p = cell / 6;
				iv.setPadding(p, p, p, p);
				Emoji.GroupsDYP.EmojiDYP e = emojis.get(position);
				iv.setImageResource(FaceConversionUtil.getInstace().getDrawableId(ctx, e));
				iv.setContentDescription(e.getTip());
				return iv;
			}
		});
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				insertEmoji(emojis.get(position));
			}
		});
		faceGrid.setVisibility(View.GONE);

		LayoutParams buttonLp = new LayoutParams(cell, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLp.addRule(ALIGN_PARENT_LEFT);
		buttonLp.addRule(ALIGN_TOP, bar.getId());
		buttonLp.addRule(ALIGN_BOTTOM, bar.getId());
		LayoutParams barLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		barLp.addRule(ALIGN_PARENT_TOP);
		barLp.addRule(RIGHT_OF, faceButton.getId());
		int rows = (emojis.size() + COLUMNS - 1) / COLUMNS;
		LayoutParams gridLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rows * cell);
		gridLp.addRule(BELOW, bar.getId());

		addView(faceButton, buttonLp);
		addView(bar, barLp);
		addView(faceGrid, gridLp);
	}

	private void insertEmoji(Emoji.GroupsDYP.EmojiDYP emoji) {
		if (editText == null) {
			return;
		}
		CharSequence tag = FaceConversionUtil.getInstace().getExpressionString(getContext(),
				FaceConversionUtil.getInstace().getTag(emoji));
		Editable text = editText.getText();
		int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
		int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
		text.replace(start, end, tag);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = findEditText(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
