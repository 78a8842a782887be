/*
 * Reads and writes recordings kept in the TRecording table and in a per-type table named by each
 * recording, using one SqlDatabase plus a SlotDao for heart-rate slots. The cursor-returning
 * methods all end in queryRecordings. It has appendWhereClauses turn times, flags, states, ids and
 * types into WHERE clauses and an ORDER BY/LIMIT suffix. It then either selects directly through
 * buildSelect or, for one page of results, numbers the matching ids in the temporary table
 * TRangeTemp and joins back to TRecording. Saves and deletes run in one transaction and chain
 * boolean steps, marking it successful only when every step succeeds, including queueing for
 * SleepExporter. The type and condition lists handed to the helpers can be changed in place.
 */
package galmerio;

import com.telnonex.activeband.ABDefs;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds no state of its own besides the two collaborators; TRangeTemp lives in the database as a
 * temp table and is rebuilt by each paged query and each count.
 */
public class RecordingDao
{
    /**
     * All SQL goes through this object, including the transactions opened around saves, deletes,
     * paged queries and counts.
     */
    private final SqlDatabase database;
    /**
     * Used only when inserting a new recording, to save its cached start and end heart-rate slots
     * and obtain their row ids.
     */
    private final SlotDao resolver;

    public RecordingDao(final SqlDatabase db, final SlotDao res)
    {
        database = db;
        resolver = res;
    }

    /**
     * Returns a cursor over matching recordings, or null when a filter is rejected with a
     * CodedException, for example endTime below startTime or a recordingId whose stored type is
     * UNDEFINED. endTime is exclusive and 0 turns the time filter off. resultLimit 0 means no
     * LIMIT. The where strings are added to the generated clauses unchanged. Paging applies unless
     * rangeOffset is Integer.MAX_VALUE and rangeSize is 0 (see hasRange).
     */
    public RecordingCursor queryRecordings(
                             final ArrayList types,
                             final long startTime,
                             final long endTime,
                             final int rangeOffset,
                             final int rangeSize,
                             boolean byEndTime,
                             boolean useBltTime,
                             final Flags flags,
                             final ArrayList<RecordingState> states,
                             final long generatorId,
                             final long recordingId,
                             boolean desc,
                             final int resultLimit,
                             final ArrayList<String> where,
                             boolean allowNullTimestamps)
    {
        // Filled first by appendWhereClauses and then by the per-type helpers in buildSelect;
        // sortColumns later removes from it the entries it reorders.
        ArrayList conditions = new ArrayList(0);
        StringBuilder suffix = new StringBuilder();
        // A null list is replaced by a fresh one, but a non-null list is used as is, so the
        // caller's list can gain entries: the looked-up type for a recordingId, or the three
        // default types added in buildSelect.
        ArrayList modes = (types == null) ? new ArrayList(0)
                                          : types;

        ArrayList qualifiers = (states == null) ? new ArrayList(0)
                                                : states;
        RecordingCursor cursor = null;
        try
        {
            // Must run before buildSelect: with no types given no eType clause is produced here,
            // and only afterwards does buildSelect fill in TIMED, SLEEP and NAP for its joins and
            // columns.
            appendWhereClauses(modes, startTime, endTime, byEndTime,
                               allowNullTimestamps, useBltTime, flags, qualifiers,
                               generatorId, recordingId, desc, resultLimit,
                               conditions, suffix);
            // Extra constraints go after the generated ones, though sortColumns later reorders the
            // whole list by keyword.
            if (where != null) {
                conditions.addAll(where);
            }
            RecordingQuery rq;
            android.database.Cursor result;
            // Paged path: creating and filling TRangeTemp and running the joined select all happen
            // inside one transaction.
            if (hasRange(rangeOffset, rangeSize)) {
                database.beginTransaction();
                rq = buildRangeSelect(rangeOffset,
                                      rangeSize,
                                      modes,
                                      conditions,
                                      suffix.toString(),
                                      flags);
                result = database.rawQuery(rq.getSql(), null);
                // moveToFirst makes the cursor run its query now, while the transaction is open
                // and TRangeTemp is freshly filled; moveToPrevious then puts it back before the
                // first row so callers can start with moveToNext.
                result.moveToFirst();
                result.moveToPrevious();
                database.setTransactionSuccessful();
                database.endTransaction();
            } else {
                rq = buildSelect(modes,
                                 conditions,
                                 suffix.toString(),
                                 flags);
                result = database.rawQuery(rq.getSql(), null);
            }
            cursor = new RecordingCursor(result, rq);
        }
        catch (CodedException e) {
            // A rejected filter yields null rather than an exception, so every caller must check
            // the cursor for null.
            cursor = null;
        }
        return cursor;
    }

    /**
     * queryRecordings with allowNullTimestamps false, so filtering by end time never also accepts
     * rows whose time column is 0.
     */
    public RecordingCursor queryRecordingsWithExtra(final ArrayList types,
                                                             long startsFrom,
                                                             long endsAt,
                                                             int rangeOffset,
                                                             int rangeSize,
                                                             boolean byEndTime,
                                                             boolean useBltTime,
                                                             final Flags flags,
                                                             final ArrayList states,
                                                             long generatorId,
                                                             long recordingId,
                                                             boolean newestFirst,
                                                             int recordingCount,
                                                             final ArrayList<String> moreConstraints)
    {
        RecordingCursor cursor = queryRecordings(types,
                                                 startsFrom,
                                                 endsAt,
                                                 rangeOffset,
                                                 rangeSize,
                                                 byEndTime,
                                                 useBltTime,
                                                 flags,
                                                 states,
                                                 generatorId,
                                                 recordingId,
                                                 newestFirst,
                                                 recordingCount,
                                                 moreConstraints,
                                                 false);
        return cursor;
    }

