/*
 * Layout that inflates R.layout.F into itself with the app font; both constructors run the same
 * init, so instances built in code and from XML get the same contents.
 */
package com.pridarix.up.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class ActivityLogHintView extends LinearLayout {

	public ActivityLogHintView(Context context) {
		super(context);
		init ();
	}
	
	public ActivityLogHintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init ();
	}
	
	private void init () {
		WidgetUtil.inflateWithFont(getContext (), R.layout.F, this);
	}
}
