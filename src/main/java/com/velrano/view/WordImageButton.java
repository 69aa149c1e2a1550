package com.velrano.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import com.velrano.R;

/**
 * An image button whose picture is placeholder art and which its code swaps, shows or hides: it
 * shows, over the picture, the word for the picture it shows now (删除 over the delete picture, none
 * over an arrow), so the word follows the code's changes. Buttons whose word never changes get a
 * label in their layout instead. Layouts and code take it as the ImageView or ImageButton it stands
 * for; like an ImageView it has no button style and leaves focus to its list row.
 */
public class WordImageButton extends ImageButton {

	private int shown;

	public WordImageButton(Context context) {
		this(context, null);
	}

	public WordImageButton(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		setFocusable(false);
		if (attrs != null)
			shown = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
	}

	/** What a button with this picture does, as its click handlers do it; null for other pictures. */
	public static String word(int drawable) {
		if (drawable == R.drawable.bk_back_click)
			return "返回";
		if (drawable == R.drawable.button_main_user)
			return "我的";
		if (drawable == R.drawable.tb_share)
			return "分享";
		if (drawable == R.drawable.tb_fav || drawable == R.drawable.tb_un_fav)
			return "收藏";
		if (drawable == R.drawable.v2_right_map)
			return "地图";
		if (drawable == R.drawable.bt_nav_icon_click)
			return "导航";
		if (drawable == R.drawable.help_in_title)
			return "帮助";
		if (drawable == R.drawable.icon_delete || drawable == R.drawable.button_more_icon)
			return "删除";
		return null;
	}

	@Override
	public void setImageResource(int resId) {
		shown = resId;
		super.setImageResource(resId);
	}

	@Override
	public void setBackgroundResource(int resId) {
		shown = resId;
		super.setBackgroundResource(resId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// the word in the middle, white on a dark band, so that it reads on any picture
		String word = word(shown);
		if (word == null)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		paint.setTextSize(Math.min(size, getWidth() / (word.length() + 0.5f)));
		float w = paint.measureText(word), x = (getWidth() - w) / 2, y = getHeight() / 2f;
		paint.setColor(0x99000000);
		canvas.drawRect(x - 2, y + paint.ascent() / 2 - 2, x + w + 2, y - paint.ascent() / 2 + 2, paint);
		paint.setColor(Color.WHITE);
		canvas.drawText(word, x, y - (paint.ascent() + paint.descent()) / 2, paint);
	}
}
