/*
 * Each test opens the library afresh in setUp, shuts it in tearDown, and works under
 * SpartaManager's user xid, which is temporary until setUser. pairedBand and tick build the rows:
 * one active device with a key under HASH, and activity ticks that differ only in their offset
 * from a fixed epoch start of 1400000000.
 */
package com.pridarix.ble.sparta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridarix.ble.common.DeviceInfo;
import com.pridarix.ble.sparta.datamodel.Epoch;
import com.pridarix.ble.sparta.datamodel.RawRecord;
import com.pridarix.ble.sparta.protocol.EpochDate;
import com.pridarix.ble.sparta.protocol.Tick;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The jble database through the SDK's own entry points: SpartaLibrary.init opens jblecommon.db
 * with its tables, DeviceInfo keeps the paired bands and RawRecord the synced ticks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK runs without the app
public class SpartaDatabaseTest {
    private static final int HASH = 0x1234;

    @Before
    public void setUp() {
        SpartaLibrary.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        SpartaLibrary.shutdown();
    }

    /**
     * Builds an active device row with a key for the given user under HASH; save writes it, and
     * the tests read it back by user and hash.
     */
    private static DeviceInfo pairedBand(String user) {
        DeviceInfo info = new DeviceInfo();
        info.userXid = user;
        info.serialHash = HASH;
        info.key = "00112233445566778899aabbccddeeff";
        info.deviceClass = "SpartaDevice";
        info.active = true;
        return info;
    }

    /** An activity tick (type 0) with 25 steps, stored 60 s after its epoch started. */
    private static RawRecord tick(int offset) {
        // field0 holds the offset and comes back as timeSinceEpoch, with startDate = 1400000000 +
        // offset. field1 = 3 comes back as the epoch number, and field2 = 60 is the span to
        // endDate, so offset 60 gives start 1400000060 and end 1400000120. createTickData reads
        // payload 25 << 7 back as 25 steps.
        Tick.TickRecord record = new Tick.TickRecord();
        record.field0 = (short) offset;
        record.field1 = 3;
        record.field2 = 60;
        record.payload = 25L << 7;
        Epoch epoch = new Epoch();
        epoch.startTime = 1400000000;
        epoch.isVerified = true;
        return new RawRecord(record, new EpochDate(epoch, record), HASH, true);
    }

    @Test
    public void keepsDeviceRows() {
        String user = SpartaManager.getInstance().getUserXid();
        // A fresh library has only its temporary user, so rows saved here belong to that xid.
        assertTrue(SpartaManager.getInstance().isTemporaryUser());
        assertTrue(pairedBand(user).save());

        DeviceInfo stored = DeviceInfo.fromDb(user, HASH);
        assertNotNull(stored);
        assertEquals("SpartaDevice", stored.deviceClass);
        assertTrue(stored.active());
        assertTrue(SpartaManager.getInstance().hasActiveDevice());

        // hasActiveDevice follows the stored active flag: it is false after deactivateAll and true
        // again once setBand marks this user's HASH row active.
        assertTrue(DeviceInfo.deactivateAll());
        assertFalse(SpartaManager.getInstance().hasActiveDevice());
        SpartaManager.getInstance().setBand(user, HASH);
        assertTrue(SpartaManager.getInstance().hasActiveDevice());

        // After eraseKey the row stays but its key reads back null, which is enough to turn
        // hasActiveDevice false.
        assertTrue(DeviceInfo.eraseKey(user, HASH));
        assertFalse(SpartaManager.getInstance().hasActiveDevice()); // active but without key
        assertNull(DeviceInfo.fromDb(user, HASH).key);
        // A neighbouring hash finds no row, so fromDb returns null.
        assertNull(DeviceInfo.fromDb(user, HASH + 1));
    }

    @Test
    public void keepsRecordRowsAndMovesThemToTheSignedInUser() {
        String local = SpartaManager.getInstance().getUserXid();
        assertTrue(pairedBand(local).save());
        // Uses both insertBulk and save, so both write paths are counted. Offsets 60, 120 and 180
        // give starts 1400000060 to 1400000180, all inside the queried window ending at
        // 1400000200.
        assertTrue(RawRecord.insertBulk(new RawRecord[]{tick(60), tick(120)}));
        assertTrue(tick(180).save());

        RawRecord[] records = RawRecord.getActivityRecords(local, HASH, 1400000000L, 1400000200L);
        assertEquals(3, records.length);
        assertEquals(1400000060L, records[0].startDate);
        assertEquals(25, ((Tick.ActivityData) Tick.TickRecord.createTickData(records[0].compactTickData)).steps);
        // The latest start is the tick at offset 180.
        assertEquals(1400000180L, RawRecord.getLastReplayRecord(local, HASH).startDate);

        // setUser moves the temporary user's device and record rows to the new xid. Afterwards
        // none are left under local, and all 3 records plus the device are found under user-7.
        SpartaManager.getInstance().setUser("user-7");

        assertEquals("user-7", SpartaManager.getInstance().getUserXid());
        assertEquals(0, RawRecord.getActivityRecords(local, HASH, 0, Long.MAX_VALUE).length);
        assertEquals(3, RawRecord.getActivityRecords("user-7", HASH, 0, Long.MAX_VALUE).length);
        assertNotNull(DeviceInfo.fromDb("user-7", HASH));
    }

    /** A stored tick keeps its epoch and offset, which repairing it later looks up, and ends after it starts. */
    @Test
    public void storedTickKeepsItsEpochOffsetAndEnd() {
        String local = SpartaManager.getInstance().getUserXid();
        assertTrue(tick(60).save());

        RawRecord stored = RawRecord.getLastReplayRecord(local, HASH);
        assertEquals(3, stored.epoch);
        assertEquals(60, stored.timeSinceEpoch);
        assertEquals(1400000120L, stored.endDate);
    }
}
