/*
 * Models a pledge that is filled from JSON and stored in the pledge table, keyed by xid. The table
 * cannot hold the timeseries_data and schedule arrays directly, so save first serializes them into
 * two JSON text fields. It then updates or inserts the row in a transaction, keeping two
 * local-only flags from the stored copy. After loading, getTimeSeries and getSchedule parse that
 * text back into arrays on first use. getCompletedPledgesForDaysBeforeToday selects completed rows
 * whose title is "pledge" within a one-day window.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Unknown JSON properties are skipped instead of making Jackson throw.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(name = "pledge")
public class Pledge extends Xid {

	private static final String TAG = "datamodel.Pledge";

	public static final String STATUS_NEW = "new";
	public static final String STATUS_IN_PROGRESS = "in_progress";

	public static final String TYPE_WATER = "pledge_water";
	public static final String TYPE_BEDTIME = "pledge_bedtime";
	public static final String TYPE_STEPGOAL = "pledge_stepgoal";
	public static final String TYPE_FIBER = "pledge_fiber";

	public static class ActivePledges {
		public ArrayList<Pledge> items;
	}

	// Webservice fields
	@DatabaseField
	public String content_key;
	@DatabaseField
	public String date;
	@DatabaseField
	public String title;
	@DatabaseField
	public String type;// "pledge_water",
	@DatabaseField
	public String status;// "new",
	@DatabaseField
	public int goal;
	@DatabaseField
	public long time_created;
	@DatabaseField
	public long time_pledge_ended;
	@DatabaseField
	public long time_completed;
	@DatabaseField
	public long time_accepted;
	@DatabaseField
	public int value;
	@DatabaseField
	public boolean accepted;
	@DatabaseField
	public boolean declined;
	@DatabaseField
	public boolean repeated;
	@DatabaseField
	public boolean goal_reached;
	@DatabaseField
	public boolean shared;
	@DatabaseField
	public String category;
	@DatabaseField
	public boolean is_multi_day_end;
	@DatabaseField
	public boolean is_multi_day;
	public User user;
	public UpArrayList<Emotion> emotions = new UpArrayList<Emotion>();
	public UpArrayList<Comment> comments = new UpArrayList<Comment>();

	/**
	 * Initialized non-null, so code reading content fields does not need a null check on content
	 * itself.
	 */
	@DatabaseField(nested = true)
	public Content content = new Content();

	public static class Content {
		@DatabaseField
		public String detail_title;
		@DatabaseField
		public String detail_status;
		@DatabaseField
		public String detail_subtitle;
		@DatabaseField
		public String detail_body;
		@DatabaseField
		public String insight_card_title;
		@DatabaseField
		public String insight_card_body;
		@DatabaseField
		public String insight_teaser_title;
	}

	public static class TimeSeries {
		public String xid;
		@DatabaseField
		public long timestamp;
		@DatabaseField
		public int count;
		@DatabaseField
		public String image;
	}

	/**
	 * Carries no DatabaseField annotation. save stores it through __time_series_json__, and
	 * getTimeSeries rebuilds it from that text.
	 */
	public TimeSeries timeseries_data[];

	public static class Schedule {
		public String xid;
		public String status;
		public String date;
		public boolean repeated;
		public boolean accepted;
		public boolean declined;
		public int goal;
		public int value;
		public long time_created;
		public long time_pledge_ended;
		public long time_accepted;
		public long time_completed;
	}

	/**
	 * Persisted the same way as timeseries_data, through __schedule_json__.
	 */
	public Schedule[] schedule;

	// Non-webservice fields
	@JsonIgnore
	@DatabaseField
	public boolean expiredButInForTomorrow;
	@JsonIgnore
	@DatabaseField
	public boolean repeatTomorrowDeclined;
	@JsonIgnore
	@DatabaseField
	public String __time_series_json__;
	@JsonIgnore
	@DatabaseField
	public String __schedule_json__;
	@JsonIgnore
	@DatabaseField
	public boolean notified;

	public static final DatabaseTableBuilder<Pledge> builder = new DatabaseTableBuilder<Pledge>(
			Pledge.class);

	@Override
	public boolean save() {
		// Starts true; only an SQLiteException makes save return false.
		boolean result = true;
		JBLog.debug(TAG, "save()");

		SQLiteDatabase db = ArmstrongProvider.getDatabase();

		// Nested arrays are stored as JSON strings.
		this.__time_series_json__ = Builder
				.generateJson(getTimeSeries());
		this.__schedule_json__ = Builder.generateJson(getSchedule());

		db.beginTransaction();
		try {
			// Flags can only be raised here, never cleared. If the stored row has
			// repeatTomorrowDeclined true and this object has false, the saved row keeps true.
			Pledge localPledge = getPledge(this.xid);
			if (localPledge != null) {
				// Keep the local-only flags of the stored copy
				if (localPledge.repeatTomorrowDeclined)
					this.repeatTomorrowDeclined = true;
				if (localPledge.expiredButInForTomorrow)
					this.expiredButInForTomorrow = true;
			}

			// Update by xid first and insert only when no row matched.
			if (!builder.updateWhereEquals(db, this, "xid")) {
				builder.insert(db, this);
			}
			JBLog.debug(TAG, "RepeatedTomorrowDeclined = "
					+ this.repeatTomorrowDeclined);
			db.setTransactionSuccessful();
			// The text fields are cleared only after a successful write; after an exception they
			// stay set, but the getters still prefer the in-memory arrays.
			this.__time_series_json__ = null;
			this.__schedule_json__ = null;
		} catch (SQLiteException e) {
			JBLog.error(TAG, e.getMessage());
			return false;
		} finally {
			db.endTransaction();
		}

		return result;
	}

	/**
	 * Returns null for a null xid without a query; otherwise returns the row whose id is xid, as
	 * read by builder.query.
	 */
	public static Pledge getPledge(String xid) {
		Pledge pledge = null;
		if (xid == null) {
			pledge = null;
		} else {
			pledge = builder.query(ArmstrongProvider.getDatabase(), xid);
		}
		return pledge;
	}

	/**
	 * Returns null for negative days and also when no row matches, never an empty array. Day
	 * starts from Utils.getStartOfDayDaysAgo are divided by 1000 before being compared with
	 * time_completed.
	 */
	public static Pledge[] getCompletedPledgesForDaysBeforeToday(int days) {
		String whereClause;
		String timeCompleted = "time_completed";
		String title = "title";
		Pledge[] result = null;
		if (days >= 0) {
			Pledge[] pledges;
			// days = 0 has no upper bound and matches everything completed since
			// Utils.getStartOfDayDaysAgo(0).
			if (days == 0) {
				whereClause = timeCompleted + " >= ? and " + title + " = ?";
				String timeString = String.valueOf(Utils
						.getStartOfDayDaysAgo(0) / 1000);
				String[] whereArgs = { timeString, "pledge" };
				pledges = builder.query(ArmstrongProvider.getDatabase(), null,
						whereClause, whereArgs, null, null);
			} else {

				// With days = 2, from is the start of the day two days ago and to is the start of
				// yesterday, both inclusive. A row completed exactly at yesterday's start
				// therefore matches for days = 2 and for days = 1.
				long from = Utils.getStartOfDayDaysAgo(days) / 1000;
				long to = Utils.getStartOfDayDaysAgo(days - 1) / 1000;

				whereClause = timeCompleted + " >= ? and " + timeCompleted
						+ " <= ? and " + title + " = ?";

				String[] whereArgs = { String.valueOf(from),
						String.valueOf(to), "pledge" };
				pledges = builder.query(ArmstrongProvider.getDatabase(), null,
						whereClause, whereArgs, null, null);
			}
			// The loop only logs each match; the array is returned as queried.
			if (pledges != null && pledges.length > 0) {
				for (Pledge p : pledges) {
					JBLog.debug(TAG, "Completed pledges"
							+ " type =%s, time_completed = %s ", p.type,
							p.time_completed);
				}
				result = pledges;
			}
		}
		return result;
	}

	/**
	 * Prefers the in-memory array and parses the stored text only when the array is null. Returns
	 * null when both are null or parsing fails.
	 */
	public TimeSeries[] getTimeSeries() {
		TimeSeries[] timeSeries = null;
		if (this.timeseries_data != null) {
			timeSeries = this.timeseries_data;
		} else {
			if (this.__time_series_json__ != null) {
				deserializeTimeSeries();
			}
			timeSeries = this.timeseries_data;
		}
		return timeSeries;
	}

	/**
	 * On any parse error the stack trace is printed, the array stays null and the text is kept, so
	 * the next getTimeSeries call tries again.
	 */
	private void deserializeTimeSeries() {
		try {
			this.timeseries_data = new ObjectMapper().readValue(
					this.__time_series_json__,
					new TypeReference<TimeSeries[]>() {
					});
			this.__time_series_json__ = null;
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same lazy-parse rule as getTimeSeries, using schedule and __schedule_json__.
	 */
	public Schedule[] getSchedule() {
		Schedule[] returnable = null;
		if (this.schedule != null) {
			returnable = this.schedule;
		} else {
			if (this.__schedule_json__ != null) {
				deserializeSchedule();
			}
			returnable = this.schedule;
		}
		return returnable;
	}

	/**
	 * On a parse error the text is kept and schedule stays null, so a later getSchedule call
	 * retries.
	 */
	private void deserializeSchedule() {
		try {
			this.schedule = new ObjectMapper().readValue(
					this.__schedule_json__, new TypeReference<Schedule[]>() {
					});
			this.__schedule_json__ = null;
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void dumpInfo() {
	}
}
