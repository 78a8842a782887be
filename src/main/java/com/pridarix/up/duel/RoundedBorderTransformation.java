package com.pridarix.up.duel;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the image to a centred circle and rings it with a border,
 * white unless a color is given. The source is recycled.
 */
public class RoundedBorderTransformation implements Transformation {

	/**
	 * Border width as a share of the circle's diameter, e.g. 100 px gives a 4 px ring.
	 */
	private static final float BORDER_RATIO = 0.04f;

	private final int borderColor;

	public RoundedBorderTransformation() {
		this(Color.WHITE);
	}

	public RoundedBorderTransformation(int borderColor) {
		this.borderColor = borderColor;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;

		Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		float borderWidth = Math.max(1f, size * BORDER_RATIO);
		float radius = size / 2f;

		Paint imagePaint = new Paint();
		imagePaint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		imagePaint.setAntiAlias(true);
		canvas.drawCircle(radius, radius, radius - borderWidth / 2f, imagePaint);

		Paint borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setColor(borderColor);
		borderPaint.setAntiAlias(true);
		canvas.drawCircle(radius, radius, radius - borderWidth / 2f, borderPaint);

		if (squared != source) {
			squared.recycle();
		}
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		return "roundedborder" + borderColor;
	}
}
