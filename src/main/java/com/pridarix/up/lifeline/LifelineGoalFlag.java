/*
 * Fixed-width flag that shows a goal number. It inflates its own layout into itself and starts
 * fully transparent; setGoal fades it in with the locale-formatted value, or fades it out for
 * zero.
 */
package com.pridarix.up.lifeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

import java.text.NumberFormat;

public class LifelineGoalFlag extends LinearLayout {

    private TextView label;

    private NumberFormat numberFormat;

    private int currentGoal;

    private int flagWidth;

    public LifelineGoalFlag(Context context) {
        super(context);
        initView();
    }

    public LifelineGoalFlag(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LifelineGoalFlag(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        numberFormat = NumberFormat.getInstance();

        WidgetUtil.inflateWithFont(getContext(), R.layout.cd, this);

        label = (TextView) findViewById(R.id.Dt);
        flagWidth = (int) getResources().getDimension(R.dimen.au);

        // Hidden until setGoal receives a non-zero goal.
        setAlpha(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is always the dimension read in initView, whatever the parent offers; the
        // height follows the parent's spec.
        final int width = MeasureSpec.makeMeasureSpec(flagWidth, MeasureSpec.EXACTLY);
        super.onMeasure(width, heightMeasureSpec);
    }

    public void setGoal(int goal) {
        // Only a change animates, and since currentGoal starts at 0, a first setGoal(0) does
        // nothing. On fade-out the label keeps its old number; 12500 shows as 12,500 in an English
        // locale.
        if(currentGoal != goal) {
            if(goal == 0) {
                animate().alpha(0).setDuration(150);
            } else {
                animate().alpha(1).setDuration(150);
                label.setText(numberFormat.format(goal));
            }
        }
        currentGoal = goal;
    }

}
