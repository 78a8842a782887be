/*
 * Reads and writes slot rows through a SqlDatabase. Every query method funnels into buildQuery,
 * which turns its filters into SQL where-clauses and hands them to buildSlotQuery to join TSlot
 * with the detail tables of the requested slot types, or to querySlotsForRecording when a
 * recording id is given. Results come back as a SlotCursor wrapping the raw cursor and its join
 * builder. saveSlot and deleteSlot each cover TSlot, the slot's detail table and the SleepExporter
 * queue with one transaction, marked successful only when every step succeeds. initTables fills
 * the static column and join lists the builders read.
 */
package galmerio;

import com.telnonex.activeband.ABDefs;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotDao {

    public SlotDao(SqlDatabase db) {
        this.database = db;
    }

    public SlotCursor queryRange(
            ArrayList typesToRetrieve,
            long beginTime,
            long endTime,
            boolean isInclusive,
            boolean bExcludeRedundant,
            long generatorId,
            long slotId,
            long recordingId) {
        // The public query variants differ only in which filters they fix. All pass no generator
        // type or id lists, ascending order and no row limit.
        return buildQuery(typesToRetrieve, null, true, null, true,
                beginTime, endTime, isInclusive, bExcludeRedundant, generatorId, slotId,
                recordingId, false, 0);
    }

    private SlotCursor queryRangeInternal(
            ArrayList typesToRetrieve,
            long beginTime,
            long endTime,
            boolean isInclusive,
            boolean bExcludeRedundant,
            long generatorId,
            long slotId) {
        return buildQuery(typesToRetrieve, null, true, null, true,
                beginTime, endTime, isInclusive, bExcludeRedundant, generatorId, slotId,
                0, false, 0);
    }

    public SlotCursor queryRangeByGenerator(
            ArrayList typesToRetrieve,
            long beginTime,
            long endTime,
            boolean isInclusive,
            boolean bExcludeRedundant,
            long generatorId) {
        return buildQuery(typesToRetrieve, null, true, null, true,
                beginTime, endTime, isInclusive, bExcludeRedundant, generatorId, 0, 0, false, 0);
    }

    public SlotCursor queryRangeFiltered(
            ArrayList typesToRetrieve,
            long beginTime,
            long endTime,
            boolean isInclusive,
            boolean bExcludeRedundant) {
        return buildQuery(typesToRetrieve, null, true, null, true,
                beginTime, endTime, isInclusive, bExcludeRedundant, 0, 0, 0, false, 0);
    }

    public SlotCursor queryRangeOrdered(
            ArrayList typesToRetrieve,
            long beginTime,
            long endTime,
            boolean isInclusive) {
        // Like queryRangeFiltered, with redundant-for-time rows always excluded.
        return buildQuery(typesToRetrieve, null, true, null, true,
                beginTime, endTime, isInclusive, true, 0, 0, 0, false, 0);
    }

    public SlotCursor queryRangeDefault(
            ArrayList typesToRetrieve,
            long beginTime,
            long endTime) {
        // Filters on tTimestamp rather than tBlt and always excludes redundant rows.
        return buildQuery(typesToRetrieve, null, true, null, true,
                beginTime, endTime, false, true, 0, 0, 0, false, 0);
    }

    public SlotCursor queryByRecording(long recordingId) {
        // Zero bounds add no time clause, so every slot of the recording is returned, ordered by
        // timestamp.
        return queryRange(null, 0, 0, false,
                false, 0, 0, recordingId);
    }

    public Slot findById(long slotId) {
        Slot slot = null;
        // Zero bounds skip the time filter, and the slot id limits the joined detail tables to the
        // slot's own type. A null cursor, as for an undefined type, or an empty one yields null;
        // the cursor is closed either way.
        SlotCursor slotCursor = queryRangeInternal(null, 0, 0, false, false, 0, slotId);
        if ((slotCursor != null) && slotCursor.moveToFirst()) {
            slot = slotCursor.getSlot();
        }
        if (slotCursor != null) {
            slotCursor.close();
        }
        return slot;
    }

    public long saveSlot(Slot slot) {
        long slotId = 0;
        // One transaction covers the location lookup, both table writes and the export enqueue, so
        // a failure in any of them leaves nothing marked successful.
        database.beginTransaction();
        boolean exists = false;
        // A rowId of 0 always means insert. A non-zero rowId is updated only if that _id still
        // exists in the slot table; otherwise the slot is inserted anew.
        if (slot.rowId != 0) {
            slotId = database.queryLongWhere(slot.getTableName(),
                    "_id",
                    "_id=?",
                    new String[]{String.valueOf(slot.getRowId())});
            exists = slotId != 0;
        }
        if (exists) {
            long locationTableId = DbOps.getOrInsertLocation(database, slot.getLocation());
            boolean locationUpdated = locationTableId != 0;
            if (locationUpdated) {
                slot.setLocationId(locationTableId);
            }
            // The update counts only if the location resolved and at least one row changed; the
            // detail row update and the export enqueue must then succeed too.
            boolean updated = locationUpdated && (database.update(slot.getTableName(),
                    slot.toContentValues(),
                    slot.getIdSelection(),
                    slot.getIdSelectionArgs())) != 0;
            if (updated) {
                boolean detailUpdated = database.update(slot.getDetailTable(),
                        slot.toDetailValues(),
                        slot.getSlotIdSelection(),
                        slot.getSlotIdSelectionArgs()) != 0;
                if (detailUpdated) {
                    if (!SleepExporter.enqueueSlot(slot)) {
                        updated = false;
                    }
                } else {
                    updated = false;
                }
            }
            if (updated) {
                database.setTransactionSuccessful();
            } else {
                slotId = 0;
            }
        } else {
            long locationTableId = DbOps.getOrInsertLocation(database, slot.getLocation());
            if (locationTableId != 0) {
                // Inserts the TSlot row with the resolved location, then the detail row keyed by
                // the new TSlot id. The id returned by the detail insert becomes slotId and the
                // slot's rowId.
                long slotTableId = database.insert(slot.getTableName(), null,
                        slot.buildValues(locationTableId));
                if (slotTableId != 0) {
                    slotId = database.insert(slot.getDetailTable(), null,
                            slot.toContentValuesForSlot(slotTableId));
                    if (slotId != 0) {
                        slot.rowId = slotId;
                        if (!SleepExporter.enqueueSlot(slot)) {
                            slotId = 0;
                        } else {
                            // locationId is set only after the enqueue succeeds, just before the
                            // transaction is marked successful.
                            slot.locationId = locationTableId;
                            database.setTransactionSuccessful();
                        }
                    }
                }
            }
        }
        // Runs on every path, closing the transaction begun above whether or not it was marked
        // successful.
        database.endTransaction();
        // On a failed insert this sets rowId to 0; a failed update keeps the existing rowId.
        if (!exists) {
            slot.rowId = slotId;
        }
        return slotId;
    }

    public boolean deleteSlot(Slot slot) {
        boolean success = false;
        database.beginTransaction();
        // A slot with no matching row only has its fields reset, and the method returns false.
        if (database.queryLongWhere(slot.getTableName(),
                "_id",
                "_id=?",
                new String[]{String.valueOf(slot.getRowId())}) == 0) {
            slot.reset();
        } else {
            // Each delete must remove exactly one row, TSlot first and then its detail row, and
            // the deletion must then be queued for export. Only then is the transaction marked
            // successful and the slot reset.
            boolean deleted = database.delete(slot.getTableName(),
                    slot.getIdSelection(),
                    slot.getIdSelectionArgs()) == 1;
            if (deleted) {
                deleted = database.delete(slot.getDetailTable(),
                        slot.getSlotIdSelection(),
                        slot.getSlotIdSelectionArgs()) == 1;
                if (deleted) {
                    deleted = deleted & SleepExporter.enqueueSlotDeletion(slot);
                }
            }
            if (deleted) {
                database.setTransactionSuccessful();
                slot.reset();
                success = true;
            }
        }
        database.endTransaction();
        return success;
    }

    public long[] queryMarkerTimestamps(
            long beginTime,
            long endTime,
            ArrayList typeList,
            long generatorId) {
        long[] timestamps;
        if (typeList.size() == 0) {
        }

        ArrayList selectionArgs = new ArrayList();
        StringBuilder query = new StringBuilder();
        // Values go through ? placeholders, filled from selectionArgs in append order: begin, end,
        // marker slot type, the optional generator id, then marker type codes. BETWEEN includes
        // both bounds.
        query.append(
                "SELECT tTimestamp" +
                        " FROM TSlot" +
                        " JOIN TSlotMarkerDetail" +
                        " ON TSlot._id=TSlotMarkerDetail._slotId" +
                        " WHERE tTimestamp" +
                        " BETWEEN ? AND ?" +
                        " AND eSlotType=?");
        selectionArgs.add(String.valueOf(beginTime));
        selectionArgs.add(String.valueOf(endTime));
        selectionArgs.add(String.valueOf(SlotType.MARKER.getCode()));
        if (generatorId != 0) {
            query.append(" AND _generatorId=?");
            selectionArgs.add(String.valueOf(generatorId));
        }
        // One type uses equality; several build one placeholder each, so three types give IN
        // (?,?,?).
        if (typeList.size() == 1) {
            query.append(" AND TSlotMarkerDetail.eMarkerType=?");
            selectionArgs.add(String.valueOf(((EventType) typeList.get(0)).getCode()));
        } else {
            query.append(" AND TSlotMarkerDetail.eMarkerType IN (");
            int listSize = typeList.size();
            for (int index = 0; index < listSize; ++index) {
                query.append("?");
                selectionArgs.add(String.valueOf(((EventType) typeList.get(index)).getCode()));
                if (index == (listSize - 1)) {
                    query.append(")");
                } else {
                    query.append(",");
                }
            }
        }
        query.append(" ORDER BY tTimestamp ASC");

        String[] args = (String[]) selectionArgs.toArray(new String[selectionArgs.size()]);
        Cursor cursor = database.rawQuery(query.toString(), args);
        // The array is sized from the cursor's row count and filled in ascending timestamp order.
        timestamps = new long[cursor.getCount()];
        int index = 0;
        boolean hasRows = cursor.moveToFirst();
        while (hasRows) {
            timestamps[index] = cursor.getLong(0);
            hasRows = cursor.moveToNext();
            index++;
        }
        cursor.close();
        return timestamps;
    }

    public ArrayList queryMarkers(
            ArrayList typeList,
            long beginTime,
            long endTime,
            long generatorId) {
        ArrayList slotTypes = new ArrayList(1);
        slotTypes.add(SlotType.MARKER);
        ArrayList whereClauses = new ArrayList();
        StringBuilder sb = new StringBuilder();
        // Here values are written straight into the SQL text. The time clause is added only when
        // either bound is non-zero, and BETWEEN includes both ends.
        if (beginTime != 0 || endTime != 0) {
            sb.append("TSlot.tTimestamp BETWEEN ");
            sb.append(beginTime);
            sb.append(" AND ");
            sb.append(endTime);
            whereClauses.add(sb.toString());
            sb.setLength(0);
        }
        // With marker types the filter is on the marker detail's type code, e.g. codes 4 and 7
        // give eMarkerType IN (4,7). Without types, the slot type is limited to MARKER instead.
        if (typeList != null && typeList.size() > 0) {
            sb.append("TSlotMarkerDetail.eMarkerType");
            if (typeList.size() == 1) {
                sb.append('=');
                sb.append(((EventType) typeList.get(0)).getCode());
            } else {
                sb.append(" IN (");
                int listSize = typeList.size();
                for (int index = 0; index < listSize; ++index) {
                    sb.append(((EventType) typeList.get(index)).getCode());
                    if (index == (listSize - 1)) {
                        sb.append(")");
                    } else {
                        sb.append(",");
                    }
                }
            }
            whereClauses.add(sb.toString());
            sb.setLength(0);
        } else {
            whereClauses.add("TSlot.eSlotType=" + SlotType.MARKER.getCode());
        }
        if (generatorId != 0) {
            sb.append("TSlot._generatorId=");
            sb.append(generatorId);
            whereClauses.add(sb.toString());
            sb.setLength(0);
        }
        String suffix = "ORDER BY TSlot.tTimestamp ASC";

        SlotJoinBuilder builder = buildSlotQuery(slotTypes, whereClauses, suffix);
        Cursor cursor = database.rawQuery(builder.getSql(), null);
        SlotCursor slotCursor = new SlotCursor(cursor, builder);
        // Each row is read through getMarker into a list sized from the row count, and the cursor
        // is closed before returning.
        ArrayList markerList = new ArrayList(slotCursor.getCount());
        while (slotCursor.moveToNext()) {
            markerList.add(slotCursor.getMarker());
        }
        slotCursor.close();
        return markerList;
    }

    public boolean setAerobicInRange(long beginTime, long endTime) {
        ContentValues values = new ContentValues();
        values.put("bIsAerobic", "1");
        // Sets bIsAerobic on every activity detail row whose slot timestamp lies in [beginTime,
        // endTime], both ends included. The result is true whatever number of rows changed.
        database.update("TSlotActivityDetail",
                values,
                "_slotId IN (SELECT _id FROM TSlot WHERE tTimestamp BETWEEN ? AND ?)",
                new String[]{String.valueOf(beginTime), String.valueOf(endTime)});
        return true;
    }

    public boolean processFiltered(
            ZoneKind kind,
            long beginTime,
            long endTime,
            ABDefs.ABActivityRollup callback) {
        boolean status = false;
        // Without a callback nothing is queried and false is returned; otherwise the result of
        // ActivityDetail.queryDayTotals is passed through.
        if (callback != null) {
            status = ActivityDetail.queryDayTotals(database, kind, beginTime, endTime, callback);
        }
        return status;
    }

    private SlotCursor buildQuery(
            ArrayList typesToRetrieve,
            ArrayList generatorTypes,
            boolean retrieveGenerators,
            ArrayList generatorIds,
            boolean retrieveGeneratorIds,
            long beginTimestamp,
            long endTimestamp,
            boolean isInclusiveRange,
            boolean bExcludeRedundant,
            long generatorId,
            long slotId,
            long recordingId,
            boolean isDescending,
            int maxCount) {
        SlotCursor slotCursor;
        // A reversed range returns a null cursor rather than an empty one, so callers must check
        // for null.
        if (endTimestamp < beginTimestamp) {
            slotCursor = null;
        } else {
            ArrayList whereClauses = new ArrayList();
            StringBuilder sb = new StringBuilder();
            String timeField = "TSlot.tTimestamp";

            // The inclusive flag switches both the filtered column and the ordering column from
            // tTimestamp to tBlt.
            if (isInclusiveRange) {
                timeField = "TSlot.tBlt";
            }
            // The end timestamp is exclusive
            if (endTimestamp != 0) {
                // Example: begin 100 with end 200 gives BETWEEN 100 AND 199; end 101 or end 100
                // both give =100. An end of 0 adds no time clause at all, whatever begin is.
                if (beginTimestamp == endTimestamp) {
                    sb.append(timeField + "=" + beginTimestamp);
                } else if (beginTimestamp == (endTimestamp - 1)) {
                    sb.append(timeField + "=" + beginTimestamp);
                } else {
                    sb.append(timeField + " BETWEEN " +
                            beginTimestamp + " AND " + (endTimestamp - 1));
                }
                whereClauses.add(sb.toString());
                sb.setLength(0);
            }
            // The recording path keeps only the time clause. Type, redundancy, generator and slot
            // id filters are not applied there, and ordering is always on tTimestamp.
            if (recordingId != 0) {
                slotCursor = querySlotsForRecording(recordingId, whereClauses,
                        isDescending, maxCount);
            } else {
                // A fresh list lets the slot id step and buildSlotQuery add types without touching
                // a null.
                if (typesToRetrieve == null) {
                    typesToRetrieve = new ArrayList();
                }
                if (typesToRetrieve.size() != 0) {
                    // Example: [SLEEP, MARKER] gives TSlot.eSlotType IN (2,3); a single SLEEP
                    // gives =2.
                    if (typesToRetrieve.size() == 1) {
                        sb.append("TSlot.eSlotType=" +
                                ((SlotType) typesToRetrieve.get(0)).getCode());
                    } else {
                        sb.append("TSlot.eSlotType IN (");
                        for (int index = 0; index < typesToRetrieve.size(); ++index) {
                            sb.append(((SlotType) typesToRetrieve.get(index)).getCode());
                            if (index < (typesToRetrieve.size() - 1)) {
                                sb.append(',');
                            } else {
                                sb.append(')');
                            }
                        }
                    }
                    whereClauses.add(sb.toString());
                    sb.setLength(0);
                }
                if (bExcludeRedundant) {
                    whereClauses.add("TSlot.bRedundantForTime=0");
                }
                if (generatorId != 0) {
                    whereClauses.add("TSlot._generatorId=" + generatorId);
                }
                if (slotId != 0) {
                    // Without explicit types, join only the detail table of the slot's own type
                    if (typesToRetrieve.size() == 0) {
                        SlotType slotType = SlotType.fromCode((int) database.queryLongWhere(
                                "TSlot",
                                "eSlotType",
                                "_id=?",
                                new String[]{String.valueOf(slotId)}));
                        // A stored type of UNDEFINED ends the query with a null cursor.
                        if (slotType == SlotType.UNDEFINED) {
                            return null;
                        }
                        typesToRetrieve.add(slotType);
                    }
                    whereClauses.add("TSlot._id=" + slotId);
                }
                // Every caller in this class passes null generator lists, so it never builds these
                // two clauses. When lists are present, a false retrieve flag turns IN into NOT IN.
                if (generatorTypes != null && generatorTypes.size() > 0) {
                    sb.append("TGenerator.eType ");
                    if (!retrieveGenerators) {
                        sb.append("NOT ");
                    }
                    ArrayList typeCodes = new ArrayList();
                    for (Object obj : generatorTypes) {
                        GeneratorType generatorType = (GeneratorType) obj;
                        typeCodes.add(generatorType.getCode());
                    }
                    sb.append("IN (").append(DbOps.joinNonEmpty(typeCodes, ",", false)).append(")");
                    whereClauses.add(sb.toString());
                    sb.setLength(0);
                }
                if (generatorIds != null && generatorIds.size() > 0) {
                    sb.append("TSlot._generatorId ");
                    if (!retrieveGeneratorIds) {
                        sb.append("NOT ");
                    }
                    sb.append("IN (").append(DbOps.joinNonEmpty(generatorIds, ",", false)).append(")");
                    whereClauses.add(sb.toString());
                    sb.setLength(0);
                }
                // sb is empty again here, so the suffix holds only the order, on the same column
                // as the time filter, plus LIMIT when maxCount is non-zero. Every caller passes
                // ascending and 0.
                String order = " ORDER BY " + timeField + ' ' + (isDescending ? "DESC" : "ASC");
                sb.append(order);
                if (maxCount != 0) {
                    sb.append(" LIMIT " + maxCount);
                }
                SlotJoinBuilder slotJoin = buildSlotQuery(
                        typesToRetrieve,
                        whereClauses,
                        sb.toString());
                Cursor cursor = database.rawQuery(slotJoin.getSql(), null);
                slotCursor = new SlotCursor(cursor, slotJoin);
            }
        }
        return slotCursor;
    }

    private SlotCursor querySlotsForRecording(
            long recordingId,
            ArrayList whereClauses,
            boolean isDescending,
            int maxCount) {
        SlotCursor slotCursor = null;
        // The recording's type decides which detail table is joined and filtered by _recordingId.
        int recordingType = database.queryIntWhere("TRecording",
                "eType",
                "_id=?",
                new String[]{String.valueOf(recordingId)});
        ArrayList slotTypes = new ArrayList();
        SlotJoinBuilder slotJoin = new SlotJoinBuilder();
        HashMap joins = new HashMap();
        ArrayList joinTables = new ArrayList();

        String table = null;
        // TIMED recordings join activity detail, with slots treated as RECORDING; SLEEP and NAP
        // join sleep detail; any other type leaves joins empty.
        if (recordingType == RecordingMode.TIMED.getCode()) {
            joins.putAll(SlotActivityDetail.getJoins());
            joinTables.addAll(SlotActivityDetail.getProjection());
            table = "TSlotActivityDetail";
            slotTypes.add(SlotType.TIMED_TYPE);
        } else {
            if ((recordingType == RecordingMode.SLEEP.getCode()) ||
                    (recordingType == RecordingMode.NAP.getCode())) {
                joins.putAll(SlotSleepDetail.getJoins());
                joinTables.addAll(SlotSleepDetail.getProjection());
                table = "TSlotSleepDetail";
                slotTypes.add(SlotType.SLEEP);
            }
        }
        // An unrecognised recording type leaves no joins, and since buildQuery always passes a
        // list, the result is then a null cursor.
        if (joins.size() != 0 || whereClauses == null) {
            slotJoin.setJoined();
            slotJoin.addColumns(slotTypes);
            slotJoin.setColumns(joinTables);
            slotJoin.setTable(table);
            slotJoin.setJoins(joins);
            // The recording filter is appended to the caller's list, after any time clause.
            whereClauses.add(table + "._recordingId=" + recordingId);
            slotJoin.setWhereClauses(whereClauses);
            String order = "ORDER BY TSlot.tTimestamp " +
                    (isDescending ? "DESC" : "ASC") +
                            (maxCount != 0 ? " LIMIT " + maxCount : "");
            slotJoin.setSuffix(order);
            Cursor cursor = database.rawQuery(slotJoin.getSql(), null);
            slotCursor = new SlotCursor(cursor, slotJoin);
        }
        return slotCursor;
    }

    private SlotJoinBuilder buildSlotQuery(
            ArrayList slotTypes,
            ArrayList bldWhereClauses,
            String suffix) {
        // No types requested: join all default slot types
        if (slotTypes.size() == 0) {
            // LOG and RESPIRATION are not among the defaults. The defaults go into the caller's
            // own list, so that list has changed after the call.
            slotTypes.add(SlotType.MONITOR);
            slotTypes.add(SlotType.RECORDING);
            slotTypes.add(SlotType.SLEEP);
            slotTypes.add(SlotType.MARKER);
            slotTypes.add(SlotType.RMR);
            slotTypes.add(SlotType.HEART_RATE);
            slotTypes.add(SlotType.WEIGHT);
        }
        SlotJoinBuilder joinBuilder = new SlotJoinBuilder();
        HashMap joins = new HashMap();
        ArrayList columns = new ArrayList();
        // Join maps such as WeightSlot's are keyed by table name, so putAll keeps one entry per
        // table even when several types share it. Columns are appended in type order, and
        // RESPIRATION and UNDEFINED add nothing.
        for (Object typeObj : slotTypes) {
            SlotType slotType = (SlotType) typeObj;
            switch (slotType) {
                case MONITOR:
                    joins.putAll(SlotMonitorDetail.getJoins());
                    columns.addAll(SlotMonitorDetail.getProjection());
                    break;
                case RECORDING:
                    joins.putAll(SlotActivityDetail.getJoins());
                    columns.addAll(SlotActivityDetail.getProjection());
                    break;
                case SLEEP:
                    joins.putAll(SlotSleepDetail.getJoins());
                    columns.addAll(SlotSleepDetail.getProjection());
                    break;
                case MARKER:
                    joins.putAll(SlotMarkerDetail.getJoins());
                    columns.addAll(SlotMarkerDetail.getProjection());
                    break;
                case RMR:
                    joins.putAll(SlotRmrDetail.getJoins());
                    columns.addAll(SlotRmrDetail.getProjection());
                    break;
                case HEART_RATE:
                    joins.putAll(HeartRateSlot.getHeartJoinClauses());
                    columns.addAll(HeartRateSlot.getHeartColumns());
                    break;
                case WEIGHT:
                    joins.putAll(WeightSlot.getProjectionMap());
                    columns.addAll(WeightSlot.getProjection());
                    break;
                case LOG:
                    joins.putAll(SlotLogDetail.getJoins());
                    columns.addAll(SlotLogDetail.getProjection());
                default:break;
            }
        }
        joinBuilder.addColumns(slotTypes);
        joinBuilder.setColumns(columns);
        joinBuilder.setTable("TSlot");
        joinBuilder.setJoins(joins);
        joinBuilder.setWhereClauses(bldWhereClauses);
        joinBuilder.setSuffix(suffix);
        return joinBuilder;
    }

    static void initTables() {
        // Slot.initColumns runs first; WeightSlot.initProjection clones Slot's column list and
        // join map, so it copies whatever Slot holds when it runs.
        Slot.initColumns();
        ActivityDetail.initActivityColumns();
        SlotActivityDetail.initStatics();
        SlotSleepDetail.initStatics();
        SlotRmrDetail.initStatics();
        SlotMarkerDetail.initStatics();
        SlotLogDetail.initStatics();
        HeartRateSlot.initHeartColumns();
        WeightSlot.initProjection();
    }

    void notifyChanged() {
    }

    /**
     * Set once by the constructor and used by every query and transaction.
     */
    private final SqlDatabase database;
}
