/*
 * Watches touches passing through the layout. Once a vertical movement from the touch-down point
 * exceeds the system touch slop, it takes the gesture over from its children. From then on
 * onTouchEvent reports each vertical step to the listener and signals the end on release or
 * cancel. While locked, touches are never intercepted.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * 
 * A RelativeLayout that allows us to bypass touch events from child views
 * via a {@link OnMoveListener}.
 * 
 * Used to detect vertical drags.
 */
public class TouchLayout extends RelativeLayout {

    /**
     * Raw screen Y at touch-down, used only for the slop test; lastY holds the raw Y of the
     * previous reported step.
     */
    private float downY;
    private float lastY;
    private OnMoveListener moveListener;
    private int touchSlop;
    private boolean isDragging;
    private boolean isLocked; // Don't try to move

    public interface OnMoveListener {
        void onMove(float delta);
        void onMoveEnd();
    }

    public TouchLayout(Context context) {
        super(context);
        initTouchSlop();
    }

    private void initTouchSlop() {
        // Distance a touch may wander before it counts as a drag
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public TouchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public TouchLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isLocked) {
            return false;
        }
        // Returning false until the slop is passed lets children keep handling taps; returning
        // true hands the rest of the gesture to onTouchEvent.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                // FALL THROUGH
            case MotionEvent.ACTION_UP:
                isDragging = false;
                return false;
            case MotionEvent.ACTION_DOWN: {
                downY = ev.getRawY();
                lastY = ev.getRawY();
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isDragging) return true;
                if (Math.abs(downY - ev.getRawY()) > touchSlop) {
                    isDragging = true;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                float newRawY = ev.getRawY();
                // Positive when the finger moves up: a lastY of 500 and a new Y of 480 give a
                // delta of 20. lastY is set only on touch-down and here, so the first reported
                // step includes the movement made before the drag was detected.
                float deltaY = lastY - newRawY;
                lastY = newRawY;
                if (moveListener != null) moveListener.onMove(deltaY);
                break;
            case MotionEvent.ACTION_CANCEL:
                // FALL THROUGH
            case MotionEvent.ACTION_UP:
                isDragging = false;
                if (moveListener != null) moveListener.onMoveEnd();
        }
        // Always consumes the event so that later moves of the gesture keep arriving here.
        return true;
    }

    public void setMoveListener(OnMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public void clearMoveListener() {
        this.moveListener = null;
    }

    public void lockTouch() {
        this.isLocked = true;
    }

    public void unlockTouch() {
        this.isLocked = false;
    }

}
