/*
 * Drives a band over a DeviceLink by wrapping the link in one BandCommander, which the firmware
 * programmer, transfer controller and paired-device session are all built on. Data syncs run
 * through a SyncController built from those parts. The sync, syncQuick and syncTimed methods each
 * copy a GeoPoint into the shared data store and run a fixed order of engine steps. Each turns a
 * SyncException into its ResultCode and then calls the engine's sync step whether or not a step
 * failed. Most other methods send single commands or calibration records through the commander and
 * report a ResultCode. The interval cache and the last sync time belong to each manager and are
 * cleared by resetCounters.
 */
package com.telnonex.synchromesh;

import static com.telnonex.synchromesh.ResultCode.NAK;
import static com.telnonex.synchromesh.ResultCode.NOERR;
import static com.telnonex.synchromesh.ResultCode.OVERLAPPING;
import static com.telnonex.synchromesh.ResultCode.PARAM_ERR;
import static com.telnonex.synchromesh.ResultCode.UNSUPPORTED_OPERATION;

import com.telnonex.activeband.ABHand;
import com.telnonex.bandito.BandSettings;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.BandCommander.Timeout;

import galmerio.TaggedCalibrationRecord;
import galmerio.FirmwareProgrammer;
import galmerio.Generator;
import galmerio.GeoPoint;
import galmerio.ImageType;
import galmerio.PayloadWrapper;
import galmerio.RecordingMode;
import galmerio.SleepDatabase;
import galmerio.ValueHolder;

import java.util.Random;

public class SynchromeshManager {
    private static final Logger LOG = Logger.forClass(SynchromeshManager.class);

    /**
     * The programmer, transfer controller and session are all built on this same instance in mode
     * ONE, and getChannel hands it out to callers as well.
     */
    private final BandCommander link;
    private final FirmwareProgrammer transport;
    private final PairedDeviceSession sender;
    private final SyncController syncEngine;
    /**
     * Shared with the transfer controller and session. Each sync variant overwrites its contents
     * with copyFrom rather than replacing the object, so both holders see the new values; a
     * manager built from another manager shares this very object.
     */
    private final GeoPoint dataStore;
    private final Random random;

    /**
     * Package-private so DfuCallback and TimedCallback can reach it through their owner reference.
     */
    ModeListener listener;
    private boolean autoAdjust = true;
    /**
     * Random interval chosen by pollAfterDelay. Zero means none is held, which works because every
     * chosen value is at least 16.
     */
    private int cachedInterval;
    /**
     * Set only by syncTimed and cleared by resetCounters, so it reads 0 after any other sync
     * variant.
     */
    private long lastSyncTime;

    /**
     * Builds every collaborator around the new commander and only then calls getStatus on it, so
     * the request is made after all members are assigned.
     */
    public SynchromeshManager(DeviceLink link, SleepDatabase database, GeoPoint point,
                              ModeListener listener) {
        this.dataStore = point;
        this.link = new BandCommander(link, BandCommander.Mode.ONE);
        this.transport = new FirmwareProgrammer(database, this.link, link);
        TransferController transferController = new TransferController(database, this.link,
                dataStore);
        this.sender = new PairedDeviceSession(database, this.link, dataStore);
        this.syncEngine = new SyncController(database, sender, transferController, listener);
        this.random = new Random();
        this.listener = listener;

        this.link.getStatus();
    }

    /**
     * Shares the given manager's data store and listener and derives its programmer from that
     * manager's programmer; the commander, session, engine, random source and interval state are
     * its own.
     */
    SynchromeshManager(DeviceLink link, SleepDatabase database, SynchromeshManager manager) {
        this.dataStore = manager.dataStore;
        this.listener = manager.listener;
        this.link = new BandCommander(link, BandCommander.Mode.ONE);
        this.transport = new FirmwareProgrammer(this.link, link, manager.transport);
        TransferController transferController = new TransferController(database, this.link,
                dataStore);
        this.sender = new PairedDeviceSession(database, this.link, dataStore);
        this.syncEngine = new SyncController(database, sender, transferController, listener);
        this.random = new Random();

        this.link.getStatus();
    }

