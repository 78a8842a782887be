package com.telnonex.activeband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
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
        ABDatabase db = ABDatabase.database(new File(app.getFilesDir(), "ab-test.db").getPath());
        assertNotNull(db);
        assertSame(db, ABDatabase.database());

        assertEquals(ABResult.OK,
                db.manuallyEnterSteps(3000, DAY + 9 * 3600, DAY + 10 * 3600, 0, null, false, null));
        ABActivitySummary day = db.activitySummaryForYearMonthDay(2014, 3, 10, ABTimeMode.UTC);
        assertEquals(3000, day.totalSteps());

        ABSleepRecording[] sleep = new ABSleepRecording[1];
        int bedTime = DAY + 23 * 3600;
        assertEquals(ABResult.OK, db.manuallyEnterSleep(bedTime, bedTime + 7 * 3600, 0, null, sleep));
        assertEquals(7 * 3600, sleep[0].durationSecs());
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
        int bedTime = DAY - 2 * 3600;
        assertEquals(ABResult.OK, db.manuallyEnterSleep(bedTime, bedTime + 2 * 3600, 0, null, sleep));
        ABSleepSlot[] slots = sleep[0].sleepSlotSummary().sleepSlotArray();
        assertEquals(ABSleepType.AWAKE, slots[slots.length - 1].sleepType());
        assertEquals(ABSleepType.LIGHT, slots[slots.length - 6].sleepType());
    }
}
