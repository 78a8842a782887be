package com.pridarix.up.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pridarix.ble.sparta.SpartaLibrary;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.datamodel.HrTick;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.UserEventsSync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The day's sleeps of a user whose current band is a stored UP3 come with the heart-rate ticks the band recorded. */
@RunWith(RobolectricTestRunner.class)
public class SleepHeartRateTicksTest {
    private static final String SERIAL = "0123456789ABC017"; // the last character names the band type: 7 is a UP3
    /**
     * Passed with the serial to pairedUp3, which makes this band the user's current one.
     */
    private static final int SERIAL_HASH = 0x4243;

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInUsers standIn;

    @Before
    public void signUpAtTheStandIn() throws Exception {
        standIn = StandInUsers.signUp();
        SpartaLibrary.init(app);
    }

    @After
    public void tearDown() {
        SpartaLibrary.shutdown();
        standIn.stop();
    }

    @Test
    public void sleepOfAStoredUp3BandCarriesItsHeartRateTicks() {
        // Sets up the paired UP3 before anything is stored, so the sleep and the tick can name its
        // user and serial.
        User user = StandInUsers.pairedUp3(SERIAL, SERIAL_HASH);

        // A sleep as the band import stores it: the session, then its heart-rate ticks.
        SleepSession sleep = new SleepSession();
        // Times are in epoch seconds; the sleep ends now and starts 8 × 3600 = 28800 s, that is
        // eight hours, earlier.
        sleep.time_completed = System.currentTimeMillis() / 1000L;
        sleep.time_created = sleep.time_completed - 8 * 3600;
        // The date comes from the end time, so the day query below, which uses sleep.date, covers
        // this session.
        sleep.date = UserEventsSync.getDateForTime(sleep.time_completed);
        // Gives the session the local xid that the tick refers to and that the result loop matches
        // on.
        sleep.setLocalXid();
        sleep.type = "sleep";
        sleep.user_xid = user.xid;
        sleep.bid = SERIAL;
        assertTrue(sleep.save());
        HrTick tick = new HrTick();
        tick.event_xid = sleep.xid;
        tick.user_xid = user.xid;
        tick.bid = SERIAL;
        // 600 s, ten minutes after the sleep began, so the tick falls inside the session.
        tick.time = sleep.time_created + 600;
        tick.hr = 52;
        // Written straight to the database as a one-element batch, bypassing any network path.
        HrTick.builder.insertBulk(ArmstrongProvider.getDatabase(), new HrTick[] {tick});

        // As the sleep review screen asks for the day's sleeps.
        UserEventsTask.GetActivitiesForDate task = new UserEventsTask.GetActivitiesForDate(app, sleep.date, null);
        task.setFilter(UserEventsTask.FILTER_SLEEP);
        // The threading is set up first, then run() executes the task on this thread, so the
        // result is ready once run() returns.
        task.startThreading();
        task.run();

        SleepSession loaded = null;
        // Picks the stored sleep out of all the day's events by xid; the cast holds because the
        // sleep filter returns sleep sessions.
        for (UserEvent event : task.getResult()) {
            if (sleep.xid.equals(event.xid)) {
                loaded = (SleepSession) event;
            }
        }
        assertNotNull("the stored sleep is not in the day's events", loaded);
        assertNotNull("no heart-rate ticks attached", loaded.hr_ticks);
        assertEquals(1, loaded.hr_ticks.length);
        assertEquals(52, loaded.hr_ticks[0].hr);
    }
}
