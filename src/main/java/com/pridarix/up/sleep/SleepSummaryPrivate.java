/*
 * Loads the data behind the sleep review screen for one date and pushes it into
 * SleepReviewActivity. loadEvents fetches the day's user events; its handler keeps sleep sessions
 * and two achievement subtypes, picks the session the activity should show, and, when the
 * daily_dashboard feature is on, starts loadDashboard. That method reads the dashboard first from
 * the local store and only then from the server, showing each result as it arrives. destroy
 * cancels whichever of the three tasks is still held.
 */
package com.pridarix.up.sleep;

import android.content.Context;
import android.view.View;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.api.DashBoardrequest;
import com.pridarix.up.api.UserEventsTask;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.DailyDashBoard;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class SleepSummaryPrivate {
	protected static final String TAG = "SleepSummaryPrivate";
	/**
	 * Receiver of every result, and also the context the tasks and handlers are built with.
	 */
	private final SleepReviewActivity activity;
	private UserEventsTask.GetActivitiesForDate activitiesTask;
	/**
	 * Passed unchanged to the events task and to both dashboard tasks.
	 */
	protected String date;
	private DashBoardrequest.GetDashBoardRequest dashboardRequestTask;
	private DashBoardrequest.GetDashBoardDB dashboardDbTask;
	private View v;

	SleepSummaryPrivate(SleepReviewActivity a, String date) {
		JBLog.debug(TAG, "Date %s", date);
		this.date = date;
		activity = a;
	}

	public void loadEvents() {
		activitiesTask = new UserEventsTask.GetActivitiesForDate(activity, date, new EventsResultHandler(activity));
		activitiesTask.setFilter(1);
		activitiesTask.startThreading();
		activitiesTask.enqueue();
}

	public void loadDashboard() {
		// The server request is created inside the cache task's handler, so it starts only after
		// the cached read returns, even when that read yields null. The true and false flags on
		// showDashboard tell the cached result apart from the server one, which arrives second.
		dashboardDbTask = new DashBoardrequest.GetDashBoardDB(activity, true, new TaskHandler<DailyDashBoard>(activity) {
			@Override
			public void handleResult(final DailyDashBoard result, final ArmstrongTask<DailyDashBoard> task) {
				onCachedDashboard(result, task);
			}

			public void onCachedDashboard(final DailyDashBoard result, final ArmstrongTask<DailyDashBoard> task) {
				if (result != null) {
					activity.showDashboard(result, true);
				}
				dashboardRequestTask = new DashBoardrequest.GetDashBoardRequest(activity, true, new TaskHandler<DailyDashBoard>(activity) {
					@Override
					public void handleResult(final DailyDashBoard result, final ArmstrongTask<DailyDashBoard> task) {
						onCachedDashboard(result, task);
					}

					public void onCachedDashboard(final DailyDashBoard result, final ArmstrongTask<DailyDashBoard> task) {
						if (result != null) {
							activity.showDashboard(result, false);
						}
					}
				}, date, DashBoardrequest.dashboardEventType.TYPE_SLEEP);
				dashboardRequestTask.enqueue();
			}
		}, date, DashBoardrequest.dashboardEventType.TYPE_SLEEP);
		dashboardDbTask.enqueue();
	}

	/**
	 * The null checks make a repeated destroy call, or one before any load, do nothing.
	 */
	public void destroy() {
		JBLog.debug(TAG, "destroy");
		if (activitiesTask != null) {
			activitiesTask.cancel();
		}
		activitiesTask = null;

		if (dashboardRequestTask != null) {
			dashboardRequestTask.cancel();
		}
		dashboardRequestTask = null;

		if (dashboardDbTask != null) {
			dashboardDbTask.cancel();
		}
		dashboardDbTask = null;
	}

	private class EventsResultHandler extends TaskHandler<List<UserEvent>> {

		public EventsResultHandler(final Context context) {
			super(context);
		}

		@Override
		public void handleResult(final List<UserEvent> result, final ArmstrongTask<List<UserEvent>> task) {
			handleEvents(result, task);
		}

		public void handleEvents(final List<UserEvent> result, final ArmstrongTask<List<UserEvent>> task) {
			// A null list shows the band sync prompt and skips the dashboard load entirely.
			if (result == null) {
				JBLog.debug(TAG, "No Sleep Summray as EventResultHandler returned null");
				activity.showBandSyncPrompt();
				activitiesTask = null;
				return;
			}
			// The dashboard is requested only after the events have arrived, and only behind this
			// feature flag.
			if (Features.getFeatures().isEnabled("daily_dashboard")) {
				loadDashboard();
			}
			final ArrayList<SleepSession> sleeps = new ArrayList<SleepSession>();
			final ArrayList<UserEvent> events = new ArrayList<UserEvent>();
			// Both bounds begin at the opposite extreme so the first min and max replace them;
			// events spanning 100 to 400 and 50 to 300 give start 50 and end 400.
			long start = Long.MAX_VALUE, end = Long.MIN_VALUE;
			SleepSession firstRealSleep = null;
			JBLog.debug(TAG, "Size of result is : " + result.size());
			for (int i = 0; i < result.size(); i++) {
				final UserEvent event = result.get(i);
				switch (Common.eventTypeToId(event.type)) {
					case 3: // sleep
						final SleepSession sleep = (SleepSession) event;
						// Each non-manual sleep overwrites this, so it ends up holding the last
						// non-manual session in result order.
						if (!sleep.is_manual) firstRealSleep = sleep;
						start = Math.min(start, event.time_created);
						end = Math.max(end, event.time_completed);
						sleeps.add((SleepSession) event);
						break;
					case 13: // achievement
						final Achievement ach = (Achievement) event;
						// Achievement subtypes 102 and 2 widen the span and go to setEvents; other
						// achievements and all other event types are dropped.
						if (ach.sub_type.intValue() == 102 || ach.sub_type.intValue() == 2) {
							start = Math.min(start, event.time_created);
							end = Math.max(end, event.time_completed);
							events.add(event);
						}
						break;
					default:
						break;
				}
			}
			if (sleeps.size() > 0) {
				// If there is no real sleep on the day, fake the duration of the first nap
				if (firstRealSleep == null) {
					firstRealSleep = sleeps.get(0);
					firstRealSleep.details.light = firstRealSleep.details.duration;
				}
				// The chosen session is set on the activity before applySessions receives the full
				// list, manual sessions included.
				activity.session = firstRealSleep;
				activity.showUpTutorial(activity, false);
				activity.applySessions(sleeps);
				activity.setEvents(events);
			} else {
				JBLog.debug(TAG, "No Sleep Summray as EventResultHandler sleeps list size is 0");
				activity.showBandSyncPrompt();
			}
			// Clearing the field lets destroy skip cancelling a task that has already delivered.
			activitiesTask = null;
		}
	}

	public void setView(final View v) {
		this.v = v;
	}
}
