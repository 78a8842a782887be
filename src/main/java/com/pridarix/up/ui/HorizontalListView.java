/*
 * Each touch or fling only moves the target position nextX and requests layout. onLayout does all
 * the work. It takes the shift dx = currentX - nextX, recycles children that would leave the
 * screen, adds adapter views to fill the gaps (right side first, then left), lays children out
 * shifted by dx, and then commits currentX. Gesture callbacks and layout share nextX and the
 * scroller, so they synchronize on the view. While a fling or scrollTo runs, each layout posts the
 * next one.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Adapter-backed list laid out left to right with horizontal scrolling and flinging. Only the
 * children on screen exist; views scrolled off are recycled. Adapter items leftViewIndex + 1 to
 * rightViewIndex - 1 are on screen; currentX is the laid-out scroll position and nextX the one the
 * scroller is heading to.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    protected ListAdapter adapter;
    /**
     * The next adapter index to add on the left; -1 means the first child is item 0.
     * rightViewIndex is the next index to add on the right.
     */
    protected int leftViewIndex = -1;
    protected int rightViewIndex = 0;
    protected int currentX;
    protected int nextX;
    protected Scroller scroller;

    /**
     * The right scroll limit stays unbounded until the last adapter item has been measured.
     */
    private int maxX = Integer.MAX_VALUE;
    /**
     * The x of the leftmost child; it is negative when that child is partly off the left edge.
     */
    private int displayOffset = 0;
    private GestureDetector gesture;
    /**
     * Holds recycled views passed to getView as convertView. poll returns null when the queue is
     * empty, so the adapter inflates a new view.
     */
    private final Queue<View> removedViews = new LinkedList<View>();
    private boolean dataChanged = false;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            synchronized (HorizontalListView.this) {
                // Only flags the change; the next onLayout rebuilds the children and keeps the
                // scroll position.
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set returns the list to its start.
            reset();
            invalidate();
            requestLayout();
        }
    };

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling. Returning true makes dispatchTouchEvent report the
            // gesture as handled, so its later events still arrive.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            synchronized (HorizontalListView.this) {
                // The velocity is negated because a leftward swipe (negative velocityX) must move
                // toward later items; the fling is bounded to 0..maxX.
                scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized (HorizontalListView.this) {
                // distanceX is positive when the finger moves left, which advances toward later
                // items.
                nextX += (int) distanceX;
            }
            requestLayout();
            return true;
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        initView();
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    protected synchronized void initView() {
        // This also replaces the scroller and the gesture detector, which drops any fling in
        // progress.
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        scroller = new Scroller(getContext());
        gesture = new GestureDetector(getContext(), gestureListener);
    }

    private synchronized void reset() {
        initView();
        removeAllViewsInLayout();
        requestLayout();
    }

    public ListAdapter getListAdapter() {
        return adapter;
    }

    public void setListAdapter(ListAdapter adapter) {
        setAdapter(adapter);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        // Detaches from the old adapter so its changes no longer trigger layouts here.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void addAndMeasureChild(View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Children without params default to wrap_content width and the full height of the
            // list.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // Index -1 appends on the right and 0 prepends on the left. The final true keeps the add
        // from requesting another layout.
        addViewInLayout(child, viewPos, params, true);
        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            // Rebuilds from item 0 with the old position as the target. For example, with an old
            // currentX of 300, dx becomes -300, and fillListRight keeps adding items until they
            // reach 300 px past the right edge; the next layout drops those scrolled off the left.
            int oldCurrentX = currentX;
            initView();
            removeAllViewsInLayout();
            nextX = oldCurrentX;
            dataChanged = false;
        }
        // computeScrollOffset advances a running fling or scrollTo and returns false once it is
        // done.
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }
        // Both clamps stop the scroller so a fling does not keep pushing at an edge.
        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }

        // A negative dx moves the children left, toward later items. For example, currentX 100 and
        // nextX 130 give dx -30.
        int dx = currentX - nextX;
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        currentX = nextX;

        // Posting the next layout, instead of requesting it during this pass, keeps the animation
        // stepping once per frame until the scroller finishes.
        if (!scroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void fillList(final int dx) {
        // With no children, both edges start at 0.
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, final int dx) {
        while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
            View child = adapter.getView(rightViewIndex, removedViews.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            if (rightViewIndex == adapter.getCount() - 1) {
                // Once the last item is added, the content end is known: currentX + rightEdge. For
                // example, with currentX 0, items totalling 1000 px and a width of 400, maxX is
                // 600.
                maxX = currentX + rightEdge - getWidth();
            }
            // Content narrower than the view gets maxX 0, so it cannot scroll.
            if (maxX < 0) {
                maxX = 0;
            }
            rightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, final int dx) {
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = adapter.getView(leftViewIndex, removedViews.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            leftViewIndex--;
            // Each prepended child moves the start of the row further left by its own width.
            displayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(final int dx) {
        View child = getChildAt(0);
        // A child whose right edge would be at or past the left edge after the shift is recycled.
        // Its width is added to displayOffset so the next child keeps its place.
        while (child != null && child.getRight() + dx <= 0) {
            displayOffset += child.getMeasuredWidth();
            removedViews.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        // Removing on the right leaves displayOffset alone, since that offset tracks only the left
        // side.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            removedViews.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(final int dx) {
        if (getChildCount() > 0) {
            // The shift is applied once here; the removal and fill steps only read dx.
            displayOffset += dx;
            int left = displayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth + child.getPaddingRight();
            }
        }
    }

    public synchronized void scrollTo(int x) {
        // Animates from the current target to x with the scroller's default duration; onLayout
        // follows it through computeScrollOffset. For example, nextX 200 and scrollTo(50) give a
        // delta of -150.
        scroller.startScroll(nextX, 0, x - nextX, 0);
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see the event first, and the gesture detector sees every event as well; the
        // event counts as handled if either one handles it.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gesture.onTouchEvent(ev);
        return handled;
    }
}
