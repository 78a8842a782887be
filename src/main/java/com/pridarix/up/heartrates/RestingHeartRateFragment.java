/*
 * Shows the resting heart rate for one day, chosen by how many days back it lies from today, as
 * read from a static field on HeartRatesDetailsActivity. The fragment inflates its view once and
 * keeps it, so every later call works on the same rootView. On each resume it starts an
 * asynchronous insights request and refreshes the screen right away; when the request returns, its
 * handler shows the insights and refreshes again. Each refresh loads stored items up to the end of
 * the selected day and feeds the qualifying ones to the chart. It then sets the current value, the
 * 7- and 30-day averages and the last-updated label.
 */
package com.pridarix.up.heartrates;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.main.InsightItemView;
import com.pridarix.up.ui.recordingviews.RestingHeartRateRecordingView;
import com.pridarix.up.utils.WidgetUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class RestingHeartRateFragment extends AbstractHeartRateFragment {

	private static final String TAG = RestingHeartRateFragment.class
			.getSimpleName();
	/**
	 * Cached after the first createViews call. updateData, showInsights and the other helpers all
	 * dereference it, so createViews must run before any of them.
	 */
	private View rootView = null;

	private List<HeartRatesItem> heartRatesItems;
	private RestingHeartRateRecordingView restingRecordingView;
	private LinearLayout recentLayout;
	private LinearLayout monthLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The passed inflater and container are not used. Inflation happens in createViews with a
		// null parent, and the cached view is returned on every later call.
		if (rootView != null) {
			return rootView;
		} else {
			createViews();
			return rootView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		HeartRatesDetailsActivity activity = (HeartRatesDetailsActivity) getActivity();
		// A value of 0 means today, as formatDateDaysBack shows, and 1 means yesterday.
		daysBack = HeartRatesDetailsActivity.daysBack;
		// The handler runs later and calls updateData(false). So each resume refreshes twice: once
		// here with isResumed true, then again after the insights arrive.
		HeartRatesUtils.requestHeartRates(getActivity(), daysBack, new HeartRatesInsightRequestHandler());

		updateData(true);
	}

	@Override
	protected void createViews() {
		rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.fT, null);
		HeartRatesDetailsActivity activity = (HeartRatesDetailsActivity) getActivity();
		// The ox view is visible only when the static restingOnly flag is set.
		if (HeartRatesDetailsActivity.restingOnly) {
			rootView.findViewById(R.id.ox).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.ox).setVisibility(View.GONE);
		}
		restingRecordingView = (RestingHeartRateRecordingView) rootView
				.findViewById(R.id.DZ);
		recentLayout = (LinearLayout) rootView.findViewById(R.id.vL);
		monthLayout = (LinearLayout) rootView.findViewById(R.id.EM);
		TextView firstVisitTipTextView = (TextView) rootView
				.findViewById(R.id.nf);
		// Html.fromHtml turns the resource markup into styled text. Wrapping it in a
		// SpannableString lets one more span be laid over the whole text.
		SpannableString firstVisitTipString = new SpannableString(
				Html.fromHtml(getResources().getString(
						R.string.Dw)));
		// The span covers the full length, so no part of the tip is drawn underlined.
		// LinkMovementMethod is what lets clickable spans in the text receive taps.
		firstVisitTipString
				.setSpan(new CustomNoUnderlineSpan(), 0,
						firstVisitTipString.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		firstVisitTipTextView.setText(firstVisitTipString);
		firstVisitTipTextView.setMovementMethod(LinkMovementMethod
				.getInstance());
	}

	/**
	 * A ClickableSpan whose only effect is to switch off underlining; tapping it does nothing.
	 */
	private class CustomNoUnderlineSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {

		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
		}
	}

	/**
	 * Uses the default locale. For example, with daysBack 3 on March 10, the calendar moves to
	 * March 7 and the result is "MAR 07".
	 */
	public static String formatDateDaysBack(int daysBack) {
		Calendar cal = Calendar.getInstance();
		if (daysBack != 0) {
			cal.add(Calendar.DAY_OF_YEAR, -daysBack);
		}
		final SimpleDateFormat format = new SimpleDateFormat("MMM dd");
		return format.format(cal.getTime()).toUpperCase();
	}

	@Override
	protected void updateData(boolean isResumed) {

		// The day comes back as a yyyyMMdd string and is parsed to midnight local time. That lets
		// it compare exactly with the item dates parsed the same way below.
		String homeScreenDate = UserEventsSync.getDatefordaysback(daysBack);
		Date date = null;
		try {
			date = new SimpleDateFormat("yyyyMMdd").parse(homeScreenDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar selectedDate = Calendar.getInstance();
		selectedDate.setTime(date);

		JBLog.debug(TAG, "<Heart Rate> homeScreen Date is :" + date);

		// Using the end of the selected day makes the query include every item dated on that day.
		long currentDateTime = HeartRatesUtils.getEndOfDaySeconds(date);
		String userId = User.getCurrent().xid;
		List<HeartRatesItem> heartRatesItemsNotSorted = HeartRatesItem
				.queryHeartRatesForGraphData(currentDateTime, userId);
		if (heartRatesItemsNotSorted.size() > 0) {
			showFirstVisitTipIfNeeded();
		}
		heartRatesItems = new ArrayList<HeartRatesItem>();
		// After a resume the resting views start hidden, and zB shows only when there is no data
		// at all. After the insights callback they start visible. The restingHR check further down
		// sets the final state in both cases.
		if (!isResumed) {
			setRestingViewsVisibility(View.VISIBLE);
		} else {
			setRestingViewsVisibility(View.INVISIBLE);
			if (heartRatesItemsNotSorted.size() == 0) {
				rootView.findViewById(R.id.zB).setVisibility(View.VISIBLE);
			} else {
				rootView.findViewById(R.id.zB).setVisibility(View.GONE);
			}
		}
		Calendar heartRateItemCal;
		Date heartRateItemDate;
		// Keep only items on or before the selected day that have a resting heart rate
		for (HeartRatesItem heartRatesItem : heartRatesItemsNotSorted) {

			heartRateItemDate = null;
			try {
				heartRateItemDate = new SimpleDateFormat("yyyyMMdd")
						.parse(heartRatesItem.date);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			heartRateItemCal = Calendar.getInstance();
			heartRateItemCal.setTime(heartRateItemDate);

			// Both calendars hold midnight of their day, so compareTo returning 0 means the same
			// date. The test keeps items on or before the selected day.
			if (heartRateItemCal.before(selectedDate)
					|| heartRateItemCal.compareTo(selectedDate) == 0) {

				if (heartRatesItem.resting_heartrate > 0) {
					heartRatesItems.add(heartRatesItem);
				}
			}
		}

		// zB is the empty-state view, shown when no item passed the filter.
		if (heartRatesItems.size() == 0) {
			rootView.findViewById(R.id.zB).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.zB).setVisibility(View.GONE);
		}

		if (heartRatesItems != null && heartRatesItems.size() > 0) {

			restingRecordingView.setData(heartRatesItems, daysBack, rootView);

			if (recentLayout == null || monthLayout == null) {
				recentLayout = (LinearLayout) rootView.findViewById(R.id.vL);
				monthLayout = (LinearLayout) rootView.findViewById(R.id.EM);
			}
		} else {
			// With no chart data, FK gets the De text but stays invisible.
			rootView.findViewById(R.id.FK).setVisibility(View.INVISIBLE);
			((TextView) rootView.findViewById(R.id.FK))
					.setText(HeartRatesUtils.formatHtmlString(getActivity(),
							getString(R.string.De), ""));
		}

		getUpActivity().setTitle(
				getResources().getString(
						R.string.Db));

		// If the selected day has no stored value, the list is scanned from its last entry
		// backwards and the first positive rate is used. Ek is written only when such an entry is
		// found.
		int restingHR = HeartRatesItem.queryHeartRateForDate(homeScreenDate);

		if (restingHR == 0) {

			for (int i = (heartRatesItemsNotSorted.size() - 1); i >= 0; i--) {
				if (heartRatesItemsNotSorted.get(i).resting_heartrate > 0) {
					restingHR = heartRatesItemsNotSorted.get(i).resting_heartrate;
					TextView textView = (TextView) rootView
							.findViewById(R.id.Ek);
					textView.setText(String.valueOf(restingHR));
					break;
				}
			}

		} else {
			TextView textView = (TextView) rootView.findViewById(R.id.Ek);
			textView.setText(String.valueOf(restingHR));
		}

		// This decides the final visibility of the resting views and zB, overriding the choices
		// made from isResumed above.
		if (0 != restingHR) {
			setRestingViewsVisibility(View.VISIBLE);
			rootView.findViewById(R.id.zB).setVisibility(View.INVISIBLE);
		} else {
			setRestingViewsVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.zB).setVisibility(View.VISIBLE);
		}

		int avgMonth = averageRestingHeartRate(30);
		int avgSevenDay = averageRestingHeartRate(7);

		// There are three outcomes. A positive average shows the number with the Dr suffix in cY.
		// Without an average but with a current value, Df plus Dr is shown in cY. Without either,
		// De is shown in dl color.
		if (avgMonth > 0) {
			((TextView) monthLayout.findViewById(R.id.EK))
					.setText(HeartRatesUtils.formatHtmlString(getActivity(),
							String.valueOf(avgMonth),
							getString(R.string.Dr)));
			((TextView) monthLayout.findViewById(R.id.EK))
					.setTextColor(getResources().getColor(R.color.cY));
		} else {
			if (restingHR != 0) {
				((TextView) monthLayout.findViewById(R.id.EK))
						.setText(HeartRatesUtils.formatHtmlString(getActivity(),
								getString(R.string.Df),
								getString(R.string.Dr)));
				((TextView) monthLayout.findViewById(R.id.EK))
						.setTextColor(getResources().getColor(R.color.cY));
			} else {
				((TextView) monthLayout.findViewById(R.id.EK))
						.setText(HeartRatesUtils.formatHtmlString(getActivity(),
								getString(R.string.De),
								""));
				((TextView) monthLayout.findViewById(R.id.EK))
						.setTextColor(getResources().getColor(R.color.dl));
			}
		}

		if (avgSevenDay > 0) {
			((TextView) recentLayout.findViewById(R.id.vJ))
					.setText(HeartRatesUtils.formatHtmlString(getActivity(),
							String.valueOf(avgSevenDay),
							getString(R.string.Dr)));
			((TextView) recentLayout.findViewById(R.id.vJ))
					.setTextColor(getResources().getColor(R.color.cY));
		} else {
			if (restingHR != 0) {
				((TextView) recentLayout.findViewById(R.id.vJ))
						.setText(HeartRatesUtils.formatHtmlString(getActivity(),
								getString(R.string.Df),
								getString(R.string.Dr)));
				((TextView) recentLayout.findViewById(R.id.vJ))
						.setTextColor(getResources().getColor(R.color.cY));
			} else {
				((TextView) recentLayout.findViewById(R.id.vJ))
						.setText(HeartRatesUtils.formatHtmlString(getActivity(),
								getString(R.string.De),
								""));
				((TextView) recentLayout.findViewById(R.id.vJ))
						.setTextColor(getResources().getColor(R.color.dl));
			}
		}
		// The label is only replaced when the score has a background reading.
		showLastUpdatedTime();
		WidgetUtil.applyDefaultTypeface(rootView.findViewById(R.id.Ek));
		WidgetUtil.applyDefaultTypeface(recentLayout.findViewById(R.id.vJ));
		WidgetUtil.applyDefaultTypeface(monthLayout.findViewById(R.id.EK));
	}

	/**
	 * These five views always share one visibility.
	 */
	private void setRestingViewsVisibility(int visibility) {
		rootView.findViewById(R.id.Ek).setVisibility(visibility);
		rootView.findViewById(R.id.El).setVisibility(visibility);
		rootView.findViewById(R.id.Eo).setVisibility(visibility);
		rootView.findViewById(R.id.En).setVisibility(visibility);
		rootView.findViewById(R.id.kD).setVisibility(visibility);
	}

	// Averages the positive resting heart rates of the given number of days
	// ending at the selected day.
	private int averageRestingHeartRate(int range) {
		// The window is counted back from now, not from the parsed selected day. lastDate keeps
		// the current time of day, so an item dated exactly range days back, at midnight, falls
		// before it. With daysBack 0 and range 7, that keeps items from today minus 6 through
		// today. Only the first range in-window items, counted from the end of the list, can
		// contribute. hrIndex counts all of them, including ones with no rate. Integer division
		// truncates, so 62 and 63 average to 62.
		int totalHeartRate = 0;
		int validCount = 0;
		Date endDate = new Date();
		Date date = null;
		int hrIndex = 0;

		Calendar firstDate = Calendar.getInstance();
		firstDate.setTime(endDate);
		// Calendar.add with a negative amount carries across month and year boundaries.
		firstDate.add(Calendar.DAY_OF_MONTH, -daysBack);
		long firstDateLong = firstDate.getTimeInMillis();

		Calendar lastDate = Calendar.getInstance();
		lastDate.setTime(endDate);
		lastDate.add(Calendar.DAY_OF_MONTH, -daysBack - range);
		Date lastDateDate = lastDate.getTime();

		// Re-queried for the offset day rather than reusing heartRatesItems, so the result does
		// not depend on a prior updateData call.
		List<HeartRatesItem> heartRatesItemsNotSorted = HeartRatesItem
				.queryHeartRatesForGraphData(
						HeartRatesUtils
								.getEndOfDaySeconds(new Date(firstDateLong)),
						User.getCurrent().xid);

		if (heartRatesItemsNotSorted.size() > 0) {
			ListIterator<HeartRatesItem> iter = heartRatesItemsNotSorted
					.listIterator(heartRatesItemsNotSorted.size());
			while (iter.hasPrevious()) {
				HeartRatesItem heartRatesItem = iter.previous();
				date = null;
				String dateToParse = heartRatesItem.date;
				try {
					date = new SimpleDateFormat("yyyyMMdd").parse(dateToParse);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				Calendar heartRateDate = Calendar.getInstance();
				heartRateDate.setTime(date);

				if (lastDateDate.compareTo(heartRateDate.getTime()) <= 0) {

					if (heartRatesItem.resting_heartrate > 0) {
						if (hrIndex < range) {
							totalHeartRate = totalHeartRate
									+ heartRatesItem.resting_heartrate;
							validCount++;
						}
					}
					hrIndex++;
				}
			}
		}

		if (validCount != 0) {
			return totalHeartRate / validCount;
		}

		return 0;
	}

	@Override
	protected void showInsights(Score.InsightItem[] insightItemsArray) {
		// Only insights whose display location is summary_hr_resting are shown. Each match
		// overwrites the same view, so the last one wins, and a null array leaves the view
		// unchanged.
		final InsightItemView insightView = (InsightItemView) rootView
				.findViewById(R.id.oy);

		if (null != insightItemsArray) {

			for (Score.InsightItem insight : insightItemsArray) {
				if (insight.display_location.equals("summary_hr_resting")) {
					insightView.setVisibility(View.VISIBLE);
					insightView.setInsight(insight, false);
					// Tapping pA runs the insight's action through the insight view.
					insightView.findViewById(R.id.pA).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									JBLog.debug(TAG, "showOrHideSmartCoach()");
									insightView.openInsightAction();
								}
							});
				}
			}

		}
	}

	private void showLastUpdatedTime() {
		String homeScreenDate = UserEventsSync.getDatefordaysback(daysBack);
		Score score = Score.getScore(homeScreenDate);
		if (null != score && null != score.heartrate) {
			if (score.heartrate.bg_hr > 0
					&& score.heartrate.last_updated_bg_hr_timestamp > 0) {
				// The stored timestamp is in seconds, so it is multiplied by 1000L to get
				// milliseconds without int overflow.
				String daysLabel = HeartRatesUtils
						.getDayLabelForTime(getActivity(),
								score.heartrate.last_updated_bg_hr_timestamp * 1000L);
				((TextView) rootView.findViewById(R.id.En)).setText(daysLabel);
			}
		}
	}

	/**
	 * Receives the insights result from the request started in onResume.
	 */
	private class HeartRatesInsightRequestHandler extends
			TaskHandler<Score.InsightItem[]> {

		public HeartRatesInsightRequestHandler() {
			// The activity is taken when the handler is built in onResume, while the fragment is
			// attached.
			super(RestingHeartRateFragment.this.getActivity());
		}

		@Override
		public void handleResult(Score.InsightItem[] data, ArmstrongTask<Score.InsightItem[]> task) {
			handleInsights(data, task);
		}

		public void handleInsights(Score.InsightItem[] data,
				ArmstrongTask<Score.InsightItem[]> task) {
			showInsights(data);
			// This second refresh runs with isResumed false, so the resting views start out
			// visible.
			updateData(false);
		}
	}
}
