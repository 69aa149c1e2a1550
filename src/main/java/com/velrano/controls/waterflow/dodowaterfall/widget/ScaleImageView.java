package com.velrano.controls.waterflow.dodowaterfall.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for the waterfall rows: it takes the width it is given and picks its height so that
 * the image keeps its aspect ratio. The ratio comes from setImageWidth/setImageHeight (the photo's
 * size as the server reports it, known before the bitmap has loaded), or else from the drawable.
 */
public class ScaleImageView extends ImageView {

    private int imageWidth;
    private int imageHeight;

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageWidth(int w) {
        imageWidth = w;
        requestLayout();
    }

    public void setImageHeight(int h) {
        imageHeight = h;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int ratioWidth = imageWidth;
        int ratioHeight = imageHeight;
        if (ratioWidth <= 0 || ratioHeight <= 0) {
            Drawable d = getDrawable();
            if (d != null) {
                ratioWidth = d.getIntrinsicWidth();
                ratioHeight = d.getIntrinsicHeight();
            }
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (ratioWidth <= 0 || ratioHeight <= 0 || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // e.g. a 400x300 photo in a 180 px wide column is 135 px high.
        int height = (int) ((long) width * ratioHeight / ratioWidth);
        setMeasuredDimension(width, height);
    }
}