    /**
     * Same as queryRecordingsWithExtra without extra constraints: only the generated clauses
     * apply.
     */
    public RecordingCursor queryRecordingsLimited(final ArrayList types,
                                                  long startsFrom,
                                                  long endsAt,
                                                  int rangeOffset,
                                                  int rangeSize,
                                                  boolean byEndTime,
                                                  boolean useBltTime,
                                                  final Flags flags,
                                                  final ArrayList states,
                                                  long generatorId,
                                                  long recordingId,
                                                  boolean newestFirst,
                                                  int recordingCount)
    {
        RecordingCursor cursor = queryRecordings(types,
                                                 startsFrom,
                                                 endsAt,
                                                 rangeOffset,
                                                 rangeSize,
                                                 byEndTime,
                                                 useBltTime,
                                                 flags,
                                                 states,
                                                 generatorId,
                                                 recordingId,
                                                 newestFirst,
                                                 recordingCount,
                                                 null,
                                                 false);
        return cursor;
    }

    /**
     * Fixes ascending order, no LIMIT (recordingCount 0), no extra constraints and no zero-time
     * matches; a non-zero recordingId restricts the result to that single row.
     */
    RecordingCursor queryRecordingsFrom(final ArrayList types,
                                                 long startsFrom,
                                                 long endsAtOrBefore,
                                                 int rangeOffset,
                                                 int rangeSize,
                                                 boolean byEndTime,
                                                 boolean useBltTime,
                                                 final Flags flags,
                                                 final ArrayList states,
                                                 long generatorId,
                                                 long recordingId)
    {
        RecordingCursor cursor = queryRecordings(types,
                                                 startsFrom,
                                                 endsAtOrBefore,
                                                 rangeOffset,
                                                 rangeSize,
                                                 byEndTime,
                                                 useBltTime,
                                                 flags,
                                                 states,
                                                 generatorId,
                                                 recordingId,
                                                 false,
                                                 0,
                                                 null,
                                                 false);
        return cursor;
    }

    /**
     * Passes recordingId 0, so no id filter applies, but generatorId still filters when it is
     * non-zero.
     */
    public RecordingCursor queryRecordingsAfter(final ArrayList types,
                                                   long startsFrom,
                                                   long endsAtOrBefore,
                                                   int rangeOffset,
                                                   int rangeSize,
                                                   boolean byEndTime,
                                                   boolean useBltTime,
                                                   final Flags flags,
                                                   final ArrayList states,
                                                   long generatorId)
    {
        RecordingCursor cursor = queryRecordingsFrom(types,
                                                        startsFrom,
                                                        endsAtOrBefore,
                                                        rangeOffset,
                                                        rangeSize,
                                                        byEndTime,
                                                        useBltTime,
                                                        flags,
                                                        states,
                                                        generatorId,
                                                        0);
        return cursor;
    }

    /**
     * Drops the generator filter too; a non-empty states list still restricts eState.
     */
    public RecordingCursor queryRecordingsOfStates(final ArrayList types,
                                                    long startsFrom,
                                                    long endsAtOrBefore,
                                                    int rangeOffset,
                                                    int rangeSize,
                                                    boolean byEndTime,
                                                    boolean useBltTime,
                                                    final Flags flags,
                                                    final ArrayList states)
    {
        RecordingCursor cursor = queryRecordingsFrom(types,
                                                     startsFrom,
                                                     endsAtOrBefore,
                                                     rangeOffset,
                                                     rangeSize,
                                                     byEndTime,
                                                     useBltTime,
                                                     flags,
                                                     states,
                                                     0,
                                                     0);
        return cursor;
    }

    /**
     * states null means appendWhereClauses adds no eState clause.
     */
    public RecordingCursor queryRecordingsWithOptions(final ArrayList types,
                                                       long startsFrom,
                                                       long endsAtOrBefore,
                                                       int rangeOffset,
                                                       int rangeSize,
                                                       boolean byEndTime,
                                                       boolean useBltTime,
                                                       final Flags flags)
    {
        RecordingCursor cursor = queryRecordingsFrom(types,
                                                     startsFrom,
                                                     endsAtOrBefore,
                                                     rangeOffset,
                                                     rangeSize,
                                                     byEndTime,
                                                     useBltTime,
                                                     flags,
                                                     null,
                                                     0,
                                                     0);
        return cursor;
    }

    /**
     * Uses Flags.DEFAULT, whose bits decide the bRedundantForTime, bDeletePend and nFlags clauses
     * in appendWhereClauses.
     */
    public RecordingCursor queryRecordingsDefault(final ArrayList types,
                                                   long startsFrom,
                                                   long endsAtOrBefore,
                                                   int rangeOffset,
                                                   int rangeSize,
                                                   boolean byEndTime,
                                                   boolean useBltTime)
    {
        RecordingCursor cursor = queryRecordingsFrom(types,
                                                     startsFrom,
                                                     endsAtOrBefore,
                                                     rangeOffset,
                                                     rangeSize,
                                                     byEndTime,
                                                     useBltTime,
                                                     Flags.DEFAULT,
                                                     null,
                                                     0,
                                                     0);
        return cursor;
    }

