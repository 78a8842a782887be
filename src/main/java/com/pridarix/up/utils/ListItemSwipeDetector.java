package com.pridarix.up.utils;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * <p>
 * Simple detector for list item swipes: Left to Right, Right to Left, Top to Bottom and
 * Bottom to Top. The last detected swipe is available through {@link #getAction()}.
 * </p>
 * 
 */
public class ListItemSwipeDetector implements View.OnTouchListener {

    /**
     * At most one direction is recorded per move event, and horizontal is checked first.
     */
    public enum Action {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }

    private static final String TAG = "SwipeDetector";
    // Threshold values to determine swipe
    private static final int SWIPE_THRESHOLD_X = 40;
    /**
     * Both thresholds are raw pixels from MotionEvent and are not density-scaled. A vertical swipe
     * needs twice the horizontal distance and is only tested when the horizontal one did not pass.
     */
    private static final int SWIPE_THRESHOLD_Y = 80;

    private float downX;
    private float downY;
    private float movedX;
    private float movedY;
    private Action action;

    public ListItemSwipeDetector() {
        action = Action.None;
    }

    public boolean isSwiping() {
        return this.action != Action.None;
    }

    public Action getAction() {
        return this.action;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // action is cleared only here, so after ACTION_UP getAction still reports the last
                // swipe.
                action = Action.None;
                return false; // allow other events like Click to be processed
            case MotionEvent.ACTION_MOVE:
                movedX = event.getX();
                movedY = event.getY();
                // Down minus current, so a negative delta means the finger moved right or down.
                float deltaX = downX - movedX;
                float deltaY = downY - movedY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > SWIPE_THRESHOLD_X) {
                    // left or right
                    if (deltaX < 0) {
                        Log.i(TAG, "Swipe Left to Right");
                        action = Action.LR;
                        return true;
                    }
                    if (deltaX > 0) {
                        Log.i(TAG, "Swipe Right to Left");
                        action = Action.RL;
                        return true;
                    }
                }
                // vertical swipe detection, the event is not consumed
                else if (Math.abs(deltaY) > SWIPE_THRESHOLD_Y) {
                    // top or down
                    if (deltaY < 0) {
                        Log.i(TAG, "Swipe Top to Bottom");
                        action = Action.TB;
                        return false;
                    }
                    if (deltaY > 0) {
                        Log.i(TAG, "Swipe Bottom to Top");
                        action = Action.BT;
                        return false;
                    }
                }
                // Moves within both thresholds are consumed too. Only a vertical swipe lets the
                // move through.
                return true;
            default:
                break;
        }
        // UP, CANCEL and other events are not consumed and leave action as it was.
        return false;
    }

}
