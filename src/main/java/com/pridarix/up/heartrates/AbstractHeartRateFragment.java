/*
 * Base for the heart-rate screens. It turns on the options menu and shows a progress view on the
 * UI thread, replacing any earlier one. It also shows the heart-rate info dialog once, tracked by
 * a user preference flag. Subclasses build their views, render insights and load data, sharing the
 * daysBack offset and the two insight location keys.
 */
package com.pridarix.up.heartrates;

import android.os.Bundle;

import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.ProgressView;

public abstract class AbstractHeartRateFragment extends UpFragment {

	protected ProgressView progressDialog;

	protected final static String KEY_SUMMARY_HR_DAY = "summary_hr_day";
	protected final static String KEY_SUMMARY_HR_RESTING = "summary_hr_resting";

	protected int daysBack = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	protected void showProgress() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Dismissing first keeps at most one progress view referenced by progressDialog.
				hideProgress();
				progressDialog = ProgressView.show(getActivity(), "" , "");
			}
		});
	}


	protected void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void showFirstVisitTipIfNeeded() {
		// One time flag to show first visit tip
		UserPreference pref = UserPreference.fetchUserPreference();
		if (!pref.hr_summary_screen_visited) {
			HeartRatesUtils.showInfoDialog(getActivity());
			pref.hr_summary_screen_visited = true;
			pref.save();
		}
	}

	protected abstract void createViews();
	protected abstract void showInsights(Score.InsightItem[] items);
	protected abstract void updateData(boolean reload);
}
