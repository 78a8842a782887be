/*
 * Shows resting heart rates up to a chosen day: a graph view, the first and last dates it covers,
 * the latest resting rate, and an insight text with an optional source link. onResume reads the
 * day offset from the hosting activity, starts a server request for insights and redraws at once.
 * When the request answers, the handler stores the insight and redraws again. Both redraws go
 * through refreshContent, which queries stored items, filters them and updates every label, so it
 * needs the views found in createContentView. The insight head and text are shared fields that
 * updateInsightText reads on each redraw.
 */
package com.pridarix.up.heartrates;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.recordingviews.HeartRatesRecordingView;
import com.pridarix.up.utils.ActionbarUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

public class HeartRatesFragment extends UpFragment {

	protected static final String logTag = HeartRatesFragment.class.getSimpleName();

	private List<HeartRatesItem> items;
	/**
	 * Built once and kept, so onCreateView returns the same view tree, with its state, each time
	 * the fragment's view is recreated.
	 */
	private View rootView = null;

	private TextView dateLabel;
	private RelativeLayout infoLayout;
	private RelativeLayout sourceLinkLayout;
	private TextView dateSubLabel;
	private TextView restingRateView;
	private int restingRate;
	private TextView sourceLinkView;

	private String insightText = null;
	private String insightHead = null;

	private HeartRatesRecordingView recordingView;

	public static final int REQUEST_CODE = 77;
	/**
	 * Copied from the activity's static field in onResume; every query and label in refreshContent
	 * is based on it.
	 */
	private int daysBack;
	public UserPreference userPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		JBLog.debug(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		JBLog.debug(logTag, "onCreateView");

		if (rootView != null) {
			return rootView;
		}
		else {
			createContentView();
			return rootView;
		}
	}

	@Override
	public void onDestroy() {
		JBLog.debug(logTag, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		JBLog.debug(logTag, "onResume()");
		super.onResume();
		HeartRatesDetailsActivity activity = (HeartRatesDetailsActivity)getActivity();
		daysBack = HeartRatesDetailsActivity.daysBack;

		HeartRatesUtils.requestHeartRates(getActivity(), daysBack, new HeartRatesInsightRequestHandler());

		//populate heartrate data
		refreshContent(true);
	}

	private void refreshContent(boolean onResume) {
		// The date string for the offset is parsed as yyyyMMdd to midnight, and the query takes
		// everything up to the end of that day, in seconds, for the current user.
		String today = UserEventsSync.getDatefordaysback(daysBack);

		Date todayDate = null;
		try {
			todayDate = (new SimpleDateFormat("yyyyMMdd")).parse(today);
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar today_cal = Calendar.getInstance();
		today_cal.setTime(todayDate);
		JBLog.debug(logTag, "<Heart Rate> homeScreen Date is :" + todayDate);

		List<HeartRatesItem> heartRateItems = HeartRatesItem.queryHeartRatesForGraphData(HeartRatesUtils.getEndOfDaySeconds(todayDate),
				User.getCurrent().xid);
		userPreference = UserPreference.fetchUserPreference();

		// Whenever any item passes the filter below, this value is replaced by the graph's last
		// resting rate.
		restingRate = findLatestRestingRate(heartRateItems);

		// The info dialog appears only on the first visit; the flag is saved right away so later
		// refreshes skip it.
		if( !userPreference.hr_summary_screen_visited ){
			HeartRatesUtils.showInfoDialog(getActivity());

			userPreference.hr_summary_screen_visited = true;
			userPreference.save();
		}

		items = new ArrayList<HeartRatesItem>();

		if (!onResume) {
			if (heartRateItems.size() == 0) {
				rootView.findViewById(R.id.yn).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.Cu).setVisibility(View.GONE);
				rootView.findViewById(R.id.Ct).setVisibility(View.GONE);
			}else{
				rootView.findViewById(R.id.yn).setVisibility(View.GONE);
				rootView.findViewById(R.id.Cu).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.Ct).setVisibility(View.VISIBLE);
			}
		}

		// Keeps items dated on or before the chosen day whose resting rate is nonzero. Both sides
		// are parsed from yyyyMMdd to midnight, so an item on the chosen day itself compares equal
		// and is kept.
		for (HeartRatesItem heartRatesItem : heartRateItems) {
			Date date_temp = null;
			try {
				date_temp = (new SimpleDateFormat("yyyyMMdd")).parse(heartRatesItem.date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar item_cal = Calendar.getInstance();
			item_cal.setTime(date_temp);

			if (item_cal.before(today_cal) || item_cal.compareTo(today_cal) == 0) {
				if( heartRatesItem.resting_heartrate != 0 )
					items.add(heartRatesItem);
			}
		}

		// Visibility follows the filtered list, not the raw query: with no usable items the
		// empty-state view shows and the rate views hide.
		if (items.size() == 0) {
			rootView.findViewById(R.id.yn).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.Cu).setVisibility(View.GONE);
			rootView.findViewById(R.id.Ct).setVisibility(View.GONE);
		}else{
			rootView.findViewById(R.id.yn).setVisibility(View.GONE);
			rootView.findViewById(R.id.Cu).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.Ct).setVisibility(View.VISIBLE);
		}

		// The date labels are read back from the graph after setItems, so they reflect what it
		// kept for this day range.
		if (items != null && items.size() > 0) {
			recordingView.setItems(items, daysBack);

			String firstDate = HeartRatesUtils.formatDateWithYear(recordingView.getFirstDate(), TimeZone.getDefault().toString());
			dateLabel.setText(firstDate);
			String lastDate = HeartRatesUtils.formatDateWithYear(recordingView.getLastDate(), TimeZone.getDefault().toString());
			dateSubLabel.setText(lastDate);
			restingRate = recordingView.getLastRestingRate();

			if (restingRate > 0) {
				restingRateView.setText(String.valueOf(restingRate));
				rootView.findViewById(R.id.Cu).setVisibility(View.VISIBLE);
			} else {
				restingRateView.setText("");
				rootView.findViewById(R.id.Cu).setVisibility(View.GONE);
			}

		} else {
			// With nothing to graph, both labels show the current date rather than the chosen day.
			Calendar calendar = Calendar.getInstance();
			String todaydate = (new SimpleDateFormat("MMM d, yyyy")).format(calendar.getTime());
			dateLabel.setText(todaydate);
			dateSubLabel.setText(todaydate);
		}
		if (daysBack == 0) {
			String upTodayStr = getResources().getString(R.string.EP);
			ActionbarUtils.setActionBarTitle(getActivity(), upTodayStr);
		} else {
			String title = HeartRatesUtils.formatDaysAgo(daysBack, "MMM d");
			title = title.toUpperCase();
			ActionbarUtils.setActionBarTitle(getActivity(), title);
		}

		updateInsightText();
	}

