package com.pridarix.up.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridarix.up.R;

/**
 * Displays "dots" to indicate screen/activity/thing index.
 *
 */
public class BreadCrumbView extends  LinearLayout {

	public BreadCrumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BreadCrumbView(Context context) {
		super(context);
		init();
	}

	public BreadCrumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * -1 means nothing selected; setCrumbCount resets it to 0 when there is at least one dot.
	 */
	int selectedIndex = -1;

	/**
	 * Swaps which of the two default drawables marks the selected dot.
	 */
	private boolean inverted = true;
	
	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		setCrumbCount(5);
	}
	
	public void setInverted(boolean inverted) {
		this.inverted = inverted;
		for (int i = 0; i < getChildCount(); i++) {
			ImageView dotView = (ImageView) getChildAt(i);
			if (iconRes > 0) {
				dotView.setImageResource(iconRes);
			} else if (inverted) {
				dotView.setImageResource(R.drawable.dH);
			} else {
				dotView.setImageResource(R.drawable.dG);
			}
		}
		setSelectedIndex(selectedIndex);
	}
	
	/**
	 * Sets number of "crumbs" (dots) to be displayed.
	 * @param count
	 */
	public void setCrumbCount(int count){
		// Rebuilds every dot with 5dp padding. With count 0, setSelectedIndex(0) is ignored and
		// selectedIndex keeps its old value.
		removeAllViews();
		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(getContext());
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources().getDisplayMetrics());
			imageView.setPadding(px, px, px, px);
			if (iconRes > 0) {
				imageView.setImageResource(iconRes);
			} else if (inverted) {
				imageView.setImageResource(R.drawable.dH);
			} else {
				imageView.setImageResource(R.drawable.dG);
			}

			addView(imageView);
		}
		requestLayout();
		
		
		setSelectedIndex(0);
	}
	
	/**
	 * Sets the selected "crumb" (dot) of the control.
	 * @param index
	 */
    public void setSelectedIndex(int index) {
        // Out-of-range indexes are ignored, leaving the current selection.
        if (index >= 0 && index < getChildCount()) {
            if (selectedIndex >= 0 && selectedIndex < getChildCount()) {
                ImageView oldView = (ImageView) getChildAt(selectedIndex);
                if (iconRes > 0) {
                	oldView.setImageResource(iconRes);
                } else if (inverted) {
                	oldView.setImageResource(R.drawable.dH);
                } else {
                	oldView.setImageResource(R.drawable.dG);
                }
            }

            ImageView imageView = (ImageView) getChildAt(index);
            if (selectedIconRes > 0) {
            	imageView.setImageResource(selectedIconRes);
            } else if (inverted) {
            	imageView.setImageResource(R.drawable.dG);
            } else {
            	imageView.setImageResource(R.drawable.dH);
            }
            selectedIndex = index;

        }
        invalidate();
    }
	
    /**
     * Moves selection forward one "crumb" (dot). Only perform operation if not at end.
     */
	public void selectNext(){
		// At the last dot this passes getChildCount(), which setSelectedIndex ignores.
		if(selectedIndex < getChildCount()){
			setSelectedIndex(selectedIndex + 1);
		}
	}
	
    /**
     * Moves selection back one "crumb" (dot). Only perform operation if not at start.
     */	
    public void selectPrevious() {
        if (selectedIndex < getChildCount()) {
            setSelectedIndex(selectedIndex - 1);
        }
    }

    /**
     * Get index of selected "crumb" (dot).
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    private int selectedIconRes;
    private int iconRes;
    /**
     * A value of 0 falls back to the default drawables. New icons only show on dots touched by a
     * later setCrumbCount, setInverted or setSelectedIndex.
     */
    public void setIcons(int selected, int normal) {
    	selectedIconRes = selected;
    	iconRes = normal;
    }

}
