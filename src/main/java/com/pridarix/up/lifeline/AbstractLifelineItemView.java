/*
 * Base for lifeline list rows. Every constructor turns off child clipping, so children may draw
 * outside the row's bounds. Subclasses supply the view type, row span, time lookup, time
 * formatting and refresh.
 */
package com.pridarix.up.lifeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.ui.listviewitem.AbstractListViewItemView;

public abstract class AbstractLifelineItemView extends AbstractListViewItemView {

    public AbstractLifelineItemView(Context context) {
        super(context);
        initView();

    }
    public AbstractLifelineItemView(Context context,  AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    public abstract int getViewType();
    public abstract int getRowSpan();

    public abstract long getTimeAt(int offset);
    public abstract String formatTime(long time);

    private void initView() {
        setClipChildren(false);
    }

    /**
     * The default returns a new two-element array of zeros for any row.
     */
    public int[] getOffsets(int row) {
        int[] offsets = new int[2];
        return offsets;
    }
    /**
     * Needs a TextView with id R.id.ta in the inflated layout; if none exists, findViewById
     * returns null and the cast call throws.
     */
    public void setLabel(String txt) {
        ((TextView) findViewById(R.id.ta)).setText(txt);
    }
    /**
     * No-op by default; subclasses may override it.
     */
    public void setFooterClickListener(LifelineFooterView.OnFooterItemClickListener clickListener) {

    }
    public abstract void refresh();

}
