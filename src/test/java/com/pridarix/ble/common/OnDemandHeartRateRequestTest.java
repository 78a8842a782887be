package com.pridarix.ble.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pridarix.ble.common.protocol.SystemInfo;
import com.pridarix.ble.sparta.SpartaDevice;
import com.pridarix.ble.sparta.SpartaLibrary;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.up.SignedIn;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandSparta;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.heartrates.HeartHealthUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The on-demand heart-rate request of the heart-health screens, sent to the current band (a stored
 * UP3), reaches the Sparta device's heart-rate request once the band is in range and linked.
 */
@RunWith(RobolectricTestRunner.class)
public class OnDemandHeartRateRequestTest {
    private static final String SERIAL = "0123456789ABC017"; // the last character names the band type: 7 is a UP3
    private static final int SERIAL_HASH = 0x4244;

    private final Context app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<DeviceManager.DeviceEvent> events = new LinkedBlockingQueue<>();
    private final DeviceManager.OnDeviceEventListener listener = (what, device) -> events.add(what);

    /** A Sparta band whose BLE link is up: Robolectric has no band to hold a link with. */
    static class LinkedBand extends SpartaDevice {
        LinkedBand(BluetoothDevice device, SystemInfo info, Context context) {
            super(device, info, -40, context);
        }

        @Override
        public boolean isConnected() {
            return true;
        }
    }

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
    public void requestReachesTheSpartaDevicesHeartRateRequest() throws Exception {
        SignedIn.user();
        StandInUsers.pairedUp3(SERIAL, SERIAL_HASH);
        DeviceManager manager = SpartaManager.getInstance();
        assertTrue(BandManager.getInstance().getCurrentBand() instanceof BandSparta);

        // The band comes in range: the scanner enters it in the registry under its serial hash.
        SystemInfo info = new SystemInfo();
        info.count = SERIAL_HASH;
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:57");
        LinkedBand device = new LinkedBand(bt, info, app);
        manager.putDeviceEntry(SERIAL_HASH, device);
        assertSame(device, SpartaDevice.getDevice(SERIAL_HASH));
        manager.addEventListener(listener);

        HeartHealthUtils.requestCurrentHeartRate("test");

        DeviceManager.DeviceEvent event;
        do {
            event = events.poll(10, TimeUnit.SECONDS);
        } while (event != null && event != DeviceManager.DeviceEvent.HEART_RATE_CURRENT_SYNC_START);
        assertEquals(DeviceManager.DeviceEvent.HEART_RATE_CURRENT_SYNC_START, event);
        manager.removeDeviceEntry(SERIAL_HASH);
    }
}
