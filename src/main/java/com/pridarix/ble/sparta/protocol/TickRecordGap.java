package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.DeviceManager;
import com.pridarix.ble.sparta.SpartaDevice;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.ble.sparta.datamodel.RawRecord;
import com.pridarix.framework.utils.JBLog;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps track of gaps in TickRecords for a device, puts them into a queue,
 * and broadcasts to DeviceManagers.
 */
public class TickRecordGap {

    /**
     * This is static and holds the time for lastRecordDevice only; it is reset when another
     * device is checked. 0 means no time is known yet.
     */
    private static long lastRecordTime = 0;

    private static SpartaDevice lastRecordDevice = null;

    /**
     * The queue is concurrent, so gaps may be enqueued and polled from different threads.
     */
    private static final ConcurrentLinkedQueue<RecordGap> gapQueue = new ConcurrentLinkedQueue<>();

    public static void enqueue(RecordGap recordGap) {
        gapQueue.add(recordGap);
    }

    public static RecordGap poll() {
        return gapQueue.poll();
    }

    public static RecordGap peek() {
        return gapQueue.peek();
    }

    public static void clearGaps() {
        gapQueue.clear();
    }

    /**
     * Compares the epoch with the last known record time to check for
     * gaps.
     *
     * @param device Device
     * @param epoch EpochDate from the epoch result
     */
    public static void checkForGap(SpartaDevice device, EpochDate epoch) {

        long lastRecord = 0;

        if (device != lastRecordDevice) {
            lastRecordTime = 0;
            lastRecordDevice = device;
        }

        // The database is read only on the first check. It takes the later of the last activity
        // record's start and the last GSR record's end.
        if (lastRecordTime == 0) {

            RawRecord lastActivityRecord = RawRecord.getLastActivityRecord(SpartaManager.getInstance().getUserXid(), device.getProductId());
            long activityEnd = lastActivityRecord != null ? lastActivityRecord.startDate : 0;
            RawRecord lastGsrRecord = RawRecord.getLastGsrRecord(SpartaManager.getInstance().getUserXid(), device.getProductId());
            long gsrEnd = lastGsrRecord != null ? lastGsrRecord.endDate : 0;
            lastRecord = (activityEnd < gsrEnd) ? gsrEnd : activityEnd;

        }

        if (lastRecordTime > 0) {
            lastRecord = lastRecordTime;
        }

        // check for a gap of at least 2 minutes
        if (lastRecord > 0 && epoch.startTime - lastRecord >= 120) {
            RecordGap newGap = new RecordGap(lastRecord, epoch.startTime);
            enqueue(newGap);
            JBLog.debug("TICKREC",  "Gaps in record found first record = %d, second record =%d", lastRecord, epoch.startTime);
            SpartaManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.SYNC_GAP_FOUND, device);
        }
        // This is updated on every call, so the next epoch is measured from this one whether or
        // not a gap was found.
        lastRecordTime = epoch.startTime;

    }

    public static class RecordGap {
        public long startTime;
        public long endTime;

        public RecordGap(long start, long end) {
            startTime = start;
            endTime = end;
        }
    }
}
