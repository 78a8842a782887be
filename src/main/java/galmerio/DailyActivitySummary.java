/*
 * Presents one day's DailySummary as an ABActivitySummary, reading most totals straight from its
 * fields on each call, while dates, time zones and the goal percentage are copied once in the
 * constructor. accumulate() folds further summaries into the same DailySummary by adding their
 * totals, widening the date range and averaging the goal percentage, so getters called afterwards
 * report the combined range. The DayQuery decides the reported time mode and supplies the per-slot
 * records that loadSlotSummary turns into a slot summary.
 */
package galmerio;

import com.telnonex.activeband.ABActivitySlot;
import com.telnonex.activeband.ABActivitySlotSummary;
import com.telnonex.activeband.ABActivitySummary;
import com.telnonex.activeband.ABDefs.ABGoalType;
import com.telnonex.activeband.ABDefs.ABTimeMode;
import com.telnonex.bandito.ActiveBandDatabaseImpl;

import java.util.List;

/**
 * Activity summary of a day, backed by a DailySummary. Summaries of
 * further days can be added with accumulate().
 */
public class DailyActivitySummary implements ABActivitySummary {

    /**
     * The reference passed in, not a copy: accumulate() adds into its fields, so the caller's
     * DailySummary also ends up holding the summed totals.
     */
    private DailySummary dailySummary;
    // Cache local copy of these values so we don't need to convert
    // each time. Initialized in the constructor, may be adjusted
    // in accumulate();
    private int startDate;
    private int endDate;
    private int timeZone;
    private int timeZoneEnd;
    private double percentGoal;
    /**
     * May be null; timeMode() then reports HOST_LOCAL, while loadSlotSummary calls getRecordList
     * on it and so needs a query.
     */
    private DayQuery dayQuery;

    public DailyActivitySummary(DailySummary ds,
                                ActiveBandDatabaseImpl conn,
                                DayQuery dayQuery)
    {
        dailySummary = ds;
        // The header times are cast to int here; accumulate() only moves these cached copies,
        // never the header itself.
        startDate = (int) dailySummary.header.startTime;
        endDate = (int) dailySummary.header.endTime;
        timeZone = dailySummary.header.startUtcOffset;
        timeZoneEnd = dailySummary.header.endUtcOffset;
        double actual;
        // Goal type codes: 1 = steps, 2 = calories, 3 = distance.
        if (dailySummary.heartData.type == 1) {
            actual = dailySummary.steps;
        }
        else if (dailySummary.heartData.type == 2) {
            actual = dailySummary.activeCalories;
        }
        else if (dailySummary.heartData.type == 3) {
            actual = dailySummary.distanceMeters;
        }
        else {
            actual = 0;
        }
        // Goal percentage: goal type 1 with 7500 steps against a threshold of 10000 gives 7500 *
        // 100.0 / 10000 = 75.0, and it may exceed 100. A zero threshold gives 0 instead of
        // dividing, and an unknown type code also ends at 0 because actual is 0.
        if (dailySummary.heartData.thresholdCompleted != 0) {
            percentGoal = actual * 100.0 / dailySummary.heartData.thresholdCompleted;
        }
        else {
            percentGoal = 0.0;
        }

        this.dayQuery = dayQuery;
    }

    public int startDateGMT() { return startDate; }

    public int endDateGMT() { return endDate; }

    public int bandTimeZone() { return timeZone; }

    public int bandTimeZoneEnd() { return timeZoneEnd; }

    public int totalSteps() { return dailySummary.steps; }


    public int totalAerobicSteps() { return dailySummary.aerobicSteps; }

    public double totalDistanceMeters() { return dailySummary.distanceMeters; }


    public double totalKiloCalories() { return dailySummary.activeCalories; }

    public double totalKiloCaloriesRMR() { return dailySummary.bmrCalories; }

    public int totalActiveTimeSecs() { return (int) dailySummary.activeSeconds; }

    public int totalFiveMinuteActiveHours() { return dailySummary.fiveMinuteActiveHours; }

    public int aerobicStepsGoal() { return dailySummary.heartData.aerobicStepsGoal; }

    public ABGoalType userGoalType() {
        // Goal type codes: 1 = steps, 2 = calories, 3 = distance.
        if (dailySummary.heartData.type == 1) {
            return ABGoalType.STEPS;
        }
        else if (dailySummary.heartData.type == 2) {
            return ABGoalType.CALORIES;
        }
        else if (dailySummary.heartData.type == 3) {
            return ABGoalType.DISTANCE;
        }
        else {
            // Any code other than 1, 2 or 3, including 0, maps to UNDEF.
            return ABGoalType.UNDEF;
        }
    }

