/*
 * Touch listener that tells a tap from a drag. ACTION_DOWN records the raw Y and arms a pending
 * click, ACTION_MOVE disarms it once the vertical travel exceeds the system touch slop, and
 * ACTION_UP calls the click listener with a click sound only if it is still armed. Every event is
 * also forwarded to the wrapped view.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Makes a view ignore click events if it has also been dragged.
 */
public class IgnoreDragTouchListener implements View.OnTouchListener {
    public static final String TAG = IgnoreDragTouchListener.class.getSimpleName();
    private int touchSlop;
    private float touchDownY;
    private final View wrappedView;
    private final View.OnClickListener clickListener;
    private boolean clickPending = false;

    /**
     * Construct the view wrapper.
     * @param context Context
     * @param view View that also receives the touch events
     * @param listener OnClickListener
     */
    public IgnoreDragTouchListener(Context context, View view, View.OnClickListener listener) {
        wrappedView = view;
        clickListener = listener;
        ViewConfiguration vc = ViewConfiguration.get(context);
        // The scaled touch slop is the density-adjusted distance, in pixels, a touch may move
        // before it counts as a drag.
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = motionEvent.getRawY();
                clickPending = true;
                break;
            case MotionEvent.ACTION_UP:
                if (clickPending) {
                    Log.d(TAG, "Clicking!");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    clickListener.onClick(view);
                } else {
                    Log.d(TAG, "Not clicking");
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only vertical travel counts. With a slop of 24, a touch down at 100 and a move
                // to 130 differ by 30, so the click is cancelled and stays cancelled until the
                // next ACTION_DOWN, even if the finger returns.
                if (Math.abs(motionEvent.getRawY() - touchDownY) > touchSlop) {
                    clickPending = false;
                }
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the touched view's own handling still
        // runs after this.
        wrappedView.onTouchEvent(motionEvent);
        return false;
    }
}
