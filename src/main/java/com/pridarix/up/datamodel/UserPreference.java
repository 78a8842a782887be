/*
 * Keeps per-user app state as one row in userpreference keyed by the user's xid. Most fields are
 * one-time flags for tutorials and screens already shown; the rest hold a few latest readings and
 * a features URL. fetchUserPreference returns the stored row or a fresh one for the current user.
 * Callers change fields, then save writes the row back by update or insert.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "userpreference")
public class UserPreference extends Xid {
	public static final DatabaseTableBuilder<UserPreference> builder =
				new DatabaseTableBuilder<UserPreference>(UserPreference.class);
	
	@DatabaseField
	public boolean tos_xid; // term of service

	@DatabaseField
	public boolean odhr_first_reading_screen_already_displayed;

	@DatabaseField
	public boolean sleep_tutorial_shown;
	
	@DatabaseField
	public int lastReminderShownTime;
	
	@DatabaseField
	public int lastSleepShownTime;

	@DatabaseField
	public int latest_odhr_value;

	@DatabaseField
	public long latest_odhr_timestamp;
	
	@DatabaseField
	public boolean hr_summary_screen_visited;

	@DatabaseField
	public boolean mood_visited;
	
	@DatabaseField
	public boolean meal_visited;

	@DatabaseField
	public float last_logged_body_fat;
	
	@DatabaseField
	public boolean mescreen_helpoverlay_shown;

	@DatabaseField
	public String latest_app_features_url;

	@DatabaseField
	public boolean food_score_summary_tutorial_shown;

	@DatabaseField
	public boolean food_score_detail_tutorial_shown;

	/* returns the current user's preferences from the db, or a new instance if none are stored */
	public static UserPreference fetchUserPreference(){
		SQLiteDatabase db = ArmstrongProvider.getDatabase();
		UserPreference userPreference = builder.query(db, User.getCurrent().xid);
		if (userPreference==null){
			userPreference = new UserPreference();
			// Setting xid here means the first save finds no matching row and falls through to
			// insert, creating the current user's row.
			userPreference.xid = User.getCurrent().xid;
		}
		return userPreference;
	}
	
	
	  @Override
	    public boolean save() {
		  SQLiteDatabase db = ArmstrongProvider.getDatabase();        
	        // Runs without a transaction, and the method returns true whatever the update or
	        // insert reported.
	        if(!builder.updateWhereEquals(db, this,
	            "xid", xid)) {
	            builder.insert(db, this);
	        }
	        return true;
	    }
	
}
