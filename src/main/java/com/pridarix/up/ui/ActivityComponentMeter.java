/*
 * Draws its image clipped to a pie slice whose angle grows from zero to a target over one second.
 * setProgress turns a percentage into an angle and starts a SweepAnimation; each frame stores the
 * current angle and invalidates the view, and onDraw reads that angle through the sweepAnimation
 * field to build the clip path before ImageView draws.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.pridarix.up.R;

/**
 * A meter that clips its image to a pie-shaped sweep proportional to a progress percentage.
 */
public class ActivityComponentMeter extends ImageView {

	private static final int ANIMATION_DURATION_MS = 1000;

	SweepAnimation sweepAnimation;
	
	RectF arcBounds = new RectF();
	Path arcPath = new Path();
	
	int progress;
	
	public ActivityComponentMeter(Context context) {
		super(context);
		init();
	}

	public ActivityComponentMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActivityComponentMeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setScaleType(ScaleType.FIT_XY);
		
		if (isInEditMode())
			setImageResource(R.drawable.meter_state_two);
		else {
			// onDraw reads this field outside edit mode, so it must not be null; this instance is
			// never started, so its angle stays 0 until setProgress replaces it.
			sweepAnimation = new SweepAnimation(45);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		
		arcPath.reset();

		float sweep;
		if (isInEditMode())
			sweep = 70;
		else {
			sweep = sweepAnimation.sweepAngle;
		}
		
		arcPath.moveTo(width/2, height/2);
		arcPath.lineTo(width/2+FloatMath.cos( (float)Math.toRadians(sweep) ) * (width/2), 
					   height/2+FloatMath.sin( (float)Math.toRadians(sweep) ) * (height/2));
		
		// The bounds reach 5 pixels past each edge of the view.
		arcBounds.set(-5f,-5f,width+5,height+5);
		arcPath.addArc(arcBounds, 270, sweep);
		arcPath.lineTo(getWidth()/2, getHeight()/2);
		
		// Clipping before super.onDraw limits the image to the slice.
		canvas.clipPath(arcPath);
	
		super.onDraw(canvas);
	};

	public void setProgress(int p) {
		progress = Math.min(100, p);
		
		// Example: 75 gives 360*75/100 = 270 degrees; input above 100 is capped first, so the
		// angle never exceeds 360.
		int sweepAngle = (int) (((double)360*progress)/100); 
		
		sweepAnimation = new SweepAnimation(sweepAngle);
		sweepAnimation.setDuration(ANIMATION_DURATION_MS);
		startAnimation(sweepAnimation);
		
	}

	/**
	 * Animation that animates the meter from 0 to a given angle.
	 */
	public class SweepAnimation extends Animation {
		
		private int maxSweep;
		public int sweepAngle;

		public SweepAnimation(int maxSweep) {
			sweepAngle = 0;
			this.maxSweep = maxSweep;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Truncates to whole degrees: maxSweep 270 at interpolated time 0.5 stores 135, and
			// invalidating makes onDraw pick it up.
			sweepAngle = (int) (maxSweep * interpolatedTime);
			ActivityComponentMeter.this.invalidate();
		}

	}
}
