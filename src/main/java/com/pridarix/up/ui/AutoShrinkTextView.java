package com.pridarix.up.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Auto-shrink text field.
 * <p/>
 * Incorporating autoshrink functionality into the textview's measure func will not properly display if the text is too wide
 * to fit on its own line. The textSize is shrunk as necessary
 * to fit the text within the width of the view. The height of the view is the height
 * measured with the original text size.
 */

public class AutoShrinkTextView extends TextView {

    private float minTextSize = 0f;

    private int measuredHeight = 0;

    public AutoShrinkTextView(Context context) {
        super(context);
        captureTextSize();
    }

    public AutoShrinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        captureTextSize();
    }

    public AutoShrinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        captureTextSize();
    }

    private void captureTextSize() {
        minTextSize = getTextSize();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Each new text starts from the full size. The guard skips calls made during the
        // superclass constructor, while the field is still 0.
        if (minTextSize > 0) {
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
        int maxWidth= getMeasuredWidth();
        // Kept to tell whether this pass started at the unshrunk size.
        float textSize = getTextSize();

        // A zero width gives nothing to fit against, so the parent's measurement is kept.
        if (maxWidth <= 0) return;

        // Ends when the unconstrained width fits or the next size would go below 10px. Example:
        // from 15px the sizes are 13, 11, and the loop stops before 9. A size of exactly 10 is
        // allowed here.
        while (true) {
            //
            // ask the parent to measure the text
            // do this to get the unconstrained width
            //

            super.onMeasure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            //
            // read the current textsize
            //

            float currentTextSize = getTextSize();

            //
            // get the measured width of the unconstrained text
            //
            int measuredWidth = getMeasuredWidth();

            //
            // if the measure started with the unshrunk text size
            // then remember the height, only once
            //

            if (textSize == minTextSize) {
                measuredHeight = getMeasuredHeight();
                // -1 never equals a text size, so the height is captured only once per pass.
                textSize = -1;
            }

            //
            // if the text width is longer than the designated width
            // then shrink further
            //
            if (measuredWidth > maxWidth) {

                //
                // subtract two from the current textSize
                //

                float shrunkSize = currentTextSize - 2;

                //
                // do not set less than this size to prevent from setting too small a font
                //

                if (shrunkSize < 10) break;

                // Calls super directly so that minTextSize keeps the unshrunk size for the next
                // setText.
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, shrunkSize);
            }

            //
            // if here then the measured text fits into the desired width
            // so break out of the loop
            //

            else break;
        }

        //
        // report the final width with the remembered height
        //

        setMeasuredDimension(maxWidth, measuredHeight);
    }

}
