/*
 * An image view that sizes itself from the size it is offered. When one side is offered as zero,
 * it derives that side from the drawable's aspect ratio.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.ApiNews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ScaleImageView Class is an implementation of ImageView libraries
 * that is used to build image view with original scaling.
 */
@SuppressWarnings("ALL")
public class ScaleImageView extends AppCompatImageView {
    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ScaleImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable drawable = getDrawable();
            // With no drawable the view takes no space at all.
            if (drawable == null) {
                setMeasuredDimension(0, 0);
            } else {
                // Only the offered sizes are read. The measure mode is ignored.
                int measureSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
                int measureSpecHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (measureSpecHeight == 0 && measureSpecWidth == 0) {
                    setMeasuredDimension(measureSpecWidth, measureSpecHeight);
                } else if (measureSpecHeight == 0) {
                    // The height follows the aspect ratio: an offered width of 600 and a 400 by
                    // 200 drawable give 600 * 200 / 400 = 300.
                    setMeasuredDimension(measureSpecWidth, measureSpecWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
                } else if (measureSpecWidth == 0) {
                    setMeasuredDimension(measureSpecHeight * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight(), measureSpecHeight);
                } else {
                    setMeasuredDimension(measureSpecWidth, measureSpecHeight);
                }
            }
        } catch (Exception ex) {
            // Any failure, such as integer division by an intrinsic size of zero, falls back to
            // the standard ImageView measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
