/*
 * Image view that lets the normal measure pass run, keeps its measured width and then sets the
 * height from the drawable's intrinsic width-to-height ratio.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Keeps the image's aspect ratio by deriving the height from the measured width.
 */
public class WorkoutImageView extends AppCompatImageView {

    public WorkoutImageView(Context context){
        super(context);
    }

    public WorkoutImageView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public WorkoutImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Drawable d = getDrawable();
        // With no drawable, the superclass measurement stands.
        if (d == null) return;

        // A 400 by 200 drawable gives a ratio of 2, so a measured width of 300 yields a height of
        // 150, truncated by the cast.
        final float aspectRatio = ((float) d.getIntrinsicWidth()) / d.getIntrinsicHeight();
        final int w = getMeasuredWidth();
        final int h = (int) (w / aspectRatio);

        setMeasuredDimension(w, h);
    }

}
