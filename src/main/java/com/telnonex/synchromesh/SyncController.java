/*
 * Drives one paired band's sync through a stored Generator record, forwarding most commands with
 * their timeouts to PairedDeviceSession or TransferController. Each isX query reads a dirty flag
 * on that record, and its matching method reloads the record inside a database transaction, clears
 * the flag and saves it. setConnection must come before nearly every call, since the record is
 * dereferenced throughout. As the StartSyncListener passed to startSync, it forwards progress to
 * the ModeListener and keeps the finished time range.
 */
package com.telnonex.synchromesh;

import com.telnonex.support.Logger;
import galmerio.DataRecord;
import galmerio.DeviceInfoRecord;
import galmerio.Generator;
import galmerio.DstTransition;
import galmerio.SleepDatabase;
import galmerio.TimeSpan;
import galmerio.TimeUtil;

import java.util.Calendar;

public class SyncController implements StartSyncListener {
  private static final Logger log = Logger.forClass(SyncController.class);

  private final SleepDatabase transactor;
  private final PairedDeviceSession commands;
  private final TransferController builder;
  /**
   * Starts as a BandSync over the database, is replaced by openCursor and set to null by
   * resetState.
   */
  private BandSync cursor;
  private final ModeListener listener;
  private int level;
  private Generator connection;
  /**
   * Filled by onComplete and zeroed by resetState.
   */
  private final TimeSpan range = new TimeSpan(0L, 0L);
  
  public SyncController(SleepDatabase transactor, PairedDeviceSession commands, TransferController builder, ModeListener listener) {
    this.transactor = transactor;
    this.commands = commands;
    this.builder = builder;
    this.cursor = new BandSync(transactor);
    this.listener = listener;
  }
  
  public void setConnection(Generator generator) {
    connection = generator;
  }
  
  public void setLevel(int level) {
    this.level = level;
  }

  public int getLevel() {
    return level;
  }

  /**
   * The device-info command runs before the transaction opens; the firmware fields it returned are
   * then written onto the freshly reloaded record, and the device's epoch seconds are returned.
   */
  public int sendRequest(BandCommander.Timeout timeout) {
    final BandCommander.DeviceInfo deviceInfo = new BandCommander.DeviceInfo();

    try {
      builder.runCommand(deviceInfo, timeout);
      try {
        transactor.beginTransaction();
        refreshConnection();
        connection.updateFirmware(deviceInfo.getVersionString(), deviceInfo.batteryPercent, deviceInfo.epochSecs, deviceInfo.protocolVersion, deviceInfo.pduBits, deviceInfo.prodInfo);
        if (transactor.getGeneratorRepository().save(connection) <= 0) throw new SyncException(ResultCode.DB_ERROR);
        // Reached only after a positive save; a failed save throws first, leaving the transaction
        // unmarked when endTransaction runs.
        transactor.setTransactionSuccessful();
      } finally {
        transactor.endTransaction();
      }
      return deviceInfo.epochSecs;
    } finally {
      ;
    }    
  }
  
  public void updateRecord(BandCommander.Timeout timeout) {
    builder.syncRecord(connection, timeout);
  }
  
  /**
   * Unlike the flag-clearing methods, this saves without a reload or a transaction.
   */
  public void removeRecord(BandCommander.Timeout timeout) {
    try {
      commands.sendSleepData(connection, timeout);
      if (transactor.getGeneratorRepository().save(connection) <= 0) throw new SyncException(ResultCode.DB_ERROR);
    } finally {
    }
  }
  
  public boolean isAllowed() {
    final DstTransition sessionState = new DstTransition();
    TimeUtil.fillZoneInfo(sessionState);
    
    // Allowed only when the zone's current DST transition differs from the one stored as next.
    return !sessionState.isSameAs(connection.getNextDst());
  }

  public void insertRecord(BandCommander.Timeout timeout) {
    commands.applyDeviceMode(connection, timeout);
  }

  public long nextId() {
    return connection.getLastUniqueRecordId() + 1;
  }

  public void seek(long id) {
    // Stores id-1 so nextId returns id again: seek(50) stores 49 and nextId gives 50, while
    // seek(0) stores 0 and nextId gives 1.
    final long ibid = (id != 0) ? id-1 : id;
    connection.setLastUniqueRecordId(ibid);
  }
  
  public boolean isReady() {
    return connection.isGoalDirty();
  }
  
  /**
   * Clears the goal flag read by isReady; clearState, close, markDirty and unlock repeat these
   * steps for the alert, alarm, nap and sleep-stop flags.
   */
  public void flush() {
    try {
      try {
        transactor.beginTransaction();
        refreshConnection();
        connection.clearGoalDirty();
        if (transactor.getGeneratorRepository().save(connection) <= 0) throw new SyncException(ResultCode.DB_ERROR);
        transactor.setTransactionSuccessful();
      } finally {
        transactor.endTransaction();
      }
    } finally {
    }    
  }
  
  public boolean isSynced() {
    return connection.isAlertDirty();
  }

  public void clearState() {
    try {
      try {
        transactor.beginTransaction();
        refreshConnection();
        connection.clearAlertDirty();
        if (transactor.getGeneratorRepository().save(connection) <= 0) throw new SyncException(ResultCode.DB_ERROR);
        transactor.setTransactionSuccessful();
      } finally {
        transactor.endTransaction();
      }
    } finally {
    }    
  }
  
  public boolean isActive() {
    return connection.isAlarmDirty();
  }
  
