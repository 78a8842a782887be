/*
 * Holds one day's activity totals together with a header for identity, date and time range, and a
 * heart-threshold block. Both parts are created in the constructor and are final, so they are
 * never null and clear() resets them in place, letting one object be reused across days. The
 * totals are public fields filled by outside readers, while the score and status bytes are private
 * and only cleared here. toString prints just the identity, the date and the score, not the
 * totals.
 */
package galmerio;

/**
 * Daily activity summary.
 */
public class DailySummary {

    public final SummaryHeader header;

    public final ScheduleThresholds heartData;

    public int steps;

    public int aerobicSteps;

    public double activeCalories;

    public double bmrCalories;

    public double distanceMeters;

    public double activeSeconds;

    public int extraCount;

    public int activityMinutesHigh;

    public int activityMinutesLow;

    public int fiveMinuteActiveHours;

    private int activityScore;
    private byte quality;
    private byte sourceType;
    private byte syncState;

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName() + " with: ");
        sb.append("\n\tid = " + header.id);
        sb.append("\n\tuserId = " + header.userId);
        sb.append("\n\tyear = " + header.year);
        sb.append("\n\tmonth = " + header.month);
        sb.append("\n\tday = " + header.day);
        sb.append("\n\tactivityScore = " + activityScore);

        return sb.toString();
    }

    public DailySummary() {
        header = new SummaryHeader();
        heartData = new ScheduleThresholds();
    }

    /**
     * Zeroes out the structure.
     */
    public void clear() {
        header.clear();
        heartData.clear();

        activityScore = 0;
        quality = 0;
        sourceType = 0;
        syncState = 0;

        steps = 0;
        aerobicSteps = 0;
        activeCalories = 0;
        bmrCalories = 0;
        distanceMeters = 0;
        activeSeconds = 0;

        extraCount = 0;
        activityMinutesHigh = 0;
        activityMinutesLow = 0;
        fiveMinuteActiveHours = 0;
    }
}
