/*
 * Shows one nutrient panel with an icon, title, value text, gauge image, subtitle and detail text,
 * all inflated from one layout by initViews when any constructor runs. setSlidingPosition picks
 * the icon, title, gauge image and subtitle for one of five panels and shows or hides the gauge
 * row. bindNutrition then writes a FoodItem's numbers into the value and detail texts and sets
 * clip levels on the icon and gauge drawables. Both methods assume those images hold a
 * LayerDrawable whose second layer is a ClipDrawable, and no clip level changes until the views
 * have been laid out.
 */
package com.pridarix.up.eat;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.utils.WidgetUtil;

public class NutritionIngredientLayout extends LinearLayout {

	private final static String TAG = "com.pridarix.up.eat.NutritionIngredientLayout";
	
	/**
	 * Panel numbers accepted by setSlidingPosition; any other value is stored but changes no view.
	 */
	private final static int SLIDING_POSITION_0 = 0;
	private final static int SLIDING_POSITION_1 = 1;
	private final static int SLIDING_POSITION_2 = 2;
	private final static int SLIDING_POSITION_3 = 3;
	private final static int SLIDING_POSITION_4 = 4;
	
	ImageView iconView;
	TextView titleView;
	TextView valueView;
	ImageView gaugeView;
	TextView subtitleView;
	TextView detailView;
	
	/**
	 * Last value given to setSlidingPosition; it is only written and switched on there.
	 */
	int slidingPosition;
	/**
	 * Kept for applying the default typeface to the text views.
	 */
	Context context;

	/**
	 * Only this constructor centres the children; the XML constructors leave gravity to the
	 * attributes.
	 */
	public NutritionIngredientLayout(Context context) {
		super(context);
		
		this.context = context;
		this.setGravity(Gravity.CENTER);
		this.initViews();
	}
	
