package com.pridarix.up.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.pridarix.up.R;

/**
 * Draws the drawable clipped to a circle, with an optional border circle painted behind it and
 * slightly larger than it.
 */
public class CircularImageView extends AppCompatImageView {

	private Paint bitmapPaint = new Paint();
	private Bitmap bitmap;
	private int canvasSize;
	private Paint borderPaint;
	private int borderWidth;

	public CircularImageView(Context context) {
		this(context, null);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.aK);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bitmapPaint.setAntiAlias(true);

		// Setup the border
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);

		TypedArray attrArray = context.obtainStyledAttributes(attrs,
				R.styleable.cY, defStyle, 0);

		// Indices are positions in the styleable array: 0 border on/off (default on), 1 width, 2
		// colour (default white), 3 shadow (default off).
		boolean addBorder = attrArray.getBoolean(0, true);
		if (addBorder) {
			// Default width is 2dp rounded to the nearest pixel, e.g. density 3.0 gives (int) (6 +
			// 0.5) = 6 px.
			int border_width = attrArray.getDimensionPixelOffset(
					1,
					(int) (2.0f
							* getContext().getResources()
									.getDisplayMetrics().density + 0.5f));

			setBorderWidth(border_width);
			int border_color = attrArray.getColor(2, Color.WHITE);
			setBorderColor(border_color);
		}

		boolean addShadow = attrArray.getBoolean(3, false);
		if (addShadow) {
			addShadow();
		}
		attrArray.recycle();

	}

	/**
	 * The width changes both circle radii in onDraw, so it needs a new layout and a redraw.
	 */
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		this.requestLayout();
		this.invalidate();
	}

	/**
	 * Sets the border color of this view.
	 * 
	 * @param borderColor
	 *            color int defining the border color
	 */
	public void setBorderColor(int borderColor) {
		if (borderPaint != null) {
			borderPaint.setColor(borderColor);
		}

		// redraw
		invalidate();
	}

	/**
	 * Only the border paint gets the shadow; the image circle is drawn without one.
	 */
	public void addShadow() {
		// Shadow layers are drawn on a software layer
		setLayerType(View.LAYER_TYPE_SOFTWARE, borderPaint);

		// Add the shadow
		borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The bitmap is rebuilt and rescaled on every draw. A drawable that is not a
		// BitmapDrawable is rendered into a new bitmap each time.
		bitmap = drawableToBitmap(getDrawable());

		if (bitmap != null) {
			// Use the smaller canvas side so the square scaled bitmap and the circles fit inside
			// both dimensions.
			canvasSize = canvas.getWidth();
			if (canvas.getHeight() < canvasSize) {
				canvasSize = canvas.getHeight();
			}

			// The whole image is squeezed to canvasSize x canvasSize, so its aspect ratio is not
			// kept.
			BitmapShader shader = new BitmapShader(
					Bitmap.createScaledBitmap(bitmap, canvasSize, canvasSize,
							false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

			bitmapPaint.setShader(shader);

			// Example: canvasSize 100 and borderWidth 6 give offset 44 and centre 50. The border
			// radius is 44 + 6 - 4 = 46 and the image radius is 40, which leaves a 6 px ring. Both
			// circles are inset 4 px.
			int borderWidthHalf = borderWidth;
			int bitmapOffset = (canvasSize - borderWidth * 2) / 2;
			canvas.drawCircle(bitmapOffset + borderWidthHalf, bitmapOffset
					+ borderWidthHalf, (canvasSize - borderWidth * 2) / 2
					+ borderWidthHalf - 4.0f, borderPaint);

			canvas.drawCircle(bitmapOffset + borderWidthHalf, bitmapOffset
					+ borderWidthHalf, (canvasSize - borderWidth * 2) / 2 - 4.0f,
					bitmapPaint);

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Determines the width of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY
				|| specMode == MeasureSpec.AT_MOST) {
			// We were told how big to be
			result = specSize;
		} else {
			// UNSPECIFIED falls back to the last drawn size, which is 0 until a bitmap has been
			// drawn.
			result = canvasSize;
		}

		return result;
	}

	/**
	 * Determines the height of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY
				|| specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else {
			result = canvasSize;
		}

		// The reported height is always 2 px more than the resolved size, even for EXACTLY.
		return result + 2;

	}

	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap ret = null;
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				ret = ((BitmapDrawable) drawable).getBitmap();
			} else {
				// A missing intrinsic width or height is taken as 1 px. The drawable is painted at
				// that size into a fresh ARGB_8888 bitmap.
				ret = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
						Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(ret);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
		}
		return ret;
	}
}
