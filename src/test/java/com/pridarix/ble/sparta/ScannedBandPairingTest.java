/*
 * Drives two pairing paths through the real managers. The first gives SpartaManager the user from
 * SignedIn.user() and starts a Thorpe pairing scan. It then adds a SpartaDevice with its device
 * information fields already filled, waits on the listener for PAIRED, and reads the band
 * BandManager holds. The second writes a generator row for a wireless band, switches users so the
 * band library reloads it, and counts the GATT connections made to that address. tearDown shuts
 * the library down and clears the current user, so each test starts signed out.
 */
package com.pridarix.ble.sparta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pridarix.ble.common.DeviceManager;
import com.pridarix.ble.common.protocol.SystemInfo;
import com.pridarix.up.SignedIn;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.User;
import com.telnonex.activeband.ABDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import galmerio.Generator;
import galmerio.SleepDatabase;
import galmerio.TimelineManager;

/**
 * A UP3 found by the pairing scan the app starts: once its key exchange is done, the band the app
 * pairs is a UP3 under the serial its device information service read, with the firmware it read.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannedBandPairingTest {
    private static final String SERIAL = "0123456789ABC017"; // the last character names the band type: 7 is a UP3
    private static final int SERIAL_HASH = 0x5155;

    private final Context app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<DeviceManager.DeviceEvent> events = new LinkedBlockingQueue<>();
    private final DeviceManager.OnDeviceEventListener listener = (what, device) -> events.add(what);

    @Before
    public void setUp() {
        SpartaLibrary.init(app);
    }

    @After
    public void tearDown() {
        SpartaLibrary.shutdown();
        User.setCurrent(null);
    }

    @Test
    public void pairedUp3GetsItsTypeSerialAndFirmware() throws Exception {
        SignedIn.user();
        // Gives SpartaManager the app user's xid before the scan starts; until then the SDK holds
        // its own temporary user, as SpartaDatabaseTest checks.
        SpartaManager.getInstance().setUser(User.getCurrent().xid);
        BandManager.getInstance().startPairing(BandManager.BandType.Thorpe);
        // Added before the device is handed over, so no event from its pairing is missed; the
        // queue keeps events in arrival order.
        SpartaManager.getInstance().addEventListener(listener);

        SystemInfo info = new SystemInfo();
        info.count = SERIAL_HASH;
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:58");
        SpartaDevice device = new SpartaDevice(bt, info, -40, app);
        // Set directly instead of being read over GATT; the assertions below expect the paired
        // band to carry exactly these serial and firmware values.
        device.deviceInfoService.serialNumber = SERIAL;
        device.deviceInfoService.firmwareRevision = "1.3.9";
        device.deviceInfoService.modelNumber = "UP3";
        SpartaManager.getInstance().addSpartaDevice(device);

        DeviceManager.DeviceEvent event;
        // Skips earlier events. poll returns null after 10 s with nothing new, which ends the loop
        // and fails the assertion instead of hanging.
        do {
            event = events.poll(10, TimeUnit.SECONDS);
        } while (event != null && event != DeviceManager.DeviceEvent.PAIRED);
        assertEquals(DeviceManager.DeviceEvent.PAIRED, event);

        JBand band = BandManager.getInstance().peekBand();
        assertEquals(BandManager.BandType.Thorpe, band.getBandType());
        assertEquals(SERIAL, band.getBid());
        assertEquals("1.3.9", band.getVersion());
    }

    /** A wireless band kept in the band library before sign-in: once its user signs in, the phone connects to it, once. */
    @Test(timeout = 60000)
    public void storedWirelessBandInRangeIsConnectedOnce() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        // Polls up to 200 × 50 ms (10 s) for ABDatabase.database() to become non-null before the
        // generator row is written.
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) {
            Thread.sleep(50);
        }
        // Stores the band under the address 00:11:22:33:44:24, which the shadow device below is
        // looked up by.
        assertTrue(new TimelineManager(SleepDatabase.getCurrent()).insertGenerator(
                Generator.create(7, "UP24-0001", 13, "1.0", null, "00:11:22:33:44:24", null)));
        BandManager.getInstance().switchUserWithCacheReset(SignedIn.user(), true); // the library opens again, keeping the band

        ShadowBluetoothDevice bt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:24"));
        // Polls up to 100 × 100 ms for a first GATT connection, then counts once; any extra
        // connection made by then makes the count larger than 1.
        for (int i = 0; i < 100 && bt.getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(100);
        }
        int connections = bt.getBluetoothGatts().size();
        // Switches away before asserting, so the band library is closed even when the count is
        // wrong.
        BandManager.getInstance().switchUser(null);
        assertEquals(1, connections);
    }
}
