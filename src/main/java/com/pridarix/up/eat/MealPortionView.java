/*
 * A row of three tappable portion choices, small, medium and large, each made of a container, an
 * icon and a label. The view inflates its layout into itself, binds the children with ButterKnife
 * and reports taps on the containers to one registered listener as a MealPortion value.
 * Highlighting is left to the caller: highlightPortion and unhighlightPortion swap one portion's
 * icon and label color, and unhighlightAllPortions resets every portion.
 */
package com.pridarix.up.eat;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class MealPortionView extends LinearLayout implements View.OnClickListener {

    /**
     * Filled by ButterKnife.inject in init, and null until then.
     */
    @InjectView(R.id.zH)
    LinearLayout mealPortionLarge;

    @InjectView(R.id.zJ)
    LinearLayout mealPortionMedium;

    @InjectView(R.id.zL)
    LinearLayout mealPortionSmall;

    @InjectView(R.id.zM)
    ImageView mealPortionSmallIcon;

    @InjectView(R.id.zK)
    ImageView mealPortionMediumIcon;

    @InjectView(R.id.zI)
    ImageView mealPortionLargeIcon;

    @InjectView(R.id.YI)
    TextView mealPortionSmallLabel;

    @InjectView(R.id.YH)
    TextView mealPortionMediumLabel;

    @InjectView(R.id.YG)
    TextView mealPortionLargeLabel;

    /**
     * Single listener: a later call to setOnMealPortionClickedListener replaces it, and null stops
     * tap reports.
     */
    private OnMealPortionClickedListener listener;

    /**
     * Label colors for the highlighted and plain states, resolved once in init from the view's
     * context.
     */
    private int selectedColor;
    private int unselectedColor;

    public interface OnMealPortionClickedListener{
        void onMealPortionClicked(MealPortion portion);
    }

    /**
     * Portion choices reported to the listener; unhighlightAllPortions walks them in declaration
     * order.
     */
    public enum MealPortion {
        SMALL(R.string.HN),
        MEDIUM(R.string.HL),
        LARGE(R.string.HJ);

        int labelResId;

        MealPortion(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * Resolves the label through the application instance's resources rather than a view
         * context, so it works without a view but needs that instance to exist.
         */
        public String getLabel() {
            return ArmstrongApplication.getInstance().getResources().getString(labelResId);
        }
    }

    /**
     * All three constructors run init, so the layout and bindings exist whichever one is used.
     */
    public MealPortionView(Context context) {
        super(context);
        init(context);
    }

    public MealPortionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MealPortionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflation must come before inject, because the bound children exist only once the layout is
     * added to this view. Only the three containers get the click listener.
     */
    private void init(Context context) {
        WidgetUtil.inflateWithFont(context, R.layout.ea, this);
        ButterKnife.inject(this);

        mealPortionSmall.setOnClickListener(this);
        mealPortionMedium.setOnClickListener(this);
        mealPortionLarge.setOnClickListener(this);

        selectedColor = ContextCompat.getColor(getContext(), R.color.cu);
        unselectedColor = ContextCompat.getColor(getContext(), R.color.ct);
    }

    public void setOnMealPortionClickedListener(OnMealPortionClickedListener listener) {
        this.listener = listener;
    }

    /**
     * Maps a container id to its portion. Taps are dropped while no listener is set, and other ids
     * are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.zL:
                if (listener != null) {
                    listener.onMealPortionClicked(MealPortion.SMALL);
                }
                break;
            case R.id.zJ:
                if (listener != null) {
                    listener.onMealPortionClicked(MealPortion.MEDIUM);
                }
                break;
            case R.id.zH:
                if (listener != null) {
                    listener.onMealPortionClicked(MealPortion.LARGE);
                }
                break;
        }
    }

    /**
     * Changes only the given portion and leaves the others as they are, so a caller that wants a
     * single selection calls unhighlightAllPortions first.
     */
    public void highlightPortion(MealPortion portion) {
        switch (portion) {
            case SMALL:
                mealPortionSmallIcon.setImageResource(R.drawable.mh);
                mealPortionSmallLabel.setTextColor(selectedColor);
                break;
            case MEDIUM:
                mealPortionMediumIcon.setImageResource(R.drawable.mf);
                mealPortionMediumLabel.setTextColor(selectedColor);
                break;
            case LARGE:
                mealPortionLargeIcon.setImageResource(R.drawable.md);
                mealPortionLargeLabel.setTextColor(selectedColor);
                break;
        }
    }

    /**
     * Reverses highlightPortion for one portion, setting the plain icon and color.
     */
    public void unhighlightPortion(MealPortion portion) {
        switch (portion) {
            case SMALL:
                mealPortionSmallIcon.setImageResource(R.drawable.mg);
                mealPortionSmallLabel.setTextColor(unselectedColor);
                break;
            case MEDIUM:
                mealPortionMediumIcon.setImageResource(R.drawable.me);
                mealPortionMediumLabel.setTextColor(unselectedColor);
                break;
            case LARGE:
                mealPortionLargeIcon.setImageResource(R.drawable.mc);
                mealPortionLargeLabel.setTextColor(unselectedColor);
                break;
        }
    }

    /**
     * Sets every portion to its plain state, one value at a time.
     */
    public void unhighlightAllPortions() {
        for (MealPortion portion : MealPortion.values()) {
            unhighlightPortion(portion);
        }
    }
}
