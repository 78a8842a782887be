/*
 * A horizontal layout holding two text views inflated from layout B; every constructor looks them
 * up. The setters apply color, size and text to them, and onMeasure requests a width based on the
 * primary text plus padding.
 */
package com.pridarix.up.achievement;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class RecordingScrubberView extends LinearLayout {

    private TextView primaryText;
    private TextView secondaryText;

    /**
     * All three constructors call initViews, so the text fields are set however the view is
     * created.
     */
    public RecordingScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RecordingScrubberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public RecordingScrubberView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.B, this);
        primaryText = (TextView)findViewById(R.id.lA);
        secondaryText = (TextView)findViewById(R.id.lu);
    }

    /**
     * Expects a color resource id, resolved through getColor, and applies it to both texts.
     */
    public void setTextColor(int colorRes) {
        Resources res = getResources();
        primaryText.setTextColor(res.getColor(colorRes));
        secondaryText.setTextColor(res.getColor(colorRes));

    }

    public void setTextSize(int size) {
        // TextView.setTextSize(float) uses sp units.
        primaryText.setTextSize(size);
        secondaryText.setTextSize(size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The primary text's measured width comes from an earlier measure pass, since
        // super.onMeasure measures the children only after this value is computed.
        super.onMeasure(primaryText.getMeasuredWidth() + getPaddingLeft()+ getPaddingRight(), heightMeasureSpec);
    }

    public void setPrimaryText(String value) {
        primaryText.setText(value);
    }

    public void setSecondaryText(String value) {
        secondaryText.setText(value);
    }

    public void hideSecondaryText() {
        // The null check only guards a call made before initViews has run.
        if( secondaryText != null) {
            secondaryText.setVisibility(GONE);
        }
    }

}
