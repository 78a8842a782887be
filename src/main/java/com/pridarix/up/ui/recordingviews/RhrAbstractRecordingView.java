/*
 * Base ViewGroup for the recording graphs that caches the dp density, disables clipping and defers
 * child layout to layoutChildren, which runs only when the size changed or requestRelayout flagged
 * a pass; in the layout editor a cyan placeholder is shown instead. Touch handling calls
 * updateScrubber on down, move, up and cancel.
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

public abstract class RhrAbstractRecordingView extends ViewGroup {

    /**
     * Set by requestRelayout and cleared before layoutChildren runs, so a data change forces one
     * relayout even when the bounds stay the same.
     */
    private boolean needsLayout;
    private float density;

    public RhrAbstractRecordingView(Context context) {
        super(context);
        init();
    }

    public RhrAbstractRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RhrAbstractRecordingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            // Pixels per dp; stays 0 in the layout editor.
            density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        }

        setClipToPadding(false);
        setClipChildren(false);
        // Runs during the base constructor, before subclass field initializers.
        initPaints();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        if (isInEditMode()) {
            removeAllViews();
            View tmpChild = new View(getContext());
            tmpChild.setBackgroundColor(Color.CYAN);
            tmpChild.layout(getPaddingLeft(), 0, right - left - getPaddingRight(), bottom - top - getPaddingBottom());
            addView(tmpChild);
        } else if (changed || needsLayout) {
            needsLayout = false;
            // Bounds are local: top is 0 and the padding is removed, e.g. width 1000 with 20 px
            // padding each side gives left 20 and right 980.
            layoutChildren(getPaddingLeft(), 0, right - left - getPaddingRight(), bottom - top - getPaddingBottom());
        }
    }

    protected abstract void initPaints();

    protected abstract void layoutChildren(int left, int top, int right, int bottom);

    protected void requestRelayout() {
        needsLayout = true;
        requestLayout();
    }

    protected float getDensityPx() {
        return density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is not masked, so pointer down and up events carrying a pointer index match
        // no case.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateScrubber();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                updateScrubber();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_UP: // fall
            case MotionEvent.ACTION_CANCEL:
                updateScrubber();
                break;
        }
        // Move events are reported as not consumed; all others as consumed.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            super.onTouchEvent(event);
            return false;
        } else {
            super.onTouchEvent(event);
            return true;
        }
    }

    protected abstract void updateScrubber();
}
