/*
 * A horizontally scrolling adapter view that lays out adapter items as a timeline, with position 0
 * at the right and higher positions extending to the left, and recycles views that leave the
 * screen. Drags and flings change scrollX. Each onLayout pass turns the change since the last pass
 * into dx, recycles children pushed off screen, fills gaps from the adapter, then places every
 * child. The child under anchorX drives the overlay offsets and the time sent to the refresh
 * listener, and reaching the far end while idle asks for more data. Footer clicks route through
 * here so only one row keeps expanded events.
 */
package com.pridarix.up.lifeline;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.pridarix.up.R;
import com.pridarix.framework.utils.JBLog;

import java.util.LinkedList;
import java.util.Queue;

public class LifelineListView extends AdapterView {
    private static final String LOG_TAG = "armstrong.lifeline.LifelineListView";

    public static int STATE_IDLE = 1;

    public static int STATE_LOADING = 2;

    public static int STATE_DONE = 3;

    /**
     * onLayout fires load-more only in STATE_IDLE and then switches to STATE_LOADING, so the owner
     * must call setStateIdle or resetState after loading to allow the next request, or
     * setStateDone to stop them.
     */
    public int state = STATE_IDLE;

    public boolean scrollEnabled = true;

    protected ListAdapter adapter;

    /**
     * Children cover adapter positions startIndex + 1 through endIndex - 1, and child i is
     * position startIndex + 1 + i; startIndex is the next position to add on the right and
     * endIndex the next on the left.
     */
    protected int startIndex = -1;

    protected int endIndex = 0;

    /**
     * Kept within 0..maxScroll by onLayout; previousOffset holds the value from the last layout
     * pass, and the difference is that pass's shift.
     */
    protected int scrollX;

    protected int previousOffset;

    /**
     * Unbounded until the last adapter item has been added; fillRight then sets it to the scroll
     * that brings that item's left edge to x = 0.
     */
    private int maxScroll = Integer.MAX_VALUE;

    /**
     * X of the leftmost child's left edge; layoutItems places children rightward from here.
     */
    private int trailingSpace = 0;

    /**
     * Views detached by recycleOffscreen, handed back to the adapter as convertView; poll returns
     * null when the queue is empty.
     */
    private Queue<View> recycledViews = new LinkedList<View>();

    private GestureDetector gestureDetector;

    private boolean dataChanged = false;

    protected Scroller scroller;

    private OnRefreshListener refreshListener = null;

    /**
     * Screen x whose child is treated as the frozen item for time and overlay updates.
     */
    private int anchorX;

    private Paint linePaint = new Paint();

    private LifelineOverlayView overlayView;

    private LifelineListItem popupItem;

    private float bottomMargin = 0;

    private OnItemClickListener onItemClickListener;

    private OnItemSelectedListener onItemSelectedListener;

    private OnItemLongClickListener onItemLongClickListener;

    private BitmapDrawable primaryIcon;

