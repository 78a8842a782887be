package galmerio;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;

import java.io.File;
import java.util.ArrayList;

//! Base class for reading and writing to the tracker database.
public abstract class HealthDatabase
{
    private SlotDao sessionDao;
    private RecordingDao recordingDao;
    private GeneratorRepository statsDao;
    protected final DatabaseHelper openHelper;
    /**
     * This holds a copy of one user. It is cleared by updateUser and deleteDatabase.
     */
    UserState cachedUser;
    SqlDatabase database;
    /**
     * This flag is only stored and returned here; no database access depends on it.
     */
    private boolean enabled;

    //! Delete the database file and reopen a fresh database.
    /*!
	\return true if the database file was deleted.
    */
    public boolean deleteDatabase() {
        boolean deleted = false;
        // onOpen runs before the database is closed, so subclasses can act while it is still open.
        onOpen();
        // The database is closed before its file is deleted.
        database.close();
        String path = database.getPath();
        File file = new File(path);
        try {
            // Any exception while deleting leaves deleted false. The database is reopened either
            // way.
            deleted = file.delete();
        }
        catch (Exception e) {
        }
        // Clear cached values.
        cachedUser = null;
        // Both indexes are emptied so no entries from the old file remain after the reopen.
        RecordIndex.PRIMARY.clear();
        RecordIndex.SECONDARY.clear();
        // Recreate the daos for the new database.
        database = openHelper.getStore();
        // New daos are built because the old ones hold the closed database.
        sessionDao = new SlotDao(database);
        recordingDao = new RecordingDao(database, sessionDao);
        statsDao = new GeneratorRepository(database);
        return deleted;
    }

    //! Get last sync time and offset.
    /*!
	\param[out]  offsetFromGmtSecsOut  The last sync offset in seconds. May be null.
	\return The last sync time in Unix seconds.
    */
	public long getLastSyncTime(int[] offsetFromGmtSecsOut) {
        // strftime('%s', ...) converts the stored time to Unix seconds.
        long time = database.queryInt("SELECT strftime('%s',tLastSyncTime) FROM TAdmin");
        // When the array is not null it must have at least one element, since index 0 is written.
        if (offsetFromGmtSecsOut != null) {
            offsetFromGmtSecsOut[0] = database.queryInt("SELECT nOffsetFromGmtSecsLastSync FROM TAdmin");
        }
        return time;
    }

    //! Check if rmr calories is enabled.
    /*!
	\return true if rmr calories enabled.
    */
    public boolean isRmrCaloriesEnabled() {
        // Any nonzero stored value counts as enabled.
        return database.queryIntWhere("TAdmin", "bRMRCaloriesEnabled", null, null) != 0;
    }

    //! Set the enabled flag.
    /*!
    \param[in] on  Use true to enable, false to disable.
	\return Always true.
    */
    public boolean setEnabled(boolean on)
    {
        enabled = on;
        return true;
    }

    //! Determine if the enabled flag is set.
    /*!
    \return true if enabled.
    \sa setEnabled.
    */
    public boolean isEnabled()
    {
        return enabled;
    }

    //! Sets whether a default band name is enabled.
    /*
    \param[in] nameEnabled  True to enable, false to disable this feature.
    \param[in] nameFormat  Optional name format stored when enabling.
        Specify null to keep the current name format.

    \return true if the option was configured.
    */
    public boolean setDefaultBandNameEnabled(boolean nameEnabled, String nameFormat) {
        boolean success;
        // Disabling leaves the stored name format unchanged.
        if (nameEnabled == false) {
            ContentValues cv = new ContentValues();
            cv.put("bDefaultBandNameEnabled", 0);
            // The setting counts as configured only if exactly one TAdmin row is updated. Zero
            // rows, or more than one, gives false.
            success = (database.update("TAdmin", cv, null, null) == 1);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("bDefaultBandNameEnabled", 1);
            if (nameFormat != null) {
                cv.put("szDefaultBandNameFormat", nameFormat);
            }
            success = (database.update("TAdmin", cv, null, null) == 1);
        }
        return success;
    }