    /**
     * Filters and orders on tTimeStart, since byEndTime and useBltTime are false. rangeOffset 0
     * with rangeSize 0 still counts as paging and returns only the first matching row.
     */
    public RecordingCursor queryRecordingsBetween(final ArrayList types,
                                                   long startsFrom,
                                                   long endsAtOrBefore,
                                                   int rangeOffset,
                                                   int rangeSize)
    {
        RecordingCursor cursor = queryRecordingsFrom(types,
                                                     startsFrom,
                                                     endsAtOrBefore,
                                                     rangeOffset,
                                                     rangeSize,
                                                     false,
                                                     false,
                                                     Flags.DEFAULT,
                                                     null,
                                                     0,
                                                     0);
        return cursor;
    }

    /**
     * Integer.MAX_VALUE with size 0 is the pair hasRange treats as no paging, so all matching rows
     * come from a direct select without TRangeTemp.
     */
    public RecordingCursor queryRecordingsInSpan(final ArrayList types,
                                                  long startsFrom,
                                                  long endsAtOrBefore)
    {
        RecordingCursor cursor = queryRecordingsFrom(types,
                                                     startsFrom,
                                                     endsAtOrBefore,
                                                     java.lang.Integer.MAX_VALUE,
                                                     0,
                                                     false,
                                                     false,
                                                     Flags.DEFAULT,
                                                     null,
                                                     0,
                                                     0);
        return cursor;
    }

    /**
     * Counts recordings whose nDurationS is at least minDuration, skipping rows pending deletion,
     * rows marked redundant and rows with bit value 8 of nFlags set. Null or empty types means no
     * type filter.
     */
    public int countLongRecordings(final ArrayList types, int minDuration)
    {
        StringBuilder sb = new StringBuilder();
        if ((types != null) && (types.size() > 0)) {
            sb.append("eType IN (");
            for (Iterator i = types.iterator(); i.hasNext();) {
                RecordingMode mode = (RecordingMode)i.next();
                sb.append(mode.getCode());
                sb.append(',');
            }
            // The loop leaves a trailing comma, which becomes the closing parenthesis: two types
            // with codes 1 and 3 give eType IN (1,3).
            sb.setCharAt(sb.length()-1, ')');
            sb.append(" AND ");
        }
        sb.append("bDeletePend=0");
        sb.append(" AND ");
        sb.append("bRedundantForTime=0");
        sb.append(" AND ");

        // nFlags&8=0 keeps rows where bit value 8 is clear; SQLite applies & before the
        // comparison.
        sb.append("TRecording.nFlags&");
        sb.append(8);
        sb.append("=0");

        sb.append(" AND ");
        sb.append("nDurationS>=?");
        // minDuration is bound as a parameter rather than spliced into the SQL text.
        String[] args = new String[] { Integer.toString(minDuration) };
        int count = database.queryIntWhere("TRecording",
                                     "count(*)",
                                     sb.toString(),
                                     args);
        return count;
    }

