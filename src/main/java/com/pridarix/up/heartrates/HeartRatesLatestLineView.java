/*
 * A compact label for a latest value that inflates its layout into itself. It recolors the value
 * text from a color resource, switches which of two child views is shown for the selected state,
 * and hides the value text on request. Its measured width follows the value text's last measured
 * width plus horizontal padding.
 */
package com.pridarix.up.heartrates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class HeartRatesLatestLineView extends LinearLayout {

    private TextView valueText;

    public HeartRatesLatestLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();

    }

    public HeartRatesLatestLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();

    }

    public HeartRatesLatestLineView(Context context) {
        super(context);

        initView();

    }


    private void initView() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.df, this);

        valueText = (TextView) findViewById(R.id.ly);
    }

    public void setTextColorRes(int color) {
        // Takes a color resource ID rather than a color value and resolves it through the view's
        // resources.
        int textColor = getResources().getColor(color);
        valueText.setTextColor(textColor);
    }

    public void setSelectedState(boolean selected) {
        if (selected) {
            // Exactly one of the two children is shown; INVISIBLE keeps the hidden one's space, so
            // switching state does not shift the layout.
            findViewById(R.id.lv).setVisibility(View.INVISIBLE);
            findViewById(R.id.lw).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.lv).setVisibility(View.VISIBLE);
            findViewById(R.id.lw).setVisibility(View.INVISIBLE);

        }
    }

    // Sets the width of layout to match text view width
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(valueText.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), heightMeasureSpec );
    }

    public void setTextHidden(boolean hidden) {
        if (hidden) {
            // GONE, unlike INVISIBLE, removes the text from the layout rather than just hiding it.
            valueText.setVisibility(View.GONE);
        } else {
            valueText.setVisibility(View.VISIBLE);
        }
    }
}