    //! Gets whether the default band name is currently enabled.
    /*!
    \return true if the default band name is enabled.
    \sa setDefaultBandNameEnabled
    */
    public boolean isDefaultBandNameEnabled() {
        return (database.queryIntWhere("TAdmin", "bDefaultBandNameEnabled", null, null) != 0);
    }

    //! Sets the sleep stop step threshold.
    /*!
    \param[in] thresholdSteps  Threshold step count.

    \return true if the threshold is set.
    */
    public boolean setSleepStopStepThreshold(int thresholdSteps) {
        ContentValues cv = new ContentValues();
        cv.put("nSleepStopStepThreshold", thresholdSteps);
        return( database.update("TAdmin", cv, null, null) == 1 );
    }

    //! Gets the current sleep stop step threshold.
    /*!
    \return  threshold step count.
    \sa setSleepStopStepThreshold.
    */
    public int getSleepStopStepThreshold() {
        return database.queryIntWhere("TAdmin", "nSleepStopStepThreshold", null, null);
    }

    //! Get total distance of all finished timed recordings.
    /*!
    \return The accumulated distance (in meters).
    */
    public double getTotalDistance() {
        return sumRecordingColumn("TOTAL(TRecordingTimed.nDistanceM)");
    }

    //! Get the largest distance of a single finished timed recording.
    /*!
    \return The maximum distance (in meters).
    */
    public double getMaxDistance() {
        return sumRecordingColumn("MAX(TRecordingTimed.nDistanceM)");
    }

    //! Get total step count of all finished timed recordings.
    /*!
    \return The accumulated step count.
    */
    public double getTotalSteps() {
        return sumRecordingColumn("TOTAL(TRecordingTimed.nSteps)");
    }

    //! Get total duration of all finished timed recordings.
    /*!
    \return The accumulated duration (in seconds).
    */
    public double getTotalDuration() {
        return sumRecordingColumn("TOTAL(TRecordingTimed.nDurationS)");
    }

    //! Enable/disable default recording name.
    /*!
    \param[in] enable  Use true to enable, false to disable
    \param[in] nameFormat  Optional name format stored when enabling.
        Specify null to keep the current name format.
    \return true if the option was configured.
    \sa setDefaultBandNameEnabled, isDefaultRecordingNameEnabled
    */
    public boolean setDefaultRecordingNameEnabled(boolean enable, String nameFormat) {
        boolean success;
        // Disabling leaves the stored name format unchanged.
        if (enable == false) {
            ContentValues cv = new ContentValues();
            cv.put("bDefaultRecordingNameEnabled", 0);
            success = (database.update("TAdmin", cv, null, null) == 1);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("bDefaultRecordingNameEnabled", 1);
            if (nameFormat != null) {
                cv.put("szDefaultRecordingNameFormat", nameFormat);
            }
            success = (database.update("TAdmin", cv, null, null) == 1);
        }
        return success;
    }

    //! Gets whether the default recording name is currently enabled.
    /*!
    \return true if the default recording name is enabled.
    \sa setDefaultRecordingNameEnabled
    */
    public boolean isDefaultRecordingNameEnabled() {
        return(database.queryIntWhere("TAdmin", "bDefaultRecordingNameEnabled", null, null) != 0);
    }

    //! Returns the default user ID.
    /*!
        \return Always 1.
    */
    public long getDefaultUserId() {
        return 1;
    }

    //! Loads the default user's profile from the database.
    /*!
    \param[out] user  Receives the user's information.

    \return True if loaded. False if not found or a db error occurs.
    */
    public boolean loadUser(UserState user) {
        return loadUser(getDefaultUserId(), user);
    }

    //! Loads a user's profile, specified by user id, using the cached copy when it matches.
    /*!
    \param[in]  userId The user's id.
    \param[out] user   Receives the user's information.

    \return True if loaded.  False if not found or a db error occurs.
    */
    public boolean loadUser(long userId, UserState user) {
        boolean success;
        // On a cache hit the database is not read. The caller gets a copy, so changing it does not
        // change cachedUser.
        if (cachedUser != null && cachedUser.userId == userId) {
            user.copyFrom(cachedUser);
            success = true;
        } else {
            success = loadUserAndAlarms(userId, user, "TUser");
            if (success) {
                // The cached object is allocated once and then overwritten on each load.
                if (cachedUser == null) {
                    cachedUser = new UserState();
                }
                cachedUser.copyFrom(user);
            }
        }
        return success;
    }

