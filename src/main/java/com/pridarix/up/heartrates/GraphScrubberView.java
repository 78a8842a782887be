/*
 * Inflates a layout holding a value label and shows the string passed to setValue.
 */
package com.pridarix.up.heartrates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class GraphScrubberView extends LinearLayout {

	private TextView valueText;
	private View separator;

	public GraphScrubberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public GraphScrubberView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	public GraphScrubberView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		WidgetUtil.inflateWithFont(getContext(), R.layout.cS, this);
		valueText = (TextView) findViewById(R.id.nH);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Plain ints are passed as measure specs. The width is the label's measured width from the
		// previous pass plus horizontal padding, with no mode bits, so it reads as UNSPECIFIED.
		// 130 is subtracted from the encoded height spec.
		super.onMeasure(valueText.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(),
			heightMeasureSpec - 130);
	}

	public void setValue(String value) {
		valueText.setText(value);
	}
}
