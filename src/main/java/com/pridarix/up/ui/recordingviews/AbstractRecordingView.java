/*
 * Base for recording charts that hands layout and touch handling to subclasses through four
 * abstract hooks. setupDrawing runs from every base constructor. layoutContent runs from onLayout
 * only when the bounds changed or invalidateLayout flagged a rebuild. onTouchAt receives the down
 * point and each later move point of a gesture, and onTouchReleased ends the gesture on up or
 * cancel. In the layout editor the hooks are skipped and a cyan placeholder fills the view.
 */
package com.pridarix.up.ui.recordingviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract View class for displaying Recordings
 *
 */
public abstract class AbstractRecordingView extends ViewGroup {
    /**
     * When false, onTouchEvent falls back to the default handling and no hook is called.
     */
    private boolean interactive = true;

    private float downX = 0, downY = 0;

    private boolean touching = false;

    /**
     * Pixels per dp, read once at construction; it stays 0 in the layout editor, so anything
     * scaled by it collapses there.
     */
    private float density;
    private boolean needsLayout;

    public AbstractRecordingView(final Context context) {
        super(context);
        init();
    }

    public AbstractRecordingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbstractRecordingView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
                                                        .getDisplayMetrics());
        }

        // Lets children extend into the padding and past the view's edges without being cut off.
        setClipToPadding(false);
        setClipChildren(false);
        // Called during the base constructor, so a subclass's own field initializers have not run
        // yet at this point.
        setupDrawing();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // New layout if changed or explicitly asked
        if (isInEditMode()) {
            removeAllViews();
            View fill = new View(getContext());
            fill.setBackgroundColor(Color.CYAN);
            fill.layout(getPaddingLeft(), 0, right - left - getPaddingRight(), bottom - top - getPaddingBottom());
            addView(fill);

        } else if (changed || needsLayout) {
            // Cleared here so that later passes rebuild only on a size change or a new
            // invalidateLayout request.
            needsLayout = false;
            // Content box handed to subclasses: it starts at the left padding and the top edge,
            // since top padding is not subtracted here, and it ends before the right and bottom
            // padding.
            layoutContent(getPaddingLeft(), 0, right - left - getPaddingRight(), bottom - top
                                                                                 - getPaddingBottom());
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!interactive) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                touching = true;
                // Keeps scrolling parents from taking over the gesture while the finger is down;
                // this is released again on up or cancel.
                requestDisallowInterceptTouchEvent(true);
                // Tap
                onTouchAt(downX, downY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    onTouchAt(event.getX(), event.getY());

                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel is handled like up, so the release hook runs however the gesture ends.
            case MotionEvent.ACTION_UP:
                touching = false;
                onTouchReleased();

                requestDisallowInterceptTouchEvent(false);
                break;
        }

        super.onTouchEvent(event);

        // Returning true for every action keeps this view receiving the rest of the gesture.
        return true;
    }

    public void disableInteraction() {
        interactive = false;
    }

    protected void invalidateLayout() {
        // Forces the next onLayout to call layoutContent even when the bounds are unchanged.
        needsLayout = true;
        requestLayout();
    }

    protected abstract void setupDrawing();

    // callbacks
    protected abstract void onTouchAt(float x, float y);

    protected abstract void layoutContent(int left, int top, int right, int bottom);

    protected abstract void onTouchReleased();

    protected float getDensity() {
        return density;
    }

    protected boolean isTouching() {
        return touching;
    }

}
