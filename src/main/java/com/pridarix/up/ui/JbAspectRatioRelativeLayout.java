/*
 * Forces the relative layout's height to be its measured width divided by a settable ratio.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout with an aspect ratio based on View's width and height ratio
 */
public class JbAspectRatioRelativeLayout extends RelativeLayout {

    /**
     * The default of 1 makes the layout square.
     */
    private float aspectRatio = 1;

    public JbAspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JbAspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Children keep the measurements super gave them for the original height. A ratio of 0
        // skips the resize.
        if (aspectRatio != 0.0f) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int)(width / aspectRatio));
        }
    }
}
