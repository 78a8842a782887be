/*
 * Stores one decoded band tick per row in the raw_records table and provides static queries over
 * those rows, each scoped to a user id and a device serial hash. A row built from a tick record
 * gets its data type and user event code decoded from the compact payload, so queries can filter
 * on them in SQL. Rows whose epoch is not verified get their times through repair. Repair walks a
 * batch from newest to oldest and chains each unverified row to the start time of the row after
 * it, using a verified row as the first anchor. Instance save, update and delete all use the
 * shared database from PridarixDatabase.
 */
package com.pridarix.ble.sparta.datamodel;

import android.database.sqlite.SQLiteDatabase;

import com.pridarix.ble.common.PridarixDatabase;
import com.pridarix.ble.sparta.SpartaDevice;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.ble.sparta.protocol.EpochDate;
import com.pridarix.ble.sparta.protocol.Tick;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.orm.Table;
import com.pridarix.framework.utils.JBLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fields marked DatabaseField are the stored columns; tickData is not one of them, so its decoded
 * form is rebuilt after a row is loaded.
 */
@DatabaseTable(name = "raw_records")
public class RawRecord extends Table {
    public static final int DEEP = 4;
    public static final int LIGHT = 2;
    public static final int REM = 3;
    public static final int SOUND = 5;
    public static final int TACIT = 6;
    public static final int UNKNOWN = 0;
    public static final int WAKE = 1;
    private static final String TAG = RawRecord.class.getSimpleName();
    /**
     * Shared query, count and bulk insert helper for this table; every static lookup below goes
     * through it.
     */
    public static DatabaseTableBuilder<RawRecord> builder = new DatabaseTableBuilder<>(RawRecord.class);
    private Tick.TickData tickData = null;
    @DatabaseField
    public String user_xid = null;
    @DatabaseField
    public int serialHash = 0;
    @DatabaseField
    public short timeSinceEpoch = 0;
    @DatabaseField
    public short epoch = 0;
    @DatabaseField
    public int durationInSeconds;
    @DatabaseField
    public long compactTickData;
    /**
     * In seconds, since logging multiplies it by 1000 before formatting. A value of 0 marks a row
     * with no known time, which repair first tries to fill from its epoch.
     */
    @DatabaseField
    public long startDate = 0;
    @DatabaseField
    public long endDate = 0;
    /**
     * Only verified rows are returned by the getLast lookups and serve as repair anchors; repair
     * sets this to true once it chains a time.
     */
    @DatabaseField
    public boolean isEpochVerified = false;
    @DatabaseField
    public boolean replay = false;
    /**
     * Holds 0 for activity, 1 for user event and 2 for GSR, as used by the typed queries and the
     * repair switch.
     */
    @DatabaseField
    public int dataType;
    /**
     * Queries match this only together with dataType 1.
     */
    @DatabaseField
    public int eventType;

    public RawRecord() {
    }

    /**
     * Copies the tick's offset, epoch, duration and raw payload, takes start, end and verification
     * from the epoch date, and stamps the row with the current user id from SpartaManager.
     * dataType and eventType are decoded here, so SQL filters never need to parse the payload.
     */
    public RawRecord(Tick.TickRecord tr, EpochDate ed, int _serialHash, boolean replay) {
        this.user_xid = SpartaManager.getInstance().getUserXid();
        this.serialHash = _serialHash;
        this.timeSinceEpoch = tr.field0;
        this.epoch = tr.field1;
        this.durationInSeconds = tr.field2;
        this.compactTickData = tr.payload;
        this.startDate = ed.startTime;
        this.endDate = ed.endTime;
        this.isEpochVerified = ed.verified;
        this.replay = replay;
        this.dataType = Tick.getTickType(this.compactTickData);
        this.eventType = Tick.getUserEventValue(this.compactTickData);
    }

    public int duration() {
        // Narrowed to int; a row with both dates at 0 gives 0.
        return (int) (this.endDate - this.startDate);
    }

    /**
     * Decodes the payload on the first call and keeps the result, so later calls reuse one object;
     * synchronized so concurrent first calls don't each decode.
     */
    private synchronized Tick.TickData getTickData() {
        if (this.tickData == null) {
            this.tickData = Tick.TickRecord.createTickData(this.compactTickData);
        }
        return this.tickData;
    }

    /**
     * Gives the cached decoded tick only when it is of the requested type, otherwise null, so
     * getActivityData on a GSR row returns null instead of throwing.
     */
    private <T extends Tick.TickData> T getTickData(Class<T> clazz) {
        T cast;
        Tick.TickData tickData = getTickData();
        if (clazz.isInstance(tickData)) {
            cast = clazz.cast(tickData);
        } else {
            cast = null;
        }
        return cast;
    }

