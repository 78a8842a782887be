/*
 * Tints a bitmap with one resource color and lays a paper texture, scaled to the same size, over
 * it, optionally clipped to a circle, as a Picasso transformation. transform copies the source and
 * blends each pixel's RGB channels against the color with blendChannel. It then builds a new
 * bitmap from the blended pixels and draws it, followed by the texture, onto the copy. Color.rgb
 * makes every blended pixel opaque, so source alpha does not carry through.
 */
package com.pridarix.up.duel.management;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.squareup.picasso.Transformation;

public class DuelColorTransformation implements Transformation {
	public static final String TAG = DuelColorTransformation.class.getSimpleName();

	private final Resources resources;
	private final boolean circular;
	private final boolean recycleSource;

	/**
	 * Rectangular output, and the source bitmap is recycled after its pixels are copied.
	 */
	public DuelColorTransformation(Resources resource) {
		this.resources = resource;
		this.circular = false;
		this.recycleSource = true;
	}

	public DuelColorTransformation(Resources resources, boolean circular, boolean recycleSource) {
		this.resources = resources;
		this.circular = circular;
		this.recycleSource = recycleSource;
	}

	/**
	 * The base is first squeezed into 64..191, as base/2 + 64. It is then darkened for blend
	 * values under 128 and lightened above. For base 200 the squeezed value is 164: blend 100
	 * gives 164*2*100/255 = 128, and blend 200 gives 255 - 91*2*55/255 = 255 - 39 = 216. The
	 * integer division runs before the float cast, so fractions are already dropped.
	 */
	public static int blendChannel(int base, int blend) {
		return clampToByte((blend < 128) ? (float) (((base >> 1) + 64) * 2 * blend / 255)
				: 255 - (255 - ((base >> 1) + 64)) * 2 * (255 - blend) / 255);
	}

	/**
	 * Limits a value to 0..255 and truncates any fraction toward zero.
	 */
	protected static int clampToByte(float f) {
		return f > 255 ? 255 : (f < 0 ? 0 : (int) f);
	}

	@Override
	public Bitmap transform(Bitmap source) {

		try {
			// A mutable copy is needed because the Canvas draws into it. It keeps the source's
			// config.
			Bitmap result = source.copy(source.getConfig(), true);
			Canvas canvas = new Canvas(result);

			// Load the texture of paper
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The texture is decoded as ARGB_8888 regardless of the resource's own format.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap textureBitmap = BitmapFactory.decodeResource(resources, R.drawable.hx, options);

			// Resize to fit result
			float scaleX = ((float) result.getWidth()) / textureBitmap.getWidth();
			float scaleY = ((float) result.getHeight()) / textureBitmap.getHeight();
			// cache it
			int height = result.getHeight();
			int width = result.getWidth();
			// The scales stretch the texture to the result's size. For example, a 512x512 texture
			// and a 256x128 result give scales of 0.5 and 0.25.
			Matrix matrix = new Matrix();
			matrix.postScale(scaleX, scaleY);
			Bitmap backgroundBitmap = Bitmap.createBitmap(textureBitmap, 0, 0, textureBitmap.getWidth(), textureBitmap.getHeight(),
					matrix, false);

			// cleanup
			textureBitmap.recycle();

			// Load up the source into workable pixels
			final int size = width * height;
			int[] pixels = new int[size];
			// The pixels are read from the copy, which is why the source can be recycled right
			// after.
			result.getPixels(pixels, 0, width, 0, 0, width, height);

			// Picasso expects a transformation that returns a new bitmap to recycle its source.
			// The false option leaves that to the caller.
			if (recycleSource) {
				source.recycle();
			}

			// Get the rgb channels of the blend color
			int color = resources.getColor(R.color.bT);
			int backgroundRed = Color.red(color);
			int backgroundGreen = Color.green(color);
			int backgroundBlue = Color.blue(color);

			// Blend every source pixel with the color
			for (int i = 0; i < pixels.length; i++) {
				int red = blendChannel(Color.red(pixels[i]), backgroundRed);
				int green = blendChannel(Color.green(pixels[i]), backgroundGreen);
				int blue = blendChannel(Color.blue(pixels[i]), backgroundBlue);
				// The blended channels replace the pixel with an opaque color.
				pixels[i] = Color.rgb(red, green, blue);
			}

			// Create a bitmap from the blended pixels
			Bitmap blend = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// The blended pixels go into a separate bitmap so that result stays free to be erased
			// and redrawn.
			blend.setPixels(pixels, 0, width, 0, 0, width, height);

			// Draw the two bitmaps onto the canvas
			if (circular) {
				// The circle is centred at (radius, radius) with radius min/2. A 200x100 image
				// gives radius 50 centred at (50, 50), so only the left square region is kept.
				float radius = Math.min(height, width) / 2.0F;
				// Clears the copy so that everything outside the circle stays transparent.
				result.eraseColor(Color.TRANSPARENT);

				Paint duelOverPrint = new Paint();
				duelOverPrint.setShader(new BitmapShader(blend, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
				duelOverPrint.setAntiAlias(true);
				canvas.drawCircle(radius, radius, radius, duelOverPrint);

				Paint paperOverPrint = new Paint();
				paperOverPrint.setShader(new BitmapShader(backgroundBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
				paperOverPrint.setAntiAlias(true);
				// The texture is drawn in the same circle after the blend, so it sits on top of
				// it.
				canvas.drawCircle(radius, radius, radius, paperOverPrint);
			} else {
				Paint duelOverPrint = new Paint();
				canvas.drawBitmap(blend, 0, 0, duelOverPrint);
				// Drawn second, the texture sits above the blended image. Both are drawn at the
				// origin over the full copy.
				canvas.drawBitmap(backgroundBitmap, 0, 0, duelOverPrint);
			}
			return result;
		} catch (Exception e) {
			// The exception is logged and rethrown unchanged, so Picasso still sees the failure.
			JBLog.debug(TAG, "Error in transformation", e);
			throw e;
		}
	}

	@Override
	public String key() {
		// The key depends on circular only; recycleSource does not change the output.
		return circular ? "duelcolor-circular" : "duelcolor";
	}
}
