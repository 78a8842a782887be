/*
 * An image button used by the custom NumberPicker that ends the picker's long-press repeat when
 * the user lets go. Touch and trackball events whose action is up or cancel, and key-up of the
 * centre or enter key, all lead to stopRepeat. stopRepeat picks which picker flag to clear by
 * comparing this button's id with the increment and decrement ids. A button carrying one of those
 * ids needs setPicker called before any such event arrives.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.pridarix.up.R;

public class NumberPickerButton extends ImageButton {

    private NumberPicker picker;

    public NumberPickerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NumberPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerButton(Context context) {
        super(context);
    }

    public void setPicker(NumberPicker picker) {
        this.picker = picker;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is only inspected here, and super still handles it, so clicks and long clicks
        // keep firing.
        handleTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        handleTouch(event);
        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) {
            stopRepeat();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void handleTouch(MotionEvent event) {
        if ((MotionEvent.ACTION_CANCEL == event.getAction())
                || (MotionEvent.ACTION_UP == event.getAction())) {
            stopRepeat();
        }
    }

    private void stopRepeat() {
        // These ids match the ones the picker checks when it starts repeating, so a button with
        // any other id clears nothing.
        if (R.id.qy == this.getId()) {
            picker.stopIncrementing();
        } else if (R.id.hi == this.getId()) {
            picker.stopDecrementing();
        }
    }
}
