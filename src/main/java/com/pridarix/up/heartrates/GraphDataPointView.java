/*
 * Draws a ring: each frame clears an offscreen bitmap, fills a circle at the outer radius, erases
 * a circle at the inner radius and copies the result to the canvas. Both radii are fractions of
 * half the width. Raising the outer fraction from 0.5 to 1 fades the fill from opaque white to
 * alpha 0xBF. The static Property lets an animator drive the outer fraction. onSizeChanged must
 * run before onDraw, because it allocates the buffer.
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

public class GraphDataPointView extends View {

	private static final int fillColorStart = 0xFFFFFFFF;
	private static final int fillColorEnd = 0xBFFFFFFF;
	private ArgbEvaluator colorEvaluator = new ArgbEvaluator();
	private Bitmap buffer;
	private Canvas bufferCanvas;
	private Paint fillPaint;
	private Paint clearPaint;
	private float outerRadiusProgress = 0;
	private float innerRadiusProgress = 0;
	private int radius;

	public GraphDataPointView(Context context) {
		super(context);
		initPaints();
	}

	public GraphDataPointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public GraphDataPointView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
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
		radius = w / 2;
		// The buffer is width by width, and the radius unit is half the width.
		buffer = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);


		bufferCanvas.drawColor(0x00FFFFFF, PorterDuff.Mode.CLEAR);
		bufferCanvas.drawCircle(getWidth() / 2, getHeight() / 2, outerRadiusProgress*radius, fillPaint);
		// The CLEAR mode erases the inner disc, leaving a ring of the fill color.
		bufferCanvas.drawCircle(getWidth() / 2, getHeight() / 2, innerRadiusProgress*radius, clearPaint);

		canvas.drawBitmap(buffer, 0, 0, null);
	}

	public void setInnerRadiusProgress(float innerRadiusProgress) {
		this.innerRadiusProgress = innerRadiusProgress;
		// postInvalidate lets these setters be called off the UI thread.
		postInvalidate();
	}

	public void setOuterRadiusProgress(float outerRadiusProgress) {
		this.outerRadiusProgress = outerRadiusProgress;
		updateFillColor();
		postInvalidate();
	}

	private void updateFillColor() {
		// E.g. an outer progress of 0.75 clamps to 0.75 and remaps to 0.5, giving a color halfway
		// between the two whites. Any progress at or below 0.5 stays opaque.
		double clampedProgress = (float) clamp(outerRadiusProgress, 0.5, 1.0);
		double colorLerpProgress = remap(clampedProgress, 0.5, 1, 0, 1);
		int fillColor = (Integer)colorEvaluator.evaluate((float) colorLerpProgress,
			fillColorStart, fillColorEnd);
		fillPaint.setColor(fillColor);
	}

	public float getOuterRadiusProgress() {
		return outerRadiusProgress;
	}

	public static final Property<GraphDataPointView, Float> outerCircleRadiusProgressProperty = new Property
		(Float.class, "outerCircleRadiusProgress") {

		@Override
		public Object get(Object o) {
			return getOuterCircleRadiusProgress((GraphDataPointView)o);
		}

		@Override
		public void set(Object o, Object value) {
			setOuterCircleRadiusProgress((GraphDataPointView)o, (Float)value);
		}

		public Float getOuterCircleRadiusProgress(GraphDataPointView v) {
			return v.getOuterRadiusProgress();
		}

		public void setOuterCircleRadiusProgress(GraphDataPointView v, Float progress) {
			v.setOuterRadiusProgress(progress);
		}
	};

	public static double clamp(double value, double minValue, double maxValue) {
		return Math.min(Math.max(value, minValue), maxValue);
	}

	/**
	 * Maps value linearly from [low1, high1] to [low2, high2]. Values outside the first range
	 * extrapolate, and equal low1 and high1 divide by zero.
	 */
	public static double remap(double value, double low1, double high1, double low2, double high2) {
		return (value - low1) / (high1 - low1) * (high2 - low2) + low2;
	}

}
