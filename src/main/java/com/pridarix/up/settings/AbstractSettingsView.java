/*
 * Base class for settings panels: a LinearLayout whose lifecycle hooks do nothing by default,
 * whose item count is 0 and whose title is the lo string, which leaves only getHelpId for
 * subclasses to supply.
 */
package com.pridarix.up.settings;

import android.app.Fragment;
import android.content.Context;
import android.widget.LinearLayout;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.User;

public abstract class AbstractSettingsView extends LinearLayout {
	protected Fragment fragment;

	/**
	 * Uses the fragment's activity as context, so the fragment must already be attached; the
	 * Context constructor leaves fragment null.
	 */
	public AbstractSettingsView(Fragment fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
	}

	public AbstractSettingsView(Context context) {
		super(context);
	}

	public void refresh() {
		
	}
	
	public int getItemCount(User user) {
		return 0;
	}
	
	public void onShow() {
		
	}
	
	public void onHide() {
		
	}
	
	public void onReload() {
		
	}
	
	public String getTitle() {
        return getContext().getString(R.string.lo);
	}
	
	public abstract String getHelpId();
	
}
