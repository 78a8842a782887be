/*
 * Turns tick records from a Sparta device into stored RawRecord rows: replayed records arrive in
 * batches, real-time records arrive one at a time, and the class also tracks how far a sync has
 * progressed. start() creates two Android HandlerThreads. Replay begin and end, batch responses
 * and new records run one after another on the replay thread, while epoch repairs and gap checks
 * run on the repair thread. pendingRepairCount is changed only under repairLock, so that
 * onReplayEnd and repairAll agree on when device.finishReplay() may run. start() must be called
 * first, or the posting methods log an error and do nothing.
 */
package com.pridarix.ble.sparta;

import android.os.Handler;
import android.os.HandlerThread;

import com.pridarix.ble.common.DeviceManager;
import com.pridarix.ble.common.PridarixDevice;
import com.pridarix.ble.sparta.datamodel.Epoch;
import com.pridarix.ble.sparta.datamodel.RawRecord;
import com.pridarix.ble.sparta.datamodel.SleepSummary;
import com.pridarix.ble.sparta.protocol.EpochDate;
import com.pridarix.ble.sparta.protocol.Settings;
import com.pridarix.ble.sparta.protocol.Tick;
import com.pridarix.ble.sparta.protocol.TickRecordGap;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Handles replayed and real-time tick records of a Sparta device.
 */

public class RecordHandler {

    public static final String TAG = RecordHandler.class.getSimpleName();

    public static final boolean DEBUG = false;

    public static final int DEFAULT_MAX_RETRIES = 10;

    private final long WEEK_SECONDS = 604800;

    /**
     * Start time, in epoch seconds, of the newest record seen. A value of 0 means it is not yet
     * known, and getLastRecordTime() then fills it from the database or from the 7-day floor.
     */
    private long lastRecordTime = 0;
    /**
     * Start time in seconds set by resetReplayCursor(). getReplayStartTime() uses it only when it
     * is later than seven days ago.
     */
    private long replayStartOverride = 0;
    /**
     * Replay start time from the last onReplayBegin(). onReplayEnd() asks for more records only
     * once at least 60 seconds have passed since this value.
     */
    private long lastReplayRequestTime = 0;

    /**
     * Real-time records count toward sync progress, and markMissedRecords() does anything, only
     * while this is false.
     */
    private boolean replayActive = true;
    /**
     * Together with processedRecordCount, this forms the ratio behind getReplayProgress().
     * onReplayBegin adds to it, and markMissedRecords replaces it with an estimate.
     */
    private int expectedRecordCount = 0;
    private int processedRecordCount = 0;
    /**
     * Records whose EpochDate was not verified and that still wait for RawRecord.repairRecords.
     * Each repair pass subtracts the number it fixed.
     */
    private int unverifiedRecordCount = 0;
    /**
     * Repair passes posted but not yet finished. While this is above zero, onReplayEnd defers
     * finishing by setting replayFinishPending, and the pass that brings it to zero finishes
     * instead.
     */
    private int pendingRepairCount = 0;
    private boolean replayFinishPending = false;

    private final Object repairLock = new Object();
    private int maxRetries = DEFAULT_MAX_RETRIES;

    private HandlerThread replayThread;
    private Handler replayHandler;

    private HandlerThread repairThread;
    private Handler repairHandler;

    private final SpartaDevice device;

    public RecordHandler(SpartaDevice device) {
        this.device = device;
    }

    /**
     * Calls stop() first, so a second start() replaces the running threads instead of adding more.
     * Each handler then runs its posted work on its own looper, in the order it was posted.
     */
    public synchronized void start() {
        stop();

        replayThread = new HandlerThread("record_handler");
        replayThread.start();
        replayHandler = new Handler(replayThread.getLooper());

        repairThread = new HandlerThread("record_repair");
        repairThread.start();
        repairHandler = new Handler(repairThread.getLooper());
    }

    /**
     * Looper.quit() drops messages still queued, so replay or repair work that has not run yet is
     * discarded. Nulling the handlers makes later posting methods log and return.
     */
    public synchronized void stop() {
        if (replayHandler != null) {
            replayHandler.getLooper().quit();
            replayHandler = null;
        }
        if (replayThread != null) {
            replayThread.quit();
            replayThread = null;
        }

        if (repairHandler != null) {
            repairHandler.getLooper().quit();
            repairHandler = null;
        }
        if (repairThread != null) {
            repairThread.quit();
            repairThread = null;
        }
    }

