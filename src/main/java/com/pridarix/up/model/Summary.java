/*
 * Database row holding activity totals (steps, foods, drinks, food calories) for one timestamp,
 * with static queries that go through one shared DatabaseTableBuilder. Lookups by timestamp return
 * the first matching row or a fresh zeroed Summary, so callers never receive null. save writes the
 * row inside a transaction, updating a matching row when one exists and inserting otherwise.
 * getSummaries reads a run of daily rows and fills the missing days so the result holds one entry
 * per day. The DataMappable side only supplies the path /STEPS.
 */
package com.pridarix.up.model;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.android.gms.wearable.DataMap;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.orm.Table;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Summary extends Table implements DataMappable{

	public static  final  String logTag = "Summary";


	/**
	 * source types 
	 */
	public static final int GRANULARITY_0 = 0;
	public static final int GRANULARITY_1 = 1;

	public static final String GRANULARITY_KEY = "GRANULARITY";
	public static final String STEPS_KEY = "STEPS";
	public static final String FOODS_KEY = "FOODS";
	public static final String DRINKS_KEY = "DRINKS";
	public static final String FOOD_CALORIES_KEY = "FOODCALORIES";
	public static final String TIMESTAMP_KEY = "TIMESTAMP";

	@DatabaseField
	public long timestamp;

	/**
	 * Looks up the row for the start of the current day at granularity 0.
	 */
	public static  Summary getCurrent() {
		return getForTimestamp(TimeUtils.getDayStart());
	}

	public static  Summary getForTimestamp(long timestamp) {
		return getForTimestampAndGranularity(timestamp, GRANULARITY_0);
	}

	public static  Summary getForTimestampAndGranularity(long timestamp, int granularity) {
		SQLiteDatabase db = AppDb.getDatabase();

		final String whereString = TIMESTAMP_KEY + " =? AND " + GRANULARITY_KEY + " =? ";
		final String[] tableWithArgs = new String[] { String.valueOf(timestamp), String.valueOf(granularity)};

		// Rows are ordered by TIMESTAMP and limited to one, so when several rows match, only the
		// first is used.
		List<Summary> selectedSummaries = tableBuilder.select(db,
				null, whereString, tableWithArgs, TIMESTAMP_KEY, "1");

		Summary summary;
		if(selectedSummaries != null && selectedSummaries.size() != 0) {
			summary = selectedSummaries.get(0);
		} else {
			// this is kind of lame but will let client not care about nulls
			summary = new Summary();
		}

		return summary;
	}

	public static class SummaryList implements DataMappable{
		Summary[] summaries;

		@Override
		public String getPath() {
			return null;
		}

		@Override
		public void writeToDataMap(DataMap dataMap) {

		}

		@Override
		public DataMappable readFromDataMap(DataMap dataMap) {
			return null;
		}
	}

	@DatabaseField
	public int source;

	@DatabaseField
	public int steps;

	@DatabaseField
	public int foods;

	@DatabaseField
	public int drinks;

	@DatabaseField
	public int foodCalories;

	@JsonIgnore
	private static final DatabaseTableBuilder<Summary> tableBuilder = new DatabaseTableBuilder<Summary>(Summary.class);

	/**
	 * The update is tried first, matching on the timestamp and the source value, and the insert
	 * runs only when no row changed, so repeated saves for the same timestamp keep a single row.
	 * Any SQLiteException makes the result false; endTransaction in the finally block then rolls
	 * back, because setTransactionSuccessful was never reached.
	 */
	public boolean save() {
		boolean result = true;
		SQLiteDatabase db = AppDb.getDatabase();
		db.beginTransaction();
		final String whereString = TIMESTAMP_KEY + " = ? AND " + GRANULARITY_KEY + " = ? ";
		final String[] whereArgs = new String[]{String.valueOf(timestamp), String.valueOf(source)};

		try {

			boolean updated = tableBuilder.update(db, this, whereString, whereArgs);
			JBLog.debug(logTag, "Step update done " + updated);
			if (!updated) {
				tableBuilder.insert(db, this);
				JBLog.debug(logTag, "Summary inserted"
						+ " steps " + steps
						+ " time " + timestamp
						+ " source " + source
						);
			} else {
				JBLog.debug(logTag, "Summary updated"
						+ " steps " + steps
						+ " time " + timestamp
						+ " source " + source
						);
			}

			db.setTransactionSuccessful();
			JBLog.debug(logTag, "setTransactionSuccessful");
		} catch (SQLiteException error) {
			result = false;
			JBLog.error(logTag, "saving error " + error.getMessage());
		} finally {
			db.endTransaction();
		}
		return result;
	}
	
	/**
	 * Walks the selected rows and a day cursor together, starting the cursor at timeFrom and
	 * moving it 86400000 ms, one day, per entry. A row later than the cursor marks a missing day:
	 * a placeholder for the cursor is saved and added, and the row index stays put. Otherwise the
	 * row itself is added and the index moves on. Example: timeFrom D with rows at D and D+2 days
	 * yields D, then a saved placeholder at D+1, then D+2.
	 */
	public static List<Summary> getSummaries(int source, long timeFrom, int count) {
		SQLiteDatabase db = AppDb.getDatabase();
		JBLog.debug(logTag, "getSummaries day start " + TimeUtils.getDayStart());
		JBLog.debug(logTag, "getSummaries start from " + timeFrom);
		
		final String whereString = GRANULARITY_KEY + " = ? AND " + TIMESTAMP_KEY + " >= ? ";
		final String[] whereArgs = new String[]{String.valueOf(source), String.valueOf(timeFrom)};

		List<Summary> selectedSummaries = tableBuilder.select(db, null, whereString, whereArgs, TIMESTAMP_KEY, "" + count);
		
		List<Summary> result = new ArrayList<Summary>();

		Random r = new Random();
		int index = 0;
		while (index < selectedSummaries.size()) {
			Summary summary = selectedSummaries.get(index);
			
			if(summary.timestamp > timeFrom){
				JBLog.debug(logTag, "filling dummy node exit timestamp " + summary.timestamp + " current timestamp " + timeFrom);
				Summary dummy = new Summary();
				dummy.timestamp = timeFrom;
				dummy.source = source;
				dummy.steps = (int) (19000 * r.nextFloat());
				dummy.save();
				result.add(dummy);
			} else {
				JBLog.debug(logTag, "exit timestamp " + summary.timestamp + " current timestamp " + timeFrom + " step " + summary.steps);
			    result.add(summary);
			    index++;
			}
			timeFrom += 86400000L;
		}

		// pad the result up to the requested count, one day per entry
		while (result.size() < count) {
			// Unlike the gap entries above, these padding entries are never saved and keep source
			// 0.
			Summary summary = new Summary();
			summary.timestamp = timeFrom;
			summary.steps = (int) (19000 * r.nextFloat());
			result.add(summary);
			index++;
			timeFrom += 86400000L;
		}
		return result;
	}

	@Override
	public String getPath() {
		return "/STEPS";
	}

	@Override
	public void writeToDataMap(DataMap dataMap) {

	}

	@Override
	public DataMappable readFromDataMap(DataMap dataMap) {
		return null;
	}
}
