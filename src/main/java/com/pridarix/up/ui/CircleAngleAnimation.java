/*
 * Animates a CircleProgress arc from the sweep it has when the animation is built to a target
 * angle; from 0 to 180 at interpolatedTime 0.5 the sweep is 90.
 */
package com.pridarix.up.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleAngleAnimation extends Animation {

	private CircleProgress progress;
	private float startAngle;
	private float endAngle;

	public CircleAngleAnimation(CircleProgress progress, int endAngleDeg) {
		this.startAngle = progress.getSweepAngle();
		this.endAngle = endAngleDeg;
		this.progress = progress;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		float nextSweep = startAngle  + (endAngle - startAngle ) * interpolatedTime;
		progress.setSweepAngle(nextSweep);
		progress.requestLayout();
	}

}
