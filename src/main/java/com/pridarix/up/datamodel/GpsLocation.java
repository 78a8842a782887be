/*
 * Stores one GPS fix in the locations table: time, identifiers, coordinates, optional accuracy and
 * altitude, and time zone. save treats time as the row key, updating the row with the same time or
 * inserting a new one, and delete removes by the local _id.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "locations")
public class GpsLocation extends Table {
	private static final String TAG = "GpsLocation";
	
	@DatabaseField
    public long time;
	@DatabaseField
    public String xid;
	@DatabaseField
    public String request_id;
	@DatabaseField
    public double lat;
	@DatabaseField
    public double lon;
	/**
	 * Boxed, like alt, so a fix without accuracy or altitude can hold null; lat and lon are
	 * primitives and default to 0.
	 */
	@DatabaseField
    public Float accuracy;

	@DatabaseField
    public Double alt;
	@DatabaseField
    public String tz;

	
	public static final DatabaseTableBuilder<GpsLocation> builder = new DatabaseTableBuilder<GpsLocation>(GpsLocation.class);
	
	/**
	 * Saves this GPS location to the db
	 */
	@Override
	public boolean save() {
		// Starts true and turns false only on SQLiteException; the result of update or insert does
		// not change it.
		boolean success = true;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();
        try {
        	// Matches on exact time, so two fixes with the same time value share one row and the
        	// later save overwrites the earlier.
        	String whereClause = "time = ? ";
        	String[] whereArgs = new String[] {String.valueOf(time)};
        	if (!builder.update(db, this, whereClause, whereArgs)) {
                builder.insert(db, this);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }
	
	@Override
	public boolean delete() {
		// Uses the inherited id as the _id to match, and returns true when at least one row was
		// deleted.
		JBLog.debug(TAG, "Deleting location entry with _id %s", String.valueOf(id));
		
		SQLiteDatabase db = ArmstrongProvider.getDatabase();
		String selection = "_id = ?";
		String[] selectionArgs = new String[] {String.valueOf(id)};
		return builder.delete(db, selection, selectionArgs) > 0;
	}	
}
