/*
 * Header with three step labels that switches, the first time any label wraps past one line, to
 * the numbers 1, 2 and 3 at a fixed smaller size.
 */
package com.pridarix.up.oobe;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;

public class OobeHeaderView extends LinearLayout {

	TextView stepOneText;
	TextView stepTwoText;
	TextView stepThreeText;

	/**
	 * Set once the numeric fallback is applied, so later measure passes skip the check and the
	 * labels are never restored.
	 */
	boolean layoutFixed = false;

	public OobeHeaderView(Context context) {
		super(context);
		initViews();
	}

	public OobeHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public OobeHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * Inflates the header layout into this view and caches the three labels; every constructor
	 * calls it.
	 */
	void initViews() {
		inflate(getContext(), R.layout.cM, this);
		stepOneText = (TextView) findViewById(R.id.wD);
		stepTwoText = (TextView) findViewById(R.id.wB);
		stepThreeText = (TextView) findViewById(R.id.wF);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Line counts are read after super.onMeasure so that they reflect the given width; a width
		// of 0 skips the check.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Fall back to step numbers when any label wraps
		if (!layoutFixed && MeasureSpec.getSize(widthMeasureSpec) > 0) {
			if (stepOneText.getLineCount() > 1
					|| stepTwoText.getLineCount() > 1
					|| stepThreeText.getLineCount() > 1) {
				
				layoutFixed = true;
				stepOneText.setText(String.format("%d", 1));
				stepTwoText.setText(String.format("%d", 2));
				stepThreeText.setText(String.format("%d", 3));

				// The size comes in pixels from dimen X, so COMPLEX_UNIT_PX applies it without
				// scaling it again.
				float textSize = getResources().getDimension(
						R.dimen.X);

				stepOneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				stepTwoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				stepThreeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				// Asks for a new pass with the shorter text; layoutFixed keeps that pass out of
				// this branch.
				requestLayout();
			}
		}
	}

}
