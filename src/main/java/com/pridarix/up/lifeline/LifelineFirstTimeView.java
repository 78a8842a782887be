/*
 * Row shown for type 3 lifeline items. It inflates its own layout and shows or hides one image
 * based on the item's Boolean data. Its width comes from the screen, not the parent. Its time,
 * view-type and span methods return fixed zero or null values.
 */
package com.pridarix.up.lifeline;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridarix.up.R;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.utils.WidgetUtil;

public class LifelineFirstTimeView extends AbstractLifelineItemView {
    private RelativeLayout contentLayout;

    public LifelineFirstTimeView(Context context) {
        super(context);
        WidgetUtil.inflateWithFont(getContext(), R.layout.cc, this);
        contentLayout = (RelativeLayout) findViewById(R.id.sS);
    }

    @Override
    public long getTimeAt(int offset) {
        return 0;
    }

    @Override
    public String formatTime(long time) {
        return null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public int getRowSpan() {
        return 0;
    }

    @Override
    public void setListViewItem(ListViewItem listViewItem) {
        Boolean val = (Boolean) listViewItem.getData();
        // A null Boolean counts as false. INVISIBLE hides R.id.iG but keeps its space in the
        // layout.
        if (val != null && val) {
            ((ImageView) findViewById(R.id.iF))
                .setImageResource(R.drawable.iF);
            findViewById(R.id.iG).setVisibility(
                VISIBLE);
        } else {
            findViewById(R.id.iG).setVisibility(
                INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getResources()
            .getDisplayMetrics();
        // Width is forced to the screen width minus the R.dimen.au dimension and one extra pixel,
        // ignoring the parent's width spec; the height spec passes through. Example: a 1080 px
        // screen with a 40 px dimension gives 1039.
        super.onMeasure(MeasureSpec.makeMeasureSpec(
            (int) (dm.widthPixels
                - (getResources().getDimension(R.dimen.au) + 1)),
            MeasureSpec.EXACTLY), heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // contentLayout is null when the inflated layout has no R.id.sS; in that case the default
        // layout is kept.
        if (contentLayout != null) {
            int w = contentLayout.getMeasuredWidth();
            int h = contentLayout.getMeasuredHeight();

            // Centres the content horizontally on the row's right edge, so half of it extends past
            // that edge (visible because clipping is off). Its bottom sits R.dimen.ar above the
            // row's bottom. Example: a 1000 px row and 200 px content give left 900 and right
            // 1100.
            int l = getWidth() - w / 2;
            int t = getHeight()
                - (int) getResources().getDimension(R.dimen.ar) - h;

            contentLayout.layout(l, t, l + w, t + h);
        }
    }
}
