/*
 * Turns one sleep recording's slot samples into 300-second epochs, each with a stage, and then
 * refines them. analyze fetches slots from a window that starts on a boundary at least 12 hours
 * before the recording. While walking the slots it credits each gap to an epoch and to running
 * totals, and it picks each closed epoch's stage from its awake share and its light/deep balance.
 * It then runs smoothStages, applyTransitions, countTransitions and splitToMinutes in that order;
 * the last of these replaces the epochs with one-minute slices. StageResult carries the slices,
 * totals, transition counts and onset latency back.
 */
package galmerio;

import java.util.ArrayList;
import java.util.Collections;

public class SleepStageAnalyzer {

    /**
     * Returns null when fetchRecords gives no list. Otherwise each slot's time up to the next slot
     * is credited to the earlier slot's state (sleepType), both in its epoch and in the result
     * totals. A slot lying past the current epoch end first closes the epochs behind it. It is
     * then handled again inside its own epoch, because recordIndex advances only in the else
     * branch.
     */
    public static StageResult analyze(SleepDatabase database, SleepRecording recording) {

        StageResult result;
        long windowStart = findWindowStart(recording);

        // Number of epochs from windowStart to the recording end rounded up to a multiple of 300.
        // With windowStart on a 300 boundary, an end 30010 s after it rounds to 30300 and gives
        // 101 epochs.
        int recordingSpanIndex = (int) (roundUpToEpoch(recording) - windowStart) / 300;

        ArrayList<SlotSleepDetail> records = fetchRecords(database, recording, windowStart);
        if (records != null && records.size() != 0) {
            // Element 0 is the awake slot that fetchRecords puts at windowStart, so epoch 0 always
            // begins awake.
            SlotSleepDetail sleepSlotDetail = records.get(0);
            long epochEnd = windowStart + 300;
            StageResult stageResult = new StageResult(recordingSpanIndex);
            stageResult.epochs[0] = new SleepSegment();
            stageResult.epochs[0].startTime = windowStart;
            // durationSecs carries the slot's GMT offset, not a length; every segment built below
            // does the same.
            stageResult.epochs[0].durationSecs = sleepSlotDetail.getGmtOffsetSecs();
            stageResult.epochs[0].lightSeconds = 0;
            stageResult.epochs[0].deepSeconds = 0;
            stageResult.epochs[0].awakeSeconds = 0;
            stageResult.epochs[0].stage = sleepSlotDetail.getSleepType();
            SleepState sleepType = stageResult.epochs[0].stage;
            // Index of the epoch that holds the recording start: a start 43350 s after windowStart
            // gives 144.
            int recStart = (int) (recording.getTimeStart() - windowStart) / 300;
            // savedEpochEnd holds the start of the current epoch. The shared tail at the loop
            // bottom restores it, so only the closing branch moves it forward.
            long savedEpochEnd = windowStart;
            long previousTime = windowStart;
            int recordIndex = 0;
            int epochIndex = 0;
            long sleepOnset = 0;
            // 1: before the recording start, 2: first slot inside it, 3: inside it, 4: past its end
            int phase = 1;
            while (true) {
                SlotSleepDetail slot = records.get(recordIndex);
                long timeStamp = slot.getTimestamp();
                long nextEpochEnd;
                if (timeStamp >= epochEnd) {
                    // close every epoch up to the one that holds this slot
                    while (true) {
                        addDuration(stageResult, epochIndex, sleepType, (int) (epochEnd - previousTime));
                        // In the recording-start epoch only the part since the recording start, or
                        // since the last slot before it, serves as the epoch length.
                        int epochLength = epochIndex == recStart ? (int) (epochEnd - Math.min(previousTime, recording.getTimeStart())) : 300;
                        // An epoch is AWAKE when its awake seconds exceed 25% of its length. With
                        // integer division, 76 of 300 gives 25, which is not above 25, while 78
                        // gives 26. Otherwise LIGHT wins a tie with DEEP.
                        if (stageResult.epochs[epochIndex].awakeSeconds * 100 / epochLength > 25) {
                            stageResult.epochs[epochIndex].stage = SleepState.AWAKE;
                        } else if (stageResult.epochs[epochIndex].lightSeconds >= stageResult.epochs[epochIndex].deepSeconds) {
                            stageResult.epochs[epochIndex].stage = SleepState.LIGHT;
                        } else {
                            stageResult.epochs[epochIndex].stage = SleepState.DEEP;
                        }
                        nextEpochEnd = 300 + epochEnd;
                        epochIndex++;
                        stageResult.epochs[epochIndex] = new SleepSegment();
                        stageResult.epochs[epochIndex].startTime = epochEnd;
                        stageResult.epochs[epochIndex].durationSecs = slot.getGmtOffsetSecs();
                        // Once the slot falls in the newly opened epoch, timeStamp is set to that
                        // epoch's start so the tail makes previousTime the boundary. The same slot
                        // is then processed on the next pass.
                        if (timeStamp < nextEpochEnd) {
                            timeStamp = epochEnd;
                            break;
                        }
                        // An epoch with no slot at all gets a full 300 seconds of the carried
                        // state on the next round before it is classified.
                        previousTime = epochEnd;
                        epochEnd = nextEpochEnd;
                    }
                } else {
                    long elapsed;
                    // First slot at or after the recording start. The totals are reset so they
                    // count only from the start, and the time from the start to this slot is
                    // credited to this slot's own state. findWakeTime then locates sleep onset.
                    // When the current epoch is not the recording-start epoch, the scan begins one
                    // slot earlier (not below 0), so it takes in the slot in force at the start,
                    // which findWakeTime moves to the start.
                    if (phase == 1 && timeStamp >= recording.getTimeStart()) {
                        elapsed = timeStamp - recording.getTimeStart();
                        stageResult.reset();
                        sleepOnset = findWakeTime(recording, records, epochIndex != recStart ? recordIndex > 0 ? recordIndex - 1 : 0 : recordIndex, stageResult);
                        sleepType = slot.getSleepType();
                        phase = 2;
                    } else if (phase == 2) {
                        phase = 3;
                        elapsed = 0L;
                    } else if (phase == 3 && timeStamp > recording.getTimeEnd()) {
                        phase = 4;
                        elapsed = 0L;
                    } else {
                        elapsed = 0L;
                    }
                    // Slots inside the recording but before sleep onset are rewritten as awake.
                    // This changes both the transition counted below and the state carried to the
                    // next slot; an onset of 0 marks nothing.
                    if ((phase == 2 || phase == 3) && timeStamp < sleepOnset) {
                        slot.setAwake();
                    }
                    // From phase 3 on, each slot adds the gap since the previous one. Before the
                    // recording start nothing is added here, so that time enters epochs only
                    // through the closing branch.
                    if (phase > 2) {
                        elapsed = (int) (timeStamp - previousTime);
                    }
                    addDuration(stageResult, epochIndex, sleepType, elapsed);
                    // Transitions are counted from the carried state to this slot's state: LIGHT
                    // then DEEP adds to lightToDeepCount, and DEEP then AWAKE adds to
                    // awakeTransitions.
                    switch (sleepType) {
                        case AWAKE:
                            if (slot.getSleepType() == SleepState.DEEP || slot.getSleepType() == SleepState.LIGHT) {
                                stageResult.wakeFromSleepCount++;
                            }
                            break;
                        case LIGHT:
                            if (slot.getSleepType() == SleepState.DEEP) {
                                stageResult.lightToDeepCount++;
                            } else if (slot.getSleepType() == SleepState.AWAKE) {
                                stageResult.awakeTransitions++;
                            }
                            break;
                        case DEEP:
                            if (slot.getSleepType() == SleepState.LIGHT) {
                                stageResult.deepToLightCount++;
                            } else if (slot.getSleepType() == SleepState.AWAKE) {
                                stageResult.awakeTransitions++;
                            }
                            break;
                        default:
                            break;
                    }
                    recordIndex++;
                    // After the last slot, its state covers the time up to the recording end and
                    // sets the current epoch's stage directly. Every remaining epoch below
                    // recordingSpanIndex is then filled with that state before the refinement
                    // passes run.
                    if (recordIndex >= records.size()) {
                        int timeEnd = (int) (recording.getTimeEnd() - timeStamp);
                        addDuration(stageResult, epochIndex, slot.getSleepType(), timeEnd);
                        stageResult.epochs[epochIndex].stage = slot.getSleepType();
                        int gmtOffsetSecs = slot.getGmtOffsetSecs();
                        SleepState lastType = slot.getSleepType();
                        while (true) {
                            epochIndex++;
                            if (epochIndex >= recordingSpanIndex) {
                                break;
                            }
                            stageResult.epochs[epochIndex] = new SleepSegment();
                            stageResult.epochs[epochIndex].startTime = epochEnd;
                            stageResult.epochs[epochIndex].durationSecs = gmtOffsetSecs;
                            stageResult.epochs[epochIndex].stage = lastType;
                            epochEnd = 300 + epochEnd;
                        }
                        stageResult.startTime = windowStart;
                        stageResult.endTime = epochEnd;
                        // Order matters here. Smoothing and the transition rules work on
                        // 300-second stages, countTransitions may rebuild the totals from those
                        // stages, and splitToMinutes comes last because it replaces the epochs
                        // with one-minute slices.
                        smoothStages(stageResult, recording, recStart);
                        applyTransitions(stageResult, recording, recStart);
                        countTransitions(stageResult, recording, recStart);
                        splitToMinutes(stageResult, recording, recStart);
                        result = stageResult;
                        break;
                    }
                    sleepType = slot.getSleepType();
                    // nextEpochEnd takes epochEnd and epochEnd takes savedEpochEnd only so that
                    // the shared tail below puts both back unchanged.
                    nextEpochEnd = epochEnd;
                    epochEnd = savedEpochEnd;
                }
                previousTime = timeStamp;
                savedEpochEnd = epochEnd;
                epochEnd = nextEpochEnd;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Adds the seconds both to the epoch's counter for that state and to the matching result
     * total; states other than LIGHT, AWAKE and DEEP are ignored.
     */
    private static void addDuration(StageResult stageResult, int index, SleepState sleepState, long seconds) {
        switch (sleepState) {
            case LIGHT:
                stageResult.epochs[index].lightSeconds += (int) seconds;
                stageResult.lightTime = ((int) seconds) + stageResult.lightTime;
                return;
            case AWAKE:
                stageResult.epochs[index].awakeSeconds += (int) seconds;
                stageResult.awakeTime = ((int) seconds) + stageResult.awakeTime;
                return;
            case DEEP:
                stageResult.epochs[index].deepSeconds += (int) seconds;
                stageResult.deepTime = ((int) seconds) + stageResult.deepTime;
                return;
            default:
                return;
        }
    }

    /**
     * Starts from the boundary aligned for the recording start and its offsetStart. It then steps
     * back one boundary at a time, realigning windowStart - 1, until the boundary lies at least
     * 43200 seconds before the start.
     */
    private static long findWindowStart(SleepRecording recording) {
        long windowStart = (long) TimeUtil.alignToDayWithOffset((int) recording.getTimeStart(), recording.getOffsetStart());
        while (recording.getTimeStart() - windowStart < 43200) {
            windowStart = (long) TimeUtil.alignToDayWithOffset((int) (windowStart - 1), recording.getOffsetStart());
        }
        return windowStart;
    }

    /**
     * Rounds the recording end up to a multiple of 300, counted on absolute seconds: 1000 becomes
     * 1200 and 1200 stays.
     */
    private static long roundUpToEpoch(SleepRecording recording) {
        long timeEnd = recording.getTimeEnd();
        long remainder = timeEnd % 300;
        return remainder != 0 ? (timeEnd - remainder) + 300 : timeEnd;
    }

    /**
     * Loads the recording generator's SLEEP slots from start to the recording end, then inserts an
     * awake slot stamped at start in front. This gives analyze a known state from the window
     * start. Returns null when the query gives no cursor.
     */
    private static ArrayList<SlotSleepDetail> fetchRecords(SleepDatabase database, SleepRecording recording, long start) {
        ArrayList types = new ArrayList(1);
        types.add(SlotType.SLEEP);
        SlotCursor query = database.getSessionDao().queryRangeByGenerator(types, start, recording.getTimeEnd(), false, true, recording.getGeneratorId());
        ArrayList<SlotSleepDetail> records = null;
        if (query != null) {
            SlotSleepDetail sleepSlotDetail = new SlotSleepDetail();
            sleepSlotDetail.setTimestamp(start);
            sleepSlotDetail.setAwake();
            records = query.getAllSleeps();
            records.add(0, sleepSlotDetail);
            query.close();
        }
        return records;
    }

    /**
     * Returns the sleep onset time and sets onsetLatency, or returns 0. Scanning from index, slots
     * before the recording start are moved to it. For naps, onset is the first non-awake slot. For
     * other recordings, a non-awake slot becomes a candidate, an awake slot within 900 seconds
     * drops it, and the first slot 900 or more seconds later confirms it: LIGHT at T+120, LIGHT at
     * T+600 and any slot at T+1020 give onset T+120 and latency 120. With a flag set and a
     * non-awake first slot, latency is 0.
     */
    private static long findWakeTime(SleepRecording recording, ArrayList<SlotSleepDetail> sleepSlots, int index, StageResult stageResult) {
        long result = 0;
        if (!recording.isAnyFlagSet() || sleepSlots.get(index).getSleepType() == SleepState.AWAKE) {
            long candidate = 0;
            do {
                SlotSleepDetail sleepSlotDetail = sleepSlots.get(index);
                if (sleepSlotDetail.getTimestamp() < recording.getTimeStart()) {
                    sleepSlotDetail.setTimestamp(recording.getTimeStart());
                }
                if (recording.getType() == RecordingMode.NAP) {
                    if (sleepSlotDetail.getSleepType() != SleepState.AWAKE) {
                        stageResult.onsetLatency = (int) (sleepSlotDetail.getTimestamp() - recording.getTimeStart());
                        return sleepSlotDetail.getTimestamp();
                    }
                } else if (candidate != 0) {
                    if (sleepSlotDetail.getTimestamp() - candidate >= 900) {
                        stageResult.onsetLatency = (int) (candidate - recording.getTimeStart());
                        return candidate;
                    } else if (sleepSlotDetail.getSleepType() == SleepState.AWAKE) {
                        candidate = 0;
                    }
                } else if (sleepSlotDetail.getSleepType() != SleepState.AWAKE) {
                    candidate = sleepSlotDetail.getTimestamp();
                }
                index++;
            } while (index < sleepSlots.size());
        } else {
            stageResult.onsetLatency = 0;
        }
        return result;
    }

    /**
     * Runs only for recordings of at least 2700 seconds with two or more epochs. Alarm triggers
     * map to epoch indices from epochs[0].startTime, so a trigger 1000 s later marks epoch 3.
     * Walking backwards over a non-alarm epoch (or any epoch of a nap), an AWAKE epoch after DEEP,
     * or a DEEP epoch after AWAKE, turns the earlier one LIGHT. A non-nap alarm epoch is rebuilt
     * from its seconds: DEEP if it has no light or awake seconds, else AWAKE if it has any awake
     * seconds, else LIGHT. A DEEP epoch before it becomes LIGHT.
     */
    private static void applyTransitions(StageResult stageResult, SleepRecording recording, int recStart) {
        if (recording.getDuration() >= 2700) {
            boolean isNap = recording.getType() == RecordingMode.NAP;
            int length = stageResult.epochs.length;
            if (length >= 2) {
                long[] alarmTriggers = recording.getAlarmTriggers();
                ArrayList alarmEpochs = new ArrayList();
                long firstStart = stageResult.epochs[0].startTime;
                for (int index = 0; index < alarmTriggers.length; index++) {
                    int epoch = (int) ((alarmTriggers[index] - firstStart) / 300);
                    if (!alarmEpochs.contains(epoch)) {
                        alarmEpochs.add(epoch);
                    }
                }
                Collections.sort(alarmEpochs);
                for (int current = length - 1; current > 0; current--) {
                    int previous = current - 1;
                    if (!alarmEpochs.contains(current) || isNap) {
                        if (stageResult.epochs[current].stage == SleepState.AWAKE && stageResult.epochs[previous].stage == SleepState.DEEP) {
                            stageResult.epochs[previous].stage = SleepState.LIGHT;
                        } else if (stageResult.epochs[current].stage == SleepState.DEEP && stageResult.epochs[previous].stage == SleepState.AWAKE) {
                            stageResult.epochs[previous].stage = SleepState.LIGHT;
                        }
                    } else if (stageResult.epochs[current].lightSeconds == 0 && stageResult.epochs[current].awakeSeconds == 0) {
                        stageResult.epochs[current].stage = SleepState.DEEP;
                    } else {
                        if (stageResult.epochs[current].awakeSeconds != 0) {
                            stageResult.epochs[current].stage = SleepState.AWAKE;
                        } else {
                            stageResult.epochs[current].stage = SleepState.LIGHT;
                        }
                        if (stageResult.epochs[previous].stage == SleepState.DEEP) {
                            stageResult.epochs[previous].stage = SleepState.LIGHT;
                        }
                    }
                }
                // With no flag set, the first epoch is forced AWAKE and a DEEP second epoch is
                // softened to LIGHT. For a recording that is not active, the last epoch is forced
                // AWAKE too.
                if (!recording.isAnyFlagSet()) {
                    if (!recording.isActive()) {
                        stageResult.epochs[length - 1].stage = SleepState.AWAKE;
                    }
                    stageResult.epochs[0].stage = SleepState.AWAKE;
                    if (stageResult.epochs[1].stage == SleepState.DEEP) {
                        stageResult.epochs[1].stage = SleepState.LIGHT;
                    }
                }
            }
        }
    }

    /**
     * Starting at recStart, a state machine finds a single DEEP epoch between LIGHT epochs and
     * turns it LIGHT: L D L becomes L L L, while L D D L and L D A stay. It needs at least three
     * epochs. AWAKE in state 2, and AWAKE or DEEP in state 3, restart the search.
     */
    private static void smoothStages(StageResult stageResult, SleepRecording recording, int recStart) {
        if (stageResult.epochs.length >= 3) {
            int state = 1;
            for (int index = recStart; index < stageResult.epochs.length; index++) {
                SleepState sleepState = stageResult.epochs[index].stage;
                switch (state) {
                    case 1:
                        if (sleepState == SleepState.LIGHT) {
                            state = 2;
                            break;
                        }
                        break;
                    case 2:
                        if (sleepState == SleepState.AWAKE) {
                            state = 1;
                            break;
                        } else if (sleepState == SleepState.DEEP) {
                            state = 3;
                            break;
                        }
                        break;
                    case 3:
                        if (sleepState != SleepState.AWAKE && sleepState != SleepState.DEEP) {
                            stageResult.epochs[index - 1].stage = SleepState.LIGHT;
                            state = 2;
                            break;
                        } else {
                            state = 1;
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs only when a flag is set or the recording was worn as a pajama or pillow clip. It
     * discards the slot-based totals and recounts from the epochs starting at index. Each step
     * credits 300 seconds to the stage carried from the previous step, and counts a transition to
     * the next epoch's stage by the same rules analyze uses for slots.
     */
    private static void countTransitions(StageResult stageResult, SleepRecording recording, int index) {
        if ((recording.isAnyFlagSet() || recording.getMeasurementSite() == WearPosition.PAJAMA_CLIP || recording.getMeasurementSite() == WearPosition.PILLOW_CLIP ? 1 : 0) != 0) {
            SleepState sleepState = stageResult.epochs[index].stage;
            // reset also clears the onset latency found by findWakeTime, so on this path the
            // latency stays 0 unless the scan below finds an onset.
            stageResult.reset();
            for (int current = index; current < stageResult.epochs.length; current++) {
                SleepState nextState = stageResult.epochs[current].stage;
                if (sleepState == SleepState.AWAKE) {
                    stageResult.awakeTime += 300;
                    if (nextState == SleepState.DEEP || nextState == SleepState.LIGHT) {
                        stageResult.wakeFromSleepCount++;
                    }
                } else if (sleepState == SleepState.LIGHT) {
                    stageResult.lightTime += 300;
                    if (nextState == SleepState.DEEP) {
                        stageResult.lightToDeepCount++;
                    } else if (nextState == SleepState.AWAKE) {
                        stageResult.awakeTransitions++;
                    }
                } else if (sleepState == SleepState.DEEP) {
                    stageResult.deepTime += 300;
                    if (nextState == SleepState.LIGHT) {
                        stageResult.deepToLightCount++;
                    } else if (nextState == SleepState.AWAKE) {
                        stageResult.awakeTransitions++;
                    }
                }
                sleepState = nextState;
            }
            // Applies findWakeTime's non-nap onset rule to epoch starts. For example, AWAKE at S
            // followed by non-awake epochs from S+300 gives a latency of S+300 minus the recording
            // start once the epoch at S+1200 is reached.
            if (SleepState.AWAKE == stageResult.epochs[index].stage) {
                long sleepStart = 0;
                do {
                    SleepSegment sleepSegment = stageResult.epochs[index];
                    if (sleepStart != 0) {
                        if (sleepSegment.startTime - sleepStart >= 900) {
                            stageResult.onsetLatency = (int) (sleepStart - recording.getTimeStart());
                            return;
                        } else if (sleepSegment.stage == SleepState.AWAKE) {
                            sleepStart = 0;
                        }
                    } else if (sleepSegment.stage != SleepState.AWAKE) {
                        sleepStart = sleepSegment.startTime;
                    }
                    index++;
                } while (index < stageResult.epochs.length);
            }
        }
    }

    /**
     * Replaces the epochs with one segment per minute, from the recording start floored to a
     * minute to the end rounded up. A start of 1830 and an end of 2590 give minutes 1800 to 2640,
     * 14 in all. Each segment takes its epoch's stage and offset and an equal share of its
     * seconds.
     */
    private static void splitToMinutes(StageResult stageResult, SleepRecording recording, int epochIndex) {
        if (stageResult != null && stageResult.epochs.length != 0) {
            long timeStart = recording.getTimeStart();
            long timeEnd = recording.getTimeEnd();
            long minuteStart = timeStart - (timeStart % 60);
            long endRemainder = timeEnd % 60;
            int totalSeconds = (int) ((endRemainder != 0 ? (timeEnd - endRemainder) + 60 : timeEnd) - minuteStart);
            int minuteCount = totalSeconds / 60;
            if (minuteCount >= 0) {
                SleepSegment[] sleepSegmentArr = new SleepSegment[minuteCount];
                int index = 0;
                // minutes left in the epoch that holds the recording start
                int firstEpochMinutes = (int) Math.min((300 - (minuteStart - (minuteStart - minuteStart % 300))) / 60, totalSeconds / 60);
                for (; index < firstEpochMinutes; index++) {
                    sleepSegmentArr[index] = new SleepSegment();
                    sleepSegmentArr[index].startTime = minuteStart;
                    sleepSegmentArr[index].durationSecs = stageResult.epochs[epochIndex].durationSecs;
                    // Each of these minutes gets the epoch's seconds divided by firstEpochMinutes,
                    // so 240 light seconds over 3 minutes gives 80.
                    sleepSegmentArr[index].lightSeconds = stageResult.epochs[epochIndex].lightSeconds / firstEpochMinutes;
                    sleepSegmentArr[index].deepSeconds = stageResult.epochs[epochIndex].deepSeconds / firstEpochMinutes;
                    sleepSegmentArr[index].awakeSeconds = stageResult.epochs[epochIndex].awakeSeconds / firstEpochMinutes;
                    sleepSegmentArr[index].stage = stageResult.epochs[epochIndex].stage;
                    minuteStart += 60;
                }
                if (firstEpochMinutes != 0) {
                    epochIndex++;
                }
                // Later epochs supply up to five minutes each, stamped from the epoch's own
                // startTime; the last gives fewer once the minutes run out. With 14 minutes and 5
                // from the first epoch, the next two give 5 and 4.
                while (index < minuteCount) {
                    int min = Math.min(minuteCount - index, 5);
                    long startTime = stageResult.epochs[epochIndex].startTime;
                    int lightSeconds = stageResult.epochs[epochIndex].lightSeconds / min;
                    int deepSeconds = stageResult.epochs[epochIndex].deepSeconds / min;
                    int awakeSeconds = stageResult.epochs[epochIndex].awakeSeconds / min;
                    int durationSecs = stageResult.epochs[epochIndex].durationSecs;
                    SleepState sleepState = stageResult.epochs[epochIndex].stage;
                    for (int minute = 0; minute < min; minute++) {
                        sleepSegmentArr[index] = new SleepSegment();
                        sleepSegmentArr[index].startTime = startTime;
                        sleepSegmentArr[index].durationSecs = durationSecs;
                        sleepSegmentArr[index].lightSeconds = lightSeconds;
                        sleepSegmentArr[index].deepSeconds = deepSeconds;
                        sleepSegmentArr[index].awakeSeconds = awakeSeconds;
                        sleepSegmentArr[index].stage = sleepState;
                        index++;
                        startTime += 60;
                    }
                    epochIndex++;
                }
                stageResult.epochs = sleepSegmentArr;
            }
        }
    }

    /**
     * Result of analyze. epochs holds 300-second segments until splitToMinutes swaps in one-minute
     * ones; the time totals are in seconds and the counts are stage transitions.
     */
    public static class StageResult {
        public SleepSegment[] epochs;
        public long startTime;
        public long endTime;
        /**
         * Seconds from the recording start to sleep onset; stays 0 when no onset is found.
         */
        public int onsetLatency;
        public int lightTime;
        public int deepTime;
        public int awakeTime;

        public int deepToLightCount;
        public int lightToDeepCount;
        public int awakeTransitions;
        public int wakeFromSleepCount;

        /**
         * All slots start null; analyze fills them in index order.
         */
        public StageResult(int count) {
            this.epochs = new SleepSegment[count];
        }

        public boolean hasEpochs() {
            return this.epochs.length != 0;
        }

        /**
         * Clears the totals, counts and onset latency but keeps epochs, startTime and endTime.
         * This lets analyze and countTransitions recount without losing the per-epoch data.
         */
        public void reset() {
            this.onsetLatency = 0;
            this.lightTime = 0;
            this.deepTime = 0;
            this.awakeTime = 0;
            this.deepToLightCount = 0;
            this.lightToDeepCount = 0;
            this.awakeTransitions = 0;
            this.wakeFromSleepCount = 0;
        }
    }
}
