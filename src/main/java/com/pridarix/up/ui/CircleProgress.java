/*
 * Draws one white, anti-aliased stroked arc clockwise from the top (270 degrees) across sweepAngle
 * degrees, which starts at 0. The arc's rectangle is inset 20 pixels, matching the stroke width,
 * so the stroke stays inside the view.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View {
	

    private float sweepAngle;
    private final Paint paint;
    private final int inset = 20;
    private static final int START_ANGLE = 270;

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(inset);
        paint.setColor(Color.WHITE);
        sweepAngle = 0f;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF arc = new RectF(inset , inset, this.getWidth() - inset, this.getHeight() - inset);
        canvas.drawArc(arc, START_ANGLE, sweepAngle, false, paint);
    }

    public float getSweepAngle() {
        return sweepAngle;
    }

    /**
     * Only stores the angle; it does not redraw the view by itself.
     */
    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

}
