/*
 * Draws a filled band along the bottom of the view, whose top edge is flat with two small peaks
 * near the ends, and pins start and end time labels to the left and right. initViews creates the
 * labels and paint once. onLayout rebuilds the band's outline and its vertical gradient whenever
 * the layout changes, and onDraw only fills that stored path. The band's height is the label
 * height plus twice the bottom padding, a value getLabelHeight also returns.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Date;

/**
 * Shows a gradient shape between start and end time labels
 */
public class TimeSpanView extends RelativeLayout {
	
	/**
	 * Styles
	 */
	public static int STYLE_DEFAULT = 0;
	public static int STYLE_TWO     = 1;
	public static int STYLE_THREE   = 2;
	public static int STYLE_FOUR    = 3;
	public static int STYLE_PURPLE  = 4;
	
	private TextView startLabel;
	private TextView endLabel;
	
	private Paint fillPaint;
	private Path wavePath;
	private float density;
		
	private int style = STYLE_DEFAULT;
	
	private LinearGradient gradient;
	
	public TimeSpanView(Context context) {
		super(context);
		initViews();
	}

	public TimeSpanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public TimeSpanView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		initViews();
	}
	
	/**
	 * Sets up the child textviews, as well as the fill paint and path
	 */
	private void initViews() {
		
		startLabel = new TextView(getContext());
		startLabel.setTextColor(Color.WHITE);
		startLabel.setText(getResources().getString(R.string.Uy));
		
		endLabel = new TextView(getContext());
		endLabel.setTextColor(Color.WHITE);
		endLabel.setText(getResources().getString(R.string.Ci));
		
		RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		startParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		startLabel.setLayoutParams(startParams);
		
		RelativeLayout.LayoutParams endParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		endParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		endLabel.setLayoutParams(endParams);
		
		addView(startLabel);
		addView(endLabel);

		fillPaint = new Paint();
		fillPaint.setColor(Color.rgb(255, 0, 255));
		fillPaint.setStyle(Paint.Style.FILL);

		setWillNotDraw(false);

		density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());

		wavePath = new Path();

		// The default typeface helper is skipped in the layout editor preview.
		if (!isInEditMode()) {
			WidgetUtil.applyDefaultTypeface(getContext(), this);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The parent lays out the labels first, so startLabel.getHeight() below is their real
		// height.
		super.onLayout(changed, l, t, r, b);

		if (changed) {
			int labelHeight = startLabel.getHeight();

			wavePath.reset();
			wavePath.moveTo(0,getHeight());
			// The top of the band sits the label height plus twice the bottom padding above the
			// bottom edge.
			wavePath.lineTo(0, getHeight() - (labelHeight) - getPaddingBottom() * 2);
			// The horizontal steps add up to the full width: 2, 10, 10, 10, 10 and 2 dp of edge
			// and peak steps, each 10 dp pair forming a 5 dp high peak, plus the width minus 44 dp
			// for the middle run; a 344 dp wide view leaves a 300 dp flat run.
			wavePath.rLineTo(2 * density, 0);
			wavePath.rLineTo(10 * density, -5 * density);
			wavePath.rLineTo(10 * density, 5 * density);
			wavePath.rLineTo(getWidth() - 44 * density, 0);
			wavePath.rLineTo(10 * density, -5 * density);
			wavePath.rLineTo(10 * density, 5 * density);
			wavePath.rLineTo(2 * density, 0);
			wavePath.lineTo(getWidth(), getHeight());
			wavePath.close();
			
			// The gradient spans the full height from the top color to the bottom color;
			// STYLE_PURPLE picks the purple pair and every other style the orange pair.
			if (style == STYLE_PURPLE) {
				gradient =
						new LinearGradient(0, 0, 0, b-t, Color.rgb(112,42, 242), Color.rgb(69, 13, 171), Shader.TileMode.MIRROR);
			} else {
				gradient =
						new LinearGradient(0, 0, 0, b-t, Color.rgb(255,99,30), Color.rgb(227, 60, 2), Shader.TileMode.MIRROR);
			}
			
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The shader is set on each draw so the gradient from the latest layout is used.
		fillPaint.setShader(gradient);

		canvas.drawPath(wavePath, fillPaint);
	}

	/**
	 * Takes effect only when onLayout next runs with changed true, since the gradient is chosen
	 * there; call it before the view is first laid out.
	 */
	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * Takes seconds since the epoch, converts them to milliseconds and shows the result in the
	 * device's time format.
	 */
	public void setStartTime(long seconds) {
		Date startTime = new Date(seconds * 1000);
		startLabel.setText(DateFormat.getTimeFormat(getContext()).format(startTime));
	}

	/**
	 * Uses the same conversion as setStartTime, for the right-hand label.
	 */
	public void setEndTime(long seconds) {
		Date endTime = new Date(seconds * 1000);
		endLabel.setText(DateFormat.getTimeFormat(getContext()).format(endTime));
	}
	
	/**
	 * Matches the height onLayout uses for the band top, so callers can align with it; before
	 * layout the label height is 0, leaving only the padding term.
	 */
	public int getLabelHeight() {
		return startLabel.getHeight() + getPaddingBottom() * 2;
	}
}