    public void close() {
        if (link != null)
            link.resume();
    }

    /**
     * Full sync that runs every step in the listed order with a 5 second timeout, except the final
     * query and the isAllowed-gated addRecord. A SyncException from any step skips all later steps
     * and becomes the returned code.
     */
    public ResultCode sync(Generator generator, GeoPoint point) {
        ResultCode result;
        resetCounters();
        dataStore.copyFrom(point);

        long startTime = System.currentTimeMillis();
        result = NOERR;
        syncEngine.setConnection(generator);
        syncEngine.resetState();
        try {
            Timeout timeout = new Timeout(5);
            syncEngine.registerRecord(timeout);
            syncEngine.updateRecord(timeout);
            // Kept for the day-offset seek below.
            int latestId = syncEngine.sendRequest(timeout);
            syncEngine.saveAll();
            syncEngine.addItem(timeout);
            syncEngine.addFlagged(timeout, 0x1A, 1);
            syncEngine.addTagged(timeout);
            syncEngine.checkLinkAddress(timeout);
            syncEngine.unsubscribe(timeout);
            syncEngine.flush();
            syncEngine.subscribe(timeout);
            syncEngine.clearState();
            syncEngine.attachRecord(timeout);
            syncEngine.close();
            syncEngine.detach(timeout);
            syncEngine.markDirty();
            syncEngine.release(timeout);
            syncEngine.unlock();

            if (syncEngine.isAllowed()) {
                syncEngine.addRecord(timeout);
            }
            syncEngine.onStartListening();
            syncEngine.refresh(timeout);
            syncEngine.insertRecord(timeout);
            syncEngine.syncFlag(timeout);
            syncEngine.openCursor(timeout);
            int level = syncEngine.getLevel();
            // A nonzero level widens the window by whole days back from latestId. Level 1 becomes
            // 2 and looks up latestId minus 172800 (2 × 86400); level 3 becomes 4 and looks up
            // latestId minus 345600.
            if (level > 0) {
                ++level;
                long offset = syncEngine.lookupOffset(latestId - 24 * 3600 * level);
                // Seeks only forward; an offset at or below the engine's next id leaves the
                // position where it is.
                if (offset > syncEngine.nextId()) {
                    syncEngine.seek(offset);
                }
            }
            // Reads from the current next id to the end, with 30 and 10 second timeouts.
            syncEngine.query(syncEngine.nextId(), Long.MAX_VALUE,
                    new Timeout(30), new Timeout(10));
            syncEngine.removeRecord(timeout);
        } catch (SyncException ex) {
            result = ex.error;
        }
        syncEngine.sync();
        if (result == NOERR) {
            // Clears the level set through setRetry only after a fully successful run, so a failed
            // run keeps it and the next sync looks further back.
            syncEngine.setLevel(0);
        }

        return result;
    }

