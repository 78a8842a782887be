/*
 * Keeps one score per day and user in the user_score table, storing the whole score as a JSON blob
 * in __score__ next to the date and user_xid columns used to find it. getScore reads through a
 * static cache keyed by date alone and falls back to the database, parsing the blob back into a
 * Score. save writes the blob, updates or inserts the row in a transaction and refreshes the
 * cache. The static update methods load or create the day's score, fold in a workout, sleep
 * session or meal, and save it back. The nested classes mirror the JSON sections of a score.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.Assert;

@DatabaseTable(name = "user_score")
public class Score extends Table {
    private static final String TAG = "armstrong.score"; 
    
    public static final DatabaseTableBuilder<Score> builder = new DatabaseTableBuilder<Score>(Score.class);

    // Cache of scores by date
    private static Map<String, Score> mapScores = new ConcurrentHashMap<String, Score>();
    
	/**
	 * These sections start non-null so the update methods can add to their fields directly; mood,
	 * workout and insights stay null unless the parsed JSON sets them.
	 */
	public Move move = new Move();		
	public Sleep sleep = new Sleep();
	public SleepRecovery sleep_recovery = new SleepRecovery();
	public Meals meals = new Meals(); 
	public Achievements achievements = new Achievements();
	
	public Mood mood;
	
	public MeWorkout workout;
	
	public UserMetrics user_metrics = new UserMetrics();
	public HeartRates heartrate = new HeartRates();
	
	public Insights insights;
	
	@DatabaseField
	@JsonIgnore
	public String date;
	
	// JSON of the whole score, stored in the database
    @JsonIgnore
    @DatabaseField
	public String __score__;
	
	@JsonIgnore
	@DatabaseField
	public String user_xid;
	
	@Override
	public boolean save() {
		// save() needs date to be set already; save(date) sets it itself.
		Assert.assertNotNull(date);
		
		return save(date);
	}
	
	public boolean save(String date) {
		this.date = date;
		
		// user_xid and the blob are filled just before writing. date, user_xid and __score__ are
		// JsonIgnore, so the blob built from this object holds none of them.
		user_xid = User.getCurrent().xid;
		__score__ = Builder.generateJson(this);
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();
        boolean saved = false;
        try {
			// The row matching this date and the current user is updated first; only if that
			// reports nothing saved is a new row inserted.
			saved = builder.update(db, this, "date = ? and user_xid = ?", new String[]{date, User.getCurrent().xid});
			if (!saved) {
				saved = builder.insert(db, this);
			}
			// A failed insert is logged; the transaction is not marked successful and the date is
			// dropped from the cache so later reads come from the database.
			if (!saved) {
				JBLog.debug(TAG, "Error saving Score in database");
				mapScores.remove(date);
			} else {
            db.setTransactionSuccessful();
            // put this in cache map if database operation was OK
            mapScores.put(date, this);
			}
        } catch (SQLiteException e) {
        	JBLog.error(TAG, e.getMessage());
		} finally {
            db.endTransaction();
        }
		// The blob is cleared after writing, so the instance now held in the cache carries no copy
		// of its own JSON.
		__score__ = null;
		return saved;
	}
	
	public static Score getScore(String date) {
	    
		Score score = null;
		// smart caching
		score = mapScores.get(date);
		// A cache hit returns the very instance held in the map, so a caller that changes it also
		// changes the cached score.
		if (score != null) {
		    return score;
		}
		
		// Falls here when scores not queried for this date before
		String[] selectionArgs = new String[]{date, User.getCurrent().xid};
		// Rows are looked up by date and the current user's xid; the assertion below fails if more
		// than one row matches.
		Score[] scores = builder.query(ArmstrongProvider.getDatabase(), null, "date = ? and user_xid = ?", selectionArgs, null, null);
		if (scores == null || scores.length == 0) {
		    JBLog.error(TAG, "No Score found");
            return null;
        }
        
        Assert.assertEquals(1, scores.length);
        
		// A row without a blob is deleted and dropped from the cache, and null is returned because
		// score is still null at this point.
		if (scores[0].__score__ == null || scores[0].__score__.isEmpty()) {
			builder.delete(ArmstrongProvider.getDatabase(), "date = ? and user_xid = ?", selectionArgs);
            mapScores.remove(date);
			return score;
		}
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The blob is parsed with a fresh ObjectMapper. date is JsonIgnore, so it is copied
			// over from the row. On a parse error the stack trace is printed and null is returned
			// without caching.
			score = mapper.readValue(scores[0].__score__, Score.class);
			score.date = scores[0].date;
            // put this in cache map so that it's found in future
            mapScores.put(date, score);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return score;
	}
	
	/*
	 * Replaces the matching pledge in the insights of all cached scores
	 */
	public static void refreshPledgeInCache(Pledge pledge) {
	    // Only items in the pledge group whose pledge xid matches are replaced. Cached instances
	    // are edited in place, so later getScore calls see the new pledge without a database read.
	    for (String key : mapScores.keySet()) {
	        Score score = mapScores.get(key);
	        if (score == null || score.insights == null || score.insights.items == null) {
	            continue;
	        }
	        for (int i = 0; i < score.insights.items.length; i++) {
	            InsightItem item = score.insights.items[i];
	            if (item.group_key.equals("insights.group.pledge") && item.pledge.xid.equals(pledge.xid)) {
	                item.pledge = pledge;
	            }
	        }
	    }
	}
	
	/**
	 * Adds each workout figure onto the day's totals: for example, 1000 stored steps plus a
	 * workout's 500 gives 1500. Background workouts add bg_duration to the workout time; others
	 * add time.
	 */
	public static void addMove(Workout workout) {
		String date = workout.date;
		Score score = getScore(workout.date);
		if (score == null) {
			score = new Score();
			score.date = date;
		}
		score.move.active_time += workout.details.bg_active_time;
		score.move.bg_steps += workout.details.bg_steps;
		score.move.bmr_calories += workout.details.bmr;
		score.move.bmr_calories_day += workout.details.bg_calories;
		score.move.calories += workout.details.calories;
		score.move.distance += workout.details.km;
		// Index 0 of each goals pair holds the day's running value; index 1 starts as null.
		score.move.goals.steps[0] = score.move.goals.steps[0] + workout.details.steps;
		if (workout.background) {
			score.move.goals.workout_time[0] = score.move.goals.workout_time[0] + (int) workout.details.bg_duration;
		} else {
			score.move.goals.workout_time[0] = score.move.goals.workout_time[0] + (int) workout.details.time;
		}
		score.save(date);
	}
	
	/**
	 * Keeps the larger of the stored value and the workout value for each move figure, so 1200
	 * stored steps and a workout's 900 keep 1200. Only the workout time of a non-background
	 * workout is added instead.
	 */
	public static void updateScoreForWorkout(Workout workout) {
		String date = workout.date;
		Score score = getScore(workout.date);
		if (score == null) {
			score = new Score();
			score.date = date;
		}
		score.move.active_time = Math.max(workout.details.bg_active_time, score.move.active_time);
		score.move.bg_steps = Math.max(workout.details.bg_steps, score.move.bg_steps);
		score.move.bmr_calories = Math.max(workout.details.bmr, score.move.bmr_calories);
		score.move.bmr_calories_day = Math.max(workout.details.bg_calories, score.move.bmr_calories_day);
		score.move.calories = Math.max(workout.details.calories, score.move.calories);
		score.move.distance = Math.max(workout.details.km, score.move.distance);
		score.move.goals.steps[0] = Math.max(workout.details.steps, score.move.goals.steps[0]);
		if (workout.background) {
			score.move.goals.workout_time[0] = Math.max((int) workout.details.bg_duration,
					score.move.goals.workout_time[0]);
		} else {
			score.move.goals.workout_time[0] = score.move.goals.workout_time[0] + (int) workout.details.time;
		}
		score.save(date);
	}
	
	/**
	 * Adds the session's sleep figures to its day's score; total sleep comes from
	 * details.total_sleep() and goes into goals.total[0].
	 */
	public static void updateScoreForSleepSession(SleepSession session) {
		Score score = getScore(session.date);
		if (score == null) {
			score = new Score();
			score.date = session.date;
		}
		score.sleep.awake += session.details.awake;
		score.sleep.awakenings += session.details.awakenings;
		score.sleep.goals.total[0] = score.sleep.goals.total[0] + session.details.total_sleep();
		score.sleep.light += session.details.light;
		// time_to_sleep is nullable, so it is set to 0 before the first positive value is added;
		// values of zero or less are skipped.
		if (session.details.time_to_sleep > 0) {
			if (score.sleep.time_to_sleep == null) {
				score.sleep.time_to_sleep = 0;
			}
			score.sleep.time_to_sleep = score.sleep.time_to_sleep + session.details.time_to_sleep;
		}
		// save() without an argument needs date, which either getScore or the default branch above
		// has set.
		score.save();
	}
	
	/*
	 * Takes the old session's values out of its day's score and adds the new session's values
	 */
	public static void updateScoreForSleepSessionOnUpdate(SleepSession oldSession, SleepSession newSession) {
		// Subtracting from the old day's score before adding to the new day's score lets a session
		// that changed date move its totals. If the old day has no score, nothing is subtracted.
		Score oldScore = getScore(oldSession.date);
		if (oldScore != null) {
			oldScore.sleep.awake -= oldSession.details.awake;
			oldScore.sleep.awakenings -= oldSession.details.awakenings;
			oldScore.sleep.goals.total[0] = oldScore.sleep.goals.total[0] - oldSession.details.total_sleep();
			oldScore.sleep.light -= oldSession.details.light;
			if (oldSession.details.time_to_sleep > 0) {
				if (oldScore.sleep.time_to_sleep == null) {
					oldScore.sleep.time_to_sleep = 0;
				}
				oldScore.sleep.time_to_sleep = oldScore.sleep.time_to_sleep - oldSession.details.time_to_sleep;
			}
			oldScore.save();
		}
		Score newScore = getScore(newSession.date);
		if (newScore == null) {
			newScore = new Score();
			newScore.date = newSession.date;
		}
		newScore.sleep.awake += newSession.details.awake;
		newScore.sleep.awakenings += newSession.details.awakenings;
		newScore.sleep.goals.total[0] = newScore.sleep.goals.total[0] + newSession.details.total_sleep();
		newScore.sleep.light += newSession.details.light;
		if (newSession.details.time_to_sleep > 0) {
			if (newScore.sleep.time_to_sleep == null) {
				newScore.sleep.time_to_sleep = 0;
			}
			newScore.sleep.time_to_sleep = newScore.sleep.time_to_sleep + newSession.details.time_to_sleep;
		}
		newScore.save();
	}
	
	/**
	 * The day comes from the meal's creation time. When deleted is true, the meal's drinks, foods
	 * and per-item calories are subtracted, and otherwise they are added: items of 200 and 150
	 * calories change the total by 350.
	 */
	public static void updateScoreForMeal(Food food, boolean deleted) {
		String date = UserEventsSync.getDateForTime(food.time_created);
		Score score = getScore(date);
		if (score == null) {
			score = new Score();
			score.date = date;
		}
		if (deleted) {
			score.meals.num_drinks -= food.details.num_drinks;
			score.meals.num_foods -= food.details.num_foods;
			for (FoodItem item : food.getItems().items) {
				score.meals.calories -= item.calories;
			}
		} else {
			score.meals.num_drinks += food.details.num_drinks;
			score.meals.num_foods += food.details.num_foods;
			for (FoodItem item : food.getItems().items) {
				score.meals.calories += item.calories;
			}
		}
		score.save(date);
		JBLog.debug("SCORE", "UPDATE MEAL-SCORE DONE");
	}
	
	public static class Move {
		public boolean hidden;
		public float bg_steps;
		public float active_time;
		public double bmr_calories;
		public float calories;
		public double distance;
		public float bmr_calories_day;
		
		public Goals goals = new Goals();
		
		public static class Goals {
			public Integer[] steps = new Integer[]{0, null};
			public Integer[] workout_time = new Integer[]{0, null};
		}
	}
	
	public static class Sleep {
		public boolean hidden;
		public Goals goals = new Goals();
		public int awakenings;
		public int awake;
		public float[] qualities;
		public int light;
		public Integer time_to_sleep;

		
		public static class Goals {
			public Integer[] total = new Integer[]{0, null};
			public Integer[] bedtime = new Integer[]{0, null};
		}
	}
	
	public static class SleepRecovery {
		public long start_time;
		public long end_time;
		public String xid;
		public String timezone;
		
		/**
		 * A sleep review counts as present only when both start_time and end_time are non-zero;
		 * the values are logged on each check.
		 */
		public boolean hasSleepReview() {
		    JBLog.debug(TAG, "Check for sleep review start_time =" + start_time + " end_time =" + end_time + " xid =" + xid + " timezone =" + timezone);
		    return (this.start_time != 0 && this.end_time != 0);
		}
	}
	
	public static class HeartRates {
		public boolean hidden;
		
		public int rhr;
		public int bg_hr;
		public long last_updated_timestamp;
		public long last_updated_bg_hr_timestamp;
	}
	
	public static class Meals {
	    public boolean hidden;
        public Goals goals = new Goals();
        public int num_foods;
        public int num_drinks;
        public int num_meals;
        public int num_water;
        public float calories;
        public double food_score;
	    
	    public static class Goals {
            public Float[] calcium = new Float[]{0f, null};
            public Float[] carbs = new Float[]{0f, null};
            public Float[] fiber = new Float[]{0f, null};
            public Float[] unsat_fat = new Float[]{0f, null};
            public Float[] sodium = new Float[]{0f, null};
            public Float[] protein = new Float[]{0f, null};
            public Float[] sugar = new Float[]{0f, null};
            public Float[] sat_fat = new Float[]{0f, null};
            public Float[] cholesterol = new Float[]{0f, null};
        }
	}
	
	public static class Achievements {
		public int total_achievements;
		public int total_streak_sleep;
		public int total_streak_steps;
		public int total_milestone_sleep;
		public int total_milestone_steps;
		
		public boolean hidden;
	}
	
	public static class MeWorkout {
		public String latest_type;
		public int total_time;
	}
	
	public static class Insights {
		public InsightItem[] items;

		/**
		 * Saves the pledge of each item in the pledge group and skips items of other groups; a
		 * null items array does nothing.
		 */
		public void savePledges() {
			if (items != null) {
				for (InsightItem item : items) {
					if (item.group_key.equals("insights.group.pledge")) {
						item.pledge.save();
					}
				}
			}
		}
	}

	public static class InsightItem {
		public String xid;
		public String min_api_version;
		
		public String[] client_conditions;
		public boolean target_up_classic;
		public boolean target_up_open;
		
		public String title, title_key, head, head_key, text, text_key, source_url;
		public String source_url_text;
		public String action_url;
		public String action_url_text;
		public String sponsor_name, sponsor_icon_url;
		public String group, group_key;

		// watch specific
		public String watch_head, watch_head_key, watch_body, watch_body_key;

		
		public String category;
		public String body_html;
		
		public String event_xid;

		public int score;
		public boolean liked, disliked;
		public long last_read;
		public long timestamp;
		public String share_url;
		public String display_location;
		
		public Pledge pledge;
		public int client_type;		
		public boolean is_smart_coach;
		
		/**
		 * Two items are equal when their xids are equal or both null. hashCode uses the same xid,
		 * with 0 for null, so the two methods agree.
		 */
		@Override
		public boolean equals(Object o) {
		    if (this == o) {
		        return true;
		    }
		    if (o == null || getClass() != o.getClass()) {
		        return false;
		    }
		    InsightItem that = (InsightItem) o;
		    return !(xid != null ? !xid.equals(that.xid) : that.xid != null);
		}
		
		@Override
		public int hashCode() {
		    return xid != null ? xid.hashCode() : 0;
		}
	}
}