    public Tick.ActivityData getActivityData() {
        return getTickData(Tick.ActivityData.class);
    }

    public Tick.GsrTempSignals getGsrTempSignals() {
        return getTickData(Tick.GsrTempSignals.class);
    }

    public Tick.UserEvent getUserEvent() {
        return getTickData(Tick.UserEvent.class);
    }

    /**
     * Returns the verified row with the earliest start among those with an _id above currentId for
     * the same user and device, or null when there is none. Repair uses it as the right-hand
     * anchor when a batch ends on an unverified row.
     */
    private static RawRecord getNextVerifiedRecord(String user_xid, int serialHash, long currentId) {
        RawRecord[] records = builder.query(PridarixDatabase.getDatabase(), null, "user_xid = ? and serialHash = ? and _id > ? and isEpochVerified = ?", new String[]{user_xid, Integer.toString(serialHash), Long.toString(currentId), Boolean.TRUE.toString()}, "startDate ASC", "1");
        return records != null && records.length != 0 ? records[0] : null;
    }

    public static long countUnverifiedRecord(String user_xid, int serialHash) {
        return builder.count(PridarixDatabase.getDatabase(), "user_xid = ? and serialHash = ? and isEpochVerified = ?", new String[]{user_xid, Integer.toString(serialHash), Boolean.FALSE.toString()});
    }

    /**
     * Ordering by _id ascending gives the first unverified row that was inserted, and descending
     * gives the last; the limit is 1 and the result is null when there is none.
     */
    private static RawRecord getFirstUnverifiedRecord(String user_xid, int serialHash, boolean firstToLast) {
        RawRecord[] records = builder.query(PridarixDatabase.getDatabase(), null, "user_xid = ? and serialHash = ? and isEpochVerified = ?", new String[]{user_xid, Integer.toString(serialHash), Boolean.FALSE.toString()}, "_id" + (firstToLast ? " ASC" : " DESC"), "1");
        return records != null && records.length != 0 ? records[0] : null;
    }

    private static RawRecord getFirstUnverifiedRecord(String user_xid, int serialHash) {
        return getFirstUnverifiedRecord(user_xid, serialHash, true);
    }

    private static RawRecord getLastUnverifiedRecord(String user_xid, int serialHash) {
        return getFirstUnverifiedRecord(user_xid, serialHash, false);
    }

    /**
     * Returns the newest verified row by startDate that matches the optional filters; a null
     * argument drops its filter. The eventType filter is added only when dataType is 1, so
     * userEventType is ignored for other types. Example: dataType 1 with event 3 appends "and
     * dataType = ? and eventType = ?", with the args ending in "1", "3".
     */
    public static RawRecord getLastRecord(String user_xid, int serialHash, Boolean replay, Integer dataType, Integer userEventType) {
        StringBuilder whereClause = new StringBuilder("user_xid = ? and serialHash = ? and isEpochVerified = ?");
        // Flags are matched as the strings from Boolean.toString, "true" or "false".
        List<String> whereArgs = new ArrayList<>(Arrays.asList(new String[]{user_xid, Integer.toString(serialHash), Boolean.TRUE.toString()}));
        SQLiteDatabase db = PridarixDatabase.getDatabase();
        if (replay != null) {
            whereClause.append(" and replay = ?");
            whereArgs.add(replay.toString());
        }
        if (dataType != null) {
            whereClause.append(" and dataType = ?");
            whereArgs.add(dataType.toString());
            if (dataType.intValue() == 1 && userEventType != null) {
                whereClause.append(" and eventType = ?");
                whereArgs.add(userEventType.toString());
            }
        }
        RawRecord[] records = builder.query(db, null, whereClause.toString(), whereArgs.toArray(new String[whereArgs.size()]), "startDate DESC", "1");
        return records != null && records.length != 0 ? records[0] : null;
    }

    public static RawRecord getLastRecord(String user_xid, int serialHash, int dataType) {
        return getLastRecord(user_xid, serialHash, null, Integer.valueOf(dataType), null);
    }

    public static RawRecord getLastReplayRecord(String user_xid, int serialHash) {
        return getLastRecord(user_xid, serialHash, true, null, null);
    }

    public static RawRecord getLastUserEvent(String user_xid, int serialHash, int eventType) {
        return getLastRecord(user_xid, serialHash, null, 1, Integer.valueOf(eventType));
    }

