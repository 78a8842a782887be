/*
 * Robolectric tests of ABLibrary's init and term around ABDatabase. Before each test, init opens
 * band.db in the app's files directory and must return OK, and the test keeps the instance from
 * ABDatabase.database(); after each test, term is called. Because init runs before every test, a
 * second init inside a test is refused with IllegalStateException unless term ran first.
 */
package com.telnonex.activeband;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABTimeMode;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ABLibrary.init opens the band database; ABDatabase stores and returns user config and
 * day summaries through its own entry points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ABLibraryTest {

    /**
     * The instance opened by init in open(); tests use it directly.
     */
    private ABDatabase db;

    @Before
    public void open() {
        Context ctx = RuntimeEnvironment.getApplication();
        String path = new File(ctx.getFilesDir(), "band.db").getAbsolutePath();
        assertEquals(ABResult.OK, ABLibrary.init(ctx, path));
        db = ABDatabase.database();
    }

    @After
    public void close() {
        ABLibrary.term();
    }

    @Test
    public void initOpensTheDatabaseAndTermClosesIt() {
        assertNotNull(db);
        // After term the shared instance is gone, so database() returns null.
        ABLibrary.term();
        assertNull(ABDatabase.database());
        // term cleared the flag, so a second init is allowed
        Context ctx = RuntimeEnvironment.getApplication();
        // This second database stays open until the @After term closes it.
        assertEquals(ABResult.OK, ABLibrary.init(ctx, new File(ctx.getFilesDir(), "band.db").getAbsolutePath()));
    }

    @Test(expected = IllegalStateException.class)
    public void secondInitWithoutTermIsRefused() {
        // open() has already called init with no term in between, and that is what makes this call
        // throw.
        ABLibrary.init(RuntimeEnvironment.getApplication(), "other.db");
    }

    @Test
    public void userConfigIsStoredAndReturned() {
        // Changes made on the returned object are written with setUserConfig, and a fresh
        // userConfig() call must show them.
        ABUserConfig config = db.userConfig();
        assertNotNull(config);
        config.user().setWeightKg(71.5);
        config.goal().setAerobicSteps(12345);
        assertEquals(ABResult.OK, db.setUserConfig(config));
        ABUserConfig again = db.userConfig();
        assertEquals(71.5, again.user().weightKg(), 0.01);
        assertEquals(12345, again.goal().aerobicSteps());
    }

    @Test
    public void heartRateEntriesMakeUpTheDaySummary() {
        // heartRateWithValue(bpm) stamps the value now, so the summary is today's (UTC).
        assertEquals(ABResult.OK, db.saveUserHeartRateMeasurement(db.heartRateWithValue(60), null));
        assertEquals(ABResult.OK, db.saveUserHeartRateMeasurement(db.heartRateWithValue(90), null));
        java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        int y = now.get(java.util.Calendar.YEAR), m = now.get(java.util.Calendar.MONTH) + 1, d = now.get(java.util.Calendar.DAY_OF_MONTH);
        ABHeartRateSummary day = db.heartRateSummaryForYearMonthDay(y, m, d, ABTimeMode.UTC);
        // Two saved measurements give a two-entry day, and 75 is the mean of 60 and 90.
        assertEquals(2, day.heartRateObjectArray.length);
        assertEquals(60, day.minBPM);
        assertEquals(90, day.maxBPM);
        assertEquals(75, day.avgBPM);
        // A day with no entries still returns a summary, with an empty array.
        assertEquals(0, db.heartRateSummaryForYearMonthDay(2001, 1, 11, ABTimeMode.UTC).heartRateObjectArray.length);
    }

    @Test
    public void aDayWithoutWeightsAveragesZero() {
        ABWeightSummary day = db.weightSummaryForYearMonthDay(2001, 1, 11, ABTimeMode.UTC);
        assertEquals(0, day.weightObjectArray.length);
        // With no weights the average is exactly 0.0, so no division by a zero count reaches the
        // summary.
        assertEquals(0.0, day.avgWeight, 0.0);
    }

    @Test
    public void savingNoMeasurementIsAParamError() {
        // A null measurement is rejected with PARAM_ERR rather than an exception.
        assertEquals(ABResult.PARAM_ERR, db.saveUserHeartRateMeasurement(null, null));
    }
}
