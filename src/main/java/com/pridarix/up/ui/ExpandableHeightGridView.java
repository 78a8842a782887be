/*
 * A GridView that, after setExpanded(true), measures itself to the full height of its contents and
 * stores that height in its layout params, so a parent gives it room for every row; otherwise it
 * measures normally.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView {

    boolean expanded = false;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Is the grid expanded?
     * @return if the gridview is expanded.
     */
    public boolean getExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getExpanded()) {
            // An AT_MOST spec with this fixed bound replaces the parent's height limit; layout
            // params must already exist, or the next line throws.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0xFFFFFF, MeasureSpec.AT_MOST));
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Sets if gridview should be expanded
     * 
     * @param expanded expanded state
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