    //! Updates the user and alarm information in the database, inserting the user if it does not exist.
    /*!
    \param[in]     user   The user's information.

    \return True if the alarms were saved, or for a new user, if it was inserted.
    */
    public boolean updateUser(UserState user) {
        boolean success;
        // The cache is dropped before writing, even if the write fails. The next loadUser then
        // reads from TUser instead of returning an old copy.
        cachedUser = null;
        if (existsInTable(user.userId, "TUser")) {
            ContentValues cv = new ContentValues();
            cv.put("nUserHeightCm", user.profile.heightCm);
            cv.put("tUserBirthTime", user.profile.birthTime);
            cv.put("nUserWeightKg", user.profile.weightKg);
            cv.put("bIsFemale", user.profile.isFemale ? 1 : 0);
            cv.put("eAlertType", user.alert.type);
            cv.put("nAlertDayMask", user.alert.dayMask);
            cv.put("nAlertStartTimeMins", user.alert.startTimeMins);
            cv.put("nAlertStopTimeMins", user.alert.stopTimeMins);
            cv.put("nAlertDurationMins", user.alert.durationMins);
            cv.put("nAlertThreshold", user.alert.threshold);
            cv.put("eGoalType", user.goal.type);
            cv.put("nGoalStartTimeMins", user.goal.startTimeMins);
            cv.put("nGoalStopTimeMins", user.goal.stopTimeMins);
            cv.put("nGoalThresholdCompleted", user.goal.thresholdCompleted);
            cv.put("nGoalThresholdMajority", user.goal.thresholdMajorityComplete);
            cv.put("nGoalThresholdPartial", user.goal.thresholdPartialComplete);
            cv.put("bNapUseMxCalculatedDuration", user.nap.useCalculatedDuration ? 1 : 0);
            cv.put("nNapDefaultDurationSecs", user.nap.defaultDurationSecs);
            cv.put("nNapMaxDurationSecs", user.nap.maxDurationSecs);
            cv.put("nGoalAerobicSteps", user.goal.aerobicStepsGoal);
            cv.put("nGoalSleepSecs", user.goal.sleepGoalSecs);
            cv.put("szUUID", user.profile.uuid);
            cv.put("nSnoozeDurMins", user.snoozeDurMins);
            if (user.profile.displayName != null) {
                cv.put("szDisplayName", user.profile.displayName);
            } else {
                cv.putNull("szDisplayName");
            }
            if (user.profile.teamName != null) {
                cv.put("szTeamName", user.profile.teamName);
            } else {
                cv.putNull("szTeamName");
            }

            // The user row and its alarms are committed together, and only when saveAlarms
            // succeeds.
            database.beginTransaction();
            success = (database.update("TUser", cv, "_id = ?", new String [] {String.valueOf(user.userId)}) == 1);
            success = saveAlarms(user.userId, "TAlarm", user.alarms);
            if (success) {
                database.setTransactionSuccessful();
            }
            database.endTransaction();
        } else {
            success = insertUser(user);
        }
        return success;
    }