    /**
     * Lighter sync that skips addItem, addFlagged, addTagged and the day-offset seek. Each paired
     * step runs only when its engine predicate holds, and the cursor and query use the longer
     * timeouts.
     */
    public ResultCode syncQuick(Generator generator, GeoPoint point) {
        ResultCode result;
        resetCounters();
        dataStore.copyFrom(point);

        long startTime = System.currentTimeMillis();
        result = NOERR;
        syncEngine.setConnection(generator);
        syncEngine.resetState();
        try {
            Timeout shortTimeout = new Timeout(3);
            Timeout timeout = new Timeout(5);
            Timeout interTimeout = new Timeout(10);
            Timeout longTimeout = new Timeout(30);
            syncEngine.registerRecord(timeout);
            syncEngine.updateRecord(timeout);
            syncEngine.sendRequest(timeout);
            syncEngine.saveAll();
            syncEngine.checkLinkAddress(timeout);

            // Each check gates a pair of steps; when it is false, both steps are skipped and the
            // run continues.
            if (syncEngine.isReady()) {
                syncEngine.unsubscribe(timeout);
                syncEngine.flush();
            }
            if (syncEngine.isSynced()) {
                syncEngine.subscribe(timeout);
                syncEngine.clearState();
            }
            if (syncEngine.isActive()) {
                syncEngine.attachRecord(timeout);
                syncEngine.close();
            }
            if (syncEngine.isEnabled()) {
                syncEngine.detach(timeout);
                syncEngine.markDirty();
            }
            if (syncEngine.isLocked()) {
                syncEngine.release(timeout);
                syncEngine.unlock();
            }

            if (syncEngine.isAllowed()) {
                syncEngine.addRecord(timeout);
            }

            syncEngine.onStartListening();
            syncEngine.refresh(timeout);
            syncEngine.insertRecord(timeout);
            syncEngine.syncFlag(shortTimeout);
            syncEngine.openCursor(longTimeout);
            syncEngine.query(syncEngine.nextId(), Long.MAX_VALUE, longTimeout, interTimeout);
            syncEngine.removeRecord(timeout);
        } catch (SyncException ex) {
            result = ex.error;
        }
        syncEngine.sync();
        if (result == NOERR) {
            syncEngine.setLevel(0);
        }

        return result;
    }

    /**
     * Records the start time instead of resetting counters, so cachedInterval survives. It calls
     * updateRecord before registerRecord, the reverse of the other variants, and never clears the
     * engine level.
     */
    public ResultCode syncTimed(Generator generator, GeoPoint point) {
        ResultCode result;

        // getLastSyncTime reports this value until the next resetCounters.
        lastSyncTime = System.currentTimeMillis();
        dataStore.copyFrom(point);

        long startTime = System.currentTimeMillis();
        result = NOERR;
        syncEngine.setConnection(generator);
        syncEngine.resetState();
        try {
            Timeout usbTimeout = new Timeout(3);
            Timeout standardTimeout = new Timeout(5);
            Timeout interTimeout = new Timeout(10);
            Timeout longTimeout = new Timeout(15);
            Timeout longerTimeout = new Timeout(30);
            Timeout timedTimeout = new Timeout(90);
            syncEngine.updateRecord(standardTimeout);
            syncEngine.registerRecord(standardTimeout);
            // The request step runs only when the engine reports minute zero; otherwise it is
            // skipped.
            if (syncEngine.currentMinute() == 0) {
                syncEngine.sendRequest(longTimeout);
            }

            syncEngine.saveAll();
            syncEngine.checkLinkAddress(standardTimeout);

            if (syncEngine.isReady()) {
                syncEngine.unsubscribe(standardTimeout);
                syncEngine.flush();
            }
            if (syncEngine.isSynced()) {
                syncEngine.subscribe(standardTimeout);
                syncEngine.clearState();
            }
            if (syncEngine.isActive()) {
                syncEngine.attachRecord(interTimeout);
                syncEngine.close();
            }
            if (syncEngine.isEnabled()) {
                syncEngine.detach(standardTimeout);
                syncEngine.markDirty();
            }
            if (syncEngine.isLocked()) {
                syncEngine.release(standardTimeout);
                syncEngine.unlock();
            }

            if (syncEngine.isAllowed()) {
                syncEngine.addRecord(standardTimeout);
            }

            syncEngine.onStartListening();
            syncEngine.refresh(standardTimeout);
            syncEngine.insertRecord(standardTimeout);
            syncEngine.syncFlag(standardTimeout);
            syncEngine.openCursor(longerTimeout);
            // The query here gets 90 and 15 second timeouts, the longest of the three variants.
            syncEngine.query(syncEngine.nextId(), Long.MAX_VALUE, timedTimeout, longTimeout);
            syncEngine.removeRecord(standardTimeout);
        } catch (SyncException ex) {
            result = ex.error;
        }
        // No setLevel(0) follows, so the level persists whatever the result.
        syncEngine.sync();

        return result;
    }

