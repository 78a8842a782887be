package galmerio;

/**
 * Sleep totals of one day (or one recording), the sleep sibling of DailySummary. Durations are in
 * seconds; the four transition fields count changes between sleep stages.
 */
public class SleepSummary {

    public final SummaryHeader header = new SummaryHeader();

    public int recordCount;
    public int totalDuration;
    public int lightSleepSecs;
    public int deepSleepSecs;
    public int averageValue;
    public int sleepGoalSecs;
    public int awakeSecs;
    public int deepToLightTransitions;
    public int lightToDeepTransitions;
    public int sleepToAwakeTransitions;
    public int awakeToSleepTransitions;

    public void reset() {
        header.clear();
        recordCount = 0;
        totalDuration = 0;
        lightSleepSecs = 0;
        deepSleepSecs = 0;
        averageValue = 0;
        sleepGoalSecs = 0;
        awakeSecs = 0;
        deepToLightTransitions = 0;
        lightToDeepTransitions = 0;
        sleepToAwakeTransitions = 0;
        awakeToSleepTransitions = 0;
    }
}