    /**
     * Looks up a recording by row id; id 0, or an id whose stored type resolves to UNDEFINED,
     * gives null.
     */
    public Recording findRecordingById(long id)
    {
        Recording match = null;
        if (id != 0) {
            Flags flags = new Flags();
            // No types are given, so appendWhereClauses first reads the row's eType and narrows
            // the query to that type; Integer.MAX_VALUE with size 0 disables paging.
            RecordingCursor cursor = queryRecordingsFrom(null,
                                                         0,
                                                         0,
                                                         java.lang.Integer.MAX_VALUE,
                                                         0,
                                                         false,
                                                         false,
                                                         flags,
                                                         null,
                                                         0,
                                                         id);
            // Only the first row is read, and the cursor is closed here whether or not a row was
            // found.
            if ((cursor != null) && cursor.moveToFirst()) {
                match = cursor.getRecording();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return match;
    }

    /**
     * Inserts a new recording or updates an existing one, returning its row id, or 0 when any step
     * fails. All writes happen in one transaction, which is marked successful only when every step
     * succeeds. They cover the location, heart-rate slots, step histograms, blob, main and
     * per-type rows, and export queueing. After a successful insert the new ids are written back
     * into the recording.
     */
    public long saveRecording(Recording recording)
    {
        long generatorId = recording.getGeneratorId();
        if (generatorId == 0) {
        }
        database.beginTransaction();
        // recordingId 0 means never saved. Otherwise the row is looked up by getId(), and if no
        // row is found the recording goes down the insert path.
        long resultId = (recording.recordingId == 0) ?  0
                : database.queryLongWhere(recording.getTableName(),
                                     "_id",
                                     "_id=?",
                                     new String[] {
                                         String.valueOf(recording.getId())
                                     });
        if (resultId != 0) {
            // Update path: because of the short-circuit &&, each step runs only if every earlier
            // one succeeded. The location is fetched or inserted first so its id is set on the
            // recording before getContentValues builds the main row.
            long locId = DbOps.getOrInsertLocation(database,
                                        recording.getLocation());
            boolean ok = (locId != 0);
            if (ok) {
                recording.setLocationId(locId);
            }
            // Both the main row and the per-type row, matched by recording id, must report at
            // least one changed row.
            ok = ok && ((database.update(recording.getTableName(),
                                         recording.getContentValues(),
                                         recording.getIdWhereClause(),
                                         recording.getIdWhereArgs()))
                        != 0);
            ok = ok && ((database.update(recording.getTypeName(),
                                         recording.buildSubtypeValues(),
                                         recording.getRecordingIdWhereClause(),
                                         recording.getRecordingIdWhereArgs()))
                        != 0);
            // For TIMED recordings this saves every step histogram; other types pass straight
            // through.
            ok = ok && isTimedComplete(recording);
            ok = ok && SleepExporter.enqueueRecording(recording);
            if (ok) {
                database.setTransactionSuccessful();
            } else {
                // The transaction is left unmarked and 0 is returned instead of the existing id.
                resultId = 0;
            }
        } else {
            long locid = 0;
            long hids = 0;
            long hide = 0;
            long bid = 0;
            boolean ok = true;

            locid = DbOps.getOrInsertLocation(database,
                                        recording.getLocation());
            // Nothing else is stored when the location could not be saved
            if (locid != 0) {
                // A slot is saved only when present and typed. A missing slot leaves its id at 0
                // and is not a failure, but a save that returns 0 is.
                HeartRateSlot hs = recording.getCachedHeartRateStart();
                if ((hs != null) && hs.hasSlotType()) {
                    hids = resolver.saveSlot(hs);
                    if (hids == 0) {
                        ok = false;
                    }
                }
                HeartRateSlot es = recording.getCachedHeartRateEnd();
                if ((es != null) && es.hasSlotType()) {
                    hide = resolver.saveSlot(es);
                    if (hide == 0) {
                        ok = false;
                    }
                }
                // Step histograms are saved here, before the main row exists, and the blob is
                // saved only after they all succeed.
                ok = ok && isTimedComplete(recording);
                if (ok) {
                    bid = DbOps.saveBlob(database, 0, recording.getBlob());
                }
                // The main row is built from the four ids just gathered; an insert result of 0 or
                // less marks failure and resets resultId to 0.
                ok = ok && ((resultId = database.insert(recording.getTableName(),
                                                    null,
                                                    recording.buildContentValues(
                                                          locid,
                                                          bid,
                                                          hids,
                                                          hide))) > 0);
                if (!ok) {
                    resultId = 0;
                }
                if (ok) {
                    // The per-type row is keyed by the new main row id, so it can only be inserted
                    // once the main insert has succeeded.
                    ok = ok && ((database.insert(recording.getTypeName(),
                                                 null,
                                                 recording.buildValuesWithRecordingId(
                                                                  resultId))) > 0);
                    ok = ok && SleepExporter.enqueueRecording(recording);
                    // Ids are copied into the recording only when every step succeeded, so a
                    // failed insert leaves the object's ids as they were.
                    if (ok) {
                        recording.setHeartRateStartId(hids);
                        recording.setHeartRateEndId(hide);
                        recording.setBlobId(bid);
                        recording.setLocationId(locid);
                        recording.recordingId = resultId;
                        database.setTransactionSuccessful();
                    } else {
                        resultId = 0;
                    }
                }
            }
        }
        // Every non-throwing path reaches this line, so the transaction opened above is closed
        // whether or not it was marked successful.
        database.endTransaction();
        return resultId;
    }

    /**
     * Updates the step histogram's row if one with its row id exists, otherwise inserts it, and
     * returns the row id. It opens no transaction; saveRecording calls it through isTimedComplete
     * inside its own.
     */
    public long saveTimedEntry(StepHistogram timedEntry)
    {
        if (timedEntry.recordingId == 0) {
        }
        // The int result is widened to long; 0 is taken to mean no row exists yet.
        long resultId = database.queryIntWhere(timedEntry.tableName(),
                                               "_id",
                                               "_id=?",
                                               new String[] {
                                                    String.valueOf(
                                                        timedEntry.getRowId())
                                               });
        if (resultId != 0) {
            // The number of updated rows is not checked; the existing id is returned either way.
            database.update(timedEntry.tableName(),
                            timedEntry.toContentValues(),
                            timedEntry.whereId(),
                            timedEntry.whereIdArgs());

        } else {
            // A new row's id comes from the insert; isTimedComplete treats any value not above 0
            // as failure.
            resultId = database.insert(timedEntry.tableName(),
                                       null,
                                       timedEntry.toContentValues());
        }
        return resultId;
    }

    /**
     * In one transaction, deletes the recording's main and per-type rows, runs its accept step on
     * the database and queues the deletion for export. Each delete must remove exactly one row. If
     * any step fails, the transaction is not marked successful, the recording object is not reset
     * and false is returned.
     */
    public boolean deleteRecording(Recording recording)
    {
        boolean resultOk = false;
        database.beginTransaction();
        boolean ok = ((database.delete(recording.getTableName(),
                                       recording.getIdWhereClause(),
                                       recording.getIdWhereArgs()))
                      == 1);
        ok = ok && ((database.delete(recording.getTypeName(),
                                     recording.getRecordingIdWhereClause(),
                                     recording.getRecordingIdWhereArgs()))
                    == 1);
        ok = ok && recording.accept(database);
        ok = ok && SleepExporter.enqueueRecordingDeletion(recording);

        if (ok) {
            database.setTransactionSuccessful();
            // reset runs only after the transaction is marked successful, so a failed delete
            // leaves the object's state in place.
            recording.reset();
            resultOk = true;
        }
        database.endTransaction();
        return resultOk;
    }

    /**
     * Runs only the recording's accept step on the database, inside its own transaction, and
     * returns whether it succeeded; no rows are deleted here directly.
     */
    public boolean discardRecording(Recording recording)
    {
        boolean resultOk = false;
        database.beginTransaction();
        if (recording.accept(database)) {
            database.setTransactionSuccessful();
            resultOk = true;
        }
        database.endTransaction();
        return resultOk;
    }

    /**
     * Delegates to DbOps.findFirstGap on the nAutoName column of TRecording.
     */
    public int nextAutoNameNumber()
    {
        int resultCode = DbOps.findFirstGap(database,
                                            "TRecording",
                                            "nAutoName");
        return resultCode;
    }

    /**
     * Counts recordings matching the same filters as queryRecordings by filling TRangeTemp and
     * counting its rows; returns 0 when the filters raise a CodedException. types must not be
     * null, since appendWhereClauses reads its size. The order is ascending with no LIMIT, so
     * every match is counted.
     */
    int countMatchingRecordings(final ArrayList types,
                                          long startsFrom,
                                          long endsAtOrBefore,
                                          boolean byEndTime,
                                          boolean useBltTime,
                                          final Flags flags,
                                          final ArrayList states,
                                          long generatorId,
                                          long recordingId,
                                          final ArrayList<String> moreConstraints,
                                          boolean allowNullTimestamps)
    {
        ArrayList conditions = new ArrayList(0);
        StringBuilder suffix = new StringBuilder();
        int resultCode = 0;
        try
        {
            appendWhereClauses(types, startsFrom, endsAtOrBefore, byEndTime,
                               allowNullTimestamps, useBltTime, flags, states,
                               generatorId, recordingId, false, 0,
                               conditions, suffix);
            database.beginTransaction();
            // createTempRange drops and refills TRangeTemp, so a count replaces whatever an
            // earlier paged query left there.
            if (createTempRange(types,
                                conditions,
                                suffix.toString())) {
                // TRangeTemp holds one row per match, so counting its _id gives the number of
                // matching recordings.
                resultCode = database.queryIntWhere("TRangeTemp",
                                "count(_id)",
                                null,
                                null);
                database.setTransactionSuccessful();
            } else {
                resultCode = 0;
            }
        }
        catch (CodedException e) {}
        finally {
            database.endTransaction();
        }
        return resultCode;
    }

    /**
     * Counts all recordings of the given types under Flags.DEFAULT, with no time, state, generator
     * or id filter.
     */
    public int queryCount(final ArrayList types)
    {
        int count = countMatchingRecordings(types,
                                            0,
                                            0,
                                            false,
                                            false,
                                            Flags.DEFAULT,
                                            null,
                                            0,
                                            0,
                                            null,
                                            false);
        return count;
    }

    /**
     * Returns one generator's FINISHED recordings. Flags value 4 makes appendWhereClauses add
     * TRecording.bDeletePend=1 and no bRedundantForTime or nFlags clause, because bits 1, 2, 0x40
     * and 0x80 are all clear.
     */
    public RecordingCursor queryFinishedRecordings(long generatorId)
    {
        ArrayList states = new ArrayList(1);
        states.add(RecordingState.FINISHED);
        Flags flags = new Flags();
        flags.value = 4;
        RecordingCursor cursor = queryRecordingsAfter(null,
                                                      0,
                                                      0,
                                                      Integer.MAX_VALUE,
                                                      0,
                                                      false,
                                                      false,
                                                      flags,
                                                      states,
                                                      generatorId);
        return cursor;
    }

    /**
     * Counts one generator's timed rows that have bCalibrationPending set and whose TRecording
     * row, joined through _recordingId, is neither pending deletion nor redundant.
     */
    public int countCalibrationPending(long generatorId)
    {
        String sql = "SELECT count(_id) "
                     + "FROM TRecordingTimed "
                     + "JOIN TRecording ON _recordingId=_id "
                     + "WHERE bCalibrationPending=1 "
                     + "AND bDeletePend=0 "
                     + "AND bRedundantForTime=0 "
                     + "AND _generatorId=?";
        // generatorId is bound as a parameter rather than spliced into the SQL.
        String[] params = new String[] {String.valueOf(generatorId)};
        int resultCount = database.queryInt(sql, params);
        return resultCount;
    }

    /**
     * Returns one generator's TIMED recordings with calibration pending, unpaged and ascending by
     * tTimeStart; the calibration test is passed in as an extra WHERE clause.
     */
    public RecordingCursor queryTimedCalibration(long generatorId)
    {
        ArrayList where = new ArrayList(1);
        where.add("TRecordingTimed.bCalibrationPending=1");
        ArrayList types = new ArrayList(1);
        types.add(RecordingMode.TIMED);
        RecordingCursor cursor = queryRecordingsWithExtra(types,
                                                          0,
                                                          0,
                                                          Integer.MAX_VALUE,
                                                          0,
                                                          false,
                                                          false,
                                                          Flags.DEFAULT,
                                                          null,
                                                          generatorId,
                                                          0,
                                                          false,
                                                          0,
                                                          where);
        return cursor;
    }

    /**
     * A null rule gives false; otherwise the answer comes from SleepRecording.queryNightTotals
     * over the given time span.
     */
    public boolean matchesRule(ZoneKind zoneKind,
                               TriState hc,
                               long startTime,
                               long endTime,
                               ABDefs.ABSleepRollup rule)
    {
        return (rule != null) ? SleepRecording.queryNightTotals(database,
                                                                zoneKind,
                                                                hc,
                                                                startTime,
                                                                endTime,
                                                                rule)
                              : false;
    }


    void reset()
    {
    }

    static void registerTypes()
    {
        Recording.initColumnLists();
        TimedRecording.initQueries();
        SleepRecording.initProjection();
        NapRecording.initNapColumns();
    }

    /**
     * Returns true for a non-TIMED recording and for a TIMED one with no slots. Otherwise it saves
     * each StepHistogram in turn and stops at the first save that returns 0 or less.
     */
    private boolean isTimedComplete(Recording recording)
    {
        boolean complete = true;
        if (recording.getType() == RecordingMode.TIMED) {
            Iterator i = ((TimedRecording)recording).getSlots().iterator();
            while (complete && i.hasNext()) {
                StepHistogram slot = (StepHistogram)i.next();
                complete = (saveTimedEntry(slot) > 0);
            }
        }
        return complete;
    }

    /**
     * Builds a plain select over TRecording by gathering each mode's joins, columns and
     * flag-dependent WHERE clauses. An empty modes list is filled in place with TIMED, SLEEP and
     * NAP, and the caller sees this. Joins are merged into a HashMap, so when two types supply the
     * same key the later type's entry replaces the earlier one.
     */
    private RecordingQuery buildSelect(final ArrayList modes,
                                       ArrayList<String> where,
                                       final String suffix,
                                       final Flags flags)
    {
        if (modes.size() == 0) {
                modes.add(RecordingMode.TIMED);
                modes.add(RecordingMode.SLEEP);
                modes.add(RecordingMode.NAP);
        }
        RecordingQuery recordingQuery = new RecordingQuery();
        HashMap tables = new HashMap();
        ArrayList cols = new ArrayList();
        for (Iterator i = modes.iterator(); i.hasNext();) {
            RecordingMode mode = (RecordingMode)i.next();
            switch (mode) {
                case TIMED: {
                        tables.putAll(TimedRecording.getJoinMap());
                        cols.addAll(TimedRecording.getSelectColumns());
                        TimedRecording.addCalibrationConditions(where, flags);
                        break;
                    }
                case SLEEP: {
                        tables.putAll(SleepRecording.getTableJoins());
                        cols.addAll(SleepRecording.getColumns());
                        SleepRecording.addClauses(where, flags);
                        break;
                    }
                case NAP: {
                        tables.putAll(NapRecording.getNapJoinTables());
                        cols.addAll(NapRecording.getNapProjection());
                        NapRecording.appendFlagColumns(where, flags);
                        break;
                    }
                // A mode other than the three known ones contributes no joins, columns or clauses.
                default: {
                        break;
                    }
            }
        }
        where = sortColumns(where);
        // where now refers to the sorted list; the list the caller passed in has lost the entries
        // sortColumns moved.
        recordingQuery.setTypes(modes);
        recordingQuery.setColumns(cols);
        recordingQuery.setTable("TRecording");
        recordingQuery.setJoins(tables);
        recordingQuery.setWhereClauses(where);
        recordingQuery.setSuffix(suffix);
        return recordingQuery;
    }

    /**
     * Refills the temp table TRangeTemp with the id of every matching recording in the order given
     * by sortOrder, then returns true.
     */
    private boolean createTempRange(final ArrayList types,
                                  ArrayList<String> clauses,
                                  final String sortOrder)
    {
        RecordingQuery recordingQuery = new RecordingQuery();
        ArrayList columns = new ArrayList();
        // NULL goes into TRangeTemp's INTEGER PRIMARY KEY, so SQLite assigns ids 1, 2, 3 in
        // insertion order; each id is therefore the 1-based position of a match, which
        // buildRangeSelect pages on.
        columns.add("NULL");
        columns.add("_id");
        recordingQuery.setTypes(types);
        recordingQuery.setColumns(columns);
        recordingQuery.setTable("TRecording");
        recordingQuery.setWhereClauses(clauses);
        recordingQuery.setSuffix(sortOrder);
        // Dropping and recreating restarts the numbering at 1 and keeps rows from an earlier query
        // out.
        database.execSql("DROP TABLE IF EXISTS TRangeTemp");
        database.execSql("CREATE TEMP TABLE TRangeTemp (_id INTEGER PRIMARY KEY,"
                         + "_recordingId INTEGER)");
        // The sort order and any LIMIT in sortOrder apply here, so they decide both which ids are
        // kept and their positions.
        database.execSql("INSERT INTO TRangeTemp " + recordingQuery.getSql());
        return true;
    }

    /**
     * Selects one page of the sorted result through TRangeTemp's row numbers. For example, offset
     * 20 and size 10 give _id BETWEEN 21 AND 30. With rangeSize 0 only the single row at
     * rangeOffset + 1 is selected.
     */
    private RecordingQuery buildRangeSelect(int rangeOffset,
                                            int rangeSize,
                                            final ArrayList types,
                                            ArrayList<String> clauses,
                                            final String sortOrder,
                                            final Flags flags)
    {
        RecordingQuery recordingQuery;
        // The full select is built from the same clauses so the page gets every type's columns and
        // joins; its table and order are then switched to TRangeTemp.
        if (createTempRange(types, clauses, sortOrder)) {
            recordingQuery = buildSelect(types,
                                         clauses,
                                         sortOrder,
                                         flags);
            StringBuilder sb = new StringBuilder();
            if (rangeSize == 0) {
                sb.append("TRangeTemp._id=");
                sb.append(rangeOffset + 1);
            } else {
                sb.append("TRangeTemp._id BETWEEN ");
                sb.append(rangeOffset + 1);
                sb.append(" AND ");
                sb.append(rangeOffset + rangeSize);
            }
            String condition = sb.toString();
            recordingQuery.addWhere(condition);
            // TRangeTemp becomes the driving table, ordered by its position column, so the page
            // keeps the order used to fill it.
            recordingQuery.setTable("TRangeTemp");
            recordingQuery.setSuffix("ORDER BY TRangeTemp._id ASC");
            // Joins TRecording back onto each numbered id so the recording columns can be read.
            recordingQuery.getJoins().put("TRecording",
                                          "TRangeTemp._recordingId=TRecording._id");
            recordingQuery.setJoinRecording();
        } else {
            recordingQuery = new RecordingQuery();
        }
        return recordingQuery;
    }

    /**
     * Turns the filters into WHERE clauses added to outClauses and writes ORDER BY, plus an
     * optional LIMIT, to outOrderBy. Throws PARAM_ERR when endsAtOrBefore is below startsFrom.
     * Throws NOT_FOUND when a recordingId given without types resolves to UNDEFINED. flags must
     * not be null, and modes may gain the looked-up type.
     */
    private void appendWhereClauses(final ArrayList modes,
                                    long startsFrom,
                                    long endsAtOrBefore,
                                    boolean byEndTime,
                                    boolean allowNullTimestamps,
                                    boolean useBltTime,
                                    final Flags flags,
                                    final ArrayList states,
                                    long generatorId,
                                    long recordingId,
                                    boolean newestFirst,
                                    int recordingCount,
                                    ArrayList<String> outClauses,
                                    StringBuilder outOrderBy) throws CodedException
    {
        // When filtering on end times, also accept rows whose end time is still 0
        boolean nullTimes = byEndTime && allowNullTimestamps;
        // With a null outClauses the clauses collect in a local list that is dropped on return.
        ArrayList clauses = outClauses != null
                            ? outClauses : new ArrayList(0);
        StringBuilder textBuilder = new StringBuilder();
        String orderCol;
        // Because end 0 means no time filter, a non-zero start with end 0 is rejected: start 50
        // and end 0 throw PARAM_ERR.
        if (endsAtOrBefore < startsFrom) {
            throw new CodedException(ErrorCode.PARAM_ERR);
        }
        // Null or empty states add nothing; one state gives eState=code, and several give eState
        // IN (...) with the trailing comma replaced by the closing parenthesis.
        if (states != null) {
            if (states.size() != 0) {
                if (states.size() == 1) {
                    textBuilder.append("TRecording.eState=");
                    textBuilder.append(((RecordingState)states.get(0)).getCode());
                } else {
                    textBuilder.append("TRecording.eState IN (");
                    for (Iterator i = states.iterator(); i.hasNext();) {
                        RecordingState state = (RecordingState)i.next();
                        textBuilder.append(state.getCode());
                        textBuilder.append(',');
                    }
                    textBuilder.setCharAt(textBuilder.length()-1, ')');
                }
                clauses.add(textBuilder.toString());
                textBuilder.setLength(0);
            }
        }
        // Bits work in pairs: 2 alone keeps bRedundantForTime=0, 1 alone keeps 1, and both or
        // neither add nothing. For example value 10, bits 2 and 8, yields bRedundantForTime=0 and
        // bDeletePend=0.
        if ((flags.value & 2) != 0) {
            if ((flags.value & 1) == 0) {
                clauses.add("TRecording.bRedundantForTime=0");
            }
        }
        if ((flags.value & 1) != 0) {
            if ((flags.value & 2) == 0) {
                clauses.add("TRecording.bRedundantForTime=1");
            }
        }
        // Bit 4 alone keeps rows with bDeletePend=1 and bit 8 alone keeps rows with 0; both or
        // neither leave it unfiltered.
        if ((flags.value & 4) != 0) {
            if ((flags.value & 8) == 0) {
                clauses.add("TRecording.bDeletePend=1");
            }
        }
        if ((flags.value & 8) != 0) {
            if ((flags.value & 4) == 0) {
                clauses.add("TRecording.bDeletePend=0");
            }
        }
        // 0x80 alone keeps rows where bit value 8 of nFlags is clear; 0x40 alone keeps rows where
        // it is set, since the bare expression is true when non-zero.
        if ((flags.value & 0x80) != 0) {
            if ((flags.value & 0x40) == 0) {
                clauses.add("TRecording.nFlags&8==0");
            }
        }
        if ((flags.value & 0x40) != 0) {
            if ((flags.value & 0x80) == 0) {
                clauses.add("TRecording.nFlags&8");
            }
        }
        if (recordingId != 0) {
            // Without types, the row's stored eType is read. This narrows the query to that type,
            // and buildSelect then joins only its tables instead of adding all three defaults.
            if (modes.size() == 0) {
                RecordingMode type = RecordingMode.fromCode(
                                            database.queryIntWhere("TRecording",
                                                                 "eType",
                                                                 "_id=?",
                                                                 new String[] {
                                                                    String.valueOf(recordingId)
                                                                 }));
                if (type != RecordingMode.UNDEFINED) {
                    modes.add(type);
                } else  {
                    throw new CodedException(ErrorCode.NOT_FOUND);
                }
            }
            clauses.add("TRecording._id=" + recordingId);
        }
        if (generatorId != 0) {
            clauses.add("TRecording._generatorId=" + generatorId);
        }
        // This column serves both the time range and ORDER BY: end or start time, in its BLT form
        // when useBltTime is set.
        if (byEndTime) {
            orderCol = useBltTime
                   ? "TRecording.tTimeBLTEnd"
                   : "TRecording.tTimeEnd";
        } else {
            orderCol = useBltTime
                   ? "TRecording.tTimeBLTStart"
                   : "TRecording.tTimeStart";
        }
        // The end bound is exclusive: start 100 with end 200 gives BETWEEN 100 AND 199, while end
        // 101 or end 100 both give =100. With nullTimes the test is wrapped as (col=0 OR ...).
        if (endsAtOrBefore != 0) {
            if (nullTimes) {
                textBuilder.append("(");
                textBuilder.append(orderCol);
                textBuilder.append("=0 OR ");
            }
            if (startsFrom == endsAtOrBefore) {
                textBuilder.append(orderCol + "=" + startsFrom);
            } else {
                if (startsFrom == (endsAtOrBefore - 1)) {
                    textBuilder.append(orderCol + "=" + startsFrom);
                } else {
                    textBuilder.append(orderCol + " BETWEEN "
                                       + startsFrom + " AND "
                                       + (endsAtOrBefore - 1));
                }
            }
            if (nullTimes) {
                textBuilder.append(")");
            }
            clauses.add(textBuilder.toString());
            textBuilder.setLength(0);
        }
        // Types are filtered only if modes is non-empty at this point, which is the case when
        // types were given or a recordingId was resolved above.
        if (modes.size() != 0) {
            if (modes.size() == 1) {
                RecordingMode type = (RecordingMode)modes.get(0);
                textBuilder.append("TRecording.eType=" + type.getCode());
            } else {
                textBuilder.append("TRecording.eType IN (");
                for (Iterator i = modes.iterator(); i.hasNext();) {
                    RecordingMode type = (RecordingMode)i.next();
                    textBuilder.append(type.getCode());
                    textBuilder.append(',');
                }
                textBuilder.setCharAt(textBuilder.length()-1, ')');
            }
            clauses.add(textBuilder.toString());
            textBuilder.setLength(0);
        }

        // For example, newestFirst true, recordingCount 5, byEndTime false and useBltTime true
        // give ORDER BY TRecording.tTimeBLTStart DESC LIMIT 5; recordingCount 0 leaves out LIMIT.
        textBuilder.append("ORDER BY "
                           + orderCol + ' '
                           + (newestFirst ? "DESC" : "ASC"));
        if (recordingCount != 0) {
            textBuilder.append(" LIMIT " + recordingCount);
        }
        if (outOrderBy != null) {
            outOrderBy.append(textBuilder);
        }
    }

    /**
     * Reorders clauses by the keywords tTime, _generatorId, eType, bRedundantForTime and eState,
     * in that order. For each keyword the first clause containing it comes next, then every
     * remaining non-empty clause follows in its original order. One clause is taken per keyword,
     * taken clauses are removed from input, and empty strings are dropped. For example [eState=2,
     * _id=5, tTimeStart BETWEEN 0 AND 9, eType=1] becomes [tTimeStart..., eType=1, eState=2,
     * _id=5].
     */
    private ArrayList sortColumns(final ArrayList input)
    {
        int sorted = 0;
        ArrayList result = new ArrayList();
        // mark counts the clauses still left in input as matched ones are removed.
        int mark = input.size();
        String[] keywords = new String[] {
                "tTime",
                "_generatorId",
                "eType",
                "bRedundantForTime",
                "eState"
            };
        for (int i = 0; i < keywords.length; i++) {
            for (int j = 0; j < mark; j++) {
                String col = (String)input.get(j);
                if (((col.length() > 0)
                     && (col.contains(keywords[i])))) {
                     result.add(col);
                     // Removing shifts later entries down, but the break ends the scan at once, so
                     // no shifted entry is skipped.
                     input.remove(j);
                     mark--;
                     break;
                }
            }
        }
        // sorted stays 0, so this walks every clause left after the keyword passes.
        for (int i = sorted; i < mark; i++) {
            if (((String)input.get(i)).length() > 0) {
                result.add(input.get(i));
            }
        }
        return result;
    }

    /**
     * There is no paging only when rangeOffset is Integer.MAX_VALUE and rangeSize is 0. Any other
     * pair pages, including offset 0 with size 0, which selects just the first row.
     */
    private static boolean hasRange(int rangeOffset,
                                    int rangeSize)
    {
        return ((rangeOffset != java.lang.Integer.MAX_VALUE)
                || (rangeSize != 0));
    }
}
