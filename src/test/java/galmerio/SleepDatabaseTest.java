/*
 * Each test opens a new store through SleepDatabase, writes band data into it and reads it back
 * through the query and export code the SDK answers with. open() drops the held instance, reopens
 * the store, and records the id of the EMU_LOCAL generator in bandId, which every slot and
 * recording written here carries. Activity and sleep go in as slots or recordings. They are read
 * back through DayQuery, TimelineManager, DayRecordingQuery, the recording DAO, the
 * ActiveBandDatabaseImpl library and SleepExporter's JSON. The library tests open
 * "galmerio-test.db", the same file name the store is opened with, so their writes and reads go
 * through that name rather than the db field.
 */
package galmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.util.JsonWriter;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABTimeMode;
import com.telnonex.activeband.ABHeartRate;
import com.telnonex.activeband.ABHeartRateSummary;
import com.telnonex.activeband.ABWorkoutRecording;
import com.telnonex.activeband.ABWorkoutRecordingSummary;
import com.telnonex.bandito.ActiveBandDatabaseImpl;
import java.io.StringWriter;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The band store: a day's activity and a night's sleep written as slots, then read back through
 * the queries the SDK answers with (DayQuery, TimelineManager, DayRecordingQuery).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SleepDatabaseTest {

    /** 2014-03-10 00:00 UTC. */
    private static final long DAY = 1394409600L;

    /**
     * Reset by open() before every test, so no test sees another test's handle.
     */
    private SleepDatabase db;
    /**
     * Generator id that saveActivity and saveSleep stamp on each slot; the other tests set it on
     * their own records.
     */
    private long bandId;

    @Before
    public void open() {
        // The context is set and the held instance cleared before the open below, so the open
        // builds a new store on this test's application.
        DatabaseHelper.setContext(RuntimeEnvironment.getApplication());
        SleepDatabase.clearInstance();
        db = SleepDatabase.sumRecordingColumn("galmerio-test.db");
        // The test expects a newly opened store to already hold an EMU_LOCAL generator; if
        // findByType found none, getId() here would throw before any test ran.
        bandId = db.getGeneratorRepository().findByType(GeneratorType.EMU_LOCAL).getId();
    }

    /**
     * Keys each slot by its timestamp as the unique record id and derives calories from steps, so
     * 1200 steps give 60.0 kcal. A non-positive return from saveSlot fails the calling test at
     * once.
     */
    private void saveActivity(long time, int steps, double meters) {
        SlotMonitorDetail slot = new SlotMonitorDetail();
        slot.setTimestamp(time);
        slot.setGeneratorId(bandId);
        slot.setUniqueRecId(time);
        slot.setSteps(steps);
        slot.setDistanceM(meters);
        slot.setKcals(steps / 20.0);
        slot.setActiveTime(60);
        slot.setActivityType(ActivityType.WALKING);
        assertTrue(db.getSessionDao().saveSlot(slot) > 0);
    }

    /**
     * Sleep counterpart of saveActivity: one slot per call with only time, band, record id and
     * state set.
     */
    private void saveSleep(long time, SleepState state) {
        SlotSleepDetail slot = new SlotSleepDetail();
        slot.setTimestamp(time);
        slot.setGeneratorId(bandId);
        slot.setUniqueRecId(time);
        slot.setSleepType(state);
        assertTrue(db.getSessionDao().saveSlot(slot) > 0);
    }

    @Test
    public void storesADaysActivityAndAnswersTheDailySummary() {
        // 09:00 and 18:00 UTC on 10 March, so the day should total 1200 + 800 = 2000 steps and 900
        // + 600 = 1500 m.
        saveActivity(DAY + 9 * 3600, 1200, 900.0);
        saveActivity(DAY + 18 * 3600, 800, 600.0);
        // DAY + 86400 + 3600 is 01:00 on 11 March, outside the queried day.
        saveActivity(DAY + 86400 + 3600, 5000, 4000.0); // next day, not counted

        DailySummary summary = new DailySummary();
        // The month is passed as 3 for March, and the summary header is expected to echo
        // 2014-03-10.
        ErrorCode rc = DayQuery.forDate(db, 2014, 3, 10, ZoneKind.UTC).loadDayStats(summary);

        assertEquals(ErrorCode.NOERR, rc);
        assertEquals(2000, summary.steps);
        assertEquals(1500.0, summary.distanceMeters, 0.01);
        assertEquals(2014, summary.header.year);
        assertEquals(3, summary.header.month);
        assertEquals(10, summary.header.day);
    }

    @Test
    public void storesASleepRecordingAndAnswersTheNightsTotals() throws Exception {
        // Twelve slots 300 s apart cover 22:00 to 22:55. The first 4 are LIGHT (1200 s) and the
        // other 8 DEEP (2400 s), which is why deepSleepSecs is expected to exceed lightSleepSecs.
        long start = DAY + 22 * 3600;
        for (int i = 0; i < 12; i++) {
            saveSleep(start + i * 300, i < 4 ? SleepState.LIGHT : SleepState.DEEP);
        }
        TimelineManager timeline = new TimelineManager(db);
        // The session runs from start to start + 3600, 23:00, just past the last slot.
        SleepRecording recording = timeline.createSleepSession(start, 0, start + 12 * 300, 0);
        assertNotNull(recording);
        assertTrue(recording.getId() != 0);

        ArrayList<RecordingMode> modes = new ArrayList<RecordingMode>();
        modes.add(RecordingMode.SLEEP);
        // DAY to DAY + 86400 spans all of 10 March UTC, so the one sleep between 22:00 and 23:00
        // is the only row expected.
        RecordingCursor cursor = db.getRecordingDao().queryRecordingsInSpan(modes, DAY, DAY + 86400);
        assertEquals(1, cursor.getCount());
        cursor.close();

        SleepSummary night = new SleepSummary();
        ErrorCode rc = DayRecordingQuery.createFor(db, 2014, 3, 10, ZoneKind.UTC, TriState.NO)
                .fillSummary(night);
        assertEquals(ErrorCode.NOERR, rc);
        assertEquals(1, night.recordCount);
        assertTrue(night.deepSleepSecs > night.lightSleepSecs);
    }

    @Test
    public void aStoredBandReadsBackItsLocationAndItsTime() {
        // Exact equality is asserted on lat and lon, which holds because 47.5 and -122.25 are
        // exact binary doubles.
        GeoPoint where = new GeoPoint(47.5, -122.25, 30.0, DAY + 3600);
        Generator band = Generator.create(0, "BAND-0002", 1, "1.0", where, null, null);
        long id = db.getGeneratorRepository().save(band);
        assertTrue(id > 0);

        GeoPoint read = db.getGeneratorRepository().findById(id).getLocation();
        assertEquals(47.5, read.lat, 0.0);
        assertEquals(-122.25, read.lon, 0.0);
        assertEquals(DAY + 3600, read.time);
    }

    @Test
    public void aSleepFinishedAtItsLastSampleCountsOnTheBandLocalDay() {
        // an in-progress sleep as the sync opens it, then closed by the sync
        long start = DAY + 20 * 3600;
        SleepRecording sleep = new SleepRecording();
        sleep.setGeneratorId(bandId);
        sleep.setTimeStart(start);
        sleep.setUniqueRecId(start);
        sleep.setState(RecordingState.IN_PROGRESS);
        // The slots below read sleep.getId(), so the recording is saved first to get its id.
        assertTrue(db.getRecordingDao().saveRecording(sleep) > 0);
        for (int i = 0; i < 12; i++) {
            SlotSleepDetail slot = new SlotSleepDetail();
            slot.setTimestamp(start + i * 300);
            slot.setGeneratorId(bandId);
            slot.setUniqueRecId(start + i * 300);
            slot.setSleepType(i < 4 ? SleepState.LIGHT : SleepState.DEEP);
            // Links each slot to the open recording rather than leaving the session to be found by
            // time alone.
            slot.setRecordingId(sleep.getId());
            assertTrue(db.getSessionDao().saveSlot(slot) > 0);
        }
        sleep.finishIfInProgress();
        // Saving the same object again after finishIfInProgress is expected to succeed as an
        // update of that recording.
        assertTrue(db.getRecordingDao().saveRecording(sleep) > 0);

        SleepSummary night = new SleepSummary();
        // 20:00 to 20:55 UTC on 10 March, queried in BLT rather than UTC mode.
        ErrorCode rc = DayRecordingQuery.createFor(db, 2014, 3, 10, ZoneKind.BLT, TriState.NO)
                .fillSummary(night);
        assertEquals(ErrorCode.NOERR, rc);
        assertEquals(1, night.recordCount);
    }

    @Test
    public void aMinuteAwakeAtTheStartOfASleepLeavesItsFirstEpochAsleep() throws Exception {
        long start = DAY + 22 * 3600;
        // The first 300 s epoch gets samples at +0 (AWAKE), +60 and +120 (LIGHT). The loop below
        // therefore starts at i = 1, the second epoch.
        saveSleep(start, SleepState.AWAKE);
        saveSleep(start + 60, SleepState.LIGHT);
        saveSleep(start + 120, SleepState.LIGHT);
        for (int i = 1; i < 12; i++) {
            saveSleep(start + i * 300, SleepState.LIGHT);
        }

        SleepRecording recording =
                new TimelineManager(db).createSleepSession(start, 0, start + 12 * 300, 0);

        // 60 of the first epoch's 300 s are awake, under the 25 % that marks it AWAKE
        assertEquals(0, recording.getTotalSecsAwake());
    }

    @Test
    public void aHeartRateEnteredByHandIsFoundOnItsBandLocalDay() {
        ActiveBandDatabaseImpl library = new ActiveBandDatabaseImpl("galmerio-test.db");
        // The seconds are cast to int. DAY + 72000 = 1394481600 is below Integer.MAX_VALUE
        // (2147483647), so nothing overflows.
        ABHeartRate rate = library.heartRateWithValue(72, (int) (DAY + 20 * 3600), 3600);
        assertEquals(ABResult.OK, library.saveUserHeartRateMeasurement(rate, null));

        ABHeartRateSummary summary =
                library.heartRateSummaryForYearMonthDay(2014, 3, 10, ABTimeMode.BAND_LOCAL);
        assertEquals(1, summary.heartRateObjectArray.length);
        // With one measurement, its 72 bpm is also the maximum.
        assertEquals(72, summary.maxBPM);
    }

    @Test
    public void savesTheUserConfigAndMarksTheBandsForSync() {
        UserState user = new UserState();
        assertTrue(db.loadUser(user));
        // a wired band to be told about the change
        Generator band = Generator.create(0, "BAND-0001", 1, "1.0", null, null, null);
        // The goal flag is cleared before the save so that the later assertion can only pass if
        // updateUserProfile raised it.
        band.clearGoalDirty();
        assertTrue(db.getGeneratorRepository().save(band) > 0);
        TimelineManager timeline = new TimelineManager(db);
        assertFalse(timeline.hasGoalDirty());

        user.goal.thresholdCompleted = 12345;
        user.snoozeDurMins = 9;
        // One-element array the call fills as an out-parameter.
        boolean[] changed = new boolean[1];
        assertTrue(timeline.updateUserProfile(user, false, null, changed));

        UserState reloaded = new UserState();
        assertTrue(db.loadUser(reloaded));
        assertEquals(12345, reloaded.goal.thresholdCompleted);
        assertEquals(9, reloaded.snoozeDurMins);
        assertTrue(changed[0]);
        assertTrue(timeline.hasGoalDirty());
    }

    @Test
    public void aWorkoutSummaryTotalsTheCalibratedDistance() {
        ActiveBandDatabaseImpl library = new ActiveBandDatabaseImpl("galmerio-test.db");
        ABWorkoutRecording[] workout = new ABWorkoutRecording[1];
        assertEquals(ABResult.OK, library.manuallyEnterSteps(
                3000, (int) (DAY + 9 * 3600), (int) (DAY + 10 * 3600), 0, null, true, workout));
        // Calibrating the recording to 2400 m is expected to make the summary total exactly that
        // figure.
        assertEquals(ABResult.OK, library.markForCalibrationRecordingWithId(workout[0].dbid(), 2400));

        ArrayList<RecordingMode> modes = new ArrayList<RecordingMode>();
        modes.add(RecordingMode.TIMED);
        // The summary comes back under a general type and is cast because only TIMED recordings
        // are asked for.
        ABWorkoutRecordingSummary summary = (ABWorkoutRecordingSummary)
                library.getRecordingSummary(new TimeSpan(DAY, DAY + 86400), modes);
        assertEquals(2400.0, summary.totalCalibratedDistanceMeters(), 0.01);
    }

    @Test
    public void aCalibrationStampIsSavedBesideACalibrationOfAnotherType() {
        long user = db.getDefaultUserId();
        ContentValues other = new ContentValues();
        other.put("_userId", user);
        other.put("eType", 2);
        other.put("tTimestamp", 5);
        // A row of calibration type 2 is inserted first, so the set and get below must work with
        // another type's row already present for the user.
        assertTrue(db.database.insert("TCalibration", other) > 0);

        assertTrue(db.setCalibrationTimestamp(user, 1234));
        // 1234 is expected, not the other row's 5, so the read must pick the right row.
        assertEquals(1234, db.getCalibrationTimestamp(user));
    }

    @Test
    public void theExportCarriesTheRecordingNamingSetting() throws Exception {
        assertTrue(db.setDefaultRecordingNameEnabled(true, null));

        StringWriter out = new StringWriter();
        SleepExporter.exportAll(db, new JsonWriter(out), 100);

        // Path read: userSection, then userConfigs[0], then defaultRecordingNameEnabled.
        JSONObject user = new JSONObject(out.toString()).getJSONObject("userSection")
                .getJSONArray("userConfigs").getJSONObject(0);
        assertTrue(user.getBoolean("defaultRecordingNameEnabled"));
    }

    @Test
    public void theExportCarriesAFinishedNap() throws Exception {
        db.setEnabled(true);
        NapRecording nap = new NapRecording();
        nap.setGeneratorId(bandId);
        nap.setTimeStart(DAY + 14 * 3600);
        nap.setUniqueRecId(DAY + 14 * 3600);
        nap.setState(RecordingState.IN_PROGRESS);
        assertTrue(db.getRecordingDao().saveRecording(nap) > 0);
        nap.setState(RecordingState.FINISHED); // the sync closes it
        // The nap is saved twice, in progress and then finished, as the existing comment on the
        // previous line describes.
        assertTrue(db.getRecordingDao().saveRecording(nap) > 0);

        assertTrue(SleepExporter.hasSyncableRecords(db));
        StringWriter out = new StringWriter();
        SleepExporter.exportAll(db, new JsonWriter(out), 100);
        // The nap is expected under sleepRecordings, with an itemCount of 1.
        assertEquals(1, new JSONObject(out.toString()).getJSONObject("recordingSection")
                .getJSONObject("sleepRecordings").getInt("itemCount"));
    }
}