    /**
     * Resets the device through the paired session and turns a SyncException into its code.
     */
    public ResultCode transfer(Generator generator) {
        ResultCode result;
        try {
            sender.resetDevice(generator);
            result = NOERR;
        } catch (SyncException ex) {
            result = ex.error;
        }
        return result;
    }

    public ResultCode sendData(Generator generator, byte[] data) {
        return transport.loadImage(generator, data);
    }

    boolean isReady() {
        return transport.isImageInvalid();
    }

    public void disconnect() {
        transport.reset();
    }

    public ResultCode requestSyncNow() {
        return requestSync(false);
    }

    /**
     * Runs a flash update with 60 and a 5 second timeout, with TimedCallback receiving progress. A
     * true return calls the listener's onStop; a false one still returns NOERR with no notice.
     */
    public ResultCode requestSync(boolean verbose) {
        ResultCode result = NOERR;
        try {
            if (transport.updateFlash(new TimedCallback(this),
                    60, new Timeout(5)))
                listener.onStop();
        } catch (SyncException ex) {
            result = ex.error;
        }
        return result;
    }

    public ResultCode stopAcquisition() {
        ResultCode result = NOERR;
        try {
            transport.commitImage();
        } catch (SyncException ex) {
            result = ex.error;
        }
        return result;
    }

    /**
     * Chooses FP_NEW_DFU or FP_SYNC from the flag, with DfuCallback receiving progress. NOERR is
     * set only after program returns without a SyncException.
     */
    public ResultCode startSync(boolean useNewDfu) {
        ResultCode result;
        try {
            FirmwareProgrammer.Command dfuCommand =
                    useNewDfu ? FirmwareProgrammer.Command.FP_NEW_DFU
                            : FirmwareProgrammer.Command.FP_SYNC;
            transport.program(dfuCommand, new DfuCallback(this));
            result = NOERR;
        } catch (SyncException ex) {
            result = ex.error;
        }
        return result;
    }

    ImageType getSession() {
        return transport.getMode();
    }

    /**
     * flushQueue and flushBuffer both cancel the commander, so they behave the same.
     */
    public void flushQueue() {
        link.cancel();
    }

    public void flushBuffer() {
        link.cancel();
    }

    /**
     * Sends command 34 with the minutes. Values above 60 return PARAM_ERR with nothing sent, while
     * zero and negative values pass through unchanged.
     */
    ResultCode onProgress(int minutes) {
        if (minutes > 60) {
            return PARAM_ERR;
        }
        ResultCode result = link.sendCommand(34, minutes);
        if (result == NOERR) {
        }
        return result;
    }

    /**
     * Clears the counters, dropping any cached random interval, then sends the foreground
     * interval.
     */
    public ResultCode syncTime() {
        resetCounters();
        return onProgress(BandSettings.getForegroundSyncInterval());
    }

    public ResultCode pollAfterDelay() {
        int value = BandSettings.getSyncInterval();

        // An interval of 20 is replaced by a random one from 16 to 20, kept until the counters reset
        if (value == 20) {
            // The first call with 20 picks and stores a value (16 plus a nextInt result of 3 gives
            // 19); later calls resend 19.
            if (cachedInterval == 0) {
                cachedInterval = value = 16 + random.nextInt(5);
            } else {
                value = cachedInterval;
            }
        } else {
            // Any other interval clears the cache, so a later return to 20 draws a new random
            // value.
            resetCounters();
        }

        return onProgress(value);
    }

    /**
     * Sends zero minutes through the same command.
     */
    public ResultCode pollOnce() {
        return onProgress(0);
    }

