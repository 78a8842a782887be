/*
 * Draws a filled pie wedge whose size follows a progress fraction, starting at the top and
 * sweeping clockwise. Progress and colour come from XML attributes or from setProgress, and each
 * draw recomputes the bounds from the view's size.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pridarix.up.R;

public class ArcProgressView extends View {

    public ArcProgressView(Context context) {
        super(context);
    }

    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.cw,
                0,
                0);
        try {
            // A fraction where 1 is a full circle; it is not clamped here, so values above 1 or
            // below 0 go straight into the sweep angle.
            progress = a.getFloat(R.styleable.cw_progress, 0f);
            color = a.getColor(R.styleable.cw_arcColor, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    private Paint paint;
    private RectF arcBounds;
    private float progress;
    /**
     * White unless the cw_arcColor attribute is set; the one-argument constructor keeps this
     * default.
     */
    private int color = Color.WHITE;

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        if (paint == null) paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        // Bounds follow the current size on every draw.
        if (arcBounds == null) arcBounds = new RectF();
        arcBounds.set(0, 0, getWidth(), getHeight());

        // With progress 0.25 the sweep is 90°. A start of 270° is twelve o'clock in Canvas angles,
        // and useCenter=true closes the arc into a wedge.
        float sweepAngle = 360f * progress;
        canvas.drawArc(arcBounds, 270, sweepAngle, true, paint);
    }
}
