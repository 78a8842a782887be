/*
 * Inflates its lifeline layout into itself from every constructor, so creating it in code or from
 * XML gives the same children.
 */
package com.pridarix.up.lifeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pridarix.up.R;

/**
 * Container view for the lifeline; inflates its layout into itself.
 */
public class LifelineView extends LinearLayout {

    public LifelineView(Context context) {
        super(context);
        inflateLayout();
    }

    public LifelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public LifelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.cb, this);
    }

    /**
     * The body is empty, so calling reset changes nothing.
     */
    public void reset() {

    }
}
