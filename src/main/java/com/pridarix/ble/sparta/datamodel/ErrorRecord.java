/*
 * Stores device error reports and decodes them back into readable fields. The constructor copies
 * an ErrorReport.ErrorPayload, storing its errorData as a hex string and deriving the time from
 * the latest Epoch. getCode turns the stored code back into an ErrorReport.ErrorCode, which both
 * name and getContext rely on. getContext parses the hex context with the ErrorContext decoder for
 * that code and returns a string map keyed by the k constants. save inserts, delete removes by id
 * in a transaction, and getRecords lists one device's records by time.
 */
package com.pridarix.ble.sparta.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pridarix.ble.common.PridarixDatabase;
import com.pridarix.ble.common.utils.HexBin;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.ble.sparta.protocol.ErrorContext;
import com.pridarix.ble.sparta.protocol.ErrorReport;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.orm.Table;

import java.util.HashMap;
import java.util.Map;

@DatabaseTable(name = "error_records")
public class ErrorRecord extends Table
{
	private static final String TAG = ErrorRecord.class.getSimpleName();
	public static DatabaseTableBuilder<ErrorRecord> builder = new DatabaseTableBuilder<ErrorRecord>(ErrorRecord.class);

	@DatabaseField
	public String user_xid;

	@DatabaseField
	public long time;

	@DatabaseField
	public int sequence;

	@DatabaseField
	public int code;

	@DatabaseField
	public String context;

	@DatabaseField
	public int serialHash;

	/**
	 * Keys of the map built by getContext; the Storage, Radio and Accelerometer cases all use
	 * kErrorRecordFailureType.
	 */
	public static final  String kErrorRecordAssertLine = "errorAssertLine";
	public static final String kErrorRecordAssertFile = "errorAssertFile";
	public static final String kErrorRecordStorageCorruptedMask = "errorStorageCorruptedMask";
	public static final String kErrorRecordFailureType = "errorFailureType";
	public static final String kErrorRecordRadioErrorCode = "errorRadioErrorCode";
	public static final String kErrorRecordWatchdogLr = "errorWatchdogLr";
	public static final String kErrorRecordWatchdogPc = "errorWatchdogPc";
	public static final String kErrorRecordWatchdogServiceMask = "errorWatchdogServiceMask";
	public static final String kErrorRecordWatchdogServiceNumber = "errorWatchdogServiceNumber";
	public static final String kErrorRecordFaultr12 = "errorFaultr12";
	public static final String kErrorRecordFaultPsr = "errorFaultPsr";
	public static final String kErrorRecordFaultLr = "errorFaultLr";
	public static final String kErrorRecordFaultPc = "errorFaultPc";
	public static final String kErrorMessage = "errorMessage";

	public ErrorRecord()
	{

	}

	public ErrorRecord(ErrorReport.ErrorPayload payload, Epoch lastEpoch, int hash)
	{
		this.user_xid = SpartaManager.getInstance().getUserXid();

		// Time is the epoch's startTime column plus the payload's errorCode, so startTime 5000 and
		// errorCode 12 give 5012; without an epoch the time is 0.
		if (lastEpoch != null)
		{
			this.time = (long)lastEpoch.startTime;
			this.time += payload.errorCode;
		}
		else
			this.time = 0;

		// errorType is kept as sequence and errorFlags as code, so getCode, name and getContext
		// all interpret errorFlags.
		this.sequence = payload.errorType;
		this.code = payload.errorFlags;
		// Hex text lets the raw bytes fit a String column; getContext reverses it with
		// HexBin.fromHexString.
		this.context = HexBin.toHexString(payload.errorData);
		this.serialHash = hash;
	}

	public String name()
	{
		ErrorReport.ErrorCode code = this.getCode();
		String name = "Unknown";

		// An out-of-range code (null) and Invalid both leave the name as Unknown.
		if (code != null && code != ErrorReport.ErrorCode.Invalid)
			name = code.name();

		return name;
	}

	public ErrorReport.ErrorCode getCode()
	{
		ErrorReport.ErrorCode codeEnum = null;

		// Checks the code against the enum size first: a code of 3 maps to the fourth constant,
		// while -1, or a value equal to the number of constants, returns null instead of throwing.
		if (this.code >= 0 && this.code < ErrorReport.ErrorCode.values().length)
			codeEnum = ErrorReport.ErrorCode.values()[this.code];

		return codeEnum;
	}

