/*
 * Shows a timeline that starts at the current moment and walks back one day per server request.
 * onCreateView resets the list to a single current-time bar and calls fetchDays(7). Each
 * EventsResultHandler result stores the day's events in dayEvents. processDayEvents and its
 * gap-filling helpers turn those events into sleep bars and background move bars, and
 * attachEventsToItems hangs meals, moods, pledges and other events on the bars they fall in. The
 * handler then chains the next fetchDays until the count runs out or the user's first day is
 * reached. A deletion reported by a review screen rebuilds the whole list from dayEvents.
 */
package com.pridarix.up.lifeline;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.api.UserEventsTask;
import com.pridarix.up.apppostevent.GenericEventReviewActivity;
import com.pridarix.up.cardiacevent.CardiacReviewActivity;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.eat.FoodReviewActivity;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.move.MoveReviewActivity;
import com.pridarix.up.move.WorkoutReviewActivity;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.utils.Common;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.WidgetUtil;
import com.pridarix.up.weight.WeightEventReviewActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Fragment responsible for showing the user's timeline of events (moves and
 * sleep).
 */
public class LifelineFragment extends UpFragment {
	private static final String logTag = "LifelineFragment";
	/**
	 * Request code passed when launching review screens; onActivityResult ignores results that
	 * carry any other code.
	 */
	private static final int REQUEST_CODE = 34;

	/**
	 * Main view of this fragment
	 */
	private View rootView = null;

	/**
	 * List view showing the list items
	 */
	private LifelineListView listView;

	/**
	 * Adapter of the list view
	 */
	private LifelineAdapter adapter;

	/**
	 * Text view in the header showing the current date
	 */
	private TextView dateText;

	/**
	 * Text view in the header showing the current time
	 */
	private TextView timeText;

	/**
	 * The number of days that we have fetched so far
	 */
	private int daysBack = 0;

	/**
	 * Number of days we need to fetch on each loading
	 */
	private int daysPerFetch = 3;

	/**
	 * Task for fetching the events
	 */
	private UserEventsTask.GetActivitiesForDate activitiesTask;

	/**
	 * All of the events that we have so far fetched
	 */
	private ArrayList<List<UserEvent>> dayEvents = new ArrayList<List<UserEvent>>();

	/**
	 * The flag to tell us that we have hit the end point of the loading
	 */
	private boolean reachedEnd = false;

	/**
	 * Completed pledges gathered for every day fetched so far; a pledge goes on any bar whose span
	 * fully contains it. Only onCreateView clears this list, so rebuilds after a deletion reuse
	 * it.
	 */
	private ArrayList<Pledge> pledges = new ArrayList<Pledge>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Show only the home icon, and give the action bar a fully transparent background (ARGB
		// value 0).
		getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
		getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(0));
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().setProgressBarIndeterminateVisibility(false);
		// Only the most recent day request is held, because fetchDays overwrites activitiesTask on
		// each call; this clears that task's listener.
		if(activitiesTask != null) {
			activitiesTask.setListener(null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reset paging so that the first request is for today, offset 0.
		daysBack = 0;
		rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.cb, null);
		dateText = (TextView) rootView.findViewById(R.id.sV);
		timeText = (TextView) rootView.findViewById(R.id.sW);
		listView = (LifelineListView) rootView.findViewById(R.id.sP);
		LifelineOverlayView overlayView = (LifelineOverlayView) rootView.findViewById(R.id.sQ);
		overlayView.setOnPopupItemClickListener(popupItemClickListener);
		listView.setOverlayView(overlayView);
		adapter = new LifelineAdapter(getActivity());
		listView.setListAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// The header takes seconds, not milliseconds, plus a zone ID.
		updateHeader((Calendar.getInstance().getTimeInMillis() / 1000), TimeZone.getDefault().getID());
		animateTimeText();

		listView.setOnRefreshListener(refreshListener);
		// The loading state lasts until fetchDays runs out of days or the end of history is
		// reached; both of those paths call setStateIdle.
		listView.setStateLoading();
		// Drop data from an earlier view. addCurrentTimeSlot also empties the adapter and puts the
		// current-time bar first, so day bars are appended below it.
		dayEvents.clear();
		pledges.clear();
		addCurrentTimeSlot();

		// Seven chained requests. fetchDays(7) requests offset 0 with tag 6, its result calls
		// fetchDays(6) for offset 1, and so on; the result for offset 6 calls fetchDays(0), which
		// only stops the spinner.
		fetchDays(7);

		return rootView;
	}

