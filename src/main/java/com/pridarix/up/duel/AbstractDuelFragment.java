package com.pridarix.up.duel;

import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.utils.WidgetUtil;

public abstract class AbstractDuelFragment extends UpFragment implements FragmentManager.OnBackStackChangedListener {
	
	@Override
	public void onResume() {
		super.onResume();
		// Added in onResume and removed in onPause, so only a resumed fragment reacts to
		// back-stack changes. The two calls must stay paired.
		getFragmentManager().addOnBackStackChangedListener(this);
		updateActionBar();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getFragmentManager().removeOnBackStackChangedListener(this);
	}

	@Override
	public void onBackStackChanged() {
		// Action bar updates are skipped unless the fragment is added, not detached and not being
		// removed.
		if (isFragmentActive()) {
			updateActionBar();
		}
	}
	
	protected void updateActionBar() {
		getUpActivity().setActionBarTitleWithColor(getActionBarTitle(), true);
		getUpActivity().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		final View v = inflater.inflate(getLayoutResource(), container, false);
		
		WidgetUtil.applyDefaultTypeface(v);        //Apply the default typeface to this view.
		// Injection must follow inflation, since the views are looked up inside v.
		ButterKnife.inject(this, v);

		return v;
	}
	
	/**
	 * Returns true if this fragment is active and not in a bad state.  This method is useful for
	 * determining if a fragment is in the foreground/background while handling callbacks and/or listeners.
	 * @return true if this fragment is active
	 */
	public boolean isFragmentActive() {
		return isAdded() && !isDetached() && !isRemoving();
	}
	
	public abstract String getActionBarTitle();
	
	public abstract int getLayoutResource();
}
