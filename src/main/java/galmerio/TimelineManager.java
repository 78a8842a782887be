/*
 * Coordinates multi-step database changes behind a tracking timeline. It picks which of several
 * generators' overlapping slots or sleep recordings counts for a time, saves, archives, splits and
 * deletes recordings, applies sync results, and turns user setting changes into dirty flags on
 * generators. Operations work through the one SleepDatabase held in the field, mostly as
 * beginTransaction, setTransactionSuccessful and endTransaction brackets in which a failing step
 * leaves the success mark unset. Recording saves funnel through archiveTask, which hands sleeps
 * and naps to expandSleepGroup; session creation and splitting reach that path through
 * discardTask. Every dirty-flag query and setter works on the list from getWiredAndBleGenerators.
 */
package galmerio;

import com.telnonex.activeband.ABDefs;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.joda.time.LocalDate;

/**
 * Coordinates updates of slots, recordings, generators and user settings in
 * the database.
 */

public class TimelineManager
{
    /**
     * Condition checked before a changed body profile is reported as a
     * change.
     */
    public interface Precondition
    {
        /**
         * Consulted by updateUserProfile only after the stored body profile differed and the user
         * row was written; false keeps that profile change from setting the caller's change flag.
         */
        boolean isSatisfied();
    }

    /**
     * Source of DAOs, repositories, the raw SQL backend, settings and transaction control for the
     * instance methods; each method fetches what it needs from here each time.
     */
    private final SleepDatabase database;

    public TimelineManager(SleepDatabase dbparam)
    {
        this.database = dbparam;
    }

    /**
     * Decides whether a monitor or RMR slot is the one that counts for its minute by comparing it
     * with the first stored slot of the same type in that minute, then saves it. Returns false
     * when the query yields no cursor, in which case nothing is written, or when a save fails.
     */
    public boolean resolveMonitorSlot(Slot slot)
    {
        boolean success = true;
        SlotDao dao = this.database.getSessionDao();
        SlotType slotType = slot.getSlotType();
        if (slotType != SlotType.MONITOR &&
                slotType != SlotType.RMR)
        {
            
        }
        ArrayList<SlotType> slotList = new ArrayList<>(1);
        slotList.add(slotType);
        long timestamp = slot.getTimestamp();
        // Truncates to the containing minute: a timestamp of 125 gives the range 120 to 180.
        long minuteStart = timestamp - (timestamp % 60);
        long minuteEnd = minuteStart + 60;
        // The type list holds only the incoming slot's type, so slots of other types in the same
        // minute are not compared.
        SlotCursor cursor = dao.queryRangeDefault(slotList, minuteStart, minuteEnd);
        if (cursor != null)
        {
            success = true;
        }
        else
        {
            success = false;
        }
        if (success)
        {
            // No stored slot in the minute: the new slot is the only candidate and stays
            // non-redundant.
            if (!cursor.moveToFirst())
            {
                slot.setRedundantForTime(false);
            }
            else
            {
                Slot existing = cursor.getSlot();
                if (!existing.hasSlotType())
                {
                    
                }
                int existingPriority, newPriority;
                // Both priorities go through Generator.computeIdOffset first, so the rule below
                // compares mapped values, not raw user priorities.
                existingPriority = Generator.computeIdOffset(existing.getUserPriority());
                newPriority = Generator.computeIdOffset(slot.getUserPriority());
                
                // A zero mapped value for the new slot marks it redundant. Otherwise a stored
                // value greater than or equal to the new one demotes the stored slot, which is
                // written back first; e.g. stored 5 and new 3 keep the new slot. Only the first
                // cursor row is considered.
                if ((newPriority != 0) && (existingPriority >= newPriority))
                {
                    existing.setRedundantForTime(true);
                    slot.setRedundantForTime(false);
                    // If this save fails the new slot is not saved either, because success gates
                    // the final write.
                    success = dao.saveSlot(existing) > 0;
                }
                else
                {
                    slot.setRedundantForTime(true);
                }
                
                if (cursor.moveToNext())
                {
                    
                }
                
            }
            cursor.close();
        }
        if (success)
        {
            // The new slot is written whether or not it was marked redundant, and no transaction
            // is opened here, so an earlier demotion is not undone if this save fails.
            success = dao.saveSlot(slot) != 0;
        }
        return success;
    }

    /**
     * Recomputes redundancy for the monitor slots of the span in SQL so that each minute that
     * still had a non-redundant monitor slot keeps exactly one. Works inside a transaction with
     * three temporary tables and returns true; SQL errors are not caught here.
     */
    public boolean markRedundantSlots(TimeSpan span)
    {
        this.database.beginTransaction();
        // The first statement ranks each slot by its generator's user priority plus a fixed
        // offset, a zero priority getting a larger fixed rank than any priority below 20001 gets,
        // and keeps the lowest rank per minute; only non-redundant monitor slots in the span take
        // part. E.g. priorities 3 and 5 in one minute give 20003 and 20005, and 20003 is kept.
        SqlDatabase db = this.database.getBackend();
        // per minute, the best generator priority among monitor slots
        db.execSql("CREATE TEMP TABLE TCandidate AS "
                + "select tTimestamp-tTimestamp%60 as Minute,"
                + "min( case when TGenerator.nUserPriority then TGenerator.nUserPriority+"
                + "20000"
                + " else "
                + "20001" + "+"
                + "20000"
                + " end) as Priority " + "from TSlot "
                + "join TGenerator on _generatorId=TGenerator._id "
                + "where tTimestamp between " + span.start + " and " + span.end
                + " and eSlotType=" + SlotType.MONITOR.getCode()
                + " and bRedundantForTime=0 group by Minute");
        // Collects every non-redundant monitor slot whose rank equals its minute's best, so ties
        // between equally ranked generators all land here; the span limit arrives through
        // TCandidate, which only holds minutes from the span.
        db.execSql("CREATE TEMP TABLE TFull AS "
                // all slots whose generator has the best priority of their minute
                + "select TSlot._id, TSlot.tTimestamp from TSlot "
                + "join TGenerator on _generatorId=TGenerator._id "
                + "join TCandidate on TCandidate.Minute=TSlot.tTimestamp-TSlot.tTimestamp%60 "
                + "and eSlotType=" + SlotType.MONITOR.getCode()
                + " and bRedundantForTime=0 and case when TGenerator.nUserPriority "
                + "then TGenerator.nUserPriority+"
                + "20000"
                + " else "
                + "20001" + "+"
                + "20000" + " end == "
                + "TCandidate.Priority");
        // Breaks ties by taking the highest _id in each minute, leaving one winner per minute.
        db.execSql("CREATE TEMP TABLE TWinner AS "
                + "select max(TFull._id) as Best from TFull "
                + "group by TFull.tTimestamp-TFull.tTimestamp%60");
        // Winners get the marker value 2 first so the blanket update below skips them; without it
        // they would be marked redundant with the rest.
        db.execSql("UPDATE TSlot SET bRedundantForTime=2 " +
                "WHERE TSlot._id IN (SELECT TWinner.Best FROM TWinner)");
        
        
        // every monitor slot except the winners becomes redundant
        ContentValues cvs = new ContentValues();
        // Every monitor slot in the span that is not a winner becomes redundant, including slots
        // already redundant and slots of minutes that had no winner.
        cvs.put("bRedundantForTime", "1");
        db.update("TSlot", cvs, "tTimestamp BETWEEN ? AND ? "
                + "AND bRedundantForTime<>2 AND eSlotType=?", new String[] {
                String.valueOf(span.start),
                String.valueOf(span.end),
                String.valueOf(SlotType.MONITOR.getCode()) });
        
        // Turns the marker back into 0, leaving winners non-redundant; this update has no
        // slot-type filter, so any slot in the span holding 2 is cleared.
        cvs.put("bRedundantForTime", "0");
        db.update("TSlot", cvs, "tTimestamp BETWEEN ? AND ? "
                        + "AND bRedundantForTime=2", new String[] {
        		String.valueOf(span.start),
                String.valueOf(span.end)
        	});
        
        // Dropping the temp tables lets the next call create them again, since CREATE TEMP TABLE
        // without IF NOT EXISTS fails on an existing table.
        db.execSql("DROP TABLE TCandidate");
        db.execSql("DROP TABLE TFull");
        db.execSql("DROP TABLE TWinner");
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        return true;
    }