    /**
     * True only when the low byte of the reported hardware version exceeds 0x0E. A failed read
     * leaves -1 and gives false instead of throwing.
     */
    private boolean hasEnoughCharge() {
        int value = -1;

        try {
            // Masking keeps the range 0 to 255, so a version of 0x010F reads as 0x0F and passes.
            value = link.getHardwareVersion() & 0xFF;
        } catch (SyncException ex) {
        }

        return value > 0x0E;
    }

    /**
     * Tries the extended calibration record first and falls back to request 4097 with the
     * foreground rate when it is refused. A success is reported as OVERLAPPING if the version
     * check then fails.
     */
    public ResultCode configureThroughput() {
        ResultCode result;

        int linkRate = BandSettings.getConnectRateFastest();
        // Starting as UNSUPPORTED_OPERATION makes the fallback run whenever the version check
        // fails and no extended request is sent.
        result = UNSUPPORTED_OPERATION;

        if (hasEnoughCharge()) {
            PayloadWrapper wrapper = new PayloadWrapper();
            wrapper.header = 4102;
            int adj = Math.max(linkRate - 20, 8);
            // With a fastest rate of 30, adj is max(10, 8) = 10 and rate is min(94, 10) = 10. With
            // 500, adj is 480 and rate is min(0, 10) = 0.
            int rate = Math.min(3000 / linkRate - 6, 10);
            wrapper.item = new TaggedCalibrationRecord(adj, linkRate, rate, 3000);
            result = link.sendRequest(wrapper, new int[]{});
        }

        // Fall back to the plain calibration item when the extended one is refused
        if ((result == NAK) || (result == UNSUPPORTED_OPERATION)) {
            int altRate = BandSettings.getConnectRateForeground();
            autoAdjust = false;
            result = link.sendRequest(4097, altRate, new int[]{});
        }
        // The version is read a second time here, so a success followed by a failing check returns
        // OVERLAPPING instead of NOERR.
        if ((result == NOERR) && !hasEnoughCharge())
            return OVERLAPPING;

        return result;
    }

    /**
     * Same flow as configureThroughput, but with 6000 in place of 3000, rate capped at 20 and the
     * background rate as fallback.
     */
    public ResultCode configureRate() {
        ResultCode result;

        int linkRate = BandSettings.getConnectRateFastest();
        result = UNSUPPORTED_OPERATION;

        if (hasEnoughCharge()) {
            PayloadWrapper wrapper = new PayloadWrapper();
            wrapper.header = 4102;
            int adj = Math.max(linkRate - 20, 8);
            // With a fastest rate of 30, 6000 / 30 - 6 = 194 is capped to 20; with 500 it is 12 -
            // 6 = 6.
            int rate = Math.min(6000 / linkRate - 6, 20);
            wrapper.item = new TaggedCalibrationRecord(adj, linkRate, rate, 6000);
            result = link.sendRequest(wrapper, new int[]{});
        }

        if ((result == NAK) || (result == UNSUPPORTED_OPERATION)) {
            int altRate = BandSettings.getConnectRateBackground();
            autoAdjust = false;
            result = link.sendRequest(4097, altRate, new int[]{});
        }
        if ((result == NOERR) && !hasEnoughCharge())
            return OVERLAPPING;

        return result;
    }

    /**
     * Sends the extended record with rate 0; the fallback resends the fastest rate itself rather
     * than a separate setting.
     */
    public ResultCode tuneLink() {
        ResultCode result;

        int linkRate = BandSettings.getConnectRateFastest();
        result = UNSUPPORTED_OPERATION;

        if (hasEnoughCharge()) {
            PayloadWrapper wrapper = new PayloadWrapper();
            wrapper.header = 4102;
            int adj = Math.max(linkRate - 20, 8);
            wrapper.item = new TaggedCalibrationRecord(adj, linkRate, 0, 3000);
            result = link.sendRequest(wrapper, new int[]{});
        }

        if ((result == NAK) || (result == UNSUPPORTED_OPERATION)) {
            autoAdjust = false;
            result = link.sendRequest(4097, linkRate, new int[]{});
        }

        if ((result == NOERR) && !hasEnoughCharge())
            return OVERLAPPING;

        return result;
    }

