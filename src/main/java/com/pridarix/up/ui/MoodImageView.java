/*
 * Sizes an image view so its height follows the drawable's aspect ratio widened by a factor of
 * 1.5, keeping the width from normal measurement.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class MoodImageView extends AppCompatImageView {

	public MoodImageView(Context context) {
		super(context);
	}

	public MoodImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoodImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Drawable drawable = getDrawable();

		if (drawable != null) {
			float ratio = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();

			int width = getMeasuredWidth();
			// For example, a 300x200 drawable gives ratio 1.5, so a 450 px width yields 450 / 2.25
			// = 200 px of height.
			int height = (int) (width / (ratio * 1.5));

			setMeasuredDimension(width, height);
		}
	}
}
