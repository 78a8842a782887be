/*
 * A view that draws a ring as a filled band between two concentric arcs: a full background ring in
 * one colour, with a progress arc in a second colour drawn over it. The geometry comes from the
 * canvas height in each onDraw. Progress is a sweep in degrees starting at 270, which is the top
 * of the circle, because Android measures angles clockwise from three o'clock. setProgress only
 * stores the angle and does not trigger a redraw itself.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.pridarix.up.R;

public class PledgeCircularProgress extends View {

    private Paint paint;
    private float radius;
    private RectF outerBounds;
    private Path arcPath;
    private float progress = 0;
    private int startAngle = 270;
    private static final String TAG = PledgeCircularProgress.class.getSimpleName();
    private RectF innerBounds;

    public PledgeCircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setDither(true);
        // The style is FILL rather than STROKE because each arc is drawn as a closed outline made
        // of an outer and an inner arc.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        arcPath = new Path();
        outerBounds = new RectF();
        innerBounds = new RectF();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Uses integer division of the height, so a height of 101 gives a radius of 50. The field
        // is kept for onMeasure and for the gradient centre.
        radius = height / 2;
        int centerX = width / 2;
        // A 1% inset keeps the outer edge inside the view; a radius of 50 gives 0.5 px on every
        // side.
        float textShadowOffset = radius * 0.01f;

        outerBounds.set(centerX - radius + textShadowOffset, textShadowOffset, centerX + radius - textShadowOffset, radius * 2 - textShadowOffset);
        // The inner edge is inset by 15% of the radius, so with a radius of 100 it sits at 15
        // against the outer edge at 1, making a band 14 px thick.
        innerBounds.set(centerX - radius + (radius * .15f), (radius * .15f), centerX + radius - (radius * .15f), radius * 2 - (radius * .15f));


        int color = ContextCompat.getColor(getContext(), R.color.fq);
        int yellowColor = ContextCompat.getColor(getContext(), R.color.hN);
        paint.setStrokeCap(Paint.Cap.ROUND);

        float angle = 0;
        setGradientColors(color, color);
        // The background is drawn as 359 degrees plus a 1-degree piece starting at 359, which
        // together close the circle.
        drawArc(canvas, paint, angle, 359);

        drawArc(canvas, paint, 359, 1);


        setGradientColors(yellowColor, yellowColor);
        // A progress of 90 starting from 270 fills the top-right quarter, going clockwise.
        drawArc(canvas, paint, startAngle, progress);
    }

    public void setProgress(float prog) {
        progress = prog;
    }

    public float getProgress() {
        return progress;
    }

    public void drawArc(Canvas canvas, Paint paint, float startAngle, float sweepAngle) {
        arcPath.reset();
        float angle = startAngle;
        // The outer arc runs forward and the inner arc runs back over the same sweep from its end
        // point, so close() joins them into one band-shaped outline.
        arcPath.arcTo(outerBounds, angle, sweepAngle, false);
        angle += sweepAngle;
        arcPath.arcTo(innerBounds, angle, -sweepAngle, false);
        arcPath.close();
        canvas.drawPath(arcPath, paint);
    }

    public void setGradientColors(int startColor, int endColor) {
        float[] stops = new float[]{0.6f, 0.95f};
        int[] colors = new int[]{startColor, endColor};
        // The gradient is centred at (radius, radius) rather than at the view centre. Because the
        // start and end colours are the same, it paints a single solid colour.
        SweepGradient shaderGradient = new SweepGradient(radius, radius, colors, stops);
        paint.setShader(shaderGradient);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // super first sets a measured size, which serves below as the fallback desired size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // radius is set only in onDraw, so before the first draw the default size measured by
        // super is used for AT_MOST and unspecified specs.
        int desiredWidth = radius > 0 ? (int) radius * 2 : getMeasuredWidth();
        int desiredHeight = radius > 0 ? (int) radius * 2 : getMeasuredHeight();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);


        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);

    }
}
