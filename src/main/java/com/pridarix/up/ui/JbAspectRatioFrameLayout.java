/*
 * Forces the frame layout's height to be its measured width divided by a settable ratio. It places
 * every child across the full bounds, inset only by that child's margins.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Frame layout with an aspect ratio based on View's width and height ratio
 */
public class JbAspectRatioFrameLayout extends FrameLayout {

    /**
     * With the default of 2, a 600 px wide layout becomes 300 px tall.
     */
    private float aspectRatio = 2.0f;

    public JbAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JbAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
    }

    /**
     * Ignores gravity and the child's measured size. The coordinates are relative to this layout,
     * so r - l and b - t give its own width and height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        for(int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            // FrameLayout gives its children FrameLayout.LayoutParams, which extend
            // MarginLayoutParams, so the cast holds for children added the usual way.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) childView.getLayoutParams();

            int leftMargin = 0;
            int topMargin = 0;
            int rightMargin = 0;
            int bottomMargin = 0;

            if(lp != null) {
                leftMargin = lp.leftMargin;
                topMargin = lp.topMargin;
                rightMargin = lp.rightMargin;
                bottomMargin = lp.bottomMargin;
            }

            childView.layout(leftMargin, topMargin, r - l - rightMargin,
                    b - t - bottomMargin);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A ratio of 0 keeps the parent's measurement instead of dividing by zero. Children were
        // measured by super against the original height, and onLayout then stretches them to the
        // new bounds.
        if (aspectRatio != 0.0f) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int)(width / aspectRatio));
        }
    }
}
