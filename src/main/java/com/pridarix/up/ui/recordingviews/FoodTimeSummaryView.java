/*
 * Places food entry views along a day timeline, aligned to the bottom of the layout. populate sets
 * the time range to 05:00–22:00 on the day of the list's first element, read before sorting. It
 * widens that range to take in any entry outside it, sorts the entries by time_created, and
 * inflates one child per entry with an icon and an optional photo, each tagged with its Food.
 * onLayout then places each child in proportion within the content width, using the sizes from the
 * LinearLayout measure pass. Taps are passed to the optional OnFoodClickListener, and
 * removeFoodByXid removes one child by its Food's xid.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

public class FoodTimeSummaryView extends LinearLayout {
	private long rangeStart = 0, rangeEnd = 0;

	public FoodTimeSummaryView(Context context) {
		super(context);
		init();
	}

	public FoodTimeSummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FoodTimeSummaryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		this.setClipToPadding(false);
		if (this.isInEditMode()) {
			// Gives the view a faint tint only in the layout editor, so its bounds are visible
			// there.
			this.setBackgroundColor(Color.argb(22, 128, 0, 0));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = this.getChildCount();
		float width = r - l - this.getPaddingLeft() - this.getPaddingRight();
		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// Example: with a 05:00–22:00 range (61200 s), an entry at 13:30 lies 30600 s in, so
			// on a width of 600 it is centred at 300 + paddingLeft.
			float posX = (int)(((Food)child.getTag()).time_created - this.rangeStart) * width / (this.rangeEnd - this.rangeStart) + this.getPaddingLeft() - childWidth / 2;
			// Unlike the bubbles in the achievement view, each child is kept wholly inside the
			// content area: its left edge is at least 0 and its right edge at most paddingLeft +
			// width.
			posX = Math.min(Math.max(posX, 0), width - childWidth + this.getPaddingLeft());
			child.layout((int) posX, b - t - childHeight, (int) posX + childWidth, b - t);
		}
	}

	public void populate(ArrayList<Food> food) {
		// With no entries the children are cleared, and the earlier range is kept.
		if (food == null || food.size() == 0) {
			this.removeAllViews();
			return;
		}
		
		Calendar calendar = Calendar.getInstance();
		// time_created is in seconds. The long cast keeps the product from overflowing int.
		calendar.setTimeInMillis(food.get(0).time_created * (long)1000);
		calendar.set(Calendar.HOUR_OF_DAY, 5);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		// Dividing by 1000 drops the milliseconds left by the calendar, so rangeStart is exactly
		// 05:00:00 in the device time zone.
		this.rangeStart = calendar.getTimeInMillis() / 1000;
		calendar.set(Calendar.HOUR_OF_DAY, 22);
		this.rangeEnd = calendar.getTimeInMillis() / 1000;

		java.util.Collections.sort(food, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return this.compareFoods((Food)o1, (Food)o2);
			}
			public int compareFoods(Food left, Food right) {
				return (int)(left.time_created - right.time_created);		
			}	
		});
		
		this.removeAllViews();
		for (int i = 0; i < food.size(); i++) {
			Food item = food.get(i);
			// An entry at 23:15, for example, pushes rangeEnd out to its own time, so it sits at
			// the right end.
			this.rangeStart = Math.min(this.rangeStart, item.time_created);
			this.rangeEnd = Math.max(this.rangeEnd, item.time_created);
			
			View layout = WidgetUtil.inflateWithFont(this.getContext(), R.layout.cG, null);
			((ImageView)layout.findViewById(R.id.zv)).setImageResource(this.getIconResource(item));
			// The photo view is hidden when the entry has no image, leaving only the icon.
			if (item.image == null || item.image.isEmpty()) {
				layout.findViewById(R.id.zG).setVisibility(GONE);
			}
			layout.setTag(item);
			layout.setOnClickListener(this.itemClickListener);
			this.addView(layout);
			// Load image
			if (item.image != null) {
				String imageUrl = Utils.getModdedImageUrl(item.image, 160, 160);
				ImageRequest.setImage(imageUrl, (ImageView)layout.findViewById(R.id.zG));
			}
		}
		// Forces a new layout so the children are placed against the new range.
		this.requestLayout();
	}

	private int getIconResource(Food item) {
		// The value is built from flags: 1 for food, 2 for drinks and 4 for an image. For example,
		// drinks plus an image gives 6. The values 0, 1 and 4 all fall to the default icon.
		int typeFood = 0;
		if (item.details.num_drinks > 0)
			typeFood += 2;
		if (item.details.num_food > 0)
			typeFood += 1;
		if (item.image != null && !item.image.isEmpty())
			typeFood += 4;
		
		int resId;
		switch (typeFood) {
			case 0:
			case 1:
			default:
				resId = R.drawable.sE;
				break;
			case 2:
                resId = R.drawable.sC;
				break;
			case 3:
				resId = R.drawable.sF;
				break;
			case 5:
				resId = R.drawable.sJ;
				break;
			case 6:
				resId = R.drawable.sD;
				break;
			case 7:
				resId = R.drawable.sG;
				break;
		}
		
		return resId;
	}

	private OnFoodClickListener clickListener = null;
	public void setClickListener(OnFoodClickListener clickListener) {
		this.clickListener = clickListener;
	}

	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View sender) {
			if (FoodTimeSummaryView.this.clickListener != null) {
				FoodTimeSummaryView.this.clickListener.onFoodClick(FoodTimeSummaryView.this, (Food) sender.getTag());
			}
		}
	};

	public interface OnFoodClickListener {
		public void onFoodClick(View sender, Food food);
	}
	
	/**
	 * remove a food view
	 */
	public void removeFoodByXid(String xid) {
		// The loop stops after the first match, so size going stale after removeView is never
		// used. Children with no Food tag are skipped.
		for (int i = 0, size = this.getChildCount(); i < size; i++) {
			View childView = this.getChildAt(i);
			Food food = (Food) childView.getTag();
			if (food != null && food.xid.equals(xid)) {
				this.removeView(childView);
				break;
			}
		}
	}
}
