/*
 * A view that inflates a layout holding three text labels, lets callers set each label's text and
 * one shared color, and sizes its own width from the third label. Each constructor calls
 * initViews, so the labels exist before any setter runs.
 */
package com.pridarix.up.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class WeightRecordingScrubberView extends LinearLayout {
	
	private TextView firstLabel;
	private TextView secondLabel;
	private TextView thirdLabel;

	public WeightRecordingScrubberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	public WeightRecordingScrubberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public WeightRecordingScrubberView(Context context) {
		super(context);		
		initViews();
	}

	/**
	 * The three labels are looked up once here and kept in fields, so the setters never search the
	 * view tree again.
	 */
	private void initViews() {
		WidgetUtil.inflateWithFont(getContext(), R.layout.if__2, this);
		firstLabel = (TextView) findViewById(R.id.lt);
		secondLabel = (TextView) findViewById(R.id.lB);
		thirdLabel = (TextView) findViewById(R.id.lq);
	}

    public void setLabelColor(int colorResource){
        // The color resource is turned into a color value once and then applied to all three
        // labels.
        final int color = getResources().getColor(colorResource);
        firstLabel.setTextColor(color);
        secondLabel.setTextColor(color);
        thirdLabel.setTextColor(color);
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec passed in is ignored. The width is the third label's current measured
        // width plus left and right padding, so the widest text should go in that label.
        final int width = thirdLabel.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        super.onMeasure(width, heightMeasureSpec);
    }
	
	public void setFirstText(String text) {
		firstLabel.setText(text);
	}
	
	public void setSecondText(String text) {
		secondLabel.setText(text);
	}
	
	public void setThirdText(String text) {
		thirdLabel.setText(text);
	}
}
