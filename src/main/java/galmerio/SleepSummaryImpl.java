/*
 * Adapts a stored SleepSummary to the band sleep summary interface. The constructor copies dates
 * and offsets and derives time in bed and efficiency, while the other totals are read live from
 * summaryData, which addSummaries changes in place. Both timeMode and recordingSummary depend on
 * whether a DayRecordingQuery was given. Without one, the mode is host local and recordings come
 * from the database for this summary's span. With one, both come from the query. addSummaries
 * divides its averaged fields once per call, so they hold a mean only directly after a single
 * call.
 */
package galmerio;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSleepRecordingSummary;
import com.telnonex.activeband.ABSleepSummary;
import com.telnonex.bandito.ActiveBandDatabaseImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Sleep summary that can absorb other summaries. Dates and totals come from SleepSummary. The
 * recording summary comes from the query when there is one, otherwise from source.
 */
public class SleepSummaryImpl implements ABSleepSummary {

    /**
     * Used for the fallback recording query and passed into each SleepRecordingAdapter built from
     * query records.
     */
    private final ActiveBandDatabaseImpl source;
    /**
     * Held by reference, so the additions in addSummaries also change the caller's SleepSummary
     * object.
     */
    private SleepSummary summaryData;
    private DayRecordingQuery timeModeSource;
    private int startDateGmt;
    private int endDateGmt;
    private int timeZoneOffset;
    private int timeZoneOffsetEnd;
    private int timeInBedSecs;
    private double sleepEfficiency;


    public SleepSummaryImpl(SleepSummary summary, ActiveBandDatabaseImpl source, DayRecordingQuery rq) {
        this.source = source;
        // The assert only runs with assertions enabled; otherwise a null source is stored and the
        // fallback path in recordingSummary throws NullPointerException.
        assert source != null;
        summaryData = summary;
        startDateGmt = (int)summaryData.header.startTime;
        endDateGmt = (int)summaryData.header.endTime;
        timeZoneOffset = summaryData.header.startUtcOffset;
        timeZoneOffsetEnd = summaryData.header.endUtcOffset;
        // Time in bed is sleep plus awake time: 25200 asleep and 1800 awake give 27000.
        timeInBedSecs = summaryData.totalDuration + summaryData.awakeSecs;
        // Efficiency is sleep as a percentage of time in bed, so 25200 of 27000 gives about 93.3.
        // Zero sleep yields 0.0, which also avoids dividing zero by zero when awake time is zero
        // too.
        sleepEfficiency = !(summaryData.totalDuration == 0) ? summaryData.totalDuration * 100.0 / timeInBedSecs : 0.0;
        timeModeSource = rq;
    }

    @Override
    public int startDateGMT() {
        return startDateGmt;
    }

    @Override
    public int endDateGMT() {
        return endDateGmt;
    }

    @Override
    public int bandTimeZone() {
        return timeZoneOffset;
    }

    @Override
    public int bandTimeZoneEnd() {
        return timeZoneOffsetEnd;
    }

    @Override
    public double sleepEfficiencyPercent() {
        return sleepEfficiency;
    }

    @Override
    public int totalTimeInBedSecs() {
        return timeInBedSecs;
    }

    @Override
    public int totalAwakeTimeSecs() {
        return summaryData.awakeSecs;
    }

    @Override
    public int totalSleepTimeSecs() {
        return summaryData.totalDuration;
    }

    @Override
    public int totalLightSleepTimeSecs() {
        return summaryData.lightSleepSecs;
    }

    @Override
    public int totalDeepSleepTimeSecs() {
        return summaryData.deepSleepSecs;
    }

    @Override
    public int sleepGoalTimeSecs() {
        return summaryData.sleepGoalSecs;
    }

    @Override
    public int avgTimeToSleepSecs() {
        return summaryData.averageValue;
    }

    @Override
    public int numberSleepRecordings() {
        return summaryData.recordCount;
    }

    @Override
    public int deepToLightTransitions() {
        return summaryData.deepToLightTransitions;
    }

    @Override
    public int lightToDeepTransitions() {
        return summaryData.lightToDeepTransitions;
    }

    @Override
    public int sleepToAwakeTransitions() {
        return summaryData.sleepToAwakeTransitions;
    }

    @Override
    public int awakeToSleepTransitions() {
        return summaryData.awakeToSleepTransitions;
    }

