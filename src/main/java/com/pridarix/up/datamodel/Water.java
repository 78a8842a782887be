/*
 * Stores a water-intake user event in the waters table, keyed by xid, with its meal entries kept
 * in the nested Details as a JSON string column. save serializes the in-memory meal list into that
 * column before writing. getMeals parses the column back into objects the first time they are
 * asked for after a load.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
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

import java.io.IOException;
import java.util.ArrayList;

@DatabaseTable(name = "waters")
public class Water extends UserEvent {
	private static final String TAG = "UserEventWater";

	public static class Meal {
		public String meal_xid;
		public long timestamp;
		public int num_water;
	}

	public static class Details {
		@DatabaseField
		public String tz;
		/**
		 * getMeals and save keep this list and __meals_json__ in step: while the JSON string is
		 * non-null, the list is stale until parsed.
		 */
		private ArrayList<Meal> meals = new ArrayList<Meal>();
		
		@JsonIgnore
		@DatabaseField
		public String __meals_json__;

		/**
		 * Any stored JSON is parsed into meals before they are returned.
		 */
		public ArrayList<Meal> getMeals() {
			if (meals != null && __meals_json__ == null)
				return meals;
			if (__meals_json__ != null) {
				// If parsing fails, the JSON string stays set and the list is unchanged, so the
				// next call tries again.
				deserializeMeals();
			}
			return meals;
		}
		
		private void deserializeMeals() {
			try {
				meals = (new ObjectMapper()).readValue(__meals_json__, 
							new TypeReference<ArrayList<Meal>>() {});
				// Clearing the string marks the list as current, so later calls skip parsing.
				__meals_json__ = null;
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static final DatabaseTableBuilder<Water> builder = new DatabaseTableBuilder<Water>(
			Water.class);

	@DatabaseField
	public String note;

	@DatabaseField(nested = true)
	public Details details = new Details();

	@Override
	public boolean save() {
		SQLiteDatabase db = ArmstrongProvider.getDatabase();

		// Goes through getMeals so that any JSON not yet parsed becomes the list first; the list
		// is then serialized back into the column.
		details.__meals_json__ = Builder.generateJson(details.getMeals());
		
		db.beginTransaction();
		try {
			if (!builder.updateWhereEquals(db, this, "xid")) {
				builder.insert(db, this);
			}

			db.setTransactionSuccessful();
			// On success the JSON string is left set, so the next getMeals call reparses it into a
			// fresh list.
			return true;
		} catch (SQLiteException e) {
			JBLog.error(TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
		
		// Reached only after an SQLiteException; clearing the string makes the in-memory list the
		// source of meals again.
		details.__meals_json__ = null;
		return false;
	}

	@Override
	public boolean delete() {
		SQLiteDatabase db = ArmstrongProvider.getDatabase();

		// Returns true when at least one row with this xid was removed.
		int ret = builder.delete(db, this.xid);
		return ret > 0;
	}

	public static Water getEvent(String xid) {
		if (xid == null)
			return null;

		SQLiteDatabase db = ArmstrongProvider.getDatabase();
		return builder.query(db, xid);
	}

	public static DatabaseTableBuilder<Water> getBuilder() {
		return builder;
	}
}
