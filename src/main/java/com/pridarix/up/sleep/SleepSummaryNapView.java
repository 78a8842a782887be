/*
 * Builds a vertical list of nap rows below a header inflated when the view is built.
 * showNapSessions inflates one row per SleepSession, tags it with the prefix plus the session xid,
 * and fills its duration and start/end time labels. Manual sessions hide the recording graph and
 * show a tappable text instead; other sessions feed a NapRecordingView. Either way a tap opens
 * SleepReviewActivity for that session through the activity saved by the last call. Old tagged
 * rows are removed first, so repeated calls replace the list rather than append to it.
 */
package com.pridarix.up.sleep;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.ui.recordingviews.NapRecordingView;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;
import java.util.ArrayList;

public class SleepSummaryNapView extends LinearLayout {
	private static final String TAG = "SleepSummaryNapView";

	/**
	 * Row tags are this prefix followed by the session xid; removeNapViews matches only on the
	 * prefix, so children without such a tag are kept.
	 */
	private String napTagPrefix = "nap_views";
	/**
	 * Host used by the row click listeners; overwritten on every non-empty showNapSessions call.
	 */
	private Activity activity;
	
	public SleepSummaryNapView(Context context) {
		super(context);
		buildLayout();
	}
	
	public SleepSummaryNapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildLayout();
	}
	
	public SleepSummaryNapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildLayout();
	}

	/**
	 * Called by every constructor, so the header layout is the first child before any nap rows are
	 * appended.
	 */
	private void buildLayout() {
		setOrientation(LinearLayout.VERTICAL);
		WidgetUtil.inflateWithFont(getContext(), R.layout.hd, this);
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	   int height = 0;
	   for (int i = 0; i < getChildCount(); i++) {
	      final View child = getChildAt(i);
	      height += child.getMeasuredHeight();
	   }
	   super.onMeasure(widthMeasureSpec, height);
	}
	
	public void showNapSessions(ArrayList<SleepSession> senaps, final Activity hostActivity){
		// A null or empty list returns before removeNapViews, so rows from an earlier call stay on
		// screen.
		if(senaps == null || senaps.size() < 1){
			return ;
		}
		removeNapViews();
		activity = hostActivity;

		// The time format follows the device's 12- or 24-hour setting, while each start and end
		// time is rendered in the session's own tz.
		DateFormat date_time_format = android.text.format.DateFormat.getTimeFormat(getContext());

		for(final SleepSession session: senaps){
			View v = WidgetUtil.inflateWithFont(getContext(), R.layout.ha, null);
			v.setTag((napTagPrefix + session.xid));
			NapRecordingView napView = (NapRecordingView)v.findViewById(R.id.LL);
			
			if(session == null || session.is_manual){
				napView.setVisibility(View.GONE);
				TextView manual = (TextView) v.findViewById(R.id.YX);
				manual.setVisibility(View.VISIBLE);
				manual.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SleepReviewActivity.launchFromActivity(activity, session.xid, 34);
					}
				});
				
				((TextView) v.findViewById(R.id.XM)).setText(getResources().getString(R.string.Ua));
				((TextView) v.findViewById(R.id.Yx)).setText(getResources().getString(R.string.Ua));
				((TextView) v.findViewById(R.id.Zv)).setText(getResources().getString(R.string.Ua));
			}
			else{
				napView.setSleepSession(session);
				napView.setVisibility(View.VISIBLE);
				napView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SleepReviewActivity.launchFromActivity(activity, session.xid, 34);
					}
				});

				// Sessions that are not Stp sleep, or that come from a Spitz band, show sound and
				// light durations only and hide the Zv and Zu views; the rest show clinical deep,
				// REM and light.
				if(!session.isStpSleep() || session.isSpitzBand()){
					((TextView) v.findViewById(R.id.XM)).setText(ActivityUtil.formatDurationHtml(session.details.sound, getContext()));
					((TextView) v.findViewById(R.id.XL)).setText(getResources().getString(R.string.TV));
					((TextView) v.findViewById(R.id.Yx)).setText(ActivityUtil.formatDurationHtml(session.details.light, getContext()));
					v.findViewById(R.id.Zv).setVisibility(View.GONE);
					v.findViewById(R.id.Zu).setVisibility(View.GONE);
				}
				else{
					((TextView) v.findViewById(R.id.XM)).setText(ActivityUtil.formatDurationHtml(session.details.clinical_deep, getContext()));
					((TextView) v.findViewById(R.id.Zv)).setText(ActivityUtil.formatDurationHtml(session.details.rem, getContext()));
					((TextView) v.findViewById(R.id.Yx)).setText(ActivityUtil.formatDurationHtml(session.details.light, getContext()));
				}
			}
			// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each row spans the list
			// and is as tall as its content.
			addView(v, -1, -2);

			((TextView) v.findViewById(R.id.YZ)).setText(ActivityUtil.formatDurationHtml(session.details.total_sleep(), getContext()));
			JBLog.debug(TAG, "NAP_VIEW start_time ="+ session.time_created+ " end_time = "+session.time_completed);
			((TextView) v.findViewById(R.id.ZK)).setText(TimeZoneUtils.formatForTimezone(session.time_created, date_time_format,session.details.tz));
			((TextView) v.findViewById(R.id.XS)).setText(TimeZoneUtils.formatForTimezone(session.time_completed, date_time_format, session.details.tz));
		}
		
	}

	private void removeNapViews(){
		// walk backwards so removing a child does not skip the next one
		for(int i = getChildCount() - 1; i >= 0; i --){
			View view = getChildAt(i);
			// String.valueOf lets non-String tags be compared as well.
			if(view.getTag() != null && String.valueOf(view.getTag()).startsWith(napTagPrefix)){
				removeView(view);
			}
		}
	}
	
	
}
