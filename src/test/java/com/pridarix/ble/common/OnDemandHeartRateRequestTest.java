package com.pridarix.ble.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pridarix.ble.common.protocol.SystemInfo;
import com.pridarix.ble.sparta.SpartaDevice;
import com.pridarix.ble.sparta.SpartaLibrary;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.api.WhatsNewRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.heartrates.HeartHealthActivity;
import com.pridarix.up.heartrates.OnDemandHeartRateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A UP3 paired earlier, loaded by the app at start: once it is in range and linked it reports
 * connected, the heart-health day offers the measurement, and Start on the on-demand screen sends
 * the band its heart-rate request.
 */
@RunWith(RobolectricTestRunner.class)
public class OnDemandHeartRateRequestTest {
    private static final String SERIAL = "0123456789ABC017"; // the last character names the band type: 7 is a UP3
    private static final int SERIAL_HASH = 0x4244;

    private final Context app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<DeviceManager.DeviceEvent> events = new LinkedBlockingQueue<>();
    private final DeviceManager.OnDeviceEventListener listener = (what, device) -> events.add(what);
    private StandInUsers me;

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
        me.stop();
    }

    @Test
    public void startOnTheOnDemandScreenAsksTheLoadedBand() throws Exception {
        me = StandInUsers.signUp();
        new WhatsNewRequest(app, null).run(); // the features Home fetches
        StandInUsers.pairedUp3(SERIAL, SERIAL_HASH);
        BluetoothAdapter.getDefaultAdapter().enable();
        JBand band = BandManager.getInstance().getCurrentBand(); // the band the app loads at start

        // The band comes in range (the scanner enters it under its serial hash) and its link comes up.
        SystemInfo info = new SystemInfo();
        info.count = SERIAL_HASH;
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:57");
        LinkedBand device = new LinkedBand(bt, info, app);
        DeviceManager manager = SpartaManager.getInstance();
        manager.putDeviceEntry(SERIAL_HASH, device);
        DeviceInfo.updateFirmwareVersion("1.3.9", device); // what its device information service reads
        manager.onDeviceEvent(DeviceManager.DeviceEvent.CONNECTED, device);
        StandInUsers.waitFor(band::isConnected);
        assertTrue(band.isConnected());

        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        HeartHealthActivity.launch(card, 0, false);
        Activity day = Robolectric.buildActivity(HeartHealthActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        assertTrue(day.findViewById(R.id.Aq).isShown()); // Measure, not "Connect your band" nor "Charge your band"
        day.findViewById(R.id.Aq).performClick();
        Activity screen = Robolectric.buildActivity(OnDemandHeartRateActivity.class, shadowOf(day).getNextStartedActivity()).setup().get();
        manager.addEventListener(listener);
        screen.findViewById(R.id.Dg).performClick();

        DeviceManager.DeviceEvent event;
        do {
            event = events.poll(10, TimeUnit.SECONDS);
        } while (event != null && event != DeviceManager.DeviceEvent.HEART_RATE_CURRENT_SYNC_START);
        assertEquals(DeviceManager.DeviceEvent.HEART_RATE_CURRENT_SYNC_START, event);
        manager.removeDeviceEntry(SERIAL_HASH);
    }
}
