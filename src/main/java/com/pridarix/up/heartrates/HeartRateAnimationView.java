/*
 * Draws a filled circle with a transparent hole in its centre, both sized by progress values, as a
 * heart-rate reading animation. An animator can drive the outer size through
 * OUTER_CIRCLE_RADIUS_PROGRESS, whose setter also recomputes the fill color, while the hole is set
 * directly with setInnerCircleRadius. Each frame is built in an offscreen bitmap created in
 * onSizeChanged and then copied to the screen; nothing is drawn until that bitmap exists.
 */
package com.pridarix.up.heartrates;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

// Heart rate monitoring animation
public class HeartRateAnimationView extends View {
    /**
     * Lets property animators read and write the outer progress; set goes through
     * setOuterCircleRadius, so the color update and redraw follow every animated value.
     */
    public static final Property<HeartRateAnimationView, Float> OUTER_CIRCLE_RADIUS_PROGRESS
            = new Property<HeartRateAnimationView, Float>(Float.class, "outerCircleRadiusProgress") {
        @Override
        public Float get(HeartRateAnimationView object) {
            return object.getOuterCircleRadius();
        }

        @Override
        public void set(HeartRateAnimationView object, Float value) {
            object.setOuterCircleRadius(value);
        }
    };

    private static final int START_COLOR = 0xFFFFFFFF;
    private static final int END_COLOR = 0xFFFFFFFF;

    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    private Paint fillPaint;
    private Paint clearPaint;

    /**
     * Offscreen surface in which the CLEAR paint erases the circle's centre to transparent before
     * the result is copied to the view.
     */
    private Bitmap buffer;
    private Canvas bufferCanvas;

    private float outerCircleRadius = 0f;
    private float innerCircleRadius = 0f;

    private int centerRadius;

    public HeartRateAnimationView(Context context) {
        super(context);
        initPaints();
    }

    public HeartRateAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public HeartRateAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Radii are fractions of half the width: progress 1.0 on a 200-pixel-wide view draws a
        // 100-pixel radius. The buffer matches the view's width and height and is rebuilt on every
        // size change.
        centerRadius = w / 2;

        // A zero-sized layout keeps the previous buffer, or none, and onDraw skips drawing while
        // none exists.
        if (w <= 0 || h <= 0) {
            return;
        }
        buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bufferCanvas == null) {
            return;
        }
        // Wipes the previous frame to fully transparent so a shrinking circle leaves no trail.
        bufferCanvas.drawColor(0x00FFFFFF, PorterDuff.Mode.CLEAR);
        bufferCanvas.drawCircle(getWidth() / 2, getHeight() / 2, outerCircleRadius * centerRadius, fillPaint);
        // inner circle is used to "punch a hole"
        bufferCanvas.drawCircle(getWidth() / 2, getHeight() / 2, innerCircleRadius * centerRadius, clearPaint);

        canvas.drawBitmap(buffer, 0, 0, null);
    }

    public void setInnerCircleRadius(float progress) {
        innerCircleRadius = progress;
        // postInvalidate lets animator callbacks on any thread request the redraw.
        postInvalidate();
    }

    public void setOuterCircleRadius(float progress) {
        outerCircleRadius = progress;

        updateOuterCircleColor();

        postInvalidate();
    }

    private void updateOuterCircleColor() {
        // Outer progress is clamped to 0.5-1.0, then that span maps to a 0-1 blend fraction: 0.75
        // gives 0.5, and anything at or below 0.5 gives 0.
        float colorPercent = (float) mapRange((float) clamp(outerCircleRadius, 0.5, 1.0), 0.5, 1.0, 0, 1);
        fillPaint.setColor((Integer) colorEvaluator.evaluate(colorPercent, START_COLOR, END_COLOR));
    }

    public float getOuterCircleRadius() {
        return outerCircleRadius;
    }

    /**
     * With min greater than max the result is max.
     */
    public static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double mapRange(double value, double old_min, double old_max, double new_min, double new_max) {//map value from one range to another
        // Linear: 0.75 mapped from 0.5-1.0 onto 0-1 gives 0.5, and values outside the old range
        // land outside the new one.
        return ((value - old_min) / (old_max - old_min)) * (new_max - new_min) + new_min;
    }
}
