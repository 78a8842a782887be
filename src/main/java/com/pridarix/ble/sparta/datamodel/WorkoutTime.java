/*
 * Builds workout periods from the last seven days of a device's user events, pairing workout start
 * events (type 1) with stop events (type 2).
 */
package com.pridarix.ble.sparta.datamodel;

import com.pridarix.framework.utils.JBLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class WorkoutTime {
    private static final String TAG = WorkoutTime.class.getSimpleName();
    public boolean complete;
    public long endDate;
    public boolean replay;
    public int serialHash;
    public long startDate;
    public String user_xid;

    /**
     * Both lists are newest first and are paired by index, not by time: the i-th start goes with
     * the i-th stop. The loop ends at the first start that has no stop at its index. A pair is
     * kept only when the stop starts after the start, and the period runs from the start's
     * startDate to the stop's endDate. Example: starts at 500 and 100 with one stop at 600 give
     * one period from 500 to 600, and the start at 100 is dropped.
     */
    public static WorkoutTime[] getWorkouTimes(String user_xid, int serialHash) {
        long now = System.currentTimeMillis() / 1000;
        // 604800 seconds is seven days back from now, and both queries use this same window.
        long startDate = now - 604800;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        RawRecord[] workoutStartRecords = RawRecord.getUserEventRecords(user_xid, serialHash, startDate, now, false, 1);
        RawRecord[] workoutStopRecords = RawRecord.getUserEventRecords(user_xid, serialHash, startDate, now, false, 2);
        for (RawRecord record : workoutStartRecords) {
            JBLog.debug(TAG, "getWorkouTimes > Activity start: " + sdf.format(Long.valueOf(record.startDate * 1000)));
        }
        for (RawRecord record : workoutStopRecords) {
            JBLog.debug(TAG, "getWorkouTimes > Activity stop: " + sdf.format(Long.valueOf(record.startDate * 1000)));
        }
        List<WorkoutTime> workouTimes = new ArrayList<>();
        for (int i = 0; i < workoutStartRecords.length; i++) {
            RawRecord workoutStartRecord = workoutStartRecords[i];
            if (workoutStopRecords.length <= i) {
                JBLog.debug(TAG, "Skipping workout creation, no end!");
                break;
            } else {
                RawRecord workoutStopRecord = workoutStopRecords[i];
                if (workoutStopRecord.startDate > workoutStartRecord.startDate) {
                    WorkoutTime workoutTime = new WorkoutTime();
                    workoutTime.startDate = workoutStartRecord.startDate;
                    workoutTime.endDate = workoutStopRecord.endDate;
                    workoutTime.serialHash = serialHash;
                    workoutTime.user_xid = user_xid;
                    workouTimes.add(workoutTime);
                }
            }
        }
        return workouTimes.toArray(new WorkoutTime[workouTimes.size()]);
    }
}
