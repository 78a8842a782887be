/*
 * Adds sleep-specific views to a recording whose Recording object is a SleepRecording. Alarm fire
 * times are read once from marker events in the recording's range and cached; sleepSlotSummary
 * then feeds the record's samples, the range and those alarm times to SlotConverter to build
 * one-minute slots plus per-state counts, caching the result in summaryCache.
 */
package galmerio;

import com.telnonex.activeband.ABDefs.ABSleepMeasurementSite;
import com.telnonex.activeband.ABSleepRecording;
import com.telnonex.activeband.ABSleepSlot;
import com.telnonex.activeband.ABSleepSlotSummary;
import com.telnonex.bandito.ActiveBandDatabaseImpl;
import com.telnonex.bandito.SlotConverter;

import java.util.ArrayList;

public class SleepRecordingAdapter extends RecordingAdapter implements ABSleepRecording {

    private final SleepRecording sleepRecord;
    private final boolean isNap;
    private int[] cachedAlarmFires;

    public SleepRecordingAdapter(Recording r, ActiveBandDatabaseImpl conn) {
        super(r, conn);
        SleepDatabase ac = conn.getDatabase();
        // Throws ClassCastException unless r is a SleepRecording; RecordingAdapter.create only
        // sends SLEEP and NAP recordings here.
        sleepRecord = (SleepRecording) r;
        isNap = r.getType() == RecordingMode.NAP;
    }

     public boolean isFullpowerNap() {
         return isNap;
     }

     public int[] smartAlarmFireDateArrayGMT() {
         // An empty result is cached too, so the marker query runs once per adapter.
         if (cachedAlarmFires == null) {
             SleepDatabase ac = connection.getDatabase();
             ArrayList<EventType> eventTypes = new ArrayList<>(2);
             eventTypes.add(EventType.SMART_ALARM_TRIGGER);
             eventTypes.add(EventType.NAP_ALARM_TRIGGER);
             // Both smart alarm and nap alarm triggers count, limited to this band's generator id
             // and the recording's start and end.
             long[] fireTimes = ac.getSessionDao().queryMarkerTimestamps(startDateGMT(), endDateGMT(),
                     eventTypes, internalId());
             cachedAlarmFires = new int[fireTimes.length];
             for (int i = 0; i < fireTimes.length; ++i) {
                 cachedAlarmFires[i] = (int) fireTimes[i];
             }
         }
         return cachedAlarmFires;
    }

    public ABSleepMeasurementSite measurementSite() {
        return ABSleepMeasurementSite.fromValue(sleepRecord.getMeasurementSite().getCode());
    }

    public ABSleepSlotSummary sleepSlotSummaryUsingSecondsPerSlot(int secondsPerSlot) {
        // Argument ignored, slots are always one minute long.
        return sleepSlotSummary();
    }

    /**
     * Builds the one-minute sleep slots of this recording together with
     * their summary. The result is cached.
     *
     * @see SleepSlotSummaryImpl
     * @see SlotConverter
     * @return A SleepSlotSummary with the counts per sleep state and the
     * array of one-minute ABSleepSlots.
     */
    public ABSleepSlotSummary sleepSlotSummary() {
        // Rebuilt when nothing is cached or the cached summary uses a slot length other than 60
        // seconds. Clearing first means that with no database or no samples the method returns
        // null.
        if (summaryCache == null || summaryCache.secsPerArrayEntry() != 60) {
            summaryCache = null;
            SleepDatabase ac = connection.getDatabase();
            if (ac != null) {
                // Gather up results, propagate to a SlotSummary and array
                // of SleepSlot instances
                SlotCursor sc = sleepRecord.getSamples();
                if (sc != null) {
                    TimeSpan ts = new TimeSpan(startDateGMT(), endDateGMT());
                    ts.end += 1; // Let the span include the last second.
                    // Filled by getSleepSlots and handed in order to SleepSlotSummaryImpl.create.
                    int[] counts = new int[4];
                    ABSleepSlot[] slots = SlotConverter.getSleepSlots(
                            sc,
                            60,
                            ts,
                            smartAlarmFireDateArrayGMT(),
                            counts,
                            sleepRecord);
                    summaryCache = (SleepSlotSummaryImpl) SleepSlotSummaryImpl.create(60,
                            counts[0],
                            counts[1],
                            counts[2],
                            counts[3]);
                    ((SleepSlotSummaryImpl) summaryCache).setSleepSlots(slots);
                    // Closed only after the slots have been built from it.
                    sc.close();
                }
            }
        }
        return (ABSleepSlotSummary) summaryCache;
    }

    public SleepRecording getSleepRecord() {
        return sleepRecord;
    }
}
