/*
 * Provides a ScrollView that lets content overscroll vertically by up to 200 dp. It forwards every
 * scroll change to an optional listener and turns the scroll position into an item index. The
 * index counts down from itemCount at the top to zero at the bottom, and the listener is told only
 * when it changes. The content used for measuring is the view given to setContentView, or
 * otherwise the first child. Call setItemCount before scrolling, or the index stays meaningless.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.pridarix.framework.utils.JBLog;

public class ObservableScrollView extends ScrollView {
    private static final String logTag = "DuelReviewActivity";

    private static final int scrollThresholdDp = 200;

    private final Context context;
    private ScrollViewListener listener = null;
    private ViewGroup contentView;
    private int itemCount;
    private int activeIndex = 0;
    private int maxOverscroll;

    public ObservableScrollView(Context context) {
        super(context);

        this.context = context;

        initOverscroll();
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        initOverscroll();
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        initOverscroll();
    }

    private void initOverscroll() {
        // For example, at density 2.0 this gives 400 px, and the int cast truncates fractions.
        int pixels = (int) (context.getResources().getDisplayMetrics().density * scrollThresholdDp);
        this.maxOverscroll = pixels;
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, final boolean clampedX, final boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only the vertical limit is replaced by the 200 dp value; the horizontal limit passes
        // through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverscroll, isTouchEvent);
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);

        if (listener != null) {
            listener.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        }

        // The raw scroll is reported to the listener before the index is recomputed, so the
        // listener sees onScrollChanged first.
        updateActiveIndex();
    }

    public void setContentView(ViewGroup contentView) {
        this.contentView = contentView;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    private ViewGroup getContentView() {
        return contentView != null ? contentView : (ViewGroup) getChildAt(0);
    }

    private void updateActiveIndex() {
        try {
            final int childHeight = getContentView().getMeasuredHeight();
            final int height = this.getHeight();
            final int offset = this.getScrollY();
            final int count = this.getItemCount();
            // With childHeight 2000, height 1000 and count 5, moveRange is 1000 and each step is
            // 200 px. A scrollY of 0 gives index 5, 450 gives 2 and then index 3, and 1000 gives
            // index 0. A count of 0 always yields index 0.
            final int moveRange = count > 0 ? childHeight - height : 0;
            final int actualScrollY = count > 0 ? offset / (moveRange / count) : 0;
            final int index = count - actualScrollY;
            if (index != activeIndex) {
                this.activeIndex = index;
                if (this.listener != null) {
                    this.listener.onActiveIndexChanged(index);
                }
            }
        } catch (Exception e) {
            JBLog.debug(logTag, "Unable to determine active index", e);
        }
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    /**
     * This sets the field without telling the listener. The next scroll recomputes the index and
     * notifies the listener only if the result differs from this value.
     */
    public void setActiveIndex(int activeIndex) {
        this.activeIndex = activeIndex;
    }

    /**
     * This is itemCount times the tick count that TickUtils.ticksForRange returns for the index.
     */
    public int getScaledOffset(int index) {
        return itemCount * TickUtils.ticksForRange(index);
    }

    public interface ScrollViewListener {
        void onScrollChanged(final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY);

        void onActiveIndexChanged(final int index);
    }
}
