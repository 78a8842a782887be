/*
 * Keeps the local store of a user's daily events in step with the server and reads one day's
 * events back. GetActivitiesForDate builds its GET request in isProviderAvailable, which must run
 * before execute. execute then fetches the day, and parseEventsResponse deletes the listed events
 * and saves each returned item under its type. After that a score request runs and
 * loadEventsFromDb builds the result list from the database under the filter bits. The filter
 * flags here are shared by the request's type query and by the database reads.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.CardiacEvent;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.GenericEvent;
import com.pridarix.up.datamodel.HrTick;
import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.SleepTick;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.UpApiRequest;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the user events tasks
 */
public class UserEventsTask {
	
	private static final String LOG_TAG = "UserEventsTask";

	/**
	 * Bit flags that can be OR-ed together. loadEventsFromDb tests each bit on its own, while
	 * buildTypesQuery only matches a single flag exactly.
	 */
	public static final int FILTER_SLEEP = 1 << 0;
	public static final int FILTER_FOOD = 1 << 1;
	public static final int FILTER_WORKOUT = 1 << 2;
	public static final int FILTER_MOOD = 1 << 3;
	public static final int FILTER_GENERIC = 1 << 4;
	public static final int FILTER_BODY = 1 << 5;
	public static final int FILTER_CARDIAC = 1 << 6;
	public static final int FILTER_ACHIEVEMENT = 1 << 7;
	/**
	 * Evaluates to 1|2|4|128 = 135. It leaves out the mood, generic, body and cardiac bits, so
	 * those events are read from the database only when a caller adds their bits through
	 * setFilter.
	 */
	public static final int FILTER_ALL = FILTER_SLEEP | FILTER_FOOD |
			FILTER_WORKOUT | FILTER_ACHIEVEMENT;
	
	private static String getTypesQuery() {
		// workout, food, sleep, background workout and achievement events
		return "?types=1,2,3,4,13";
	}