    /**
     * Deletes the generator, then each recording of it still in progress, paused or auto-paused,
     * in one transaction committed only when every delete succeeded. The generator id is the last
     * query argument. A null cursor skips the recording step and still commits the generator
     * delete.
     */
    public boolean removeGeneratorTasks(Generator generator)
    {
        GeneratorRepository repo = this.database.getGeneratorRepository();
        RecordingDao dao = this.database.getRecordingDao();
        long generatorId = generator.getId();
        this.database.beginTransaction();
        boolean success = repo.delete(generator);
        if (success)
        {
            ArrayList<RecordingState> stateList = new ArrayList<>(3);
            stateList.add(RecordingState.IN_PROGRESS);
            stateList.add(RecordingState.PAUSED);
            stateList.add(RecordingState.AUTO_PAUSED);
            RecordingCursor cursor = dao.queryRecordingsAfter(null, 0L, 0L,
                    Integer.MAX_VALUE, 0, false, false, Flags.DEFAULT,
                    stateList, generatorId);
            if (cursor != null)
            {
                // Stops at the first failed delete; later rows stay and nothing, the generator
                // delete included, gets the success mark.
                while (success && cursor.moveToNext())
                {
                    success = dao.deleteRecording(cursor.getRecording());
                }
                cursor.close();
            }
        }
        if (success)
        {
            this.database.setTransactionSuccessful();
        }
        this.database.endTransaction();
        return success;
    }

