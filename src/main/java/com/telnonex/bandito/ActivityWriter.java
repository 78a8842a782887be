/*
 * Turns manually entered activity into stored slots: a stopwatch run becomes 10-second running
 * slots under a timed recording, walking becomes one-minute monitor slots, and sleep becomes a
 * five-slot sleep recording. Each public method rounds its span down to its slot size, looks up
 * the USER generator, takes unique record ids from it, saves slots through the SlotDao inside a
 * session transaction, saves the generator, and resets a record index over the span. Steps are
 * spread as an integer base rate per slot, plus one extra step in every period-th slot until the
 * remainder is used up. applyRate derives distance, energy and active time for each step count.
 */
package com.telnonex.bandito;

import com.telnonex.support.Logger;
import com.telnonex.synchromesh.BandSync;

import galmerio.ActivityType;
import galmerio.GeoPoint;
import galmerio.SleepDatabase;
import galmerio.ActivityChecker;
import galmerio.RecordIndex;
import galmerio.TimelineManager;
import galmerio.GeneratorType;
import galmerio.Generator;
import galmerio.EventType;
import galmerio.Recording;
import galmerio.CalibrationMode;
import galmerio.SleepRecording;
import galmerio.RecordingState;
import galmerio.RecordingDao;
import galmerio.TimedRecording;
import galmerio.ActivityDetail;
import galmerio.SlotCursor;
import galmerio.SlotMarkerDetail;
import galmerio.SlotMonitorDetail;
import galmerio.SlotActivityDetail;
import galmerio.SlotSleepDetail;
import galmerio.SlotDao;
import galmerio.SlotType;
import galmerio.TimeUtil;
import galmerio.TimeSpan;
import galmerio.ActivityEngine;
import galmerio.ErrorCode;
import galmerio.CodedException;
import galmerio.SleepState;

import java.util.ArrayList;
import java.util.List;

class ActivityWriter {

    private static final Logger log = Logger.forClass(ActivityWriter.class);


    /**
     * Database session that supplies the generator repository, the DAOs and the transaction used
     * by every write below.
     */
    private SleepDatabase session;
    /**
     * Timeline store, used to discard the pending task for a new recording and to mark redundant
     * slots after walking input.
     */
    private TimelineManager store;


    public ActivityWriter( TimelineManager store, SleepDatabase session )
    {
        this.store = store;
        this.session = session;
    }

