/*
 * Composites a burst image, cropped through the image matrix, with a mask drawable into an
 * offscreen square bitmap, then copies that bitmap to the screen. onLayout draws the mask at the
 * view's width and prepares the target bitmap. The target is kept in a shared LRU cache under a
 * key stamped with System.nanoTime() at construction. onDraw paints only at full opacity, and it
 * reuses the last composite when the previous one is under 10 ms old.
 */
package com.pridarix.up.healthmeter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.utils.LruCacheManager;

public class SunBurst extends AppCompatImageView {

	private static final String TAG = "SunBurst";
	private Paint drawPaint = new Paint();
	private Paint maskPaint = new Paint();
	private Bitmap burstBitmap;
	private BitmapDrawable burstDrawable;
	private BitmapDrawable maskDrawable;
	private Bitmap maskBitmap;
	private int targetSize;
	private final String cacheKey = "res://sunburst/bmp:" + System.nanoTime();
	private long lastDrawTime;

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// This runs on every frame change, before super.setFrame, so the image matrix read in
		// onDraw center-crops the burst image to the new bounds.
		setScaleType(ImageView.ScaleType.CENTER_CROP);
		return super.setFrame(l, t, r, b);
	}

	private void loadResources() {
		burstDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.pH);
		burstBitmap = burstDrawable.getBitmap();
		maskDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.pC);
		// DST_IN keeps the burst pixels already drawn only where the mask is opaque, and scales
		// their alpha by the mask's alpha.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}


	public SunBurst(Context context) {
		super(context);
		loadResources();
	}

	public SunBurst(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadResources();
	}

	public SunBurst(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadResources();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			try {
				JBLog.error(TAG, "Pixels: " + (bottom - top));
				JBLog.error(TAG, "left:" + left + ", top:" + top + ", right:" + right
						+ ", bottom:" + bottom);
				// The target bitmap is square, with its side equal to the view height. A zero or
				// negative height leaves no mask, so onDraw then draws nothing.
				targetSize = bottom - top;
				if (targetSize <= 0) {
					maskBitmap = null;
					return;
				}
				// The mask spans the full view width but only the drawable's intrinsic height, and
				// it is drawn from the top-left corner.
				maskBitmap = Bitmap.createBitmap(right - left, maskDrawable.getIntrinsicHeight(),
						Bitmap.Config.ARGB_8888);
				maskDrawable.setBounds(0, 0, right - left, maskDrawable.getIntrinsicHeight());
				Canvas c = new Canvas(maskBitmap); // let it draw on the maskBitmap
				maskDrawable.draw(c);
				getTargetBitmap();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				if (maskBitmap != null) {
					maskBitmap.recycle();
				}
				maskBitmap = null;
			}
		}
	}

	private Bitmap getTargetBitmap() {
		Bitmap targetBitmap = LruCacheManager.getInstance().get(cacheKey);
		// The target is rebuilt when it has been evicted or was sized for an older layout, e.g. a
		// cached 200x200 bitmap after the height becomes 300.
		if (targetBitmap == null || targetBitmap.getWidth() != targetSize
				|| targetBitmap.getHeight() != targetSize) {
			JBLog.error(TAG, "Target not cached");
			targetBitmap = Bitmap.createBitmap(targetSize,
					targetSize,
					Bitmap.Config.ARGB_8888);
			LruCacheManager.getInstance().put(cacheKey, targetBitmap);
		}
		return targetBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getAlpha() == 1.0f) {
			if (maskBitmap != null) {
				Bitmap targetBitmap = getTargetBitmap();

				if (System.currentTimeMillis() - lastDrawTime < 10) {
					canvas.drawBitmap(targetBitmap, 0, 0, drawPaint);
					return;
				} else {
					// The target is cleared first so the new burst is not blended over the
					// previous frame's pixels.
					targetBitmap.eraseColor(Color.argb(0, 0, 0, 0));
					Canvas targetCanvas = new Canvas(targetBitmap);
					targetCanvas.drawBitmap(burstBitmap, getImageMatrix(), drawPaint);
					targetCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
					canvas.drawBitmap(targetBitmap, 0, 0, drawPaint);
					lastDrawTime = System.currentTimeMillis();
				}
			}
		}
	}

	public void release() {
		JBLog.debug(TAG, "Cleanup");
		if (maskBitmap != null) {
			maskBitmap.recycle();
		}
		burstBitmap = null;
		maskDrawable = null;
	}
}
