/*
 * Builds in code a horizontal row 20 dp high that holds two equal-width text cells: a left one in
 * red-orange and a right-aligned one in blue-green, each with its own click listener.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DuelTickItem extends LinearLayout {
    private final TextView leftTextView;
    private final TextView rightTextView;

    public DuelTickItem(Context context, String leftText, String rightText) {
        super(context, null);

        float density = context.getResources().getDisplayMetrics().density;

        // The height is 20 dp converted by truncating the density product; at density 1.5 that
        // gives 30 px.
        LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (20 * density));
        // A weight sum of 2 with weight 1 on each zero-width cell splits the row into two equal
        // halves, whatever the text length.
        setWeightSum(2);
        setLayoutParams(param);
        setOrientation(LinearLayout.HORIZONTAL);

        LayoutParams leftParam = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftParam.weight = 1;

        leftTextView = new TextView(context);
        leftTextView.setLayoutParams(leftParam);
        leftTextView.setText(leftText);
        leftTextView.setTextColor(Color.argb(255, 255, 120, 100));
        this.addView(leftTextView);

        LayoutParams rightParam = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightParam.weight = 1;

        rightTextView = new TextView(context);
        rightTextView.setLayoutParams(rightParam);
        rightTextView.setText(rightText);
        rightTextView.setGravity(Gravity.RIGHT);
        rightTextView.setTextColor(Color.argb(255, 100, 200, 200));
        this.addView(rightTextView);
    }

    /**
     * The listeners attach to the text views and not to the row, so a tap only triggers the side
     * that was touched.
     */
    public void setLeftClickListener(OnClickListener listener) {
        this.leftTextView.setOnClickListener(listener);
    }

    public void setRightClickListener(OnClickListener listener) {
        this.rightTextView.setOnClickListener(listener);
    }
}
