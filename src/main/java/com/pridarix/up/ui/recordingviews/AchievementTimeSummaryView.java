/*
 * Lays out achievement markers along a horizontal time axis. populate sorts the events by
 * time_created and rebuilds the children in pairs: a TextView bubble tagged with its Achievement,
 * then a thin white View used as a vertical line. onLayout depends on that even/odd order. It
 * places each bubble in proportion between rangeStart and rangeEnd and drops the following line
 * from inside that bubble to the bottom of the view. Taps on a bubble are passed with its
 * Achievement to the optional OnAchievementClickListener.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.UserEvent;

import java.util.ArrayList;
import java.util.Comparator;

public class AchievementTimeSummaryView extends LinearLayout {
	private ArrayList<UserEvent> events;
	private long rangeStart = 0, rangeEnd = 0;

	public AchievementTimeSummaryView(Context context) {
		super(context);
		init();
	}

	public AchievementTimeSummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AchievementTimeSummaryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Lets a bubble that is clamped toward an edge draw into the padding instead of being cut
		// off.
		this.setClipToPadding(false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = this.getChildCount();
		float width = r - l - this.getPaddingLeft() - this.getPaddingRight();
		TextView previousChild = null;
		for (int i = 0; i < childCount; i++) {
			if (i % 2 == 0) { // activity view (even) -- use bubble 
				View child = this.getChildAt(i);
				previousChild = (TextView) child;
				// Bubbles are measured here with unspecified specs, so each gets its natural text
				// and background size whatever the parent's measure pass gave.
				child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();
				// Example: rangeStart 1000, rangeEnd 2000, time_created 1500, width 400,
				// paddingLeft 10, childWidth 40 gives 500*400/1000 + 10 - 20 = 190, which centres
				// the bubble at x = 210.
				float posX = (float)(((Achievement)child.getTag()).time_created - this.rangeStart) * width / (this.rangeEnd - this.rangeStart) + this.getPaddingLeft() - childWidth / 2;
				// The left edge is kept at 0 or more, and the right end lets at most half a bubble
				// pass the content edge: with the numbers above the cap is 390, so the right edge
				// can reach 430 against a content edge of 410.
				posX = Math.min(Math.max(posX, 0), width - childWidth / 2 + this.getPaddingLeft());
				child.layout((int) posX, this.getPaddingTop(), (int) posX + childWidth, this.getPaddingTop() + childHeight);
			} else { // add vline (odd)
				View child = this.getChildAt(i);
				// getX() returns the left set for the bubble one iteration earlier, so shift is
				// the bubble's centre line.
				int shift = (int) (previousChild.getX()) + previousChild.getMeasuredWidth()/2;
				// The 2-pixel line starts at 80% of the bubble's height, so it appears to hang
				// from the bubble, and it runs to the full height of the view.
				child.layout(shift - 1, this.getPaddingTop() + previousChild.getMeasuredHeight() * 80 / 100, shift + 1, b - t);
			}
		}
	}

	/**
	 * The list passed in is sorted in place. Every element is cast to Achievement, so the list
	 * must hold only Achievement instances.
	 */
	public void populate(ArrayList<UserEvent> events, long rangeStart, long rangeEnd) {
		this.events = events;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		java.util.Collections.sort(events, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return this.compareEvents((UserEvent)o1, (UserEvent)o2);
			}
			public int compareEvents(UserEvent left, UserEvent right) {
				// Three-way comparison giving ascending time_created order, which also keeps the
				// bubbles in left-to-right child order.
				return left.time_created < right.time_created ? -1 : (left.time_created == right.time_created ? 0 : 1);
			}	
		});
		
		this.removeAllViews();
		for (int i = 0; i < events.size(); i++) {
			Achievement achievement = (Achievement) events.get(i);
			TextView tview = new TextView(this.getContext());
			int resId = 0;
			// Sub-types 1 and 2 also show the count as text. Any other sub_type leaves resId at 0,
			// so setBackgroundResource sets no background.
			switch(achievement.sub_type) {
			case 1:
				resId = R.drawable.bw;
				tview.setText(this.getContext().getResources().getString(R.string.m, achievement.count));
				break;
			case 101:
				resId = R.drawable.bv;
				break;
			case 2:
				resId = R.drawable.bB;
				tview.setText(this.getContext().getResources().getString(R.string.m, achievement.count));
				break;
			case 102:
				resId = R.drawable.bA;
				break;
			}
			tview.setBackgroundResource(resId);
			// The tag is read back by onLayout for the position and by itemClickListener for the
			// callback.
			tview.setTag(achievement);
			tview.setOnClickListener(this.itemClickListener);
			tview.setTextColor(this.getResources().getColor(android.R.color.white));
			tview.setGravity(Gravity.CENTER);
			this.addView(tview);

			// Added right after its bubble so it takes the odd index that onLayout expects.
			View vline = new View(this.getContext());
			vline.setBackgroundColor(this.getResources().getColor(android.R.color.white));
			this.addView(vline);
		}
	}

	private OnAchievementClickListener clickListener = null;
	public void setClickListener(OnAchievementClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Shared by all bubbles. A tap does nothing while no OnAchievementClickListener has been set.
	 */
	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View sender) {
			if (AchievementTimeSummaryView.this.clickListener != null) {
				AchievementTimeSummaryView.this.clickListener.onAchievementClick(AchievementTimeSummaryView.this, (Achievement) sender.getTag());
			}
		}
	};

	public interface OnAchievementClickListener {
		public void onAchievementClick(View sender, Achievement achievement);
	}
}
