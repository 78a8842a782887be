/*
 * Lays out a weight slider with a label for the current weight, a label for the healthy range and
 * tick lines at both. setWeightRange stores the healthy bounds and the current weight. It then
 * builds a full slider span in display units (whole kilograms, or pounds when metric is off),
 * widened to take in the current weight, and fixes that span on the guide bar and in sliderOffset.
 * setGoalTypeWeight narrows the main bar to the side of the current weight that fits the goal and
 * requests a layout. onLayout and onDraw then place the labels, the main bar and the ticks through
 * valueToX, so setWeightRange must run before any position means anything.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils.WeightGoalType;
import com.pridarix.up.utils.WidgetUtil;

public class WeightGoalSliderView extends RelativeLayout {
	private final static String TAG = "WeightGoalSliderView";
	/**
	 * Healthy bounds as passed to setWeightRange, rounded to whole units; convertWeight turns them
	 * into display units wherever they are used.
	 */
	int minHealthyWeight;
	int maxHealthyWeight;
	/**
	 * Kept as a float so the unit conversion rounds it only once.
	 */
	float currentWeight;

	/**
	 * Display-unit weights that progress 0 and the maximum of mainSeekBar stand for;
	 * setGoalTypeWeight changes them per goal, so they describe the main bar only.
	 */
	int sliderMin;
	int sliderMax;
	private View contentView;    
	private SeekBar mainSeekBar;
	private SeekBar trackSeekBar;
	private SeekBar guideSeekBar;
	private TextView goalLabel;
	private TextView healthyRangeLabel;
	private WeightGoalType goalType = WeightGoalType.NEVERMIND;
	private Paint linePaint;
	boolean metric = true;
	private boolean trackingEnabled = false;
	/**
	 * Start of the full span set in updateWidgetValues; unlike sliderMin it does not move with the
	 * goal, so the ticks and labels keep fixed positions.
	 */
	private int sliderOffset;
	private Drawable thumbDrawable;


	public WeightGoalSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public WeightGoalSliderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}


	private void initViews() {
		// Inflated without a parent and then added, so the layout's root becomes the only direct
		// child of this view.
		contentView = inflate(getContext(), R.layout.weight_goal_slider, null);
		addView(contentView);

		mainSeekBar = (SeekBar) findViewById(R.id.weight_goal_seek_bar);
		thumbDrawable = getResources().getDrawable(R.drawable.weight_goal_thumb);
		mainSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.weight_goal_progress));
		mainSeekBar.setThumb(thumbDrawable);
		// Progress is always set from the weight values, so the bar's own saved state is not
		// restored over it.
		mainSeekBar.setSaveEnabled(false);

		Drawable disabledThumb = getResources().getDrawable(R.drawable.weight_track_thumb);

		// The guide bar has no thumb and takes no touches; its max and its padding define the
		// scale that valueToX maps weights onto.
		guideSeekBar = (SeekBar) findViewById(R.id.weight_guide_seek_bar);
		guideSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.weight_goal_progress));
		guideSeekBar.setThumb(null);
		guideSeekBar.setEnabled(false);

		// The track bar is disabled too; onLayout places mainSeekBar from its bounds.
		trackSeekBar = (SeekBar) findViewById(R.id.weight_track_seek_bar);
		trackSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.weight_goal_progress));
		trackSeekBar.setThumb(disabledThumb);
		trackSeekBar.setEnabled(false);

		goalLabel = (TextView) findViewById(R.id.weight_goal_label);
		healthyRangeLabel = (TextView) findViewById(R.id.healthy_range_label);

		goalLabel.setTextColor(getResources().getColor(R.color.weight_goal_foreground));
		healthyRangeLabel.setTextColor(getResources().getColor(R.color.weight_goal_foreground));

		WidgetUtil.applyDefaultTypeface(findViewById(com.pridarix.up.R.id.weight_slider_styled_view_1));
		WidgetUtil.applyDefaultTypeface(findViewById(com.pridarix.up.R.id.weight_slider_styled_view_2));
		WidgetUtil.applyDefaultTypeface(findViewById(com.pridarix.up.R.id.weight_slider_styled_view_3));


		linePaint = new Paint();
		linePaint.setStrokeWidth(2f);
		linePaint.setColor(getResources().getColor(R.color.weight_goal_foreground));

		// A ViewGroup skips onDraw by default; without this call the tick lines would not be
		// drawn.
		setWillNotDraw(false);

		setMetric(true);

		// Sample values so the layout editor preview shows a filled slider.
		if (isInEditMode()) {
			setWeightRange(55.0f, 75.0f, 45.0f);
		}
	}

	public void setMetric(boolean metric) {
		this.metric = metric;
	}
	
	public boolean isMetric() {
		return metric;
	}

	/**
	 * Wraps the listener so that it receives a weight in display units instead of raw progress.
	 * With a lose goal, a healthy minimum of 55 and a current weight of 70, sliderMin is 55, so
	 * progress 5 reports 60. A null listener still installs the wrapper, which then ignores
	 * events.
	 */
	public void setSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener listener) {
		mainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (listener != null) {
					listener.onProgressChanged(seekBar, sliderMin + progress, fromUser);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (listener != null) {
					listener.onStartTrackingTouch(seekBar);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (listener != null) {
					listener.onStopTrackingTouch(seekBar);
				}
			}

		});
	}

	public void setWeightRange(float minHealthyWeight, float maxHealthyWeight, float currentWeight) {

		// Only the healthy bounds are rounded here; the current weight stays exact until
		// convertWeight.
		this.minHealthyWeight = Math.round(minHealthyWeight);
		this.maxHealthyWeight = Math.round(maxHealthyWeight);
		this.currentWeight = currentWeight;
    	updateWidgetValues(this.minHealthyWeight, this.maxHealthyWeight, this.currentWeight);
    } 

	/**
	 * @param weight
     * @return converts weight according to metric setting
	 */
	private int convertWeight(float weight) {
		return metric ? Math.round(weight) : Math.round(Common.kgToPounds(weight)) ;
	}

	/**
     * Set the range for the weight bar
     *
     * @param minHealthyWt The minimum healthy weight
     * @param maxHealthyWt The maximum healthy weight
     * @param currentWt The current weight
     */
    private void updateWidgetValues(final int minHealthyWt, final int maxHealthyWt, final float currentWt) {

    	// for metric, we don't apply any conversion. for imperial, we do
    	int minHealthyWtILbs = convertWeight(minHealthyWt);
    	int maxHealthyWtILbs = convertWeight(maxHealthyWt);
    	int currentWtInt = convertWeight(currentWt);
    	// update text
    	String nowString = getContext().getString(metric ? R.string.weight_metric_format : R.string.weight_imperial_format, currentWtInt);
    	String goalLabelText = getContext().getString(R.string.weight_goal_label_format, nowString);
    	goalLabel.setText(goalLabelText);
    	
    	requestLayout(); // since the current weight label width could change

		// ProgressBar's min value is zero. So whatever MinHealthyWt is the
		// offset
		sliderMin = minHealthyWtILbs;
		sliderMax = maxHealthyWtILbs;
		// The span covers the healthy range and widens to take in the current weight. In metric
		// with 55 to 75 and a current weight of 45, the span is 45 to 75 and progress is 0. With a
		// current weight of 80, the maximum becomes 80 + 80/10 = 88 by integer division, which
		// gives max 33 and progress 25.
		if (currentWtInt < minHealthyWtILbs) {
			sliderMin = currentWtInt;
		} else if (currentWtInt >= maxHealthyWtILbs) {

			// the current weight is at or above the healthy range, so the
			// slider maximum is moved 10% past it
			sliderMax = currentWtInt + currentWtInt/10;
		}
		mainSeekBar.setMax(sliderMax - sliderMin);
		mainSeekBar.setProgress(currentWtInt - sliderMin);
		// Resets the goal to NEVERMIND, so any goal narrowing of the main bar is dropped each time
		// the range is set.
		setGoalTypeWeight(WeightGoalType.NEVERMIND, currentWt);

		// The guide bar's max and sliderOffset come only from the full span here;
		// setGoalTypeWeight leaves both alone, so valueToX keeps one scale while the main bar's
		// range changes.
		guideSeekBar.setMax(sliderMax - sliderMin);

		sliderOffset = sliderMin;

		JBLog.debug(TAG,
				"updateWidgetValues: MinHealthyWt = %d, MaxHealthyWt = %d, CurrentWt = %d",
				minHealthyWtILbs, maxHealthyWtILbs, currentWtInt);
		JBLog.debug(TAG, "updateWidgetValues: MinSliderValue = %d, MaxSliderValue = %d",
				sliderMin, sliderMax);
	}

	/**
	 * Sets the goal and recomputes the span of mainSeekBar in display units around the current
	 * weight; a goalWeight of 0 stands for the current weight. For gain or lose, progress is the
	 * goal weight minus the new sliderMin. The default case puts progress at the current weight
	 * instead.
	 */
	public void setGoalTypeWeight(WeightGoalType type, final float goalWeight) {

		this.goalType = type;
		float weight = goalWeight;
		if (weight == 0) {
			weight = currentWeight;
		}

		int minHealthyWtInt = convertWeight(minHealthyWeight);
		int maxHealthyWtInt = convertWeight(maxHealthyWeight);
		int currentWtInt = convertWeight(currentWeight);
		int goalWtInt = convertWeight(weight);

		switch (type) {

		// Gain runs from the current weight up to the healthy maximum, or to the current weight
		// plus a tenth when it is already at or above that maximum. In metric, a current weight of
		// 60, a maximum of 75 and a goal of 70 give max 15 and progress 10.
		case GAIN_WEIGHT:
			sliderMin = currentWtInt;
			sliderMax = maxHealthyWtInt;
			if (currentWtInt >= maxHealthyWtInt) {
				sliderMax = currentWtInt + currentWtInt/10;
			}
			mainSeekBar.setMax(sliderMax - sliderMin);
	    	mainSeekBar.setProgress(goalWtInt - sliderMin);
	    	break;

		// Lose runs from the healthy minimum, or from the current weight if that is lower, up to
		// the current weight. In metric, a minimum of 55 and a current weight of 70 give max 15.
		// When the current weight is below the minimum, both ends equal it and the max is 0.
		case LOSE_WEIGHT:
			sliderMin = minHealthyWtInt;
			if (currentWtInt < minHealthyWtInt) {
				sliderMin = currentWtInt;
			}
			sliderMax = currentWtInt;
			mainSeekBar.setMax(sliderMax - sliderMin);
	    	mainSeekBar.setProgress(goalWtInt - sliderMin);
	    	break;

		default:
			sliderMin = minHealthyWtInt;
			sliderMax = maxHealthyWtInt;
			if (currentWtInt < minHealthyWtInt) {
				sliderMin = currentWtInt;
			} else if (currentWtInt >= maxHealthyWtInt) {
				sliderMax = currentWtInt + currentWtInt/10;
			}
			// this ensures that a drawing will happen
			mainSeekBar.setMax(0);
			mainSeekBar.setProgress(0);
	    	mainSeekBar.setMax(sliderMax - sliderMin);
	    	mainSeekBar.setProgress(currentWtInt - sliderMin);
			break;
		}

		JBLog.debug(TAG,
				"setGoalTypeWeight: MinHealthyWt = %d, MaxHealthyWt = %d, CurrentWt = %d",
				minHealthyWtInt, maxHealthyWtInt, currentWtInt);
		JBLog.debug(TAG, "setGoalTypeWeight: MinSliderValue = %d, MaxSliderValue = %d",
				sliderMin, sliderMax);
		// Leads to onLayout, which reads goalType to resize mainSeekBar.
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Display-unit values despite the Lbs names.
		int minLbs = convertWeight(minHealthyWeight);
		int maxLbs = convertWeight(maxHealthyWeight);
		int nowLbs = valueToX(convertWeight(currentWeight));
    	
	    // draw the line for the current weight
	    int nowLabelBottom = guideSeekBar.getBottom();
	    linePaint.setColor(getResources().getColor(R.color.weight_goal_foreground));
	    canvas.drawLine(nowLbs, nowLabelBottom, nowLbs, nowLabelBottom + goalLabel.getPaddingTop(), linePaint);
    	
	    // and for the range
	    int healthyRangeMinX = valueToX(minLbs);
	    // The healthy-range ticks rise from the guide bar's top by the range label's bottom
	    // padding.
	    int healthyRangeMinY = guideSeekBar.getTop() - healthyRangeLabel.getPaddingBottom();
	    canvas.drawLine(healthyRangeMinX, healthyRangeMinY, healthyRangeMinX, guideSeekBar.getTop(), linePaint);
    	
	    int healthyRangeMaxX = valueToX(maxLbs);
	    canvas.drawLine(healthyRangeMaxX, healthyRangeMinY, healthyRangeMaxX, guideSeekBar.getTop(), linePaint);
    	
	}
	/**
	 * Lay out the child views in the correct place
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs the normal RelativeLayout pass first, then moves the children sideways while
		// keeping their tops and bottoms.
		super.onLayout(changed, l, t, r, b);
		int nowLbs = convertWeight(currentWeight);
		int healthyRangeLabelWidth = healthyRangeLabel.getMeasuredWidth();
		
		int healhtyRangeXStart = valueToX(convertWeight(minHealthyWeight));
		int healthyRangeXEnd = valueToX(convertWeight(maxHealthyWeight));
				
		// center the healthy weight range over its start and end position
		int healthyRangeLabelLeft =  healhtyRangeXStart + ((healthyRangeXEnd - healhtyRangeXStart - healthyRangeLabelWidth)/2);
		healthyRangeLabelLeft = Math.max(healthyRangeLabelLeft, 0);  // make sure the healthy range labels is visible on the left
		// Keeps the label's right edge inside the view width.
		healthyRangeLabelLeft = Math.min(healthyRangeLabelLeft, getWidth() - healthyRangeLabelWidth);
		healthyRangeLabel.layout(healthyRangeLabelLeft, healthyRangeLabel.getTop(), healthyRangeLabelLeft + healthyRangeLabel.getMeasuredWidth(), healthyRangeLabel.getBottom());
		
		// now label follows the progress bar; center the now label over the now position
		int labelLeft = valueToX(nowLbs) - (goalLabel.getMeasuredWidth()/2);
		labelLeft = Math.max(labelLeft, 0);  
		labelLeft = Math.min(labelLeft, getWidth() - goalLabel.getWidth());
		goalLabel.layout(labelLeft, goalLabel.getTop(), labelLeft + goalLabel.getMeasuredWidth(), goalLabel.getBottom());
		
		switch (goalType) {

		// For gain, mainSeekBar starts at the current weight's x, shifted by the track bar's left
		// edge less its left padding, and ends with the track bar. It therefore covers only the
		// part above the current weight.
		case GAIN_WEIGHT: {
			int thumbX = valueToX(nowLbs);
			mainSeekBar.layout(thumbX + trackSeekBar.getLeft() - trackSeekBar.getPaddingLeft(),
						trackSeekBar.getTop(),
						trackSeekBar.getRight(),
						trackSeekBar.getBottom());
			break;
		}

		// For lose, mainSeekBar starts with the track bar and ends at the current weight's x plus
		// the track bar's right padding.
		case LOSE_WEIGHT: {
			int thumbX = valueToX(nowLbs);
			mainSeekBar.layout(trackSeekBar.getLeft(),
						trackSeekBar.getTop(),
						trackSeekBar.getLeft() + thumbX + trackSeekBar.getPaddingRight(),
						trackSeekBar.getBottom());
			break;
		}

		default:

			// Default to maintain weight
			mainSeekBar.layout(trackSeekBar.getLeft(),
						trackSeekBar.getTop(),
						trackSeekBar.getRight(),
						trackSeekBar.getBottom());

			break;
		}
	}

	/**
	 * Maps a display-unit weight to an x coordinate in this view as paddingLeft + (width - both
	 * paddings) / guide max * (value - sliderOffset). With a width of 600, paddings of 20, max 30,
	 * an offset of 45 and a value of 55, this gives 560 / 30 * 10 + 20 = 206.67, truncated to 206.
	 */
	private int valueToX(int value) {
		int paddingSum = guideSeekBar.getPaddingLeft() + guideSeekBar.getPaddingRight();
		int maxSize = getWidth() - paddingSum;
		float s =  ((float)maxSize/(float)guideSeekBar.getMax()) * (float)(value - sliderOffset) + guideSeekBar.getPaddingLeft();
		return (int)s;
	}

	public void updateThumbForGoal(WeightGoalType goal) {

		// When maintaining weight the thumb is hidden and the bar is
		// disabled; for any other goal the thumb can be moved.

		switch (goal) {
			case MAINTAIN_WEIGHT:
				mainSeekBar.setThumb(null);
				mainSeekBar.setEnabled(false);
				break;
			default:
				// The thumb drawable was kept in a field at init so it can be put back after
				// MAINTAIN_WEIGHT cleared it.
				mainSeekBar.setThumb(thumbDrawable);
				mainSeekBar.setEnabled(true);
				break;
		}

	}

	public void setTrackingEnabled(boolean enabled) {
			this.trackingEnabled = enabled;
	}

}