    @Override
    public ABDefs.ABTimeMode timeMode() {
        ABDefs.ABTimeMode result;

        // No query means the host local mode; a query mode outside UTC, HLT and BLT falls to the
        // default and returns null.
        if (timeModeSource == null) {
            result = ABDefs.ABTimeMode.HOST_LOCAL;
        } else {
            switch (timeModeSource.getTimeMode()) {
                case UTC:
                    result = ABDefs.ABTimeMode.UTC;
                    break;
                case HLT:
                    result = ABDefs.ABTimeMode.HOST_LOCAL;
                    break;
                case BLT:
                    result = ABDefs.ABTimeMode.BAND_LOCAL;
                    break;
                default:
                    result = null;
                    break;
            }
        }
        return result;
    }

    // Merges the given sleep summaries into this one; efficiency, average time to
    // sleep and sleep goal are averaged over all merged summaries.
    public void addSummaries(List summaryList) {
        // The list is raw, and each element is cast to ABSleepSummary, so any other element type
        // throws ClassCastException.
        ListIterator it = summaryList.listIterator();
        while (it.hasNext()) {
            ABSleepSummary summ = (ABSleepSummary) it.next();
            // The span widens to the earliest start and the latest end, but both time zone offsets
            // keep this summary's values.
            if (summ.startDateGMT() < startDateGMT())
                startDateGmt = summ.startDateGMT();
            if (summ.endDateGMT() > endDateGMT())
                endDateGmt = summ.endDateGMT();
            // Efficiency is summed and then divided below, giving a plain mean that does not
            // weight each summary by its time in bed.
            sleepEfficiency += summ.sleepEfficiencyPercent();
            timeInBedSecs += summ.totalTimeInBedSecs();
            summaryData.awakeSecs += summ.totalAwakeTimeSecs();
            summaryData.totalDuration += summ.totalSleepTimeSecs();
            summaryData.lightSleepSecs += summ.totalLightSleepTimeSecs();
            summaryData.deepSleepSecs += summ.totalDeepSleepTimeSecs();
            summaryData.sleepGoalSecs += summ.sleepGoalTimeSecs();
            summaryData.averageValue += summ.avgTimeToSleepSecs();
            summaryData.recordCount += summ.numberSleepRecordings();
            summaryData.deepToLightTransitions += summ.deepToLightTransitions();
            summaryData.lightToDeepTransitions += summ.lightToDeepTransitions();
            summaryData.sleepToAwakeTransitions += summ.sleepToAwakeTransitions();
            summaryData.awakeToSleepTransitions += summ.awakeToSleepTransitions();
        }
        // Adds one to the count for this summary: merging two summaries at 80 and 70 into one at
        // 90 gives 240 / 3 = 80. An empty list divides by 1 and changes nothing.
        sleepEfficiency /= summaryList.size() + 1;
        // These are int fields, so the division truncates: values 10, 11 and 11 give 32 / 3 = 10.
        summaryData.averageValue /= summaryList.size() + 1;
        summaryData.sleepGoalSecs /= summaryList.size() + 1;
    }

    @Override
    public ABSleepRecordingSummary recordingSummary() {
        ABSleepRecordingSummary result;

        // Without a query, the database is asked for sleep-mode recordings inside the possibly
        // widened start and end span.
        if (timeModeSource == null) {
            TimeSpan tr = new TimeSpan(startDateGmt, endDateGmt);
            ArrayList<RecordingMode> rm = new ArrayList<>(1);
            rm.add(RecordingMode.SLEEP);
            // The cast requires the database result for a SLEEP-only request to be an
            // ABSleepRecordingSummary, or it throws ClassCastException.
            result = (ABSleepRecordingSummary) source.getRecordingSummary(tr, rm);
        } else {
            result = buildRecordingSummary();
        }

        return result;
    }

    private ABSleepRecordingSummary buildRecordingSummary() {
        RecordingTotals totals = new RecordingTotals();
        // The same totals object passed to loadRecords is later handed to the summary adapter.
        Recording[] rs = timeModeSource.loadRecords(totals);
        SleepRecordingAdapter[] sra = new SleepRecordingAdapter[rs.length];
        for (int i = 0; i < rs.length; i++) {
            sra[i] = new SleepRecordingAdapter(rs[i], source);
        }

        // A query that returns no records yields null rather than an empty summary.
        return (sra.length > 0) ? (new SleepRecordingSummaryAdapter(sra, totals)) : null;
    }

}
