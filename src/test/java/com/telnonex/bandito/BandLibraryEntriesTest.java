package com.telnonex.bandito;

import static org.junit.Assert.assertEquals;

import com.pridarix.up.bands.BandManager;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABWirelessDeviceFinder;
import com.telnonex.activeband.ABWorkoutRecording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galmerio.BandDevice;
import galmerio.Generator;

/** The band library as the app opens it at its start: manual entries, the finder's sensitivity, closing it. */
@RunWith(RobolectricTestRunner.class)
public class BandLibraryEntriesTest {

    @Test
    public void manualWorkoutKeepsItsStartTime() throws InterruptedException {
        ABWorkoutRecording[] out = new ABWorkoutRecording[1];
        // ActiveBand opens the database on its own thread at the app's start
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) {
            Thread.sleep(50);
        }

        ABDefs.ABResult result = ABDatabase.database().manuallyEnterSteps(3000, 1_700_000_000, 1_700_001_800, 3600, null, true, out);

        assertEquals(ABDefs.ABResult.OK, result);
        assertEquals(1_700_000_000, out[0].startDateGMT());
    }

    @Test
    public void finderReportsTheSensitivityItWasSet() {
        ABWirelessDeviceFinder finder = ABWirelessDeviceFinder.getWirelessDeviceFinder();

        finder.setSensitivity(5);

        assertEquals(5, finder.getSensitivity());
    }

    @Test
    public void switchingUserClosesABandFoundWhilePairing() {
        // As the finder opens a band it found (ABWirelessDeviceFinderImpl)
        BandDevice.createNew(Generator.create(-1, "FOUND-1", 1, "1.0", null, "AA:BB:CC:DD:EE:01", new byte[0]), null);

        BandManager.getInstance().switchUser(null);
    }
}
