/*
 * Builds the resting heart rate trend screen: the layout is inflated once, then each resume or
 * position change reloads insights and recomputes which views show. The position field counts days
 * back from today and drives every query. getTrendItems gathers stored readings with a positive
 * resting rate from the 30 days ending on the selected day and hands them to the graph container.
 * averageRestingRate derives the 7- and 30-day figures for the week and month rows. loadData must
 * run before setLoading, because it sets rootView and every view field that later steps read.
 */
package com.pridarix.up.heartrates;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.main.InsightItemView;
import com.pridarix.up.ui.HeartHealthTrendGraphContainer;
import com.pridarix.up.utils.WidgetUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class HeartHealthTrendFragment extends AbstractHeartHealthFragment {

	/**
	 * Cached root view; onCreateView hands back this same instance on later calls, so the layout,
	 * spans and tinted icons are built once per fragment.
	 */
	private View rootView = null;

	private static final String tag = HeartHealthTrendFragment.class
			.getSimpleName();
	private HeartHealthTrendGraphContainer graphContainer;
	private LinearLayout weekLayout;
	private LinearLayout monthLayout;

	private int selectedIndex = 0;
	private TextView statusText;
	private ImageView leftArrow;
	private ImageView rightArrow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Later view creations reuse the view built before; loadData runs only while rootView is
		// still null.
		if (rootView != null) {
			return rootView;
		}
		loadData();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getUpActivity()
				.setTitle(getResources().getString(R.string.Ec));
		// A position of -1 is re-read from the activity. The posted runnable runs after the
		// current message, so the status text is set again and redrawn once the view has been laid
		// out.
		if (position == -1) {
			position = ((HeartHealthActivity) getActivity()).getDaysBack();
			updateStatusText();
			getUpHandler().post(new Runnable() {
				@Override
				public void run() {
					updateStatusText();
					statusText.invalidate();
				}
			});
		}
		// Runs on every resume, whichever branch ran above, so insights, graph and averages are
		// rebuilt from stored data each time the screen returns.
		reload();
	}
	 
	@Override
	protected void loadData() {
		rootView = WidgetUtil.inflateWithFont(this.getActivity(),
				R.layout.cZ, null);
		FontUtil.applyFont(rootView, FontUtil.TypefaceType.GothamMedium);
		// The starting day comes from the activity; setPosition can change it later.
		position = ((HeartHealthActivity) getActivity()).getDaysBack();
		statusText = (TextView) rootView
				.findViewById(R.id.SJ);
		updateStatusText();
	
		leftArrow = (ImageView) rootView
				.findViewById(R.id.SL);
		// Both arrows are drawn at 30% opacity and get no touch listener.
		leftArrow.setAlpha(0.3f);
		leftArrow.setOnTouchListener(null);
		
		rightArrow = (ImageView) rootView
				.findViewById(R.id.SK);
		rightArrow.setAlpha(0.3f);
		rightArrow.setOnTouchListener(null);
		
		graphContainer = (HeartHealthTrendGraphContainer) rootView
				.findViewById(R.id.od);
		
		weekLayout = (LinearLayout) rootView
				.findViewById(R.id.xm);
		
		monthLayout = (LinearLayout) rootView
				.findViewById(R.id.Iu);
		
		// explanation text with links shown without underline
		String stringExplanation=getResources().getString(R.string.Ex);
		TextView textView = (TextView)  rootView.findViewById(R.id.oe);
		// Html.fromHtml turns the string's markup into spans; one extra span covering the full
		// length sets the drawing style, and LinkMovementMethod makes the embedded links respond
		// to taps.
		SpannableString spannableString=new SpannableString(Html.fromHtml(stringExplanation));
		spannableString.setSpan(new CustomNoUnderlineSpan(), 0,spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spannableString);
		textView.setMovementMethod(LinkMovementMethod.getInstance()); 

        setupScrollListener(rootView);

		// tint the two icons with the same color
		ImageView monthIcon = (ImageView) rootView.findViewById(R.id.Ir);
		ImageView weekIcon = (ImageView) rootView.findViewById(R.id.xj);
		Drawable monthDrawable = getActivity().getResources().getDrawable(R.drawable.ly);
		// SRC_ATOP keeps the drawable's own shape and alpha and paints it in the given color; both
		// icons get the same filter.
		monthDrawable.setColorFilter(getActivity().getResources().getColor(R.color.cX), PorterDuff.Mode.SRC_ATOP);
		monthIcon.setImageDrawable(monthDrawable);
		Drawable weekDrawable = getActivity().getResources().getDrawable(R.drawable.lz);
		weekDrawable.setColorFilter(getActivity().getResources().getColor(R.color.cX), PorterDuff.Mode.SRC_ATOP);
		weekIcon.setImageDrawable(weekDrawable);
	}

	private void updateStatusText() {
		statusText.setText(getResources().getString(R.string.GI));
	}

	/**
	 * Parses the selected day as yyyyMMdd at midnight and queries readings for that date. It keeps
	 * items dated on or before that day and strictly after the day 30 further back, with a
	 * positive resting rate. With position 0, items from 29 days ago through today pass, and one
	 * dated exactly 30 days ago is dropped.
	 */
	List<HeartRatesItem> getTrendItems() {
		

		String dateStr = UserEventsSync.getDatefordaysback(position);

		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd");

		Date pastDate = null;
		try {
			pastDate = simpleDate.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar hcal = Calendar.getInstance();
		hcal.setTime(pastDate);

		JBLog.debug(tag, "<Heart Rate> homeScreen Date is :" + pastDate);
		List<HeartRatesItem> events=HeartRatesItem.queryHeartRatesForGraphData(TimeUtils.dateToLong(pastDate),  User.getCurrent().xid);
        // setLoading scans this list from its end for a fallback rate, so the sort order decides
        // which reading it picks.
        Collections.sort(events);

		 String days30DateStr = UserEventsSync
		   .getDatefordaysback(position + 30);
		 SimpleDateFormat simpleDate1 = new SimpleDateFormat("yyyyMMdd");
		 Date thirtyDaysBackDate = null;
		 try {
		  thirtyDaysBackDate = simpleDate1.parse(days30DateStr);
		 } catch (ParseException e) {
		  e.printStackTrace();
		 }
		 Calendar thirtyDaysBackCal = Calendar.getInstance();
		 thirtyDaysBackCal.setTime(thirtyDaysBackDate);

		 JBLog.debug(tag, "<Heart Rate> thirty days back Date is :"
				   + thirtyDaysBackDate);

		 List<HeartRatesItem> trendItems = new ArrayList<HeartRatesItem>();
		 for (HeartRatesItem summary : events) {

		  Date pastDay = null;
		  try {
		   pastDay = simpleDate.parse(summary.date);
		  } catch (ParseException e) {
		   e.printStackTrace();
		  }
		  Calendar cal = Calendar.getInstance();
		  cal.setTime(pastDay);

		  // Both sides are parsed the same way at midnight, so compareTo returns 0 for the same
		  // calendar day and the selected day itself is included.
		  if (cal.before(hcal) || (cal.compareTo(hcal) == 0)) {
			  if (cal.after(thirtyDaysBackCal)) {
				  // Zero rates are left out, so an empty result means no usable readings and
				  // drives the not-enough-data views in setLoading.
				  if (summary.resting_heartrate > 0)
				   trendItems.add(summary);
			  }
		  }

		 }
		 return trendItems;
	}

	/**
	 * The loading flag only picks the first visibility block; later blocks set the same views
	 * again from trendItems and restingRate, so the final state follows the data.
	 */
	@Override
	protected void setLoading(boolean loading) {

		JBLog.debug(tag, "<Heart Rate> Trend screen: homeScreen Date is :"
				+ TimeUtils.getDateString(position));

		    List<HeartRatesItem> trendItems = getTrendItems();
		    // The scrubber is switched on and the screen marked visited only when there is data;
		    // nothing here turns the scrubber back off.
		    if (trendItems.size()>0) { 
		    	graphContainer.setScrubberVisible(true);
		    	markScreenVisited();
		    }

			if (loading == false) {
				setHeartRateVisibility(View.VISIBLE);
			} else {
				setHeartRateVisibility(View.INVISIBLE);
				boolean notEnoughData = trendItems.size() == 0;
				rootView.findViewById(R.id.Cm)
						.setVisibility(
								notEnoughData ? View.VISIBLE : View.GONE);
				rootView.findViewById(R.id.Ic).setVisibility(
						!notEnoughData ? View.VISIBLE : View.INVISIBLE);
				rootView.findViewById(R.id.Ie).setVisibility(
						!notEnoughData ? View.VISIBLE : View.INVISIBLE);
			}

			if (trendItems.size() == 0) {
				rootView.findViewById(R.id.Cm).setVisibility(
						View.VISIBLE);
				rootView.findViewById(R.id.Ic).setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.Ie).setVisibility(View.INVISIBLE);
			} else {
				rootView.findViewById(R.id.Cm).setVisibility(View.GONE);
				rootView.findViewById(R.id.Ic).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.Ie).setVisibility(View.VISIBLE);

			}
			if (trendItems.size() > 0) {
				View value = rootView
						.findViewById(R.id.Id);
				graphContainer.setValueView(value);
				graphContainer.setSelectedIndex(trendItems.size());
				graphContainer.setData(trendItems, position, rootView);
				// Looks the two rows up again if either field is null, since the average texts
				// below are read through them.
				if ((weekLayout == null) || (monthLayout == null)) {
					weekLayout = (LinearLayout) rootView
							.findViewById(R.id.xm);
					monthLayout = (LinearLayout) rootView
							.findViewById(R.id.Iu);
				}
			}

			// The cached reading for the selected day comes first; a missing item or a zero rate
			// falls through to the trend list.
			HeartRatesItem heartRatesItem = HeartHealthUtils.getCachedHeartRate(position);

			int restingRate = heartRatesItem == null ? 0 : heartRatesItem.resting_heartrate;

			// fall back to the latest trend item with a resting rate
			if (restingRate == 0) {
				// Walks from the end and takes the first positive rate. getTrendItems already
				// drops zero rates, so any non-empty list yields its last element: rates 58 then
				// 61 give 61.
				for (int i = trendItems.size() - 1; i >= 0; i--) {
					if (trendItems.get(i).resting_heartrate > 0) {
						restingRate = trendItems.get(i).resting_heartrate;
						break;
					}
				}
			}

			// A nonzero rate shows the number and graph and hides Cm; zero does the reverse. Cm's
			// visibility then gates the averages below.
			if ((restingRate != 0)) {
				setHeartRateVisibility(View.VISIBLE);
				rootView.findViewById(R.id.Cm).setVisibility(
						View.INVISIBLE);
				graphContainer.setVisibility(View.VISIBLE);
			} else {
				setHeartRateVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.Cm).setVisibility(
						View.VISIBLE);
				graphContainer.setVisibility(View.INVISIBLE);
			}

			// Cm is visible only when restingRate is zero, so averages are computed only when some
			// rate was found.
			if (rootView.findViewById(R.id.Cm)
					.getVisibility() != View.VISIBLE) {

				final int average = averageRestingRate(30);
				final int avg7 = averageRestingRate(7);

				// A positive 30-day average shows as a number with the Es suffix in cV; otherwise
				// the Eg text is shown with the same suffix.
				if (average > 0) {
					((TextView) monthLayout
							.findViewById(R.id.Is))
							.setText(HeartHealthUtils.formatHtmlString(
									getActivity(), String.valueOf(average),
									getString(R.string.Es)));
					((TextView) monthLayout
							.findViewById(R.id.Is))
							.setTextColor(getResources().getColor(
									R.color.cV));
				} else if (restingRate != 0) {
					((TextView) monthLayout
							.findViewById(R.id.Is))
							.setText(HeartHealthUtils
									.formatHtmlString(
											getActivity(),
											getString(R.string.Eg),
											getString(R.string.Es)));
					((TextView) monthLayout
							.findViewById(R.id.Is))
							.setTextColor(getResources().getColor(
									R.color.cV));
				} else
					{
					((TextView) monthLayout
							.findViewById(R.id.Is))
							.setText(HeartHealthUtils.formatHtmlString(
									getActivity(),
									getString(R.string.Ef), ""));
					((TextView) monthLayout
							.findViewById(R.id.Is))
							.setTextColor(getResources().getColor(
									R.color.dm));
				}

				// Same choice for the 7-day row, using avg7 and the week layout.
				if (avg7 > 0) {
					((TextView) weekLayout
							.findViewById(R.id.xk))
							.setText(HeartHealthUtils.formatHtmlString(
									getActivity(), String.valueOf(avg7),
									getString(R.string.Es)));
					((TextView) weekLayout
							.findViewById(R.id.xk))
							.setTextColor(getResources().getColor(
									R.color.cV));

				} else if (restingRate != 0) {
					((TextView) weekLayout
							.findViewById(R.id.xk))
							.setText(HeartHealthUtils
									.formatHtmlString(
											getActivity(),

											getString(R.string.Eg),
											getString(R.string.Es)));
					((TextView) weekLayout
							.findViewById(R.id.xk))
							.setTextColor(getResources().getColor(
									R.color.cV));
				} else
					{

					((TextView) weekLayout
							.findViewById(R.id.xk))
							.setText(HeartHealthUtils.formatHtmlString(
									getActivity(),
									getString(R.string.Ef), ""));
					((TextView) weekLayout
							.findViewById(R.id.xk))
							.setTextColor(getResources().getColor(
									R.color.dm));
				}
			} else {
				((TextView) monthLayout.findViewById(R.id.Is))
						.setText(HeartHealthUtils.formatHtmlString(
								getActivity(),
								getString(R.string.Ef), ""));
				((TextView) monthLayout.findViewById(R.id.Is))
						.setTextColor(getResources().getColor(R.color.dm));

				((TextView) weekLayout.findViewById(R.id.xk))
						.setText(HeartHealthUtils.formatHtmlString(
								getActivity(),
								getString(R.string.Ef), ""));
				((TextView) weekLayout.findViewById(R.id.xk))
						.setTextColor(getResources().getColor(R.color.dm));

			}

			// With a zero rate the previous text stays, but the view was hidden above.
			if (restingRate != 0) {
				((TextView) rootView
						.findViewById(R.id.Id))
						.setText(String.valueOf(restingRate));
			}

			// Fonts are applied again after the texts change.
			WidgetUtil.applyCustomFont(rootView
					.findViewById(R.id.Id));
			WidgetUtil.applyCustomFont(weekLayout.findViewById(R.id.xk));
			WidgetUtil.applyCustomFont(monthLayout.findViewById(R.id.Is));
	}

	 /**
	  * Clickable span whose only effect is to switch off underlining; onClick does nothing.
	  */
	 private class CustomNoUnderlineSpan extends ClickableSpan{ 
	 
	        @Override 
	        public void onClick(View widget) { 
	            // only used to draw links without underline
	        } 
	        @Override 
	        public void updateDrawState(TextPaint ds) { 
	            ds.setUnderlineText(false); 
	        } 
	    } 
	private void setHeartRateVisibility(int visibility) {
		
		rootView.findViewById(R.id.Id)
				.setVisibility(visibility);
	}


	/**
	 * Returns the integer mean of positive resting rates among the last days entries on or after
	 * the cutoff. Items are visited from the end of the list as the query returns it. startDay
	 * counts every entry in range, zero rates included, so a zero uses up a slot without adding to
	 * the sum. Rates 60, 61 and 63 give 184 / 3 = 61 after truncation, and no positive rates give
	 * 0.
	 */
	private int averageRestingRate(int days) {

		int avgValue = 0;
		
		String dateStr = UserEventsSync.getDatefordaysback(position);
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd");

		Date pastDate = null;
		try {
			pastDate = simpleDate.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar hcal = Calendar.getInstance();
		hcal.setTime(pastDate);
		
		long newdate = TimeUtils.dateToLong(pastDate);
		Calendar cs = Calendar.getInstance();
		// The cutoff keeps the current time of day, while item dates are at midnight. With
		// position 0 and days 7, the cutoff is now minus 8 days, so items from 7 days back through
		// today qualify.
		cs.add(Calendar.DAY_OF_MONTH, -(position + days + 1));
		Date cutoffDate = cs.getTime();
		
		int startDay = 0;
		
		List<HeartRatesItem> heartRateItems = HeartRatesItem
                .queryHeartRatesForGraphData(newdate, User.getCurrent().xid);
		if (0 < heartRateItems.size()) {
            ListIterator<HeartRatesItem> iterator = heartRateItems
                    .listIterator(heartRateItems.size());

            int count = 0;
            while (iterator.hasPrevious()) {

                HeartRatesItem bandSlept = iterator.previous();
                
                String gsonStartDate = bandSlept.date;
				SimpleDateFormat simpleDate1 = new SimpleDateFormat("yyyyMMdd");

				Date itemDate = null;
				try {
					itemDate = simpleDate1.parse(gsonStartDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Calendar itemCal = Calendar.getInstance();
				itemCal.setTime(itemDate);
				
				if (cutoffDate.compareTo(itemCal.getTime())<=0) {
				   
					// only the first "days" entries inside the range count
					if (bandSlept.resting_heartrate > 0
							&& startDay < days) {
						avgValue=avgValue+bandSlept.resting_heartrate;
						count++;
					}
					startDay++;
				}
                    
            }
            if(count!=0) {
            	avgValue=avgValue/count;
            }
           
        }

		return avgValue;
	}

	/**
	 * A null array leaves the insight view as it is. Otherwise the view is hidden, then filled
	 * from each resting-rate insight whose timestamp falls on the selected day. When several
	 * match, the last one stays shown.
	 */
	@Override
	protected void showInsights(Score.InsightItem[] insightItems) {
		String dateStr = TimeUtils.getDateString(position);
		final InsightItemView insightView = (InsightItemView) rootView
				.findViewById(R.id.py);
		
		if(insightItems!=null) {
		insightView.setVisibility(View.GONE);
		for (Score.InsightItem insight : insightItems) {
			if (insight.display_location.equals("summary_hr_resting")
					&& dateStr.equalsIgnoreCase(TimeUtils
						.getDateString(insight.timestamp))) {
				insightView.setInsight(insight, false);
				insightView.setVisibility(View.VISIBLE);
				// The qJ child opens the insight's action when tapped; the listener is set again
				// for each matching insight.
				insightView.findViewById(R.id.qJ).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								JBLog.debug(tag,
										"showOrHideSmartCoach()");
								insightView.openInsightAction();
							}
						});
			}
		}
		
		}
    }

	/**
	 * The base class stores the new day first, so reload queries with it.
	 */
	@Override
	public void setPosition(int position) {
		super.setPosition(position);
		reload();
	}

	/**
	 * Insights are refreshed before setLoading rebuilds the graph and averages; both read the
	 * current position.
	 */
	private void reload() {
		showInsights(HeartHealthUtils.getCachedInsights());
		setLoading(false);
	}
}
