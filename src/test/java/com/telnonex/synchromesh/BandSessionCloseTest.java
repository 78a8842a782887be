package com.telnonex.synchromesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pridarix.up.SignedIn;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.oobe.SignInActivity;
import com.pridarix.up.utils.Utils;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import galmerio.BandDevice;
import galmerio.ConnectionType;
import galmerio.EventBus;
import galmerio.InternalEventType;
import galmerio.Generator;
import galmerio.MessageHandler;
import galmerio.SleepDatabase;
import galmerio.TimelineManager;

/** A band's session: paired while the library posts its background event, and closed after its first sync cycle. */
@RunWith(RobolectricTestRunner.class)
public class BandSessionCloseTest {

    @Test(timeout = 60000)
    public void signingOutAfterABandSessionReturnsToSignIn() throws Exception {
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) {
            Thread.sleep(50);
        }
        // Signed in as SignInActivity does it, then a band kept and refreshed as the finder does on pairing
        BandManager.getInstance().switchUser(SignedIn.user());
        Generator band = Generator.create(-1, "FOUND-1", 1, "1.0", null, "AA:BB:CC:DD:EE:01", new byte[0]);
        assertTrue(new TimelineManager(SleepDatabase.getCurrent()).insertGenerator(band));
        BandDevice.acquire(band, null).requestRefresh();
        final Activity settings = Robolectric.buildActivity(Activity.class).setup().get();

        // The settings' clear-data confirmation signs out on its own thread
        Thread signOut = new Thread(() -> Utils.logout(settings, 8));
        signOut.start();
        signOut.join(20000);

        assertFalse(signOut.isAlive());
        assertEquals(SignInActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test(timeout = 30000)
    public void settingTheSyncModeBeforeTheBandConnectsIsRefused() throws Exception {
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) {
            Thread.sleep(50);
        }
        BandManager.getInstance().switchUser(SignedIn.user());
        Generator band = Generator.create(-1, "FOUND-3", 1, "1.0", null, "AA:BB:CC:DD:EE:03", new byte[0]);
        assertTrue(new TimelineManager(SleepDatabase.getCurrent()).insertGenerator(band));
        // A kept band, not yet connected, is given its LED mode as BandPottier.setLedMode does
        assertEquals(ABResult.UN_INIT_ERR, BandDevice.acquire(band, null).limitSyncDataToDaysPast(2));
    }

    @Test(timeout = 30000)
    public void aBleBandThatLetsTheResetTimeOutIsKept() throws Exception {
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) {
            Thread.sleep(50);
        }
        BandManager.getInstance().switchUser(SignedIn.user());
        Generator band = Generator.create(-1, "FOUND-4", 1, "1.0", null, "AA:BB:CC:DD:EE:04", new byte[0]);
        band.setChannelType(ConnectionType.BLE);
        band.setFlagFour();
        assertTrue(new TimelineManager(SleepDatabase.getCurrent()).insertGenerator(band));
        // The band answers its status, then never answers the reset command
        BandCommander link = new BandCommander(null, null) {
            @Override public ResultCode getStatus() { return ResultCode.NOERR; }
            @Override public ResultCode sendCommandWithResult(int command, int data, int[] result, Timeout... time) { return ResultCode.TIMEOUT; }
        };

        SyncException error = assertThrows(SyncException.class, () -> new PairedDeviceSession(SleepDatabase.getCurrent(), link, null).resetDevice(band));
        assertEquals(ResultCode.TIMEOUT, error.error);
        assertTrue(band.isFlagFour());
    }

    @Test(timeout = 30000)
    public void pairingWhileTheLibraryGoesToTheBackgroundFinishes() throws Exception {
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) {
            Thread.sleep(50);
        }
        BandManager.getInstance().switchUser(SignedIn.user());
        final Generator band = Generator.create(-1, "FOUND-2", 1, "1.0", null, "AA:BB:CC:DD:EE:02", new byte[0]);
        assertTrue(new TimelineManager(SleepDatabase.getCurrent()).insertGenerator(band));
        // The bus hands an event to its listeners in turn under its lock: one after the session
        // registry holds the background event there until the band's pairing waits for the bus
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final MessageHandler after = (type, data) -> {
            if (type == InternalEventType.APP_IN_BACKGROUND && held.getCount() > 0) {
                held.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        };
        final BandSessionManager registry = BandSessionManager.getInstance();
        EventBus.getInstance().addListener(after);
        ABLibrary.background();
        assertTrue(held.await(5, TimeUnit.SECONDS));
        final Thread pairing = new Thread(() -> BandDevice.acquire(band, null));
        pairing.setDaemon(true);
        pairing.start();
        for (int i = 0; i < 500 && Arrays.stream(pairing.getStackTrace()).noneMatch(e -> e.getMethodName().equals("addListener")); i++) {
            Thread.sleep(10);
        }
        // Meanwhile the registry handles the bus's next event, as the bus does while holding its lock
        final Thread next = new Thread(() -> registry.handle(InternalEventType.APP_IN_BACKGROUND, null));
        next.setDaemon(true);
        next.start();
        next.join(5000);
        final boolean handled = !next.isAlive();
        release.countDown();

        pairing.join(5000);
        assertTrue(handled);
        assertFalse(pairing.isAlive());
        EventBus.getInstance().removeListener(after);
    }
}
