/*
 * Lays out a row of water amount labels along a time span, each with a thin vertical tick running
 * down to the bottom edge. setWater takes the span from the Water's creation and completion times
 * and sorts the meals by timestamp. For each meal it adds a TextView showing its num_water with a
 * right-side drawable, followed by a plain marker View, then requests layout. onLayout places each
 * label at the x matching its meal's time and merges a label that would overlap the previous one
 * into it by summing their amounts. It then places the tick under the right drawable of the label
 * it kept.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.Water;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WaterTimeView extends LinearLayout {

    private long startTime = 0;
    private long endTime = 0;

    ArrayList<Water.Meal> meals;

    public WaterTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public WaterTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WaterTimeView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setClipToPadding(false);

    }

    /**
     * pixelLimit starts at -100 so the first label is not treated as overlapping.
     * Children come in pairs, label then marker, as added by setWater; the
     * tag holds the meal index.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        //meals
        float pixelLimit = -100;
        TextView prevView = null;
        int cumulativeAmt = 0;

        float plotWidth = (r - l) - getPaddingLeft() - getPaddingRight();

        int tickMarkHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        if(meals != null) {
            float x;
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof TextView) {
                    TextView textView = (TextView) getChildAt(i);
                    textView.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.AT_MOST));
                    int textWidth = textView.getMeasuredWidth();
                    int textHeight = textView.getMeasuredHeight() + tickMarkHeight;

                    // The tag, not the child index, links a label to its meal, because merged
                    // labels are removed and the indexes shift.
                    Water.Meal meal = meals.get((Integer) (getChildAt(i).getTag()));
                    int time = (int) (meal.timestamp - startTime);
                    //get the pixel value for x
                    x = (endTime - startTime) > 0 ? (time * plotWidth) / ((float) (endTime - startTime)) : time * plotWidth;

                    x = x + (getPaddingLeft()) - (textWidth / 2);
                    // The clamp keeps the label from starting left of 0 or more than half its
                    // width past the plot's right edge.
                    x = Math.min(Math.max(x, 0), plotWidth - (textWidth / 2) + getPaddingLeft());

                    float labelLeft;
                    float prevLabelRight;

                    labelLeft = x;
                    prevLabelRight = prevView != null ? prevView.getRight() : pixelLimit;
                    // In the overlap case the label is removed, and i-- makes the next pass land
                    // on its marker, which is skipped as not a TextView. The amount is added to
                    // the kept label, so amounts of 2 and 3 show as 5.
                    if (labelLeft <= prevLabelRight) {
                        removeView(textView);
                        i--;
                        if (prevView != null) {
                            //just append the label
                            cumulativeAmt = cumulativeAmt + meal.num_water;
                            prevView.setText(String.valueOf(cumulativeAmt));
                        }
                        x = pixelLimit;
                    } else {
                        // A newly kept label restarts the running total with its own amount.
                        cumulativeAmt =meal.num_water;
                        prevView = textView;
                        pixelLimit = x;


                    }
                    // Each label's bottom sits 11 dp above the bottom edge, leaving that band for
                    // the tick.
                    prevView.layout((int) x, b - textHeight - (11 * tickMarkHeight), (int) x + textWidth, b - (11 * tickMarkHeight));
                    // After a removal, i has been decremented, so this is the removed label's
                    // marker, and it lands in the same spot as the kept label's tick.
                    View marker = getChildAt(i+1);
                     //layout the triangle..
                    Drawable[] drawables = prevView.getCompoundDrawables();
                    // Index 2 of getCompoundDrawables is the right drawable; the 2 px tick ends
                    // half that drawable's width in from the label's right edge.
                    if (drawables != null && drawables.length > 0 && drawables[2] != null) {
                        int tickX = prevView.getRight() - (drawables[2].getIntrinsicWidth() / 2);
                        marker.layout(tickX -2, b - (11 * tickMarkHeight), tickX, b );
                    }
                }
            }
        }
    }

    public void setWater(Water water) {
        startTime = water.time_created;
        endTime = water.time_completed;
        // The old children are removed first because onLayout expects one label and then one
        // marker per meal, in meal order.
        removeAllViews();
        this.meals = water.details.getMeals();

        // Sorted by ascending timestamp so labels run left to right and each overlap is checked
        // only against the label before it.
        Collections.sort(this.meals, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareMeals((Water.Meal) lhs, (Water.Meal) rhs);
            }

            public int compareMeals(Water.Meal lhs, Water.Meal rhs) {
                return (int) (lhs.timestamp - rhs.timestamp);
            }
        });
        if(meals != null) {
            for (int i = 0; i < meals.size(); i++) {
                TextView textView = new TextView(getContext());
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.yJ),null);
                // The tag is the meal's index after sorting, which onLayout uses to read the meal
                // back.
                textView.setTag(i);
                textView.setText(String.valueOf(meals.get(i).num_water));
                textView.setGravity(Gravity.BOTTOM);
                textView.setTextColor(getResources().getColor(android.R.color.white));
                addView(textView);

                View marker = new View(getContext());
                marker.setBackgroundColor(getResources().getColor(android.R.color.white));
                addView(marker);

            }
        }
        requestLayout();
    }
}
