/*
 * Stores classifier readings taken from a device tick (heart rate, two sleep stages, band-removed
 * and charging flags) in the classifier_records table, and reads and deletes them per user and
 * serial hash. Saving matches rows on user xid, serial hash and end date, and queries are ordered
 * by startDate. Each delete runs in its own transaction and returns false instead of throwing on
 * SQLite or argument errors.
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

@DatabaseTable(name = "classifier_records")
public class ClassifierRecord extends ActivityRecord {
	/**
	 * Named sleep stage codes, with zero as the invalid stage.
	 */
	public static int SLEEP_STAGE_INVALID 	= 0; // invalid
	public static int SLEEP_STAGE_WAKE 		= 1; // wake
	public static int SLEEP_STAGE_LIGHT 	= 2;
	public static int SLEEP_STAGE_REM 		= 3;
	public static int SLEEP_STAGE_DEEP 		= 4;
	public static int SLEEP_STAGE_SOUND 	= 5;

	private static final String TAG = ClassifierRecord.class.getSimpleName();

	/**
	 * One builder shared by every query, save and delete in this class, bound to the
	 * classifier_records table.
	 */
	public static DatabaseTableBuilder<ClassifierRecord> builder = new DatabaseTableBuilder<ClassifierRecord>(ClassifierRecord.class);

	@DatabaseField
	public int sleepStage0;

	@DatabaseField
	public int sleepStage1;

	public ClassifierRecord() {
		// default constructor
	}

	public ClassifierRecord(final Tick.TickRecord aRecord, final Tick.ActivityData aRawData, final EpochDate date, final int serialHash) {
		super(aRecord, date, serialHash);

		// A flag counts as set only when the bit equals exactly 1; any other value gives false.
		this.isPossibleBandRemoved = (aRawData.flagBit0 == 1);
		this.isBatteryCharging = (aRawData.flagBit1 == 1);

		this.heartRate = aRawData.heartRate;
		this.sleepStage0 = aRawData.stateA;
		this.sleepStage1 = aRawData.stateB;
	}

	@Override
	public boolean save() {
		boolean inserted = false;
		boolean updated = false;
		// Argument order must follow the placeholders below: user xid, serial hash, then end date.
		final String[] whereArgs = new String[] { user_xid, Integer.toString(serialHash), Long.toString(endDate) };
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		{
			// Tries an update keyed on user, serial hash and end date first and inserts only when
			// the update reports false, so re-saving a record with the same key takes the update
			// path; the result is true if either step reported success.
			updated = builder.update(db, this, "user_xid = ? and serialHash = ? and endDate = ?", whereArgs);
			if (!updated) {
				inserted = builder.insert(db, this);
			}
		}
		return (updated) ? true : inserted;
	}

	public static ClassifierRecord getLastClassifierRecord(final String userId, final int serialHash) {
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		final String[] whereArgs = new String[] { userId, Integer.toString(serialHash) };
		// Descending startDate with a limit of "1" yields the latest-starting record; a null or
		// empty result returns null.
		final ClassifierRecord[] records = builder.query(db, null, "user_xid = ? and serialHash = ?", whereArgs, "startDate DESC", "1");
		return records==null||records.length==0?null:records[0];
	}

	public static ClassifierRecord[] getClassifierRecords(final String userId, final int serialHash, final int dateStart, final int dateEnd) {
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		// Both bounds are inclusive: with dateStart 100 and dateEnd 200, rows starting at 100, 150
		// or 200 match and 201 does not.
		final String[] whereArgs = new String[] { userId, Integer.toString(serialHash), Integer.toString(dateStart), Integer.toString(dateEnd) };
		return builder.query(db, null, "user_xid = ? and serialHash = ? and startDate >= ? and startDate <= ?", whereArgs, "startDate ASC", null);
	}

	public static ClassifierRecord[] getClassifierRecordsFrom(final String userId, final int serialHash, final int dateStart) {
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		final String[] whereArgs = new String[] { userId, Integer.toString(serialHash), Integer.toString(dateStart) };
		// Same as the ranged query but with no upper bound, so every row starting at or after
		// dateStart is returned, oldest first.
		return builder.query(db, null, "user_xid = ? and serialHash = ? and startDate >= ?", whereArgs, "startDate ASC", null);
	}

	public static ClassifierRecord[] getClassifierRecords(final String userId, final int serialHash) {
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		final String[] whereArgs = new String[] { userId, Integer.toString(serialHash) };
		return builder.query(db, null, "user_xid = ? and serialHash = ?", whereArgs, "startDate ASC", null);
	}

	public boolean delete() {
		boolean deleted = false;
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		// setTransactionSuccessful is reached only if the delete did not throw, and endTransaction
		// in finally then commits or rolls back; a caught exception leaves deleted false.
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

	public static boolean deleteClassifierRecords(final String userId, final int serialHash, final int dateStart, final int dateEnd) {
		boolean deleted = false;
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		final String[] whereArgs = new String[] { userId, Integer.toString(serialHash), Integer.toString(dateStart), Integer.toString(dateEnd) };
		db.beginTransaction();
		try {
			// Removes every row for this user and serial hash whose startDate lies in the
			// inclusive range, returning true only if at least one row went.
			final int rows = builder.delete(db, "user_xid = ? and serialHash = ? and startDate >= ? and startDate <= ?", whereArgs);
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

	public static boolean deleteClassifierRecords(final String userId, final int serialHash) {
		boolean deleted = false;
		final SQLiteDatabase db = PridarixDatabase.getDatabase();
		final String[] whereArgs = new String[] { userId, Integer.toString(serialHash) };
		db.beginTransaction();
		try {
			// Removes all rows for the user and serial hash regardless of date.
			final int rows = builder.delete(db, "user_xid = ? and serialHash = ?", whereArgs);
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
