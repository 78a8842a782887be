/*
 * A TabWidget that gives the first added tab one background drawable and every later tab another.
 * After each measure pass it sets each tab's minimum width to the widest tab measured so far, so
 * the tabs end up at equal width.
 */
package com.pridarix.up.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;

public class JBTabWidget extends TabWidget
{
    /*--------------------------------------------------------------------------------------------
     * Implementation
     *--------------------------------------------------------------------------------------------*/
    private static final String logTag = "armstrong.profile.JBTabWidget";

    /**
     * Widest tab width measured so far. init is its only reset, so the value never shrinks, even
     * if the tabs later become narrower.
     */
    int maxChildWidth;

    /*
     * Tabs will be laid out to be of same width based on the largest in the set 
     */
    public JBTabWidget(Context context)
    {
        super(context);
        init();
    }

    public JBTabWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public JBTabWidget(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        maxChildWidth = 0;
    }

    @Override
    public void addView(View child)
    {
        // Only the addView(View) overload is overridden, so the first-or-other background choice
        // applies only to tabs added through it.
        if (getChildCount() == 0)
        {
            child.setBackgroundResource(R.drawable.CN);
        }
        else
        {
            child.setBackgroundResource(R.drawable.CO);
        }

        super.addView(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        JBLog.debug(logTag, "JBTabWidget - onMeasure");
        /* First get the max width of the tabs */
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View child = getChildAt(i);
            JBLog.debug(logTag, "Measured width " + child.getMeasuredWidth());
            // Example: tabs measured at 80, 120 and 95 give a maximum of 120, unless an earlier
            // pass recorded more.
            maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
        }

        /* Set the max width on all tabs */
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            // The minimum is applied after the parent has already measured, so it shapes the next
            // measure pass rather than this one.
            child.setMinimumWidth(maxChildWidth);
        }
    }
}