    //! Gets a list of battery records for a generator, narrowed by a time range.
    /*!
    \param[in] generatorId   The generator id.
    \param[in] startTs       The starting timestamp.
    \param[in] endTs         The ending timestamp.
    \return An array of battery records.  null=failure.
    */
    public BatteryRecord[] getBatteryReadings(long generatorId, long startTs, long endTs) {
        BatteryRecord[] batteryRecs;
        String[] columns = BatteryColumns.COLUMNS;
        // BETWEEN includes both end points, so readings at exactly startTs or endTs are returned.
        final String selection = "_generatorId=? AND tTimestamp BETWEEN ? AND ?";
        final String[] selectionArgs = new String[] {
            String.valueOf(generatorId),
            String.valueOf(startTs),
            String.valueOf(endTs)
        };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor c = database.query("TBattery", columns, selection, selectionArgs, groupBy, having, orderBy);
        if (c == null) {
            batteryRecs = null;
        } else {
            // The array is sized from the row count and filled in cursor order.
            batteryRecs = new BatteryRecord[c.getCount()];
            int index = 0;
            while (c.moveToNext()) {
                BatteryRecord rec = new BatteryRecord();
                // Column 0 is not read.
                rec.generatorId      = c.getLong(1);
                rec.timestamp        = c.getInt(2);
                rec.percent          = c.getFloat(3);
                rec.voltage          = c.getFloat(4);
                batteryRecs[index++] = rec;
            }
            c.close();
        }
        return batteryRecs;
    }

    //! Get a list of plug and unplug events.
    /*!
    \param[in] generatorId  The generator id.
    \param[in] startTs      The start time.
    \param[in] endTs        The end time.
    \return An array of SyncState objects (timestamps of plug and unplug events).
    */
    public SyncState[] getPowerEvents(long generatorId, long startTs, long endTs) {
        // Create a list of plug or unplug event types.
        ArrayList<EventType> eventTypes = new ArrayList<EventType>(2);
        eventTypes.add(EventType.USB_PLUGGED);
        eventTypes.add(EventType.USB_UNPLUGGED);
        ArrayList<SlotMarkerDetail> details =
                getSessionDao().queryMarkers(eventTypes, startTs, endTs, generatorId);
        SyncState[] records = new SyncState[details.size()];
        int index = 0;
        for (SlotMarkerDetail detail : details) {
            SyncState rec   = new SyncState();
            rec.timestamp = detail.getTimestamp();
            // dirty is true for a plug event and false for an unplug event.
            rec.dirty     = detail.getMarkerType() == EventType.USB_PLUGGED;
            records[index++] = rec;
        }
        return records;
    }

    //! Get list hardware stats.
    /*!
    \param[in] generatorId  The generator id to query.  Specify 0 for all generators.
    \param[in] startTs      The starting timestamp.
    \param[in] endTs        The ending timestamp.
    \return An array of TimeRange objects.
    */
    public TimeRange[] getHardwareStats(long generatorId, long startTs, long endTs) {
        String[] columns = new String[] {
            "_generatorId AS _genId", "tTimestamp AS ts",
            "nGmtOffset AS gmt", "nVibratorOnSecs AS vib",
            "nLedOnSecs AS led" };

        // Placeholders and arguments are built together so their counts match. With a generator id
        // there are three (id, start, end); with 0 there are two and all generators are matched.
        String selection = "";
        String[] selectionArgs;
        int i;
        if (generatorId != 0) {
            selection += "_generatorId=? AND ";
            selectionArgs = new String[3];
            i = 0;
            selectionArgs[i++] = String.valueOf(generatorId);
        } else {
            selectionArgs = new String[2];
            i = 0;
        }
        // BETWEEN includes both startTs and endTs.
        selection += "tTimestamp BETWEEN ? AND ? ";
        selectionArgs[i++] = String.valueOf(startTs);
        selectionArgs[i++] = String.valueOf(endTs);

        String groupBy = null;
        String having = null;
        String orderBy = "tTimestamp ASC";
        Cursor c = database.query("THardwareStats", columns, selection, selectionArgs, groupBy, having, orderBy);
        TimeRange[] recs = new TimeRange[c.getCount()];
        i = 0;
        while (c.moveToNext()) {
            TimeRange rec = new TimeRange();
            rec.start      = c.getLong(0);
            rec.end        = c.getLong(1);
            rec.slotType   = c.getInt(2);
            rec.count      = c.getInt(3);
            rec.flags      = c.getInt(4);
            recs[i++]      = rec;
        }
        c.close();
        return recs;
    }

    //! Returns the session data access object
    /**
     * @return Session dao.
     */
    public SlotDao getSessionDao() {
        return sessionDao;
    }

