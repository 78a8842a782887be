/*
 * Image view that draws a small bitmap and the current time of day on top of its drawable. onDraw
 * works out the fit-inside scale and centring offsets of the drawable within the view. It then
 * maps fixed source coordinates through them, so the overlay follows the image at any view size.
 * init prepares the density scale, the text paint and the overlay bitmap that onDraw reuses.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityAlertCustomImageView extends AppCompatImageView {
	
	Bitmap bitmap;
	private Paint paint;
	private float pixelScale;
	
	private static final float TEXT_X = 80.0f;
	private static final float TEXT_Y = 121.0f;
	
	private static final float BITMAP_X = 70.0f;
	private static final float BITMAP_Y = 111.0f;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		JBLog.debug("", "onDraw()");
		
		//Get the drawable
		BitmapDrawable bitmapDrawable = (BitmapDrawable)getDrawable();
		
		//Get the various widths..
		float normalWidth = getWidth();
		float normalHeight = getHeight();
		// The drawable must be a BitmapDrawable with a nonzero intrinsic size, since any other
		// drawable type fails the cast above.
		float originalWidth = bitmapDrawable.getIntrinsicWidth();
		float originalHeight = bitmapDrawable.getIntrinsicHeight();
		
		float newWidth;
		float newHeight;
		float xOffset;
		float yOffset;
		float xScale;
		float yScale;
		
		
		// previewWidth is the width the image would have if scaled to the view's height. For
		// example, a 200 by 100 drawable in a 400 by 300 view gives 600, which is not below 400,
		// so the else branch scales by 400 / 200 = 2 to 400 by 200 and centres it with yOffset
		// (300 - 200) / 2 = 50.
		int previewWidth = (int) (originalWidth / originalHeight * normalHeight);
		if(previewWidth < normalWidth) {
			//Image fills the height and is centered horizontally
			newHeight = normalHeight;
			yScale = newHeight / originalHeight;
			
			newWidth = originalWidth * normalHeight / originalHeight;
			xScale = newWidth / originalWidth;
			
			xOffset = (normalWidth - newWidth) / 2;
			yOffset = 0;
			
		} else {
			//Image fills the width and is centered vertically
			newWidth = normalWidth;
			xScale = newWidth / originalWidth;
			
			newHeight = originalHeight * normalWidth / originalWidth;
			yScale = newHeight / originalHeight;
			
			xOffset = 0;
			yOffset = (normalHeight - newHeight) / 2;
		}
		
		Rect bounds = new Rect();

		// offset is 3 dp converted to pixels, and it only shifts the two items to the right.
		float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, getResources().getDisplayMetrics());
		String text = getResources().getString(R.string.hx);	
		paint.getTextBounds(text, 0, text.length(), bounds);
		// getTextBounds reports top as negative above the baseline, so subtracting this sum lowers
		// both draw positions by the text's height above the baseline less its depth below it.
		int textHeight = bounds.top + bounds.bottom;
		
		// Source coordinates are scaled by the fit scale and by pixelScale, then shifted by the
		// centring offset; with the example above and a pixelScale of 2, BITMAP_X 70 maps to 70 *
		// 2 * 2 + 0 = 280 plus offset.
		float x = BITMAP_X * xScale * pixelScale + xOffset + offset;
		float y = BITMAP_Y * yScale * pixelScale + yOffset - textHeight;
		
		float xTime = xScale * TEXT_X * pixelScale + xOffset + offset;
		float yTime = yScale * TEXT_Y * pixelScale + yOffset - textHeight;
		
		//Draw the bitmap
		//Draw the time over the top right of it.
		canvas.drawBitmap(bitmap, x, y, paint);
		canvas.drawText(getTimeText(), xTime, yTime, paint);
	}


	public ActivityAlertCustomImageView(Context context) {
		super(context);
		init();
	}

	public ActivityAlertCustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActivityAlertCustomImageView(Context context, AttributeSet attrs,
	        int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}
	
	private void init() {
		
		// pixelScale is the number of pixels per dp on this display.
		this.pixelScale = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics()
        );
			
		paint = new Paint();
		paint.setTypeface(FontUtil.bookTypeface);
		int digitsSize = (int)getResources().getDimension(R.dimen.cH);
		paint.setTextSize(digitsSize);
		int textColor = Color.rgb(232, 109, 32);
		paint.setColor(textColor);
		
		// Decoded once here and drawn again on every onDraw.
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.aH);
	}
	
	private String getTimeText() {
	    Calendar calendar = new GregorianCalendar();
	    calendar.setTimeInMillis(System.currentTimeMillis());
	    // getTimeFormat follows the device's 12 or 24 hour setting.
	    java.text.DateFormat dateFormat = DateFormat.getTimeFormat(getContext());
	    return dateFormat.format(calendar.getTime());
	}
}