	public NutritionIngredientLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		this.initViews();
	}
	
	public NutritionIngredientLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		this.initViews();
	}
	
	/**
	 * Inflates the layout with this view as parent, so the children are attached here and
	 * findViewById reaches them at once. It must finish before setSlidingPosition or
	 * bindNutrition, which use the cached view fields without null checks.
	 */
	private void initViews() {
		
		JBLog.debug(TAG, "init()");
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.cu, this);
		
		this.iconView = (ImageView)this.findViewById(R.id.sA);
		this.titleView = (TextView)this.findViewById(R.id.TN);
		this.valueView = (TextView)this.findViewById(R.id.TM);
		WidgetUtil.applyDefaultTypeface(this.context, this.titleView);
		WidgetUtil.applyDefaultTypeface(this.context, this.valueView);

		this.gaugeView = (ImageView)this.findViewById(R.id.sB);
		this.subtitleView = (TextView)this.findViewById(R.id.Ug);
		this.detailView = (TextView)this.findViewById(R.id.Uf);
		WidgetUtil.applyDefaultTypeface(this.context, this.subtitleView);
		WidgetUtil.applyDefaultTypeface(this.context, this.detailView);


	}
	
	public void setSlidingPosition(int position) {
		JBLog.debug(TAG, "setSlidingPostion = " + position);
		this.slidingPosition = position;
		switch (this.slidingPosition) {
		case SLIDING_POSITION_0:
			// The old drawable is read before setImageResource replaces it; both the old and new
			// drawables must be a LayerDrawable with a ClipDrawable at index 1, or the casts
			// throw.
			LayerDrawable ld = (LayerDrawable)this.gaugeView.getDrawable();
			this.gaugeView.setImageResource(R.drawable.rJ);
			
			// keep the clip level of the previous gauge drawable
			ClipDrawable droplet = (ClipDrawable)ld.getDrawable(1);

			int level = droplet.getLevel();

			// The new drawable starts at its own level, so the saved value is written onto its
			// clip layer and invalidated to redraw at once; e.g. a level of 4000 stays 4000.
			droplet = (ClipDrawable)((LayerDrawable)this.gaugeView.getDrawable()).getDrawable(1);
			droplet.setLevel(level);
			droplet.invalidateSelf();
			
			break;
		case SLIDING_POSITION_1:
			// Cases 1 and 2 change the icon, title, gauge image and subtitle but leave visibility
			// as it is; only cases 3 and 4 set it.
			this.iconView.setImageResource(R.drawable.sK);
			this.titleView.setText(R.string.ed);
			this.gaugeView.setImageResource(R.drawable.rz);
			this.subtitleView.setText(R.string.dW);
			break;
		case SLIDING_POSITION_2:
			this.iconView.setImageResource(R.drawable.sy);
			this.titleView.setText(R.string.dZ);
			this.gaugeView.setImageResource(R.drawable.sB);
			this.subtitleView.setText(R.string.ec);
			break;
		case SLIDING_POSITION_3:
			this.iconView.setImageResource(R.drawable.sz);
			this.titleView.setText(R.string.ea);
			this.gaugeView.setImageResource(R.drawable.sA);
			this.subtitleView.setText(R.string.eb);
			this.gaugeView.setVisibility(View.VISIBLE);
			this.subtitleView.setVisibility(View.VISIBLE);
			this.detailView.setVisibility(View.VISIBLE);
			break;
		case SLIDING_POSITION_4:
			this.iconView.setImageResource(R.drawable.rA);
			this.titleView.setText(R.string.dX);
			// INVISIBLE rather than GONE keeps the hidden views' space, so the panel's layout does
			// not shift.
			this.gaugeView.setVisibility(View.INVISIBLE);
			this.subtitleView.setVisibility(View.INVISIBLE);
			this.detailView.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	/**
	 * position chooses which FoodItem fields feed the texts and clip levels, independent of the
	 * stored slidingPosition; values outside 0 to 4 return with no change. Each level is an amount
	 * times 10000 over a view height in pixels, 10000 being a full ClipDrawable; e.g. 30 of
	 * carbohydrate over a 150 px icon view gives 300000 / 150 = 2000, a fifth filled.
	 */
	public void bindNutrition(FoodItem foodItem, int position) {
		
		// outputs
		float iconLevel = 0.0f;
		float gaugeLevel = 0.0f;
		
		// Heights are 0 before the first layout pass; the guards below then leave both levels at
		// 0, so no division by zero happens.
		int gaugeImageHeight = this.gaugeView.getHeight();
		int iconImageHeight = this.iconView.getHeight();
		switch (position) {
			case 0:
				// The int cast truncates, so 12.9 is shown as 12.
				this.valueView.setText(String.valueOf((int)foodItem.calories));
				
				// detailView changes
				this.detailView.setText(String.valueOf((int)foodItem.fiber));
				
				// Panel 0 sets only the gauge level, from fiber.
				if (iconImageHeight > 0)
					gaugeLevel = (foodItem.fiber*10000.0f)/(float)(iconImageHeight);
				
				break;
			case 1:
				this.valueView.setText(String.valueOf((int)foodItem.unsaturated_fat));
				
				// detailView changes
				this.detailView.setText(String.valueOf((int)foodItem.carbohydrate));
				
				if (gaugeImageHeight > 0)
					iconLevel = (foodItem.unsaturated_fat*10000.0f)/(float)(gaugeImageHeight);
				if (iconImageHeight > 0)
					gaugeLevel = (foodItem.carbohydrate*10000.0f)/(float)(iconImageHeight);
				
				break;
			case 2:
				this.valueView.setText(String.valueOf((int)foodItem.protein));
				
				// detailView changes
				this.detailView.setText(String.valueOf((int)foodItem.sugar));

				if (gaugeImageHeight > 0)
					iconLevel = (foodItem.protein*10000.0f)/(float)(gaugeImageHeight);
				if (iconImageHeight > 0)
					gaugeLevel = (foodItem.sugar*10000.0f)/(float)(iconImageHeight);
				break;
			case 3:
				// This value is passed without an int cast, so the string form of its own type is
				// shown.
				this.valueView.setText(String.valueOf(foodItem.saturated_fat));
				
				// detailView changes
				this.detailView.setText(String.valueOf((int)foodItem.sodium));
				this.detailView.setVisibility(View.VISIBLE);

				if (gaugeImageHeight > 0)
					iconLevel = (float)(foodItem.saturated_fat*10000)/(float)(gaugeImageHeight);
				if (iconImageHeight > 0)
					gaugeLevel = (foodItem.sodium*10000.0f)/(float)(iconImageHeight);
				
				break;
			case 4:
				// Panel 4 has no detail value and sets only the icon level, from cholesterol.
				this.valueView.setText(String.valueOf((int)foodItem.cholesterol));
				if (gaugeImageHeight > 0)
					iconLevel = (foodItem.cholesterol*10000.0f)/(float)gaugeImageHeight;
				break;
			default:
				return;
		}
		
		// A zero level leaves the previous clip level in place, so an amount of 0 does not empty
		// the drawable.
		if (iconLevel > 0.0f) {
			ClipDrawable droplet = (ClipDrawable)((LayerDrawable)this.iconView.getDrawable()).getDrawable(1);
			droplet.setLevel((int)iconLevel);
			droplet.invalidateSelf();
		}
		
		if (gaugeLevel > 0.0f) {
			ClipDrawable droplet = (ClipDrawable)((LayerDrawable)this.gaugeView.getDrawable()).getDrawable(1);
			droplet.setLevel((int)gaugeLevel);
			droplet.invalidateSelf();
		}
		
	}

}
