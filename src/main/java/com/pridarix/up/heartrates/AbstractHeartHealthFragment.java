/*
 * Serves as the base for heart-rate screens: subclasses supply data loading, loading state and
 * insight display. This class shows one progress dialog at a time and shows the help dialog on the
 * first visit. It also reports insight-card visibility once scrolling settles. position holds a
 * days-back value pushed in by the hosting activity, and it stays -1 until setPosition is called.
 */
package com.pridarix.up.heartrates;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.main.InsightItemView;
import com.pridarix.up.ui.ProgressView;

public abstract class AbstractHeartHealthFragment extends UpFragment {

	protected ProgressView progressView;
	protected static final String daySummaryKey = "summary_hr_day";
	protected static final String restingSummaryKey = "summary_hr_resting";

	protected int position = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	protected abstract void loadData();

	protected abstract void setLoading(boolean loading);

	protected abstract void showInsights(Score.InsightItem[] items);

	protected void showProgress() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any dialog still shown is dismissed first, so only one is ever referenced.
				hideProgress();
				progressView = ProgressView.show(getActivity(), "", "");
			}

		});
	}

	protected void hideProgress() {
		if (progressView != null) {
			progressView.dismiss();
			progressView = null;
		}
	}

	protected void markScreenVisited() {
		UserPreference prefs = UserPreference.fetchUserPreference();
		// The flag is saved, so the help dialog appears only on the first visit.
		if (!prefs.hr_summary_screen_visited) {
			HeartHealthUtils.showHeartRateHelpDialog(getActivity());
			prefs.hr_summary_screen_visited = true;
			prefs.save();
		}
	}

	int lastScrollY;
	Runnable scrollSettleTask;

	/**
	 * Returns true only when both baseView and its scroll view are found.
	 */
	boolean setupScrollListener(final View baseView) {
		if (baseView != null) {
			final ScrollView scrollView = (ScrollView) baseView.findViewById(R.id.ow);
			if (scrollView != null) {
				scrollView.getViewTreeObserver().addOnScrollChangedListener(
					new ViewTreeObserver.OnScrollChangedListener() {
						@Override
						public void onScrollChanged() {
							// Each scroll event restarts the 500 ms timer, so the task runs only
							// after scrolling pauses.
							getUpHandler().removeCallbacks(scrollSettleTask);
							getUpHandler().postDelayed(scrollSettleTask, 500);
						}
					});

				// runs once the scroll position has stopped changing
				scrollSettleTask = new Runnable() {
					@Override
					public void run() {
						// Scrolling counts as settled when scrollY is unchanged since the last
						// sample; otherwise the task samples again after 500 ms. E.g. with
						// lastScrollY 0 and a scroll to 300, the first run stores 300 and reposts,
						// and the next run sees 300 and reports visibility.
						if (lastScrollY == scrollView.getScrollY()) {
							final InsightItemView insightItemView = (InsightItemView) baseView.findViewById(R.id.py);

							if (insightItemView != null) {
								if (insightItemView.getVisibility() == View.VISIBLE) {
									insightItemView.trackVisibility(baseView, false);
								}
							}
						} else {
							lastScrollY = scrollView.getScrollY();
							getUpHandler().postDelayed(scrollSettleTask, 500);
						}
					}
				};
				return true;
			}
		}

		return false;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
