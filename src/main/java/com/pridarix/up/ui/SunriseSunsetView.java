/*
 * Places a sunrise icon and a sunset icon at given x positions along the top of the view and draws
 * a thin vertical line from below each icon to the bottom edge. Both icons stay invisible until
 * their setter supplies an x, which also requests a new layout and redraw. onMeasure sizes the two
 * icon containers, onLayout centers each icon on its x, and onDraw draws lines only for the
 * visible ones.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridarix.up.R;

public class SunriseSunsetView extends ViewGroup {

	float sunriseX;
	float sunsetX;

	private Path linePath = new Path();
	private Paint linePaint;

	LinearLayout sunsetView;
	LinearLayout sunriseView;

	public SunriseSunsetView(Context context) {
		super(context);

		// Clipping is off so an icon centered near an edge can draw outside the bounds, and
		// drawing is enabled because a ViewGroup skips onDraw by default.
		setClipToPadding(false);
		setWillNotDraw(false);
		setClipChildren(false);

		sunsetView = new LinearLayout(getContext());
		sunsetView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		sunsetView.setGravity(Gravity.CENTER_VERTICAL);
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(R.drawable.oe);
		// The ids let onLayout and the image setters find each icon inside its container.
		imageView.setId(R.id.Pz);

		sunsetView.setVisibility(INVISIBLE);
		sunsetView.addView(imageView);
		addView(sunsetView);

		sunriseView = new LinearLayout(getContext());
		sunriseView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		sunriseView.setGravity(Gravity.CENTER_VERTICAL);
		ImageView sunriseIcon = new ImageView(context);
		sunriseIcon.setImageResource(R.drawable.ob);
		sunriseIcon.setId(R.id.Py);
		sunriseView.addView(sunriseIcon);
		sunriseView.setVisibility(INVISIBLE);
		addView(sunriseView);

		linePaint = new Paint();
		// Pixels per dp, so the stroke is 1 dp wide on any screen density.
		float density = 	TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
		linePaint.setStrokeWidth(1 * density);
		linePaint.setColor(Color.WHITE);
	}

	public void setSunriseX(float x) {
		sunriseX = x;
		sunriseView.setVisibility(VISIBLE);
		requestLayout();
		invalidate();
	}

	public void setSunsetX(float x) {
		sunsetX = x;
		sunsetView.setVisibility(VISIBLE);
		requestLayout();
		invalidate();
	}

	public void setLineHighlighted(boolean highlighted) {
		if (highlighted) {
			linePaint.setColor(getResources().getColor(R.color.hN));
		} else {
			linePaint.setColor(Color.rgb(255, 90,0));
		}
	}

	public void setSunriseImage(int resourceId) {
		ImageView imageView = (ImageView) sunriseView.findViewById(R.id.Py);
		imageView.setImageResource(resourceId);
	}
		public void setSunsetImage(int resourceId) {
		ImageView imageView = (ImageView) sunsetView.findViewById(R.id.Pz);
		imageView.setImageResource(resourceId);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// The left edge is x minus half the icon's own width, so the icon is centered on x, e.g. x
		// 100 with a 48 px icon gives left 76; each container sits at the top with its measured
		// size.
		int sunriseLeftPos = (int)sunriseX - sunriseView.findViewById(R.id.Py).getMeasuredWidth() / 2;
		sunriseView.layout(sunriseLeftPos, 0, sunriseLeftPos + sunriseView.getMeasuredWidth(), sunriseView.getMeasuredHeight());

		int sunsetLeftPos = (int)sunsetX - sunsetView.findViewById(R.id.Pz).getMeasuredWidth() / 2;
		sunsetView.layout(sunsetLeftPos, 0, sunsetLeftPos + sunsetView.getMeasuredWidth(), sunsetView.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Each container is measured at exactly 600 px wide with the parent's height spec, while
		// the icon inside keeps its own size.
		int measureSpec = MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY);
		sunriseView.measure(measureSpec, heightMeasureSpec);
		sunsetView.measure(measureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Each line runs at its stored x from the bottom of its container to the bottom of this
		// view.
		if (sunriseView.getVisibility() == View.VISIBLE) {
			linePath.reset();
			linePath.moveTo(sunriseX, sunriseView.getHeight());
			linePath.lineTo(sunriseX, getHeight());
			canvas.drawLine(sunriseX, sunriseView.getHeight(), sunriseX, getHeight(), linePaint);
		}

		if (sunsetView.getVisibility() == View.VISIBLE) {
			linePath.reset();
			linePath.moveTo(sunsetX, sunsetView.getHeight());
			linePath.lineTo(sunsetX, getHeight());
			canvas.drawLine(sunsetX, sunsetView.getHeight(), sunsetX, getHeight(), linePaint);
		}



	}
}