    /**
     * Not changed by accumulate(), so after accumulating it still holds the first day's threshold.
     */
    public int userGoalThreshold() { return dailySummary.heartData.thresholdCompleted; }

    /**
     * Fixed at construction, then replaced by the average that accumulate() computes.
     */
    public double percentGoalCompleted() { return percentGoal; }

    public int activityMinutesHigh() { return dailySummary.activityMinutesHigh; }

    public int activityMinutesLow() { return dailySummary.activityMinutesLow; }

    /* Appends data from one list of summaries, with
       other lists of summaries, by simply adding the values together. */
    public void accumulate(List summaryList) {
        // Unchecked cast of the raw list: each element must implement ABActivitySummary or the
        // loop throws ClassCastException.
        for (ABActivitySummary summary : (List<ABActivitySummary>) summaryList) {

            // Widen the date range to cover every summary.
            if (summary.startDateGMT() < this.startDateGMT()) {
                this.startDate = summary.startDateGMT();
            }
            if (summary.endDateGMT() > this.endDateGMT()) {
                this.endDate = summary.endDateGMT();
            }
            // Then add, updating Daily Summary.
            this.dailySummary.steps += summary.totalSteps();
            this.dailySummary.aerobicSteps += summary.totalAerobicSteps();
            this.dailySummary.distanceMeters += summary.totalDistanceMeters();
            this.dailySummary.activeCalories += summary.totalKiloCalories();
            this.dailySummary.bmrCalories += summary.totalKiloCaloriesRMR();
            this.dailySummary.activeSeconds += summary.totalActiveTimeSecs();
            this.dailySummary.fiveMinuteActiveHours += summary.totalFiveMinuteActiveHours();
            // The aerobic steps goal is summed like the totals, so it matches the widened range;
            // the goal threshold and the time zones are left as they were.
            this.dailySummary.heartData.aerobicStepsGoal += summary.aerobicStepsGoal();

            // This is just a sum of percentages -- it must be turned into an
            // average when all summing is done.
            this.percentGoal += summary.percentGoalCompleted();
            
            this.dailySummary.activityMinutesHigh += summary.activityMinutesHigh();
            this.dailySummary.activityMinutesLow += summary.activityMinutesLow();
        }
        // Turn sum into average.
        this.percentGoal =
                this.percentGoal / (summaryList.size() + 1);
    }

    public ABTimeMode timeMode() {
        ABTimeMode mode = null;
        if (dayQuery == null) {
            mode = ABTimeMode.HOST_LOCAL;
        }
        else {
            // A mode matching none of the three cases leaves mode null, so null is returned.
            switch (dayQuery.getMode()) {
                case UTC:
                    mode = ABTimeMode.UTC;
                    break;
                case HLT:
                    mode = ABTimeMode.HOST_LOCAL;
                    break;
                case BLT:
                    mode = ABTimeMode.BAND_LOCAL;
                    break;
            }
        }
        return mode;
    }

    public ABActivitySlotSummary slotSummaryUsingSecondsPerSlot(int secsPerSlot) {
        return loadSlotSummary(secsPerSlot);
    }

    /**
     * getRecordList fills stats while it loads the records, which is why it runs before
     * SlotSummary.create reads stats. Returns null when the query yields no interval.
     */
    ABActivitySlotSummary loadSlotSummary(int secsPerSlot) {
        SlotSummary summary = null;
        SessionStats stats = new SessionStats();
        IntervalSummarizer.IntervalSummary intervalSummary =
                dayQuery.getRecordList(secsPerSlot, stats);
        // If the query found an interval, build a slot summary from its entries.
        if (intervalSummary != null) {
            ABActivitySlot[] actSlots = new ABActivitySlot[intervalSummary.intervals.length];
            for (int i = 0; i < intervalSummary.intervals.length; ++i) {
                // Each created slot is cast to ActivitySlot, so every interval must produce one.
                actSlots[i] = (ActivitySlot) SlotBase.create(intervalSummary.intervals[i]);
            }
            summary = SlotSummary.create(secsPerSlot, stats);
            // Set length of period
            int length;
            if (intervalSummary.end > intervalSummary.start) {
                // Inclusive span: start 1000 and end 4599 give 3600; an end at or before the start
                // gives 0.
                length = (int) (intervalSummary.end - intervalSummary.start + 1);
            }
            else {
                length = 0;
            }
            summary.setSlots(actSlots);
            summary.setElapsedSecs(length);
        }
        return summary;
    }
}
