/*
 * Runs one SpartaDevice's StreamService through ready, reset and ready again on SpartaManager's
 * thread, then feeds it a battery notification and checks that the device parsed it. The test
 * thread only waits on a latch for up to 30 s, so a stream that never restarts after the reset
 * fails there rather than hanging.
 */
package com.pridarix.ble.sparta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.pridarix.ble.common.protocol.SystemInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The request/response stream of a Sparta band as the link drops and comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK runs without the app
public class StreamServiceTest {

    @Before
    public void setUp() {
        SpartaLibrary.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        SpartaLibrary.shutdown();
    }

    /**
     * Polls up to 100 × 50 ms (5 s) and returns quietly on timeout or interrupt; callers check the
     * outcome themselves.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void notificationIsReadWhenTheStreamIsReadyAgainAfterAReset() throws Exception {
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:57");
        SystemInfo info = new SystemInfo();
        info.count = 0x4243;
        SpartaDevice device = new SpartaDevice(bt, info, -40, RuntimeEnvironment.getApplication());
        StreamService stream = device.streamService;
        // Given the stream's read UUID so that onCharacteristicChanged handles its value as stream
        // data.
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(
                UUID.fromString(StreamService.READ_CHARACTERISTIC_UUID), 0, 0);
        read.setValue(new byte[]{0, (byte) 0x84, 0, 0, 4, 80, 0, 0x10, 0x0E}); // packet 0: battery at 80%
        CountDownLatch done = new CountDownLatch(1);

        // Readiness and resets run on the manager's thread, where the GATT callbacks post them.
        SpartaManager.getInstance().post(() -> {
            stream.onServiceReady();
            // Waits for the first start to finish, so the reset acts on a running stream and not
            // on one still starting.
            waitFor(stream::isRunning);
            stream.reset(); // the link dropped
            stream.onServiceReady(); // and came back
            // Delivered only after the second onServiceReady, so the battery level arrives only if
            // the stream accepts notifications again after the reset.
            stream.onCharacteristicChanged(null, read);
            waitFor(() -> device.getBatteryInfo() != null);
            // Counted down even when waitFor times out; the asserts on the test thread then report
            // the failure.
            done.countDown();
        });

        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertNotNull(device.getBatteryInfo());
        assertEquals(80, device.getBatteryInfo().level);
    }
}
