/*
 * Backs a list of activity-log rows with an in-memory list of ActivityLogListItem objects. Callers
 * fill that list through addItem, insertItem and clearItems. The list view then asks
 * getItemViewType for each row's layout bucket and asks getView to build or rebind an
 * ActivityLogItemView. Before a recycled view is bound to its new item, its header colour and its
 * simple title and body colours, visibility and typefaces are reset, so styling left by the
 * previous item does not carry over.
 */
package com.pridarix.up.main;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;

public class ActivityLogAdapter extends BaseAdapter {

	private final static String LOG_TAG = "main.ActivityLogAdapter";

	/**
	 * List order is row order; addItem, insertItem and clearItems change it without calling
	 * notifyDataSetChanged here.
	 */
	private ArrayList<ActivityLogListItem> items = new ArrayList<ActivityLogListItem>();

	LayoutInflater inflater;
	private Context context;
	
	public ActivityLogAdapter(Context context) {
		super();
		this.context = context;

	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an item's id changes when an item is inserted before it.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns, which are 0 through 8.
		return 9;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Maps each item type code to a bucket from 0 to 8; for example, codes 8 and 9 share
		// bucket 4, and any code not listed, such as 14, falls into bucket 8.
		int result = 0;
		ActivityLogListItem item = ((ActivityLogListItem)getItem(position));
		switch (item.getType()) {
		case ActivityLogListItem.TYPE_CODE_22:
			result = 0; break;
		case ActivityLogListItem.TYPE_CODE_23:
			result = 1; break;
		case ActivityLogListItem.TYPE_CODE_24:
			result = 2; break;
		case ActivityLogListItem.TYPE_CODE_25:
			result = 3; break;
		case 8:
		case 9:
			result = 4; break;
		case ActivityLogListItem.TYPE_CODE_26:
			result = 5; break;
		case ActivityLogListItem.TYPE_CODE_27:
			result = 6; break;
		case ActivityLogListItem.TYPE_CODE_28:
			result = 7; break;
		default:
			result = 8; break;
		}
		return result;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		
		// The list view only hands back a recycled view from the same view-type bucket, so the
		// cast view was built for a compatible type.
		ActivityLogItemView result = (ActivityLogItemView)convertView;
		
		ActivityLogListItem item = (ActivityLogListItem)getItem(position);
		
		switch (item.getType()) {
		case 9: JBLog.debug(LOG_TAG, "TYPE_USER_JOINED"); break;
		case 14: JBLog.debug(LOG_TAG, "TYPE_PLEDGE"); break;
		}

		// A new view is built for the item's type code and tagged with the item, whose extras also
		// record its position.
		if (result == null) {
			result = new ActivityLogItemView(getContext(), item.getType());
			result.bindItem(item);
			item.setExtra("position", position);
			result.setTag(item);
		}
		else {
			// reset colors for the recycled item view
			RelativeLayout header = (RelativeLayout)result.findViewById(R.id.EE);
			TextView simpleTitle = (TextView) result.findViewById(R.id.QO);
			TextView simpleBody = (TextView) result.findViewById(R.id.QP);
			
			// A layout that lacks any of these three child views skips the reset and is only
			// rebound.
			if (simpleTitle != null && simpleBody != null && header != null) {
				// make all color changes
				simpleTitle.setTextColor(getContext().getResources().getColor(android.R.color.white));
				simpleBody.setTextColor(getContext().getResources().getColor(android.R.color.white));
				simpleBody.setVisibility(View.VISIBLE);
				header.setBackgroundColor(getContext().getResources().getColor(R.color.u));
				simpleTitle.setTypeface(Typeface.DEFAULT_BOLD);
				simpleBody.setTypeface(Typeface.DEFAULT);
				
				// Re-apply text style
				WidgetUtil.applyDefaultTypeface(getContext (), simpleTitle);
				WidgetUtil.applyDefaultTypeface(getContext (), simpleBody);
			}
			
			result.bindItem(item);
		}
		return result;
	}
	
	private Context getContext(){
		return this.context;
	}
	
	public void addItem(ActivityLogListItem item) {
		items.add(item);
	}
	
	public void insertItem(int index, ActivityLogListItem item) {
		items.add(index, item);
	}
	
	/**
	 * Returns null instead of throwing when the list is empty.
	 */
	public ActivityLogListItem getLastItem() {
		ActivityLogListItem result = null;
		if (getCount() > 0) {
			result = (ActivityLogListItem)getItem(getCount()-1);
		}
		return result;
	}
	
	public void clearItems() {
		items.clear();
	}

}
