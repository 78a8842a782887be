/*
 * Draws a fixed-size round button, with the theme's accent color filling a circle behind the
 * image. onMeasure ignores the parent's constraints, so the size changes only through setSize,
 * which requests the new layout.
 */
package com.pridarix.up.ui.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * A round action button. SIZE_NORMAL is 56dp across, SIZE_MINI 40dp; the circle is drawn in the
 * accent color behind the icon.
 */
public class FloatingActionButton extends ImageButton {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int size = SIZE_NORMAL;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        // With resolveRefs true, a reference to a color is followed, so data holds the final color
        // value.
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        circlePaint.setColor(accent.data);
        setBackground(null);
    }

    public void setSize(int size) {
        if (this.size != size) {
            this.size = size;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any size other than SIZE_MINI measures as normal. At density 2, 56dp gives 112px, and
        // the cast truncates any fraction.
        float dp = size == SIZE_MINI ? 40f : 56f;
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        setMeasuredDimension(px, px);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        // The circle is painted first so that the image drawn by the superclass lands on top of
        // it.
        super.onDraw(canvas);
    }
}
