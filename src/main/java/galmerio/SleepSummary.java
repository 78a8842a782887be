package galmerio;

/**
 * Sleep totals of one day (or one recording), the sleep sibling of DailySummary. durationA holds
 * light sleep, durationB deep sleep and sumE awake seconds; sumH..sumK count the deep-to-light,
 * light-to-deep, sleep-to-awake and awake-to-sleep transitions.
 */
public class SleepSummary {

    public final SummaryHeader header = new SummaryHeader();

    public int recordCount;
    public int totalDuration;
    public int durationA;
    public int durationB;
    public int averageValue;
    public int sleepGoalSecs;
    public int sumE;
    public int sumH;
    public int sumI;
    public int sumJ;
    public int sumK;

    public void reset() {
        header.clear();
        recordCount = 0;
        totalDuration = 0;
        durationA = 0;
        durationB = 0;
        averageValue = 0;
        sleepGoalSecs = 0;
        sumE = 0;
        sumH = 0;
        sumI = 0;
        sumJ = 0;
        sumK = 0;
    }
}