    /**
     * Uses fixed values 30, 50, 0 and 8000 instead of settings, and 50 again on fallback.
     */
    public ResultCode applyDefaultLink() {
        ResultCode result;

        result = UNSUPPORTED_OPERATION;

        if (hasEnoughCharge()) {
            PayloadWrapper wrapper = new PayloadWrapper();
            wrapper.header = 4102;
            TaggedCalibrationRecord calibrationRecord = new TaggedCalibrationRecord(30, 50, 0, 8000);
            wrapper.item = calibrationRecord;
            result = link.sendRequest(wrapper, new int[]{});
        }
        if ((result == NAK) || (result == UNSUPPORTED_OPERATION)) {
            autoAdjust = false;
            result = link.sendRequest(4097, 50, new int[]{});
        }
        if ((result == NOERR) && !hasEnoughCharge())
            return OVERLAPPING;

        return result;
    }

    public ResultCode sendQuery() {
        ResultCode result = link.sendCommand(0x24, 79);
        if (result != NOERR) {
        }
        return result;
    }

    public ResultCode sendPattern(int[] pattern) {
        Timeout timeout = new Timeout(4);
        ResultCode result = link.readRegister((byte) 0x19, pattern, new Timeout[]{timeout});
        if (result != NOERR) {
        }
        return result;
    }

    /**
     * Maps SLEEP, TIMED and NAP to 1, 2 and 3 on command 0x19; any other mode returns PARAM_ERR
     * without sending.
     */
    public ResultCode setMode(RecordingMode mode) {
        int param;
        switch (mode) {
            case SLEEP:
                param = 1;
                break;
            case TIMED:
                param = 2;
                break;
            case NAP:
                param = 3;
                break;
            default:
                return PARAM_ERR;
        }
        Timeout timeout = new Timeout(4);
        ResultCode result = link.sendCommandWithResult(0x19, param, null, new Timeout[]{timeout});
        if (result != NOERR) {
        }
        return result;
    }

    /**
     * Sends 0 on the command setMode uses, a value setMode never produces.
     */
    public ResultCode resetMode() {
        Timeout timeout = new Timeout(4);
        ResultCode result = link.sendCommandWithResult(0x19, 0, null, new Timeout[]{timeout});
        if (result != NOERR) {
        }
        return result;
    }

    /**
     * Goes through the paired session rather than the commander, with code 0x23 and key 32.
     */
    public ResultCode sendConfig(ValueHolder holder) {
        ResultCode result = sendPacket(0x23, 32, holder);
        if (result != NOERR) {
        }
        return result;
    }

    /**
     * Sets key 32 through the session, the same key sendConfig uses.
     */
    public ResultCode setEnabled(boolean enabled) {
        ResultCode result = sendFlag(32, enabled);
        if (result != NOERR) {
        }
        return result;
    }

    /**
     * Sends the level to the device on command 0x65; unlike setRetry, it leaves the sync engine's
     * level alone.
     */
    public ResultCode setLevel(int level) {
        Timeout timeout = new Timeout(2);
        ResultCode result = link.sendCommandWithResult(0x65, level, null, new Timeout[]{timeout});
        if (result != NOERR) {
        }
        return result;
    }

    public ResultCode setThreshold(int threshold) {
        Timeout timeout = new Timeout(2);
        ResultCode result = link.sendCommandWithResult(0x11, threshold, null, new Timeout[]{timeout});
        if (result != NOERR) {
        }
        return result;
    }

    public ResultCode setFlag(boolean enabled) {
        Timeout timeout = new Timeout(4);
        int param = enabled ? 1 : 0;
        ResultCode result = link.sendCommandWithResult(0x33, param, null, new Timeout[]{timeout});
        if (result != NOERR) {
        }
        return result;
    }