	/**
	 * Returns false when the response can't be built or isn't valid. Otherwise it returns true if
	 * the deleted list or the items list held any entry, and false when both were empty or the
	 * JSON could not be read.
	 */
	private static boolean parseEventsResponse(String response) {
		
		boolean isLastpage = false;
		
		// This first parse only checks validity; the raw JSON is parsed again below to reach the
		// individual arrays.
		Response<Object> up_response = Response.getBuilder(Object.class).createFromJson(response);
		if (up_response == null || !up_response.isValid())
			return false;

		// try to parse deleted items and the earliest date of this response
		try {
			JSONObject json_object = new JSONObject(response);
			JSONObject data_object = json_object.getJSONObject("data");
			JSONArray deleted_array = data_object.getJSONArray("deleted");
			// getString throws if "earliest" is missing, and the catch then skips the deletion
			// loop below, because the deleted array is read first but its entries are processed
			// after this line.
			String earliestDate = data_object.getString("earliest");
			User user = User.getCurrent();
			if (earliestDate != null) {
				// The user is saved only when the earliest date actually changes, which avoids a
				// write on every page.
				if (user.earliestDate==null
						|| !user.earliestDate.equals(earliestDate)) {
					user.earliestDate = earliestDate;
					user.saveUser();
				}
			}
			// Any non-empty deleted list marks the response as non-empty, even when it carries no
			// items.
			isLastpage = (deleted_array.length() > 0) ? true : false;
			for(int i = 0; i < deleted_array.length(); i++) {
				String xid = deleted_array.getString(i);

				JBLog.debug(LOG_TAG, "Deleting event " + xid + " from local db");
				UserEvent.deleteUserEvent(xid);
			}
		} catch (JSONException e) { 
			e.printStackTrace();
		}
						
		// Items are parsed in a separate try block so that a failure while reading deletions or
		// the earliest date doesn't stop the items from being saved.
		try {
			JSONObject json_object = new JSONObject(response);
			JSONObject data_object = json_object.getJSONObject("data");
			JSONArray array = data_object.getJSONArray("items");

			if(array.length() > 0)
				isLastpage = true;

			for(int i = 0; i < array.length(); i++) {
				JSONObject object = (JSONObject)array.get(i);
				// The id comes from the event's type string. Ids with no case below, such as 5,
				// are skipped and never stored.
				int type = Common.eventTypeToId(object.getString("type"));
				
				switch(type)
				{
				case 2:
					Food food = Food.builder.createFromJson(object.toString());
					if (food != null)				
						food.save();
					break;

				case 3:
					SleepSession sleep_session = SleepSession.builder.createFromJson(object.toString());
					if (sleep_session != null) {
						sleep_session.save();
					}
					break;

				case 1:
					Workout workout = Workout.builder.createFromJson(object.toString());
					if (workout != null)
						workout.save();
					break;

				// background moves are stored as workouts flagged as background
				case 4:
					Workout bg_workout = Workout.builder.createFromJson(object.toString());

					if(bg_workout!=null) {
						bg_workout.background = true;
						bg_workout.save();
					}
					break;

				case 8:
					Mood mood = Mood.getBuilder().createFromJson(object.toString());
					if(mood != null)
						mood.save();
					break;

				case 10:
					BodyEvent bevt = BodyEvent.builder.createFromJson(object.toString());
					if (bevt != null)
						bevt.save();
					break;

				case 11:
					CardiacEvent cevt = CardiacEvent.builder.createFromJson(object.toString());
					if (cevt != null)
						cevt.save();
					break;

				case 12:
					GenericEvent gevt = GenericEvent.builder.createFromJson(object.toString());
					if (gevt != null)
						gevt.save();
					break;

				case 13:
					Achievement ach = Achievement.builder.createFromJson(object.toString());
					if (ach != null)
						ach.save();
					break;

				}
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return isLastpage;
	}

	/**
	 * Loads all events of one date. isProviderAvailable builds the request, and execute fetches
	 * from the server, then reads the database and stores the list through setResult.
	 */
	public static class GetActivitiesForDate
	extends ArmstrongRequest<List<UserEvent>> {

		protected static final String LOG_TAG = "Armstrong.GetActivitiesForDate";

		private String date;
		private boolean syncedToday = false;
		private boolean withSnapshots = false;
		/**
		 * Defaults to FILTER_ALL; setFilter must be called before the task runs to take effect on
		 * both the URL and the database reads.
		 */
		private int filter = FILTER_ALL;
		
		protected String url;
		protected UpApiRequest request;

		public GetActivitiesForDate(Context context, String date,
				ArmstrongTask.OnTaskResultListener<List<UserEvent>> taskListener) {
			super(context, 0, taskListener);
			this.date = date;
		}
		
		public void setFilter(int filter) {
			this.filter = filter;
		}
		
		
		/**
		 * Only an exact single flag picks a narrow query. For example, FILTER_SLEEP (1) gives
		 * "?types=3,13", while FILTER_SLEEP|FILTER_FOOD (3) or FILTER_ALL (135) falls to the
		 * default query "?types=1,2,3,4,13".
		 */
		private String buildTypesQuery() {
			String types;
	
			switch (filter) {
			case FILTER_SLEEP:
				types = "?types=3,13";
				break;
			case FILTER_FOOD:
				types = "?types=2";
				break;
			case FILTER_WORKOUT:
				types = "?types=1,4,13";
				break;
			default:
				types = UserEventsTask.getTypesQuery();
			}
			
			return types;
		}
		
		
		/**
		 * Despite its name, this only turns on snapshot loading for background workouts and
		 * non-manual sleeps in loadEventsFromDb.
		 */
		public void startThreading() {
			withSnapshots = true;
		}

		@Override
		protected boolean isProviderAvailable() {
			if (!super.isProviderAvailable())
				return false;

			// For filter FILTER_FOOD and date D, the URL becomes the user events URL followed by
			// "?types=2&start_date=D&limit=100&list_deleted=true". Retry is disabled, so one
			// failed fetch is not repeated.
			url = NudgeUrl.getUserEventsUrl();
			url += buildTypesQuery();
			url += "&start_date=" + date;

			url += "&limit=100";
			url += "&list_deleted=" + String.valueOf(true);
			
			request = new UpApiRequest();
			request.withRequestId(this.requestId);
			request
			.withUrl(url)
			.withMethod("GET")
			.withNoCache()
			.disableRetry();
			
			// The date counts as today only when it matches the string UserEventsSync gives for
			// zero days back.
			syncedToday = UserEventsSync.getDatefordaysback(0).equals(date) ? true : false;
			
			return true;
		}

		@Override
		protected boolean execute() {
			
			JBLog.debug(LOG_TAG, "Extracting events for the date : %s", date);
			
			// the events are always fetched from the server before being read from the db
			boolean loaded_from_db = false;
			
			// loaded_from_db is always false, so every call fetches from the server and then reads
			// the database.
			if(!loaded_from_db)
			{
				JBLog.debug(LOG_TAG, "This date was never synced - syncing");
				if (fetchFromServer(true)) {
					// The date is recorded as synced only when the server response was read; the
					// database read below runs either way.
					UserEventsSync sync = new UserEventsSync(date);
					sync.eventsSynced();
				}
				loadEventsFromDb();
			}

			if (syncedToday) {
				JBLog.debug(LOG_TAG, "This is today's data, so update the watch with this step");
				List<UserEvent> result = getResult();
				for (UserEvent e : result) {
					if (e instanceof Workout) {
						Workout w = (Workout)e;
						BandManager.getInstance().getCurrentBand();
					}
				}
			}

			return true;
			
		}
		
		/**
		 * Always returns true. The result list is concatenated in this order: generic, body,
		 * cardiac, achievement, workouts, sleeps, meals, moods. It may be empty.
		 */
		private boolean loadEventsFromDb()
		{
			JBLog.debug(LOG_TAG, "Extracting events from db from date " + date);

			List<UserEvent> final_list = new ArrayList<UserEvent>();					
			List<UserEvent> list_events;
			User user =  User.getCurrent();
			if (user.earliestDate!=null) {
				JBLog.debug(LOG_TAG, "Earliest Date for the user is  %s", user.earliestDate);
			}
			//Generic events for that date
			if((filter & FILTER_GENERIC) == FILTER_GENERIC)
			{
				list_events = UserEvent.queryUserEventsForDate(GenericEvent.builder, date);
				if((list_events != null) && (list_events.size() > 0))
				{
					JBLog.debug(LOG_TAG, "Adding generic events to the result");
					final_list.addAll(list_events);
				}				
			}

			//Body events for that date
			if((filter & FILTER_BODY) == FILTER_BODY)
			{
				list_events = UserEvent.queryUserEventsForDate(BodyEvent.builder, date);
				if((list_events != null) && (list_events.size() > 0))
				{
					JBLog.debug(LOG_TAG, "Adding body events to the result");
					final_list.addAll(list_events);
				}				
			}
			
			//Cardiac events for that date
			if((filter & FILTER_CARDIAC) == FILTER_CARDIAC)
			{
				list_events = UserEvent.queryUserEventsForDate(CardiacEvent.builder, date);
				if((list_events != null) && (list_events.size() > 0))
				{
					JBLog.debug(LOG_TAG, "Adding body events to the result");
					final_list.addAll(list_events);
				}				
			}

			//Achievement events for that date
			if((filter & FILTER_ACHIEVEMENT) == FILTER_ACHIEVEMENT)
			{
				list_events = UserEvent.queryUserEventsForDate(Achievement.builder, date);
				if((list_events != null) && (list_events.size() > 0))
				{
					JBLog.debug(LOG_TAG, "Adding achievements to the result");
					final_list.addAll(list_events);
				}				
			}
			
			//Workouts for that date
			if((filter & FILTER_WORKOUT) == FILTER_WORKOUT)
			{
				list_events = UserEvent.queryUserEventsForDate(Workout.builder, date);
				if((list_events != null) && (list_events.size() > 0))
				{
					JBLog.debug(LOG_TAG, "Adding workouts to the result");
					// Each snapshot request is run inline on this thread, so enabling snapshots
					// adds one network round trip per background workout.
					if(withSnapshots)
					{
						for(UserEvent event : list_events)
						{
							Workout workout = (Workout)event;
							if(workout.background==true) // populate snapshots only for move events
							{
								WorkoutRequest.GetMoveSnapshot gms = new WorkoutRequest.GetMoveSnapshot(this.context, (Workout)event, null);		
								gms.run();
								workout.snapshots = gms.getResult();
							}
						}
					}
					final_list.addAll(list_events);
				}
			}

			//Sleeps for that date
			if((filter & FILTER_SLEEP) == FILTER_SLEEP)
			{
				//Query for band type to decide if we want to populate hr_tick snapshots
				boolean capable_hr_ticks = false;
				// A null current band leaves capable_hr_ticks false, so no heart-rate ticks are
				// loaded.
				BandManager mgr = BandManager.getInstance();
				JBand band = mgr.getCurrentBand();

				if( (band!=null) && (band.getBandType().supportsHeartRate()) ) 
				{
					capable_hr_ticks = true;	
				}
				
				list_events = UserEvent.queryUserEventsForDate(SleepSession.builder, date);
				if((list_events != null) && (list_events.size() > 0))
				{
					JBLog.debug(LOG_TAG, "Adding sleeps to the result");
					if(withSnapshots)
					{
						for(UserEvent event : list_events)
						{
							SleepSession session = (SleepSession)event;
							// Sleep ticks come first from the server snapshot, where each row is
							// [time, depth]. If that returns null, stored ticks are used.
							// Heart-rate ticks are filled only when the current band supports
							// heart rate and none are set yet.
							if (session.is_manual == false) { // ignore manual sleep
								SleepRequest.GetSleepSnapshot gs = new SleepRequest.GetSleepSnapshot(this.context, ((SleepSession)event).xid, null);		
								gs.run();
								long[][] snapshots = gs.getResult();

								if( null != snapshots ){
									SleepTick[] stks =  new SleepTick[snapshots.length];
									for(int i = 0; i < snapshots.length; i++){
										stks[i] = new SleepTick();
										stks[i].time = snapshots[i][0];
										stks[i].depth = (int) snapshots[i][1];
									}
									session.sleep_ticks = stks;
								}

								if(null == session.sleep_ticks)
									session.sleep_ticks = SleepTick.getSnapshots(((SleepSession)event).xid);

								
								if(capable_hr_ticks) {
									if(null == session.hr_ticks)
										session.hr_ticks = HrTick.getSnapshots(((SleepSession)event).xid);
								}
							}

						}
					}
					final_list.addAll(list_events);
				}				
			}

			//Meals for that date
			if((filter & FILTER_FOOD) == FILTER_FOOD)
			{
				list_events = UserEvent.queryUserEventsForDate(Food.builder, date);
				if((list_events != null) && (list_events.size() > 0))
				{
					JBLog.debug(LOG_TAG, "Adding meals to the result");	
					// getItems is called on each meal before it joins the result; its return value
					// is discarded.
					for(UserEvent event : list_events) {
						((Food)event).getItems();
					}
					final_list.addAll(list_events);
				}				
			}

			
			//Moods for that date
			if((filter & FILTER_MOOD) == FILTER_MOOD)
			{
				list_events = UserEvent.queryUserEventsForDate(Mood.getBuilder(), date);
				if((list_events != null) && (list_events.size() > 0))
				{
					JBLog.debug(LOG_TAG, "Adding moods to the result");
					final_list.addAll(list_events);
				}				
			}

			// The result is set even when no bit matched, giving an empty list rather than null.
			setResult(final_list);
			
			
			return true;
		}
		
		/**
		 * Returns true once a response body was read, even if its JSON failed to parse, and false
		 * when the stream or its text is null.
		 */
		private boolean fetchFromServer(boolean firstsync)
		{
			JBLog.debug(LOG_TAG, "Fetching userevents for " + date + " from server");
			InputStream response_stream = request.execute();
			
			if(response_stream != null)
			{
				String response = Utils.readStream(response_stream);
				if(response != null)
				{
					String today = UserEventsSync.getDatefordaysback(0);

					// The non-short-circuit | makes parseEventsResponse run even though firstsync
					// is already true. Since execute passes true, firstsync stays true and the
					// score request below always runs after a readable response.
					firstsync = parseEventsResponse(response) | firstsync;

					if(today.equals(date))
					{
						firstsync = true;
					}

					// now fetch the score for this date
					JBLog.debug(LOG_TAG, "Fetching score for " + date);
					
					// The score request is run inline with no listener, so any result it has is
					// not handed back to this task.
					ScoreRequest sr = new ScoreRequest(this.context, date, null);
					if(firstsync)
						sr.run();
					return true;
				}
			}

			return false;
		}
	}
}
