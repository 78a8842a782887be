/*
 * Builds and evolves the app's local SQLite schema through Android's SQLiteOpenHelper callbacks,
 * and hands other code one shared SqlDatabase wrapper. A static context must be set before any
 * instance is constructed. getStore then opens the writable database lazily and reuses the wrapper
 * until the wrapper reports itself closed. onCreate creates all tables, the indexes and the seed
 * rows. onUpgrade either drops and recreates everything for versions below 37, or runs a chain of
 * per-version steps inside one transaction, each step falling through to the next. The indexSpecs
 * array drives index creation and removal through a flag mask shared by creation, upgrade and the
 * public enable and disable calls.
 */
package galmerio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

/**
 * Creates the local SQLite schema, upgrades older schema versions and
 * manages the optional indexes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Shared by every instance and read by the constructor, so setContext must run first; whatever
	 * value was set last is used by each helper constructed afterward.
	 */
	private static Context context;

	/**
	 * Lazily built wrapper over the writable database. getStore replaces it once it reports
	 * closed, and close() nulls it so the next getStore reopens.
	 */
	private SqlDatabase store;

	/**
	 * Set to true only inside migrateLegacySchema, which runs only when an upgrade starts from
	 * version 37. It stays false on fresh creation, on a rebuild from below 37 and on upgrades
	 * from 38 onward, and nothing resets it for the life of the instance.
	 */
	private boolean recordingsMigrated;

	/**
	 * Static, so it must be called before the constructor; the constructor throws if it was never
	 * called or was given null.
	 */
	public static void setContext(Context context) {
		DatabaseHelper.context = context;
	}
	
	/**
	 * Lets callers learn whether this instance's upgrade rewrote TRecording from the version 37
	 * layout, which remaps recording eType values (see migrateLegacySchema).
	 */
	public boolean isRecordingsMigrated() {
		return this.recordingsMigrated;
	}
	
	/**
	 * Indexes created or dropped by applyIndexes, selected by their flags.
	 */
	
	private final DatabaseHelper.IndexSpec[] indexSpecs = new DatabaseHelper.IndexSpec[]{
			new DatabaseHelper.IndexSpec("iTSlotTs", "TSlot", 3, "tTimestamp,eSlotType,bRedundantForTime,_generatorId"), 
			new DatabaseHelper.IndexSpec("iTSlotBLT", "TSlot", 3, "tBLT,eSlotType,bRedundantForTime,_generatorId"),
			new DatabaseHelper.IndexSpec("iTSlotType", "TSlot", 3, "eSlotType,bRedundantForTime,_generatorId"), 
			new DatabaseHelper.IndexSpec("iTSlotActivityDetail1", "TSlotActivityDetail", 3, "_recordingId"), 
			new DatabaseHelper.IndexSpec("iTSlotSleepDetail1", "TSlotSleepDetail", 3, "_recordingId"),
			new DatabaseHelper.IndexSpec("iTRecording1", "TRecording", 1, "tTimeStart,tTimeEnd,eType,bRedundantForTime,eState,bDeletePend"),
			new DatabaseHelper.IndexSpec("iTRecording2", "TRecording", 1, "tTimeEnd,eType,bRedundantForTime,eState,bDeletePend"), 
			new DatabaseHelper.IndexSpec("iTRecording3", "TRecording", 1, "eType,eState,bDeletePend"), 
			new DatabaseHelper.IndexSpec("iTRecording4", "TRecording", 1, "_generatorId,eState,bDeletePend"), 
			new DatabaseHelper.IndexSpec("iTRecording5", "TRecording", 1, "eState"),
			new DatabaseHelper.IndexSpec("iTRecordingHisto", "TRecordingHistogram", 1, "_recordingId")};
	
	/**
	 * Old index names dropped by onUpgrade on every upgrade from 37 or later; DROP INDEX IF EXISTS
	 * makes this a no-op once they are gone.
	 */
	private final String[] legacyIndexNames = new String[]{"iTSlot1", "iTSlot2"};
	
	/**
	 * One managed index: a name, its table, a bit mask tested by applyIndexes, and a
	 * comma-separated column list pasted verbatim between the parentheses of CREATE INDEX.
	 */
	private class IndexSpec {

	      final String indexName;
	      final String tableName;
	      /**
	       * Tested with a bitwise AND against the mask passed to applyIndexes. Entries with 3
	       * match masks 1, 2 and -1; entries with 1 match only 1 and -1. With mask 2, for example,
	       * the three TSlot indexes and the two detail-table indexes are created, while the five
	       * TRecording indexes and the histogram index are dropped.
	       */
	      final int flags;
	      final String columns;

	      IndexSpec(String indexName, String tableName, int flags, String columns) {
	         this.indexName = indexName;
	         this.tableName = tableName;
	         this.flags = flags;
	         this.columns = columns;
	      }
	   }

	/**
	 * The context must be set beforehand through setContext. The null check can only follow
	 * super(...), because Java requires that call first, so the Error is thrown after the parent
	 * constructor has already received the null context.
	 */
	public DatabaseHelper(String dbName, int version) {
		super(context, dbName, null, version);
		if (context == null) {
			throw new Error("Need a context");
		}
	}

	public SqlDatabase getStore() {
		if (!isStoreOpen()) {
			store = null;
		}
		if (store == null) {
			store = new SqlDatabase(getWritableDatabase());
			store.execSql("PRAGMA synchronous = OFF");
		}
		return store;
	}

	/**
	 * The parent close runs before the wrapper is closed, and store is then cleared so the next
	 * getStore opens a fresh connection. The method is synchronized on the helper.
	 */
	@Override
	public synchronized void close() {
		super.close();
		if (store != null) {
			store.close();
		}
		store = null;
	}

	/**
	 * False when no wrapper has been built yet; otherwise the answer comes from the wrapper's own
	 * isOpen.
	 */
	boolean isStoreOpen() {
		return (store != null) ? store.isOpen() : false;
	}

	/**
	 * Run by the framework for a new database and by rebuildDatabase after it drops old objects.
	 * Tables come first, then applyAllIndexes builds every IndexSpec, then insertDefaultRows seeds
	 * the new tables, so the seed step has to stay last. An SQLException at any step ends the
	 * sequence there and skips every step after it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Creation order need not follow the foreign keys, because SQLite accepts REFERENCES
			// to a table that does not exist yet. TGenerator, for instance, refers to TLocation
			// and TBlob, which are created further down.
			createUserTable(db);
			createCalibrationTable(db);
			createAlarmTable(db);
			createGeneratorTable(db);
			createGeneratorVersionTable(db);
			createBatteryTable(db);
			createStatRecTable(db);
			createHardwareStatsTable(db);
			createSlotTable(db);
			createSlotActivityDetailTable(db);
			createSlotSleepDetailTable(db);
			createSlotMarkerDetailTable(db);
			createSlotRmrDetailTable(db);
			createSlotHeartDetailTable(db);
			createSlotLogDetailTable(db);
			createSlotWeightDetailTable(db);
			createRecordingTable(db);
			createRecordingHistogramTable(db);
			createRecordingTimedTable(db);
			createRecordingSleepTable(db);
			createLocationTable(db);
			createBlobTable(db);
			createBandLocalTimeTable(db);
			createAdminTable(db);
			createLogTable(db);
			createExportableTable(db);
			createHardwarePersonalityTable(db);
			createErrorTable(db);
			applyAllIndexes(db);
			insertDefaultRows(db);
		} catch (SQLException ex) {
			// creation errors are ignored
		}
	}

	/**
	 * Each createXTable method below only forwards to its matching Sql method. onCreate calls the
	 * wrappers, while upgrade steps call either a wrapper or an Sql method directly.
	 */
	private void createUserTable(SQLiteDatabase db) throws SQLException {
		createUserTableSql(db);

	}

	private void createCalibrationTable(SQLiteDatabase db) throws SQLException {
		createCalibrationTableSql(db);

	}

	private void createAlarmTable(SQLiteDatabase db) throws SQLException {
		createAlarmTableSql(db);

	}

	private void createGeneratorTable(SQLiteDatabase db) throws SQLException {
		createGeneratorTableSql(db);

	}

	private void createGeneratorVersionTable(SQLiteDatabase db)
			throws SQLException {
		createGeneratorVersionTableSql(db);

	}

	private void createBatteryTable(SQLiteDatabase db) throws SQLException {
		createBatteryTableSql(db);

	}

	private void createStatRecTable(SQLiteDatabase db) throws SQLException {
		createStatRecTableSql(db);

	}

	private void createHardwareStatsTable(SQLiteDatabase db)
			throws SQLException {
		createHardwareStatsTableSql(db);

	}

	private void createSlotTable(SQLiteDatabase db) throws SQLException {
		createSlotTableSql(db);

	}

	private void createSlotActivityDetailTable(SQLiteDatabase db)
			throws SQLException {
		createSlotActivityDetailTableSql(db);

	}

	private void createSlotSleepDetailTable(SQLiteDatabase db)
			throws SQLException {
		createSlotSleepDetailTableSql(db);

	}

	private void createSlotMarkerDetailTable(SQLiteDatabase db)
			throws SQLException {
		createSlotMarkerDetailTableSql(db);

	}

	private void createSlotRmrDetailTable(SQLiteDatabase db)
			throws SQLException {
		createSlotRmrDetailTableSql(db);

	}

	private void createSlotHeartDetailTable(SQLiteDatabase db)
			throws SQLException {
		createSlotHeartDetailTableSql(db);

	}

	private void createSlotLogDetailTable(SQLiteDatabase db)
			throws SQLException {
		createSlotLogDetailTableSql(db);

	}

	private void createSlotWeightDetailTable(SQLiteDatabase db)
			throws SQLException {
		createSlotWeightDetailTableSql(db);

	}

	private void createRecordingTable(SQLiteDatabase db) throws SQLException {
		createRecordingTableSql(db);

	}

	private void createRecordingHistogramTable(SQLiteDatabase db)
			throws SQLException {
		createRecordingHistogramTableSql(db);

	}

	private void createRecordingTimedTable(SQLiteDatabase db)
			throws SQLException {
		createRecordingTimedTableSql(db);

	}

	private void createRecordingSleepTable(SQLiteDatabase db)
			throws SQLException {
		createRecordingSleepTableSql(db);

	}

	private void createLocationTable(SQLiteDatabase db) throws SQLException {
		createLocationSql(db);

	}

	private void createBlobTable(SQLiteDatabase db) throws SQLException {
		createBlobTableSql(db);

	}

	private void createBandLocalTimeTable(SQLiteDatabase db)
			throws SQLException {
		createBandLocalTimeTableSql(db);

	}

	private void createAdminTable(SQLiteDatabase db) throws SQLException {
		createAdminTableSql(db);

	}

	private void createLogTable(SQLiteDatabase db) throws SQLException {
		createLogTableSql(db);

	}

	private void createErrorTable(SQLiteDatabase db) throws SQLException {
		createErrorTableSql(db);

	}

	private void createExportableTable(SQLiteDatabase db) throws SQLException {
		createExportableTableSql(db);
	}

	private void createHardwarePersonalityTable(SQLiteDatabase db)
			throws SQLException {
		createHardwarePersonalityTableSql(db);
	}

	/**
	 * Same layout as createUserTableSql minus szDisplayName and szTeamName. migrateLegacySchema
	 * copies into this shape, and addUserNameColumns at case 44 later appends the two columns in
	 * the same order.
	 */
	private void createUserTableLegacySql(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TUser (_id INTEGER PRIMARY KEY, nUserHeightCm DOUBLE DEFAULT 182.88,tUserBirthtime DOUBLE DEFAULT 536486400,nUserWeightKg DOUBLE DEFAULT 83.91458845,bIsFemale INTEGER DEFAULT 0,eAlertType INTEGER DEFAULT 1,nAlertDayMask INTEGER DEFAULT 0,nAlertStartTimeMins INTEGER DEFAULT 480,nAlertStopTimeMins INTEGER DEFAULT 1020,nAlertDurationMins INTEGER DEFAULT 60,nAlertThreshold INTEGER DEFAULT 10,eGoalType INTEGER DEFAULT 1,nGoalStartTimeMins INTEGER DEFAULT 480,nGoalStopTimeMins INTEGER DEFAULT 1020,nGoalThresholdCompleted INTEGER DEFAULT 10000,nGoalThresholdMajority INTEGER DEFAULT 5000,nGoalThresholdPartial INTEGER DEFAULT 1500,nLightSleepThreshold INTEGER DEFAULT 25,nAwakeThreshold INTEGER DEFAULT 150,bNapUseMxCalculatedDuration INTEGER DEFAULT 1,nNapDefaultDurationSecs INTEGER DEFAULT 1590,nNapMaxDurationSecs INTEGER DEFAULT 2700,nGoalAerobicSteps INTEGER DEFAULT 600,nGoalSleepSecs INTEGER DEFAULT 25200,nNapMxCalculatedDurationSecs INTEGER DEFAULT 1590,szUUID TEXT NOT NULL,nSnoozeDurMins INTEGER DEFAULT 10 NOT NULL)");
	}

	private void createUserTableSql(SQLiteDatabase db) {
		// szUUID is NOT NULL with no default, so every insert must supply it, as insertDefaultRows
		// and migrateLegacySchema do.
		db.execSQL("CREATE TABLE TUser (_id INTEGER PRIMARY KEY, nUserHeightCm DOUBLE DEFAULT 182.88,tUserBirthtime DOUBLE DEFAULT 536486400,nUserWeightKg DOUBLE DEFAULT 83.91458845,bIsFemale INTEGER DEFAULT 0,eAlertType INTEGER DEFAULT 1,nAlertDayMask INTEGER DEFAULT 0,nAlertStartTimeMins INTEGER DEFAULT 480,nAlertStopTimeMins INTEGER DEFAULT 1020,nAlertDurationMins INTEGER DEFAULT 60,nAlertThreshold INTEGER DEFAULT 10,eGoalType INTEGER DEFAULT 1,nGoalStartTimeMins INTEGER DEFAULT 480,nGoalStopTimeMins INTEGER DEFAULT 1020,nGoalThresholdCompleted INTEGER DEFAULT 10000,nGoalThresholdMajority INTEGER DEFAULT 5000,nGoalThresholdPartial INTEGER DEFAULT 1500,nLightSleepThreshold INTEGER DEFAULT 25,nAwakeThreshold INTEGER DEFAULT 150,bNapUseMxCalculatedDuration INTEGER DEFAULT 1,nNapDefaultDurationSecs INTEGER DEFAULT 1590,nNapMaxDurationSecs INTEGER DEFAULT 2700,nGoalAerobicSteps INTEGER DEFAULT 600,nGoalSleepSecs INTEGER DEFAULT 25200,nNapMxCalculatedDurationSecs INTEGER DEFAULT 1590,szUUID TEXT NOT NULL,nSnoozeDurMins INTEGER DEFAULT 10 NOT NULL,szDisplayName TEXT DEFAULT NULL,szTeamName TEXT DEFAULT NULL)");
	}

	private void createCalibrationTableSql(SQLiteDatabase db) {
		// _userId defaults to 1, which is the id the first row inserted into an empty TUser
		// receives, as insertDefaultRows does on a new database.
		db.execSQL("CREATE TABLE TCalibration (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,eType INTEGER DEFAULT 1,tTimestamp DOUBLE NOT NULL,nDataLength INTEGER DEFAULT 0,blobData BLOB,FOREIGN KEY (_userId) REFERENCES TUser(_id))");
	}

	private void createAlarmTableSql(SQLiteDatabase db) {
		// _blobId is nullable and points into TBlob, where migrateLegacySchema moves each old
		// alarm's userData.
		db.execSQL("CREATE TABLE TAlarm (_id INTEGER PRIMARY KEY, _userId INTEGER NOT NULL,_blobId INTEGER DEFAULT NULL,eAlarmType INTEGER NOT NULL,bIsEnabled INTEGER DEFAULT 1,nAlarmStopTimeMins INTEGER DEFAULT 480,nAlarmDayMask INTEGER DEFAULT 0,win_nWindowMins INTEGER DEFAULT 0,dur_nDurationMins INTEGER DEFAULT 0,cyc_nCycles INTEGER DEFAULT 0,cyc_nDurationMins INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
	}

	@SuppressWarnings("unused")
	private void createGeneratorTableLegacySql(SQLiteDatabase db) {
		// Legacy TGenerator shape used only by migrateLegacySchema. Later upgrade steps append
		// columns with ALTER TABLE until the table matches createGeneratorTableSql.
		db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
	}

	private void createGeneratorVersionTableSql(SQLiteDatabase db) {
		// Firmware version rows per generator. migrateLegacySchema reads the newest row by
		// tUpdateTime for each generator to fill szFirmwareVer.
		db.execSQL("CREATE TABLE TGeneratorVersion (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,szVersionId TEXT NOT NULL,tUpdateTime INTEGER,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
	}

	private void createBatteryTableSql(SQLiteDatabase db) {
		// migrateLegacySchema derives TGenerator.nBatteryLevel from the newest nVoltage stored
		// here.
		db.execSQL("CREATE TABLE TBattery (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,nPercent DOUBLE NOT NULL,nVoltage DOUBLE NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
	}

	private void createStatRecTableSql(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TStatRec (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,nSecondsActive INTEGER NOT NULL,nSecondsRest INTEGER NOT NULL,nSecondsIdle INTEGER NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
	}

	private void createHardwareStatsTableSql(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE THardwareStats (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,nVibratorOnSecs INTEGER NOT NULL,nLedOnSecs INTEGER NOT NULL,nGmtOffset INTEGER NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
	}

	private void createSlotTableSql(SQLiteDatabase db) {
		// UNIQUE(_generatorId,nUniqueRecId) lets a generator store a given record id only once;
		// inserting the same pair again fails under the default conflict rule. During migration,
		// tBlt is computed as tTimestamp plus nOffsetFromGmtSecs.
		db.execSQL("CREATE TABLE TSlot (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,_locationId INTEGER DEFAULT 0,nUniqueRecId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,nOffsetFromGmtSecs INTEGER DEFAULT 0,tBlt DOUBLE NOT NULL,bRedundantForTime INTEGER DEFAULT 0,eSlotType INTEGER NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id), UNIQUE (_generatorId,nUniqueRecId))");
	}

	private void createSlotActivityDetailTableSql(SQLiteDatabase db) {
		// _slotId is the primary key, so each TSlot has at most one activity detail row.
		// _recordingId defaults to 0, which is the value migrateLegacySchema leaves for slots with
		// no TSegmentSlots entry.
		db.execSQL("CREATE TABLE TSlotActivityDetail (_slotId INTEGER PRIMARY KEY,_recordingId INTEGER DEFAULT 0,nDistanceM DOUBLE DEFAULT 0.0,nSteps INTEGER DEFAULT 0,nKCals DOUBLE DEFAULT 0.0,nActiveTime DOUBLE DEFAULT 0.0,bIsAerobic INTEGER DEFAULT 0,eActivityType INTEGER DEFAULT " + ActivityType.UNDEFINED + ",FOREIGN KEY (_slotId) REFERENCES TSlot(_id),FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
	}

	private void createSlotSleepDetailTableSql(SQLiteDatabase db) {
		// Like the activity detail table, this holds one row per slot, keyed by _slotId.
		db.execSQL("CREATE TABLE TSlotSleepDetail ( _slotId INTEGER PRIMARY KEY,_recordingId INTEGER DEFAULT 0,eSleepType INTEGER DEFAULT " + SleepState.UNDEFINED + ",nSleepMetric INTEGER DEFAULT 0,FOREIGN KEY (_recordingId) REFERENCES TRecording(_id),FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
	}

	private void createSlotMarkerDetailTableSql(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TSlotMarkerDetail ( _slotId INTEGER PRIMARY KEY,eMarkerType INTEGER NOT NULL,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
	}

	private void createSlotRmrDetailTableSql(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TSlotRMRDetail ( _slotId INTEGER PRIMARY KEY,nRMRKCals DOUBLE NOT NULL,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
	}

	private void createSlotHeartDetailTableSql(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TSlotHeartDetail ( _slotId INTEGER PRIMARY KEY,nBPM INTEGER NOT NULL,eSensorType INTEGER DEFAULT " + SensorType.UNDEFINED + ",eSensorLoc INTEGER DEFAULT " + WearLocation.UNDEFINED + ",nSignalStrength DOUBLE DEFAULT 0.0,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
	}

	private void createSlotLogDetailTableSql(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TSlotLogDetail ( _slotId INTEGER PRIMARY KEY,eLogType INTEGER NOT NULL,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
	}

	private void createSlotWeightDetailTableSql(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TSlotWeightDetail ( _slotId INTEGER PRIMARY KEY,nWeightKg DOUBLE NOT NULL,nBodyFatPct DOUBLE DEFAULT 0.0,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
	}

	private void createRecordingTableSql(SQLiteDatabase db) {
		// Start and end each keep a timestamp, a GMT offset and a BLT value, and
		// migrateLegacySchema fills each BLT as the timestamp plus its offset. _heartRateStart and
		// _heartRateEnd each carry two foreign keys, to TSlotHeartDetail._slotId and to TSlot._id;
		// these share values because the detail table is keyed by slot id.
		// UNIQUE(nUniqueRecId,_generatorId) allows one row per record id per generator.
		db.execSQL("CREATE TABLE TRecording ( _id INTEGER PRIMARY KEY,_generatorId INTEGER NOT NULL,_locationId INTEGER NOT NULL,_blobId INTEGER DEFAULT 0,nAutoName INTEGER DEFAULT NULL,nUniqueRecId INTEGER DEFAULT 0,tTimeStart DOUBLE NOT NULL,nOffsetFromGmtSecsStart INTEGER NOT NULL,tTimeBLTStart DOUBLE NOT NULL,tTimeEnd DOUBLE DEFAULT 0,nOffsetFromGmtSecsEnd INTEGER NOT NULL,tTimeBLTEnd DOUBLE NOT NULL,nDurationS DOUBLE NOT NULL,eType INTEGER NOT NULL,eState INTEGER NOT NULL,bDeletePend INTEGER DEFAULT 0,szRecordingName TEXT,bRedundantForTime INTEGER DEFAULT 0,_heartRateStart INTEGER DEFAULT NULL,_heartRateEnd   INTEGER DEFAULT NULL,nFlags INTEGER DEFAULT 0,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id),FOREIGN KEY (_heartRateStart) REFERENCES TSlotHeartDetail(_slotId),FOREIGN KEY (_heartRateEnd) REFERENCES TSlotHeartDetail(_slotId),FOREIGN KEY (_heartRateStart) REFERENCES TSlot(_id),FOREIGN KEY (_heartRateEnd) REFERENCES TSlot(_id),UNIQUE (nUniqueRecId,_generatorId))");
	}

	private void createRecordingHistogramTableSql(SQLiteDatabase db) {
		// Many histogram rows per recording, each keyed by its own _id. iTRecordingHisto indexes
		// _recordingId for lookups by recording.
		db.execSQL("CREATE TABLE TRecordingHistogram (_id INTEGER PRIMARY KEY , _recordingId INTEGER NOT NULL,nCadMs INTEGER DEFAULT 0,nStepCount INTEGER DEFAULT 0,FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
	}

	private void createRecordingTimedTableSql(SQLiteDatabase db) {
		// One row per timed recording, keyed by the recording id, holding step, distance and
		// calibration totals.
		db.execSQL("CREATE TABLE TRecordingTimed ( _recordingId INTEGER PRIMARY KEY,nDistanceM DOUBLE DEFAULT 0.0,nSteps INTEGER DEFAULT 0,nKiloCalories DOUBLE DEFAULT 0.0,nActiveTimeS DOUBLE DEFAULT 0.0,bCanUseToCalibrate INTEGER DEFAULT 0,bCalibrationPending INTEGER DEFAULT 0,nCalibratedDistanceM DOUBLE DEFAULT 0,eCalState INTEGER DEFAULT " + CalibrationMode.UNDEFINED + ",FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
	}

	@SuppressWarnings("unused")
	private void createRecordingSleepLegacySql(SQLiteDatabase db) {
		// Legacy TRecordingSleep without the three measurement columns; addSleepMeasurementColumns
		// later appends them to match createRecordingSleepTableSql.
		db.execSQL("CREATE TABLE TRecordingSleep ( _recordingId INTEGER PRIMARY KEY,nTimeToSleep INTEGER DEFAULT 0,nTotalSecsLight INTEGER DEFAULT 0,nTotalSecsDeep INTEGER DEFAULT 0,nTotalSecsAwake INTEGER DEFAULT 0,nTotalDeepToLightTransitions INTEGER DEFAULT 0,nTotalLightToDeepTransitions INTEGER DEFAULT 0,nTotalSleepToAwakeTransitions INTEGER DEFAULT 0,nTotalAwakeToSleepTransitions INTEGER DEFAULT 0,FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
	}
	
	@SuppressWarnings("unused")
	private void createLocationLegacySql(SQLiteDatabase db) {
		// Legacy TLocation without tTimestamp, which upgradeStatRecAndLocation adds at case 38.
		db.execSQL("CREATE TABLE TLocation (_id INTEGER PRIMARY KEY,nLat DOUBLE NOT NULL,nLon DOUBLE NOT NULL,nAlt DOUBLE NOT NULL)");
	}

	private void createLocationSql(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TLocation (_id INTEGER PRIMARY KEY,nLat DOUBLE NOT NULL,nLon DOUBLE NOT NULL,nAlt DOUBLE NOT NULL,tTimestamp DOUBLE DEFAULT 0)");
	}

	private void createBlobTableSql(SQLiteDatabase db) {
		// Blob storage referenced by _blobId in TAlarm, TGenerator and TRecording.
		db.execSQL("CREATE TABLE TBlob (_id INTEGER PRIMARY KEY, blob BLOB)");
	}

	private void createBandLocalTimeTableSql(SQLiteDatabase db) {
		// No key or unique constraint, so the same timestamp may appear with several offsets;
		// removeDuplicateBandLocalTimes cleans up one such case.
		db.execSQL("CREATE TABLE TBandLocalTime (tTimestamp DOUBLE NOT NULL,nOffsetFromGmtSecs INTEGER NOT NULL )");
	}

	@SuppressWarnings("unused")
	private void createAdminLegacySql(SQLiteDatabase db) {
		// Legacy TAdmin without nSleepStopStepThreshold and with '%u' name formats, used only by
		// migrateLegacySchema.
		db.execSQL("CREATE TABLE TAdmin (bIsSample INTEGER DEFAULT 0,tLastSyncTime DOUBLE DEFAULT 0.0,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %u',szDefaultBandNameFormat TEXT DEFAULT 'Band %u',bDefaultBandNameEnabled INTEGER DEFAULT 0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0,bRMRCaloriesEnabled INTEGER DEFAULT 1)");
	}

	private void createLogTableSql(SQLiteDatabase db) {
		// AUTOINCREMENT stops SQLite from reusing the ids of deleted rows, so log ids keep rising.
		db.execSQL("CREATE TABLE TLog ( _id INTEGER PRIMARY KEY AUTOINCREMENT,tTimestamp DOUBLE NOT NULL,szText TEXT NOT NULL)");
	}

	private void createErrorTableSql(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TError ( _id INTEGER PRIMARY KEY AUTOINCREMENT,tTimestamp DOUBLE NOT NULL,szErrorMessage TEXT NOT NULL,szAdditionalInfo TEXT)");
	}

	private void createRecordingSleepTableSql(SQLiteDatabase db) {
		// eMeasurementSite defaults to the code of WearPosition.UNSUPPORTED, the same default that
		// addSleepMeasurementColumns gives upgraded tables.
		db.execSQL("CREATE TABLE TRecordingSleep ( _recordingId INTEGER PRIMARY KEY,nTimeToSleep INTEGER DEFAULT 0,nTotalSecsLight INTEGER DEFAULT 0,nTotalSecsDeep INTEGER DEFAULT 0,nTotalSecsAwake INTEGER DEFAULT 0,nTotalDeepToLightTransitions INTEGER DEFAULT 0,nTotalLightToDeepTransitions INTEGER DEFAULT 0,nTotalSleepToAwakeTransitions INTEGER DEFAULT 0,nTotalAwakeToSleepTransitions INTEGER DEFAULT 0,eMeasurementSite INTEGER DEFAULT " + WearPosition.UNSUPPORTED.getCode() + ",nMeasurementSensitivity INTEGER DEFAULT 0,nMeasurementType INTEGER DEFAULT 0,FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
	}

	@SuppressWarnings("unused")
	private void createAdminWithStepThresholdSql(SQLiteDatabase db) {
		// Same columns as createAdminTableSql but with '%u' format defaults. rebuildAdminTable
		// uses this shape at case 53, and updateAdminNameFormats switches existing rows to '%d' at
		// case 57.
		db.execSQL("CREATE TABLE TAdmin (bIsSample INTEGER DEFAULT 0,tLastSyncTime DOUBLE DEFAULT 0.0,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %u',szDefaultBandNameFormat TEXT DEFAULT 'Band %u',bDefaultBandNameEnabled INTEGER DEFAULT 0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0,bRMRCaloriesEnabled INTEGER DEFAULT 1,nSleepStopStepThreshold INTEGER DEFAULT 250)");
	}
	
	@SuppressWarnings("unused")
	private void createExportableLegacySql(SQLiteDatabase db) {
		// Legacy TExportable without itemIdEx, created by populateExportable and extended by
		// addExportableItemIdEx. The composite primary key allows one row per item type and id.
		// tTimestamp defaults to SQLite's CURRENT_TIMESTAMP, which is UTC text even though the
		// column is declared INTEGER.
		db.execSQL("CREATE TABLE TExportable (eItemType INTEGER NOT NULL,itemId  INTEGER NOT NULL,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(eItemType,itemId)) ");
	}
	
	private void createExportableTableSql(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TExportable (eItemType INTEGER NOT NULL,itemId  INTEGER NOT NULL,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,itemIdEx TEXT DEFAULT NULL,PRIMARY KEY(eItemType,itemId)) ");
	}
	
	private void createHardwarePersonalityTableSql(SQLiteDatabase db) {
		// Rows are keyed on platform, brand, model and personality type together, and the blob is
		// required.
		db.execSQL("CREATE TABLE THardwarePersonality (nHardwarePlatform INTEGER NOT NULL,nBrand INTEGER DEFAULT NULL,nModel INTEGER DEFAULT NULL,nPersonalityType INTEGER NOT NULL,blob BLOB NOT NULL,PRIMARY KEY (nHardwarePlatform,nBrand,nModel,nPersonalityType))");
	}
	
	private void createAdminTableSql(SQLiteDatabase db) {
		// insertDefaultRows adds a row that holds every default declared here. Upgraded databases
		// reach this layout through rebuildAdminTable and updateAdminNameFormats, although their
		// column defaults stay '%u'.
		db.execSQL("CREATE TABLE TAdmin (bIsSample INTEGER DEFAULT 0,tLastSyncTime DOUBLE DEFAULT 0.0,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %d',szDefaultBandNameFormat TEXT DEFAULT 'Band %d',bDefaultBandNameEnabled INTEGER DEFAULT 0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0,bRMRCaloriesEnabled INTEGER DEFAULT 1,nSleepStopStepThreshold INTEGER DEFAULT 250)");
	}

	/**
	 * The current table that is used
	 */
	private void createGeneratorTableSql(SQLiteDatabase db) {
		// The columns follow the legacy TGenerator order, then the ALTER TABLE additions in
		// upgrade order: protocol columns, sleep site, DFU flavor, channel type, DST, production,
		// sleep-stop dirty flag and MAC addresses. A fresh table and an upgraded one therefore end
		// with the same column order.
		db.execSQL("CREATE TABLE TGenerator ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "_userId INTEGER DEFAULT 1,"
				+ "_locationId INTEGER DEFAULT 0,"
				+ "_blobId INTEGER DEFAULT 0,"
				+ "szIdentifier TEXT NOT NULL,"
				+ "nAutoName INTEGER DEFAULT NULL,"
				+ "szGeneratorName TEXT,"
				+ "nLastUniqueRecordIdReceived INTEGER DEFAULT 0,"
				+ "bInvalid INTEGER DEFAULT 0,"
				+ "nStorageUUID INTEGER DEFAULT 0,"
				+ "nUserPriority INTEGER DEFAULT 0,"
				+ "bResetCalOnNextSync INTEGER DEFAULT 0,"
				+ "eType INTEGER DEFAULT 1,"
				+ "tLastSyncTime DOUBLE DEFAULT 0,"
				+ "nPlatformId INTEGER DEFAULT 0,"
				+ "tCreateTime INTEGER DEFAULT 0,"
				+ "nFlags INTEGER DEFAULT 0,"
				+ "szUuidBle TEXT DEFAULT '',"
				+ "tLastSyncOldest INTEGER DEFAULT 0,"
				+ "tLastSyncNewest INTEGER DEFAULT 0,"
				+ "nHostGmtOffsetLastSync INTEGER DEFAULT 0,"
				+ "nGmtOffsetOldest INTEGER DEFAULT 0,"
				+ "nGmtOffsetNewest INTEGER DEFAULT 0,"
				+ "nBatteryLevel INTEGER DEFAULT 0,"
				+ "tBatteryLevel INTEGER DEFAULT 0,"
				+ "nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,"
				+ "szFirmwareVer TEXT DEFAULT '',"
				+ "nDirtyAlarm INTEGER DEFAULT 0,"
				+ "nDirtyGoal INTEGER DEFAULT 0,"
				+ "nDirtyAlert INTEGER DEFAULT 0,"
				+ "nDirtyNap INTEGER DEFAULT 0,"
				+ "nDirtyCal INTEGER DEFAULT 0,"
				+ "nProtocolId INTEGER DEFAULT 0,"
				+ "blobPduBits BLOB DEFAULT NULL,"
				+ "eSleepMeasurementSite INTEGER DEFAULT 0,"
				+ "eDfuFlavor INTEGER DEFAULT " 	+ SyncProtocol.UNDEFINED.getCode() + ","
				+ "eChannelType INTEGER DEFAULT 0,"
				+ "nNextDstLastEpochSent INTEGER DEFAULT 1,"
				+ "nNextDstLastOffsetSent INTEGER DEFAULT 0,"
				+ "nNextDstLastDstFlagSent INTEGER DEFAULT 0,"
				+ "nProdYear INTEGER DEFAULT -1,"
				+ "nProdMonth INTEGER DEFAULT -1,"
				+ "nProdDay INTEGER DEFAULT -1,"
				+ "nProdConfig INTEGER DEFAULT -1,"
				+ "nProdHardwareRev INTEGER DEFAULT -1,"
				+ "nProdOtherInfo INTEGER DEFAULT -1,"
				+ "nProdTestInfo INTEGER DEFAULT -1,"
				+ "nDirtySleepStopStepThreshold INTEGER DEFAULT 0,"
				+ "szBleMacAddress TEXT DEFAULT '',"
				+ "szWifiMacAddress TEXT DEFAULT '',"
				+ "FOREIGN KEY (_userId) REFERENCES TUser(_id)," 
				+ "FOREIGN KEY (_locationId) REFERENCES TLocation(_id),"
				+ "FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
	}

	/**
	 * Seeds a fresh database with one TAdmin row of defaults, one user with a random UUID plus its
	 * TExportable entry, and three TGenerator rows. It must run after all tables exist.
	 */
	private void insertDefaultRows(SQLiteDatabase db) {
		db.execSQL("INSERT INTO TAdmin DEFAULT VALUES");

		ContentValues user = new ContentValues();
		user.put("szUUID", UUID.randomUUID().toString());
		db.insert("TUser", (String) null, user);
		// Copies the id of each TUser row into TExportable as a UserConfig item; on a fresh
		// database that is only the user just inserted.
		db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT "+ DataType.UserConfig.getCode() + ",_id FROM TUser");

		ContentValues userGen = new ContentValues();
		// The user generator sets no name and no nUserPriority, so it keeps the column default 0;
		// the server below gets -10 and the local generator 10001.
		userGen.put("szIdentifier", "UUUUUUUU");
		userGen.put("nPlatformId", 254);
		userGen.put("eType", GeneratorType.USER.getCode());
		userGen.put("eChannelType", ConnectionType.NONE.getCode());
		userGen.put("tCreateTime", TimeUtil.nowSeconds());
		userGen.put("nFlags", 2);
		db.insert("TGenerator", (String) null, userGen);

		ContentValues server = new ContentValues();
		server.put("szGeneratorName", "SERVER");
		server.put("szIdentifier", "SSSSSSSS");
		server.put("nPlatformId", 251);
		server.put("eType", GeneratorType.SERVER.getCode());
		server.put("eChannelType", ConnectionType.NONE.getCode());
		server.put("tCreateTime", TimeUtil.nowSeconds());
		server.put("nUserPriority", -10);
		server.put("nFlags", 2);
		db.insert("TGenerator", (String) null, server);

		// The local generator gets the same value in szUuidBle and szBleMacAddress.
		// addMacAddressColumns produces the same result on upgraded databases, because that value
		// matches its six-pair pattern.
		ContentValues localb = new ContentValues();
		localb.put("szGeneratorName", "LB");
		localb.put("szIdentifier", "303030303030");
		localb.put("nPlatformId", 253);
		localb.put("eType", GeneratorType.EMU_LOCAL.getCode());
		localb.put("eChannelType", ConnectionType.BLE.getCode());
		localb.put("szUuidBle", "FF:FF:FF:00:00:00");
		localb.put("szBleMacAddress", "FF:FF:FF:00:00:00");
		localb.put("tCreateTime", TimeUtil.nowSeconds());
		localb.put("nUserPriority", 10001);
		localb.put("nFlags", 2);
		localb.put("eSleepMeasurementSite", WearPosition.MATTRESS.getCode());
		db.insert("TGenerator", (String) null, localb);
	}

	/**
	 * Two paths. Below 37, the whole schema is dropped and recreated, discarding stored rows. From
	 * 37 on, every step runs in one transaction: if a step throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls the whole upgrade back. newVersion is not consulted, so the
	 * steps always run through the case 58 step.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 37) {
			rebuildDatabase(db);
		} else {
			db.beginTransaction();
			
			try {
				// db is passed rather than going through getStore, because getStore would call
				// getWritableDatabase while this database is still being opened. Mask 0 matches no
				// flags, so every managed index is dropped before any table is rewritten. The
				// applyIndexes(1, db) call after the switch then builds them all on the final
				// tables.
				applyIndexes(0, db);
				dropLegacyIndexes(db);
				// No case has a break, so execution starts at the old version's case and runs
				// every later step down to the last. Upgrading from 55, for example, runs
				// addExportableItemIdEx, upgradeHardwarePersonalityTable, updateAdminNameFormats
				// and addMacAddressColumns. A version above 58 matches no case and only has its
				// indexes rebuilt. A step appended at the bottom runs for every older version.
				switch(oldVersion) {
				   case 37:
					   migrateLegacySchema(db);
					case 38:
					   upgradeStatRecAndLocation(db);
					case 39:
					   removeDuplicateBandLocalTimes(db);
					case 40:
					   upgradeErrorTable(db);
					case 41:
					   addGeneratorProtocolColumns(db);
					case 42:
					   recreateHardwareStatsTable(db);
					case 43:
					   addSleepMeasurementColumns(db);
					case 44:
					   addUserNameColumns(db);
					case 45:
					   seedDefaultGenerators(db);
					// Versions 46 and 47 share one entry point, so both run assignDfuFlavors and
					// everything after it.
					case 46:
					case 47:
					   assignDfuFlavors(db);
					case 48:
					   assignChannelTypes(db);
					case 49:
					   addDstColumns(db);
					case 50:
					   addProductionColumns(db);
					case 51:
					   setEmuChannelType(db);
					case 52:
					   addSleepStopStepColumns(db);
					case 53:
					   rebuildAdminTable(db);
					case 54:
					   populateExportable(db);
					case 55:
					   addExportableItemIdEx(db);
					case 56:
					   upgradeHardwarePersonalityTable(db);
					case 57:
					   updateAdminNameFormats(db);
					case 58:
					   addMacAddressColumns(db);
				   }
				// Every IndexSpec has bit 1 set, so all managed indexes are created again.
				applyIndexes(1,db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

	}
	
	/**
	 * Drops the listed tables (current and older names), two triggers and the indexes named by
	 * dropIndexes within its own transaction, then reruns onCreate on what is left. Every row in
	 * the dropped tables is discarded.
	 */
	private void rebuildDatabase(SQLiteDatabase db) {
		String[] allTables = new String[]{"TAdmin", 
				"TDaily", 
				"TNightly", 
				"TGenerator", 
				"TGeneratorVersion", 
				"TSlot", 
				"TRecording", 
				"TSegment", 
				"TSegmentSlots", 
				"TRecordingHistogram", 
				"TLocation", 
				"TSegmentLocations", 
				"TUser", 
				"TCalibration", 
				"TBandLocalTime", 
				"TAlarm", 
				"TBattery", 
				"TStatRec", 
				"TBlob", 
				"TUserLastSync", 
				"TAlarmLastSync", 
				"TRecordingSlots", 
				"TSlots"};
		String[] allTriggers = new String[]{"TRecording_delete", "TSegment_delete"};

		db.beginTransaction();

		int i;
		try {
			// IF EXISTS lets one list serve databases of any older layout; names that are absent
			// from a given file are skipped.
			for(i = 0; i < allTables.length; ++i) {
				db.execSQL("DROP TABLE IF EXISTS " + allTables[i]);
			}

			for(i = 0; i < allTriggers.length; ++i) {
				db.execSQL("DROP TRIGGER IF EXISTS " + allTriggers[i]);
			}

			dropIndexes(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Recreates the schema and seed rows as for a new install, under onCreate's own
		// SQLException handling.
		this.onCreate(db);
	}
	
	/**
	 * With DROP INDEX IF EXISTS, names that repeat in this list, or that no longer exist, are
	 * simply skipped.
	 */
	private void dropIndexes(SQLiteDatabase db){
		String[] allIndexes = new String[]{ // drop all index
				"iTGeneratorVersion",
				"iTSlots1",
				"iTSlots2",
				"iTSlots3",
				"iTSlots4",
				"iTSlots5",
				"iTSlots6",
				"iTSlots7",
				"iTRecording1",
				"iTRecording2",
				"iTRecording3",
				"iTRecording4",
				"iTRecording5",
				"iTRecordingSlots",
				"iTSegmentSlots",
				"iTRecordingHisto",
				"iTSlot1",
				"iTSlot2",
				"iTSlotActivityDetail1",
				"iTSlotSleepDetail1",
				"iTRecording1",
				"iTRecording2",
				"iTRecording3",
				"iTRecording4",
				"iTRecordingHisto"};
		for(int i = 0; i < allIndexes.length; ++i) {
			db.execSQL("DROP INDEX IF EXISTS " + allIndexes[i]);
		}
	}

	/**
	 * Converts a version 37 database to the 38 layout. Most tables are renamed aside, recreated in
	 * the legacy shapes defined above, refilled with INSERT ... SELECT, and then the old copy is
	 * dropped. Tables that later cases still extend are created in their legacy shape so those
	 * cases can append columns. Order matters: TLocation is refilled before TGenerator, TSlot and
	 * TRecording look up location ids in it, and TSlots is read for locations and slots before it
	 * is dropped.
	 */
	private void migrateLegacySchema(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS TUserLastSync");
		db.execSQL("DROP TABLE IF EXISTS TAlarmLastSync");
		db.execSQL("ALTER TABLE TUser RENAME TO TUserOld");
		createUserTableLegacySql(db);
		// The UUID is generated once in Java and spliced in as a literal, so every row copied from
		// TUserOld receives the same szUUID, and each gets nSnoozeDurMins 10.
		db.execSQL("INSERT INTO TUser SELECT "
				+ "_id,"
				+ "nUserHeightCm,"
				+ "tUserBirthTime,"
				+ "nUserWeightKg,"
				+ "bIsFemale,"
				+ "eAlertType,"
				+ "nAlertDayMask,"
				+ "nAlertStartTimeMins,"
				+ "nAlertStopTimeMins,"
				+ "nAlertDurationMins,"
				+ "nAlertThreshold,"
				+ "eGoalType,"
				+ "nGoalStartTimeMins,"
				+ "nGoalStopTimeMins,"
				+ "nGoalThresholdCompleted,"
				+ "nGoalThresholdMajority,"
				+ "nGoalThresholdPartial,"
				+ "nLightSleepThreshold,"
				+ "nAwakeThreshold,"
				+ "bNapUseMxCalculatedDuration,"
				+ "nNapDefaultDurationSecs,"
				+ "nNapMaxDurationSecs,"
				+ "nGoalAerobicSteps,"
				+ "nGoalSleepSecs,"
				+ "nNapMxCalculatedDurationSecs, '" 
				+ UUID.randomUUID().toString() + "',10 FROM TUserOld");
		db.execSQL("DROP TABLE TUserOld");
		db.execSQL("ALTER TABLE TCalibration RENAME TO TCalibrationOld");
		createCalibrationTableSql(db);
		// SELECT * copies by position, so TCalibrationOld must have the same column count and
		// order as the new TCalibration.
		db.execSQL("INSERT INTO TCalibration SELECT * FROM TCalibrationOld");
		db.execSQL("DROP TABLE TCalibrationOld");
		createBlobTableSql(db);
		db.execSQL("ALTER TABLE TAlarm RENAME TO TAlarmOld");
		createAlarmTableSql(db);
		// _blobId is written as NULL here and filled once the blobs exist in TBlob below.
		db.execSQL("INSERT INTO TAlarm SELECT "
				+ "_id,"
				+ "nUserId,"
				+ "NULL,"
				+ "eAlarmType,"
				+ "bIsEnabled,"
				+ "nAlarmStopTimeMins,"
				+ "nAlarmDayMask,"
				+ "win_nWindowMins,"
				+ "dur_nDurationMins,"
				+ "cyc_nCycles,"
				+ "cyc_nDurationMins FROM TAlarmOld");
		db.execSQL("INSERT INTO TBlob (blob) SELECT userData FROM TAlarmOld");
		// Each alarm gets the id of a TBlob row whose content equals its old userData. For alarm 5
		// with userData X, the blob row inserted for X is found and its id written to alarm 5. A
		// NULL userData never compares equal, so its _blobId stays NULL. When several blobs hold
		// the same bytes, the subquery takes the first row it finds.
		db.execSQL("UPDATE TAlarm SET _blobId=(SELECT TBlob._id FROM TBlob JOIN TAlarmOld ON TAlarm._id=TAlarmOld._id WHERE TBlob.blob=TAlarmOld.userData)");
		db.execSQL("DROP TABLE TAlarmOld");

		db.execSQL("DROP TABLE TLocation");
		createLocationLegacySql(db);
		// NULL in the id column lets SQLite assign a new rowid to each distinct latitude,
		// longitude and altitude triple taken from the slots.
		db.execSQL("INSERT INTO TLocation SELECT DISTINCT NULL,nLatitude,nLongitude,nAltitudeM FROM TSlots");

		db.execSQL("ALTER TABLE TGenerator RENAME TO TGeneratorOld");
		createGeneratorTableLegacySql(db);

		db.execSQL("INSERT INTO TGenerator"
				+ "("
				+ "_id,"
				+ "_userId,"
				+ "szIdentifier,"
				+ "szGeneratorName,"
				+ "nLastUniqueRecordIdReceived,"
				+ "bInvalid,"
				+ "nStorageUUID,"
				+ "nUserPriority,"
				+ "bResetCalOnNextSync,"
				+ "eType,"
				+ "tLastSyncTime,"
				+ "nPlatformId"
				+ ") SELECT "
				+ "_id,"
				+ "nUserId,"
				+ "szIdentifier,"
				+ "szGeneratorName,"
				+ "nLastUniqueRecordIdReceived,"
				+ "bInvalid,"
				+ "nStorageUUID,"
				+ "nUserPriority,"
				+ "bResetCalOnNextSync,"
				+ "eType,"
				+ "tLastSyncTime,"
				+ "nPlatformId FROM TGeneratorOld");

		// Generator positions pass through a temp table so that duplicates collapse and only
		// triples not already in TLocation are added; altitude is recorded as 0.
		db.execSQL("CREATE TEMP TABLE TGenLocs (nLat DOUBLE,nLon DOUBLE,nAlt DOUBLE)");
		db.execSQL("INSERT INTO TGenLocs "
				+ "SELECT DISTINCT nLastLatitude,nLastLongitude,0 FROM "
				+ "TGeneratorOld");
		db.execSQL("INSERT INTO TLocation "
				+ "(nLat,nLon,nAlt) "
				+ "SELECT nLat,nLon,nAlt FROM TGenLocs "
				+ "WHERE NOT EXISTS (SELECT 1 FROM TLocation "
				+ "WHERE TGenLocs.nLat=TLocation.nLat AND TGenLocs.nLon=TLocation.nLon AND TGenLocs.nAlt=TLocation.nAlt)");
		db.execSQL("DROP TABLE TGenLocs");

		// Generators are matched to a location on latitude and longitude only. A generator with no
		// match gets NULL, and one matching several rows gets the first found.
		db.execSQL("UPDATE TGenerator SET _locationId="
				+ "(SELECT TLocation._id FROM TLocation JOIN TGeneratorOld "
				+ "ON TGenerator._id=TGeneratorOld._id "
				+ "WHERE nLat=nLastLatitude AND nLon=nLastLongitude)");
		db.execSQL("DROP TABLE TGeneratorOld");

		// The subqueries do not reference the row being updated, so every WIRED or BLE generator
		// receives the same newest battery row and newest band offset. The level is voltage scaled
		// against 4.1 and capped at 100: 3.69 gives 3.69*100/4.1 = 90, while 4.3 gives about
		// 104.9, which is capped to 100.
		db.execSQL("UPDATE TGenerator "
				+ "SET nBatteryLevel=(SELECT round(min(nVoltage*100/4.1,100),0) FROM TBattery ORDER BY tTimestamp DESC LIMIT 1),"
				+ "tBatteryLevel=(SELECT tTimestamp FROM TBattery ORDER BY tTimestamp DESC LIMIT 1), "
				+ "nHostGmtOffsetBatteryLevel=(SELECT nOffsetFromGmtSecs FROM TBandLocalTime ORDER BY tTimestamp DESC LIMIT 1) "
				+ "WHERE eType IN (" + GeneratorType.WIRED.getCode() + "," + GeneratorType.BLE.getCode() + ")");

		// Rename, recreate and copy with SELECT *, which needs an identical column order; TBattery
		// is handled the same way below.
		db.execSQL("ALTER TABLE TGeneratorVersion RENAME TO old_gv");
		createGeneratorVersionTableSql(db);
		db.execSQL("INSERT INTO TGeneratorVersion SELECT * FROM old_gv");
		db.execSQL("DROP TABLE old_gv");

		// For each WIRED or BLE generator, the newest szVersionId by tUpdateTime becomes
		// szFirmwareVer, or 0.0.0 when it has no version rows. Each inner cursor is closed before
		// the next generator is read.
		Cursor generators = db.query("TGenerator", new String[]{"_id"}, "eType IN (?,?)", new String[]{String.valueOf(GeneratorType.WIRED.getCode()), String.valueOf(GeneratorType.BLE.getCode())}, (String)null, (String)null, (String)null, (String)null);
		while (generators.moveToNext()) {
			long genId = generators.getLong(0);
			Cursor versions = db.query("TGeneratorVersion", new String[]{"szVersionId"}, "_generatorId=?", new String[]{String.valueOf(genId)}, (String) null, (String) null, "tUpdateTime DESC", "1");
			ContentValues values = new ContentValues();
			if(versions.moveToFirst()){
				values.put("szFirmwareVer", versions.getString(0));
			} else {
				values.put("szFirmwareVer", "0.0.0");
			}
			versions.close();
			db.update("TGenerator", values, "_id=?", new String[]{String.valueOf(genId)});
		}
		generators.close();

		db.execSQL("ALTER TABLE TBattery RENAME TO old_bat");
		createBatteryTableSql(db);
		db.execSQL("INSERT INTO TBattery SELECT * FROM old_bat");
		db.execSQL("DROP TABLE old_bat");

		createSlotTableSql(db);
		createSlotActivityDetailTableSql(db);
		createSlotSleepDetailTableSql(db);
		createSlotMarkerDetailTableSql(db);
		createSlotRmrDetailTableSql(db);
		createSlotHeartDetailTableSql(db);
		createSlotLogDetailTableSql(db);
		createSlotWeightDetailTableSql(db);

		// tBlt is built as tTimestamp plus nOffsetFromGmtSecs, so a slot at 1000 with offset 3600
		// gets 4600. _locationId starts at 0 and is corrected by the next statement, and the old
		// eStepRecordType becomes eSlotType.
		db.execSQL("INSERT INTO TSlot SELECT "
				+ "_id,"
				+ "nGeneratorId,"
				+ "0,"
				+ "nUniqueRecId,"
				+ "tTimestamp,"
				+ "nOffsetFromGmtSecs,"
				+ "(tTimestamp+nOffsetFromGmtSecs),"
				+ "bRedundantForTime,"
				+ "eStepRecordType"
				+ " FROM TSlots");

		// Slots match a location on all three coordinates, the same triples TLocation was filled
		// from above; a slot with no match gets NULL.
		db.execSQL("UPDATE TSlot SET _locationId="
				+ "(SELECT TLocation._id FROM TLocation JOIN TSlots ON TSlots._id=TSlot._id "
				+ "WHERE nLat=nLatitude AND nLon=nLongitude AND nAlt=nAltitudeM)");

		// activity detail/segments
		db.execSQL("INSERT INTO TSlotActivityDetail "
				+ "SELECT _id,0,nDistanceM,nSteps,nKiloCalories,nActiveTime,bIsAerobic,eActivityType "
				+ "FROM TSlots WHERE eStepRecordType IN ("
				+ SlotType.MONITOR.getCode()
				+ "," 
				+ SlotType.RECORDING.getCode()
				+ ")");
		// Sleep slots keep their old eActivityType value as eSleepType.
		db.execSQL("INSERT INTO TSlotSleepDetail"
				+ " SELECT _id,0,eActivityType,0 FROM TSlots WHERE eStepRecordType=" + SlotType.SLEEP.getCode());

		// Temporary index on TSegmentSlots serving the two correlated lookups by nSlotId that
		// follow; the index and TSegmentSlots are both dropped right after.
		db.execSQL("CREATE INDEX migratefoo ON TSegmentSlots "
				+ "(nSlotId,nSegmentId)");
		// Activity rows are updated only where a TSegmentSlots entry exists, so the rest keep
		// _recordingId 0. The sleep update below has no such filter, so a sleep slot without an
		// entry gets NULL.
		db.execSQL("UPDATE TSlotActivityDetail "
				+ "SET _recordingId=(SELECT nSegmentId FROM TSegmentSlots WHERE TSlotActivityDetail._slotId=TSegmentSlots.nSlotId) "
				+ "WHERE (SELECT 1 FROM TSegmentSlots WHERE TSlotActivityDetail._slotId=TSegmentSlots.nSlotId)");
		db.execSQL("UPDATE TSlotSleepDetail "
				+ "SET _recordingId=(SELECT nSegmentId FROM TSegmentSlots WHERE TSlotSleepDetail._slotId=TSegmentSlots.nSlotId)");
		db.execSQL("DROP INDEX migratefoo");
		db.execSQL("DROP TABLE TSegmentSlots");

		// marker detail
		db.execSQL("INSERT INTO TSlotMarkerDetail "
				+ "SELECT _id,eActivityType"
				+ " FROM TSlots WHERE eStepRecordType=" + SlotType.MARKER.getCode());

		// rmr detail
		db.execSQL("INSERT INTO TSlotRMRDetail "
				+ "SELECT _id,nKiloCalories"
				+ " FROM TSlots WHERE eStepRecordType=" + SlotType.RMR.getCode());

		db.execSQL("DROP TABLE TSlots");

		// remove nap alarm trigger markers
		db.execSQL("CREATE TEMP TABLE zapo (_id INTEGER PRIMARY KEY)");
		// The ids of nap-alarm-trigger markers are collected first so that the detail rows and the
		// slot rows can both be deleted by id. Detail rows are deleted first because they
		// reference TSlot.
		db.execSQL("INSERT INTO zapo "
				+ "SELECT _id FROM TSlot "
				+ "LEFT JOIN TSlotMarkerDetail ON _id=_slotId WHERE "
				+ "eSlotType="+ SlotType.MARKER.getCode()
				+" AND "
				+ "eMarkerType=" + EventType.NAP_ALARM_TRIGGER.getCode());
		db.execSQL("DELETE FROM TSlotMarkerDetail WHERE _slotId IN (SELECT _id FROM zapo)");
		db.execSQL("DELETE FROM TSlot WHERE _id IN (SELECT _id FROM zapo)");
		db.execSQL("DROP TABLE zapo");

		// recordings of type 2 longer than three hours get sub type 0
		db.execSQL("UPDATE TRecording SET eSubType=0 WHERE nDurationS > 10800 AND eType=2 AND eSubType=1");

		// recordings/segments
		db.execSQL("ALTER TABLE TRecording RENAME TO TRecordingOld");
		db.execSQL("ALTER TABLE TRecordingHistogram RENAME TO TRecordingHistogramOld");
		createRecordingTableSql(db);
		createRecordingHistogramTableSql(db);
		createRecordingTimedTableSql(db);
		createRecordingSleepLegacySql(db);

		// The eSubType update above runs on TRecording before it is renamed, so its changes feed
		// this mapping. Old eType 1 stays 1; any other type becomes 2 when eSubType is 0,
		// otherwise 3. An old type-2, subtype-1 recording of 12000 s becomes subtype 0 and maps to
		// 2, while one of 3000 s maps to 3. A NULL nDurationS is replaced by tStopTime -
		// tStartTime, bDeleted moves to bDeletePend, and each BLT time is the time plus its
		// offset.
		db.execSQL("INSERT INTO TRecording SELECT "
				+ "_id,"
				+ "nGeneratorId,"
				+ "0,"
				+ "NULL,"
				+ "NULL,"
				+ "nUniqueRecordIdFromGenerator,"
				+ "tStartTime,"
				+ "nOffsetFromGmtSecs,"
				+ "tStartTime+nOffsetFromGmtSecs,"
				+ "tStopTime,"
				+ "nOffsetFromGmtSecsEnd," 
				+ "tStopTime+nOffsetFromGmtSecsEnd,"
				+ "CASE WHEN nDurationS IS NULL THEN tStopTime-tStartTime ELSE nDurationS END,"
				+ "CASE WHEN eType IS 1 THEN 1 ELSE CASE WHEN eSubType IS 0 THEN 2 ELSE 3 END END,"
				+ "eState," 
				+ "bDeleted,"
				+ "szRecordingName,"
				+ "bRedundantForTime,"
				+ "NULL,"
				+ "NULL,"
				+ "0 FROM TRecordingOld");

		// Same dedupe-and-match pattern as the generator locations, except that altitude is kept
		// and matching uses all three coordinates.
		db.execSQL("CREATE TEMP TABLE TRecLocs (nLat DOUBLE,nLon DOUBLE,nAlt DOUBLE)");
		db.execSQL("INSERT INTO TRecLocs "
				+ "SELECT DISTINCT nLatitude,nLongitude,nAltitudeM FROM TRecordingOld");
		db.execSQL("INSERT INTO TLocation "
				+ "(nLat,nLon,nAlt) "
				+ "SELECT nLat,nLon,nAlt FROM TRecLocs "
				+ "WHERE NOT EXISTS (SELECT 1 FROM TLocation "
				+ "WHERE TRecLocs.nLat=TLocation.nLat AND TRecLocs.nLon=TLocation.nLon AND TRecLocs.nAlt=TLocation.nAlt)");
		db.execSQL("DROP TABLE TRecLocs");
		db.execSQL("UPDATE TRecording "
				+ "SET _locationId="
				+ "(SELECT TLocation._id "
				+ "FROM TLocation JOIN TRecordingOld "
				+ "ON TRecording._id=TRecordingOld._id "
				+ "WHERE nLat=nLatitude AND nLon=nLongitude AND nAlt=nAltitudeM)");

		// Only old type 1 recordings get a TRecordingTimed row, keyed by the same id; eCalState
		// starts as the code of CalibrationMode.UNDEFINED.
		db.execSQL("INSERT INTO TRecordingTimed SELECT "
				+ "_id,"
				+ "nDistanceM,"
				+ "nSteps,"
				+ "nKiloCalories,"
				+ "nActiveTimeS,"
				+ "bCanUseToCalibrate,"
				+ "bCalibrationPending,"
				+ "nCalibratedDistanceM,"
				+ CalibrationMode.UNDEFINED.getCode() + " FROM TRecordingOld WHERE eType=1");

		// Old type 2 recordings get a TRecordingSleep row with every statistic at its default of
		// 0.
		db.execSQL("INSERT INTO TRecordingSleep (_recordingId)"
				+" SELECT _id FROM TRecordingOld WHERE eType=2");

		this.recordingsMigrated = true;
		db.execSQL("DROP TABLE TRecordingOld");
		// SELECT * copy, so the renamed histogram table and the new one must have the same column
		// order.
		db.execSQL("INSERT INTO TRecordingHistogram SELECT * FROM TRecordingHistogramOld");

		// admin
		db.execSQL("ALTER TABLE TAdmin RENAME TO TAdminOld");
		// TAdmin is rebuilt in its legacy shape with its existing rows copied; any column not in
		// the list is lost.
		createAdminLegacySql(db);
		db.execSQL("INSERT INTO TAdmin SELECT "
				+ "bIsSample,"
				+ "tLastSyncTime,"
				+ "bDefaultRecordingNameEnabled,"
				+ "szDefaultRecordingNameFormat,"
				+ "szDefaultBandNameFormat,"
				+ "bDefaultBandNameEnabled,"
				+ "nOffsetFromGmtSecsLastSync,"
				+ "bRMRCaloriesEnabled"
				+" FROM TAdminOld");
		db.execSQL("DROP TABLE TAdminOld");

		// TLog first appears at this version; TStatRec and TError arrive in later cases.
		createLogTableSql(db);

		db.execSQL("DROP TABLE TSegment");
		db.execSQL("DROP TABLE TSegmentLocations");
		db.execSQL("DROP TRIGGER IF EXISTS TRecording_delete");
		db.execSQL("DROP TRIGGER IF EXISTS TSegment_delete");

		// Old index names are dropped, and every IndexSpec is built on the new tables, before the
		// auto-name backfill below runs its queries.
		dropIndexes(db);
		applyAllIndexes(db);
		// Both calls fill nAutoName from the trailing number in each existing name.
		backfillAutoNames(db, "TRecording", "szRecordingName", "nAutoName");
		backfillAutoNames(db, "TGenerator", "szGeneratorName", "nAutoName");
	}

	/**
	 * Reads each row whose name is neither NULL nor empty and stores the last run of digits in
	 * that name as a number in target. Splitting on runs of non-digits leaves the digit groups,
	 * and Java's split drops trailing empty strings. So 'Band 12' gives ['', '12'] and 12, 'Run
	 * 3b' gives 3, and 'Walk' gives an empty array and 0. A digit run too long for a long makes
	 * parseLong throw.
	 */
	private void backfillAutoNames(SQLiteDatabase db, String table,
			String source, String target) {
		Cursor c = db.query(table, new String[]{"_id",source}, source+" IS NOT NULL AND "+source+"<>''", null,null,null,null,null);
		while(c.moveToNext()) {
			// the last run of digits in the name
			String[] parts = c.getString(1).split("[^0-9]+");
			long nAutoName = parts.length>0?Long.parseLong(parts[parts.length-1]):0;
			ContentValues vals = new ContentValues();
			vals.put(target,nAutoName);
			db.update(table, vals, "_id=?", new String[] { String.valueOf(c.getLong(0)) });
		}
		c.close();
	}
	
	/**
	 * Case 38 adds TStatRec and gives TLocation its tTimestamp column, bringing it to the layout
	 * of createLocationSql.
	 */
	private void upgradeStatRecAndLocation(SQLiteDatabase db) {
		createStatRecTable(db);
		db.execSQL("ALTER TABLE TLocation ADD COLUMN tTimestamp DOUBLE DEFAULT 0");
	}
	
	/**
	 * Removes a zero-offset row when another row with the same timestamp has a nonzero offset.
	 * Given (500, 0) and (500, 3600), the first is deleted, while a lone (600, 0) stays.
	 */
	private void removeDuplicateBandLocalTimes(SQLiteDatabase db) {
		db.execSQL("DELETE FROM TBandLocalTime WHERE " +
				"nOffsetFromGmtSecs == 0 AND " +
				"tTimestamp in (SELECT tTimestamp from TBandLocalTime WHERE "+
				"nOffsetFromGmtSecs != 0)");
	}
	
	/**
	 * Case 40 adds the TError table with a plain CREATE TABLE.
	 */
	private void upgradeErrorTable(SQLiteDatabase db) {
		createErrorTable(db);
	}
	
	/**
	 * Adds the two columns that follow nDirtyCal in the current TGenerator layout.
	 */
	private void addGeneratorProtocolColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN nProtocolId INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN blobPduBits BLOB DEFAULT NULL");
	}
	
	/**
	 * Runs a plain CREATE TABLE for THardwareStats; an existing table of that name would make it
	 * throw and roll back the upgrade.
	 */
	private void recreateHardwareStatsTable(SQLiteDatabase db) {
		createHardwareStatsTable(db);
	}
	
	/**
	 * Adds the generator's sleep site and sets it from nPlatformId: the listed platforms get
	 * WRIST, 253 and 255 get MATTRESS, and the rest keep 0. It then gives TRecordingSleep the
	 * three measurement columns in the order createRecordingSleepTableSql declares them.
	 */
	private void addSleepMeasurementColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN eSleepMeasurementSite INTEGER DEFAULT 0");
		
		ContentValues wrist = new ContentValues();
		wrist.put("eSleepMeasurementSite", WearPosition.WRIST.getCode());
		db.update("TGenerator", wrist, "nPlatformId in (7,8,12,13,14,15,16,51)", (String[])null);

		ContentValues mattress = new ContentValues();
		mattress.put("eSleepMeasurementSite", WearPosition.MATTRESS.getCode());
		db.update("TGenerator", mattress, "nPlatformId in (?, ?)", new String[]{"253","255"});
		
		db.execSQL("ALTER TABLE TRecordingSleep ADD COLUMN eMeasurementSite INTEGER DEFAULT " + WearPosition.UNSUPPORTED.getCode());
		db.execSQL("ALTER TABLE TRecordingSleep ADD COLUMN nMeasurementSensitivity INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE TRecordingSleep ADD COLUMN nMeasurementType INTEGER DEFAULT 0");
	}
	
	/**
	 * Brings TUser to the layout of createUserTableSql; existing users get NULL in both columns.
	 */
	private void addUserNameColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE TUser ADD COLUMN szDisplayName TEXT DEFAULT NULL");
		db.execSQL("ALTER TABLE TUser ADD COLUMN szTeamName TEXT DEFAULT NULL");
	}
	
	/**
	 * Update-or-insert for the built-in generators. Each update matches by eType, and only when it
	 * touches no row are tCreateTime and eType added and the row inserted, so an existing row
	 * keeps its creation time. The local generator gets no eChannelType or szBleMacAddress here,
	 * because those columns arrive at cases 48 and 58. The user generator's nFlags is overwritten
	 * with 2.
	 */
	private void seedDefaultGenerators(SQLiteDatabase db) {
		
		ContentValues userUpdate = new ContentValues();
		userUpdate.put("nFlags", 2);
		db.update("TGenerator", userUpdate, "eType=?", new String[]{String.valueOf(GeneratorType.USER.getCode())});
		
		ContentValues server = new ContentValues();
		server.put("szGeneratorName", "SERVER");
		server.put("szIdentifier", "SSSSSSSS");
		server.put("nPlatformId", 251);
		server.put("nUserPriority", -10);
		server.put("nFlags", 2);
		if(db.update("TGenerator", server, "eType=?", new String[]{String.valueOf(GeneratorType.SERVER.getCode())})==0) {
		       server.put("tCreateTime",TimeUtil.nowSeconds());
		       server.put("eType", GeneratorType.SERVER.getCode());
		       db.insert("TGenerator",(String) null,server);
		}
		
		ContentValues emuLocal = new ContentValues();
		emuLocal.put("szGeneratorName", "LB");
		emuLocal.put("szIdentifier", "303030303030");
		emuLocal.put("nPlatformId", 253);
		emuLocal.put("szUuidBle", "FF:FF:FF:00:00:00");
		emuLocal.put("nUserPriority", 10001);
		emuLocal.put("nFlags", 2);
		emuLocal.put("eSleepMeasurementSite", WearPosition.MATTRESS.getCode());
		if(db.update("TGenerator", emuLocal, "eType=?", new String[]{String.valueOf(GeneratorType.EMU_LOCAL.getCode())})==0) {
		   emuLocal.put("tCreateTime",TimeUtil.nowSeconds());
		   emuLocal.put("eType", GeneratorType.EMU_LOCAL.getCode());
		   db.insert("TGenerator",(String) null,emuLocal);
		}
	}

	/**
	 * Adds eDfuFlavor, defaulting to the code of UNDEFINED, and sets it per group of nPlatformId
	 * values. One ContentValues is reused, and each put replaces the previous value before the
	 * next update. Platforms in no list keep UNDEFINED.
	 */
	@SuppressWarnings("unused")
	private void assignDfuFlavors(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN eDfuFlavor INTEGER DEFAULT "+ SyncProtocol.UNDEFINED.getCode());
		ContentValues vals = new ContentValues();
		vals.put("eDfuFlavor", SyncProtocol.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE.getCode());
		db.update("TGenerator", vals, "nPlatformId=14", (String[]) null);
		vals.put("eDfuFlavor", SyncProtocol.MSP_2010.getCode());
		db.update("TGenerator", vals,"nPlatformId in (0,6,7,12,13)", (String[]) null);
		vals.put("eDfuFlavor", SyncProtocol.DIRECT_BURN_2014.getCode());
		db.update("TGenerator", vals, "nPlatformId=16", (String[]) null);
		vals.put("eDfuFlavor", SyncProtocol.UNSUPPORTED.getCode());
		db.update("TGenerator", vals,"nPlatformId in (15,51,255,254,253,252,251)", (String[]) null);
	}

	/**
	 * Adds eChannelType with default 0, then assigns NONE to user and server generators,
	 * LOCAL_WIRED to MXAE, WIRED to WIRED_DEVICE and BLE to BLE. Generators of other types keep 0;
	 * the local emulator is given BLE by setEmuChannelType at case 51.
	 */
	@SuppressWarnings("unused")
	private void assignChannelTypes(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN eChannelType INTEGER DEFAULT 0;");
		ContentValues vals = new ContentValues();
		vals.put("eChannelType",ConnectionType.NONE.getCode());
		db.update("TGenerator", vals,"eType=" + GeneratorType.USER.getCode(),(String[])null);
		db.update("TGenerator", vals,"eType=" + GeneratorType.SERVER.getCode(),(String[])null);
		vals.clear();
		// set flag bit 2 on the user generator, keeping its other flags
		db.execSQL("UPDATE TGenerator SET nFlags=nFlags|2 WHERE eType=" + GeneratorType.USER.getCode());
		vals.clear();
		vals.put("eChannelType",ConnectionType.LOCAL_WIRED.getCode());
		db.update("TGenerator", vals,"eType=" + GeneratorType.MXAE.getCode(),(String[])null);
		vals.clear();
		vals.put("eChannelType",ConnectionType.WIRED.getCode());
		db.update("TGenerator", vals, "eType=" + GeneratorType.WIRED_DEVICE.getCode(), (String[]) null);
		vals.clear();
		vals.put("eChannelType",ConnectionType.BLE.getCode());
		db.update("TGenerator", vals, "eType=" + GeneratorType.BLE.getCode(), (String[]) null);
	}

	/**
	 * Adds the three DST columns with the same defaults as createGeneratorTableSql, so existing
	 * generators start with epoch 1, offset 0 and flag 0.
	 */
	@SuppressWarnings("unused")
	private void addDstColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN nNextDstLastEpochSent INTEGER DEFAULT 1");
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN nNextDstLastOffsetSent INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN nNextDstLastDstFlagSent INTEGER DEFAULT 0");
	}

	/**
	 * Existing generators get -1 in each production column, the same default that a new table
	 * declares.
	 */
	@SuppressWarnings("unused")
	private void addProductionColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN nProdYear INTEGER DEFAULT -1");
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN nProdMonth INTEGER DEFAULT -1");
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN nProdDay INTEGER DEFAULT -1");
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN nProdConfig INTEGER DEFAULT -1");
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN nProdHardwareRev INTEGER DEFAULT -1");
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN nProdOtherInfo INTEGER DEFAULT -1");
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN nProdTestInfo INTEGER DEFAULT -1");
	}

	/**
	 * Gives the local emulator generator the BLE channel type, matching what insertDefaultRows
	 * writes on a fresh install.
	 */
	@SuppressWarnings("unused")
	private void setEmuChannelType(SQLiteDatabase db) {
		ContentValues vals = new ContentValues();
		vals.put("eChannelType",ConnectionType.BLE.getCode());
		db.update("TGenerator", vals,"eType=" + GeneratorType.EMU_LOCAL.getCode(),(String[])null);
	}

	/**
	 * The TAdmin column added here is nSleepStopStepsThreshold, with Steps. rebuildAdminTable at
	 * case 53 copies it by position into nSleepStopStepThreshold, the name the current table uses.
	 * The TGenerator column already has its final name.
	 */
	@SuppressWarnings("unused")
	private void addSleepStopStepColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE TAdmin ADD COLUMN nSleepStopStepsThreshold INTEGER DEFAULT 250");
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN nDirtySleepStopStepThreshold INTEGER DEFAULT 0");
	}

	/**
	 * Rebuilds TAdmin into the shape of createAdminWithStepThresholdSql. Copied rows keep whatever
	 * name formats they had until updateAdminNameFormats replaces them.
	 */
	@SuppressWarnings("unused")
	private void rebuildAdminTable(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE TAdmin RENAME TO TAdminOld");
		createAdminWithStepThresholdSql(db);
		db.execSQL("INSERT INTO TAdmin SELECT "
				+ "bIsSample,"
				+ "tLastSyncTime,"
				+ "bDefaultRecordingNameEnabled,"
				+ "szDefaultRecordingNameFormat,"
				+ "szDefaultBandNameFormat,"
				+ "bDefaultBandNameEnabled,"
				+ "nOffsetFromGmtSecsLastSync,"
				+ "bRMRCaloriesEnabled,"
				+ "nSleepStopStepsThreshold"
				+ " FROM TAdminOld");
		db.execSQL("DROP TABLE TAdminOld");
	}

	/**
	 * Creates TExportable in its legacy shape and lists existing items in it: finished sleep, nap
	 * and timed recordings not pending delete; non-redundant slots of five types from non-server
	 * generators; and every user. Sleep and nap share one item type, but recording ids are unique,
	 * so they cannot collide on the (eItemType, itemId) key.
	 */
	@SuppressWarnings("unused")
	private void populateExportable(SQLiteDatabase db) {
		createExportableLegacySql(db);
		
		// sleep recordings: FIN&&!DEL
		db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT "
				+ DataType.RecordingSleep.getCode()
				+ ",_id FROM TRecording WHERE eType="
				+ RecordingMode.SLEEP.getCode()
				+ " AND eState=" + RecordingState.FINISHED.getCode() + " AND bDeletePend=0");
		
		// nap recordings: FIN&&!DEL
		db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT "
				+ DataType.RecordingSleep.getCode()
				+ ",_id FROM TRecording WHERE eType="
				+ RecordingMode.NAP.getCode()
				+ " AND eState=" + RecordingState.FINISHED.getCode() + " AND bDeletePend=0");
		
		// timed recordings: FIN&&!DEL
		db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT "
				+ DataType.RecordingTimed.getCode()
				+ ",_id FROM TRecording WHERE eType="
				+ RecordingMode.TIMED.getCode()
				+ " AND eState=" + RecordingState.FINISHED.getCode() + " AND bDeletePend=0");
		
		// mon slots: !RED
		db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT "
				+ DataType.SlotMon.getCode()
				+ ",TSlot._id FROM TSlot "
				+ "JOIN TGenerator ON TSlot._generatorId=TGenerator._id "
				+ "WHERE eSlotType=" + SlotType.MONITOR.getCode() + " AND bRedundantForTime=0 AND TGenerator.eType != " + GeneratorType.SERVER.getCode());
		
		// heart rate slots: !RED
		db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT "
				+ DataType.SlotUserHeart.getCode()
				+ ",TSlot._id FROM TSlot "
				+ "JOIN TGenerator ON TSlot._generatorId=TGenerator._id "
				+ "WHERE eSlotType=" + SlotType.HEART_RATE.getCode() + " AND bRedundantForTime=0 AND TGenerator.eType != " + GeneratorType.SERVER.getCode());
		
		// weight slots: !RED
		db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT "
				+ DataType.SlotUserWeight.getCode()
				+ ",TSlot._id FROM TSlot "
				+ "JOIN TGenerator ON TSlot._generatorId=TGenerator._id "
				+ "WHERE eSlotType=" + SlotType.WEIGHT.getCode() + " AND bRedundantForTime=0 AND TGenerator.eType != " + GeneratorType.SERVER.getCode());
		
		// respiration slots: !RED
		db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT "
				+ DataType.SlotRespiration.getCode()
				+ ",TSlot._id FROM TSlot "
				+ "JOIN TGenerator ON TSlot._generatorId=TGenerator._id "
				+ "WHERE eSlotType=" + SlotType.RESPIRATION.getCode() + " AND bRedundantForTime=0 AND TGenerator.eType != " + GeneratorType.SERVER.getCode());
		
		// rmr slots: !RED
		db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT "
				+ DataType.SlotRMR.getCode()
				+ ",TSlot._id FROM TSlot "
				+ "JOIN TGenerator ON TSlot._generatorId=TGenerator._id "
				+ "WHERE eSlotType=" + SlotType.RMR.getCode() + " AND bRedundantForTime=0 AND TGenerator.eType != " + GeneratorType.SERVER.getCode());
		
		// users
		db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT "
				+ DataType.UserConfig.getCode() + ",_id FROM TUser");
	}

	/**
	 * Brings TExportable to the layout of createExportableTableSql; existing rows get NULL.
	 */
	@SuppressWarnings("unused")
	private void addExportableItemIdEx(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE TExportable ADD COLUMN itemIdEx TEXT DEFAULT NULL");
	}

	/**
	 * Plain CREATE TABLE for THardwarePersonality, the same statement a fresh install runs.
	 */
	@SuppressWarnings("unused")
	private void upgradeHardwarePersonalityTable(SQLiteDatabase db) {
		createHardwarePersonalityTable(db);
	}

	/**
	 * Overwrites both name formats on every TAdmin row, replacing the '%u' values carried over by
	 * the earlier rebuilds.
	 */
	@SuppressWarnings("unused")
	private void updateAdminNameFormats(SQLiteDatabase db) {
		ContentValues vals = new ContentValues();
		vals.put("szDefaultRecordingNameFormat","Timed Steps %d");
		vals.put("szDefaultBandNameFormat","Band %d");
        db.update("TAdmin", vals, (String) null,(String[]) null);
	}

	/**
	 * This added MAC Address Column for Bluetooth and WIFI with default value being a empty string.
	 */
	@SuppressWarnings("unused")
	private void addMacAddressColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN szBleMacAddress TEXT DEFAULT ''");
		db.execSQL("ALTER TABLE TGenerator ADD COLUMN szWifiMacAddress TEXT DEFAULT ''");
		// LIKE with six pairs of '_' matches any 17-character value shaped like colon-separated
		// pairs, such as FF:FF:FF:00:00:00 on the local generator. Other szUuidBle values leave
		// szBleMacAddress empty.
		db.execSQL("UPDATE TGenerator SET szBleMacAddress=szUuidBle WHERE szUuidBle LIKE '__:__:__:__:__:__'");
	}
	
	// index management
	private boolean applyIndexes(int what){
		// Works through getStore, which opens the database if needed, so it is only for use
		// outside the onCreate and onUpgrade callbacks.
		return applyIndexes(what, null);
	}
	
	/**
	 * Creates each IndexSpec whose flags share a bit with what and drops every other one, so a
	 * single call leaves each managed index present or absent as the mask decides. With db null it
	 * goes through getStore; inside onCreate or onUpgrade the db passed in is wrapped directly.
	 * result turns true as soon as a wrapper exists, so any call that completes returns true.
	 */
	private boolean applyIndexes(int what, SQLiteDatabase db){
		boolean result=false;
		SqlDatabase database = db==null ? getStore() : new SqlDatabase(db);
		if(database != null) {
			result=true;
			for(int i=0; i < this.indexSpecs.length; ++i) {
				if((this.indexSpecs[i].flags & what) != 0) {
					database.execSql("CREATE INDEX IF NOT EXISTS " + this.indexSpecs[i].indexName + " ON " + this.indexSpecs[i].tableName + "(" + this.indexSpecs[i].columns + ")");
				} else {
					database.execSql("DROP INDEX IF EXISTS " + this.indexSpecs[i].indexName);
				}
			}
		}

		return result;
	}
	
	/**
	 * Returns true whenever the loop completes; a failing statement surfaces as an exception
	 * instead.
	 */
	private boolean dropLegacyIndexes(SQLiteDatabase db){
		boolean result=true;
		String[] legacy = this.legacyIndexNames;

		for(int i=0; i < legacy.length; ++i) {
			db.execSQL("DROP INDEX IF EXISTS " + legacy[i]);
		}

		return result;
	}
	
	/**
	 * Creates all managed indexes through getStore, opening the database if it is closed.
	 */
	public boolean enableIndexes() {
		return applyIndexes(1);
	}
	
	/**
	 * Drops all managed indexes, since mask 0 shares no bit with any flags value.
	 */
	public boolean disableIndexes() {
		return applyIndexes(0);
	}
	
	/**
	 * Mask -1 has every bit set, so every entry is created whatever its flags.
	 */
	boolean applyAllIndexes(SQLiteDatabase db) {
		return applyIndexes(-1,db);
	}
}
