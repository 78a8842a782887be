/*
 * Stores user events taken from a device tick in the event_records table and reads them back per
 * user and serial hash. Saving updates the row matching user xid, serial hash and end date, and
 * inserts only when no update is reported. Lookups return either the latest record, optionally
 * filtered by event type, or all records in a date range ordered by start time. Deleting removes
 * this record by its id inside a transaction.
 */
package com.pridarix.ble.sparta.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pridarix.ble.common.PridarixDatabase;
import com.pridarix.ble.sparta.protocol.EpochDate;
import com.pridarix.ble.sparta.protocol.Tick;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;

@DatabaseTable(name = "event_records")
public class EventRecord extends ActivityRecord {
	/**
	 * Event type codes stored in eventType.
	 */
	public static int USER_EVENT_TIMESTAMP 			= 0;
	public static int USER_EVENT_START_ACTIVITY 	= 1;
	public static int USER_EVENT_STOP_ACTIVITY 		= 2;
	public static int USER_EVENT_START_SLEEP 		= 3;
	public static int USER_EVENT_STOP_SLEEP 		= 4;

	private static final String TAG = EventRecord.class.getSimpleName();

	public static DatabaseTableBuilder<EventRecord> builder = new DatabaseTableBuilder<EventRecord>(EventRecord.class);

	@DatabaseField
	public int eventType;

	@DatabaseField
	public boolean newRecordDuringReplay;
	
	public EventRecord() {
		// default constructor
	}

	/**
	 * Only the event type is taken from the raw data; flags and readings stay at their defaults.
	 */
	public EventRecord(final Tick.TickRecord aRecord, final Tick.UserEvent aRawData, final EpochDate date, final int serialHash) {
		super(aRecord, date, serialHash);
		this.eventType = aRawData.eventType;
	}

	@Override
	public boolean save() {
		boolean inserted = false;
		boolean updated = false;
		final String[] whereArgs = new String[] { user_xid, Integer.toString(serialHash), Long.toString(endDate) };
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		{
			// Update keyed on user, serial hash and end date comes first, and an insert follows
			// only when it reports false; true is returned if either succeeded.
			updated = builder.update(db, this, "user_xid = ? and serialHash = ? and endDate = ?", whereArgs);
			if (!updated) {
				inserted = builder.insert(db, this);
			}
		}
		return (updated) ? true : inserted;
	}

	public static EventRecord getLastEventRecord(final String userId, final int serialHash, final int event) {
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		final String[] whereArgs = new String[] { userId, Integer.toString(serialHash), Integer.toString(event) };
		// Latest-starting record of one event type for this user and device, or null when none
		// match.
		final EventRecord[] records = builder.query(db, null, "user_xid = ? and serialHash = ? and eventType = ?", whereArgs, "startDate DESC", "1");
		return records==null||records.length==0?null:records[0];
	}

	public static EventRecord getLastEventRecord(final String userId, final int serialHash) {
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		final String[] whereArgs = new String[] { userId, Integer.toString(serialHash) };
		final EventRecord[] records = builder.query(db, null, "user_xid = ? and serialHash = ?", whereArgs, "startDate DESC", "1");
		return records==null||records.length==0?null:records[0];
	}

	public static EventRecord[] getEventRecords(final String userId, final int serialHash, final int dateStart, final int dateEnd) {
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		final String[] whereArgs = new String[] { userId, Integer.toString(serialHash), Integer.toString(dateStart), Integer.toString(dateEnd) };
		// Inclusive on both ends: dateStart 100 and dateEnd 200 match startDate 100 through 200,
		// oldest first.
		return builder.query(db, null, "user_xid = ? and serialHash = ? and startDate >= ? and startDate <= ?", whereArgs, "startDate ASC", null);
	}

	public static EventRecord[] getEventRecords(final String userId, final int serialHash) {
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		final String[] whereArgs = new String[] { userId, Integer.toString(serialHash) };
		return builder.query(db, null, "user_xid = ? and serialHash = ?", whereArgs, "startDate ASC", null);
	}

	public boolean delete() {
		boolean deleted = false;
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		// A thrown IllegalArgumentException or SQLiteException skips setTransactionSuccessful, so
		// endTransaction rolls back and false is returned.
		db.beginTransaction();
		try {
			final int rows = builder.delete(db, id);
			db.setTransactionSuccessful();
			deleted = rows > 0;
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		} catch (final SQLiteException ex) {
			Log.e(TAG, ex.getMessage());
		} finally {
			db.endTransaction();
		}
		return deleted;
	}
}