    //! Returns the recording manager.
    /*!
        @return Recording manager.
    */
    public RecordingDao getRecordingDao() {
        return recordingDao;
    }

    //! Returns the generator data access object.
    /**
     * @return Generator repository.
     */
    public GeneratorRepository getGeneratorRepository() {
        return statsDao;
    }

    /**
     * Initiates a database transaction.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Ends a database transaction.
     */
    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Marks the current transaction as successful.
     */
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * Returns the database version.
     * @return Database version.
     */
    public int getVersion() {
        return database.getVersion();
    }

    /**
     * Closes the database and its open helper.
     */
    public void closeDatabase() {
        // Order: subclass hook, then the database, then the helper, then the shared instance.
        onOpen();
        database.close();
        openHelper.close();
        SleepDatabase.clearInstance();
    }

    // Invoked before the database is closed or deleted.
    protected abstract void onOpen();

    HealthDatabase(String dbPath) {
        // 59 is passed to the helper as the schema version.
        openHelper = new DatabaseHelper(dbPath, 59);
        database = openHelper.getStore();
        // ANALYZE refreshes SQLite's table statistics, which the query planner uses.
        database.execSql("ANALYZE");
        sessionDao = new SlotDao(database);
        recordingDao = new RecordingDao(database, sessionDao);
        statsDao = new GeneratorRepository(database);
    }

    // Refreshes and re-saves all finished sleep and nap recordings.
    void removeEmptyRecordings() {
        // Nothing is done until the recordings have been migrated.
        if (openHelper.isRecordingsMigrated()) {
            database.beginTransaction();

            ArrayList<RecordingMode> modes = new ArrayList<RecordingMode>(2);
            modes.add(RecordingMode.SLEEP);
            modes.add(RecordingMode.NAP);
            ArrayList<RecordingState> states = new ArrayList<RecordingState>(1);
            states.add(RecordingState.FINISHED);
            Flags flags = new Flags(0);
            RecordingCursor cur = recordingDao.queryRecordingsOfStates(modes, 0, 0, Integer.MAX_VALUE, 0, false, false, flags, states);
            // A null cursor skips the loop and leaves the transaction unmarked, so nothing is
            // committed.
            boolean ok = (cur != null);
            while (ok && cur.moveToNext()) {
                // Every finished sleep or nap recording is expected to be a SleepRecording.
                SleepRecording rec = (SleepRecording) cur.getRecording();
                rec.refreshFromSession();
                // The loop stops at the first save that does not return a positive id, and then
                // none of the saves are committed.
                ok = (recordingDao.saveRecording(rec) > 0);
            }
            if (cur != null) {
                cur.close();
            }

            if (ok) {
                database.setTransactionSuccessful();
            }
            database.endTransaction();
        }
    }

    boolean existsInTable(long itemId, String table) {
        boolean success = true;
        try {
            // Selecting the constant 1 yields 1 when a row with this id exists. With no row the
            // query throws SQLiteDoneException, which is reported as false.
            success = (database.queryIntWhere(table, "1", "_id=?", new String[] {String.valueOf(itemId)}) == 1);
        } catch (SQLiteDoneException e) {
            success = false;
        }
        return success;
    }

    long insertAlarmBlob(Schedule alarm) {
        long blobId;
        // A null or empty data array stores no blob and returns 0, which is written to _blobId.
        if (alarm.data == null || alarm.data.length == 0) {
            blobId = 0;
        } else {
            ContentValues ctAlarmBlob = new ContentValues();
            ctAlarmBlob.put("blob", alarm.data);
            blobId = database.insert("TBlob", ctAlarmBlob);
        }
        return blobId;
    }

