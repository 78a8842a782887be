package com.pridarix.up.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * Button that shrinks its text in 2px steps until it fits on one line.
 */
public class AutoShrinkButtonView extends Button {

    private float minTextSize = 0f;

    private int measuredHeight = 0;

    public AutoShrinkButtonView(Context context) {
        super(context);
        captureTextSize();
    }

    public AutoShrinkButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        captureTextSize();
    }

    public AutoShrinkButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        captureTextSize();
    }

    private void captureTextSize() {
        // Holds the size last set from outside. onMeasure shrinks from this size.
        minTextSize = getTextSize();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // During the superclass constructor this field is still 0, so the guard skips the reset
        // for any setText called there.
        if (minTextSize > 0) {
            // Each new text starts again from the full size before onMeasure shrinks it.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
        }
    }

    /**
     * Sets text and resets text size to be as big as possible
     */
    public void setTextFitted(String text) {
        super.setText(text);
        if (minTextSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
        }
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        minTextSize = getTextSize(); // save new size, do NOT save size modified by auto-shrinking
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        minTextSize = getTextSize(); // save new size, do NOT save size modified by auto-shrinking
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //
        // let the parent do its measurement
        //

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = getMeasuredWidth();

        if (maxWidth <= 0) return;

        // Example: 16px on two lines becomes 14, then 12. The loop stops there, because the next
        // size of 10 is refused even if the text still wraps.
        while (getLineCount() > 1) {

            float textSize = getTextSize();

            float reducedTextSize = textSize - 2f; //reduce by 2 every time

            //
            // do not set less than this size to prevent from setting too small a font
            //

            if (reducedTextSize <= 10f) break;

            // Calls super directly so that the override does not overwrite minTextSize with the
            // shrunk size.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, reducedTextSize);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
