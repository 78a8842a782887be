/*
 * Process-wide database object built on HealthDatabase. Through the inherited handle it reads and
 * writes per-user calibration, band time-zone offsets, battery and hardware statistics, interval
 * statistics, hardware personality blobs and error rows. The static initializer registers
 * generator, slot and recording types before any instance exists. sumRecordingColumn opens or
 * switches the shared instance by file name, getCurrent returns it with the primary file as
 * fallback, and clearInstance drops it. Offset lookups fall back to the device offset from
 * TimeUtil when the table yields nothing.
 */
package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class SleepDatabase extends HealthDatabase
{
    /**
     * sumRecordingColumn replaces this, and clearInstance sets it to null.
     */
    private static SleepDatabase instance; // Singleton instance
    /**
     * The file the current instance was opened with; clearInstance leaves it set.
     */
    private static String userKey;
    private CompiledStatement secondaryStatement;
    private CompiledStatement tertiaryStatement;
    /**
     * getCurrentOffset prepares this once and reuses it until releaseStatements closes it.
     */
    private CompiledStatement cachedStatement;

    /**
     * Runs once when the class is initialized, so the registrations in initCodecs happen before
     * the first instance is built.
     */
    static
    {
        initCodecs();
    }

    private SleepDatabase(String databaseName)
    {
        super(databaseName);
    }

    /**
     * Creates the shared instance on the first call. After that it builds a new one only when the
     * requested file differs from the current one and is the primary file. Example: with an
     * instance open on a secondary file, asking for the primary file builds a new instance, while
     * asking for another secondary file returns the existing one. Each new instance runs
     * removeEmptyRecordings before it is returned.
     */
    public static synchronized SleepDatabase sumRecordingColumn(String file)
    {
        if (SleepDatabase.instance == null)
        {
            SleepDatabase.instance = new SleepDatabase(file);
            SleepDatabase.userKey = file;
            SleepDatabase.instance.removeEmptyRecordings();
        }
        else if (!SleepDatabase.userKey.equals(file) && file.equals(DataFileNames.primaryFile))
        {
            SleepDatabase.instance = new SleepDatabase(file);
            SleepDatabase.userKey = file;
            SleepDatabase.instance.removeEmptyRecordings();
        }
        return SleepDatabase.instance;
    }

    /**
     * An instance opened on a non-primary file is returned as it is; otherwise the primary file is
     * opened or reused through sumRecordingColumn. After clearInstance with a non-primary key,
     * this returns null, because only the instance is cleared.
     */
    public static synchronized SleepDatabase getCurrent()
    {
        return SleepDatabase.userKey != null && !SleepDatabase.userKey.equals(DataFileNames.primaryFile)
                ? SleepDatabase.instance : sumRecordingColumn(DataFileNames.primaryFile);
    }

    static synchronized void clearInstance()
    {
        SleepDatabase.instance = null;
    }

    /**
     * Reads tTimestamp from the user's eType 1 calibration row, the row that
     * setCalibrationTimestamp writes.
     */
    public long getCalibrationTimestamp(long userId)
    {
        return database.queryLongWhere("TCalibration", "tTimestamp", "_userId=? AND eType=1",
                new String[] { String.valueOf(userId) });
    }

    /**
     * Creates the eType 1 row if it is missing, then updates the user's eType 1 row. Returns true
     * only when exactly one row changed.
     */
    public boolean setCalibrationTimestamp(long userId, int timeSecs)
    {
        ContentValues values = new ContentValues();
        values.put("tTimestamp", timeSecs);
        // Evaluation short-circuits, so no update is tried when the missing row cannot be
        // inserted. A new row starts with tTimestamp 0, and this update overwrites it.
        boolean b = this.ensureCalibrationRow(userId)
                && this.database.update("TCalibration", values, "_userId=? AND eType=1",
                        new String[] { String.valueOf(userId) }) == 1;
        return b;
    }

    public int getCalibrationDataLength(long userId)
    {
        return database.queryIntWhere("TCalibration", "nDataLength", "_userId=? AND eType=1",
                new String[] { String.valueOf(userId) });
    }

    public byte[] getCalibrationBlob(long userId)
    {
        return database.queryBlobWhere("TCalibration", "blobData", "_userId=? AND eType=1",
                new String[] { String.valueOf(userId) });
    }

    /**
     * Writes the length and blob to the user's eType 1 row, creating the row first as
     * setCalibrationTimestamp does. Returns true only when the update changed exactly one row.
     */
    public boolean setCalibrationData(long userId, int dataLength, byte[] blob)
    {
        if (dataLength != blob.length)
        {
        }

        ContentValues values = new ContentValues();
        values.put("nDataLength", dataLength);
        values.put("blobData", blob);

        boolean b = this.ensureCalibrationRow(userId)
                && this.database.update("TCalibration", values, "_userId=? AND eType=1",
                        new String[] { String.valueOf(userId) }) == 1;

        return b;
    }

    /**
     * Clears the inherited cachedUser, then updates one TUser column by _id; returns true when
     * exactly one row changed.
     */
    public boolean setNapMaxDuration(long userId, int napMxCalculatedDurationSecs)
    {
        ContentValues values = new ContentValues();
        values.put("nNapMxCalculatedDurationSecs", napMxCalculatedDurationSecs);

        this.cachedUser = null;

        return this.database.update("TUser", values, "_id == ?",
                new String[] { String.valueOf(userId) }) == 1;
    }

    public boolean isHealthy()
    {
        return this.database.inTransaction();
    }

    public boolean hasPendingUpgrade()
    {
        return this.database.yieldIfContendedSafely();
    }

    /**
     * Appends a TError row and discards the insert result.
     */
    public void logError(long timestamp, String majorText, String minorText)
    {
        ContentValues values = new ContentValues();
        values.put("tTimestamp", timestamp);
        values.put("szErrorMessage", majorText);
        values.put("szAdditionalInfo", minorText);
        this.database.insert("TError", values);
    }

    /**
     * Uses the older branch of getLocalOffset, which compares timestamp with the stored tTimestamp
     * values.
     */
    public int getBandOffset(long timestamp)
    {
        return getLocalOffset(timestamp,false);
    }

    /**
     * Returns the GMT offset in seconds that applies at timestamp, taken from TBandLocalTime. With
     * _new, rows are sorted by local time (tTimestamp plus offset) and timestamp is matched as a
     * local time; without it, timestamp is compared with tTimestamp itself. An empty table gives
     * TimeUtil.offsetSeconds().
     */
    public int getLocalOffset(long timestamp, boolean _new)
    {
        int i = 0;
        Cursor cursor1;
        int k;
        if(_new)
        {
            Cursor cursor = this.database.query("TBandLocalTime",
                    new String[] { "tTimestamp+nOffsetFromGmtSecs as blt", "tTimestamp", "nOffsetFromGmtSecs" }, null, null, null, null, "blt",
                    null);

            BandOffsetEntry aentry[] = new BandOffsetEntry[cursor.getCount()];
            int l = 0;

            while(cursor.moveToNext())
            {
                BandOffsetEntry entry = new BandOffsetEntry();
                int nextIndex = l + 1;
                entry.sortKey = cursor.getLong(0);
                entry.timestamp = cursor.getLong(1);
                entry.offsetSecs = cursor.getInt(2);
                aentry[l] = entry;
                l = nextIndex;
            }

            cursor.close();
            int entryCount = aentry.length;

            // step back from the first entry whose local time lies past the timestamp
            int j;
            // Ends at entryCount when no local time passes timestamp, and at -1 when the first one
            // already does. Example: rows (1000, +3600) and (5000, 0) give local times 4600 and
            // 5000; timestamp 4800 stops at index 1, steps back to 0 and yields 3600.
            for(j = 0; j < entryCount; j++)
            {
                if(aentry[j].sortKey > timestamp)
                {
                    j--;
                    break;
                }
            }

            // No rows give the device offset. A j of -1 (every local time is past timestamp) or a
            // single row gives the first row's offset. Every other case uses the row that the scan
            // found.
            if(entryCount == 0)
            {
                k = TimeUtil.offsetSeconds();
            }
            else
            if(j != -1 && entryCount != 1)
            {
                // No local time passes timestamp here. The outer test guarantees at least two
                // rows, so previousIndex stays in range.
                if(j == entryCount)
                {
                    j--;
                    int previousIndex = j - 1;

                    // This applies when the last two rows in local-time order are in the reverse
                    // order by tTimestamp. Example: rows (4000, -3600) and (3000, +3600) have
                    // local times 400 and 6600. For timestamp 7000, 4000 + 3600 = 7600 lies past
                    // it, so the result is 3600; timestamp 8000 gives -3600.
                    if(aentry[previousIndex].timestamp > aentry[j].timestamp)
                    {
                        if(aentry[previousIndex].timestamp + (long)aentry[j].offsetSecs <= timestamp)
                        {
                            k = aentry[previousIndex].offsetSecs;
                        }
                        else
                        {
                            k = aentry[j].offsetSecs;
                        }
                    }
                    else
                    {
                        k = aentry[j].offsetSecs;
                    }
                }
                else
                {
                    k = aentry[j].offsetSecs;
                }
            }
            else
            {
                k = aentry[0].offsetSecs;
            }
        }
        else
        {
            // Takes the newest row at or before timestamp. Example: rows (1000, +3600) and (5000,
            // 0) give 3600 for 4800 and 0 for 6000.
            cursor1 = this.database.query("TBandLocalTime", new String[] { "nOffsetFromGmtSecs" },
                    "tTimestamp<=?", new String[] { String.valueOf(timestamp) }, null, null,
                    "tTimestamp DESC", "1");
            if(cursor1 == null)
            {
                i = TimeUtil.offsetSeconds();
            }
            else
            {
                if(cursor1.moveToFirst())
                {
                    i = cursor1.getInt(0);
                }
                else
                {
                    cursor1.close();
                    // No row lies at or before timestamp, so any earliest row is after it and its
                    // offset is used; with the rows above, timestamp 500 gives 3600. An empty
                    // table fails moveToFirst and gives the device offset.
                    cursor1 = this.database.query("TBandLocalTime",
                            new String[] { "tTimestamp", "nOffsetFromGmtSecs" }, null, null, null,
                            null, "tTimestamp ASC", "1");
                    if(cursor1.moveToFirst() && timestamp < cursor1.getLong(0))
                    {
                        i = cursor1.getInt(1);
                    }
                    else
                    {
                        i = TimeUtil.offsetSeconds();
                    }
                }

                cursor1.close();
            }

            return i;
        }

        return k;
    }

    /**
     * Returns the offset of the newest row by tTimestamp. When executeScalar leaves the flag
     * false, that is taken as no row and the device offset is returned.
     */
    public int getCurrentOffset()
    {
        if(this.cachedStatement == null)
        {
            this.cachedStatement = this.database
                    .prepare("SELECT nOffsetFromGmtSecs FROM TBandLocalTime ORDER BY tTimestamp DESC LIMIT 1");
        }
        boolean ab[] = new boolean[1];
        int i = this.cachedStatement.executeScalar(ab);
        if(ab[0] == false)
        {
            i = TimeUtil.offsetSeconds();
        }
        return i;
    }

    /**
     * Updates the row with this tTimestamp if one exists, and inserts one otherwise. The return
     * value is the update's row count in the first case and the insert's result in the second. The
     * existence test is row > 0, so a timestamp of 0 or less always takes the insert path.
     */
    public long setBandOffset(long timestamp, int gmtSecs)
    {
        ContentValues values = new ContentValues();
        values.put("tTimestamp", timestamp);
        values.put("nOffsetFromGmtSecs", gmtSecs);
        String args[] = { String.valueOf(timestamp) };
        long row = database.queryLongWhere("TBandLocalTime", "tTimestamp",
                "tTimestamp=?", args);
        if (row > 0)
        {
            row = database.update("TBandLocalTime", values, "tTimestamp=?",
                    args);
        }
        else
        {
            row = database.insert("TBandLocalTime", values);
        }
        return row;
    }

    /**
     * Returns false for null without touching the table; otherwise true when the insert result is
     * not negative.
     */
    public boolean saveBatteryRecord(BatteryRecord batteryRecord)
    {
        boolean saved = false;
        boolean hasRecord = batteryRecord != null;
        if (hasRecord)
        {
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("_generatorId", Long.valueOf(batteryRecord.generatorId));
            contentvalues.put("tTimestamp", Long.valueOf(batteryRecord.timestamp));
            contentvalues.put("nPercent", Float.valueOf(batteryRecord.percent));
            contentvalues.put("nVoltage", Float.valueOf(batteryRecord.voltage));
            long l =
                    database.insert("TBattery", contentvalues);
            if (l >= 0L)
            {
                saved = true;
            }
            else
            {
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Returns false for null or a negative insert result, and true otherwise.
     */
    public boolean saveHardwareStats(TimeRange hardwarestat)
    {
        boolean success = true;
        boolean hasInput = hardwarestat != null;
        boolean result;
        if (hasInput)
        {
            ContentValues contentvalues = new ContentValues();
            // The row is held as (generator id, timestamp, gmt offset, vibrator secs, led secs) in
            // start, end, slotType, count and flags, as getHardwareStats reads it back.
            contentvalues.put("_generatorId", Long.valueOf(hardwarestat.start));
            contentvalues.put("tTimestamp", Long.valueOf(hardwarestat.end));
            contentvalues.put("nVibratorOnSecs", Integer.valueOf(hardwarestat.count));
            contentvalues.put("nLedOnSecs", Integer.valueOf(hardwarestat.flags));
            contentvalues.put("nGmtOffset", Integer.valueOf(hardwarestat.slotType));
            long l = database.insert("THardwareStats", contentvalues);
            if (l >= 0L)
            {
                result = success;
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = hasInput;
        }
        return result;
    }

    /**
     * Returns false for null or a negative insert result, and true otherwise.
     */
    public boolean saveStatRecord(IntervalStats intervalstats)
    {
        boolean success = true;
        boolean hasInput = intervalstats != null;
        boolean result;
        if (hasInput)
        {
            ContentValues contentvalues = new ContentValues();
            // Held as (generator id, timestamp, active, rest, idle secs) in startTime, endTime,
            // count, lowMins and highMins.
            contentvalues.put("_generatorId", Long.valueOf(intervalstats.startTime));
            contentvalues.put("tTimestamp", Long.valueOf(intervalstats.endTime));
            contentvalues.put("nSecondsActive", Integer.valueOf(intervalstats.count));
            contentvalues.put("nSecondsRest", Integer.valueOf(intervalstats.lowMins));
            contentvalues.put("nSecondsIdle", Integer.valueOf(intervalstats.highMins));
            long l;
            l = database.insert("TStatRec", contentvalues);

            if (l >= 0L)
            {
                result = success;
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = hasInput;
        }
        return result;
    }

    /**
     * Updates the blob of the row matching all four keys, and inserts only when no row changed.
     * The key columns are added to the same ContentValues after the update, so the update sets
     * only blob while the insert writes the full row.
     */
    public void saveHardwarePersonality(int hwPlatform, int brand, int model, int personalityType,
            byte blob[])
    {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("blob", blob);
        String args[] = { String.valueOf(hwPlatform), String.valueOf(brand),
                String.valueOf(model), String.valueOf(personalityType) };
        boolean flag = database.update("THardwarePersonality", contentvalues,
                "nHardwarePlatform=? AND nBrand=? AND nModel=? AND nPersonalityType=?",
                args) == 0;
        if (flag)
        {
            contentvalues.put("nHardwarePlatform", hwPlatform);
            contentvalues.put("nBrand", brand);
            contentvalues.put("nModel", model);
            contentvalues.put("nPersonalityType", personalityType);
            database.insert("THardwarePersonality", contentvalues);
        }
    }

    public List getPersonalitiesFor(Generator generator)
    {
        DeviceProfile productinfo = generator.getProductInfo();
        return getPersonalities(generator.getPlatformId(), productinfo.getBrand(),
                productinfo.getModel());
    }

    /**
     * Builds one Pair of personality type and blob per matching row. The list is empty when none
     * match.
     */
    public List getPersonalities(int hwPlatform, int manuf, int model)
    {
        String columns[] = { "nPersonalityType", "blob" };
        String args[] = { String.valueOf(hwPlatform), String.valueOf(manuf), String.valueOf(model) };
        Cursor cursor = database.query("THardwarePersonality", columns,
                "nHardwarePlatform=? AND nBrand=? AND nModel=?", args, null, null, null);
        int c = cursor.getCount();
        List list = new ArrayList(c);
        while (cursor.moveToNext())
        {
            Pair pair = new Pair(Integer.valueOf(cursor.getInt(0)), cursor.getBlob(1));
            list.add(pair);
        }
        cursor.close();
        return list;
    }

    /**
     * Called from the static initializer. The three registrations run in this order, and the
     * result is always true.
     */
    private static boolean initCodecs()
    {
        GeneratorRepository.init();
        SlotDao.initTables();
        RecordingDao.registerTypes();
        return true;
    }

    public String getDefaultRecordingNameFormat()
    {
        return this.database.queryStringWhere("TAdmin", "szDefaultRecordingNameFormat", null, null);
    }

    public String getDefaultBandNameFormat()
    {
        return this.database.queryStringWhere("TAdmin", "szDefaultBandNameFormat", null, null);
    }

    SqlDatabase getBackend()
    {
        return this.database;
    }

    public boolean isStorageReady()
    {
        return this.openHelper.isStoreOpen();
    }

    /**
     * Runs ANALYZE only when storage is ready and a transaction holds pending work, and returns
     * whether it ran.
     */
    public boolean analyzeIfReady()
    {
        boolean ok = this.openHelper.isStoreOpen() && this.database.inTransaction();
        if(ok)
        {
            this.database.execSql("ANALYZE");
        }
        return ok;
    }

    /**
     * Inserts an eType 1 row with tTimestamp 0 when the user has none, and returns false only when
     * that insert gives a negative result. Existing duplicates are kept, so two rows stay two, and
     * the callers' == 1 update check then returns false.
     */
    private boolean ensureCalibrationRow(long userId)
    {
        boolean ok = true;
        long cnt = this.database.queryLongWhere("TCalibration", "count(*)",
                "_userId=? AND eType=1", new String[] { String.valueOf(userId) });
        if(cnt == 0)
        {
            ContentValues values = new ContentValues();
            values.put("_userId", userId);
            values.put("eType", 1);
            values.put("tTimestamp", 0);
            long ret = this.database.insert("TCalibration", values);
            if(ret < 0)
            {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Closes cachedStatement and sets it to null, so the next getCurrentOffset prepares it again.
     */
    protected void releaseStatements()
    {
        if(this.cachedStatement != null)
        {
            this.cachedStatement.close();
        }
        this.cachedStatement = null;
    }

    /**
     * Discards the cached offset statement, notifies the session DAO, resets the recording DAO and
     * closes the other two statements, so no prepared statement carries over into the newly opened
     * store.
     */
    @Override
    protected void onOpen()
    {
        releaseStatements();
        getSessionDao().notifyChanged();
        getRecordingDao().reset();
        if(this.secondaryStatement != null)
        {
            this.secondaryStatement.close();
        }
        this.secondaryStatement = null;
        if(this.tertiaryStatement != null)
        {
            this.tertiaryStatement.close();
        }
        this.tertiaryStatement = null;

    }



    //! Number of recordings in the store; the sync confirms it to the band.
    public int getRecordCount() {
        Cursor c = database.rawQuery("SELECT COUNT(*) FROM TRecording", (String[]) null);
        try {
            // Gives zero when the query returns no row; the finally block closes the cursor on
            // both paths.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * One TBandLocalTime row as getLocalOffset holds it; sortKey is the local time tTimestamp +
     * nOffsetFromGmtSecs, the value the query sorts by.
     */
    private class BandOffsetEntry
    {
        long sortKey;
        long timestamp;
        int offsetSecs;
    }

}
