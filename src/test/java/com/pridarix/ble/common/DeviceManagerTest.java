/*
 * Robolectric tests that a DeviceManager builds a device from a band's SystemInfo and Bluetooth
 * device. SpartaLibrary is initialised before each test and shut down after it. One test checks
 * the built SpartaDevice's services and the entry store keyed by info.count. The other checks that
 * a SystemInfo with count left unset gives null.
 */
package com.pridarix.ble.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import com.pridarix.ble.common.protocol.SystemInfo;
import com.pridarix.ble.sparta.SpartaDevice;
import com.pridarix.ble.sparta.SpartaLibrary;
import com.pridarix.ble.sparta.SpartaManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK runs without the app
public class DeviceManagerTest {

    @Before
    public void setUp() {
        SpartaLibrary.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        SpartaLibrary.shutdown();
    }

    /**
     * Builds a bare primary service carrying only the UUID as the lookup key; a non-null result
     * counts as present.
     */
    private static boolean hasService(PridarixDevice device, String uuid) {
        return device.findServiceOf(new BluetoothGattService(UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY)) != null;
    }

    @Test
    public void buildsASpartaDeviceWithItsServicesForAnAdvertisedBand() {
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        SystemInfo info = new SystemInfo();
        // Sets count so that createDevice builds a device; the second test leaves it unset and
        // gets null.
        info.count = 0x4242;

        DeviceManager manager = SpartaManager.getInstance();
        PridarixDevice device = manager.createDevice(info, bt, -40);

        assertTrue(device instanceof SpartaDevice);
        assertTrue(hasService(device, "151c1000-4580-4111-9ca1-5056f3454fbc")); // stream
        assertTrue(hasService(device, "151c0000-4580-4111-9ca1-5056f3454fbc")); // control
        assertTrue(hasService(device, "151c3000-4580-4111-9ca1-5056f3454fbc")); // ota
        assertTrue(hasService(device, "0000180a-0000-1000-8000-00805f9b34fb")); // device info
        // A newly built device starts disconnected.
        assertTrue(!((SpartaDevice) device).isConnected());

        manager.putDeviceEntry(info.count, device);
        assertNull(SpartaDevice.getDevice(info.count)); // no stored pairing key yet
        // loadDevice with false still finds the entry stored above although no pairing key exists;
        // the next line checks that it is the very instance created.
        assertNotNull(manager.loadDevice(info.count, false));
        assertSame(device, manager.loadDevice(info.count, false));
        // Removes the entry so that it does not outlive this test.
        manager.removeDeviceEntry(info.count);
    }

    @Test
    public void ignoresAnAdvertisementWithoutSerialHash() {
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:56");
        DeviceManager manager = SpartaManager.getInstance();
        assertNull(manager.createDevice(new SystemInfo(), bt, -40));
    }
}
