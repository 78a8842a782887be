/*
 * A compound LinearLayout for logging water, with tappable glass, small-bottle and large-bottle
 * rows, add and remove buttons, a count text and a drop image that fills with the count. Taps are
 * turned into MealWater values and sent to the optional listener; the view does not change its own
 * count. The caller keeps the total and pushes it back through setGlassCount, which sets the
 * drop's clip level and the plural count text.
 */
package com.pridarix.up.eat;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class MealWaterView extends LinearLayout implements View.OnClickListener {
    /**
     * Upper bound accepted for the drop fill; the count text itself is set for any quantity.
     */
    private static final int MAX_GLASSES = 8;
    /**
     * Fraction of the full clip range added at one glass and subtracted at seven glasses; 0.0875
     * of 10000 is 875.
     */
    private static final float DROP_OFFSET_RATIO = 0.0875F;

    /**
     * amount is the change in glasses each action stands for: plus one, minus one, two for a small
     * bottle and four for a large one.
     */
    public static enum MealWater {
        GLASS_ADD(1),
        GLASS_REMOVE(-1),
        SMALL_BOTTLE(2),
        LARGE_BOTTLE(4);
        int amount;

        MealWater(int amount) {
            this.amount = amount;
        }
    }

    @InjectView(value = R.id.Ag)
    LinearLayout mealWaterGlass;
    @InjectView(value = R.id.An)
    LinearLayout mealWaterSBottle;
    @InjectView(value = R.id.Al)
    LinearLayout mealWaterLBottle;
    @InjectView(value = R.id.Ah)
    ImageView mealWaterGlassAdd;
    @InjectView(value = R.id.Ak)
    ImageView mealWaterGlassRemove;
    @InjectView(value = R.id.Ai)
    TextView mealWaterGlassCount;
    @InjectView(value = R.id.Af)
    ImageView mealWaterDrop;

    private OnMealWaterAddListener listener;

    public interface OnMealWaterAddListener {
        void onMealWaterChanged(MealWater mealWater);
    }

    public MealWaterView(Context context) {
        super(context);
        initView(context);
    }


    public MealWaterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    public MealWaterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    private void initView(Context context) {
        WidgetUtil.inflateWithFont(context, R.layout.ed, this);
        ButterKnife.inject(this);

        // Both the glass row and the add button are wired here, and onClick sends GLASS_ADD for
        // either of them.
        mealWaterGlass.setOnClickListener(this);
        mealWaterSBottle.setOnClickListener(this);
        mealWaterLBottle.setOnClickListener(this);
        mealWaterGlassAdd.setOnClickListener(this);
        mealWaterGlassRemove.setOnClickListener(this);
    }

    /**
     * Optional; taps are dropped while it is null.
     */
    public void setOnMealWaterAddListener(OnMealWaterAddListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.Ak:
                if (listener != null) {
                    listener.onMealWaterChanged(MealWater.GLASS_REMOVE);
                }
                break;
            case R.id.Ah:
                if (listener != null) {
                    listener.onMealWaterChanged(MealWater.GLASS_ADD);
                }
                break;

            case R.id.Ag:
                if (listener != null) {
                    listener.onMealWaterChanged(MealWater.GLASS_ADD);
                }
                break;

            case R.id.An:
                if (listener != null) {
                    listener.onMealWaterChanged(MealWater.SMALL_BOTTLE);
                }
                break;

            case R.id.Al:
                if (listener != null) {
                    listener.onMealWaterChanged(MealWater.LARGE_BOTTLE);
                }
                break;
        }
    }

    /**
     * Quantities outside 0..8 skip the drop update but still set the count text.
     */
    public void setGlassCount(int quantity)
    {
        if (quantity >= 0 && quantity <= MAX_GLASSES)
        {
            // Clip level runs from 0 to 10000; the first and last glass are nudged so the fill stays visible
            float drop = 10000.0F * (quantity / (float) MAX_GLASSES);
            // Worked values: 4 gives 10000 * 4/8 = 5000; 1 gives 1250 + 875 = 2125; 7 gives 8750 -
            // 875 = 7875; 0 and 8 stay at 0 and 10000.
            if (quantity == 1)
            {
                drop += DROP_OFFSET_RATIO * 10000;
            } else if (quantity == MAX_GLASSES - 1)
            {
                drop -= DROP_OFFSET_RATIO * 10000;
            }
            // Expects the drop image to be a LayerDrawable whose layer at index 1 is a
            // ClipDrawable; any other drawable throws a ClassCastException here.
            ClipDrawable clipDrawable = (ClipDrawable) ((LayerDrawable) mealWaterDrop.getDrawable()).getDrawable(1);
            clipDrawable.setLevel((int) drop);
            clipDrawable.invalidateSelf();
        }

        // getQuantityString picks the plural form for quantity and also formats quantity into the
        // text.
        mealWaterGlassCount.setText(getResources().getQuantityString(R.plurals.B, quantity, quantity));
    }
}