    /**
     * Returns user event rows (dataType 1) whose startDate lies in the inclusive range, with no
     * row limit, and includes unverified rows unlike getLastRecord. Each event type adds one OR
     * term in a single bracketed group: types 3 and 4 give "and (eventType = ? or eventType = ?)".
     * With no types given, every user event matches.
     */
    public static RawRecord[] getUserEventRecords(String user_xid, int serialHash, long startDate, long endDate, boolean ascending, int... eventsTypes) {
        SQLiteDatabase db = PridarixDatabase.getDatabase();
        String sortOrder = ascending ? "startDate ASC" : "startDate DESC";
        StringBuilder selectionClause = new StringBuilder("user_xid = ? and serialHash = ? and dataType = ? and startDate >= ? and startDate <= ?");
        List<String> selectionArgs = new ArrayList<>(Arrays.asList(user_xid, Integer.toString(serialHash), Integer.toString(1), Long.toString(startDate), Long.toString(endDate)));
        if (eventsTypes != null && eventsTypes.length > 0) {
            selectionClause.append(" and (");
            for (int i = 0; i < eventsTypes.length; i++) {
                // Each term except the last carries the trailing "or", so the group never ends on
                // a dangling operator.
                if (i < eventsTypes.length - 1) {
                    selectionClause.append("eventType = ? or ");
                } else {
                    selectionClause.append("eventType = ?");
                }
                selectionArgs.add(Integer.toString(eventsTypes[i]));
            }
            selectionClause.append(")");
        }
        return builder.query(db, null, selectionClause.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder, null);
    }

    /**
     * Returns every row of one data type with startDate in the inclusive range, oldest first,
     * whether verified or not.
     */
    private static RawRecord[] getRecords(String user_xid, int serialHash, int dataType, long startDate, long endDate) {
        return builder.query(PridarixDatabase.getDatabase(), null, "user_xid = ? and serialHash = ? and dataType = ? and startDate >= ? and startDate <= ?", new String[]{user_xid, Integer.toString(serialHash), Integer.toString(dataType), Long.toString(startDate), Long.toString(endDate)}, "startDate ASC", null);
    }

    public static RawRecord[] getActivityRecords(String user_xid, int serialHash, long startDate, long endDate) {
        return getRecords(user_xid, serialHash, 0, startDate, endDate);
    }

    public static RawRecord getLastActivityRecord(String user_xid, int serialHash) {
        return getLastRecord(user_xid, serialHash, 0);
    }

    public static RawRecord[] getGsrRecords(String user_xid, int serialHash, long startDate, long endDate) {
        return getRecords(user_xid, serialHash, 2, startDate, endDate);
    }

    public static RawRecord getLastGsrRecord(String user_xid, int serialHash) {
        return getLastRecord(user_xid, serialHash, 2);
    }

    /**
     * Repairs the stored span from the first to the last unverified row by _id, then writes back
     * each chained row with update. Verified rows inside the span come along and act as anchors.
     * Returns how many rows were chained; rows fixed from their epoch are saved during the walk
     * and are not counted. Returns 0 when no row is unverified.
     */
    public static int repairRecords(SpartaDevice device) {
        String user_xid = device.getUserXid();
        // The device's product id serves as the serial hash in these queries.
        int serialHash = device.getProductId();
        RawRecord firstUnverifiedRecord = getFirstUnverifiedRecord(user_xid, serialHash);
        RawRecord lastUnverifiedRecord = getLastUnverifiedRecord(user_xid, serialHash);
        RawRecord[] dbRecords = null;
        if (firstUnverifiedRecord == null) {
            JBLog.debug(TAG, "repairRecords > firstUnverifiedRecord is null");
        } else if (lastUnverifiedRecord == null) {
            JBLog.error(TAG, "repairRecords > lastUnverifiedRecord is null ???");
        } else {
            // Rows are selected by _id range, so any row stored between the two unverified ones is
            // included, whatever its state.
            dbRecords = repairRecords(device, builder.query(PridarixDatabase.getDatabase(), null, "user_xid = ? and serialHash = ? and _id >= ? and _id <= ?", new String[]{user_xid, Integer.toString(serialHash), Long.toString(firstUnverifiedRecord.id), Long.toString(lastUnverifiedRecord.id)}, null, null), user_xid, serialHash);
            if (dbRecords != null) {
                for (RawRecord r : dbRecords) {
                    r.update();
                }
            }
        }
        return dbRecords == null ? 0 : dbRecords.length;
    }

    /**
     * Picks the right-hand anchor. If the batch ends on an unverified row, the next verified row
     * stored after it is fetched from the database. Otherwise the last row itself is the anchor.
     * Returns null for a null or empty batch.
     */
    public static RawRecord[] repairRecords(SpartaDevice device, RawRecord[] records, String user_xid, int serialHash) {
        if (records != null && records.length > 0) {
            RawRecord nextRecord = null;
            RawRecord lastRecord = records[records.length - 1];
            if (lastRecord != null && !lastRecord.isEpochVerified) {
                nextRecord = getNextVerifiedRecord(user_xid, serialHash, lastRecord.id);
            } else {
                nextRecord = lastRecord;
            }
            return repairRecords(device, records, nextRecord);
        }
        return null;
    }

