/*
 * A horizontal or vertical LinearLayout compound widget that offers five meal choices (breakfast,
 * lunch, dinner, snack, water), each a clickable row holding an icon and a label. Every
 * constructor inflates the layout, injects the children and registers this view as click handler
 * for the five rows. A tap is mapped from the row's id to a MealType and forwarded to the optional
 * listener. The widget keeps no selection of its own: the caller decides what is selected and
 * calls setMealTypeSelected and setMealTypeUnselected to swap icons and label colors.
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

public class MealTypeView extends LinearLayout implements View.OnClickListener
{
    /**
     * Each constant carries a string resource id for its display name.
     */
    public static enum MealType
    {
        BREAKFAST(R.string.HS),
        LUNCH(R.string.HU),
        DINNER(R.string.HT),
        SNACK(R.string.HV),
        WATER(R.string.HX);

        int labelResId;

        MealType(int labelResId)
        {
            this.labelResId = labelResId;
        }

        /**
         * Resolves the label through the application singleton's resources, so it needs no Context
         * but does need that application instance to exist.
         */
        public String getLabel()
        {
            return ArmstrongApplication.getInstance().getResources().getString(this.labelResId);
        }
    }

    /**
     * The ids here must match those in the injector and in the inflated layout; a mismatch makes
     * injection fail when the view is built.
     */
    @InjectView(value = R.id.zR)
    LinearLayout mealTypeBreakfast;
    @InjectView(value = R.id.zS)
    LinearLayout mealTypeDinner;
    @InjectView(value = R.id.zT)
    LinearLayout mealTypeLunch;
    @InjectView(value = R.id.zU)
    LinearLayout mealTypeSnack;
    @InjectView(value = R.id.zW)
    LinearLayout mealTypeWater;
    @InjectView(value = R.id.pK)
    ImageView mealTypeBreakfastIcon;
    @InjectView(value = R.id.pO)
    ImageView mealTypeWaterIcon;
    @InjectView(value = R.id.pN)
    ImageView mealTypeSnackIcon;
    @InjectView(value = R.id.pL)
    ImageView mealTypeDinnerIcon;
    @InjectView(value = R.id.pM)
    ImageView mealTypeLunchIcon;

    @InjectView(value = R.id.YJ)
    TextView mealTypeBreakfastLabel;
    @InjectView(value = R.id.YN)
    TextView mealTypeWaterLabel;
    @InjectView(value = R.id.YK)
    TextView mealTypeDinnerLabel;
    @InjectView(value = R.id.YM)
    TextView mealTypeSnackLabel;
    @InjectView(value = R.id.YL)
    TextView mealTypeLunchLabel;

    /**
     * Both colors are read once in initView and reused for every label recolor.
     */
    private int selectedColor;
    private int unselectedColor;

    /**
     * Optional; when null, taps on the rows are ignored.
     */
    private OnMealTypeClickedListener listener;

    public MealTypeView(Context context)
    {
        super(context);
        initView(context);
    }

    public MealTypeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initView(context);
    }

    public MealTypeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView(context);
    }

    /**
     * Order matters: the layout must be inflated into this view before inject can find the
     * children, and inject must run before the click listeners are set, or the row fields are
     * still null.
     */
    private void initView(Context context)
    {
        WidgetUtil.inflateWithFont(context, R.layout.eb, this);
        ButterKnife.inject(this);

        mealTypeBreakfast.setOnClickListener(this);
        mealTypeLunch.setOnClickListener(this);
        mealTypeDinner.setOnClickListener(this);
        mealTypeSnack.setOnClickListener(this);
        mealTypeWater.setOnClickListener(this);

        selectedColor = ContextCompat.getColor(getContext(), R.color.cu);
        unselectedColor = ContextCompat.getColor(getContext(), R.color.ct);
    }

    public void setOnMealTypeClickedListener(OnMealTypeClickedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only the five rows register this listener, so only their ids reach here; for example, a tap
     * on the row with id zT delivers LUNCH.
     */
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.zR:
                if (listener != null)
                {
                    listener.onMealTypeClicked(MealType.BREAKFAST);
                }
                break;

            case R.id.zT:
                if (listener != null)
                {
                    listener.onMealTypeClicked(MealType.LUNCH);
                }
                break;

            case R.id.zS:
                if (listener != null)
                {
                    listener.onMealTypeClicked(MealType.DINNER);
                }
                break;

            case R.id.zU:
                if (listener != null)
                {
                    listener.onMealTypeClicked(MealType.SNACK);
                }
                break;

            case R.id.zW:
                if (listener != null)
                {
                    listener.onMealTypeClicked(MealType.WATER);
                }
                break;
        }
    }

    /**
     * Changes only the given type's icon and label color; it does not clear any other row, so the
     * caller must unselect the previous choice itself. A null argument throws a
     * NullPointerException at the switch.
     */
    public void setMealTypeSelected(MealType mealType)
    {
        switch(mealType)
        {
            case BREAKFAST:
                mealTypeBreakfastIcon.setImageResource(R.drawable.mk);
                mealTypeBreakfastLabel.setTextColor(selectedColor);
                break;
            case LUNCH:
                mealTypeLunchIcon.setImageResource(R.drawable.mo);
                mealTypeLunchLabel.setTextColor(selectedColor);
                break;
            case DINNER:
                mealTypeDinnerIcon.setImageResource(R.drawable.mm);
                mealTypeDinnerLabel.setTextColor(selectedColor);
                break;
            case SNACK:
                mealTypeSnackIcon.setImageResource(R.drawable.mq);
                mealTypeSnackLabel.setTextColor(selectedColor);
                break;
            case WATER:
                mealTypeWaterIcon.setImageResource(R.drawable.ms);
                mealTypeWaterLabel.setTextColor(selectedColor);
                break;
        }
    }

    /**
     * Mirror of setMealTypeSelected, using the unselected drawable for each type and the
     * unselected color.
     */
    public void setMealTypeUnselected(MealType mealType)
    {
        switch(mealType)
        {
            case BREAKFAST:
                mealTypeBreakfastIcon.setImageResource(R.drawable.mj);
                mealTypeBreakfastLabel.setTextColor(unselectedColor);
                break;
            case LUNCH:
                mealTypeLunchIcon.setImageResource(R.drawable.mn);
                mealTypeLunchLabel.setTextColor(unselectedColor);
                break;
            case DINNER:
                mealTypeDinnerIcon.setImageResource(R.drawable.ml);
                mealTypeDinnerLabel.setTextColor(unselectedColor);
                break;
            case SNACK:
                mealTypeSnackIcon.setImageResource(R.drawable.mp);
                mealTypeSnackLabel.setTextColor(unselectedColor);
                break;
            case WATER:
                mealTypeWaterIcon.setImageResource(R.drawable.mr);
                mealTypeWaterLabel.setTextColor(unselectedColor);
                break;
        }
    }

    /**
     * Receives the MealType of the tapped row; it is called on the thread that dispatches the
     * click.
     */
    public interface OnMealTypeClickedListener
    {
        void onMealTypeClicked(MealType mealType);
    }
}
