/*
 * Draws a two-tone peaked block: each half is a filled rectangle with a triangle on top that rises
 * to an apex at the centre, the left half in one colour and the right half in another. The slope
 * height comes from the angle and half the width. onSizeChanged must record the size before onDraw
 * can draw anything of size. The colours and angle come either from the code constructor or from
 * styled XML attributes.
 */
package com.pridarix.up.ui.listviewitem;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;

public class DuelArrowView extends View {

    private static final String TAG = "DuelArrowView";

    private static final int DEFAULT_LEFT_COLOR = 0xFFFFFFFF;
    /**
     * This is the same white with a lower alpha byte, so the right half is drawn translucent over
     * whatever lies behind it.
     */
    private static final int DEFAULT_RIGHT_COLOR = 0x99FFFFFF;

    /**
     * The angle is in degrees, since getSlopeOffset converts it with toRadians.
     */
    private static final int DEFAULT_ANGLE = 24;

    private int leftColor = DEFAULT_LEFT_COLOR;
    private int rightColor = DEFAULT_RIGHT_COLOR;
    private int angle = DEFAULT_ANGLE;

    private int height;
    private int width;

    /**
     * The code-only constructor sets the two colours and keeps DEFAULT_ANGLE.
     */
    public DuelArrowView(int leftColor, int rightColor, Context context) {
        super(context, null);
        this.leftColor = leftColor;
        this.rightColor = rightColor;
    }

    public DuelArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.dV, 0, 0);


            try {
                // Indices 0, 1 and 2 are positions in the styleable array, so its attribute order
                // must match colour-left, colour-right, angle. Any attribute left unset keeps its
                // default.
                leftColor = a.getColor(0, DEFAULT_LEFT_COLOR);
                rightColor = a.getColor(1, DEFAULT_RIGHT_COLOR);
                angle = a.getInteger(2, DEFAULT_ANGLE);

                if (Log.isLoggable(TAG, Log.DEBUG))
                    JBLog.debug(TAG, "Duel arrow view is rendering with these properties: "
                            + String.format("leftColor=%d, rightColor=%d, angle=%d", leftColor, rightColor, angle));
            } finally {
                // Recycling in finally returns the TypedArray even if reading a value throws.
                a.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // clear canvas
        Paint clearPaint = new Paint();
        clearPaint.setStyle(Style.FILL);
        clearPaint.setColor(Color.TRANSPARENT);
        canvas.drawPaint(clearPaint);

        // With angle 24 and width 200, offset = tan(24°) × 100 ≈ 44.5, and the cast truncates it
        // to 44. With height 100, rectHeight is then 56.
        int offset = (int) getSlopeOffset();
        int rectHeight = height - offset;

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        paint.setStyle(Style.FILL);
        paint.setAntiAlias(true); // turn on anti aliasing

        // rectangles
        paint.setColor(leftColor);
        // offset + rectHeight always equals height, so both rectangles reach the bottom edge
        // whatever the offset is.
        canvas.drawRect(0, offset, width / 2f, offset + rectHeight, paint);

        paint.setColor(rightColor);
        canvas.drawRect(width / 2f, offset, width, offset + rectHeight, paint);

        // slopes
        paint.setColor(leftColor);
        Path leftHalfSlope = new Path();
        leftHalfSlope.setFillType(Path.FillType.EVEN_ODD);
        leftHalfSlope.moveTo(0, offset);
        leftHalfSlope.lineTo(width / 2f, 0);
        leftHalfSlope.lineTo(width / 2f, offset);
        leftHalfSlope.close();
        canvas.drawPath(leftHalfSlope, paint);

        paint.setColor(rightColor);
        Path rightHalfSlope = new Path();
        rightHalfSlope.setFillType(Path.FillType.EVEN_ODD);
        // The right triangle uses width - 1, so its apex sits at (width - 1) / 2. For width 200
        // that is 99.5, against 100 for the left triangle.
        rightHalfSlope.moveTo(width - 1, offset);
        rightHalfSlope.lineTo((width - 1) / 2f, 0);
        rightHalfSlope.lineTo((width - 1) / 2f, offset);
        rightHalfSlope.close();
        canvas.drawPath(rightHalfSlope, paint);
    }

    /**
     * Height of the slope at the centre, from the fixed angle and half the width.
     */
    private float getSlopeOffset() {
        // Before the first layout, width is 0, so the offset is 0 and the triangles have no area.
        return (float) Math.tan(Math.toRadians(angle)) * (width / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // onDraw reads these fields. It takes no size from the canvas.
        height = h;
        width = w;
    }
}
