/*
 * A horizontal scroll view that reports each scroll offset change to one optional listener and
 * feeds horizontal drags to its own touch handling. During interception it adds up horizontal
 * travel from the last down event. Once that total exceeds the touch slop, move events go straight
 * to onTouchEvent while false is still returned. touchSlop is read only in the two-argument
 * constructor, so a view built from a context alone keeps a slop of zero.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView {

    private OnScrollChangedListener scrollListener;
    private int touchSlop;

    public interface OnScrollChangedListener {
        void onHorizontalScroll(ObservableHorizontalScrollView scrollView, int x, int y);
    }

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    private void initTouchSlop(Context context) {
        final ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // The listener receives only the new offsets l and t; the old ones are not passed on.
            scrollListener.onHorizontalScroll(this, l, t);
        }
    }

    private float accumulatedDrag;
    private float lastX;

    // accumulates the horizontal drag and forwards the event to onTouchEvent once it exceeds the touch slop
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each down event starts a fresh measurement, so slop is judged per gesture.
                accumulatedDrag = 0;
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                // This view's own handler sees the release. Returning false still delivers the
                // end of the gesture to the children.
                onTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                float currentX = ev.getX();
                // Absolute deltas are summed, so back-and-forth movement counts as well: moves of
                // +5 and then -5 add up to 10.
                accumulatedDrag += Math.abs(currentX - lastX);
                lastX = currentX;
                if (accumulatedDrag > touchSlop) {
                    onTouchEvent(ev);
                    return false;
                }
        }
        // Down events, and moves still within the slop, fall through to the default interception
        // decision.
        return super.onInterceptTouchEvent(ev);
    }
}
