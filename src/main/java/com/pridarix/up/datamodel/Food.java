/*
 * Stores one logged meal as a row of the meals table, with nutrient totals in the nested details,
 * a list of food items and a set of nutrition goals. The item list lives in memory as items and
 * reaches the database only as JSON in __foodItems_json__: save and createNewMeal write the list
 * into that column just before the write and clear it afterwards, while FoodFromXid and getItems
 * parse it back. processGoals fills goals from metrics and sets isUSDAGoals, so metrics must be
 * assigned before it is called. getType puts time_created into one of three parts of the day.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import com.pridarix.up.utils.ScoreUtils;

import java.io.IOException;
import java.util.Calendar;

@DatabaseTable(name = "meals")
public class Food extends UserEvent {
    private static final String TAG = "armstrong.datamodel.Food";

    /**
     * Initialised here so a new Food never has null details.
     */
    @DatabaseField(nested = true)
    public Details details = new Details();
    /**
     * Has no DatabaseField of its own; it reaches the row only through __foodItems_json__, and may
     * be null until getItems parses that JSON.
     */
    private UpArrayList<FoodItem> items;
    /**
     * Neither stored nor serialised; only processGoals sets it, so it stays false until that runs
     * with metrics present.
     */
    @JsonIgnore
    public boolean isUSDAGoals;
    public Goals goals = new Goals();
    /**
     * Input for processGoals only; it is excluded from JSON and has no column, so it must be set
     * again on a loaded Food before goals are processed.
     */
    @JsonIgnore
    public UserMetrics metrics;
    
    @JsonProperty("note")
    @DatabaseField(name="note")
    public String note;
    
    @JsonProperty("place_name")
    @DatabaseField(name="place_name")
    public String place_name;
    
    /**
     * Carrier for the serialised items: filled just before a database write, parsed on read, and
     * set back to null afterwards.
     */
    @JsonIgnore
    @DatabaseField
    public String __foodItems_json__;

    @DatabaseField
    public String category;

    @DatabaseField
    public String brand;

    @DatabaseField
    public String food_xid;

    @DatabaseField
    public String name;
    
    /**
     * Shared ORM helper for the meals table, used by every query, insert, update and delete in
     * this class.
     */
    @JsonIgnore
    public static final DatabaseTableBuilder<Food> builder = new DatabaseTableBuilder(Food.class);
    
    
    /**
     * Replaces the in-memory list; pending JSON is left as is, and once items is non-null getItems
     * no longer looks at it.
     */
    public void setItems(UpArrayList<FoodItem> _items) {
    	this.items = _items;
    }
    
    /**
     * Parses lazily: a loaded list wins, otherwise pending JSON is parsed and cleared. If parsing
     * fails items stays null and the JSON remains, so the next call tries again; with neither
     * present the result is null.
     */
    public UpArrayList<FoodItem> getItems() {
    	if(items != null) {
    		return this.items;
    	}
    	
    	if(__foodItems_json__ != null) {
    		deserializeFoodItems();
    	}
    	
    	return items;
    }
    
    /**
     * Each goal is a boxed Float so it can hold null; processGoals passes the current value into a
     * ScoreUtils.MealGoal helper and stores what comes back.
     */
    public static class Goals {
        public Float calcium;
        public Float carbs;
        public Float fiber;
        public Float protein;
        public Float sat_fat;
        public Float sodium;
        public Float sugar;
        public Float unsat_fat;
        public Float cholesterol;
    }

    /**
     * Nutrient totals inherited from FoodNutrition plus score, counts, accuracy and time zone,
     * each annotated as a database field.
     */
    public static class Details extends FoodNutrition{
        @DatabaseField
        public double food_score;
        @DatabaseField
        public int num_foods;
        @DatabaseField
        public int num_food;
        @DatabaseField
        public int num_drinks;
        @DatabaseField
        public int accuracy;
        @DatabaseField
        public String tz;
    }

	/**
	 * Does nothing when metrics is null. Otherwise each goal field is replaced by what its
	 * ScoreUtils.MealGoal helper returns for the current value and metrics, then the nine fields
	 * are compared in order against ScoreUtils.goalValue for indexes 6 through 14; isUSDAGoals
	 * becomes true only if none of the nine comparisons finds a difference.
	 */
	public void processGoals() {
		if(this.metrics == null)
			return;
		
		goals.calcium = ScoreUtils.MealGoal.vitaminGoalOrDefault(goals.calcium, metrics);
		goals.carbs = ScoreUtils.MealGoal.fatGoalOrDefault(goals.carbs, metrics);
		goals.fiber = ScoreUtils.MealGoal.proteinGoalOrDefault(goals.fiber, metrics);
		goals.protein = ScoreUtils.MealGoal.waterGoalOrDefault(goals.protein, metrics);
		goals.sat_fat = ScoreUtils.MealGoal.potassiumGoalOrDefault(goals.sat_fat, metrics);
		goals.sodium = ScoreUtils.MealGoal.calorieGoalOrDefault(goals.sodium, metrics);
		goals.sugar = ScoreUtils.MealGoal.carbsGoalOrDefault(goals.sugar, metrics);
		goals.unsat_fat = ScoreUtils.MealGoal.sodiumGoalOrDefault(goals.unsat_fat, metrics);
		goals.cholesterol = ScoreUtils.MealGoal.fiberGoalOrDefault(goals.cholesterol, metrics);
				
		if(goals.calcium != ScoreUtils.goalValue(metrics, 6) ||
				goals.carbs != ScoreUtils.goalValue(metrics, 7) ||
				goals.fiber != ScoreUtils.goalValue(metrics, 8) ||
				goals.protein != ScoreUtils.goalValue(metrics, 9) ||
				goals.sat_fat != ScoreUtils.goalValue(metrics, 10) ||
				goals.sodium != ScoreUtils.goalValue(metrics, 11) ||
				goals.sugar != ScoreUtils.goalValue(metrics, 12) ||
				goals.unsat_fat != ScoreUtils.goalValue(metrics, 13) ||
				goals.cholesterol != ScoreUtils.goalValue(metrics, 14)) {
			
			isUSDAGoals = false;
		} else {
			isUSDAGoals = true;
		}
		
	}

    /**
     * Tries an update of the row matched by xid and inserts when the update reports failure,
     * returning what those calls reported. An SQLiteException is logged and the transaction ends
     * without being marked successful, so it rolls back.
     */
    @Override
    public boolean save() {
    	// Items are serialized before the write so the row carries them. JSON still waiting to be
    	// parsed is parsed first, so unread items are kept.
    	if(getItems() != null)
    		__foodItems_json__ = Builder.generateJson(items);
    	
        boolean success = false;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();
        try {
            success = builder.updateWhereEquals(db, this, "xid");
            if (!success) {
            	success = builder.insert(db, this);
            }
            
            if (!success) {
            	JBLog.debug(TAG, "Error saving Food in database");
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
        	JBLog.error(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
        
        // Cleared whether or not the write worked, so the column value never outlives the call;
        // the in-memory items list is untouched.
        __foodItems_json__ = null;
        return success;
    }
    
    /**
     * Removes the row for this xid through the builder and reports true when at least one row went
     * away.
     */
    @Override
    public boolean delete() {
        boolean success = false;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        int rowsAdded = builder.delete(db, xid);
        if (rowsAdded > 0) {
            success = true;
        }
        return success;
    }

    
    /**
     * On a parse, mapping or other IO error the stack trace is printed, items is left unchanged
     * and the JSON is kept; the JSON is cleared only after a successful parse.
     */
    private void deserializeFoodItems() {
		try {
			items = new ObjectMapper().readValue(__foodItems_json__, new TypeReference<UpArrayList<FoodItem>>(){});
			__foodItems_json__ = null;
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a meal and parses its items at once, so the returned Food already has items set;
	 * returns whatever the query returns, null included.
	 */
	public static Food FoodFromXid(String xid) {
		SQLiteDatabase db = ArmstrongProvider.getDatabase();
		
		Food f = builder.query(db, xid);
		
		if(f != null && f.__foodItems_json__ != null)
			f.deserializeFoodItems();
		
		return f;
	}

    /**
     * Unlike FoodFromXid, leaves item JSON unparsed for getItems to handle later, and returns null
     * for a null xid without touching the database.
     */
    public static Food getEvent(String xid) {
        
        if (xid == null) {
            return null;
        }
        
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        return builder.query(db, xid);
    }

    /**
     * Creates a new meal in our provider
     */
    public boolean createNewMeal() {
        boolean success = false;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        
        // Sets the bit with value 4 in sync_state and keeps every other bit.
        sync_state |= 4;
        this.setUser(User.getCurrent());
        
        // Reads the field directly rather than through getItems, so JSON not yet parsed is written
        // as it stands instead of being replaced.
        if(items != null)
        	__foodItems_json__ = Builder.generateJson(items);
        
        // Insert only: the transaction is marked successful just when insert returns true, so a
        // failed insert or an SQLiteException rolls it back.
        db.beginTransaction();
        try {
            if (builder.insert(db, this)) {
            	success = true;
            	db.setTransactionSuccessful();
            } 
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
        	db.endTransaction();
        }
        
        __foodItems_json__ = null;
        return success;
    }

    /**
     * Classifies the meal by the local clock time of time_created.
     */
    public int getType() {
    	
    	Calendar cal = Calendar.getInstance();
    	// time_created is treated as seconds; the 1000L literal makes the product long before it
    	// is used as milliseconds, and Calendar.getInstance uses the device's default time zone.
    	cal.setTimeInMillis(time_created*1000L);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		
		// Minutes since midnight: 12:15 gives 12*60+15 = 735, which is at least 630 and below 990,
		// so the result is 2.
		int day = hour*60+ minute;
		
		// 1 before 10:30, 2 before 16:30, 3 afterwards
		if(day < 630) {
			return 1;
		} else if (day < 990) {
			return 2;
		}else {
			return 3;
		}
	}
}
