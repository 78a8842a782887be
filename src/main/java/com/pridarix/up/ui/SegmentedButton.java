/*
 * A horizontal row of buttons that acts as a single-choice selector, with one segment drawn as
 * selected at a time. The constructor fixes the colors and builds six state-list backgrounds once.
 * setLabels then creates one button per label, tagged with its index. Every click goes through one
 * shared listener into updateSelection, which swaps backgrounds between the old and new segment
 * and records selectedIndex. The outer callback hears only clicks that change the selection, and
 * the end buttons use backgrounds rounded on their outer side.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

public class SegmentedButton extends LinearLayout {

	private StateListDrawable firstDrawable;
	private StateListDrawable middleDrawable;
	private StateListDrawable lastDrawable;
	private StateListDrawable firstSelectedDrawable;
	private StateListDrawable middleSelectedDrawable;
	private StateListDrawable lastSelectedDrawable;
	/**
	 * Index of the selected child button; it starts at 0 to match addSegments, which gives the
	 * first button the selected background.
	 */
	private int selectedIndex = 0;
	private OnClickListenerSegmentedButton listener;

	private int gradientStartColor;
	private int gradientEndColor;
	/**
	 * Pressed colors become the resting fill of the selected segment, as arranged in
	 * buildDrawables.
	 */
	private int pressedStartColor;
	private int pressedEndColor;
	private int selectedEndColor;
	private int selectedStartColor;
	private int cornerRadius;
	private int paddingBottom;
	private int paddingTop;
	private int strokeColor;
	private int strokeWidth;
	
	public SegmentedButton(Context context) {
		this(context, null);
	}

	public SegmentedButton(Context context, AttributeSet attr) {
		super(context, attr);	
		
		gradientStartColor = Color.WHITE;
		gradientEndColor = Color.LTGRAY;
		pressedStartColor = Color.DKGRAY;
		pressedEndColor = Color.GRAY;
		strokeColor = Color.GRAY;
		// Selected colors show while a segment is pressed or focused, for both selected and
		// unselected backgrounds.
		selectedEndColor = context.getResources().getColor(android.R.color.holo_blue_light);
		selectedStartColor = context.getResources().getColor(android.R.color.holo_blue_dark);
		strokeWidth = 2;
		cornerRadius = 30;
		paddingTop = 5;
		paddingBottom = 5;
		
		// Drawables are built only here, so changing the color fields afterwards has no effect
		// unless buildDrawables runs again.
		buildDrawables(gradientStartColor, gradientEndColor, pressedStartColor, pressedEndColor, selectedStartColor, selectedEndColor, cornerRadius, strokeColor, strokeWidth);
	}
	
	/**
	 * Clears all buttons and resets the selection to the first index, so a following setLabels
	 * starts from an empty row.
	 */
	public void removeSegments() {
		removeAllViews();
		selectedIndex = 0;
	}
	
	public void setLabels(String... labels) {
		addSegments(labels);
	}
	
	/**
	 * Appends one button per label without removing existing ones; the index stored in each tag is
	 * what the click listener reads back.
	 */
	private void addSegments(String[] labels) {
		
		for( int i = 0; i < labels.length; i++ ) {
			
			Button button = new Button(getContext());
			button.setText(labels[i]);
			button.setTag(i);
			button.setTypeface(button.getTypeface(), Typeface.BOLD);
			button.setTextSize(14);
			button.setOnClickListener(clickListener);

			if (labels.length == 1) {
				return;
			} else if (labels.length == 2) {
				if (i == 0) {
					button.setBackgroundDrawable(firstSelectedDrawable);
					button.setTextColor(Color.WHITE);
				} else {
					button.setBackgroundDrawable(lastDrawable);
					button.setTextColor(Color.BLACK);
				}
			} else {
				// With three or more labels only backgrounds are set here, and the first button
				// again starts selected.
				if (i == 0) {
					button.setBackgroundDrawable(firstSelectedDrawable);
				} else if (i == labels.length - 1) {
					button.setBackgroundDrawable(lastDrawable);
				} else {
					button.setBackgroundDrawable(middleDrawable);
				}
			}
			
			// Every button gets the same weight, so in a horizontal row they split the width
			// equally, e.g. three buttons in 300 px get 100 px each.
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f);
			lp.setMargins(0, 0, 0, 0);
			addView(button, lp);
			// Padding is applied after the background because setting a background can replace a
			// view's padding with the drawable's own.
			button.setPadding(10, paddingTop, 10, paddingBottom);
		}

		WidgetUtil.applyDefaultTypeface(getContext(), this);
	}
	
	private void buildDrawables(int gradientStartColor, int gradientEndColor, int pressedStartColor, int pressedEndColor, int selectedStartColor, int selectedEndColor, float cornerRadius, int strokeColor, int strokeWidth) {
		
		// Radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
		// corners. firstRadii rounds only the left side (first button), lastRadii only the right side
		// (last button), and middleRadii leaves middle buttons square.
		float[] firstRadii = new float[] {cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};
		float[] lastRadii = new float[] {0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0};
		float[] middleRadii = new float[] {0, 0, 0, 0, 0, 0, 0, 0};
		
		// first button
		GradientDrawable gradNormalFirst = createGradient(gradientStartColor, gradientEndColor, strokeWidth, strokeColor);
		gradNormalFirst.setCornerRadii(firstRadii);
		GradientDrawable gradPressedFirst = createGradient(pressedStartColor, pressedEndColor, strokeWidth, strokeColor);
		gradPressedFirst.setCornerRadii(firstRadii);
		GradientDrawable gradSelectedFirst = createGradient(selectedStartColor, selectedEndColor, strokeWidth, strokeColor);
		gradSelectedFirst.setCornerRadii(firstRadii);
		
		// last button
		GradientDrawable gradNormalLast = createGradient(gradientStartColor, gradientEndColor, strokeWidth, strokeColor);
		gradNormalLast.setCornerRadii(lastRadii);
		GradientDrawable gradPressedLast = createGradient(pressedStartColor, pressedEndColor, strokeWidth, strokeColor);
		gradPressedLast.setCornerRadii(lastRadii);
		GradientDrawable gradSelectedLast = createGradient(selectedStartColor, selectedEndColor, strokeWidth, strokeColor);
		gradSelectedLast.setCornerRadii(lastRadii);
		
		// middle buttons
		GradientDrawable gradNormalMiddle = createGradient(gradientStartColor, gradientEndColor, strokeWidth, strokeColor);
		gradNormalMiddle.setCornerRadii(middleRadii);
		GradientDrawable gradPressedMiddle = createGradient(pressedStartColor, pressedEndColor, strokeWidth, strokeColor);
		gradPressedMiddle.setCornerRadii(middleRadii);
		GradientDrawable gradSelectedMiddle = createGradient(selectedStartColor, selectedEndColor, strokeWidth, strokeColor);
		gradSelectedMiddle.setCornerRadii(middleRadii);
		
		// Each position gets two state lists: the plain one shows the selected gradient only while
		// focused or pressed and the normal gradient otherwise, while the Selected one shows the
		// selected gradient while focused or pressed and the darker pressed gradient otherwise.
		List<int[]> selected = getSelectedStates();
		List<int[]> unselected = getUnselectedStates();
		
		firstDrawable= new StateListDrawable();
		lastDrawable = new StateListDrawable();
		middleDrawable = new StateListDrawable();
		firstSelectedDrawable = new StateListDrawable();
		lastSelectedDrawable = new StateListDrawable();
		middleSelectedDrawable = new StateListDrawable();
		
		// Focused and pressed sets are added before the fallback sets because a state list uses
		// the first entry that matches, and the enabled-only entry would otherwise match any
		// enabled button first.
		for( int[] state : selected ) {
			firstDrawable.addState(state, gradSelectedFirst);
			lastDrawable.addState(state, gradSelectedLast);
			middleDrawable.addState(state, gradSelectedMiddle);
			firstSelectedDrawable.addState(state, gradSelectedFirst);
			lastSelectedDrawable.addState(state, gradSelectedLast);
			middleSelectedDrawable.addState(state, gradSelectedMiddle);
		}
		
		for( int[] state : unselected ) {
			firstDrawable.addState(state, gradNormalFirst);
			lastDrawable.addState(state, gradNormalLast);
			middleDrawable.addState(state, gradNormalMiddle);
			firstSelectedDrawable.addState(state, gradPressedFirst);
			lastSelectedDrawable.addState(state, gradPressedLast);
			middleSelectedDrawable.addState(state, gradPressedMiddle);
		}
	}
	
	/**
	 * A set matches when the view has all of its listed states, so the lone pressed set matches
	 * any pressed button.
	 */
	private List<int[]> getSelectedStates() {
		
		List<int[]> list = new ArrayList<int[]>();
		list.add(new int[] { android.R.attr.state_focused, android.R.attr.state_enabled });
		list.add(new int[] { android.R.attr.state_focused, android.R.attr.state_selected, android.R.attr.state_enabled });
		list.add(new int[] { android.R.attr.state_pressed });
		
		return list;
	}
	
	/**
	 * Fallback sets giving the resting look; the enabled-only set matches any enabled button.
	 */
	private List<int[]> getUnselectedStates() {
		
		List<int[]> list = new ArrayList<int[]>();
		list.add(new int[] { android.R.attr.state_enabled });
		list.add(new int[] { android.R.attr.state_selected, android.R.attr.state_enabled });
		
		return list;
	}
	
	/**
	 * Vertical gradient from startColor at the top to endColor at the bottom, drawn as a rectangle
	 * with a stroke outline; corners are left to the caller.
	 */
	private GradientDrawable createGradient(int startColor, int endColor, int strokeWidth, int strokeColor) {
		
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { startColor, endColor });
		grad.setShape(GradientDrawable.RECTANGLE);
		grad.setStroke(strokeWidth, strokeColor);
		
		return grad;
	}
	
	/**
	 * Changes backgrounds of our two buttons accordingly
	 */
	private void updateSelection(int previous, int current) {
		
		// Both indices must name existing children, since getChildAt returns null for any other
		// index and the calls below would then throw.
		int numButtons = getChildCount();
		
		// If previous equals current, the same button is first reset and then marked selected, so
		// it ends up selected.
		Button prev = (Button)getChildAt(previous);
		Button curr = (Button)getChildAt(current);
		
		// With two buttons the new segment also gets white text and the old one black, e.g. moving
		// from 0 to 1 gives button 0 firstDrawable with black text and button 1
		// lastSelectedDrawable with white text.
		if( numButtons < 3 ) {
			
			if( previous == 0 ) {
				prev.setBackgroundDrawable(firstDrawable);
				prev.setTextColor(Color.BLACK);
			} else {
				prev.setBackgroundDrawable(lastDrawable);
				prev.setTextColor(Color.BLACK);
			}
			
			if( current == 0 ) {
				curr.setBackgroundDrawable(firstSelectedDrawable);
				curr.setTextColor(Color.WHITE);
			} else {
				curr.setBackgroundDrawable(lastSelectedDrawable);
				curr.setTextColor(Color.WHITE);
			}
			
		} else {
		
			// For three or more buttons the old segment keeps its text color and only the new one
			// is set to black.
			if( previous == 0 ) {
			
				prev.setBackgroundDrawable(firstDrawable);
			
			} else if ( previous == numButtons - 1 ) {
			
				prev.setBackgroundDrawable(lastDrawable);
			
			} else {
			
				prev.setBackgroundDrawable(middleDrawable);
			}
			
			if( current == 0 ) {
			
				curr.setBackgroundDrawable(firstSelectedDrawable);
				curr.setTextColor(Color.BLACK);
			
			} else if ( current == --numButtons ) {
			
				curr.setBackgroundDrawable(lastSelectedDrawable);
				curr.setTextColor(Color.BLACK);
			
			} else {
			
				curr.setBackgroundDrawable(middleSelectedDrawable);
				curr.setTextColor(Color.BLACK);
			}
		}
		
		// Padding is restored after the swap because a new background can reset it.
		prev.setPadding(10, paddingTop, 10, paddingBottom);
		curr.setPadding(10, paddingTop, 10, paddingBottom);
		
		selectedIndex = current;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	/**
	 * Changes the selection from code; unlike a click, it does not skip the current index and does
	 * not notify the listener.
	 */
	public void selectSegment(int index) {
		updateSelection(selectedIndex, index);
	}
	
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// The tag is the Integer index stored by addSegments.
			int index = (Integer)((Button)v).getTag();
			
			// Clicking the already selected segment does nothing and raises no callback.
			if( index != selectedIndex ) {
			
				updateSelection(selectedIndex, index);
				
				if( listener != null ) {
					// By now updateSelection has set selectedIndex to the clicked index.
					listener.onClick(selectedIndex);
				}
			}
		}
	};
	
	public void setOnSegmentClickListener(OnClickListenerSegmentedButton listener) {
		this.listener = listener;
	}

	/**
	 * Receives the newly selected index after a click changes the selection.
	 */
	public interface OnClickListenerSegmentedButton {
		public void onClick(int selectedIndex);
	}
	

}
