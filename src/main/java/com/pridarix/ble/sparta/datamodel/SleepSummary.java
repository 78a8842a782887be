/*
 * Builds sleep sessions from a device's stored user events and activity rows. Sleep start events
 * (type 3) are paired with wake events (type 4). The activity rows between each pair are wrapped
 * as SleepTick and passed to ClassifierHandler.classifySleep with the band id. A session is kept
 * only when the classifier returns ticks that pass isGoodSleep. recoverSleep does the same for a
 * given window, taking its bounds from the first and last activity rows in it.
 */
package com.pridarix.ble.sparta.datamodel;

import com.pridarix.ble.common.PridarixDevice;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.ble.sparta.protocol.ClassifierHandler;
import com.pridarix.ble.sparta.protocol.ProcessedTick;
import com.pridarix.ble.sparta.protocol.SleepTick;
import com.pridarix.framework.utils.JBLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SleepSummary {
    private static final String TAG = SleepSummary.class.getSimpleName();
    /**
     * Shared by all calls and used only to format log lines; times are seconds, so they are
     * multiplied by 1000 first.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public long endDate;
    /**
     * The activity rows that were classified; smoothTicks holds the classifier's output for them.
     */
    public RawRecord[] records;
    public ProcessedTick[] smoothTicks;
    public long startDate;

    /**
     * The default window is the last 604800 seconds, that is seven days, up to now.
     */
    public static SleepSummary[] getSleepSummaries(String user_xid, int serialHash) {
        long now = System.currentTimeMillis() / 1000;
        return getSleepSummaries(user_xid, serialHash, now - 604800, now);
    }

    public static SleepSummary[] getSleepSummaries(String user_xid, int serialHash, long startDate, long endDate) {
        // The device supplies the band id for the classifier; a missing device or band type yields
        // an empty array, not null.
        PridarixDevice dt = SpartaManager.getInstance().getDevice(serialHash);
        if (dt == null || dt.getBandType() == null) {
            JBLog.error(TAG, "getSleepSummaries > No device with serial hash: " + serialHash);
            return new SleepSummary[0];
        }
        // Both lists are newest first. Each sleep (3) event is paired with the earliest wake (4)
        // event after it and not after the next newer sleep start.
        // Example: sleeps at 900 and 100 with one wake at 1000 give one pair (900, 1000).
        RawRecord[] sleepRecords = RawRecord.getUserEventRecords(user_xid, serialHash, startDate, endDate, false, 3);
        RawRecord[] wakeRecords = RawRecord.getUserEventRecords(user_xid, serialHash, startDate, endDate, false, 4);
        for (RawRecord record : sleepRecords) {
            JBLog.debug(TAG, "getSleepSummaries > Sleep start: " + sdf.format(Long.valueOf(record.startDate * 1000)));
        }
        for (RawRecord record : wakeRecords) {
            JBLog.debug(TAG, "getSleepSummaries > Sleep stop: " + sdf.format(Long.valueOf(record.startDate * 1000)));
        }
        List<SleepSummary> summaries = new ArrayList<>();
        // Summaries come out newest first, following the order of sleepRecords.
        for (int i = 0; i < sleepRecords.length; i++) {
            RawRecord sleepRecord = sleepRecords[i];
            RawRecord wakeRecord = null;
            for (RawRecord candidate : wakeRecords) {
                // sleepRecords[i - 1] is the next newer sleep start because the list is newest
                // first; for i 0 there is no upper bound.
                if (candidate.startDate > sleepRecord.startDate
                        && (i == 0 || candidate.startDate < sleepRecords[i - 1].startDate)
                        && (wakeRecord == null || candidate.startDate < wakeRecord.startDate)) {
                    wakeRecord = candidate;
                }
            }
            if (wakeRecord == null) {
                JBLog.debug(TAG, "getSleepSummaries > Skipping sleep creation, no end!");
                // A sleep start with no matching wake is skipped; older starts are still paired.
                continue;
            } else {
                // Only a wake after its sleep start is paired.
                if (wakeRecord.startDate > sleepRecord.startDate) {
                    JBLog.debug(TAG, "getSleepSummaries > Creating sleep " + sdf.format(Long.valueOf(sleepRecord.startDate * 1000)) + " to " + sdf.format(Long.valueOf(wakeRecord.endDate * 1000)));
                    // Activity rows whose startDate lies between the sleep start and the wake
                    // event's end, inclusive, oldest first.
                    RawRecord[] activityRecords = RawRecord.getActivityRecords(user_xid, serialHash, sleepRecord.startDate, wakeRecord.endDate);
                    SleepTick[] sleep = new SleepTick[activityRecords.length];
                    for (int j = 0; j < activityRecords.length; j++) {
                        sleep[j] = new SleepTick(activityRecords[j]);
                    }
                    // A null classifier result drops the session.
                    ProcessedTick[] smoothTicks = ClassifierHandler.classifySleep(sleep, sleepRecord.startDate, wakeRecord.endDate, dt.getBandType().getBandId());
                    if (smoothTicks != null && isGoodSleep(smoothTicks)) {
                        SleepSummary summary = new SleepSummary();
                        summary.smoothTicks = smoothTicks;
                        summary.records = activityRecords;
                        summary.startDate = sleepRecord.startDate;
                        summary.endDate = wakeRecord.endDate;
                        summaries.add(summary);
                    }
                }
            }
        }
        return summaries.toArray(new SleepSummary[summaries.size()]);
    }

    /**
     * Returns null when the device is unknown, when the window holds no activity rows, or when the
     * classifier result is null or fails isGoodSleep. The session bounds come from the rows, not
     * the arguments: from the start of the earliest row to the end of the latest, since
     * getActivityRecords sorts by startDate ascending.
     */
    public static SleepSummary recoverSleep(String user_xid, int serialHash, long startDate, long endDate) {
        PridarixDevice dt = SpartaManager.getInstance().getDevice(serialHash);
        SleepSummary summary = null;
        if (dt == null || dt.getBandType() == null) {
            JBLog.error(TAG, "recoverSleep > No device with serial hash: " + serialHash);
        } else {
            RawRecord[] activityRecords = RawRecord.getActivityRecords(user_xid, serialHash, startDate, endDate);
            if (activityRecords == null || activityRecords.length == 0) {
                JBLog.warn(TAG, "recoverSleep > No records");
            } else {
                RawRecord sleepRecord = activityRecords[0];
                RawRecord wakeRecord = activityRecords[activityRecords.length - 1];
                JBLog.debug(TAG, "recoverSleep > Creating sleep " + sdf.format(Long.valueOf(sleepRecord.startDate * 1000)) + " to " + sdf.format(Long.valueOf(wakeRecord.endDate * 1000)));
                SleepTick[] sleep = new SleepTick[activityRecords.length];
                for (int j = 0; j < activityRecords.length; j++) {
                    sleep[j] = new SleepTick(activityRecords[j]);
                }
                ProcessedTick[] smoothTicks = ClassifierHandler.classifySleep(sleep, sleepRecord.startDate, wakeRecord.endDate, dt.getBandType().getBandId());
                if (smoothTicks != null && isGoodSleep(smoothTicks)) {
                    summary = new SleepSummary();
                    summary.smoothTicks = smoothTicks;
                    summary.records = activityRecords;
                    summary.startDate = sleepRecord.startDate;
                    summary.endDate = wakeRecord.endDate;
                }
            }
        }
        return summary;
    }

    /**
     * Sums tick lengths per class, each doubled: code 1 into awake, 2 into light, 3 to 6 into
     * deep, and other codes are ignored. Returns true when light reaches 120 or light plus deep
     * reaches 80, and false otherwise. Example: one light tick of length 40 gives lightDur 80, so
     * the second test passes and the result is true.
     */
    private static boolean isGoodSleep(ProcessedTick[] smoothTicks) {
        int a;
        boolean goodsleep = false;
        int awakeDur = 0;
        int lightDur = 0;
        int deepDur = 0;
        for (int i = 0; i < smoothTicks.length; i++) {
            ProcessedTick t = smoothTicks[i];
            int duration = t.endTime - t.startTime;
            switch (t.sleepType) {
                case 1:
                    awakeDur += duration * 2;
                    break;
                case 2:
                    lightDur += duration * 2;
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    deepDur += duration * 2;
                    break;
            }
        }
        boolean nonTrivialLightPeriods = lightDur >= 120;
        boolean nonTrivialSleepPeriod = deepDur + lightDur >= 80;
        // Float division, so a zero sleep total yields NaN or infinity instead of throwing.
        if (((float) awakeDur) / ((float) (deepDur + lightDur)) <= 0.2f) {
            a = 1;
        } else {
            a = 0;
        }
        boolean fewAwakePeriods = a != 0;
        JBLog.debug(TAG, "hasEnoughLightSleeps = " + nonTrivialLightPeriods + " hasEnoughSleepEpochs = " + nonTrivialSleepPeriod + " hasEnoughRatioWakesToSleep = " + fewAwakePeriods);
        if (nonTrivialLightPeriods || nonTrivialSleepPeriod) {
            return true;
        }
        return goodsleep;
    }
}