    private BitmapDrawable secondaryIcon;

    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The flag is read in synchronized onLayout, so it is set under the same lock; the
            // rebuild waits for the requested layout.
            synchronized (LifelineListView.this) {
                dataChanged = true;
            }
            LifelineListView.this.invalidate();
            LifelineListView.this.requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Unlike onChanged, this drops the scroll position and all children immediately.
            reset();
            LifelineListView.this.invalidate();
            LifelineListView.this.requestLayout();
        }
    };

    private LifelineFooterView.OnFooterItemClickListener footerItemClickListener = new LifelineFooterView.OnFooterItemClickListener() {
        @Override
        public void onFooterItemClick(AbstractLifelineItemView frozenItemView,
                LifelineListItem item, boolean isExpanded) {
            // Reset the list item
            if (popupItem != null && popupItem != item) {
                popupItem.setExpandedEvents(null, 0);
                AbstractLifelineItemView itemView = (AbstractLifelineItemView) findViewWithTag(popupItem);
                if (itemView != null) {
                    itemView.refresh();
                }
            }
            overlayView.showEvents(item, isExpanded, frozenItemView.getLeft()
                    + item.getExpandedOffset());
            popupItem = item;
        }
    };

    public static interface OnRefreshListener {
        public void onLoadMore();

        public void onTimeChanged(long time, String timeText);
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return handleDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return handleFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized (LifelineListView.this) {
                // Negating distanceX makes a rightward drag raise scrollX, moving items right and
                // revealing higher positions on the left; onLayout applies the bounds.
                scrollX += (int) -distanceX;
            }
            LifelineListView.this.requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int childCount = getChildCount();
            View child = null;

            // Figure out which item in the list we clicked on
            for (int i = 0; i < childCount; i++) {
                child = getChildAt(i);
                if (isInside(e, child)) {
                    // Alert the onItemClickListener of the event
                    if (onItemClickListener != null) {
                        // With startIndex 4, the third child (i = 2) reports adapter position 7.
                        onItemClickListener.onItemClick(LifelineListView.this, child, startIndex + 1
                                + i, getAdapter().getItemId(startIndex + 1 + i));
                    }

                    // Alert the onItemSelectedListener of the event
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onItemSelected(LifelineListView.this, child,
                                startIndex + 1 + i, getAdapter().getItemId(startIndex + 1 + i));
                    }
                    break;
                }
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int childCount = getChildCount();
            View child = null;

            // Figure out which item in the list we clicked on
            for (int i = 0; i < childCount; i++) {
                child = getChildAt(i);
                if (isInside(e, child)) {
                    // Alert the onItemLongClickListener of the event
                    if (onItemLongClickListener != null) {
                        onItemLongClickListener
                                .onItemLongClick(LifelineListView.this, child, startIndex + 1 + i,
                                        getAdapter().getItemId(i + (startIndex + 1)));
                    }
                    break;
                }
            }
        }

        private boolean isInside(MotionEvent e, View view) {
            // The child rectangle and the event both use raw screen coordinates, so the test holds
            // wherever this view sits on screen.
            Rect r = new Rect();
            int[] childOffset = new int[2];
            view.getLocationOnScreen(childOffset);
            r.set(childOffset[0], childOffset[1], childOffset[0] + view.getWidth(), childOffset[1]
                    + view.getHeight());

            return r.contains((int) e.getRawX(), (int) e.getRawY());
        }
    };

    @Override
    public Adapter getAdapter() {
        return getListAdapter();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        setListAdapter((ListAdapter) adapter);
    }

    public LifelineListView(Context context) {
        super(context);
        init();
    }

    public LifelineListView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

    /**
     * Also used by reset and by onLayout to rebuild after a data change. Before the first layout
     * getWidth returns 0, so trailingSpace and anchorX start from zero width until onSizeChanged
     * corrects them.
     */
    protected synchronized void init() {
        if (!this.isInEditMode()) {
            this.endIndex = 0;
            this.startIndex = -1;
            this.trailingSpace = getWidth();
            this.previousOffset = 0;
            this.scrollX = 0;
            this.maxScroll = Integer.MAX_VALUE;

            if (this.scroller == null) {
                this.scroller = new Scroller(this.getContext());
            }
            if (this.gestureDetector == null) {
                this.gestureDetector = new GestureDetector(this.getContext(), this.gestureListener);
            }

            // ViewGroups skip onDraw by default; without this the timeline rule is not drawn.
            this.setWillNotDraw(false);

            this.linePaint.setColor(getResources().getColor(android.R.color.white));
            this.linePaint.setStrokeWidth(2);
            this.anchorX = this.getWidth()
                    - this.getResources().getDimensionPixelSize(R.dimen.au);
            this.primaryIcon = (BitmapDrawable) this.getResources().getDrawable(R.drawable.iA);
            this.secondaryIcon = (BitmapDrawable) this.getResources().getDrawable(R.drawable.iB);
            this.bottomMargin = getResources().getDimension(R.dimen.ar);
            this.setClipChildren(false);
        }
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!this.isInEditMode()) {
            this.anchorX = w - this.getResources().getDimensionPixelSize(R.dimen.au);
            // Shifts the content by the width change so items stay aligned to the right edge;
            // trailingSpace 0 from construction and a first size of 1080 from 0 gives 1080.
            this.trailingSpace += w - oldw;
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setStateIdle() {
        this.state = STATE_IDLE;
    }

    public void setStateDone() {
        this.state = STATE_DONE;
    }

    public void resetState() {
        this.state = STATE_IDLE;
    }

    public void setStateLoading() {
        this.state = STATE_LOADING;
    }

    public ListAdapter getListAdapter() {
        return this.adapter;
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * The new adapter must be non-null, since the observer is registered on it unconditionally;
     * children are then removed and the scroll resets.
     */
    public void setListAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(this.dataObserver);
        }

        this.adapter = adapter;
        this.adapter.registerDataSetObserver(this.dataObserver);

        this.reset();
    }

    private synchronized void reset() {
        this.init();
        this.removeAllViewsInLayout();
        this.requestLayout();
    }

    @Override
    public void setSelection(int position) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        /*Draw the vertical timeline rule */
        if (!this.isInEditMode()) {
            canvas.drawLine(this.getWidth() - LifelineUtils.getInstance().getRuleOffset(),
                    LifelineUtils.getInstance().getRuleTop(),
                    this.getWidth() - LifelineUtils.getInstance().getRuleOffset(),
                    this.getHeight() - this.getResources().getDimension(R.dimen.ar),
                    linePaint);
        }
        super.onDraw(canvas);
    }

    private void addAndMeasureChild(final View child, int index) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        // Width is measured AT_MOST this view's width and height exactly matches it; item views
        // such as the move view impose their own exact width.
        this.addViewInLayout(child, index, params, true);
        int height = getHeight();
        child.measure(
                MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.adapter == null) {
            return;
        }
        // Rebuilds from scratch but carries the last position over as scrollX while previousOffset
        // is back at 0, so this pass's dx moves the freshly filled items to where the view was.
        // The removed children are not queued for reuse.
        if (this.dataChanged) {
            int oldCurrentX = this.previousOffset;
            this.init();
            this.removeAllViewsInLayout();
            this.scrollX = oldCurrentX;
            this.dataChanged = false;
        }

        // While a fling runs, its current position replaces scrollX for this pass.
        if (this.scroller.computeScrollOffset()) {
            this.scrollX = this.scroller.getCurrX();
        }

        if (this.scrollX <= 0) {
            this.scrollX = 0;
            this.scroller.forceFinished(true);
        }

        if (this.scrollX >= this.maxScroll) {
            this.scrollX = this.maxScroll;
            this.scroller.forceFinished(true);
        }

        int dx = this.scrollX - this.previousOffset;

        // Order matters: recycling frees views for reuse, filling uses the remaining children's
        // edges before the shift, and layoutItems applies dx to trailingSpace once at the end.
        this.recycleOffscreen(dx);
        this.fillEdges(dx);
        AbstractLifelineItemView frozenItemView = this.layoutItems(dx);

        if (frozenItemView != null) {
            overlayView.setOffsets(this.scrollX, frozenItemView.getViewType(),
                    frozenItemView.getOffsets(this.anchorX));
        }
        if (frozenItemView != null && this.refreshListener != null) {
            long time = frozenItemView.getTimeAt(this.anchorX);
            this.refreshListener.onTimeChanged(time, frozenItemView.formatTime(time));
        }
        // Requests more data once the view sits at maxScroll, all adapter items have been added
        // and state is idle; a maxScroll of 0 means everything fits and nothing is requested.
        if (this.maxScroll > 0 && this.scrollX == this.maxScroll
                && this.endIndex == this.adapter.getCount() && this.refreshListener != null
                && this.state == STATE_IDLE) {
            this.state = STATE_LOADING;
            // Posting runs the callback after this layout pass instead of inside it.
            post(new Runnable() {

                @Override
                public void run() {
                    refreshListener.onLoadMore();
                }

            });
        }

        this.previousOffset = this.scrollX;
        // An unfinished fling keeps posting layout requests until the scroller finishes or is
        // stopped.
        if (!this.scroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    LifelineListView.this.requestLayout();
                }
            });
        }
    }

    private void fillEdges(int dx) {
        int width = this.getWidth();
        // The last child is the leftmost on screen and child 0 the rightmost, so fillRight works
        // from the last child's left edge and fillLeft from child 0's right edge; with no children
        // both start at the screen edges.
        View child = this.getChildAt(this.getChildCount() - 1);
        this.fillRight(child != null ? child.getLeft() : width, dx);
        child = this.getChildAt(0);
        this.fillLeft(child != null ? child.getRight() : 0, dx);
    }

    private void fillLeft(int leftEdge, int dx) {
        // Adds lower positions at child index 0, on the right, while the shifted edge is inside
        // the width and positions remain; since startIndex starts at -1, this adds items only
        // after recycleOffscreen has dropped some from the right.
        while (leftEdge + dx < this.getWidth() && this.startIndex >= 0) {
            View newView = this.adapter.getView(this.startIndex, recycledViews.poll(), this);
            AbstractLifelineItemView itemView = (AbstractLifelineItemView) newView;
            itemView.setFooterClickListener(this.footerItemClickListener);
            this.addAndMeasureChild(itemView, 0);
            leftEdge += itemView.getMeasuredWidth();
            this.startIndex--;
        }
    }

    private void fillRight(int rightEdge, int dx) {
        // Appends higher positions as the last child, on the left, while the shifted left edge is
        // still right of x = 0.
        while (rightEdge + dx > 0 && this.endIndex < this.adapter.getCount()) {
            View newView = this.adapter.getView(this.endIndex, recycledViews.poll(), this);
            AbstractLifelineItemView itemView = (AbstractLifelineItemView) newView;
            itemView.setFooterClickListener(this.footerItemClickListener);
            this.addAndMeasureChild(itemView, -1);
            rightEdge -= itemView.getMeasuredWidth();
            this.trailingSpace -= itemView.getMeasuredWidth();

            if (this.endIndex == this.adapter.getCount() - 1) {
                // rightEdge is now the last item's left edge before this pass's shift, so bringing
                // it to x = 0 needs previousOffset - rightEdge; previousOffset 100 and rightEdge
                // -300 give 400.
                this.maxScroll = this.previousOffset - rightEdge;
            }

            // A negative result means every item fits on screen, so scrolling is held at 0.
            if (this.maxScroll < 0) {
                this.maxScroll = 0;
            }
            this.endIndex++;
        }
    }

    private void recycleOffscreen(int dx) {
        View child = this.getChildAt(0);
        // Right-side children whose shifted left edge reaches the width are dropped, and each
        // advances startIndex so fillLeft can bring that position back.
        while (child != null && child.getLeft() + dx >= this.getWidth()) {
            this.recycledViews.offer(child);
            this.removeViewInLayout(child);
            this.startIndex++;
            child = this.getChildAt(0);
        }

        child = this.getChildAt(this.getChildCount() - 1);
        // Left-side children whose shifted right edge is at or left of x = 0 are dropped;
        // trailingSpace moves right by each width so it stays the new leftmost child's left edge.
        while (child != null && child.getRight() + dx <= 0) {
            this.recycledViews.offer(child);
            this.trailingSpace += child.getMeasuredWidth();
            this.removeViewInLayout(child);
            JBLog.debug(LOG_TAG, "Removed child " + child.getTag());
            this.endIndex--;
            child = this.getChildAt(this.getChildCount() - 1);
        }
    }

    private AbstractLifelineItemView layoutItems(int dx) {
        AbstractLifelineItemView frozenChild = null;
        if (this.getChildCount() > 0) {
            this.trailingSpace += dx;
            int xPos = this.trailingSpace;
            int yPos = this.getHeight();
            int childCount = this.getChildCount();
            // Walks from the last child, laying children left to right along the bottom edge, and
            // picks the first whose span contains anchorX.
            for (int i = childCount - 1; i >= 0; i--) {
                final View child = this.getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(xPos, yPos - child.getMeasuredHeight(), xPos + childWidth, yPos);

                if (frozenChild == null && this.anchorX >= xPos
                        && this.anchorX <= xPos + childWidth) {
                    frozenChild = (AbstractLifelineItemView) child;
                }

                xPos += childWidth;
                child.invalidate();
            }
        }
        return frozenChild;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children get the event first; the gesture detector scrolls and handles taps only when no
        // child consumed it.
        boolean handled = super.dispatchTouchEvent(event);
        if (!handled) {
            handled = this.gestureDetector.onTouchEvent(event);
        }
        return handled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int childCount = this.getChildCount();

        // Markers are drawn before super.dispatchDraw, so the children paint over them.
        for (int i = 0; i < childCount; i++) {
            AbstractLifelineItemView frozenItemView = (AbstractLifelineItemView) this.getChildAt(i);
            drawItemMarker(canvas, frozenItemView);
            drawItemDecor(canvas, frozenItemView);
        }

        super.dispatchDraw(canvas);
    }

    private void drawItemDecor(Canvas canvas, AbstractLifelineItemView item) {
        if (item != null) {
            LifelineListItem listItem = (LifelineListItem) item.getTag();
            if (listItem != null) {
            }
        }
    }

    private void drawItemMarker(Canvas canvas, AbstractLifelineItemView item) {
        if (item != null) {
            LifelineListItem listItem = (LifelineListItem) item.getTag();
            if (listItem != null) {
                int iconWidth = this.primaryIcon.getIntrinsicWidth();
                // A value of 0 or less from getRowSpan means no marker for this item.
                int px = item.getRowSpan();
                if (px > 0) {
                    int xStart = item.getLeft() + px;
                    // The icon top sits 100 dp below the item's top, converted to pixels for the
                    // screen density.
                    int yStart = item.getTop()
                            + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                                    this.getResources().getDisplayMetrics());

                    if (listItem.getType() == LifelineListItem.TYPE_ACHIEVEMENT) {
                        // Both icons are centred on xStart using the primary icon's width; other
                        // types get only the line.
                        canvas.drawBitmap(this.primaryIcon.getBitmap(), xStart - iconWidth / 2,
                                yStart, new Paint());
                    } else if (listItem.getType() == LifelineListItem.TYPE_MOOD) {
                        canvas.drawBitmap(this.secondaryIcon.getBitmap(), xStart - iconWidth / 2,
                                yStart, new Paint());
                    }
                    // Vertical line from below the icon down to the item's bottom margin
                    canvas.drawLine(xStart, yStart + this.primaryIcon.getIntrinsicHeight(), xStart,
                            item.getBottom() - bottomMargin, this.linePaint);
                }
            }
        }
    }

    protected boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized (this) {
            // Flings horizontally from the current scroll within 0..maxScroll; onLayout then reads
            // the scroller on each pass.
            this.scroller.fling(this.scrollX, 0, (int) velocityX, 0, 0, this.maxScroll, 0, 0);
        }
        this.requestLayout();
        return true;
    }

    protected boolean handleDown(MotionEvent e) {
        // Stops a running fling as soon as a new touch starts.
        this.scroller.forceFinished(true);
        return true;
    }

    public void setOverlayView(LifelineOverlayView overlayView) {
        this.overlayView = overlayView;
    }

    /**
     * Clears the open row's expanded events and calls showEvents with expanded false; does nothing
     * when no row is open.
     */
    public void dismissPopup() {
        if (this.popupItem != null) {
            JBLog.debug(LOG_TAG, "Dismissing the popup window");
            this.popupItem.setExpandedEvents(null, 0);
            this.overlayView.showEvents(this.popupItem, false, 0);
            this.popupItem = null;
        }
    }

}