    /**
     * Records a stopwatch run as running slots tied to a new timed recording and returns that
     * recording. Throws PARAM_ERR for zero steps, an empty or reversed span, or more than 255
     * steps per slot. Throws OVERLAPPING when timed slots already exist in the span, and DB_ERROR
     * on any storage failure.
     */
    public Recording recordStopWatch(int startTimeS, int gmtOffsetS, int stopTimeS, GeoPoint location, int steps)
            throws CodedException
    {
        // Both ends round down, so 125..187 becomes 120..180, which is six whole slots; the
        // partial slot holding the stop time is dropped.
        startTimeS -= (startTimeS % 10); // beginning of 10 sec block containing start
        stopTimeS -= (stopTimeS % 10); // beginning of 10 sec block containing stop

        int numberOfSlots = (stopTimeS - startTimeS) / 10;
        // This runs before validation, so zero slots must be guarded here; a zero span is then
        // rejected below. For example, 14 steps over 6 slots gives a rate of 2.
        int rate = (numberOfSlots != 0) ? steps / numberOfSlots : 0;

        boolean inTransaction = false;
        try {
            // check for valid parameters and data
            if (steps == 0 || stopTimeS == startTimeS) {
                throw new CodedException(ErrorCode.PARAM_ERR);
            }

            if (stopTimeS < startTimeS) {
                throw new CodedException(ErrorCode.PARAM_ERR);
            }

            if (rate > 255) {
                throw new CodedException(ErrorCode.PARAM_ERR);
            }

            Generator genMobile = session.getGeneratorRepository().findByType(GeneratorType.USER);
            if ( genMobile == null || !genMobile.isDefined() ) {
                throw new CodedException(ErrorCode.DB_ERROR);
            }

            // Only timed-type slots of the same generator count as overlap; earlier stopwatch runs
            // block the new one, while other slot types do not.
            if(hasRecordsInRange(genMobile, startTimeS, stopTimeS)){
                throw new CodedException(ErrorCode.OVERLAPPING);
            }

            ActivityEngine activityEngine = BandSync.loadBuilder(session);
            if ( activityEngine == null ) {
                throw new CodedException(ErrorCode.DB_ERROR);
            }

            long generatorId = genMobile.getId();
            int priority = genMobile.getUserPriority();

            RecordingDao recordingDao = session.getRecordingDao();
            SlotDao slotDao = session.getSessionDao();

            // create a start marker
            final SlotMarkerDetail markerStart = new SlotMarkerDetail();
            markerStart.setGeneratorId(generatorId);
            markerStart.setTimestamp(startTimeS);
            markerStart.setGmtOffsetSecs(gmtOffsetS);
            markerStart.setLocation(location);
            markerStart.setUserPriority(priority);
            markerStart.setMarkerType(EventType.STOP_WATCH_START);
            // The marker's record id is reused below as the recording's unique id, which links the
            // start marker to the recording.
            markerStart.setUniqueRecId(genMobile.nextRecordId());

            // From here on, any throw reaches the finally block with inTransaction true, which
            // ends the transaction without marking it successful.
            session.beginTransaction();
            inTransaction = true;

            if (slotDao.saveSlot(markerStart) <= 0L) {
                throw new CodedException(ErrorCode.DB_ERROR);
            }

            // create recording
            TimedRecording recording = new TimedRecording();
            recording.setGeneratorId( generatorId );
            recording.setTimeStart(startTimeS);
            recording.setOffsetStart(gmtOffsetS);
            recording.setUniqueRecId( markerStart.getUniqueRecId() );
            recording.setLocation(location);
            // The recording is saved before any activity slot so that its id can be stamped on
            // each of them; its totals are filled later by saveWithTotals.
            recording.setState(RecordingState.IN_PROGRESS);
            recording.setFlag16();

            if (recordingDao.saveRecording(recording) <= 0L) {
                throw new CodedException(ErrorCode.DB_ERROR);
            }

            long recordId = recording.getId();

            // numberOfSlots is nonzero here because zero and reversed spans were rejected above.
            // With 14 steps over 6 slots, leftover is 2 and period is 3. Because period is the
            // floor of slots/leftover, leftover*period never exceeds the slot count, so every
            // leftover step fits in the span.
            int leftover = steps % numberOfSlots;
            int period = (leftover != 0) ? numberOfSlots / leftover : 0;

            // A rate of zero means there are fewer steps than slots, so leftover equals steps and
            // each step gets its own slot.
            if ( rate == 0 ) {

                // Fewer steps than slots: write one step into 'leftover' slots
                // spread evenly across the span
                final SlotActivityDetail baseSlot = new SlotActivityDetail();
                baseSlot.setGeneratorId( genMobile.getId() );
                baseSlot.setGmtOffsetSecs(gmtOffsetS);
                baseSlot.setLocation( location );
                baseSlot.setUserPriority( genMobile.getUserPriority() );
                baseSlot.setRecordingId(recordId);
                baseSlot.setActivityType(ActivityType.RUNNING);

                applyRate(1, activityEngine, baseSlot);

                int timestamp = startTimeS;
                // With 2 steps over 6 slots, period is 3, so one-step slots go at start and
                // start+30. With 4 steps, period is 1, so slots go at start..start+30. Slots that
                // are not written stay empty.
                while (leftover-- > 0) {

                    final SlotActivityDetail slot = new SlotActivityDetail(baseSlot);
                    slot.setUniqueRecId( genMobile.nextRecordId() );
                    slot.setTimestamp(timestamp);
                    if (slotDao.saveSlot(slot) <= 0L) {
                        throw new CodedException(ErrorCode.DB_ERROR);
                    }
                    timestamp += period * 10;
                }
            }
            else {

                // Every slot gets the base rate; every period-th slot gets one
                // extra step until the leftover is used up
                final SlotActivityDetail baseSlot = new SlotActivityDetail();
                baseSlot.setGeneratorId( genMobile.getId() );
                baseSlot.setGmtOffsetSecs(gmtOffsetS);
                baseSlot.setLocation( location );
                baseSlot.setUserPriority( genMobile.getUserPriority() );
                baseSlot.setRecordingId(recordId);
                baseSlot.setActivityType(ActivityType.RUNNING);

                applyRate(rate, activityEngine, baseSlot);


                // Derive extra slot
                final SlotActivityDetail extraSlot = new SlotActivityDetail(baseSlot);
                applyRate(rate + 1, activityEngine, extraSlot);

                int delta = 0;
                int waitCount = period;
                for (int timestamp = startTimeS, endTime = stopTimeS; timestamp < endTime; timestamp += 10) {
                    // Short-circuiting means waitCount only counts down while leftover remains.
                    // For 14 steps over 6 slots, waitCount goes 3→2→1→0, so slots 2 and 5 get 3
                    // steps and the rest get 2, giving 2*4+3*2 = 14.
                    if (leftover != 0 && waitCount != 0 && --waitCount == 0) {
                        final SlotActivityDetail slot = new SlotActivityDetail(extraSlot);
                        slot.setUniqueRecId( genMobile.nextRecordId() );
                        slot.setTimestamp(timestamp);
                        delta += slot.getSteps();

                        if (slotDao.saveSlot(slot) <= 0L) {
                            throw new CodedException(ErrorCode.DB_ERROR);
                        }
                        leftover -= 1;
                        waitCount = period;
                    }
                    else {
                        final SlotActivityDetail slot = new SlotActivityDetail(baseSlot);
                         slot.setUniqueRecId( genMobile.nextRecordId() );
                        slot.setTimestamp(timestamp);
                        delta += slot.getSteps();

                        if (slotDao.saveSlot(slot) <= 0L) {
                            throw new CodedException(ErrorCode.DB_ERROR);
                        }
                    }
                }
            }

            // Set cumulative steps
            if ( !recording.isValid() ) {
                throw new CodedException(ErrorCode.DB_ERROR);
            }

            // Closes the recording at the last second of the span, stopTimeS-1, using the totals
            // it currently reports. A false result is treated as a storage failure.
            if ( !recording.saveWithTotals(session, stopTimeS -1, gmtOffsetS, recording.getDistanceM(), recording.getActiveTimeS(), recording.getSteps(), false, CalibrationMode.UNDEFINED) ) {
                throw new CodedException(ErrorCode.DB_ERROR);
            }

            if ( !store.discardTask(recording) ) {
                throw new CodedException(ErrorCode.DB_ERROR);
            }

            // The generator is saved after every record id for this run has been taken from it,
            // within the same transaction.
            if ( session.getGeneratorRepository().save(genMobile) <= 0) {
                throw new CodedException(ErrorCode.DB_ERROR);
            }

            final TimeSpan timeSpan = new TimeSpan(startTimeS, stopTimeS);

            // Rebuilds the primary index over the rounded span before the commit, so a failure
            // here still ends the transaction unsuccessfully.
            RecordIndex.PRIMARY.reset(session, timeSpan);

            // Cleared before the transaction ends so that the finally block does not end it a
            // second time.
            inTransaction = false;
            session.setTransactionSuccessful();
            session.endTransaction();

            return recording;
        }
        finally {
            if (inTransaction) session.endTransaction();
        }
    }

