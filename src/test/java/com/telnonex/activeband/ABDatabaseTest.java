/*
 * Robolectric tests of ABDatabase under a bare Application. Each test points AppContext and
 * DatabaseHelper at the Robolectric application before ABDatabase.database(path) opens a file in
 * the app's files directory, with a file name of its own. Entries go in through manuallyEnterSteps
 * and manuallyEnterSleep and come back through day, night and span summaries in UTC mode, so
 * results do not depend on the machine's zone. DAY is a UTC midnight, and every time is an offset
 * in seconds from it.
 */
package com.telnonex.activeband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import com.telnonex.activeband.ABDefs.ABDate;
import com.telnonex.activeband.ABDefs.ABGoalType;
import com.telnonex.activeband.ABDefs.ABNapInclusionType;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSleepType;
import com.telnonex.activeband.ABDefs.ABTimeMode;
import com.telnonex.support.AppContext;
import galmerio.DatabaseHelper;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SDK's database entry point: a day's activity and a night's sleep entered through
 * ABDatabase and read back with the queries the app makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ABDatabaseTest {

    /** 2014-03-10 00:00 UTC. */
    private static final int DAY = 1394409600;

    @Test
    public void storesADaysActivityAndASleepRecordingAndAnswersTheAppsQueries() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        DatabaseHelper.setContext(app);
        // Both contexts are set before database(path), and the no-argument database() must then
        // return this same instance.
        ABDatabase db = ABDatabase.database(new File(app.getFilesDir(), "ab-test.db").getPath());
        assertNotNull(db);
        assertSame(db, ABDatabase.database());

        // 3000 steps from 09:00 to 10:00 UTC on DAY, well inside the day queried next.
        assertEquals(ABResult.OK,
                db.manuallyEnterSteps(3000, DAY + 9 * 3600, DAY + 10 * 3600, 0, null, false, null));
        ABActivitySummary day = db.activitySummaryForYearMonthDay(2014, 3, 10, ABTimeMode.UTC);
        assertEquals(3000, day.totalSteps());

        ABSleepRecording[] sleep = new ABSleepRecording[1];
        // Bed at 23:00 UTC on DAY for seven hours, ending at 06:00 the following day.
        int bedTime = DAY + 23 * 3600;
        // sleep is a one-element array that the call fills with the new recording.
        assertEquals(ABResult.OK, db.manuallyEnterSleep(bedTime, bedTime + 7 * 3600, 0, null, sleep));
        assertEquals(7 * 3600, sleep[0].durationSecs());
        // The night is asked for on the day after DAY, the day the recording ends, with naps
        // included, and must count this one recording.
        ABSleepSummary night = db.sleepSummaryForYearMonthDay(
                2014, 3, 11, ABTimeMode.UTC, ABNapInclusionType.YES);
        assertEquals(1, night.numberSleepRecordings());
    }

    @Test
    public void aManualNightEndsAwakeWithinItsSpan() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        DatabaseHelper.setContext(app);
        ABDatabase db = ABDatabase.database(new File(app.getFilesDir(), "ab-sleep.db").getPath());

        // Two hours from 22:00 the evening before: awake, light, deep, light, then awake again
        // for the last 5 minutes
        ABSleepRecording[] sleep = new ABSleepRecording[1];
        // 22:00 on the day before DAY, for two hours, so it ends exactly at DAY.
        int bedTime = DAY - 2 * 3600;
        assertEquals(ABResult.OK, db.manuallyEnterSleep(bedTime, bedTime + 2 * 3600, 0, null, sleep));
        ABSleepSlot[] slots = sleep[0].sleepSlotSummary().sleepSlotArray();
        assertEquals(ABSleepType.AWAKE, slots[slots.length - 1].sleepType());
        // Index length-6 is the slot just before the last five, and it must be light sleep.
        assertEquals(ABSleepType.LIGHT, slots[slots.length - 6].sleepType());
    }

    @Test
    public void aSpanOfDaysAveragesTheGoalPercentAndKeepsTheGoal() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        DatabaseHelper.setContext(app);
        ABDatabase db = ABDatabase.database(new File(app.getFilesDir(), "ab-goal-test.db").getPath());
        // The goal is read, changed and written back through setUserConfig so the span summary has
        // a 10000-step threshold to report.
        ABUserConfig config = db.userConfig();
        config.goal().setType(ABGoalType.STEPS);
        config.goal().setCompletedThreshold(10000);
        assertEquals(ABResult.OK, db.setUserConfig(config));

        // 2014-04-10 and 2014-04-11, 3000 and 5000 steps: 30% and 50% of the goal
        int april10 = DAY + 31 * 86400;
        // april10 is DAY plus 31 days of 86400 seconds; each of the two days gets one hour of
        // steps from 09:00 UTC.
        assertEquals(ABResult.OK,
                db.manuallyEnterSteps(3000, april10 + 9 * 3600, april10 + 10 * 3600, 0, null, false, null));
        assertEquals(ABResult.OK,
                db.manuallyEnterSteps(5000, april10 + 86400 + 9 * 3600, april10 + 86400 + 10 * 3600, 0, null, false, null));

        ABActivitySummary span = db.activitySummaryForDates(date(2014, 4, 10), date(2014, 4, 12), ABTimeMode.UTC);
        assertEquals(8000, span.totalSteps());
        assertEquals(10000, span.userGoalThreshold());
        // 40 is the mean of 30 and 50, and also 8000 out of two days of 10000, so either reading
        // passes.
        assertEquals(40.0, span.percentGoalCompleted(), 0.01);
    }

    /**
     * Builds an ABDate with only year, month and day set, month counting from 1 as in the summary
     * queries above.
     */
    private static ABDate date(int year, int month, int day) {
        ABDate date = new ABDate();
        date.year = year;
        date.month = month;
        date.day = day;
        return date;
    }
}
