package galmerio;

/**
 * Common fields of {@link DailySummary} and {@link SleepSummary} summaries.
 */
public class SummaryHeader {

    public long id;

    public long userId;

    public int version;

    /**
     * Start of the range, in seconds.
     */
    public long startTime;

    /**
     * UTC offset of the start time, in seconds.
     */
    public int startUtcOffset;

    /**
     * End of the range, in seconds.
     */
    public long endTime;

    /**
     * UTC offset of the end time, in seconds.
     */
    public int endUtcOffset;

    /**
     * Calendar date of the summary. RecordIndex builds its key from these three fields.
     */
    public byte month;

    public byte day;

    public short year;

    public byte hour;

    public byte minute;

    public byte second;

    public byte dayOfWeek;

    /**
     * Resets every field to zero so the instance can be reused.
     */
    public void clear() {
        id = 0;
        userId = 0;
        version = 0;
        startTime = 0;
        startUtcOffset = 0;
        endTime = 0;
        endUtcOffset = 0;
        month = 0;
        day = 0;
        year = 0;
        hour = 0;
        minute = 0;
        second = 0;
        dayOfWeek = 0;
    }
}
