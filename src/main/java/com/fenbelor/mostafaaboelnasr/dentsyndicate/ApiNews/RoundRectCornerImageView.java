/*
 * Draws its image clipped to a rectangle with rounded corners that fills the view, on top of the
 * measuring rules it inherits.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.ApiNews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * RoundRectCornerImageView Class is an implementation of ImageView libraries
 * that is used to build image view with round rect corner.
 */
@SuppressWarnings("ALL")
public class RoundRectCornerImageView extends ScaleImageView {

    /**
     * Every constructor creates this through init, so onDraw can rely on it being non-null.
     */
    protected Path path;

    public RoundRectCornerImageView(Context context) {
        super(context);
        init();
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        path = new Path();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        RectF rect = new RectF(0,0,this.getWidth(),this.getHeight());

        // Both corner radii are 18 pixels. The clip must be set before super.onDraw so the image
        // is painted only inside the rounded shape.
        path.addRoundRect(rect,18,18, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

}