    /**
     * Clearing the cached time forces the next getLastRecordTime() to derive it again from the
     * database and the new override.
     */
    void resetReplayCursor(long startTimestamp) {
        this.replayStartOverride = startTimestamp;
        this.lastRecordTime = 0;
    }

    /**
     * Returns the later of seven days ago and replayStartOverride, in seconds. For example, with
     * an override of 0 the 7-day floor is returned.
     */
    long getReplayStartTime() {
        // Replay as far back as 7 days
        long startTime = TimeUtils.daysAgoInSeconds(7);
        if (replayStartOverride > startTime) {
            startTime = replayStartOverride;
        }
        return startTime;
    }

    /**
     * Returns the end date of the latest replay RawRecord stored for the current user and this
     * device's product, or 0 when there is none.
     */
    long getLastRecordTimeFromDb() {
        // Get last Raw record in DB to determine last timestamp
        RawRecord cachedRecord = RawRecord.getLastReplayRecord(SpartaManager.getInstance().getUserXid(),
                device.getProductId());
        long lastRecordTime = 0;
        if (cachedRecord != null) {
            JBLog.debug(TAG, "getLastRecordTimeFromDb > Last RawRecord end time =" + cachedRecord.endDate);
            lastRecordTime = cachedRecord.endDate;
        } else {
            JBLog.info(TAG, "getLastRecordTimeFromDb > RawRecord not found");
        }
        return lastRecordTime;
    }

    /**
     * Returns the cached time when it is positive. Otherwise it takes the stored end date, raises
     * it to getReplayStartTime() when it is older than seven days, and caches the result in the
     * field. A stored value of 0, or one from ten days ago, becomes the 7-day floor, or the
     * override if that is later. The Calendar is used only to format the value for logging.
     */
    long getLastRecordTime() {
        JBLog.debug(TAG, "getLastRecordTime >");
        Calendar cal = new GregorianCalendar();
        if (lastRecordTime > 0) {
            // Use cached value
            cal.setTimeInMillis(lastRecordTime * 1000);
            JBLog.debug(TAG, "getLastRecordTime > " + cal.getTime());
        } else {
            // Use default earliest record
            long minRecordTime = TimeUtils.daysAgoInSeconds(7);

            // Check for record in DB
            lastRecordTime = getLastRecordTimeFromDb();

            // Ensure last record isn't too far back in time
            if (lastRecordTime < minRecordTime) {
                lastRecordTime = getReplayStartTime();
            }

            // Fallback
            if (lastRecordTime == 0) {
                lastRecordTime = minRecordTime;
            }

            // Update timestamp calendar
            if (lastRecordTime > 0) {
                cal.setTimeInMillis(lastRecordTime * 1000);
                JBLog.debug(TAG, "getLastRecordTime > " + lastRecordTime + " seconds");
                JBLog.debug(TAG, "getLastRecordTime > " + cal.getTime());
            }
        }

        return lastRecordTime;
    }

    /**
     * replayFinishPending is cleared at once on the calling thread. The counters are reset on the
     * replay thread just before device.requestReplay(), so they are zeroed before any response
     * work queued after them.
     */
    synchronized void startReplay() {
        if (replayHandler == null) {
            JBLog.error(TAG, "startReplay > handler is null");
            return;
        }

        replayFinishPending = false;
        replayHandler.post(new Runnable() {
            @Override
            public void run() {
                replayActive = true;
                expectedRecordCount = 0;
                processedRecordCount = 0;
                unverifiedRecordCount = 0;
                device.requestReplay();
            }
        });
    }

    /**
     * Adds recordCount instead of assigning it. When onReplayEnd asks for more records, the next
     * begin raises the total that progress is measured against.
     */
    synchronized void onReplayBegin(int recordCount, long replayStartTime) {
        if (replayHandler == null) {
            JBLog.error(TAG, "onReplayBegin > handler is null");
            return;
        }

        replayHandler.post(new Runnable() {
            @Override
            public void run() {
                lastReplayRequestTime = replayStartTime;
                expectedRecordCount += recordCount;
            }
        });
    }

