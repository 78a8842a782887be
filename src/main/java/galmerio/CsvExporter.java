/*
 * Renders sleep sessions, daily activity and timed recordings from the inherited query ranges as
 * CSV text appended to the shared output buffer. Each write method reads its rows through the base
 * class and returns early, leaving the buffer untouched, when nothing comes back. Otherwise it
 * separates itself from any earlier section with a blank line, then writes a quoted header and one
 * line per row. Times are printed as wall time in the row's own UTC offset, and offsets as
 * fractional hours. Each method returns this, so several sections can be chained before getOutput.
 */
package galmerio;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * CSV Exporter class
 */
public class CsvExporter extends ExportQuery {

    /**
     * One formatter is shared by all rows; formatTime resets its zone before every use, so a row
     * never keeps another row's offset.
     */
    private static final OffsetDateFormat DATE_FORMAT = new OffsetDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.US);
    /**
     * Matches each double quote so quote() can double it, as CSV escaping requires.
     */
    private static final Pattern QUOTE_PATTERN = Pattern.compile("\"");

    public CsvExporter(SleepDatabase db) {
        super(db);
    }

    public ExportQuery writeSleepCsv() {

        ArrayList<SleepSummary> result = readSleepSessions();
        // A null result (bad status, inverted range or database error) and an empty one both leave
        // the output unchanged, header included.
        if (result == null || result.size() == 0) return this;

        // The previous section already ends in a newline, so this extra one makes a blank
        // separating line; the first section gets none.
        if (output.length() > 0) {
            output.append('\n');
        }

        /* @formatter:off */
		// Build a header for the output
		output.append(
				"\"Start Time\",\"Start UTC Offset\",\"End Time\",\"End UTC Offset\"," +
				"\"Time To Sleep Secs\",\"Total Sleep Secs\",\"Light Sleep Secs\",\"Deep Sleep Secs\",\"Awake Secs\"\n"
				);
		/* @formatter:on */

        for (SleepSummary time : result) {

            output.append(formatTime(time.header.startTime, time.header.startUtcOffset));
            output.append(',');
            // Offsets are stored in seconds; dividing by 3600.0f gives hours, e.g. -18000 becomes
            // -5.0 and 19800 becomes 5.5.
            output.append(time.header.startUtcOffset / 3600.0f);
            output.append(',');
            output.append(formatTime(time.header.endTime, time.header.endUtcOffset));
            output.append(',');
            output.append(time.header.endUtcOffset / 3600.0f);
            output.append(',');
            output.append(time.averageValue);
            output.append(',');
            output.append(time.totalDuration);
            output.append(',');
            output.append(time.lightSleepSecs);
            output.append(',');
            output.append(time.deepSleepSecs);
            output.append(',');
            output.append(time.awakeSecs);
            output.append('\n');
        }

        return this;
    }

    public ExportQuery writeActivityCsv() {

        ArrayList<DailySummary> result = readActivityDays();
        if (result == null || result.size() == 0) return this;

        if (output.length() > 0) {
            output.append('\n');
        }

        /* @formatter:off */
		// Build a header for the output
		output.append(
				"\"Start Time\",\"Start UTC Offset\",\"End Time\",\"End UTC Offset\"," +
				"\"Steps\",\"Aerobic Steps\",\"Distance Meters\",\"Active Calories\",\"BMR Calories\",\"Active Seconds\"\n");
		/* @formatter:on */

        for (DailySummary time : result) {

            // Same four time columns as the sleep section, followed by the day's totals in header
            // order.
            output.append(formatTime(time.header.startTime, time.header.startUtcOffset));
            output.append(',');
            output.append(time.header.startUtcOffset / 3600.0f);
            output.append(',');
            output.append(formatTime(time.header.endTime, time.header.endUtcOffset));
            output.append(',');
            output.append(time.header.endUtcOffset / 3600.0f);
            output.append(',');
            output.append(time.steps);
            output.append(',');
            output.append(time.aerobicSteps);
            output.append(',');
            output.append(time.distanceMeters);
            output.append(',');
            output.append(time.activeCalories);
            output.append(',');
            output.append(time.bmrCalories);
            output.append(',');
            output.append(time.activeSeconds);
            output.append('\n');
        }

        return this;
    }

    public ExportQuery writeTimedCsv() {

        ArrayList<Recording> result = readTimedSlots();
        if (result == null || result.size() == 0) return this;

        if (output.length() > 0) {
            output.append('\n');
        }

        /* @formatter:off */
		// Build a header for the output
		output.append(
				"\"Start Time\",\"Start UTC Offset\",\"End Time\",\"End UTC Offset\"," +
				"\"Name\",\"Steps\",\"Distance Meters\",Calories\n");
		/* @formatter:on */

        for (Recording re : result) {

            if (re.getType() != RecordingMode.TIMED) {
            }

            TimedRecording tr = (TimedRecording) re;

            // A nonzero calibrated distance takes precedence; zero means no calibration value
            // exists, so the raw distance is used.
            double distance = tr.getCalibratedDistanceM() != 0 ? tr.getCalibratedDistanceM()
                    : tr.getDistanceM();

            output.append(formatTime(tr.getTimeStart(), tr.getOffsetStart()));
            output.append(',');
            output.append(tr.getOffsetStart() / 3600.0f);
            output.append(',');
            output.append(formatTime(tr.getTimeEnd(), tr.getOffsetEnd()));
            output.append(',');
            output.append(tr.getOffsetEnd() / 3600.0f);
            output.append(',');
            // The name is the only free-text column, so it alone goes through quoting and
            // escaping.
            output.append(quote(tr.getRecordingName()));
            output.append(',');
            output.append(tr.getSteps());
            output.append(',');
            output.append(distance);
            output.append(',');
            output.append(tr.getKiloCalories());
            output.append('\n');
        }

        return this;
    }

    /**
     * Wraps the text in double quotes after doubling any inner quote, e.g. say "hi" becomes "say
     * ""hi"""; null yields an empty, unquoted field.
     */
    private static String quote(String s) {

        if (s == null) {
            return "";
        }

        s = QUOTE_PATTERN.matcher(s).replaceAll("\"\"");
        return "\"" + s + "\"";
    }

    /**
     * Converts epoch seconds to milliseconds and formats them as wall time in a fixed zone of the
     * given offset, e.g. 0 seconds with offset 3600 gives 1970-01-01 01:00:00.
     */
    private static String formatTime(long seconds, int offset) {

        long millis = 1000L * seconds;
        Date date = new Date(millis);

        // SimpleTimeZone takes its raw offset in milliseconds, hence the factor of 1000.
        TimeZone tz = new SimpleTimeZone(offset * 1000, "");
        DATE_FORMAT.setTimeZone(tz);

        return DATE_FORMAT.format(date);
    }

    /**
     * Overrides setTimeZone so that it sets only the zone of the formatter's calendar, which
     * format uses to compute the printed fields.
     */
    private static class OffsetDateFormat extends SimpleDateFormat {

        public OffsetDateFormat(String pattern, Locale locale) {
            super(pattern, locale);
        }

        @Override
        public void setTimeZone(TimeZone timeZone) {
            calendar.setTimeZone(timeZone);
        }
    }
}