    /**
     * Deletes, one by one and outside a transaction, every recording the query returns for flag
     * value 64; a failed delete does not stop the loop and nothing is reported.
     */
    public void clearAllSlots()
    {
        RecordingDao recordingDao = this.database.getRecordingDao();

        RecordingCursor cursor = recordingDao.queryRecordingsWithOptions(
                null, 0L, 0L, Integer.MAX_VALUE, 0, false, false,
                new Flags(64));

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                recordingDao.deleteRecording(cursor.getRecording());
            }
            cursor.close();
        }
    }

    /**
     * Returns the first recording of the given mode that is in progress, paused or auto-paused,
     * with timeStart as the last query argument; null when there is none or no cursor. Further
     * rows are not examined.
     */
    public Recording findActiveTask(RecordingMode type, long timeStart)
    {
        ArrayList<RecordingMode> arrayList = new ArrayList<>(1);
        arrayList.add(type);
        ArrayList<RecordingState> states = new ArrayList<>(3);
        states.add(RecordingState.IN_PROGRESS);
        states.add(RecordingState.PAUSED);
        states.add(RecordingState.AUTO_PAUSED);
        RecordingDao recordingDao = this.database.getRecordingDao();
        RecordingCursor cursor = recordingDao.queryRecordingsAfter(arrayList,
                0L, 0L, Integer.MAX_VALUE, 0, false, false, Flags.DEFAULT,
                states, timeStart);
        Recording recording = null;
        if (cursor != null && cursor.moveToFirst())
        {
            recording = cursor.getRecording();
            if (cursor.moveToNext())
            {
                
            }
        }
        // Closed on every path, including when moveToFirst found no row.
        if (cursor != null)
        {
            cursor.close();
        }
        return recording;
    }

    /**
     * Clears the calibration-pending mark on each timed recording the calibration query returns
     * for timeEnd and saves it, committing only if every save wrote a row. The cursor is opened
     * before the transaction and closed after it ends.
     */
    public boolean finishTimedRecordings(long timeEnd)
    {
        
        RecordingDao dao = this.database.getRecordingDao();
        RecordingCursor cursor = dao.queryTimedCalibration(timeEnd);
        this.database.beginTransaction();
        boolean success = true;
        while (success && cursor.moveToNext())
        {
            
            // The cast relies on this query returning timed recordings only.
            TimedRecording task = (TimedRecording) cursor.getRecording();
            task.clearCalibrationPending();
            success = dao.saveRecording(task) > 0;
        }
        if (success)
        {
            this.database.setTransactionSuccessful();
        }
        this.database.endTransaction();
        cursor.close();
        return success;
    }

    /**
     * Deletes the first recording whose nUniqueRecId equals uniqueId, with timeStamp passed as a
     * query argument; false when nothing matches or no cursor comes back. The id is a long, so it
     * enters the clause as a plain number.
     */
    public boolean deleteRecordingByUniqueId(long timeStamp, long uniqueId)
    {
        RecordingDao dao = this.database.getRecordingDao();
        ArrayList<String> whereClauses = new ArrayList<>(1);
        whereClauses.add("TRecording.nUniqueRecId=" + uniqueId);
        
        RecordingCursor cursor = dao.queryRecordingsWithExtra(null, 0L, 0L,
                Integer.MAX_VALUE, 0, false, false, new Flags(0), null,
                timeStamp, 0L, false, 0, whereClauses);
        boolean success = false;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                success = this.database.getRecordingDao().deleteRecording(
                        cursor.getRecording());
            }
            cursor.close();
        }
        return success;
    }

    /**
     * A recording with any flag set after the delete-pending mark is deleted outright; otherwise
     * it is saved with the mark and then discarded through the DAO. After the transaction ends,
     * success or not, the record index for its span is reset: PRIMARY for timed recordings,
     * SECONDARY for all others.
     */
    public boolean deleteTask(Recording task)
    {
        task.markDeletePending();
        this.database.beginTransaction();
        RecordingDao dao = this.database.getRecordingDao();
        boolean success;
        if (task.isAnyFlagSet())
        {
            success = dao.deleteRecording(task);
        }
        else
        {
            // Short-circuit order makes discardRecording run only after the pending mark was
            // saved.
            success = (dao.saveRecording(task) > 0) && dao.discardRecording(task);
        }
        if (success)
        {
            this.database.setTransactionSuccessful();
        }
        this.database.endTransaction();
        TimeSpan span = new TimeSpan(task.getTimeStart(), task.getTimeEnd());
        if (task instanceof TimedRecording)
        {
            RecordIndex.PRIMARY.reset(this.database, span);
        }
        else
        {
            RecordIndex.SECONDARY.reset(this.database, span);
        }
        return success;
    }

    /**
     * With discard set, a recording that meets archiveTask's waste rule is deleted; any other
     * recording is saved normally, which is why new sessions are stored through this call.
     */
    public boolean discardTask(Recording task)
    {
        return archiveTask(task, true);
    }

    /**
     * Finalises a recording: applies the waste rule, names unnamed timed recordings, then saves,
     * sending sleeps and naps not pending deletion through expandSleepGroup. With discard, a
     * wasted recording is deleted and true is returned whatever the delete reported; without it,
     * the recording is marked delete-pending and still saved.
     */
    public boolean archiveTask(Recording task, boolean discard)
    {
        boolean success = true;
        Generator generator = task.getGenerator();
        GeneratorType type;
        if (generator != null)
        {
            type = generator.getType();
        }
        else
        {
            // A missing generator counts as UNDEFINED, which is not exempt from the waste rule.
            type = GeneratorType.UNDEFINED;
        }
        // finished timed recordings without steps and sleeps shorter than 5 minutes are waste
        if (task.getState() == RecordingState.FINISHED && type != GeneratorType.MXAE && type != GeneratorType.EMU_LOCAL &&
                ((task.getType() == RecordingMode.TIMED && ((TimedRecording) task).getSteps() == 0) ||
                        (task.getType() == RecordingMode.SLEEP && (task.getDuration() < 300))))
        {
            // The waste rule in numbers: a finished sleep of 299 seconds from a generator other
            // than MXAE or EMU_LOCAL qualifies, one of 300 does not; a finished timed recording
            // qualifies only with zero steps.
            if (discard)
            {
                RecordingDao dao = this.database.getRecordingDao();
                dao.deleteRecording(task);
                return success;
            }
            else
            {
                // The mark makes the naming step skip this recording and sends a sleep or nap down
                // the plain save path instead of expandSleepGroup.
                task.markDeletePending();
            }
        }
        if (!task.isDeletePending() && task.getType() == RecordingMode.TIMED &&
                (task.getRecordingName() == null || task.getRecordingName().length() == 0) &&
                this.database.isDefaultRecordingNameEnabled())
        {
            RecordingDao dao = this.database.getRecordingDao();
            // The number is fetched before the format is checked, so it is fetched even when an
            // empty format leaves the name unset. A format of "Walk %d" with 4 yields "Walk 4".
            int autoNameNumber = dao.nextAutoNameNumber();
            String formatString = this.database.getDefaultRecordingNameFormat();
            if (formatString.length() != 0)
            {
                task.setRecordingName(String.format(formatString, autoNameNumber));
                task.setAutoName(autoNameNumber);
            }
        }
        // Naps are cast to SleepRecording too, so both modes have to load as that class.
        if (task.getType() == RecordingMode.SLEEP || task.getType() == RecordingMode.NAP)
        {
            if (!task.isDeletePending())
            {
                success = this.expandSleepGroup(type, (SleepRecording) task);
            }
            else
            {
                success = this.database.getRecordingDao().saveRecording(task) > 0;
            }
        }
        else
        {
            success = this.database.getRecordingDao().saveRecording(task) > 0;
        }
        return success;
    }

    /**
     * Gives the generator a default name if it has none and a new priority,
     * then saves it.
     * 
     * @param generator
     * @return true if the generator was saved
     */
    public boolean saveNewGenerator(Generator generator)
    {
        boolean ret = true;
        GeneratorRepository grep = this.database.getGeneratorRepository();
        if ((generator.getGeneratorName() == null || generator
                .getGeneratorName().length() == 0)
                && this.database.isDefaultBandNameEnabled())
        {
            // Same naming scheme as archiveTask: the number is fetched first and stored as the
            // auto-name only when the configured pattern is non-empty.
            int autoName = grep.nextAutoName();
            String formatString = this.database.getDefaultBandNameFormat();
            if (formatString.length() != 0)
            {
                generator.setGeneratorName(String.format(formatString,
                        autoName));
                generator.setAutoName(autoName);
            }
        }
        if (generator.getUserPriority() != 0)
        {
            
        }
        // Any priority the generator already held is replaced by the repository's next value.
        generator.setUserPriority(grep.nextPriority());
        if (grep.save(generator) == 0)
        {
            ret = false;
        }
        return ret;
    }

    /**
     * Registers a generator by identifier: without a defined stored match the argument is saved as
     * new; otherwise nothing is written and the stored values are copied into the argument, which
     * then mirrors the row. Returns false only when the new save fails.
     */
    public boolean insertGenerator(Generator generator)
    {
        boolean added = true;
        GeneratorRepository grep = this.database.getGeneratorRepository();
        Generator existing = grep.findByIdentifier(generator.getIdentifier());
        if ((existing == null) || !existing.isDefined())
        {
            added = saveNewGenerator(generator);
        }
        else
        {
            generator.copyFrom(existing);
        }
        return added;
    }

    /**
     * Splits a generator into an invalidated original and a copy built by resetFrom, saving both
     * in one transaction. A failed save resets the copy and leaves the transaction without its
     * success mark; the in-memory original stays invalidated either way. A null original yields a
     * new, unsaved Generator.
     */
    public Generator duplicateGenerator(Generator original)
    {
        Generator duplicate;
        if (original == null)
        {
            duplicate = new Generator();
        }
        else
        {
            original.invalidate();
            duplicate = new Generator();
            duplicate.resetFrom(original);
            this.database.beginTransaction();
            GeneratorRepository grep = this.database.getGeneratorRepository();
            // The copy is saved only after the original's save succeeded.
            if ((grep.save(original) > 0) && (grep.save(duplicate) > 0))
            {
                this.database.setTransactionSuccessful();
            }
            else
            {
                duplicate.reset();
            }
            this.database.endTransaction();
        }
        return duplicate;
    }

    /**
     * Records a version entry for the generator.
     * 
     * @return true if successful
     * 
     */
    public boolean recordGeneratorVersion(long generatorId, String versionId,
            long updateTime)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("_generatorId", generatorId);
        cvs.put("szVersionId", versionId);
        cvs.put("tUpdateTime", updateTime);
        // A negative row id is taken as failure; zero and above count as success.
        return this.database.getBackend().insert("TGeneratorVersion", cvs) >= 0;
    }

    // ==============================================
    // SYNC Management
    // ==============================================

    /**
     * Applies a sync result to the generator and the admin table.
     * @param commit whether to commit a transaction that was already open
     * @param missingGenerator the generator that was synced
     * @param sessionState the sync result
     * @return true if the sync result was applied
     */
    public boolean applySync(boolean commit, Generator missingGenerator,
                             SessionState sessionState)
    {
        SqlDatabase db = this.database.getBackend();
        Generator generator = missingGenerator;
        boolean success;
        try
        {
            if (sessionState.span.start != 0 && sessionState.span.start < 1262304000 ||
                    sessionState.span.end != 0 && sessionState.span.end < 1262304000)
            {
                String msg = "SYNC PERIOD IS INVALID !!" +
                        " s: " + new Date(sessionState.span.start * 1000L) +
                        " e: " + new Date(sessionState.span.end * 1000L);
                
            }
            
            if (sessionState.lastTime <= 1293840000)
            {
                
            }

            GeneratorRepository repo = this.database.getGeneratorRepository();
            boolean isWrapped = false;
            // Without a caller's transaction the method opens its own and reloads the generator by
            // id, so the sync merges into the stored state rather than the passed object; an
            // undefined reload returns false. Inside a caller's transaction the passed object is
            // used directly.
            if (!db.inTransaction())
            {
                isWrapped = true;
                db.beginTransaction();
                generator = repo.findById( missingGenerator.getId());
                if (!generator.isDefined())
                {
                    db.endTransaction();
                    throw new Exception();
                }
            }
            else
            {
                generator = missingGenerator;
            }
            // A zero save result ends the method's own transaction without the success mark and
            // jumps to the catch.
            generator.mergeSyncInfo(sessionState);
            if (this.database.getGeneratorRepository().save(generator) == 0)
            {
                if (isWrapped)
                {
                    db.endTransaction();
                }
                throw new Exception();
            }

            // The own transaction is committed right after the generator save, so the TAdmin
            // update and the later steps run outside it.
            if (isWrapped)
            {
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            ContentValues cvs = new ContentValues();
            cvs.put("tLastSyncTime", sessionState.lastTime);
            cvs.put("nOffsetFromGmtSecsLastSync", sessionState.flags);

            
            // A null where clause updates every TAdmin row.
            db.update("TAdmin", cvs, null, null);

            // The sleep-window check and totals event run only when the span starts at or above
            // the fixed constant and strictly before its end; a zero or reversed span skips both.
            if (1262304000 <= sessionState.span.start && sessionState.span.start < sessionState.span.end)
            {
                ActivityChecker.checkSleepWindow(this.database,
                        sessionState.span, generator.getId());
                notifyTotalsChanged();
            }
            // update query planner statistics
            db.execSql("ANALYZE");
            success = true;
        }

        catch (Exception exception)
        {
            success = false;
        }
        // A transaction still open here is the caller's: it is committed only when commit is set
        // and every step succeeded; otherwise it ends without the success mark and the generator
        // object is refilled from findById.
        if (db.inTransaction())
        {
            if (commit && success)
            {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            else
            {
                db.endTransaction();
                generator.copyFrom(this.database.getGeneratorRepository().findById(
                        generator.getId()));
            }
        }
        // Both record indexes are reset for the synced span on every path.
        RecordIndex.PRIMARY.reset(this.database, sessionState.span);
        RecordIndex.SECONDARY.reset(this.database, sessionState.span);

        return success;
    }

    // ==============================================
    // User Settings Management
    // ==============================================

    /**
     * Saves the user and marks the generators dirty for every changed goal,
     * alert, alarm and nap setting.
     * 
     * @param user
     * @param calcLBM
     *            derive birth time and metric height and weight first
     * @param precondition
     * @param outIsChanged
     *            set to true when a change has to be sent to the generators
     * @return true if the user was saved
     */
    public boolean updateUserProfile(UserState user, boolean calcLBM,
            Precondition precondition, boolean[] outIsChanged)
    {
        
        boolean ok = true;
        if (outIsChanged != null)
        {
            // Cleared first, so on return it is true only if a step below set it; it can stay true
            // even when the method later fails and returns false.
            outIsChanged[0] = false;
        }
        if (calcLBM)
        {
            // Derives stored fields from entered ones: birth time is now minus age times a fixed
            // factor, height is inches times 2.54, weight is pounds times 0.45359237; e.g. 70
            // inches give 177.8 cm.
            double now = TimeUtil.nowSeconds();
            user.profile.birthTime = now - user.profile.age * 3.1556926E07;
            user.profile.heightCm = user.profile.heightInches * 2.54;
            user.profile.weightKg = user.profile.weightLbs * 0.45359237;
        }
        // One transaction covers the comparisons, the dirty marking and the row write; each
        // markAll call opens its own transaction within it.
        database.beginTransaction();
        boolean goalAlarmChange = false;
        String sql = "SELECT 1 FROM TUser WHERE _id=" + user.userId;
        
        try
        {
            // A non-zero result means the row exists; for a new user nothing is compared, no
            // generator is marked, and only the row write follows.
            if (database.getBackend().queryIntWhere("TUser", "1", "_id=?",
                    new String[] { String.valueOf(user.userId) }) != 0)
            {
                
                UserState persisted = new UserState();
                // persisted is filled by loadUser and compared with user before updateUser
                // writes the row.
                if (!database.loadUser(user.userId, persisted))
                {
                    throw new Exception();
                }
                // Each differing section marks its one flag on all listed generators and raises
                // the change flag; a failed marking throws, so the success mark is never set.
                if (!user.goal.isSameAs(persisted.goal))
                {
                    if (!this.markAllGoalDirty())
                    {
                        throw new Exception();
                    }
                    else
                    {
                        if (outIsChanged != null)
                        {
                            outIsChanged[0] = true;
                        }
                    }
                }
                if (!user.alert.equalsRule(persisted.alert))
                {
                    if (!this.markAllAlertDirty())
                    {
                        throw new Exception();
                    }
                    else
                    {
                        if (outIsChanged != null)
                        {
                            outIsChanged[0] = true;
                        }
                    }
                }
                // Alarms count as changed when the snooze length or the alarm set differs.
                if ((user.snoozeDurMins != persisted.snoozeDurMins)
                        || !user.alarms.sameAlarms(persisted.alarms))
                {
                    if (!this.markAllAlarmDirty())
                    {
                        throw new Exception();
                    }
                    else
                    {
                        if (outIsChanged != null)
                        {
                            outIsChanged[0] = true;
                        }
                    }
                }
                if (!user.nap.isSameAs(persisted.nap))
                {
                    if (!this.markAllNapDirty())
                    {
                        throw new Exception();
                    }
                    else
                    {
                        if (outIsChanged != null)
                        {
                            outIsChanged[0] = true;
                        }
                    }
                }
                // A profile change marks no generator; it only raises the change flag after the
                // row is written and the precondition agrees.
                if (!user.profile.sameAs(persisted.profile))
                {
                    goalAlarmChange = true;
                }
            }
            if (!this.database.updateUser(user))
            {
                throw new Exception();
            }
            // Short-circuit order means the precondition is called only when the profile changed.
            if (goalAlarmChange && precondition.isSatisfied())
            {
                if (outIsChanged != null)
                {
                    outIsChanged[0] = true;
                }
            }
            this.database.setTransactionSuccessful();
        }
        catch (Exception exception)
        {
            ok = false;
        }
        this.database.endTransaction();
        return ok;
    }

    // ==============================================
    // Sleep Session Management
    // ==============================================

    public SleepRecording createSleepSession(long startTime, int offsetStart,
            long endTime, int offsetEnd) throws CodedException
    {
        // Builds a finished sleep recording from unclaimed sleep slots in the range, owned by the
        // highest-priority generator that has slots there. Errors surface as CodedException:
        // DB_ERROR for query or save problems, OVERLAPPING for a slot already tied to a recording,
        // NO_DATA for fewer than two slots or no usable generator.
        try
        {
            // Widens the range to whole 5-minute slots: a start of 1000 becomes 900 and an end of
            // 1000 becomes 1200; an end on a boundary is kept.
            long alignedStart = startTime - (startTime % 300L);
            // round the end up to the next 5-minute slot
            int remainder = (int) (endTime % 300L);
            if (remainder != 0)
            {
                endTime = 300L + (endTime - remainder);
            }
            ArrayList<SlotType> slotTypes = new ArrayList<>(1);
            slotTypes.add(SlotType.SLEEP);
            SlotCursor slotCursor = this.database.getSessionDao().queryRangeOrdered(
                    slotTypes, alignedStart, endTime, false);
            if (slotCursor == null)
            {
                throw new CodedException(ErrorCode.DB_ERROR);
            }
            ArrayList<SlotSleepDetail> details = new ArrayList<>();
            while (slotCursor.moveToNext())
            {
                SlotSleepDetail detail = slotCursor.getSleep();
                if (detail == null || !detail.hasSlotType())
                {
                    slotCursor.close();
                    throw new CodedException(ErrorCode.DB_ERROR);
                }
                if (detail.getRecordingId() != 0L)
                {
                    slotCursor.close();
                    throw new CodedException(ErrorCode.OVERLAPPING);
                }
                details.add(detail);
            }
            slotCursor.close();
            // Two slots in total are required; the chosen generator may own fewer of them.
            if (details.size() < 2)
            {
                throw new CodedException(ErrorCode.NO_DATA);
            }
            GeneratorRepository grep = this.database.getGeneratorRepository();
            GeneratorCursor cursor = grep.queryGenerators(null, null, 0L, null,
                    RecordFilter.NOT_INVALID, SortField.PRIORITY);
            if (cursor == null)
            {
                throw new CodedException(ErrorCode.DB_ERROR);
            }
            Generator generator;
            // Generators arrive by priority with invalid ones filtered out, and UNDEFINED and USER
            // types are skipped. The first generator owning any collected slot wins, and metric
            // comes from its first slot in the cursor's order.
            long metric = 0L;
            // first generator by priority that has sleep slots in the range
            nextGenerator:
            while (true)
            {
                if (!cursor.moveToNext())
                {
                    generator = null;
                    break;
                }
                generator = cursor.getGenerator();
                if (generator == null || !generator.isDefined())
                {
                    throw new CodedException(ErrorCode.DB_ERROR);
                }
                GeneratorType type = generator.getType();
                if (type == GeneratorType.UNDEFINED || type == GeneratorType.USER)
                {
                    continue;
                }
                // Scans for a slot of this generator; running out jumps to the next generator
                // through the labelled continue.
                Iterator<SlotSleepDetail> it = details.iterator();
                SlotSleepDetail detail;
                do
                {
                    if (!it.hasNext())
                    {
                        continue nextGenerator;
                    }
                    detail = it.next();
                }
                while (detail.getGeneratorId() != generator.getId());
                metric = detail.getSleepMetric();
                break;
            }
            cursor.close();
            // A null generator here means no generator owned any collected slot.
            if (generator == null || !generator.isDefined())
            {
                throw new CodedException(ErrorCode.NO_DATA);
            }
            // The location comes from the first collected slot, which may belong to another
            // generator.
            SleepRecording recording = new SleepRecording(generator.getId(), metric,
                    (details.get(0)).getLocation(), alignedStart, offsetStart,
                    endTime, offsetEnd, true);
            if (!recording.hasType())
            {
                throw new CodedException(ErrorCode.INTERNAL_ERROR);
            }
            recording.setState(RecordingState.FINISHED);
            SlotDao sdao = this.database.getSessionDao();
            try
            {
                // The first save through the generator save form one transaction; the index reset
                // runs after the success mark but before endTransaction in the finally block.
                this.database.beginTransaction();
                // Stores the new recording through archiveTask before its id is written into the
                // slots.
                if (!this.discardTask(recording))
                {
                    throw new CodedException(ErrorCode.DB_ERROR);
                }
                Iterator<SlotSleepDetail> it = details.iterator();
                do
                {
                    if (!it.hasNext())
                    {
                        break;
                    }
                    SlotSleepDetail detail = it.next();
                    // Only the chosen generator's slots are linked; slots of other generators in
                    // the range stay unclaimed.
                    if (detail.getGeneratorId() != generator.getId())
                    {
                        continue;
                    }
                    detail.setRecordingId(recording.getId());
                    if (sdao.saveSlot(detail) <= 0)
                    {
                        throw new CodedException(ErrorCode.DB_ERROR);
                    }
                    continue;
                }
                while (true);
                // Runs only after every link was saved.
                if (!recording.refreshFromSession())
                {
                    throw new CodedException(ErrorCode.DB_ERROR);
                }
                if (this.database.getRecordingDao().saveRecording(recording) <= 0)
                {
                    throw new CodedException(ErrorCode.DB_ERROR);
                }
                if (grep.save(generator) <= 0)
                {
                    throw new CodedException(ErrorCode.DB_ERROR);
                }
                this.database.setTransactionSuccessful();
                TimeSpan span = new TimeSpan(alignedStart, endTime);
                RecordIndex.SECONDARY.reset(this.database, span);
            }
            catch (CodedException ex)
            {
                throw ex;
            }
            finally
            {
                this.database.endTransaction();
            }
            return recording;
        }
        catch (Throwable thrown)
        {
            // Any throwable, the CodedExceptions included, leaves unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Replaces an ended sleep recording with one over a new range of its generator's slots: the
     * old recording is deleted and the new one built, linked and saved in one transaction, and the
     * caller's oldSession is reset only after every step succeeded. Bad arguments give PARAM_ERR;
     * slot errors match createSleepSession except that one slot suffices.
     */
    public SleepRecording splitSleepSession(SleepRecording oldSession,
            long startTime, int offsetStart, long endTime, int offsetEnd) throws CodedException
    {
        try
        {
            if (!oldSession.hasType() || startTime == 0 || endTime <= startTime || oldSession.isActive())
            {
                throw new CodedException(ErrorCode.PARAM_ERR);
            }
            long alignedStart = startTime - (startTime % 300L);
            // round the end up to the next 5-minute slot
            int remainder = (int) (endTime % 300L);
            if (remainder != 0)
            {
                endTime = 300L + (endTime - remainder);
            }
            SlotDao dao = this.database.getSessionDao();
            RecordingDao recordingDao = this.database.getRecordingDao();
            // The delete goes through a copy, whose second flag is carried to the new session.
            SleepRecording oldCopy = new SleepRecording(oldSession);
            boolean oldSynced = oldCopy.isFlag2Set();
            SleepRecording newSession;
            try
            {
                this.database.beginTransaction();
                if (!recordingDao.deleteRecording(oldCopy))
                {
                    throw new CodedException(ErrorCode.DB_ERROR);
                }
                ArrayList<SlotType> slotTypes = new ArrayList<>(1);
                slotTypes.add(SlotType.SLEEP);
                // Only the old session's generator is queried; a slot still tied to any recording
                // after the delete raises OVERLAPPING.
                SlotCursor cursor = this.database.getSessionDao().queryRangeByGenerator(
                        slotTypes, alignedStart, endTime, false, false,
                        oldSession.getGeneratorId());
                if (cursor == null)
                {
                    throw new CodedException(ErrorCode.DB_ERROR);
                }
                ArrayList<SlotSleepDetail> details = new ArrayList<>();
                while (cursor.moveToNext())
                {
                    SlotSleepDetail sleep = cursor.getSleep();
                    if (sleep == null || !sleep.hasSlotType())
                    {
                        cursor.close();
                        throw new CodedException(ErrorCode.DB_ERROR);
                    }
                    if (sleep.getRecordingId() != 0)
                    {
                        cursor.close();
                        throw new CodedException(ErrorCode.OVERLAPPING);
                    }
                    details.add(sleep);
                }
                cursor.close();
                if (details.size() == 0)
                {
                    throw new CodedException(ErrorCode.NO_DATA);
                }
                newSession = new SleepRecording(oldSession.getGeneratorId(),
                        oldSession.getUniqueRecId(), oldSession.getLocation(),
                        alignedStart, offsetStart, endTime, offsetEnd, oldSynced);
                if (!newSession.hasType())
                {
                    throw new CodedException(ErrorCode.INTERNAL_ERROR);
                }
                newSession.setState(RecordingState.FINISHED);
                // A split session counts as edited by the user (flag 1, ABRecordingState.USER_EDITED).
                newSession.setFlag1();
                if (!this.discardTask(newSession))
                {
                    throw new CodedException(ErrorCode.DB_ERROR);
                }
                // Every collected slot is linked, since the query already limited them to one
                // generator.
                for (SlotSleepDetail detail : details)
                {                
                    detail.setRecordingId(newSession.getId());
                    if (dao.saveSlot(detail) <= 0)
                    {
                        throw new CodedException(ErrorCode.DB_ERROR);
                    }
                }
                if (!newSession.refreshFromSession())
                {
                    throw new CodedException(ErrorCode.DB_ERROR);
                }
                if (recordingDao.saveRecording(newSession) <= 0)
                {
                    throw new CodedException(ErrorCode.DB_ERROR);
                }
                oldSession.reset();
                this.database.setTransactionSuccessful();
                TimeSpan span = new TimeSpan(alignedStart, endTime);
                RecordIndex.PRIMARY.reset(this.database, span);
                RecordIndex.SECONDARY.reset(this.database, span);
            }
            catch (CodedException ex)
            {
                throw ex;
            }
            finally
            {
                this.database.endTransaction();
            }
            return newSession;
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Fills dayStats with today's steps, active calories and distance from the HLT day query, plus
     * sleep minutes from today's naps and sleeps; false on any CodedException. A null or undefined
     * generator leaves genId at -1, so the filter below counts every recording whose generator id
     * is not -1.
     */
    public boolean fillDailySummary(IntQuad dayStats, Generator generator)
    {
        long genId = -1;
        if (generator != null && generator.isDefined())
        {
            genId = generator.getId();
        }
        DailySummary summary = new DailySummary();
        DayQuery query = DayQuery.forMode(this.database, ZoneKind.HLT);
        boolean success;
        try
        {
            ErrorCode result = query.loadDayStats(summary);
            if (result != ErrorCode.NOERR)
            {
                throw new CodedException(result);
            }
            dayStats.first = summary.steps;
            // Adding 0.5 before the cast rounds non-negative values to nearest: 12.4 gives 12,
            // 12.5 gives 13.
            dayStats.second = (int) (summary.activeCalories + 0.5);
            dayStats.third = (int) (summary.distanceMeters + 0.5);
            int todayStart = TimeUtil.alignToDayWithOffset((int) TimeUtil.nowSeconds(),
                    TimeUtil.offsetSeconds());
            ArrayList<RecordingMode> recordingTypes = new ArrayList<>(2);
            recordingTypes.add(RecordingMode.NAP);
            recordingTypes.add(RecordingMode.SLEEP);
            // The window is 86400 seconds from the day boundary that alignToDayWithOffset returns.
            RecordingCursor cursor = this.database.getRecordingDao().queryRecordingsDefault(
                    recordingTypes, todayStart, todayStart + 86400,
                    Integer.MAX_VALUE, 0, true, false);
            if (cursor == null)
            {
                throw new CodedException(ErrorCode.DB_ERROR);
            }
            int sleepSecsTotal = 0;
            while (cursor.moveToNext())
            {
                // Naps are cast to SleepRecording as well.
                SleepRecording recording = (SleepRecording) cursor.getRecording();
                if (recording == null || !recording.hasType())
                {
                    throw new CodedException(ErrorCode.DB_ERROR);
                }
                // unfinished sessions of the given generator are not counted
                if ((recording.getState() == RecordingState.FINISHED) ||
                        (recording.getGeneratorId() != genId))
                {
                    sleepSecsTotal += recording.getTotalSecsSleep();
                }
            }
            cursor.close();
            // Seconds to minutes, rounded to nearest: 89 gives 1, 90 gives 2.
            dayStats.fourth = (sleepSecsTotal + 30) / 60;
            success = true;
        }
        catch (CodedException e)
        {
            success = false;
        }
        return success;
    }

    /**
     * Start the user's calibration data again from scratch.
     */
    public boolean resetCalibration()
    {
        return clearCalibrationForUser(database.getDefaultUserId());
    }

    /**
     * Zeroes the user's calibration timestamps and, for timed recordings of the user's generators,
     * the pending mark and calibrated distance, then marks calibration dirty on all listed
     * generators. Only the marking decides success; the update results are not checked. The reset
     * event is posted after the transaction ends and only on success.
     */
    boolean clearCalibrationForUser(long userId)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("tTimestamp", 0.0);
        ContentValues cs = new ContentValues();
        cs.put("bCalibrationPending", 0);
        cs.put("nCalibratedDistanceM", 0);
        database.beginTransaction();
        // Each clause has one placeholder, so the same array serves both updates.
        String[] args = new String[] { String.valueOf(userId) };
        SqlDatabase db = database.getBackend();
        db.update("TCalibration", cvs, "_userId=?", args);
        String clause = "_recordingId IN (SELECT _id FROM TRecording WHERE "
                + "_generatorId IN (SELECT _id FROM TGenerator WHERE _userId=?))";
        db.update("TRecordingTimed", cs, clause, args);
        boolean ok = markAllCalDirty();
        if (ok)
        {
            database.setTransactionSuccessful();
        }
        database.endTransaction();
        if (ok)
        {
            EventBus.getInstance().post(InternalEventType.USER_RESET_CALIBRATION);
        }
        return ok;
    }

    /**
     * True only when the threshold was stored and the marking, in its own transaction, succeeded.
     */
    public boolean hasDayData(int year)
    {
        // Sleep-stop marking runs only when the threshold was stored.
        return database.setSleepStopStepThreshold(year) && markAllSleepStopDirty();
    }

    /**
     * Converts both days to epoch seconds and hands the range to the recording DAO, using HLT when
     * the first day is today and BLT otherwise.
     */
    public boolean applyRangeFilter(LocalDate firstDay, LocalDate lastDay,
            TriState includeUnsynced, ABDefs.ABSleepRollup rule)
    {
        if (firstDay.compareTo(lastDay) >= 0)
        {
            
        }
        int startTS = TimeUtil.localDateToEpochSeconds(firstDay);
        int endTS = TimeUtil.localDateToEpochSeconds(lastDay);
        ZoneKind zoneKind = TimeUtil.isToday(firstDay) ? ZoneKind.HLT
                : ZoneKind.BLT;
        return database.getRecordingDao().matchesRule(zoneKind, includeUnsynced,
                startTS, endTS, rule);
    }

    /**
     * Same conversion and zone choice as applyRangeFilter, delegating to the slot DAO with the
     * caller's callback.
     */
    public boolean applyRangeQuery(LocalDate firstDay, LocalDate lastDay,
            ABDefs.ABActivityRollup resultCallback)
    {
        if (firstDay.compareTo(lastDay) >= 0)
        {
            
        }
        int startTS = TimeUtil.localDateToEpochSeconds(firstDay);
        int endTS = TimeUtil.localDateToEpochSeconds(lastDay);
        ZoneKind zoneKind = TimeUtil.isToday(firstDay) ? ZoneKind.HLT
                : ZoneKind.BLT;
        return database.getSessionDao().processFiltered(zoneKind, startTS,
                endTS, resultCallback);
    }

    /**
     * Returns wired and BLE generators that are not invalid, in priority order, minus any of type
     * EMU_M7; this list decides which generators every dirty-flag query and setter touches.
     */
    ArrayList getWiredAndBleGenerators()
    {
        ArrayList<ConnectionType> connectionTypes = new ArrayList<>(3);
        connectionTypes.add(ConnectionType.WIRED);
        connectionTypes.add(ConnectionType.BLE);
        GeneratorRepository repository = this.database.getGeneratorRepository();
        GeneratorCursor cursor = repository.queryGenerators(null, connectionTypes,
                0L, null, RecordFilter.NOT_INVALID, SortField.PRIORITY);
        ArrayList arrayList = cursor.getAllGenerators();
        cursor.close();
        for (int i = 0; i < arrayList.size(); i++)
        {
            if (((Generator) arrayList.get(i)).getType() == GeneratorType.EMU_M7)
            {
                // Stepping back re-examines the element that shifted into slot i; with A, M7, M7,
                // B both M7 entries go.
                arrayList.remove(i);
                i--;
            }
        }
        return arrayList;
    }

    /**
     * True if any listed generator has a dirty alarm; every generator's flag is read because it
     * comes before the ||, and an empty list gives false.
     */
    public boolean hasAlarmDirty()
    {
        boolean result = false;
        ArrayList generators = getWiredAndBleGenerators();
        for (Iterator localIterator = generators.iterator(); localIterator
                .hasNext();)
        {
            Generator generator = (Generator) localIterator.next();
            result = generator.isAlarmDirty() || result;
        }
        return result;
    }

    /**
     * Same any-of scan as hasAlarmDirty, over the goal flag.
     */
    public boolean hasGoalDirty()
    {
        ArrayList localArrayList = getWiredAndBleGenerators();
        boolean result = false;
        for (Iterator localIterator = localArrayList.iterator(); localIterator
                .hasNext();)
        {
            Generator localGenerator = (Generator) localIterator.next();
            result = localGenerator.isGoalDirty() || result;
        }
        return result;
    }

    /**
     * Same any-of scan, over the alert flag.
     */
    public boolean hasAlertDirty()
    {
        ArrayList localArrayList = getWiredAndBleGenerators();
        boolean result = false;
        for (Iterator localIterator = localArrayList.iterator(); localIterator
                .hasNext();)
        {
            Generator localGenerator = (Generator) localIterator.next();
            result = localGenerator.isAlertDirty() || result;
        }
        return result;
    }

    /**
     * Same any-of scan, over the nap flag.
     */
    public boolean hasNapDirty()
    {
        ArrayList localArrayList = getWiredAndBleGenerators();
        boolean result = false;
        for (Iterator localIterator = localArrayList.iterator(); localIterator
                .hasNext();)
        {
            Generator localGenerator = (Generator) localIterator.next();
            result = localGenerator.isNapDirty() || result;
        }
        return result;
    }

    /**
     * Same any-of scan, over the calibration flag.
     */
    public boolean hasCalDirty()
    {
        ArrayList localArrayList = getWiredAndBleGenerators();
        boolean result = false;
        for (Iterator localIterator = localArrayList.iterator(); localIterator
                .hasNext();)
        {
            Generator localGenerator = (Generator) localIterator.next();
            result = localGenerator.isCalDirty() || result;
        }
        return result;
    }

    /**
     * Resets the stored next DST transition on each listed generator in one transaction, stopping
     * at the first failed save and committing only if none failed.
     */
    boolean resetAllNextDst()
    {
        this.database.beginTransaction();
        ArrayList localArrayList = getWiredAndBleGenerators();
        boolean result = true;
        for (Iterator localIterator = localArrayList.iterator(); result && localIterator
                .hasNext();)
        {
            Generator localGenerator = (Generator) localIterator.next();
            localGenerator.resetNextDst();
            result = this.database.getGeneratorRepository().save(localGenerator) != 0;
        }
        if (result)
        {
            this.database.setTransactionSuccessful();
        }
        this.database.endTransaction();
        return result;
    }

    /**
     * True when a listed generator has any dirty flag, or the current zone has an active DST
     * transition differing from the one a generator stores. All generators are visited and nothing
     * is changed.
     */
    public boolean needsRecalculation()
    {
        boolean result = false;
        DstTransition tzi = new DstTransition();
        TimeUtil.fillZoneInfo(tzi);
        ArrayList generators = getWiredAndBleGenerators();
        for (Iterator localIterator = generators.iterator(); localIterator
                .hasNext();)
        {
            Generator localGenerator = (Generator) localIterator.next();
            if (localGenerator.isAnyDirty())
            {
                result = true;
            }
            else if (tzi.isActive() && !(tzi.isSameAs(localGenerator.getNextDst())))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Marks alarm, goal, alert, nap and sleep-stop dirty on all listed generators, then resets
     * their DST info; calibration is not marked. Each step runs in its own transaction and the
     * chain stops at the first failure.
     */
    public boolean applyAllFlags()
    {
        return (this.markAllAlarmDirty()) && (this.markAllGoalDirty())
                && (this.markAllAlertDirty()) && (this.markAllNapDirty())
                && (markAllSleepStopDirty()) && (resetAllNextDst());
    }

    /**
     * The markAll methods call the matching private setter with true; no caller in this class
     * passes false.
     */
    boolean markAllAlarmDirty()
    {
        return setAlarmDirty(true);
    }

    boolean markAllGoalDirty()
    {
        return setGoalDirty(true);
    }

    boolean markAllAlertDirty()
    {
        return setAlertDirty(true);
    }
    
    /**
     * Posts the totals-changed event on the shared bus; applySync calls it after a sleep-window
     * check.
     */
    public static void notifyTotalsChanged()
    {
        EventBus.getInstance().post(
                InternalEventType.TODAYS_CUMULATIVE_TOTALS_HAVE_CHANGED);
    }

    boolean markAllNapDirty()
    {
        return setNapDirty(true);
    }

    boolean markAllCalDirty()
    {
        return setCalDirty(true);
    }

    boolean markAllSleepStopDirty()
    {
        return setSleepStopDirty(true);
    }

    /**
     * Saves the recording, or for sleeps and naps from non-MXAE generators
     * its whole group of matching recordings, keeping only the one from the
     * best-priority generator non-redundant.
     */
    private boolean expandSleepGroup(GeneratorType type, SleepRecording main)
    {
        boolean result = true;
        RecordingDao dao = this.database.getRecordingDao();
        ArrayList<RecordingMode> types = new ArrayList<>(1);
        types.add(main.getType());
        ArrayList<Recording> energized = new ArrayList<Recording>();
        energized.add(main);
        ArrayList<String> clauses = null;
        // For MXAE the group stays just the main recording.
        if (type != GeneratorType.MXAE)
        {
            // The list grows while it is walked, so the group closes transitively over 300-second
            // windows around each member's start and end: main 1000 to 5000 finds 1200 to 5100,
            // whose window then finds 1450 to 5350, which main's would not.
            for (int i = 0; i < energized.size() && result; i++)
            {
                long timeStart = energized.get(i).getTimeStart();
                long timeEnd = energized.get(i).getTimeEnd();
                clauses = new ArrayList<>(1);
                clauses.add("ABS(tTimeStart-" + timeStart + ")<=300 AND ABS(tTimeEnd-"
                        + timeEnd + ")<=300");
                // Each query is limited to main's mode and flag value 8.
                RecordingCursor cursor = dao.queryRecordingsWithExtra(types, 0L, 0L, Integer.MAX_VALUE, 0,
                        false, false, new Flags(8), null, 0L, 0L, false, 0, clauses);
                if (cursor == null)
                {
                    result = false;
                }
                else
                {
                    while (result && cursor.moveToNext())
                    {
                        Recording recording = cursor.getRecording();
                        if (recording == null)
                        {
                            result = false;
                        }
                        else
                        {
                            // Membership is tested by id, so no recording is added twice and the
                            // walk ends once a pass adds nothing new.
                            boolean found = false;
                            Iterator<Recording> it = energized.iterator();
                            while (it.hasNext())
                            {
                                Recording test = it.next();
                                if (test.getId() == recording.getId())
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                            {
                                energized.add(recording);
                            }
                        }
                    }
                    cursor.close();
                }
            }
        }
        if (result)
        {
            // No other recording matched: main is saved and its redundancy mark is left as it was.
            if (energized.size() == 1)
            {
                result = dao.saveRecording(main) != 0;
            }
            else
            {
                int[] priorities = new int[energized.size()];
                int minPriority = 0;
                int orderIndex = 0;
                for (Recording recording : energized)
                {
                    // A recording whose generator cannot be loaded stops the setup and no member
                    // is saved.
                    Generator summary = recording.getGenerator(this.database);
                    result = summary != null;
                    if (!result)
                    {
                        break;
                    }
                    // Zero priorities are skipped when finding the minimum, so 0, 4 and 2 give 2;
                    // each member is marked redundant on the way.
                    int userPriority = summary.getUserPriority();
                    if (userPriority != 0)
                    {
                        if (minPriority == 0)
                        {
                            minPriority = userPriority;
                        }
                        else if (userPriority < minPriority)
                        {
                            minPriority = userPriority;
                        }
                    }
                    recording.setRedundantForTime();
                    priorities[orderIndex++] = userPriority;
                }
                if (result)
                {
                    // Only the first member holding the minimum is cleared; when every priority is
                    // zero, minPriority stays 0 and main, at index 0, is kept.
                    for (int i = 0; i < energized.size(); i++)
                    {
                        if (priorities[i] == minPriority)
                        {
                            energized.get(i).clearRedundantForTime();
                            break;
                        }
                    }
                }
                int i = 0;
                // Saves stop at the first failure, leaving later members unsaved; no transaction
                // is opened here.
                while (result && i < energized.size())
                {
                    result = dao.saveRecording(energized.get(i)) != 0;
                    i++;
                }
            }
        }
        return result;
    }
    
    /**
     * Sets or clears the alarm flag on each listed generator and saves it in one transaction
     * committed only if every save wrote a row; the first failed save stops the loop, so later
     * generators are neither changed nor saved.
     */
    private boolean setAlarmDirty(boolean setNotClear)
    {
        database.beginTransaction();
        ArrayList wiredAndBleGenerators = getWiredAndBleGenerators();
        boolean result = true;
        Iterator<Generator> localIterator = wiredAndBleGenerators.iterator();
        while ((result) && (localIterator.hasNext()))
        {
            Generator localGenerator = localIterator.next();
            if (setNotClear)
            {
                localGenerator.markAlarmDirty();
            }
            else
            {
                localGenerator.clearAlarmDirty();
            }
            result = database.getGeneratorRepository().save(localGenerator) != 0;
        }
        if (result)
        {
            database.setTransactionSuccessful();
        }
        database.endTransaction();
        return result;
    }

    /**
     * Same pattern as setAlarmDirty for the goal flag.
     */
    private boolean setGoalDirty(boolean setNotClear)
    {
        this.database.beginTransaction();
        ArrayList<Generator> generators = getWiredAndBleGenerators();
        boolean success = true;
        for (Generator generator : generators)
        {
            if (setNotClear)
            {
                generator.markGoalDirty();
            }
            else
            {
                generator.clearGoalDirty();
            }
            success = this.database.getGeneratorRepository().save(generator) != 0;
            if (!success)
            {
                break;
            }
        }
        if (success)
        {
            this.database.setTransactionSuccessful();
        }
        this.database.endTransaction();
        return success;
    }

    /**
     * Same pattern for the alert flag.
     */
    private boolean setAlertDirty(boolean setNotClear)
    {
        this.database.beginTransaction();
        ArrayList<Generator> generators = getWiredAndBleGenerators();
        boolean success = true;
        for (Generator generator : generators)
        {
            if (setNotClear)
            {
                generator.markAlertDirty();
            }
            else
            {
                generator.clearAlertDirty();
            }
            success = this.database.getGeneratorRepository().save(generator) != 0;
            if (!success)
            {
                break;
            }
        }
        if (success)
        {
            this.database.setTransactionSuccessful();
        }
        this.database.endTransaction();
        return success;
    }

    /**
     * Same pattern for the nap flag.
     */
    private boolean setNapDirty(boolean setNotClear)
    {
        this.database.beginTransaction();
        ArrayList<Generator> generators = getWiredAndBleGenerators();
        boolean success = true;
        for (Generator generator : generators)
        {
            if (setNotClear)
            {
                generator.markNapDirty();
            }
            else
            {
                generator.clearNapDirty();
            }
            success = this.database.getGeneratorRepository().save(generator) != 0;
            if (!success)
            {
                break;
            }
        }
        if (success)
        {
            this.database.setTransactionSuccessful();
        }
        this.database.endTransaction();
        return success;
    }

    /**
     * Same pattern for the calibration flag; clearCalibrationForUser reaches it inside its own
     * transaction.
     */
    private boolean setCalDirty(boolean setNotClear)
    {
        this.database.beginTransaction();
        ArrayList<Generator> generators = getWiredAndBleGenerators();
        boolean success = true;
        for (Generator generator : generators)
        {
            if (setNotClear)
            {
                generator.markCalDirty();
            }
            else
            {
                generator.clearCalDirty();
            }
            success = this.database.getGeneratorRepository().save(generator) != 0;
            if (!success)
            {
                break;
            }
        }
        if (success)
        {
            this.database.setTransactionSuccessful();
        }
        this.database.endTransaction();
        return success;
    }

    /**
     * Same pattern for the sleep-stop flag, reached from hasDayData and applyAllFlags.
     */
    private boolean setSleepStopDirty(boolean setNotClear)
    {
        this.database.beginTransaction();
        ArrayList<Generator> generators = getWiredAndBleGenerators();
        boolean success = true;
        for (Generator generator : generators)
        {
            if (setNotClear)
            {
                generator.markSleepStopDirty();
            }
            else
            {
                generator.clearSleepStopDirty();
            }
            success = this.database.getGeneratorRepository().save(generator) != 0;
            if (!success)
            {
                break;
            }
        }
        if (success)
        {
            this.database.setTransactionSuccessful();
        }
        this.database.endTransaction();
        return success;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the throwable leaves unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(x), and the
        // method never returns.
        throw (T) thrown;
    }
}