    /**
     * Records manual walking as one-minute monitor slots with no recording and no overlap check.
     * Returns true on success, and also true without writing when the steps or the rounded span
     * are zero. Returns false for a reversed span, more than 255 steps per minute, a missing
     * generator or engine, or a CodedException caught during the writes.
     */
    public boolean recordWalking(int startSeconds, int gmtOffsetSeconds, int endSeconds, GeoPoint location, int steps)
    {
        // For example, 90..700 rounds to 60..660, which is 10 one-minute slots.
        startSeconds -= (startSeconds % 60); // beginning of 1 minute block containing start
        endSeconds -= (endSeconds % 60); // beginning of 1 minute block containing stop

        int numberOfSlots = (endSeconds - startSeconds) / 60;
        int stepRate = (numberOfSlots != 0) ? steps / numberOfSlots : 0;

        final TimeSpan timeSpan = new TimeSpan(startSeconds, endSeconds);
        boolean success;
        try {
            // check for valid parameters and data
            if (steps == 0 || endSeconds == startSeconds) {
                //not clear that this should be an error "all numbers are zero"
                return true;
            }

            if (endSeconds < startSeconds) {
                return false;
            }

            if (stepRate > 255) {
                return false;
            }

            Generator genMobile = session.getGeneratorRepository().findByType(GeneratorType.USER);
            if ( genMobile == null || !genMobile.isDefined() ) {
                return false;
            }

            ActivityEngine activityEngine = BandSync.loadBuilder(session);
            if ( activityEngine == null ) {
                return false;
            }

            // This division is reached only with a positive span. For 1005 steps over 10 minutes,
            // the rate is 100, leftover is 5 and period is 2.
            int leftover = steps % numberOfSlots;
            int period = (leftover != 0) ? numberOfSlots / leftover : 0;

            long generatorId = genMobile.getId();
            int priority = genMobile.getUserPriority();
            SlotDao slotDao = session.getSessionDao();

            if ( stepRate == 0 ) {

                // Fewer steps than slots: write one step into 'leftover' slots
                // spread evenly across the span
                final SlotMonitorDetail baseDetail = new SlotMonitorDetail();
                baseDetail.setGeneratorId( genMobile.getId() );
                baseDetail.setGmtOffsetSecs(gmtOffsetSeconds);
                baseDetail.setLocation( location );
                baseDetail.setUserPriority( genMobile.getUserPriority() );
                baseDetail.setActivityType( ActivityType.WALKING );

                applyRate(1, activityEngine, baseDetail); // sets distance, steps, energy and active time

                int timestamp = startSeconds;
                // Every throw written in this method comes after one of these two beginTransaction
                // calls, so the catch block ends a transaction begun here.
                session.beginTransaction();
                session.isStorageReady();
                while (leftover-- > 0) {
                    final SlotMonitorDetail slot = new SlotMonitorDetail(baseDetail);
                    slot.setUniqueRecId( genMobile.nextRecordId() );
                    slot.setTimestamp(timestamp);

                    if (slotDao.saveSlot(slot) <= 0L) {
                        throw new CodedException(ErrorCode.DB_ERROR);
                    }
                    // Same spacing as the stopwatch version, but in 60-second steps, so 3 steps
                    // over 10 minutes land at start, +180 and +360.
                    timestamp += period * 60;
                }
            }
            else {

                // Every slot gets the base rate; every period-th slot gets one
                // extra step until the leftover is used up
                final SlotMonitorDetail baseDetail = new SlotMonitorDetail();
                baseDetail.setGeneratorId( genMobile.getId() );
                baseDetail.setGmtOffsetSecs(gmtOffsetSeconds);
                baseDetail.setLocation( location );
                baseDetail.setUserPriority( genMobile.getUserPriority() );
                baseDetail.setActivityType(ActivityType.WALKING);

                applyRate(stepRate, activityEngine, baseDetail);


                // Derive extra slot
                final SlotMonitorDetail extraDetail = new SlotMonitorDetail(baseDetail);
                applyRate(stepRate + 1, activityEngine, extraDetail); // sets distance, steps, energy and active time

                int waitCount = period;
                int timestamp = startSeconds;
                session.beginTransaction();
                session.isStorageReady();
                // The loop counts slots and advances timestamp separately. In the 1005-step
                // example, slots 1, 3, 5, 7 and 9 get 101 steps and the others get 100.
                for (int i = 0; i < numberOfSlots; ++i) {
                    if (leftover != 0 && waitCount != 0 && --waitCount == 0) {

                        final SlotMonitorDetail pDetail = new SlotMonitorDetail(extraDetail);
                        pDetail.setUniqueRecId( genMobile.nextRecordId() );
                        pDetail.setTimestamp(timestamp);

                        if (slotDao.saveSlot(pDetail) <= 0L) {
                            throw new CodedException(ErrorCode.DB_ERROR);
                        }
                        --leftover;
                        waitCount = period;
                    }
                    else {
                        final SlotMonitorDetail pDetail = new SlotMonitorDetail(baseDetail);
                        pDetail.setUniqueRecId( genMobile.nextRecordId() );
                        pDetail.setTimestamp(timestamp);

                        if (slotDao.saveSlot(pDetail) <= 0L) {
                            throw new CodedException(ErrorCode.DB_ERROR);
                        }
                    }
                    timestamp += 60;
                }
            }

            if ( session.getGeneratorRepository().save(genMobile) <= 0 )
                throw new CodedException( ErrorCode.DB_ERROR );

            // Analysis, redundant-slot marking over the span and the sleep-window check all run
            // inside the open transaction; any false result goes to the catch block.
            if (!session.analyzeIfReady()) {
                throw new CodedException(ErrorCode.DB_ERROR);
            }

            if ( !store.markRedundantSlots(timeSpan) ) {
                throw new CodedException(ErrorCode.DB_ERROR);
            }

            if ( !ActivityChecker.checkSleepWindow(session, timeSpan, genMobile.getId()) ) {
                throw new CodedException(ErrorCode.DB_ERROR);
            }

            session.setTransactionSuccessful();
            session.endTransaction();

            // Totals listeners are notified only after the commit, and only when the rounded end
            // lies after the start of the local day.
            if ( TimeUtil.isAfterLocalDayStart(endSeconds) ) {
                TimelineManager.notifyTotalsChanged();
            }

            success = true;
        }
        catch (CodedException ce) {
            // The transaction ends without being marked successful, and the method reports false
            // instead of throwing.
            session.endTransaction();
            success = false;
        }
        // Runs after both success and a caught failure, so the primary index over the span is
        // always rebuilt once writing has started.
        RecordIndex.PRIMARY.reset(session, timeSpan);
        return success;
    }