	private void updateInsightText() {
		// Falls back to the default strings unless both parts of a server insight were stored.
		if (insightHead == null || insightText == null) {
			((TextView) (rootView.findViewById(R.id.nH))).setText(R.string.DI);
			((TextView) (rootView.findViewById(R.id.nG))).setText(R.string.DH);
		} else {
			((TextView) (rootView.findViewById(R.id.nH))).setText(insightHead);
			((TextView) (rootView.findViewById(R.id.nG))).setText(insightText);
		}
	}

	private void createContentView() {
		// Every view field used later is looked up once here; refreshContent and the handler both
		// assume these fields are set.
		rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.cC, null);

		dateLabel = (TextView)rootView.findViewById(R.id.nQ);
		dateSubLabel = (TextView)rootView.findViewById(R.id.nJ);
		restingRateView = (TextView)rootView.findViewById(R.id.Ct);
		sourceLinkLayout = (RelativeLayout)rootView.findViewById(R.id.nN);
		sourceLinkView = (TextView)rootView.findViewById(R.id.nI);
		recordingView = (HeartRatesRecordingView)rootView.findViewById(R.id.mD);

		infoLayout = (RelativeLayout) rootView.findViewById(R.id.dx);
		infoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HeartRatesUtils.showInfoDialog(getActivity());
			}
		});

		TextView tv = (TextView) rootView.findViewById(R.id.mB);
		// The HTML string is parsed, then covered end to end with a span whose draw state turns
		// underlining off; the link movement method makes spans in the text respond to taps.
		SpannableString htmlText = new SpannableString(Html.fromHtml(getResources().getString(R.string.DL)));
		htmlText.setSpan(new CustomNoUnderlineSpan(), 0, htmlText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(htmlText);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Walks the list from its end toward its start and returns the first positive resting rate, so
	 * rates 0, 62, 58, 0 give 58. Returns 0 for a null list, an empty list or one without a
	 * positive rate.
	 */
	public int findLatestRestingRate(List<HeartRatesItem> heartRateItems) {
		if (heartRateItems != null) {
			ListIterator<HeartRatesItem> iterator = heartRateItems.listIterator(heartRateItems.size());

			while (iterator.hasPrevious()) {
				final HeartRatesItem item = iterator.previous();
				if (item.resting_heartrate > 0) {
					return item.resting_heartrate;
				}
			}
		}

		return 0;
	}

	private class HeartRatesInsightRequestHandler extends TaskHandler {

		public HeartRatesInsightRequestHandler() {
			super(getActivity());
		}

		@Override
		public void handleResult(Object result, ArmstrongTask task) {
			// Only the first insight in the array is used; a null or empty array counts as no
			// insight.
			final Score.InsightItem[] insights = (Score.InsightItem[])result;
			onInsightLoaded(insights != null && insights.length > 0 ? insights[0] : null, task);
		}

		public void onInsightLoaded(final Score.InsightItem insight, ArmstrongTask<Score.InsightItem> task) {
			// Clearing the stored head and text makes later redraws show the defaults too. The
			// source link layout's visibility is left as it was.
			if (insight == null) {
				JBLog.debug(logTag, "<Heart Rate> server didn't send insights, so displaying default...");
				insightText = null;
				insightHead = null;
				((TextView) (rootView.findViewById(R.id.nH))).setText(R.string.DI);
				((TextView) (rootView.findViewById(R.id.nG))).setText(R.string.DH);

				// Without an insight from the server, link to a default article.
				sourceLinkView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://www.nytimes.com/health/guides/specialtopic/physical-activity/exercise's-effects-on-the-heart.html"));
						getActivity().startActivity(intent);
					}
				});

			} else {
				JBLog.debug(logTag, "<Heart Rate> insights from server title:" + insight.head);
				JBLog.debug(logTag, "<Heart Rate> insights from server text:" + insight.text);

				// If either part is missing, the previously stored insight stays in place.
				if (insight.text != null && insight.head != null) {
					insightText = insight.text;
					insightHead = insight.head;
				}

				// The link shows source_url_text, and tapping it opens source_url in a viewing
				// activity.
				if (insight.source_url != null) {
					sourceLinkLayout.setVisibility(View.VISIBLE);
					sourceLinkView.setText(insight.source_url_text);

					sourceLinkView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(insight.source_url));
							getActivity().startActivity(intent);
						}
					});

				} else {
					sourceLinkLayout.setVisibility(View.GONE);
				}
			}

			// Redraws with onResume false, which also updates the empty-state views from the raw
			// query before the filtered check runs.
			refreshContent(false);
		}
	}

	/**
	 * Draws its text without an underline and does nothing on click.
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

}
