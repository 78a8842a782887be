/*
 * A compound LinearLayout offering three vegetable-share choices (none, some, most) as clickable
 * rows, each with an icon and label, under a title. Construction inflates the layout, injects the
 * children, registers this view as click handler for the rows and caches the two label colors.
 * Taps are mapped to a MealVeggies value and passed to the optional listener; the caller then
 * marks the choice with setMealVeggiesSelected, typically after resetAll to clear the others.
 * updateTitle switches the title text according to the meal type chosen in a MealTypeView.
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

public class MealVeggiesView extends LinearLayout implements View.OnClickListener {

    /**
     * Each constant holds a string resource id; getLabel resolves it through the application
     * singleton's resources.
     */
    public static enum MealVeggies {
        NONE(R.string.Ic),
        SOME(R.string.If),
        MOST(R.string.HZ);

        int labelResId;

        MealVeggies(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getLabel() {
            return ArmstrongApplication.getInstance().getResources().getString(this.labelResId);
        }
    }

    /**
     * Field ids must match the injector and the inflated layout.
     */
    @InjectView(value = R.id.zZ)
    LinearLayout mealVeggiesNone;
    @InjectView(value = R.id.zX)
    LinearLayout mealVeggiesMost;
    @InjectView(value = R.id.zY)
    ImageView mealVeggiesMostIcon;
    @InjectView(value = R.id.Ab)
    LinearLayout mealVeggiesSome;
    @InjectView(value = R.id.Aa)
    ImageView mealVeggiesNoneIcon;
    @InjectView(value = R.id.Ac)
    ImageView mealVeggiesSomeIcon;
    @InjectView(value = R.id.YO)
    TextView mealVeggiesMostLabel;
    @InjectView(value = R.id.Ad)
    TextView mealVeggiesTitle;
    @InjectView(value = R.id.YP)
    TextView mealVeggiesNoneLabel;
    @InjectView(value = R.id.YQ)
    TextView mealVeggiesSomeLabel;

    /**
     * Optional; row taps are dropped while it is null.
     */
    private OnMealVeggiesClickedListener listener;
    private int selectedColor;
    private int unselectedColor;

    public interface OnMealVeggiesClickedListener {
        void onMealVeggiesClicked(MealVeggies mealVeggies);
    }

    public MealVeggiesView(Context context) {
        super(context);

        initView(context);
    }

    public MealVeggiesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    public MealVeggiesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    /**
     * Inflation must come before inject, and inject before the click listeners are set, since the
     * row fields are null until injected.
     */
    private void initView(Context context) {
        WidgetUtil.inflateWithFont(context, R.layout.ec, this);
        ButterKnife.inject(this);

        mealVeggiesNone.setOnClickListener(this);
        mealVeggiesSome.setOnClickListener(this);
        mealVeggiesMost.setOnClickListener(this);

        selectedColor = ContextCompat.getColor(getContext(), R.color.cu);
        unselectedColor = ContextCompat.getColor(getContext(), R.color.ct);
    }

    public void setOnMealVeggiesClickedListener(OnMealVeggiesClickedListener listener) {
        this.listener = listener;
    }

    /**
     * Only the three rows register this listener; for example, the row with id Ab yields SOME.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zZ:
                if (listener != null) {
                    listener.onMealVeggiesClicked(MealVeggies.NONE);
                }
                break;

            case R.id.Ab:
                if (listener != null) {
                    listener.onMealVeggiesClicked(MealVeggies.SOME);
                }
                break;

            case R.id.zX:
                if (listener != null) {
                    listener.onMealVeggiesClicked(MealVeggies.MOST);
                }
                break;
        }
    }

    /**
     * Restores one choice's unselected icon and color; a null argument throws at the switch.
     */
    public void setMealVeggiesUnselected(MealVeggies mealVeggies) {
        switch (mealVeggies) {
            case NONE:
                mealVeggiesNoneIcon.setImageResource(R.drawable.mv);
                mealVeggiesNoneLabel.setTextColor(unselectedColor);
                break;

            case SOME:
                mealVeggiesSomeIcon.setImageResource(R.drawable.mx);
                mealVeggiesSomeLabel.setTextColor(unselectedColor);
                break;

            case MOST:
                mealVeggiesMostIcon.setImageResource(R.drawable.mt);
                mealVeggiesMostLabel.setTextColor(unselectedColor);
                break;
        }
    }

    /**
     * Marks one choice only; it does not clear the others, which is why resetAll exists.
     */
    public void setMealVeggiesSelected(MealVeggies mealVeggies) {
        switch (mealVeggies) {
            case NONE:
                mealVeggiesNoneIcon.setImageResource(R.drawable.mw);
                mealVeggiesNoneLabel.setTextColor(selectedColor);
                break;

            case SOME:
                mealVeggiesSomeIcon.setImageResource(R.drawable.my);
                mealVeggiesSomeLabel.setTextColor(selectedColor);
                break;

            case MOST:
                mealVeggiesMostIcon.setImageResource(R.drawable.mu);
                mealVeggiesMostLabel.setTextColor(selectedColor);
                break;
        }
    }

    /**
     * Walks all three values, so after it no choice shows as selected; call it before
     * setMealVeggiesSelected to keep exactly one marked.
     */
    public void resetAll() {
        for (MealVeggies mealVeggie : MealVeggies.values()) {
            setMealVeggiesUnselected(mealVeggie);
        }
    }

    /**
     * A null meal type leaves the title as it was; SNACK gets one title text and each of the other
     * four types gets a second shared text.
     */
    public void updateTitle(MealTypeView.MealType mealType) {
        if (mealType != null) {
            if (mealType.equals(MealTypeView.MealType.SNACK)) {
                mealVeggiesTitle.setText(R.string.Id);
            } else {
                mealVeggiesTitle.setText(R.string.Ia);
            }
        }
    }

}