    /**
     * Records a sleep period as a finished sleep recording with five sleep-state slots and returns
     * it. Requires at least 30 minutes after rounding to 5-minute blocks. Any CodedException
     * raised inside the transaction is rethrown after the transaction is ended.
     */
    public SleepRecording recordSleep(int startSeconds, int gmtOffsetS, int endSeconds, int totalSeconds, GeoPoint location)
            throws CodedException
    {
        // Both ends round down, so 22:03..22:31 becomes 22:00..22:30, exactly 1800 s, which passes
        // the check below.
        startSeconds -= (startSeconds % 300); // beginning of 5 minute block containing start
        endSeconds -= (endSeconds % 300); // beginning of 5 minute block containing end

        // check for valid parameters and data
        if ( (endSeconds <= startSeconds) || (endSeconds - startSeconds < 1800) )
            throw new CodedException( ErrorCode.PARAM_ERR );

        Generator genMobile = session.getGeneratorRepository().findByType(GeneratorType.USER);
        if ( genMobile == null || !genMobile.isDefined() )
            throw new CodedException( ErrorCode.DB_ERROR );

        // totalSeconds goes only into the recording; the slot layout below depends only on the
        // rounded start and end.
        SleepRecording sleepRec = new SleepRecording(genMobile.getId(), genMobile.nextRecordId(), location, startSeconds, gmtOffsetS, endSeconds, totalSeconds);
        if ( sleepRec == null || sleepRec.getState() != RecordingState.FINISHED ) {
            // incomplete recordings are still saved
        }
        sleepRec.setState(RecordingState.FINISHED);
        sleepRec.setFlag16();

        try {
            session.beginTransaction();

            if (!store.discardTask(sleepRec)) {
                throw new CodedException(ErrorCode.DB_ERROR);
            }

            // naive sleep model: awake, light, deep, light, awake
            final int sleepS = (endSeconds - startSeconds) - (300 * 2);
            final int halfSleepS = sleepS / 2;
            final int quarterSleepS = (sleepS - halfSleepS) / 2;

            int curUtcTS = startSeconds;
            final SlotSleepDetail baseSlot = new SlotSleepDetail();
            baseSlot.setTimestamp(curUtcTS);
            baseSlot.setGeneratorId(genMobile.getId());
            baseSlot.setUniqueRecId( genMobile.nextRecordId() );
            baseSlot.setGmtOffsetSecs(gmtOffsetS);
            baseSlot.setLocation( location );
            baseSlot.setUserPriority( genMobile.getUserPriority() );
            baseSlot.setSleepType(SleepState.AWAKE);
            baseSlot.setRecordingId(sleepRec.getId());

            final SlotSleepDetail slotMode = new SlotSleepDetail(baseSlot);
            // Each slot is copied from the one before it, so the timestamps accumulate along the
            // chain.
            slotMode.setTimestamp( slotMode.getTimestamp() + 300 ); //5 minutes
            slotMode.setUniqueRecId( genMobile.nextRecordId() );
            slotMode.setSleepType( SleepState.LIGHT );

            final SlotSleepDetail slotDeep = new SlotSleepDetail(slotMode);
            slotDeep.setTimestamp( slotDeep.getTimestamp() + quarterSleepS );
            slotDeep.setUniqueRecId( genMobile.nextRecordId() );
            slotDeep.setSleepType( SleepState.DEEP );

            final SlotSleepDetail slotLightAfterDeep = new SlotSleepDetail(slotDeep);
            slotLightAfterDeep.setTimestamp( slotLightAfterDeep.getTimestamp() + halfSleepS );
            slotLightAfterDeep.setUniqueRecId( genMobile.nextRecordId() );
            slotLightAfterDeep.setSleepType( SleepState.LIGHT );

            final SlotSleepDetail slotAwake = new SlotSleepDetail(slotLightAfterDeep);
            // The remainder absorbs odd seconds, so the final awake slot always lands at end-300,
            // since 300+quarter+half+(sleepS-half-quarter) = span-300. For a 2100 s span, sleepS
            // is 1500, half is 750 and quarter is 375, so deep starts at +675, which is not on a
            // 5-minute boundary.
            slotAwake.setTimestamp( slotAwake.getTimestamp() + (sleepS - halfSleepS - quarterSleepS) );
            slotAwake.setUniqueRecId( genMobile.nextRecordId() );
            slotAwake.setSleepType( SleepState.AWAKE );

            SlotDao slotDao = session.getSessionDao();
            // Short-circuiting stops at the first failed save, and the remaining slots are not
            // attempted.
            if(	 slotDao.saveSlot(baseSlot) <= 0L ||
                    slotDao.saveSlot(slotMode) <= 0L ||
                    slotDao.saveSlot(slotDeep) <= 0L ||
                    slotDao.saveSlot(slotLightAfterDeep) <= 0L ||
                    slotDao.saveSlot(slotAwake) <= 0L )
                throw new CodedException( ErrorCode.DB_ERROR );

            // store the sleep recording
            if ( !sleepRec.isValid() )
                throw new CodedException( ErrorCode.DB_ERROR );

            // The recording row is saved only after its five slots have been stored.
            if ( session.getRecordingDao().saveRecording( sleepRec ) <= 0L )
                throw new CodedException( ErrorCode.DB_ERROR );

            if ( session.getGeneratorRepository().save(genMobile) <= 0 )
                throw new CodedException( ErrorCode.DB_ERROR );

            session.setTransactionSuccessful();
            session.endTransaction();

            final TimeSpan timeSpan = new TimeSpan(startSeconds, endSeconds);
            // Sleep resets the secondary index, and does so after the commit, unlike the stopwatch
            // path.
            RecordIndex.SECONDARY.reset(session, timeSpan);

            if ( TimeUtil.isAfterLocalDayStart(endSeconds) ) {
                TimelineManager.notifyTotalsChanged();
            }

            return sleepRec;
        }
        catch ( CodedException ce ) {
            // The transaction ends without being marked successful, and the same exception is
            // rethrown so the caller sees its original error code.
            session.endTransaction();
            throw ce;
        }
    }

