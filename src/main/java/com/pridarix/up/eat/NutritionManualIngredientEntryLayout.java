/*
 * Inflates a fixed layout for manual ingredient entry into this RelativeLayout and gives three of
 * its text views the default typeface; it keeps no references to the children and has no other
 * behaviour.
 */
package com.pridarix.up.eat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class NutritionManualIngredientEntryLayout extends RelativeLayout {

	private final static String TAG = "com.pridarix.up.eat.NutritionIngredientLayout";

	Context context;

	public NutritionManualIngredientEntryLayout(Context context) {
		super(context);
		
		this.context = context;
		this.setGravity(Gravity.CENTER);
		this.initViews();
	}
	
	public NutritionManualIngredientEntryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		this.initViews();
	}
	
	public NutritionManualIngredientEntryLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		this.initViews();
	}
	
	/**
	 * Inflating with this as parent attaches the children so findViewById finds them; one local is
	 * reused for each of the three text views.
	 */
	private void initViews() {
		
		JBLog.debug(TAG, "init()");
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.cv, this);
		
		TextView view = (TextView)this.findViewById(R.id.UD);
		WidgetUtil.applyDefaultTypeface(this.context, view);
		view = (TextView)this.findViewById(R.id.UE);
		WidgetUtil.applyDefaultTypeface(this.context, view);
		view = (TextView)this.findViewById(R.id.UC);
		WidgetUtil.applyDefaultTypeface(this.context, view);
	}

}
