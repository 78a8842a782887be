/*
 * Base for device records stored through the ORM: each row carries the user xid, a serial hash,
 * start and end times with a verified flag from an EpochDate, plus flag and reading fields.
 * Subclasses fill the readings and implement save(). The record constructor reads the user xid
 * from the SpartaManager singleton, so records get whatever user the manager holds when they are
 * built.
 */
package com.pridarix.ble.sparta.datamodel;

import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.ble.sparta.protocol.EpochDate;
import com.pridarix.ble.sparta.protocol.Tick;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.Table;
import com.pridarix.framework.utils.JBLog;

public abstract class ActivityRecord extends Table {
	protected static final String TAG = ActivityRecord.class.getSimpleName();

	// store the user xid, in any case.
	@DatabaseField
	public String user_xid;

	@DatabaseField
	public int serialHash;

	@DatabaseField
	public long startDate;

	@DatabaseField
	public long endDate;

	@DatabaseField
	public boolean isBatteryCharging;

	@DatabaseField
	public boolean isPossibleBandRemoved;
	
	@DatabaseField
	public boolean isEpochVerified;
	
	@DatabaseField
	public boolean isReplayRecord;
	
	@DatabaseField
	public int heartRate;

	
	@DatabaseField
	public int met0;

	@DatabaseField
	public int met1;

	@DatabaseField
	public int sleep_depth0;
	
	@DatabaseField
	public int sleep_depth1;
	
	public ActivityRecord() {
	}
	
	/**
	 * Copies start, end and verified flag from the epoch date; aRecord is read only for the debug
	 * log, and the remaining fields stay at their defaults until a subclass constructor sets them.
	 */
	public ActivityRecord(final Tick.TickRecord aRecord, final EpochDate date, final int serialHash) {
		this.user_xid = SpartaManager.getInstance().getUserXid();
		this.serialHash = serialHash;
		
		this.startDate = date.startTime;
		this.endDate   = date.endTime;
		this.isEpochVerified = date.verified;
		if(JBLog.isEnabled()){
			JBLog.debug(TAG,"isEpochVerified = "+isEpochVerified);
			JBLog.debug(TAG, "Start Time : %d, End time : %d, duration = %d", this.startDate, this.endDate, aRecord.field2);
		}
	}
	
	/**
	 * Stores this record in the database.
	 * 
	 * @return true if the record was stored
	 */
	public abstract boolean save();
}
