/*
 * Drives a paired band through a BandCommander channel. Each step loads what it needs from the
 * SleepDatabase, such as user state, generators or recordings, and sends it as one or more
 * commands. A refused ResultCode becomes a SyncException, thrown unchecked through SneakyThrows.
 * Most steps take an optional timeout, fall back to a fresh one, and first set the class-wide
 * Timeout scale from speedFactor. openTransfer returns the BandSync that startSync takes.
 * startSync keeps its SyncRecordProcessor, listener and token in fields while the channel's
 * syncHistory calls back into onEvent, setTimestamp and reset.
 */
package com.telnonex.synchromesh;

import com.telnonex.support.Logger;

import galmerio.TimelineManager;
import galmerio.ConnectionType;
import galmerio.GeneratorRepository;
import galmerio.Generator;
import galmerio.GeoPoint;
import galmerio.Recording;
import galmerio.RecordingCursor;
import galmerio.SleepDatabase;
import galmerio.WearPosition;
import galmerio.AlarmList;
import galmerio.SessionState;
import galmerio.TimeUtil;
import galmerio.UserState;
import galmerio.TrackedValueHolder;
import galmerio.ValueHolder;
import galmerio.Pair;
import galmerio.IntQuad;
import galmerio.DstTransition;
import galmerio.DataRecord;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class PairedDeviceSession
implements SyncListener {
    private static final Logger log = Logger.forClass(PairedDeviceSession.class);
    private final SleepDatabase store;
    private final BandCommander commandChannel;
    private final GeoPoint pendingRequest;
    /**
     * Multiplier passed to Timeout.setScale; it starts at 1.0 and is not reassigned in this class.
     */
    private double speedFactor;
    /**
     * Set by startSync for the length of one syncHistory call and cleared afterwards; the
     * SyncListener callbacks write records into it.
     */
    private SyncRecordProcessor activeTransfer;
    private StartSyncListener listener;
    private Object listenerToken;

    public PairedDeviceSession(SleepDatabase store, BandCommander commandChannel, GeoPoint pendingRequest) {
        this.store = store;
        this.commandChannel = commandChannel;
        this.pendingRequest = pendingRequest;
        this.speedFactor = 1.0;
    }

    /**
     * Compares a 16-bit key built from the stored user's profile uuid with the value in the band's
     * register 100. On a mismatch the generator is saved before the new key is written, so a
     * failed save throws while the band still holds the old key, and the next call sees the
     * mismatch again.
     */
    @SneakyThrows
    void checkLinkAddress(Generator generator, BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        BandCommander.Timeout.setScale(this.speedFactor);
        UserState user = new UserState();
        if (!this.store.loadUser(user)) {
            throw new SyncException(ResultCode.DB_ERROR);
        }
        // Keeps the low 16 bits, matching the mask in readStatusWord: a hash of 0x12345678 gives
        // 0x5678, and a hash of -1 gives 65535.
        int bandKey = user.profile.uuid.hashCode() & 65535;
        // If a NAK leaves the buffer untouched, the status read is 0, so any nonzero key counts as
        // a mismatch.
        int status = this.readStatusWord(timeout);
        if (bandKey != status) {
            generator.markAllDirty();
            if (this.store.getGeneratorRepository().save(generator) <= 0) {
                throw new SyncException(ResultCode.DB_ERROR);
            }
            this.setLimit(bandKey, timeout);
        }
    }

    @SneakyThrows
    public void sendPendingRequest(BandCommander.Timeout ... timeouts) {
        ResultCode result;
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        BandCommander.Timeout.setScale(this.speedFactor);
        if (this.pendingRequest.hasPosition && (result = this.commandChannel.sendLocation(this.pendingRequest.lat, this.pendingRequest.lon, 0.0, timeout)) != ResultCode.NOERR) {
            throw new SyncException(result);
        }
    }

    @SneakyThrows
    public void sendRequest(BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        BandCommander.Timeout.setScale(this.speedFactor);
        ResultCode result = this.commandChannel.setDeviceClock(timeout);
        if (result != ResultCode.NOERR) {
            throw new SyncException(result);
        }
    }

    /**
     * Sends pairCount command/value pairs from the flat array, so pairs[0] and pairs[1] form the
     * first pair and pairCount 3 needs at least 6 elements. Sending stops at the first refused
     * pair, and the earlier commands stay applied; a pairCount of 0 sends nothing.
     */
    @SneakyThrows
    public void sendCommandBatch(int pairCount, int[] pairs, BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        BandCommander.Timeout.setScale(this.speedFactor);
        int elementCount = pairCount * 2;
        if (elementCount > pairs.length) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < elementCount; i += 2) {
            ResultCode result = this.commandChannel.sendCommandWithResult(pairs[i], pairs[i + 1], null, timeout);
            if (result == ResultCode.NOERR) continue;
            throw new SyncException(result);
        }
    }

    /**
     * Reads register 100 and returns its low 16 bits, in the range 0 to 65535. A NAK is accepted
     * rather than thrown, and the buffer starts at 0. Unlike most steps, this one does not set the
     * Timeout scale itself.
     */
    @SneakyThrows
    public int readStatusWord(BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        int[] buffer = new int[1];
        ResultCode result = this.commandChannel.readRegister((byte) 100, buffer, timeout);
        if (result != ResultCode.NOERR && result != ResultCode.NAK) {
            throw new SyncException(result);
        }
        return buffer[0] & 65535;
    }

    /**
     * Writes value under code 100, the same code readStatusWord reads; as there, a NAK counts as
     * success.
     */
    @SneakyThrows
    public void setLimit(int value, BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        ResultCode result = this.commandChannel.sendCommandWithResult(100, value, null, timeout);
        if (result != ResultCode.NOERR && result != ResultCode.NAK) {
            throw new SyncException(result);
        }
    }

    /**
     * Tests bit 16 of register 35 through readFlag, which throws on a failed read, so false means
     * the bit was read and found clear. The fresh default timeout replaces readFlag's own fallback
     * of 4.
     */
    public boolean isDeviceFlagSet(BandCommander.Timeout ... timeouts) {
        boolean result;
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        ValueHolder flag = new ValueHolder();
        this.readFlag(35, 16, flag, timeout);
        if (((Boolean) flag.getValue()).booleanValue()) {
            result = true;
            return result;
        }
        result = false;
        return result;
    }

    /**
     * Switches flag 16 through setFlag, code 36 to set and 37 to clear, using a default timeout
     * rather than setFlag's 4.
     */
    public void setEnabled(boolean value, BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        this.setFlag(16, value, timeout);
    }

    /**
     * Passes options to readCalibration with a null second argument; NAK is accepted as well as
     * NOERR.
     */
    @SneakyThrows
    public void sendSettings(ReadOptions options, BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        BandCommander.Timeout.setScale(this.speedFactor);
        ResultCode result = this.commandChannel.readCalibration(options, null, timeout);
        if (result != ResultCode.NOERR && result != ResultCode.NAK) {
            throw new SyncException(result);
        }
    }

    /**
     * Sends the stored user's alarms of type 1. For BLE generators only, it then sends the snooze
     * duration under code 50, capped at 255, so 300 minutes is sent as 255. The snooze command's
     * result is not examined, so only the alarm send can end this step with an exception.
     */
    @SneakyThrows
    public void sendDataRecord(Generator target, BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        BandCommander.Timeout.setScale(this.speedFactor);
        UserState user = new UserState();
        if (!this.store.loadUser(user)) {
            throw new SyncException(ResultCode.DB_ERROR);
        }
        AlarmList activeAlarms = user.alarms.filterByType(1);
        ResultCode result = this.commandChannel.sendAlarms(activeAlarms, timeout);
        if (result != ResultCode.NOERR) {
            throw new SyncException(result);
        }
        if (target.getChannelType() == ConnectionType.BLE) {
            int snoozeMins = Math.min(255, user.snoozeDurMins);
            this.commandChannel.sendCommandWithResult(50, snoozeMins, null, timeout);
        }
    }

    /**
     * Copies the stored user's alert settings field by field into a PacketHeader and sends it.
     * Type and day mask are cast to byte, keeping only their low 8 bits, so 0x1FF arrives as 0xFF.
     */
    @SneakyThrows
    public void sendUserProfile(BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        BandCommander.Timeout.setScale(this.speedFactor);
        UserState user = new UserState();
        if (!this.store.loadUser(user)) {
            throw new SyncException(ResultCode.DB_ERROR);
        }
        PacketHeader header = new PacketHeader();
        header.kind = (byte)user.alert.type;
        header.flags = (byte)user.alert.dayMask;
        header.length = user.alert.startTimeMins;
        header.sequence = user.alert.stopTimeMins;
        header.offset = user.alert.durationMins;
        header.size = user.alert.threshold;
        ResultCode result = this.commandChannel.sendPacketHeader(header, timeout);
        if (result != ResultCode.NOERR) {
            throw new SyncException(result);
        }
    }

    /**
     * Copies the stored user's goal settings into a RecordHeader and sends it. When the band
     * reports step-offset support, the sleep goal follows as a second command.
     */
    @SneakyThrows
    public void sendDeviceInfo(BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        BandCommander.Timeout.setScale(this.speedFactor);
        UserState user = new UserState();
        if (!this.store.loadUser(user)) {
            throw new SyncException(ResultCode.DB_ERROR);
        }
        RecordHeader header = new RecordHeader();
        header.type = (byte)user.goal.type;
        header.count = user.goal.startTimeMins;
        header.offset = user.goal.stopTimeMins;
        header.length = user.goal.thresholdCompleted;
        header.capacity = user.goal.thresholdMajorityComplete;
        header.checksum = user.goal.thresholdPartialComplete;
        ResultCode result = this.commandChannel.sendRecordHeader(header, timeout);
        if (result != ResultCode.NOERR) {
            throw new SyncException(result);
        }
        if (this.commandChannel.getBandIdentity().supportsStepOffset()) {
            // Rounds seconds to the nearest minute: 5429 becomes 5459 / 60 = 90, and 5430 becomes
            // 5460 / 60 = 91.
            int goalMinutes = (user.goal.sleepGoalSecs + 30) / 60;
            // The empty timeout array lets sendStatus choose its own timeout instead of the one
            // passed to this method.
            result = this.commandChannel.sendStatus(goalMinutes, new BandCommander.Timeout[0]);
            if (result != ResultCode.NOERR) {
                throw new SyncException(result);
            }
        }
    }

    /**
     * Sends the stored user's nap settings to the band as a start/end window.
     */
    @SneakyThrows
    public void sendAlarmSettings(BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        BandCommander.Timeout.setScale(this.speedFactor);
        UserState user = new UserState();
        if (!this.store.loadUser(user)) {
            throw new SyncException(ResultCode.DB_ERROR);
        }
        NapWindow window = new NapWindow();
        // The window starts at the calculated or the default nap duration, depending on
        // useCalculatedDuration. The end is the maximum duration either way.
        window.start = user.nap.useCalculatedDuration ? user.nap.calculatedDurationSecs : user.nap.defaultDurationSecs;
        window.end = user.nap.maxDurationSecs;
        ResultCode result = this.commandChannel.sendWindow(window, timeout);
        if (result != ResultCode.NOERR) {
            throw new SyncException(result);
        }
    }

    /**
     * Sends the database's record count under code 49; a NAK is turned into success before the
     * check, so only other codes throw.
     */
    @SneakyThrows
    public void confirmRecordCount(BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        BandCommander.Timeout.setScale(this.speedFactor);
        int recordCount = this.store.getRecordCount();
        ResultCode result = this.commandChannel.sendCommandWithResult(49, recordCount, null, timeout);
        if (result == ResultCode.NAK) {
            result = ResultCode.NOERR;
        }
        if (result != ResultCode.NOERR) {
            throw new SyncException(result);
        }
    }

    /**
     * Sends the band the unique id of every finished recording stored for the target, as one host
     * note each with a 100 ms pause between notes. The cursor is drained into a list and closed
     * before any command goes out. The first refused note throws, and earlier notes stay sent;
     * with no recordings, nothing is sent.
     */
    @SneakyThrows
    public void syncRecords(Generator target, BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        BandCommander.Timeout.setScale(this.speedFactor);
        RecordingCursor cursor = this.store.getRecordingDao().queryFinishedRecordings(target.getId());
        if (cursor == null) {
            throw new SyncException(ResultCode.DB_ERROR);
        }
        ArrayList<Recording> recordings = cursor.getAllRecordings();
        cursor.close();
        int i = 0;
        while (i < recordings.size()) {
            ResultCode ret = this.commandChannel.sendHostNote(recordings.get(i).getUniqueRecId(), timeout);
            if (ret != ResultCode.NOERR) {
                throw new SyncException(ret);
            }
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException ignored) {
                // the pause between requests may be cut short
            }
            ++i;
        }
    }

    /**
     * Only bands that report daily-summary support receive anything. The IntQuad is filled by
     * TimelineManager from the store for the target and sent in one command.
     */
    @SneakyThrows
    public void sendSleepData(Generator target, BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        if (this.commandChannel.getBandIdentity().supportsDailySummary()) {
            BandCommander.Timeout.setScale(this.speedFactor);
            IntQuad quad = new IntQuad();
            TimelineManager tm = new TimelineManager(this.store);
            if (!tm.fillDailySummary(quad, target)) {
                throw new SyncException(ResultCode.DB_ERROR);
            }
            ResultCode result = this.commandChannel.sendSummary(quad, timeout);
            if (result != ResultCode.NOERR) {
                throw new SyncException(result);
            }
        }
    }

    /**
     * For bands that report restriction support, fills a DstTransition from TimeUtil's zone data
     * and sends it. The target's next DST is set and saved only after the band answers NOERR, so a
     * refused send leaves the database as it was.
     */
    @SneakyThrows
    public void sendSummary(Generator target, BandCommander.Timeout timeout) {
        if (this.commandChannel.getBandIdentity().supportsRestrictions()) {
            BandCommander.Timeout.setScale(this.speedFactor);
            DstTransition session = new DstTransition();
            if (!TimeUtil.fillZoneInfo(session)) {
                throw new SyncException(ResultCode.INTERNAL_ERROR);
            }
            ResultCode result = this.commandChannel.sendSessionState(session, timeout);
            if (result == ResultCode.NOERR) {
                target.setNextDst(session);
                if (this.store.getGeneratorRepository().save(target) <= 0) {
                    throw new SyncException(ResultCode.DB_ERROR);
                }
            } else {
                throw new SyncException(result);
            }
        }
    }

    public void applyDeviceMode(Generator target, BandCommander.Timeout ... timeouts) {
        WearPosition targetPosition = target.getSleepSite();
        if (targetPosition != WearPosition.UNSUPPORTED) {
            this.configureClip(targetPosition, target, timeouts);
        }
    }

    /**
     * Sends the wear position under code 55, then a follow-up chosen by position. WRIST and
     * PAJAMA_CLIP get code 58 with 1, PILLOW_CLIP gets 58 with 0 and then 59 with 50, and any
     * other position gets nothing more. A NAK to the first command ends the step quietly, with no
     * follow-up.
     */
    @SneakyThrows
    public void configureClip(WearPosition position, Generator target, BandCommander.Timeout ... timeouts) {
        if (position != WearPosition.UNSUPPORTED) {
            ResultCode result = this.commandChannel.sendCommand(55, position.getCode());
            if (result != ResultCode.NAK) {
                if (result != ResultCode.NOERR) {
                    throw new SyncException(result);
                }
                if (position != WearPosition.WRIST && position != WearPosition.PAJAMA_CLIP) {
                    if (position == WearPosition.PILLOW_CLIP) {
                        result = this.commandChannel.sendCommand(58, 0);
                        if (result != ResultCode.NOERR) {
                            throw new SyncException(result);
                        }
                        result = this.commandChannel.sendCommand(59, 50);
                        if (result != ResultCode.NOERR) {
                            throw new SyncException(result);
                        }
                    }
                } else {
                    result = this.commandChannel.sendCommand(58, 1);
                    if (result != ResultCode.NOERR) {
                        throw new SyncException(result);
                    }
                }
            }
        }
    }

    /**
     * Loads device info with a timeout of 5. Only when bit 21 of its flags (2097152) is set does
     * it send every personality pair stored for the target as a raw command. Each pair must hold
     * an Integer first and a byte array second, or the casts fail.
     */
    @SneakyThrows
    public void syncExtraData(Generator target) {
        BandCommander.DeviceInfo info = new BandCommander.DeviceInfo();
        ResultCode status = this.commandChannel.loadDeviceInfo(info, false, new BandCommander.Timeout(5));
        if (status != ResultCode.NOERR) {
            throw new SyncException(status);
        }
        if ((info.flags & 2097152) != 0) {
            List<Pair> blobs = this.store.getPersonalitiesFor(target);
            int i = 0;
            while (i < blobs.size()) {
                Pair blob = blobs.get(i);
                this.commandChannel.sendRaw((Integer)blob.first, (byte[])blob.second);
                ++i;
            }
        }
    }

    /**
     * Runs a BandSync for the generator under the store's default user, telling it whether
     * calibration is marked dirty. The mark is cleared and saved only after runSync returns NOERR,
     * so a failed run keeps it for the next attempt.
     */
    @SneakyThrows
    public BandSync openTransfer(Generator generator, BandCommander.Timeout ... timeouts) {
        if (generator == null) {
            throw new SyncException(ResultCode.PARAM_ERR);
        }
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout();
        BandCommander.Timeout.setScale(this.speedFactor);
        BandSync bandSync = new BandSync(this.store.getDefaultUserId(), this.commandChannel, this.store, generator.getId(), timeout);
        ResultCode ret = bandSync.runSync(generator.isCalDirty());
        if (ret != ResultCode.NOERR) {
            throw new SyncException(ret);
        }
        if (generator.isCalDirty()) {
            generator.clearCalDirty();
            if (this.store.getGeneratorRepository().save(generator) <= 0) {
                throw new SyncException(ResultCode.DB_ERROR);
            }
        }
        return bandSync;
    }

    /**
     * Finds the generator matching the serial number the band reports, invalidates it, waits one
     * second and resets the band. An empty serial throws NOCOMM. An unknown or undefined generator
     * throws NOT_FOUND after the channel has already been resumed.
     */
    @SneakyThrows
    public void reconnectLastDevice() {
        ResultCode result = this.commandChannel.getStatus();
        if (result != ResultCode.NOERR) {
            throw new SyncException(result);
        }
        String generatorId = this.commandChannel.readSerialNumber();
        if (generatorId.length() == 0) {
            throw new SyncException(ResultCode.NOCOMM);
        }
        this.commandChannel.resume();
        Generator target = this.store.getGeneratorRepository().findByIdentifier(generatorId);
        if (target == null || !target.isDefined()) {
            throw new SyncException(ResultCode.NOT_FOUND);
        }
        target.invalidate();
        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException ignored) {
            // the wait before the reset may be cut short
        }
        this.resetDevice(target);
    }

    /**
     * Resets the band by channel type. WIRED checks status, confirms the band's serial equals the
     * target's identifier, sends code 4 with a 60 timeout, sets the clock and ends with code 15.
     * BLE checks status and sends code 4 with another value. With isFlagFour, both paths mark the
     * generator deleted, rename it and save it. Any SyncException, including UNSUPPORTED_DEVICE,
     * resumes the channel before it is rethrown.
     */
    @SneakyThrows
    public void resetDevice(Generator target) {
        if (!target.isDefined()) {
            // the reset is attempted either way
        }
        try {
            ResultCode result;
            BandCommander.DeviceInfo bandInfo;
            BandCommander.Timeout timeout;
            if (target.getChannelType() == ConnectionType.WIRED) {
                result = this.commandChannel.getStatus();
                if (result != ResultCode.NOERR) {
                    throw new SyncException(result);
                }
                bandInfo = new BandCommander.DeviceInfo();
                result = this.commandChannel.loadDeviceInfo(bandInfo, false, new BandCommander.Timeout(5));
                if (result != ResultCode.NOERR) {
                    throw new SyncException(result);
                }
                // A different band on the wire throws NO_BANDS_FOUND before any reset command is
                // sent.
                if (!bandInfo.serialNumber.equals(target.getIdentifierValue())) {
                    throw new SyncException(ResultCode.NO_BANDS_FOUND);
                }
                timeout = new BandCommander.Timeout(60);
                result = this.commandChannel.sendCommandWithResult(4, 22391, null, timeout);
                if (result != ResultCode.NOERR) {
                    throw new SyncException(result);
                }
                result = this.commandChannel.setDeviceClock(new BandCommander.Timeout[0]);
                if (result != ResultCode.NOERR) {
                    throw new SyncException(result);
                }
                if (target.isFlagFour()) {
                    GeneratorRepository storage = this.store.getGeneratorRepository();
                    target.markDeleted();
                    target.setGeneratorName("USER RESET");
                    if (storage.save(target) <= 0) {
                        throw new SyncException(ResultCode.DB_ERROR);
                    }
                }
                this.commandChannel.sendCommand(15, 4919);
                this.commandChannel.resume();
            } else if (target.getChannelType() == ConnectionType.BLE) {
                result = this.commandChannel.getStatus();
                if (result != ResultCode.NOERR) {
                    throw new SyncException(result);
                }
                timeout = new BandCommander.Timeout(60);
                result = this.commandChannel.sendCommandWithResult(4, 25669, null, timeout);
                if (result != ResultCode.NOERR) {
                    throw new SyncException(result);
                }
                if (target.isFlagFour()) {
                    GeneratorRepository storage = this.store.getGeneratorRepository();
                    target.markDeleted();
                    target.setGeneratorName("USER RESET");
                    if (storage.save(target) <= 0) {
                        throw new SyncException(ResultCode.DB_ERROR);
                    }
                }
                this.commandChannel.resume();
            } else {
                throw new SyncException(ResultCode.UNSUPPORTED_DEVICE);
            }
        }
        catch (SyncException e) {
            this.commandChannel.resume();
            throw e;
        }
    }

    /**
     * Keeps maxTimestamp as a running maximum: with a held 1000, a read of 1200 raises it to 1200,
     * and a read of 900 leaves it unchanged. A pos of 0 returns without reading, and the holder
     * must already contain a Long.
     */
    @SneakyThrows
    public void updateMaxTimestamp(long pos, TrackedValueHolder maxTimestamp) {
        if (maxTimestamp == null) {
            throw new SyncException(ResultCode.PARAM_ERR);
        }
        if (pos == 0) {
            return;
        }
        long newTimestamp = this.readTimestamp(pos);
        if (newTimestamp > ((Long) maxTimestamp.getValue()).longValue()) {
            maxTimestamp.setValue(newTimestamp);
        }
    }

    /**
     * Reads the timestamp stored at pos, narrowed to int, and discards the time zone read
     * alongside it; returns 0 if the channel writes nothing.
     */
    public long readTimestamp(long pos) {
        long[] timestamp = new long[1];
        int[] timeZone = new int[1];
        timestamp[0] = 0;
        this.commandChannel.readTimestamp((int)pos, timestamp, timeZone);
        return timestamp[0];
    }

    /**
     * Streams band history from start to end into a fresh SyncRecordProcessor through the
     * callbacks below, then saves it and reports the session span to the listener. On a
     * SyncException, partial data is saved with the first flag true only for CANCEL, and the
     * exception is rethrown. Every exit awaits flushAndNotify before clearing activeTransfer and
     * stopping the consumer.
     */
    @SneakyThrows
    public void startSync(StartSyncListener listener, Object token, Generator target, BandSync sync, long start, long end, BandCommander.Timeout ... timeouts) {
        // The defaults here are 15 for the read and 3 for the second timeout, which is passed to
        // syncHistory as blockTimeout.
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout(15);
        BandCommander.Timeout blockTimeout = timeouts.length >= 2 ? timeouts[1] : new BandCommander.Timeout(3);
        BandCommander.Timeout.setScale(this.speedFactor);
        BandCommander.Timeout.setScale(this.speedFactor);
        SyncRecordProcessor processor = new SyncRecordProcessor(this.store, target, sync);
        if (!processor.requestPrepare()) {
            throw new SyncException(ResultCode.DB_ERROR);
        }
        // These fields must be set before syncHistory starts, because onEvent, setTimestamp and
        // reset read them during that call.
        this.activeTransfer = processor;
        this.listener = listener;
        this.listenerToken = token;
        try {
            this.commandChannel.syncHistory(this, start, end, timeout, blockTimeout);
        }
        catch (SyncException error) {
            processor.requestSave(error.error == ResultCode.CANCEL, false, null);
            processor.flushAndNotify().await();
            this.activeTransfer = null;
            processor.stopConsuming();
            throw error;
        }
        SessionState session = new SessionState();
        // The success save fills a SessionState, whose span is what onComplete receives.
        if (!processor.requestSave(true, true, session)) {
            processor.flushAndNotify().await();
            this.activeTransfer = null;
            processor.stopConsuming();
            throw new SyncException(ResultCode.DB_ERROR);
        }
        processor.flushAndNotify().await();
        this.activeTransfer = null;
        processor.stopConsuming();
        listener.onComplete(session.span, this.listenerToken);
    }

    /**
     * Syncs from start with no upper bound (Long.MAX_VALUE) and the default timeouts of 15 and 3.
     */
    public void startSyncDefault(StartSyncListener listener, Object token, Generator target, BandSync sync, long start) {
        this.startSync(listener, token, target, sync, start, Long.MAX_VALUE);
    }

    /**
     * Called by syncHistory for each record. The record goes to the processor first, then to the
     * listener with the stored token and the progress passed through.
     */
    @Override
    public void onEvent(DataRecord record, int progress, boolean isError) {
        this.activeTransfer.submitRecord(record, isError, null);
        this.listener.onRecord(record, progress, isError, this.listenerToken);
    }

    /**
     * Starts the processor at the given timestamp, but throws first if the processor already holds
     * a non-NOERR result.
     */
    @Override
    @SneakyThrows
    public void setTimestamp(long timestamp) {
        ResultCode status = this.activeTransfer.getResult();
        if (status != ResultCode.NOERR) {
            throw new SyncException(status);
        }
        ResultCode result = this.activeTransfer.requestStart(timestamp);
        if (result != ResultCode.NOERR) {
            throw new SyncException(result);
        }
    }

    /**
     * Ends the processor's current run through requestFinish; a refusal throws.
     */
    @Override
    @SneakyThrows
    public void reset() {
        ResultCode result = this.activeTransfer.requestFinish();
        if (result != ResultCode.NOERR) {
            throw new SyncException(result);
        }
    }

    /**
     * Reads register command, narrowed to byte, and stores true when any bit of mask is set: 0x30
     * with mask 16 gives 16, so true. Unlike readStatusWord, a NAK throws here.
     */
    @SneakyThrows
    public void readFlag(int command, int mask, ValueHolder result, BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout(4);
        BandCommander.Timeout.setScale(this.speedFactor);
        int[] buffer = new int[1];
        ResultCode status = this.commandChannel.readRegister((byte) command, buffer, timeout);
        if (status != ResultCode.NOERR) {
            throw new SyncException(status);
        }
        result.setValue((buffer[0] & mask) != 0);
    }

    /**
     * Sends the command argument as the value, under code 36 when enabling and 37 when disabling;
     * the fallback timeout is 4.
     */
    @SneakyThrows
    public void setFlag(int command, boolean enabled, BandCommander.Timeout ... timeouts) {
        BandCommander.Timeout timeout = timeouts.length >= 1 ? timeouts[0] : new BandCommander.Timeout(4);
        BandCommander.Timeout.setScale(this.speedFactor);
        if (enabled) {
            ResultCode ret = this.commandChannel.sendCommandWithResult(36, command, null, timeout);
            if (ret != ResultCode.NOERR) {
                throw new SyncException(ret);
            }
        } else {
            ResultCode ret = this.commandChannel.sendCommandWithResult(37, command, null, timeout);
            if (ret != ResultCode.NOERR) {
                throw new SyncException(ret);
            }
        }
    }
}