	private LifelineOverlayView.OnPopupItemClickListener popupItemClickListener = new LifelineOverlayView.OnPopupItemClickListener() {
		@Override
		public void onPopupItemClick(LifelineOverlayView overlayView, UserEvent event) {
			// Opens the review screen for the tapped popup event with REQUEST_CODE; event types
			// without a case here do nothing.
			switch (Common.eventTypeToId(event.type)) {
			case 1: // workout
				// Starting the workout review activity
				WorkoutReviewActivity.startForResult(LifelineFragment.this.getActivity(),
						event.xid, REQUEST_CODE);
				break;
			case 2: // meal
				FoodReviewActivity.startFromActivity(LifelineFragment.this.getActivity(),
						event.xid, REQUEST_CODE);
				break;
			case 12: // generic event
				GenericEventReviewActivity.launchFromActivity(LifelineFragment.this.getActivity(),
						event.xid, null, REQUEST_CODE);
				break;
			case 10: // weight event
				WeightEventReviewActivity.launchFromActivity(LifelineFragment.this.getActivity(),
						event.xid, REQUEST_CODE);
				break;
			case 11: // cardiac event
				CardiacReviewActivity.startForResultFromActivity(LifelineFragment.this.getActivity(),
						event.xid, REQUEST_CODE);
				break;
			}
		}
	};

	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null the view references after recycling. The result handler checks isVisible before
        // touching them, which is false once the view is destroyed.
        WidgetUtil.recycleView(rootView);
        rootView = null;
        listView = null;
        adapter = null;
        timeText = null;
        dateText = null;
    }

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
				long l) {
			// Position i indexes the adapter directly; bar types other than move and sleep, such
			// as current time or loader, do nothing on tap.
			LifelineListItem listItem = adapter.getListItem(i);

			if(listItem != null) {
				// 2 is a move item, 1 is a sleep item
				if(listItem.getType() == 2) {
					Workout workout = (Workout) listItem.getData();
					if (workout != null && workout.xid != null) {
						// Filler bars carry the day move's xid, copied in createBackgroundWorkout,
						// so tapping one opens that day's move. Fillers built without a day move
						// have a null xid and are ignored.
						MoveReviewActivity.launchForEvent(getActivity(), workout.xid);
					}
				} else if(listItem.getType() == 1) {
					SleepSession sleepSession = (SleepSession) listItem.getData();
					if (sleepSession != null && sleepSession.xid != null) {
						// Sleep review is launched from the fragment with REQUEST_CODE; a deletion
						// there comes back through onActivityResult below.
						SleepReviewActivity.launchFromFragment(LifelineFragment.this,
								sleepSession.xid, REQUEST_CODE);
					}
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			// Result code 4 means the reviewed event was deleted.
			if (resultCode == 4) {
				// The deletion occured let us remove that item from the adapter
				String ximDeleted = AbstractDetailActivity.getEventXid(data);
				JBLog.debug(logTag, "Event deleted  is %s ", ximDeleted);
				// Sleep bars are found in the adapter; any other xid is searched for in the stored
				// day lists.
				LifelineListItem sleepItem = adapter.findSleepItem(ximDeleted);

				if (sleepItem != null) {
					// Remove the sleep item
					removeSleepItem(sleepItem);
					// This early return skips super.onActivityResult for a deleted sleep.
					return;
				} else {
					// Removing workout or meal style bars
					removeEventWithXid(ximDeleted);
					listView.dismissPopup();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Removes at most one matching event per day list. The break right after remove leaves the
	 * inner for-each before its iterator advances again, which would otherwise throw
	 * ConcurrentModificationException.
	 */
	private void removeEventWithXid(String xid) {
		boolean found = false;
		for (List<UserEvent> userEventList : dayEvents) {
			for(UserEvent userEvent : userEventList) {
				if(userEvent.xid.equals(xid)) {
					userEventList.remove(userEvent);
					found = true;
					break;
				}
			}
		}

		// Rebuild everything from dayEvents. addCurrentTimeSlot clears the adapter, then each
		// stored day is replayed in fetch order with the 1-based offset that processDayEvents
		// expects (index 0 gives days 1, which is today).
		if(found) {
			addCurrentTimeSlot();
			int i = 0;
			for (List<UserEvent> dayEvent : dayEvents) {
				processDayEvents(dayEvent, i +1);
				i++;
			}
			adapter.notifyDataSetChanged();
		}
	}

	private void removeSleepItem(LifelineListItem sleepItem) {
		SleepSession deletedSleep = (SleepSession) sleepItem.getData();
		for (List<UserEvent> userEventList : dayEvents) {
			for(UserEvent userEvent : userEventList) {
				if (userEvent.xid.equals(deletedSleep.xid)) {
					userEventList.remove(userEvent);
					JBLog.debug(logTag, "Remove sleep from lifeline %s", deletedSleep.xid);
					break;
				}
			}
		}
		// Unlike removeEventWithXid, this rebuilds the list even when no stored event matched.
		addCurrentTimeSlot();
		int i = 0;
		for (List<UserEvent> dayEvent : dayEvents) {
			processDayEvents(dayEvent, i +1);
			i++;
		}
		adapter.notifyDataSetChanged();
	}

	private void updateHeader(long unixTime, String tz) {
		String dateStr = LifelineUtils.getInstance().formatDayOrDate(unixTime, tz, false, true);
		dateText.setText(dateStr);

		// The time uses the device's 12- or 24-hour setting through DateFormat.getTimeFormat and
		// is rendered in zone tz.
		String timeStr = TimeZoneUtils.formatForTimezone(unixTime,
				DateFormat.getTimeFormat(getActivity()), tz);
		timeText.setText(timeStr);
	}

	private void animateTimeText() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final TextView timeView = (TextView) rootView.findViewById(R.id.sW);

		// Slides the time text up from half the screen height below its place to its layout
		// position, over 700 ms.
		TranslateAnimation anim = new TranslateAnimation(0, 0, metrics.heightPixels / 2, 0);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(700);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				timeView.setAnimation(null);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		timeView.startAnimation(anim);
	}

	private void addCurrentTimeSlot() {
		LifelineUtils util = LifelineUtils.getInstance();
		// Empty the items
		adapter.clearItems();
		// The bar starts now and lasts as many seconds as the slot height covers. Example: a 120
		// px slot at 2 px per minute gives 60 minutes, so end = now + 3600.
		long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
		// add the current activity
		Workout activityBar = createBackgroundWorkout(currentTime,
				(long) (currentTime
						+ ((util.getCurrentSlotHeight() / util.getPixelsPerMinute()) * 60.0f)),
				TimeZone.getDefault().getID(), null);
		activityBar.details.tz = TimeZone.getDefault().getID();
		// 4 is the current time item
		adapter.addItem(new LifelineListItem (4,
						activityBar));
	}

	/**
	 * Fetches the given number of days, starting at {@link #daysBack}.
	 *
	 * @param days number of days still to fetch
	 */
	private void fetchDays(int days) {
		// Issues one request for the day daysBack days before today and stores the remaining count
		// in the task tag. The result handler calls back here with that tag, so requests run one
		// at a time. daysBack grows on enqueue, so while a result is handled, daysBack - 1 is the
		// offset of the returned day.
		getActivity().setProgressBarIndeterminateVisibility(true);
		final String date = UserEventsSync.getDatefordaysback(daysBack);
		JBLog.debug(logTag, "Fetch for : %s ", date);
        // With zero or fewer days left the chain ends: the spinner goes off and the list goes
        // idle.
        if (days <= 0) {
            getActivity().setProgressBarIndeterminateVisibility(false);
            listView.setStateIdle();
        } else {
			activitiesTask = new UserEventsTask.GetActivitiesForDate(
					getActivity(), date, new EventsResultHandler());

			activitiesTask.setTag(days-1);
			activitiesTask.enqueue();
			daysBack++;
        }
	}

	/**
	 * Attaches each of the events to the list items that cover it
	 *
	 * @param count index of the first list item to look at
	 * @param dayEvent events of the day
	 */
	private void attachEventsToItems(int count, List<UserEvent> dayEvent) {
		ArrayList<LifelineListItem> listItems = new ArrayList<LifelineListItem>();
		int listSize = adapter.getCount();
		// Only bars added for this day, from index count on, are searched, and only move and sleep
		// bars among them.
		for (int i = count; i < listSize; i++) {
			LifelineListItem item = adapter.getListItem(i);
			// move or sleep items
			if (item.getType() == 2 || item.getType() == 1) {
				listItems.add(item);
			}
		}
		for (UserEvent userEvent : dayEvent) {
			int type;
			long userTime = userEvent.time_created;
			for (LifelineListItem item : listItems) {
				UserEvent listItemEvent = (UserEvent) item.getData();

				// Both bounds are inclusive and the loop does not stop at the first match. An
				// event exactly on a boundary shared by two bars is therefore attached to both.
				if(userTime >= listItemEvent.time_created && userTime <= listItemEvent.time_completed) {
					type = Common.eventTypeToId(userEvent.type);
					switch (type) {
						case 12: // generic event
						case 2: // meal
						case 10: // weight event
						case 11: // cardiac event
							item.addEvent(userEvent);
							break;
						case 8: // mood
							item.addMood((Mood) userEvent);
							JBLog.debug(logTag, "Added mood to the item ");
							break;

						case 1: // workout
							Workout workout = (Workout) userEvent;
							// Background workouts are not shown as events on a bar.
							if(!workout.background) {
								item.addEvent(userEvent);
							}
							break;
						case 13: // achievement
							item.addAchievement((Achievement) userEvent);
							JBLog.debug(logTag, "Added achievement to the item ");
					}
				}

			}
		}
		for (LifelineListItem item : listItems) {
			UserEvent listItemEvent = (UserEvent) item.getData();
			if(pledges != null) {
				for (int i = 0; i < pledges.size(); i++) {
					Pledge pledge = pledges.get(i);
					// A pledge is added only if its whole span lies inside the bar's span; pledges
					// from every fetched day are checked.
					if (pledge.time_created >= listItemEvent.time_created
							&& pledge.time_completed <= listItemEvent.time_completed) {
						item.addPledge(pledge);
					}
				}
			}
		}
	}

	/**
	 * days is 1-based, so days - 1 is the offset from today used for the midnight calculations. A
	 * day with sleeps becomes sleep bars separated by filler move bars. A day without sleeps
	 * becomes a single bar.
	 */
	private void processDayEvents(final List<UserEvent> dayEvent, int days) {
		JBLog.debug(logTag, "Processing for : " + UserEventsSync.getDatefordaysback(this.daysBack - 1));
		if(dayEvent != null && dayEvent.size() > 0) {
			// Adapter size before this day's bars are added; attachEventsToItems starts searching
			// from this index.
			int count = adapter.getCount();
			ArrayList<UserEvent> sleepEvents = new ArrayList<UserEvent>();
			Workout dayWorkout = null;
			int type;
			for (UserEvent event : dayEvent) {
				type = Common.eventTypeToId(event.type);
				switch (type) {
					case 3: // sleep
						sleepEvents.add(event);
						break;
					case 4: // the day's move
						// If several day moves appear, the last one wins.
						dayWorkout = (Workout) event;
						break;
				}
			}

			if(sleepEvents.size() > 0) {
				// Newest sleep first, matching the list's order from the present at the top to the
				// past below.
				Collections.sort(sleepEvents, new Comparator() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return compareEvents((UserEvent) lhs, (UserEvent) rhs);
					}

					public int compareEvents(UserEvent lhs, UserEvent rhs) {
						return (int) (rhs.time_created - lhs.time_created);
					}
				});

				for (UserEvent sleepEvent : sleepEvents) {
					LifelineListItem listItem = new LifelineListItem(1, sleepEvent);
					// After each sleep, fillGapAfterLast inserts a filler just above it. Example:
					// current-time bar at 08:00 and sleep 23:00–07:00 give a filler 07:00–08:00
					// between them.
					adapter.addItem(listItem);

					// Fill the gap between this sleep and the previous item
					fillGapAfterLast(dayWorkout);

				}
				// Then fill from this day's midnight down to the start of the earliest sleep.
				fillGapBeforeEvent(days - 1, dayWorkout);
			} else {
				Workout workout = null;
				if(dayWorkout != null) {
					// No sleeps: one bar from midnight to the start of the item above. It uses the
					// day move's zone if there is a day move, otherwise the last bar's zone.
					workout = buildDaySlot(days - 1, dayWorkout, dayWorkout.details.tz);
				} else {
					workout = buildDaySlot(days - 1, null, getCurrentTimeZone());
				}
				if(workout != null) {
					LifelineListItem listItem = new LifelineListItem(2, workout);
					adapter.addItem(listItem);
				}
			}
			attachEventsToItems(count, dayEvent);
		} else {
			// Empty day: the same single bar. Pledges are attached here because
			// attachEventsToItems is not run on this path.
			String timeZone = getCurrentTimeZone();
			Workout workout = buildDaySlot(days - 1, null, timeZone);
			if(workout != null) {
				workout.details.tz = timeZone;
				LifelineListItem listItem = new LifelineListItem(2, workout);
				adapter.addItem(listItem);

				if(pledges != null) {
					for (int i = 0; i < pledges.size(); i++) {
						Pledge pledge = pledges.get(i);
						if(pledge.time_created >= workout.time_created && pledge.time_completed <= workout.time_completed) {
							listItem.addPledge(pledge);
						}
					}
				}
			}
		}
	}

	private String getCurrentTimeZone() {
		LifelineListItem lastItem = adapter.getLastItem();
		// Zone of the last sleep or move bar; the current-time bar (type 4) and an empty adapter
		// fall back to the device default zone.
		if(lastItem != null && (lastItem.getType() == 2 || lastItem.getType() == 1)) {
			return getEventTimeZone((UserEvent) lastItem.getData());
		} else {
			return getEventTimeZone(null);
		}
	}

	/**
	 * This would ensure that day is completely filled out if there are
	 * sleep items eating up the space.
	 *
	 * @param daysBack number of days before today
	 * @param dayWorkout the day's move, may be null
	 */
	private void fillGapBeforeEvent(int daysBack, Workout dayWorkout) {
		// Needs a non-empty adapter. After the sleep loop, the last item is the earliest sleep,
		// because fillers are inserted above each sleep.
		UserEvent lastEvent = (UserEvent) adapter.getLastItem().getData();

		long startEpoch, endEpoch;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -daysBack);
		// Midnight of the target day. MILLISECOND is not reset, but the division by 1000 drops it.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		if(dayWorkout != null) {
			cal.setTimeZone(TimeZone.getTimeZone(dayWorkout.details.tz));
		} else {
			cal.setTimeZone(TimeZone.getTimeZone(getEventTimeZone(lastEvent)));
		}
		startEpoch = cal.getTimeInMillis() / 1000;

		// endEpoch is the earliest sleep's start time.
		cal.setTimeInMillis(lastEvent.time_created * 1000);
		cal.setTimeZone(TimeZone.getTimeZone(getEventTimeZone(lastEvent)));
		endEpoch = cal.getTimeInMillis() / 1000;

		// Add snaps from the day workout to filler slots
		if(startEpoch < endEpoch) {
			Workout workout = createBackgroundWorkout(startEpoch,
					endEpoch, getEventTimeZone(lastEvent), dayWorkout);
			if(workout != null) {
				adapter.addItem(new LifelineListItem(2, workout));
			}
		}
	}

	/**
	 * Falls back to the device zone for null and for any type other than Workout or SleepSession.
	 */
	private String getEventTimeZone(UserEvent lifelineListItem) {
		if(lifelineListItem != null) {
			if(lifelineListItem instanceof Workout) {
				return ((Workout) lifelineListItem).details.tz;
			} else if (lifelineListItem instanceof SleepSession) {
				return ((SleepSession) lifelineListItem).details.tz;
			}
		}
		return TimeZone.getDefault().getID();
	}

	/**
	 * Inserts at count - 1, just above the sleep that was just appended, a filler from the sleep's
	 * end to the start of the item above it, or to now when the sleep is the only item. If the
	 * last item is not a sleep, start and end stay 0 and no bar is added. A sleep that overlaps
	 * the item above gives a negative span and is skipped.
	 */
	private void fillGapAfterLast(Workout dayWorkout) {
		int count = adapter.getCount();

		UserEvent event;
		long start = 0, end = 0;
		String timezone = null;

		LifelineListItem lastItem = adapter.getListItem(count - 1);
		if(count == 1) {
			if (lastItem.getType() == 1) {
				SleepSession ss = (SleepSession) lastItem.getData();
				start = ss.time_completed;
				end = getLocalSeconds(Calendar.getInstance().getTimeInMillis() / 1000 , ss.details.tz);
				timezone = ss.details.tz;
			}
		} else {
			event = (UserEvent) adapter.getListItem(count - 2).getData();

			if (lastItem.getType() == 1) {
				SleepSession ss = (SleepSession) lastItem.getData();
				start = ss.time_completed;
				end = event.time_created;
				timezone = ss.details.tz;
			}
		}
		Workout workout = createBackgroundWorkout(start, end, timezone, dayWorkout);
		if(workout != null) {
			adapter.addItemAt(count - 1, new LifelineListItem(2, workout));
		}
	}

	private long getLocalSeconds(long seconds, String tz) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(seconds * 1000);
		cal.setTimeZone(TimeZone.getTimeZone(tz));
		return cal.getTimeInMillis() / 1000;
	}

	private Workout createBackgroundWorkout(long startEpoch, long endEpoch,
			String timezone, Workout dayWorkout) {
		long runningTimeEstimate = endEpoch - startEpoch;

		Workout workout = null;

		// Returns null for zero or negative spans, so callers must check. With a day move, the
		// filler takes its xid, snapshots, goals and sunrise/sunset.
		if(runningTimeEstimate <= 0) {
			JBLog.debug(logTag, "Ignoreing the slot because the time duration is negative... maybe a manual entry that overlaps with another entry has been added");
        } else {
            workout = new Workout();
			workout.background = true;
			workout.time_created = startEpoch;
			workout.time_completed = endEpoch;
            if (dayWorkout != null) {
                workout.xid = dayWorkout.xid;
                workout.snapshots = dayWorkout.snapshots;
                workout.goals = dayWorkout.goals;
				workout.details.sunrise = dayWorkout.details.sunrise;
				workout.details.sunset = dayWorkout.details.sunset;
            }
			workout.details.tz = timezone;
            JBLog.debug(logTag, "The fill time for move is : " + runningTimeEstimate);
        }
		return workout;
	}

	/**
	 * Builds a bar from midnight of the day `day` days back. It ends at the start of the item
	 * above when that item shares the zone, at 23:59:59 of that day when the zones differ, and at
	 * now when the adapter is empty. Example: only the current-time bar at 14:30 in the same zone
	 * gives 00:00–14:30.
	 */
	private Workout buildDaySlot(int day, Workout dayWorkout, String timezone) {
        long startTime, endTime;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.setTimeZone(TimeZone.getTimeZone(timezone));
        startTime = (cal.getTimeInMillis() / 1000);

        if(adapter.getCount() > 0) {
            UserEvent event = (UserEvent) adapter.getListItem(adapter.getCount() - 1).getData();
			// check if we are on the correct time zone or not
			String eventTimeZone = getEventTimeZone(event);
			if(!eventTimeZone.equals(timezone)) {
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
			} else {
				cal.setTimeInMillis(event.time_created * 1000);
			}
            cal.setTimeZone(TimeZone.getTimeZone(timezone));
			endTime = cal.getTimeInMillis() / 1000;
		} else {
            endTime = (Calendar.getInstance().getTimeInMillis() / 1000);
		}
		return createBackgroundWorkout(startTime, endTime, timezone, dayWorkout);
    }

	private class EventsResultHandler extends TaskHandler {
		public EventsResultHandler() {
			// Results are handled through the activity given to TaskHandler, taken when the
			// handler is created.
			super(LifelineFragment.this.getActivity());
		}

        @SuppressWarnings("unchecked")
		@Override
		public void handleResult(Object response, ArmstrongTask task) {
			handleEvents((List<UserEvent>)response, task);
		}

		@SuppressWarnings({"unchecked"})
		public void handleEvents(List<UserEvent> response, ArmstrongTask<List<UserEvent>> task) {
            JBLog.debug(logTag, "Handle Result");
            if(response != null) {
				// Stored before the visibility check, so dayEvents keeps each received day in
				// offset order even while the view is gone.
				dayEvents.add(response);
			} else {
				dayEvents.add(new ArrayList<UserEvent>());
			}

            // When the fragment is not visible, the chain stops here: fetchDays is not called
            // again and the spinner is left as it is.
            if(!isVisible()) {
                JBLog.debug(logTag, "Fragment not visisble, ignoring the response");
            } else {
                UserEventsSync.getDatefordaysback(daysBack - 1);
                // Pledges completed on the day that was just returned.
                Pledge[] datePledges = Pledge.getCompletedPledgesForDaysBeforeToday(daysBack - 1);
                if(datePledges != null) {
                    for (int i = 0; i < datePledges.length; i++) {
                        pledges.add(datePledges[i]);
                    }
                }

                processDayEvents(response, daysBack);

                User user = User.getCurrent();
				// The end-of-history test runs only when both dates are known; otherwise paging
				// continues with the tag count.
				if(user.earliestDate != null && user.time_created != null) {
	                Calendar queryCal = Calendar.getInstance();
	                queryCal.add(Calendar.DAY_OF_YEAR, -(daysBack - 1));
	                queryCal.set(Calendar.HOUR_OF_DAY, 0);
	                queryCal.set(Calendar.MINUTE, 0);
	                queryCal.set(Calendar.SECOND, 0);
	                queryCal.set(Calendar.MILLISECOND, 0);

	                Calendar startCal = Calendar.getInstance();
	                startCal.setTimeInMillis(user.time_created * 1000);
	                startCal.set(Calendar.HOUR_OF_DAY, 0);
	                startCal.set(Calendar.MINUTE, 0);
	                startCal.set(Calendar.SECOND, 0);
	                startCal.set(Calendar.MILLISECOND, 0);

					long earliest = UserEventsSync.getTimeFromDate(user.earliestDate);
					long queryMillis = queryCal.getTimeInMillis();
					long startMillis = startCal.getTimeInMillis();
					// History ends when the returned day's midnight is on or before both the
					// earliest data date and the account-creation midnight. A loader item is then
					// appended, with singleLen true when the earliest date is not before creation,
					// and reachedEnd blocks further paging.
					if(queryMillis <= earliest && queryMillis <= startMillis) {
						boolean singleLen = earliest >= startMillis;
						reachedEnd = true;

	                    // 3 is the loader item
	                    LifelineListItem listItem = new LifelineListItem(3, singleLen);
	                    adapter.addItem(listItem);
	                    getActivity().setProgressBarIndeterminateVisibility(false);
	                    listView.setStateIdle();
	                    adapter.notifyDataSetChanged();
	                    return;
					}
				}
                adapter.notifyDataSetChanged();
				// Continue with the remaining count that was stored when this request was
				// enqueued.
				if(task.getTag() != null) {
					fetchDays((Integer)task.getTag());
				}
			}
		}
	}

	private LifelineListView.OnRefreshListener refreshListener = new LifelineListView.OnRefreshListener() {
		Date lastUpdate = new Date();
		@Override
		public void onLoadMore() {
			// Each load-more request asks for daysPerFetch (three) more days, and is ignored once
			// reachedEnd is set.
			if(!reachedEnd) {
				JBLog.debug(logTag, "Notifying to fetch more");
				fetchDays(daysPerFetch);
			}
		}

		@Override
		public void onTimeChanged(long timeInMillis, String timeZone) {
			// timeInMillis is used as seconds: it is multiplied by 1000 for the Date and passed
			// unchanged to updateHeader.
			lastUpdate.setTime(timeInMillis * 1000);
			updateHeader(timeInMillis, timeZone);
		}
	};
}