	public Map<String,String> getContext()
	{
		Map<String,String> map = new HashMap<String, String>();
		byte[] data = HexBin.fromHexString(this.context);
		ErrorReport.ErrorCode code = this.getCode();

		// Null, Invalid and any code without a case below all return an empty map.
		if (code != null && code != ErrorReport.ErrorCode.Invalid)
		{
			switch (code)
			{
				case Assert:
					ErrorContext.ErrorContextAssert eca = new ErrorContext.ErrorContextAssert();
					eca.decode(data);
					map.put(ErrorRecord.kErrorRecordAssertLine, Integer.toString(eca.assertLine));
					map.put(ErrorRecord.kErrorRecordAssertFile, eca.assertFile);
					break;

				case HardFault:
					ErrorContext.ErrorContextFault ecf = new ErrorContext.ErrorContextFault();
					ecf.decode(data);
					map.put(ErrorRecord.kErrorRecordFaultPc, Integer.toString(ecf.faultPc));
					map.put(ErrorRecord.kErrorRecordFaultLr, Integer.toString(ecf.faultLr));
					map.put(ErrorRecord.kErrorRecordFaultPsr, Integer.toString(ecf.faultStatus));
					// faultAddress is stored under the Faultr12 key, and faultStatus under the Psr
					// key above.
					map.put(ErrorRecord.kErrorRecordFaultr12, Integer.toString(ecf.faultAddress));
					break;

				case SoftwareWatchDog:
					ErrorContext.ErrorContextWatchdog ecw = new ErrorContext.ErrorContextWatchdog();
					ecw.decode(data);
					// watchdogFlags goes under the service-number key and watchdogId under the
					// service-mask key.
					map.put(ErrorRecord.kErrorRecordWatchdogServiceNumber, Integer.toString(ecw.watchdogFlags));
					map.put(ErrorRecord.kErrorRecordWatchdogServiceMask, Integer.toString(ecw.watchdogId));
					map.put(ErrorRecord.kErrorRecordWatchdogLr, Integer.toString(ecw.watchdogLr));
					map.put(ErrorRecord.kErrorRecordWatchdogPc, Integer.toString(ecw.watchdogPc));
					break;

				case Storage:
					ErrorContext.ErrorContextStorage ecs = new ErrorContext.ErrorContextStorage();
					ecs.decode(data);
					map.put(ErrorRecord.kErrorRecordFailureType, Integer.toString(ecs.storageState));
					// storageOffset is stored under the corrupted-mask key.
					map.put(ErrorRecord.kErrorRecordStorageCorruptedMask, Integer.toString(ecs.storageOffset));
					break;

				case Radio:
					ErrorContext.ErrorContextRadio ecr = new ErrorContext.ErrorContextRadio();
					ecr.decode(data);
					map.put(ErrorRecord.kErrorRecordRadioErrorCode, Integer.toString(ecr.radioError));
					// radioState shares the failure-type key with the Storage and Accelerometer
					// cases.
					map.put(ErrorRecord.kErrorRecordFailureType, Integer.toString(ecr.radioState));
					break;

				case Accelerometer:
					// The accelerometer context is decoded for its failure type.
					ErrorContext.ErrorContextAccelerometer ecAccelerometer = new ErrorContext.ErrorContextAccelerometer();
					ecAccelerometer.decode(data);
					map.put(ErrorRecord.kErrorRecordFailureType, Integer.toString(ecAccelerometer.failureType));
					break;
			}
		}

		return map;
	}

	public boolean save()
	{
		SQLiteDatabase database = PridarixDatabase.getDatabase();
		return builder.insert(database, this);
	}

	public boolean delete()
	{
		boolean isSuccess = false;

		SQLiteDatabase database = PridarixDatabase.getDatabase();
		database.beginTransaction();
		try
		{
			int numDeleted = builder.delete(database, this.id);
			// Commit happens before the count is checked, so a delete that matched no row still
			// commits and returns false; finally ends the transaction in every case.
			database.setTransactionSuccessful();
			if (numDeleted > 0)
			{
				isSuccess = true;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			database.endTransaction();
		}

		return isSuccess;
	}

	public static ErrorRecord[] getRecords(int hash)
	{
		SQLiteDatabase database = PridarixDatabase.getDatabase();
		final String where = "serialHash = ?";
		final String[] whereArgs = {Integer.toString(hash)};
		// Matches on serialHash alone, so records for that device are returned for every user,
		// oldest time first.
		return builder.query(database, null, where, whereArgs, "time ASC", null);
	}
}
