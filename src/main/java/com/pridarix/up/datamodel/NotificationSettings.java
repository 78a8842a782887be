/*
 * Stores a user's on/off notification switches as one row of the notification_settings table,
 * keyed by xid. getEvent loads that row. save writes this object over it inside a transaction, but
 * only when no row is stored yet or the stored row has a null request_id. If the stored row has a
 * non-null request_id, save logs and leaves the table unchanged.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "notification_settings")
public class NotificationSettings extends Xid {

	@JsonIgnore
	private static final String TAG = "NotificationSettings";

	/**
	 * When the stored copy has a non-null request_id, save refuses to overwrite that row.
	 */
	@DatabaseField
	public String request_id;

	@DatabaseField
	public boolean duel;

	@DatabaseField
	public boolean team;

	@DatabaseField
	public boolean achievements;

	@DatabaseField
	public boolean sleep_summary;

	@DatabaseField
	public boolean workout_summary;

	@DatabaseField
	public boolean smartcoach;

	@DatabaseField
	public boolean battery_level;

	@DatabaseField
	public boolean challenges;

	/**
	 * Static builder that getEvent and save both use to read and write rows of this table.
	 */
	@JsonIgnore
	public static final DatabaseTableBuilder<NotificationSettings> builder = new DatabaseTableBuilder<NotificationSettings>(
			NotificationSettings.class);

	public NotificationSettings() {
	}

	@JsonIgnore
	public static NotificationSettings getEvent(String xid) {
		NotificationSettings notificationSettings;
		// A null xid returns null without touching the database.
		if (xid == null) {
			notificationSettings = null;
		} else {
			notificationSettings = builder.query(
					ArmstrongProvider.getDatabase(), xid);
		}
		return notificationSettings;
	}

	@JsonIgnore
	@Override
	public boolean save() {
		boolean result = false;
		SQLiteDatabase db = ArmstrongProvider.getDatabase();
		db.beginTransaction();
		try {
			NotificationSettings settings = getEvent(this.xid);
			// The condition reduces to "no stored row, or stored request_id is null"; any other
			// case falls to the else branch and save returns false.
			if (settings == null
					|| settings != null && settings.request_id == null) {
				// Update by xid first and insert only when the update reports no matching row, so
				// repeated saves of one xid keep a single row.
				if (!builder.updateWhereEquals(db, this, "xid")) {
					builder.insert(db, this);
				}
				// Marked successful only on the write path; on the skip path or an exception,
				// endTransaction in finally closes the transaction without committing.
				db.setTransactionSuccessful();
				result = true;
			} else {
				JBLog.debug(TAG, "SYNC PENDING!");
			}
		} catch (SQLiteException e) {
			JBLog.error(TAG, e.getMessage());
			return result;
		} finally {
			db.endTransaction();
		}
		return result;
	}

}