  public void close() {
    try {
      try {
        transactor.beginTransaction();
        refreshConnection();
        connection.clearAlarmDirty();
        if (transactor.getGeneratorRepository().save(connection) <= 0) throw new SyncException(ResultCode.DB_ERROR);
        transactor.setTransactionSuccessful();
      } finally {
        transactor.endTransaction();
      }
    } finally {
    }    
  }

  public boolean isEnabled() {
    return connection.isNapDirty();
  }
  
  public void markDirty() {
    try {
      try {
        transactor.beginTransaction();
        refreshConnection();
        connection.clearNapDirty();
        if (transactor.getGeneratorRepository().save(connection) <= 0) throw new SyncException(ResultCode.DB_ERROR);
        transactor.setTransactionSuccessful();
      } finally {
        transactor.endTransaction();
      }
    } finally {
    }    
  }

  public boolean isLocked() {
    return connection.isSleepStopDirty();
  }

  public void unlock() {
    try {
      try {
        transactor.beginTransaction();
        refreshConnection();
        connection.clearSleepStopDirty();
        if (transactor.getGeneratorRepository().save(connection) <= 0) throw new SyncException(ResultCode.DB_ERROR);
        transactor.setTransactionSuccessful();
      } finally {
        transactor.endTransaction();
      }
    } finally {
    }    
  }

  public long lookupOffset(long limbo) {
    return commands.readTimestamp(limbo);
  }
  
  public void addRecord(BandCommander.Timeout timeout) {
    commands.sendSummary(connection, timeout);
  }
  
  public void saveAll() {
    commands.syncExtraData(connection);
  }
  
  public void registerRecord(BandCommander.Timeout timeout) {
    commands.sendRequest(timeout);
  }
  
  public void addItem(BandCommander.Timeout timeout) {
    commands.sendPendingRequest(timeout);
  }

  public void addFlagged(BandCommander.Timeout timeout, int... pairs) {
    try {
      // Values come in pairs, so the count is non-empty and even: (1,5,2,7) sends 2 pairs, while 3
      // values fail with PARAM_ERR.
      if (pairs.length == 0 || ((pairs.length & 0x1) != 0)) 
        throw new SyncException(ResultCode.PARAM_ERR);
      commands.sendCommandBatch(pairs.length / 2, pairs, timeout);
    } finally {
    }
  }

  public void addTagged(BandCommander.Timeout timeout) {
    final ReadOptions options = new ReadOptions();
    // Only kind is set; extra and params stay zero.
    options.kind = DeviceInfoRecord.TYPE_1;
    commands.sendSettings(options, timeout);
  }
  
  public void attachRecord(BandCommander.Timeout timeout) {
    commands.sendDataRecord(connection, timeout);
  }
  
  public void subscribe(BandCommander.Timeout timeout) {
    commands.sendUserProfile(timeout);
  }
  
  public void unsubscribe(BandCommander.Timeout timeout) {
    commands.sendDeviceInfo(timeout);
  }
  
  public void detach(BandCommander.Timeout timeout) {
    commands.sendAlarmSettings(timeout);
  }
  
  public void release(BandCommander.Timeout timeout) {
    commands.confirmRecordCount(timeout);
  }
  
  public void syncFlag(BandCommander.Timeout timeout) {
    // The device is written only when its flag differs from the stored one.
    boolean wasOn = commands.isDeviceFlagSet(timeout);
    boolean setOn = connection.isFlagOne();
    if (wasOn != setOn)
      commands.setEnabled(setOn, timeout);
  }

  public void refresh(BandCommander.Timeout timeout) {
    commands.syncRecords(connection, timeout);
  }
  
  public void openCursor(BandCommander.Timeout timeout) {
    this.cursor = commands.openTransfer(connection, timeout);
  }

  public void query(long start, long end, BandCommander.Timeout timeout, BandCommander.Timeout blockTimeout) {
    try {
      // openCursor must run between resetState and query, since resetState leaves cursor null.
      if (!cursor.isValid()) throw new SyncException(ResultCode.EXCEPTION);
      // Passes this controller as the listener, so onRecord and onComplete receive the results,
      // with a null context.
      commands.startSync(this, null, connection, cursor, start, end, timeout, blockTimeout);
    } finally {
      ;
    }
  }
  
  public int currentMinute() {
    // Minute of the hour, 0 to 59, from the default calendar.
    return Calendar.getInstance().get(Calendar.MINUTE);
  }

  public void checkLinkAddress(BandCommander.Timeout timeout) {
    commands.checkLinkAddress(connection, timeout);
  }

  void refreshConnection() {
    try {
      // Null or undefined reloads fail with DB_ERROR; otherwise the values are copied into the
      // existing object, so every holder of connection sees them.
      Generator reloaded = transactor.getGeneratorRepository().findById(connection.getId());
      if (reloaded == null || !reloaded.isDefined())
        throw new SyncException(ResultCode.DB_ERROR);
      connection.copyFrom(reloaded); 
    } finally {
      ;
    }
  }
  
  public void resetState() {
    range.end = range.start = 0;
    cursor = null;
    refreshConnection();
  }
  
  public void sync() {
    refreshConnection();
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Protocol event handlers
  ///////////////////////////////////////////////////////////////////////////
  
  @Override
  public void onRecord(DataRecord dataRecord, int progress, boolean look, Object context) {
    // Only the progress value reaches the listener; the record is not used.
    listener.onProgress(progress);
  }
  
  @Override
  public void onComplete(TimeSpan tw, Object context) {
    // Copies the bounds, so later changes to tw do not alter range.
    range.start = tw.start;
    range.end = tw.end;
  }

  void onStartListening() {
    listener.onStart();
  }
  
  
}