    public static RawRecord[] repairRecords(SpartaDevice device, RawRecord[] records) {
        return repairRecords(device, records, null);
    }

    /**
     * Keeps rightRecord as the nearest row to the right with a known start. Returns only the rows
     * it chained, newest first, and does not save them, so the caller must persist them. Verified
     * rows are never changed. While rightRecord is still null, for example when nextRecord is null
     * and the batch ends unverified, unverified rows are left untouched, and no epoch lookup is
     * tried for them. Returns null for a null or empty batch.
     */
    public static RawRecord[] repairRecords(SpartaDevice device, RawRecord[] records, RawRecord nextRecord) {
        RawRecord[] result = null;
        if (records != null && records.length != 0) {
            List<RawRecord> repaired = new ArrayList<>();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            int nbUnverifiedRecord = 0;
            // This count feeds only the log line below.
            for (RawRecord r : records) {
                if (!r.isEpochVerified) {
                    nbUnverifiedRecord++;
                }
            }
            JBLog.debug(TAG, "Repairing " + nbUnverifiedRecord + " records [" + records[0].id + " - " + records[records.length - 1].id + "] ...");
            RawRecord rightRecord = nextRecord;
            int activity = 0;
            int ue = 0;
            int gsr = 0;
            // Walk backwards, chaining each unverified record to the start of the record after it
            for (int i = records.length - 1; i >= 0; i--) {
                String typeStr = "Unknown";
                RawRecord record = records[i];
                if (!record.isEpochVerified) {
                    if (rightRecord != null) {
                        // A row with no start is first placed from its epoch. Example: an epoch
                        // start of 5000, timeSinceEpoch 120 and duration 60 give endDate 5120 and
                        // startDate 5060.
                        if (record.startDate == 0 && device != null) {
                            JBLog.info(TAG, "repairRecords > startDate is 0, trying to get epoch ...");
                            Epoch epoch = device.findEpoch(record.epoch);
                            if (epoch == null) {
                                JBLog.warn(TAG, "repairRecords > Epoch not found!");
                                // With no epoch the row is skipped and rightRecord stays as it is,
                                // so the next row to the left chains to the same anchor.
                                continue;
                            }
                            JBLog.info(TAG, "repairRecords > Epoch found!");
                            record.endDate = (long) epoch.startTime + record.timeSinceEpoch;
                            record.startDate = record.endDate - record.durationInSeconds;
                            record.isEpochVerified = epoch.isVerified;
                            // Saved at once whether or not the epoch is verified; a row from an
                            // unverified epoch falls through, and chaining below then replaces its
                            // times.
                            record.save();
                            if (record.isEpochVerified) {
                                // Verified from the epoch: already saved, so it is left out of the
                                // result. It becomes the anchor for the record to its left.
                                rightRecord = record;
                                continue;
                            }
                        }
                        // These counters only feed the summary log line.
                        switch (record.dataType) {
                            case 0:
                                typeStr = "Activity";
                                activity++;
                                break;
                            case 1:
                                typeStr = "UserEvent";
                                ue++;
                                break;
                            case 2:
                                typeStr = "GSR";
                                gsr++;
                                break;
                        }
                        // The row ends where the row to its right starts. Example: with a right
                        // start of 1000, a 60 s activity row gets 940 to 1000, and the next row to
                        // the left ends at 940.
                        record.endDate = rightRecord.startDate;
                        // User events (type 1) get zero length, with start equal to end.
                        record.startDate = record.dataType == 1 ? record.endDate - 0 : record.endDate - record.durationInSeconds;
                        record.isEpochVerified = true;
                        repaired.add(record);
                        JBLog.debug(TAG, "Record " + record.id + " repaired : " + typeStr + " > " + sdf.format(Long.valueOf(record.startDate * 1000)) + " - " + sdf.format(Long.valueOf(record.endDate * 1000)));
                        rightRecord = record;
                    }
                } else {
                    // Each verified row becomes the new anchor, so later chaining restarts from
                    // its stored start.
                    rightRecord = record;
                }
            }
            JBLog.debug(TAG, repaired.size() + " records repaired > " + activity + " Activity, " + gsr + " GSR, " + ue + " User Event");
            result = repaired.toArray(new RawRecord[repaired.size()]);
        }
        return result;
    }

    public boolean delete() {
        return delete(PridarixDatabase.getDatabase());
    }

    public boolean save() {
        return save(PridarixDatabase.getDatabase());
    }

    public boolean update() {
        return update(RawRecord.class, PridarixDatabase.getDatabase());
    }

    /**
     * Inserts the whole array through the builder in one call and returns the builder's result.
     */
    public static boolean insertBulk(RawRecord[] objects) {
        return builder.insertBulk(PridarixDatabase.getDatabase(), objects);
    }
}
