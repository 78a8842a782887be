/*
 * Draws a sleep session as an StpRecordingView child placed over a time span. addSleep replaces
 * all children with one view for the session, sets startTime, endTime and duration from it, and
 * for recorded sessions starts two requests: sleep detail, whose heart-rate ticks go to the
 * hosting SleepReviewActivity, and a snapshot, whose depth ticks are stored on the session and
 * then handed to the child. Measuring and layout turn each tagged child's time range into a width
 * and a left offset scaled by duration. addEvents needs addSleep to have run first, since stpView
 * is created there.
 */
package com.pridarix.up.sleep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.api.SleepRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.SleepTick;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.ui.recordingviews.AbstractRecordingView;
import com.pridarix.up.ui.recordingviews.StpRecordingView;

import java.util.ArrayList;

/**
 * Places each child tagged with a SleepSession horizontally in proportion to its time within the
 * span that addSleep sets from startTime to endTime.
 */
public class SleepSummaryRecordingView extends AbstractRecordingView {
	StpRecordingView stpView;
	public long startTime = Long.MAX_VALUE;
	public long endTime = Long.MIN_VALUE;
	/**
	 * Span length set by addSleep; onMeasure and layoutContent divide by it, so it must be
	 * non-zero before a tagged child is measured or laid out.
	 */
	int duration;
	/**
	 * Keeps the last non-null tz seen, so a session without one leaves the previous value in
	 * place.
	 */
	String timeZone = null;
	
	public SleepSummaryRecordingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClipChildren(false);
	}

	public SleepSummaryRecordingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipChildren(false);
	}
	
	public SleepSummaryRecordingView(Context context) {
		super(context);
		setClipChildren(false);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int count = getChildCount();
		// The content width inside the padding is what each child's share of the span is scaled
		// to.
		int width = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
		
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				View v = getChildAt(i);
				if (v instanceof ImageView) {
					v.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.AT_MOST));
				} else {
					SleepSession sleep = (SleepSession) v.getTag();
					if (sleep != null) {
						// Width is the child's share of the span: a session from 3600 to 7200 in a
						// span of 28800 with width 800 gets 3600 * 800 / 28800 = 100.
						int w = (int) (sleep.time_completed - sleep.time_created) * width / duration;
						v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
					}
				}
			}
		}
	}
	
	void addEvents(ArrayList<UserEvent> userEventList){
		stpView.setUserEvents(userEventList);
	}

	@Override
	protected void setupDrawing() {
		setClipToPadding(false);
	}
	
	@Override
	protected void layoutContent(int l, int t, int r, int b) {
		JBLog.debug("SSRV", "PARAM:layoutRecordingView()");
		int count = getChildCount();
		
		if (count > 0) {
			int width = r - l;
			for (int i = 0; i < count; i++) {
				View v = getChildAt(i);
				SleepSession sleep = (SleepSession) v.getTag();
				if (sleep == null) continue;
				// With startTime 0 and the same numbers, a child starting at 3600 sits at the left
				// padding plus 100; the single child from addSleep starts at startTime, so it sits
				// at the left padding.
				int left = getPaddingLeft() + (int) (sleep.time_created - startTime) * width / duration;
				// The right edge comes from the width chosen in onMeasure.
				int h = v.getMeasuredWidth();
				v.layout(left, t + getPaddingTop(), left + h, b);
			}
		}
	}

	/**
	 * Touch callbacks are left empty, so touches have no effect in this view.
	 */
	@Override
	protected void onTouchReleased() {
	}

	@Override
	protected void onTouchAt(float x, float y) {
	}
	
	public void addSleep(SleepSession session, boolean showMotion) {
		// Clearing first means each call shows only the latest session.
		removeAllViews();
		
		JBLog.debug("SSRV", "PARAM:addSleep()");
		stpView = new StpRecordingView(getContext(), true, showMotion);
		startTime = session.time_created;
		endTime = session.time_completed;
		duration = (int) (session.time_completed - session.time_created);
		if (!session.is_manual) {
			loadSleepDetail(session);
			timeZone = session.details.tz != null?session.details.tz:timeZone;
			SleepRequest.GetSleepSnapshot sleepTask = new SleepRequest.GetSleepSnapshot(getContext(), session.xid, new SleepSnapshotResultListener(getContext()));
			// The tag carries the session to the snapshot handler, which reads it back with
			// getTag.
			sleepTask.setTag(session);
			sleepTask.enqueue();

		} else {
			stpView.setSession(session);
		}
		addView(stpView);
		
		// Tagging the child with the session lets layoutContent place it and lets
		// updateWithSnapshot find it again.
		stpView.setTag(session);
		
		invalidateLayout();
	}

	public void init() {	
		invalidateLayout();
	}
	
	private class SleepSnapshotResultListener extends TaskHandler<long[][]> {

		public SleepSnapshotResultListener(final Context context) {
			super(context);
		}

		@Override
		public void handleResult(final long[][] result, final ArmstrongTask<long[][]> task) {
			handleSnapshot(result, task);
		}

		public void handleSnapshot(final long[][] result, final ArmstrongTask<long[][]> task) {
			BandManager.getInstance().getCurrentBand();
			final SleepSession session = (SleepSession) task.getTag();
			if (result != null) {
                // Each row holds a tick's time at index 0 and its depth at index 1.
                final SleepTick bands[] = new SleepTick[result.length];
                for (int i = 0; i < result.length; i ++) {
                	bands[i] = new SleepTick();
                    bands[i].time = result[i][0];
                    bands[i].depth = (int) result[i][1];
                }
                session.sleep_ticks = bands;
			} else {
				// With no server result, ticks stored for this xid are used instead; if there are
				// none the view is left unchanged.
				final SleepTick[] bands = SleepTick.getSnapshots(session.xid);
				if (bands == null) return;
				session.sleep_ticks = bands;
			}
			updateWithSnapshot(session);
		}
	}

	private void updateWithSnapshot(SleepSession session) {
		if (session != null) {
			JBLog.debug("SSRV", "PARAM:updateViewWithSnapshot()");
			// If addSleep has since replaced the children, the lookup may find nothing and only
			// the layout is refreshed.
			StpRecordingView stp = (StpRecordingView) findViewWithTag(session);
			if (stp != null) stp.setSession(session);
			
			invalidateLayout();
		}
	}
	
	private void loadSleepDetail(SleepSession session) {
		SleepRequest.GetSleepDetail sleepDetailTask = new SleepRequest.GetSleepDetail(getContext(), session.xid, new ArmstrongTask.OnTaskResultListener<SleepSession>() {

			@Override
			public void onResult(SleepSession session, ArmstrongTask<SleepSession> task) {
				if (session != null) {
					JBLog.debug("SleepSummaryRecordingView", "result = " + session.hr_tick_server.size);
					// Heart-rate ticks are forwarded only when this view's context is a
					// SleepReviewActivity.
					if (getContext() != null && getContext() instanceof SleepReviewActivity) {
						((SleepReviewActivity) getContext()).updateRestingHrGraph(session.hr_tick_server);
					}
				}
			}
		});
		sleepDetailTask.setTag(session);
		sleepDetailTask.enqueue();
	}
}