    /**
     * Leaves replay mode without calling finishReplay(). unverifiedRecordCount and any pending
     * repair passes are left unchanged.
     */
    synchronized void stopReplay() {
        if (replayHandler == null) {
            JBLog.error(TAG, "stopReplay > handler is null");
            return;
        }

        replayHandler.post(new Runnable() {
            @Override
            public void run() {
                replayFinishPending = false;
                replayActive = false;
                expectedRecordCount = 0;
                processedRecordCount = 0;
            }
        });
    }

    synchronized void onReplayEnd() {
        if (replayHandler == null) {
            JBLog.error(TAG, "onReplayEnd > handler is null");
            return;
        }

        replayHandler.post(new Runnable() {
            @Override
            public void run() {
                // If there's was an extended wait between lastRecord and
                // endReplayTime, request more records
                long endReplayTime = System.currentTimeMillis() / 1000;
                // Worked example: the last record is 300 s old and the request was sent 120 s ago.
                // Since 300 > 90 and 120 >= 60, another replay is requested instead of finishing.
                // getLastRecordTime() may also fill the cached time here.
                long lastRequestDiff = (endReplayTime - getLastRecordTime());
                long replayRequestDiff = (endReplayTime - lastReplayRequestTime);

                JBLog.debug(TAG, "onReplayEnd > timeNow - lastRecordEndTime =" + lastRequestDiff);
                JBLog.debug(TAG, "onReplayEnd > timeNow - lastReplayRequestTime =" + replayRequestDiff);

                // Also ensure at least one minute has passed since requesting all
                // records
                if (lastRequestDiff > 90 && replayRequestDiff >= 60) {
                    JBLog.debug(TAG, "onReplayEnd > Missing records ...");
                    device.requestReplay();
                } else {
                    // pendingRepairCount is checked, and replayFinishPending is set, under the
                    // same lock that repairAll uses for its decrement. A finish deferred here is
                    // therefore picked up by the repair pass that brings the count to zero.
                    synchronized (repairLock) {
                        // Don't finish the replay until repairs are complete
                        if (pendingRepairCount > 0) {
                            JBLog.debug(TAG, "onReplayEnd > Still repairing ...");
                            replayFinishPending = true;
                        } else {
                            JBLog.debug(TAG, "onReplayEnd > Done!");
                            device.finishReplay();
                            replayFinishPending = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * On the replay thread, drains the records and builds a RawRecord for each one, passing true
     * as the last argument where onNewRecord passes false. It stores the whole batch in one bulk
     * insert, then posts one repair pass.
     */
    synchronized void onReplayResponse(final Tick.ReplayResponse response) {
        if (replayHandler == null) {
            JBLog.error(TAG, "onReplayResponse > handler is null");
            return;
        }

        replayHandler.post(new Runnable() {

            @Override
            public void run() {
                final Tick.TickRecord[] records = response.drainRecords();
                // An empty batch returns before repairAll(), so it adds no pending repair pass.
                if (records == null || records.length == 0) {
                    return;
                }

                JBLog.debug(TAG, "Processing " + records.length + " records ...");

                boolean runCommand = false;

                // Process records
                List<RawRecord> rawRecords = new ArrayList<RawRecord>();
                int activityCount = 0;
                int gsrCount = 0;
                int eventCount = 0;
                EpochDate epochDate;
                for (Tick.TickRecord tickRecord : records) {
                    // Counted before the validity check, so null or zero-payload records still
                    // advance progress even though they are not stored.
                    processedRecordCount++;

                    // Check for null
                    if (tickRecord == null || tickRecord.payload == 0) {
                        JBLog.error(TAG, "onReplayResponse > Invalid TickRecord: "
                                + (tickRecord == null ? "null" : "0"));
                        continue;
                    }

                    // Get epoch for record
                    Epoch epoch = device.getEpoch(tickRecord.field1);
                    // A missing epoch still produces an EpochDate and a stored record. It only
                    // marks that epochs should be requested once the batch is done.
                    if (epoch == null) {
                        runCommand = true;
                    }

                    epochDate = new EpochDate(epoch, tickRecord);
                    RawRecord rawRecord = new RawRecord(tickRecord, epochDate,
                            device.getProductId(), true);
                    rawRecords.add(rawRecord);

                    // Count unverified records, check verified ones for gaps
                    if (!epochDate.verified) {
                        // Unverified records skip the gap check and are left for repairAll().
                        // Verified ones post a gap check to the repair thread.
                        synchronized (repairLock) {
                            unverifiedRecordCount++;
                        }
                    } else {
                        // Check for record gaps by comparing previous
                        // record's timestamp
                        processGap(epochDate);
                    }

                    // Process event
                    switch (tickRecord.getType()) {
                        // Type 0 is counted as activity, 1 as a user event and 2 as GSR. These
                        // counts are used only in the log line below.
                        case 0:
                            activityCount++;
                            break;
                        case 1:
                            eventCount++;
                            break;
                        case 2:
                            gsrCount++;
                            break;
                        default:
                            break;
                    }

                    // Update last record time
                    if (lastRecordTime < epochDate.startTime) {
                        // Keeps the largest start time seen, so records that arrive out of order
                        // never move lastRecordTime backward.
                        lastRecordTime = epochDate.startTime;
                    }
                }

                JBLog.debug(TAG, records.length + " records processed > "
                        + activityCount + " Activity, " + gsrCount + " GSR, "
                        + eventCount + " User Event, " + unverifiedRecordCount
                        + " unverified");

                // Dump raw records
                boolean success = RawRecord.insertBulk(rawRecords.toArray(
                        new RawRecord[rawRecords.size()]));
                // A failed insert is only logged. The batch is not retried, and
                // processedRecordCount keeps its increments.
                if (success) {
                    JBLog.debug(TAG, rawRecords.size() + " records inserted!");
                }
                else {
                    JBLog.warn(TAG, "Failed to insert " + rawRecords.size() + " records.");
                }

                // Epochs are requested at most once per batch, and not while a mandatory firmware
                // update is pending.
                if (runCommand
                        && device.newFirmwareStatus != SpartaDevice.NewFirmwareStatus.MANDATORY) {
                    device.requestEpochs();
                }

                // Repair unverified records
                repairAll();
            }

        });
    }

    /**
     * The pending count is raised before the task is posted. Because onReplayResponse calls this
     * on the replay thread, an onReplayEnd queued after that response already sees the repair as
     * outstanding.
     */
    synchronized void repairAll() {
        if (repairHandler == null) {
            JBLog.error(TAG, "repairAll > repaidHandler is null");
            return;
        }

        // Increment pending count
        synchronized (repairLock) {
            pendingRepairCount++;
        }

        // Run command to fix faulty epochDate
        repairHandler.post(new Runnable() {
            @Override
            public void run() {
                // Attempt to repair state and count resulting repaired records
                if (unverifiedRecordCount > 0) {
                    // repairRecords returns the number of records it fixed. It is not called at
                    // all when no record is unverified.
                    int repaired = RawRecord.repairRecords(device);
                    synchronized (repairLock) {
                        unverifiedRecordCount -= repaired;
                    }
                }

                synchronized (repairLock) {
                    // Decrement pending count
                    pendingRepairCount--;

                    // Finish replay after repairs are done
                    if (pendingRepairCount == 0 && replayFinishPending) {
                        // replayFinishPending becomes true only in onReplayEnd. This branch
                        // therefore finishes a replay whose end arrived while repairs were still
                        // outstanding.
                        JBLog.debug(TAG, "repairAll > Finishing replay ...");
                        device.finishReplay();
                    }
                }
            }
        });
    }

    /**
     * Only verified dates are posted. The check runs on the repair thread, after any repair pass
     * queued before it and off the replay thread.
     */
    private synchronized void processGap(final EpochDate epochDate) {
        if (epochDate == null || !epochDate.verified) {
            JBLog.info(TAG, "processGap > EpochDate is invalid");
            return;
        }

        // Handle gaps on its own thread
        if (repairHandler == null) {
            JBLog.error(TAG, "processGap > repairHandler is null");
            return;
        }

        repairHandler.post(new Runnable() {
            @Override
            public void run() {
                // Use helper method to check for recent gaps
                TickRecordGap.checkForGap(device, epochDate);
            }
        });
    }

    /**
     * The parameter is in milliseconds and shadows the field. The result is one more than the
     * number of whole 15-minute periods. Example: 40 minutes since the last record gives
     * 40 / 15 + 1 = 3 expected records.
     */
    void markMissedRecords(long lastRecordTime) {
        // Only if replay is not active
        if (replayActive) {
            // During a replay, onReplayBegin supplies the expected count instead of this estimate.
            return;
        }

        // Calculate time since lastRecordTime
        long now = System.currentTimeMillis();
        long timeSinceLast = now - lastRecordTime;
        long minutes = timeSinceLast / 60000L;
        JBLog.debug(TAG, "Delta Missed records > " + minutes);

        // Calculate missed records
        expectedRecordCount = (int) (minutes / 15L) + 1;
        // Resets the processed count, so progress from onNewRecord starts again against the new
        // estimate.
        processedRecordCount = 0;
        JBLog.debug(TAG, "Missed records (1) > " + expectedRecordCount);
    }

    /**
     * Saves a real-time record and notifies listeners of user events
     * @param record the record from a real-time log entry
     */
    synchronized void onNewRecord(final Tick.TickRecord record) {
        // Check for null
        if (record == null || record.payload == 0) {
            JBLog.error(TAG, "onNewRecord > Invalid TickRecord: "
                    + (record == null ? "null" : "0"));
            return;
        }

        if (replayHandler == null) {
            JBLog.error(TAG, "onNewRecord > handler is null");
            return;
        }

        replayHandler.post(new Runnable() {
            @Override
            public void run() {
                // Get epoch for record
                Epoch epoch = device.getEpoch(record.field1);
                // Unlike a replay batch, every real-time record whose epoch is missing sends its
                // own epoch request.
                if (epoch == null && device.newFirmwareStatus != SpartaDevice.NewFirmwareStatus.MANDATORY) {
                    device.requestEpochs();
                }

                // processGap ignores unverified dates by itself. Such real-time records are saved
                // without adding to unverifiedRecordCount, so repairAll does not count them.
                EpochDate epochDate = new EpochDate(epoch, record);

                // Check for record gaps by comparing previous
                // record's timestamp
                processGap(epochDate);

                // Update DB model
                RawRecord rawRecord = new RawRecord(record, epochDate,
                        device.getProductId(), false);
                // Saved one at a time with the flag false, unlike the bulk insert used for
                // replayed records.
                rawRecord.save();

                JBLog.debug(TAG, "onNewRecord > " + rawRecord.dataType);

                // Update progress
                if (!replayActive) {
                    // Outside a replay, each real-time record advances progress against the
                    // estimate from markMissedRecords(). It also pushes the 5-second timeout back,
                    // so syncTimeoutTask runs only after 5 s with no new record.
                    processedRecordCount++;
                    JBLog.debug(TAG, "Adding new tick record progress: " + getReplayProgress());

                    // Update progress
                    SpartaManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.SYNC_PROGRESS, device);

                    // Update timeout
                    SpartaManager.getInstance().removeCallbacks(syncTimeoutTask);
                    SpartaManager.getInstance().postDelayed(syncTimeoutTask, 5000);
                }

                // Get the user event and notify listeners of state changes
                onUserEvent(rawRecord);
            }
        });
    }

    /**
     * Looks up the sleep summary through SleepSummary.recoverSleep for the device's user and
     * product. Returns null when the start is 0 or the end is not after the start.
     */
    public static SleepSummary recoverSleep(PridarixDevice pridarixDevice,
            long recoveryTimeStart, long recoveryTimeEnd, boolean markForS3Update) {

        SleepSummary sleepSummary = null;

        JBLog.debug(TAG, "SLP in recoverSleep");
        if ((recoveryTimeStart != 0)
                && (recoveryTimeEnd > recoveryTimeStart)) {
            JBLog.debug(TAG, "SLP in recoverSleep: before calling processSleepTicks");

            sleepSummary = SleepSummary.recoverSleep(pridarixDevice.getUserXid(),
                    pridarixDevice.getProductId(), recoveryTimeStart, recoveryTimeEnd);
        } else {
            JBLog.debug(TAG, "SLP in recoverSleep returning null");
            sleepSummary = null;
        }
        return sleepSummary;
    }

    /**
     * A percentage capped at 100, and 0 when nothing is expected. For example, 5 of 20 gives 25,
     * and 30 of 20 gives 100.
     */
    float getReplayProgress() {
        return expectedRecordCount == 0 ? 0
                : Math.min(100f, (100f * processedRecordCount / expectedRecordCount));
    }

    /**
     * Only records that yield a user event reach the switch. Event types 1 to 4 change the
     * device's recording mode and broadcast a device event; 0, 5 and 6 are only logged.
     */
    private void onUserEvent(RawRecord rawRecord) {
        // Log user event
        Tick.UserEvent event = rawRecord.getUserEvent();
        if (event != null) {
            JBLog.debug(TAG, "onUserEvent > " + event.getClass().getSimpleName());

            switch (rawRecord.eventType) {
                case 0:
                    JBLog.debug(TAG, "UserEvent > Timestamp");
                    break;
                case 1:
                    onActivityStart(rawRecord);
                    break;
                case 2:
                    onActivityStop(rawRecord);
                    break;
                case 3:
                    onSleepStart(rawRecord);
                    break;
                case 4:
                    onSleepStop(rawRecord);
                    break;
                case 5:
                    JBLog.debug(TAG, "UserEvent > IdleAlert");
                    break;
                case 6:
                    JBLog.debug(TAG, "UserEvent > SmartAlarm");
                    break;
                default:
                    break;
            }
        }
    }

    private void onSleepStart(RawRecord rawRecord) {
        JBLog.debug(TAG, "onSleepStart >");
        JBLog.debug(TAG, "UserEvent BAND_EVENT_START_SLEEP record.startDate = %d",
                rawRecord.startDate);
        // The recording mode is set from the record's start date before the event is broadcast.
        device.setRecordingMode(Settings.RecordingMode.SLEEP, rawRecord.startDate);
        SpartaManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.BAND_EVENT_START_SLEEP, device);
    }

    private void onSleepStop(RawRecord rawRecord) {
        JBLog.debug(TAG, "onSleepStop >");
        JBLog.debug(TAG, "UserEvent BAND_EVENT_STOP_SLEEP record.startDate = %d", rawRecord.startDate);
        // Sets NONE whatever the current mode is. onActivityStop does the same.
        device.setRecordingMode(Settings.RecordingMode.NONE, rawRecord.startDate);
        SpartaManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.BAND_EVENT_STOP_SLEEP, device);
    }

    private void onActivityStart(RawRecord rawRecord) {
        JBLog.debug(TAG, "onActivityStart >");
        JBLog.debug(TAG, "UserEvent BAND_EVENT_START_ACTIVITY record.startDate = %d endDate = %d",
                rawRecord.startDate, rawRecord.endDate);
        // WORKOUT mode is set from the record's start date before the event is broadcast.
        device.setRecordingMode(Settings.RecordingMode.WORKOUT, rawRecord.startDate);
        SpartaManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.BAND_EVENT_START_ACTIVITY, device);
    }

    private void onActivityStop(RawRecord rawRecord) {
        JBLog.debug(TAG, "onActivityStop >");
        JBLog.debug(TAG, "UserEvent BAND_EVENT_STOP_ACTIVITY record.startDate = %d endDate = %d",
                rawRecord.startDate, rawRecord.endDate);
        device.setRecordingMode(Settings.RecordingMode.NONE, rawRecord.startDate);
        SpartaManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.BAND_EVENT_STOP_ACTIVITY, device);
    }

    /**
     * onNewRecord posts this through SpartaManager with a 5-second delay and removes it on each
     * new record. When it runs, it zeroes progress and reports SYNC_SUCCEEDED.
     */
    private Runnable syncTimeoutTask = new Runnable() {
        @Override
        public void run() {
            processedRecordCount = 0;
            expectedRecordCount = 0;

            SpartaManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.SYNC_SUCCEEDED, device);
        }
    };

}
