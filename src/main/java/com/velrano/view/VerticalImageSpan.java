package com.velrano.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An ImageSpan drawn centred on the text line instead of sitting on the baseline, for the small
 * badges (poster, level) in front of names. The drawable must have its bounds set.
 */
public class VerticalImageSpan extends ImageSpan {

	public VerticalImageSpan(Drawable drawable) {
		super(drawable);
	}

	/**
	 * Widens the line's font metrics when the image is taller than the text, keeping it centred.
	 */
	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Drawable d = getDrawable();
		android.graphics.Rect rect = d.getBounds();
		if (fm != null) {
			Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
			int fontHeight = fmPaint.descent - fmPaint.ascent;
			int drHeight = rect.bottom - rect.top;
			int centerY = fmPaint.ascent + fontHeight / 2;

			fm.ascent = Math.min(fmPaint.ascent, centerY - drHeight / 2);
			fm.top = fm.ascent;
			fm.descent = Math.max(fmPaint.descent, centerY + drHeight / 2);
			fm.bottom = fm.descent;
		}
		return rect.right;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
			int bottom, Paint paint) {
		Drawable d = getDrawable();
		canvas.save();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// y is the baseline: the text centre is at y + (ascent + descent) / 2.
		int transY = y + (fm.descent + fm.ascent) / 2 - (d.getBounds().bottom - d.getBounds().top) / 2;
		canvas.translate(x, transY);
		d.draw(canvas);
		canvas.restore();
	}
}