    boolean saveAlarms(long userId, String table, AlarmList alarms) {
        boolean success = true;

        // Alarms with an explicit id are inserted before those with id 0. An auto-assigned id (one
        // past the largest rowid) then cannot take an id that a later alarm asks for explicitly.
        alarms.sortZeroIdLast();

        // When called from updateUser or insertUser, this runs inside the caller's transaction.
        database.beginTransaction();

        boolean isAlarm = table.equals("TAlarm");
        if (isAlarm) {
            // Delete the blobs referenced by the user's alarms
            database.execSqlWithArgs(
                "DELETE FROM TBlob WHERE _id IN (SELECT _blobId FROM TAlarm WHERE _userId=?)",
                new Object[] { new Long(userId) });
        }

        // Delete alarms
        database.delete(table, "_userId=?", new String[] {String.valueOf(userId)});

        // Insert alarms
        int i = 0;
        // The loop stops at the first failed blob or alarm insert. The transaction then ends
        // without being marked successful, so the earlier deletes and inserts are not committed.
        while (success && i < alarms.size()) {
            Schedule alarm = alarms.get(i);

            // An enabled alarm with an empty day mask is stored as disabled. This also changes the
            // caller's Schedule object.
            if (alarm.everyDay && alarm.dayMask == 0) {
                alarm.everyDay = false;
            }

            long blobId = 0;

            if (isAlarm) {
                blobId = insertAlarmBlob(alarm);
                // A blob id of 0 is acceptable only when the alarm has no data to store.
                success = blobId > 0 || (alarm.data == null || alarm.data.length == 0);
            }

            if (success) {
                ContentValues ctAlarm = new ContentValues();

                if (alarm.id != 0) {
                    ctAlarm.put("_id", alarm.id);
                }

                ctAlarm.put("_userId", userId);
                ctAlarm.put("_blobId", blobId);
                ctAlarm.put("eAlarmType", alarm.type);
                ctAlarm.put("bIsEnabled", alarm.everyDay ? 1 : 0);
                ctAlarm.put("nAlarmStopTimeMins", alarm.stopTimeMins);
                ctAlarm.put("nAlarmDayMask", alarm.dayMask);

                // Type-specific columns
                if (alarm.type == 1) {
                    ctAlarm.put("win_nWindowMins", alarm.dayRule.timeMins);
                } else if (alarm.type == 2) {
                    ctAlarm.put("dur_nDurationMins", alarm.intervalRule.intervalMins);
                } else if (alarm.type == 3) {
                    ctAlarm.put("cyc_nCycles", alarm.timeRule.startMins);
                    ctAlarm.put("cyc_nDurationMins", alarm.timeRule.endMins);
                }

                alarm.id = database.insert(table, ctAlarm);
                success = alarm.id > 0;
            }
            i++;
        }

        if (success) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();
        return success;
    }

    boolean insertUser(UserState user) {
        boolean success = true;
        database.beginTransaction();

        ContentValues ctUser = new ContentValues();
        if (user.userId > 0) {
            ctUser.put("_id", user.userId);
        }
        ctUser.put("nUserHeightCm", user.profile.heightCm);
        ctUser.put("tUserBirthTime", user.profile.birthTime);
        ctUser.put("nUserWeightKg", user.profile.weightKg);
        ctUser.put("bIsFemale", user.profile.isFemale ? 1 : 0);
        ctUser.put("eAlertType", user.alert.type);
        ctUser.put("nAlertDayMask", user.alert.dayMask);
        ctUser.put("nAlertStartTimeMins", user.alert.startTimeMins);
        ctUser.put("nAlertStopTimeMins", user.alert.stopTimeMins);
        ctUser.put("nAlertDurationMins", user.alert.durationMins);
        ctUser.put("nAlertThreshold", user.alert.threshold);
        ctUser.put("eGoalType", user.goal.type);
        ctUser.put("nGoalStartTimeMins", user.goal.startTimeMins);
        ctUser.put("nGoalStopTimeMins", user.goal.stopTimeMins);
        ctUser.put("nGoalThresholdCompleted", user.goal.thresholdCompleted);
        ctUser.put("nGoalThresholdMajority", user.goal.thresholdMajorityComplete);
        ctUser.put("nGoalThresholdPartial", user.goal.thresholdPartialComplete);
        ctUser.put("bNapUseMxCalculatedDuration", user.nap.useCalculatedDuration ? 1 : 0);
        ctUser.put("nNapDefaultDurationSecs", user.nap.defaultDurationSecs);
        ctUser.put("nNapMaxDurationSecs", user.nap.maxDurationSecs);
        ctUser.put("nGoalAerobicSteps", user.goal.aerobicStepsGoal);
        ctUser.put("nGoalSleepSecs", user.goal.sleepGoalSecs);
        ctUser.put("szUUID", user.profile.uuid);
        ctUser.put("nSnoozeDurMins", user.snoozeDurMins);
        if (user.profile.displayName != null) {
            ctUser.put("szDisplayName", user.profile.displayName);
        } else {
            ctUser.putNull("szDisplayName");
        }
        if (user.profile.teamName != null) {
            ctUser.put("szTeamName", user.profile.teamName);
        } else {
            ctUser.putNull("szTeamName");
        }
        user.userId = database.insert("TUser", ctUser);

        // Alarms are saved only after the user row exists, so they can be keyed by the new id.
        success = (user.userId > 0 && saveAlarms(user.userId, "TAlarm", user.alarms));

        if (success) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();

        return success;
    }

