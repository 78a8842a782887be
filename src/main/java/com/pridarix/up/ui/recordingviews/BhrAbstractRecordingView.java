package com.pridarix.up.ui.recordingviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for recording views. Subclasses build their children once in setupViews and place them in
 * layoutContent, which runs only on a size change or after markLayoutDirty.
 */
public abstract class BhrAbstractRecordingView extends ViewGroup {

	private boolean needsLayout;
	private float density;
	
	public BhrAbstractRecordingView(Context context) {
		super(context);
		this.init();
	}
	
	public BhrAbstractRecordingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public BhrAbstractRecordingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}
	
	private void init() {
		// Skipped in the layout editor, so getDensity returns 0 there.
		if (! isInEditMode())
			this.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
		
		this.setClipToPadding(false);
		this.setClipChildren(false);
		
		// Runs from the superclass constructor, so subclass field initializers have not run yet.
		this.setupViews();
	}
	
	/**
	 * Declare the view layout and other object 
	 * This method will be only call once
	 */
	protected abstract void setupViews();
	
	@Override
	@SuppressLint("DrawAllocation")
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		// In the layout editor, all children are replaced by a cyan placeholder on every layout
		// pass.
		if (this.isInEditMode()) {
			this.removeAllViews();
			View view = new View(this.getContext());
			view.setBackgroundColor(Color.CYAN);
			view.layout(this.getPaddingLeft(), 0, right - left - this.getPaddingRight(), bottom - top - this.getPaddingBottom());
			this.addView(view);
			
		} else if (changed || this.needsLayout) {
			// Cleared before layoutContent runs, so a markLayoutDirty call made from inside
			// layoutContent stays set for the next pass.
			this.needsLayout = false;

			this.layoutContent(this.getPaddingLeft(), 0, right - left - this.getPaddingRight(), bottom - top - this.getPaddingBottom());
		}
	}
	
	/**
	 * Call when the content of the view change and need re-layout the view
	 * request new layout to this function will force the layoutContent call even if there is no change
	 */
	protected void markLayoutDirty() {
		this.needsLayout = true;
		this.requestLayout();
	}
	
	/**
	 * Implement the layout of content in this view
	 */
	protected abstract void layoutContent(int left, int top, int right, int bottom);
	
	/**
	 * Pixel screen density
	 */
	protected float getDensity() {
		return this.density;
	}
	
	/**
	 * Touch state change
	 */
	protected abstract void onTouchStateChanged();
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down, up, cancel and move all notify onTouchStateChanged. Returning true for down keeps
		// the rest of the gesture coming to this view.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: 
				this.onTouchStateChanged();
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: 
				this.onTouchStateChanged();
				break;

			case MotionEvent.ACTION_MOVE:
				// pass to super, but report the move as not handled
				this.onTouchStateChanged();
				super.onTouchEvent(event);
				return false;
		}
		super.onTouchEvent(event);
		return true;
	}
}
