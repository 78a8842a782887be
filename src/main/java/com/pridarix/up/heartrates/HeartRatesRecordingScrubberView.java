/*
 * A stacked readout of a time, a rate with its unit, and an optional marker, inflated into this
 * layout. setRateText hides the unit whenever the rate text equals one particular string resource.
 * onMeasure sizes the view from the unit's width and four times the rate's height.
 */
package com.pridarix.up.heartrates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class HeartRatesRecordingScrubberView extends LinearLayout {

    private TextView timeView;
    private TextView rateView;
    private TextView unitView;
    private TextView markerView;

    public HeartRatesRecordingScrubberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();

    }

    public HeartRatesRecordingScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();

    }

    public HeartRatesRecordingScrubberView(Context context) {
        super(context);

        initViews();

    }


    private void initViews() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.de, this);

        timeView = (TextView) findViewById(R.id.lz);
        rateView = (TextView) findViewById(R.id.lr);
        unitView = (TextView) findViewById(R.id.ls);
        markerView = (TextView) findViewById(R.id.lx);
    }

    public void setTextColorRes(int color) {
        // Recolors the time, rate and unit from a color resource ID; the marker keeps its own
        // color.
        int textColor = getResources().getColor(color);
        timeView.setTextColor(textColor);
        rateView.setTextColor(textColor);
        unitView.setTextColor(textColor);
    }

    // Sets the width of layout to match unit view width
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height allows four rows of the rate text's measured height plus vertical padding.
        super.onMeasure(unitView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(),
                rateView.getMeasuredHeight() * 4 + getPaddingTop() + getPaddingBottom());
    }

    public void setTimeText(String text) {
        timeView.setText(text);
    }

    public void setRateText(String text) {
        // Text must not be null, because equals is called on it; matching text hides the unit with
        // GONE so it takes no space, and any other text shows the unit again.
        if (text.equals(getResources().getString(R.string.Fa))) {
            unitView.setVisibility(View.GONE);
        } else {
            unitView.setVisibility(View.VISIBLE);
        }
        rateView.setText(text);

    }

    public void setMarkerVisible(boolean visible) {
        if (visible) {
            markerView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a hidden marker takes no space.
            markerView.setVisibility(View.GONE);
        }
    }
}