    /**
     * Reports whether the generator already has timed slots within the given times. A null cursor
     * becomes DB_ERROR rather than false, so a failed query cannot pass as "no overlap".
     */
    private boolean hasRecordsInRange(final Generator generator, final int startTime, final int endTime) throws CodedException {
        final ArrayList<SlotType> types = new ArrayList<SlotType>(1);
        types.add(SlotType.TIMED_TYPE);

        final SlotCursor cursor = session.getSessionDao().queryRangeByGenerator(types, startTime, endTime, false, true, generator.getId());
        if(cursor == null) {
            throw new CodedException(ErrorCode.DB_ERROR);
        }

        return cursor.getCount() > 0;
    }

    /**
     * Fills steps, distance, kcals and active time on a detail for a given step count in one slot,
     * using the detail's own duration, which must be nonzero.
     */
    private void applyRate(int rate, ActivityEngine engine, ActivityDetail detail)
    {
        // steps per minute from the steps in one slot
        int stepsPerMinute = rate * 60 / detail.getDurationS();
        // milliseconds per step: slow rates use a fixed 670 ms,
        // fast rates are capped at 200 steps per minute
        int pace;
        // For example, 6 steps per minute gives a pace of 670 ms, 120 gives 500 ms, and anything
        // above 200 gives 300 ms.
        if (stepsPerMinute < 90)
            pace = 670;
        else {
            pace = 60000 / Math.min(stepsPerMinute, 200);
        }
        // The engine's value at this pace is scaled by the step count, then has 50 added and is
        // divided by 100.
        double distance = (engine.energyAt(pace) * rate + 50.0) / 100.0;
        // active time in seconds, at most the slot duration
        int activeTime = (Math.min(pace * rate, detail.getDurationS() * 1000) + 500) / 1000;

        double energy = engine.energyForPace(distance, activeTime) / 1000.0;

        detail.setDistanceM(distance);
        detail.setSteps(rate);
        detail.setKcals(energy);
        detail.setActiveTime(activeTime);
    }



}