    boolean loadUserAndAlarms(long userId, UserState user, String userTable) {
        Cursor cursor = database.query(userTable, UserCursor.columns, "_id=?", new String [] {String.valueOf(userId)});
        boolean success = true;
        UserCursor userCursor = new UserCursor(cursor);
        userCursor.setUserId(userTable.equals("TUser") ? "TAlarm" : "TAlarmLastSync");
        if (!userCursor.moveToFirst()) {
            userCursor.close();
            success = false;
        } else {
            success = userCursor.readUser(user);
            userCursor.close();
        }
        return success;
    }

    boolean insertExportable(DataType type, long itemId, String itemIdEx) {
        ContentValues ctExportable = new ContentValues();
        ctExportable.put("eItemType", type.getCode());
        ctExportable.put("itemId", itemId);
        ctExportable.put("itemIdEx", itemIdEx);
        // Any insert result of 0 or more counts as success.
        return database.insertWithOnConflict("TExportable", null, ctExportable, 5) >= 0;
    }

    TimelineCursor getExportables(DataType... types) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("eItemType IN (");
        String cs = "";
        // Type codes are appended as numbers, so types with codes 3 and 7 give "eItemType IN
        // (3,7)". With no types the clause is "IN ()", which SQLite accepts and which matches no
        // row.
        for (DataType type : types) {
            whereClause.append(cs).append(type.getCode());
            cs = ",";
        }
        whereClause.append(")");
        return new TimelineCursor(database.query("TExportable",
                new String[] { "eItemType", "itemId", "itemIdEx", "tTimestamp"},
                whereClause.toString(), null, null, null, null));
    }

    // Deletes the matching exportable entry; true if a row was removed.
    boolean existsExportable(TimelineItem item) {
        return database.delete("TExportable", "eItemType = ? AND itemId = ?", new String[] { String.valueOf(item.type.getCode()), String.valueOf(item.itemId) }) > 0;
    }

    int countExportables(DataType... types) {
        int count = 0;
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("eItemType IN (");
        String cs = "";
        for (DataType type : types) {
            whereClause.append(cs).append(type.getCode());
            cs = ",";
        }
        whereClause.append(")");
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(*) FROM TExportable WHERE ");
        query.append(whereClause.toString());

        Cursor c = database.rawQuery(query.toString(), (String[]) null);
        try {
            // With no result row the count stays 0.
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } finally {
            c.close();
        }
        return count;
    }

    private double sumRecordingColumn(String totalOp) {
        int timed = RecordingMode.TIMED.getCode();
        int finished = RecordingState.FINISHED.getCode();
        // Only timed recordings that are finished, not pending deletion and not redundant for time
        // are counted. TOTAL yields 0.0 when no row matches.
        String query = "SELECT " + totalOp +
                " FROM TRecordingTimed JOIN TRecording ON TRecordingTimed._recordingId=TRecording._id" +
                " WHERE TRecording.eType=" + timed +
                " AND TRecording.bDeletePend=0" +
                " AND TRecording.eState=" + finished +
                " AND bRedundantForTime=0";
        double sum = database.queryDouble(query);
        return sum;
    }
}