    /**
     * Runs only the first sync step. The inner catch keeps sync() running after a registerRecord
     * failure; if sync() then fails too, its code replaces the first one. A failure in
     * setConnection or resetState skips sync().
     */
    public ResultCode runCheck(Generator generator) {
        ResultCode result = NOERR;
        try {
            syncEngine.setConnection(generator);
            syncEngine.resetState();
            try {
                syncEngine.registerRecord(new Timeout(5));
            } catch (SyncException ex) {
                result = ex.error;
            }
            syncEngine.sync();
        } catch (SyncException ex) {
            result = ex.error;
        }
        if (result != NOERR) {
        }
        return result;
    }

    public ResultCode setInterval(int interval) {
        Timeout timeout = new Timeout(2);
        ResultCode result = link.sendCommandWithResult(0x41, interval, null, new Timeout[]{timeout});
        if (result != NOERR) {
        }
        return result;
    }

    /**
     * Shares command 0x3D with setHandPosition and resetHand; it differs from resetHand only in
     * the low byte.
     */
    public ResultCode clearAlarm() {
        Timeout timeout = new Timeout(2);
        ResultCode result = link.sendCommandWithResult(0x3D, 0x0000FF00, null, new Timeout[]{timeout});
        if (result != NOERR) {
        }
        return result;
    }

    public ResultCode setHandPosition(ABHand hand, int position) {
        Timeout timeout = new Timeout(2);
        // Hand value in the high byte, position in the low byte
        int param = ((hand.value() & 0xFF) << 8) | (position & 0xFF);
        // A hand value of 2 with position 5 gives 0x0205; position 300 keeps only its low byte,
        // 44.
        ResultCode result = link.sendCommandWithResult(0x3D, param, null, new Timeout[]{timeout});
        if (result != NOERR) {
        }
        return result;
    }

    /**
     * Same command as clearAlarm, with low byte 1 instead of 0.
     */
    public ResultCode resetHand() {
        Timeout timeout = new Timeout(2);
        ResultCode result = link.sendCommandWithResult(0x3D, 0x0000FF01, null, new Timeout[]{timeout});
        if (result != NOERR) {
        }
        return result;
    }

    /**
     * Sends the string as request 4099 with a 30 second timeout.
     */
    public ResultCode sendMessage(String message) {
        Timeout timeout = new Timeout(30);
        ResultCode result = link.sendString(4099, message, new Timeout[]{timeout});
        return result;
    }

    /**
     * Returns the shared commander itself, so callers act on the same link state as this manager.
     */
    public BandCommander getChannel() {
        return link;
    }

    /**
     * Sets the engine level that sync uses for its day-offset seek; setLevel instead sends a
     * device command.
     */
    public void setRetry(int level) {
        syncEngine.setLevel(level);
    }

    /**
     * Turns a session readFlag failure into its code and passes an empty timeout array.
     */
    private ResultCode sendPacket(int code, int key, ValueHolder item) {
        ResultCode result;
        try {
            sender.readFlag(code, key, item, new Timeout[0]);
            result = NOERR;
        } catch (SyncException ex) {
            result = ex.error;
        }
        return result;
    }

    private ResultCode sendFlag(int key, boolean flag) {
        ResultCode result;
        try {
            sender.setFlag(key, flag, new Timeout[0]);
            result = NOERR;
        } catch (SyncException ex) {
            result = ex.error;
        }
        return result;
    }

    /**
     * Called by sync, syncQuick, syncTime, and pollAfterDelay for intervals other than 20;
     * syncTimed does not call it.
     */
    void resetCounters() {
        lastSyncTime = 0;
        cachedInterval = 0;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Returns the cached random interval, or 0 when none is held.
     */
    public int getStepCount() {
        return cachedInterval;
    }
}
