/*
 * Runs one band's link from a ready stream to a working session, then serves the app's requests
 * over it. Each step sends a request through StreamService.write, and its listener's onEnd starts
 * the next step. The steps are protocol version, key exchange when no key is known,
 * authentication, challenge and session key derivation, and any failure disconnects with its own
 * reason. Once connected, the band's notifications and transaction results update volatile state
 * fields and are reported to SpartaManager as DeviceEvents. Atomic flags let only one record sync,
 * one heart-rate query and one firmware update run at a time.
 */
package com.pridarix.ble.sparta;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pridarix.ble.common.DeviceInfo;
import com.pridarix.ble.common.DeviceManager.DeviceEvent;
import com.pridarix.ble.common.FabricLog.DisconnectReason;
import com.pridarix.ble.common.PridarixDevice;
import com.pridarix.ble.common.protocol.BatteryInfo;
import com.pridarix.ble.common.protocol.SystemInfo;
import com.pridarix.ble.common.security.SecuredStream;
import com.pridarix.ble.common.utils.HexBin;
import com.pridarix.ble.sparta.datamodel.Epoch;
import com.pridarix.ble.sparta.datamodel.EventLog;
import com.pridarix.ble.sparta.protocol.Alarms;
import com.pridarix.ble.sparta.protocol.Alert;
import com.pridarix.ble.sparta.protocol.BtleLink;
import com.pridarix.ble.sparta.protocol.Heartrate;
import com.pridarix.ble.sparta.protocol.MaintenanceCmd;
import com.pridarix.ble.sparta.protocol.Notifications;
import com.pridarix.ble.sparta.protocol.Ota;
import com.pridarix.ble.sparta.protocol.Settings;
import com.pridarix.ble.sparta.protocol.Tick;
import com.pridarix.framework.utils.JBLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Sparta band. Its parts are the GATT services: StreamService carries the request/response link,
 * ControlService the clock and commands, OtaService the firmware staging and DeviceInfoService the
 * standard device information. Once the stream is ready the link is set up in order: protocol
 * version, key exchange (only while pairing), authentication, challenge and secure channel. After
 * that the band counts as connected and syncs its records through RecordHandler.
 */
public class SpartaDevice extends PridarixDevice {
    public static final String TAG = SpartaDevice.class.getSimpleName();

    /**
     * Oldest protocol major version accepted; requestProtocolVersion disconnects with
     * WRONG_PROTOCOL_VER for a band reporting less.
     */
    public static final int MIN_PROTOCOL_MAJOR = 1;
    /**
     * Longest time sendAndWait blocks for a transaction to end before it gives up and returns what
     * it has, usually null.
     */
    public static final long REQUEST_TIMEOUT_MS = 15000;
    /**
     * Base from which getHeartRateLimit subtracts the stored age.
     */
    public static final int MAX_HEART_RATE_BASE = 220;

    /**
     * MANDATORY makes startSync return without syncing; a successful install request in
     * onFirmwareStaged sets the status back to UNAVAILABLE.
     */
    public enum NewFirmwareStatus {
        UNAVAILABLE, AVAILABLE, MANDATORY
    }

    /**
     * Every request in this class goes out through this service's write, and its listener
     * callbacks drive the set-up chain.
     */
    final StreamService streamService;
    final ControlService controlService;
    final OtaService otaService;
    final DeviceInfoService deviceInfoService;
    /**
     * Owns replay state and the last record time, which requestReplay and logEvent both read.
     */
    final RecordHandler recordHandler;

    /**
     * Set by setFirmwareStatus and read by startSync from other threads, hence volatile.
     */
    volatile NewFirmwareStatus newFirmwareStatus = NewFirmwareStatus.UNAVAILABLE;

    /**
     * Becomes true only in onConnected, after the secure channel keys are set. Until then
     * isRequestAllowed lets only link requests through, and clearCachedData makes it false again.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Held true from a successful startSync until finishReplay, a failed replay or a refused
     * replay request clears it, so only one sync runs at a time.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Guards requestHeartRate so that a second query is refused while one is outstanding.
     */
    private final AtomicBoolean heartRateInProgress = new AtomicBoolean(false);
    /**
     * Set by startFirmwareUpdate and cleared when staging cannot start, on cancel, or once the
     * install request ends; isBusy reports it.
     */
    private final AtomicBoolean firmwareUpdating = new AtomicBoolean(false);

    /** Key made by the key exchange while pairing, until it is stored with the device row. */
    private volatile String pendingKey;
    /**
     * Assigned in the protocol version callback before the major version is checked, so it holds
     * the band's answer even when the link is then dropped.
     */
    private BtleLink.ProtocolVersion protocolVersion;
    /**
     * The band's current timer mode. It is read from the band after connecting, set by the app's
     * start/stop requests, and also set from records through the package-private setRecordingMode.
     */
    private volatile Settings.RecordingMode recordingMode = Settings.RecordingMode.NONE;
    /**
     * Seconds since the epoch, matching the System.currentTimeMillis() / 1000 used where it is
     * set.
     */
    private volatile long eventTime;
    private volatile Heartrate.HeartRateResponse heartRateResponse;
    /**
     * The response that heartRateResponse held before the latest successful query, so callers can
     * compare two readings.
     */
    private volatile Heartrate.HeartRateResponse lastHeartRateResponse;
    private volatile Heartrate.HeartRateNotification heartRateNotification;
    /**
     * Whole years computed in setUserProfile; null until a profile has been sent, which makes
     * getHeartRateLimit return null.
     */
    private volatile Integer age;
    private volatile boolean charging;
    private File firmwareFile;
    /**
     * Cache of stored epochs keyed by epoch number. It is concurrent because loadEpochs, the
     * requestEpochs callback and findEpoch all reach it, and clearCachedData empties it.
     */
    private final Map<Integer, Epoch> epochs = new ConcurrentHashMap<>();

    /**
     * The services receive this device before they are fully set up, so they must not call back
     * into it from their constructors.
     */
    public SpartaDevice(BluetoothDevice device, SystemInfo systemInfo, int rssi, Context context) {
        super(device, systemInfo, rssi, context);
        streamService = new StreamService(this);
        controlService = new ControlService(this);
        otaService = new OtaService(this);
        deviceInfoService = new DeviceInfoService(this);
        recordHandler = new RecordHandler(this);
    }

    /**
     * Called by DeviceManager through reflection (so public, as is the constructor) for every
     * advertisement: a Sparta band advertises its system info with a serial hash.
     */
    public static boolean isAdvertised(SystemInfo info) {
        // Accepts only a non-null info whose count field is non-zero.
        return info != null && info.count != 0;
    }

    /**
     * The registered device for the serial hash, or null when none is known or it is not a Sparta
     * band.
     */
    public static SpartaDevice getDevice(int serialHash) {
        // The manager may hold devices of other types under the same hash; the instanceof check
        // turns those into null rather than a cast failure.
        PridarixDevice device = SpartaManager.getInstance().getDevice(serialHash);
        return device instanceof SpartaDevice ? (SpartaDevice) device : null;
    }

    /**
     * The first connected Sparta band, or null.
     */
    public static SpartaDevice getInstance() {
        // Returns the first match in the manager's iteration order, so with several connected
        // bands the choice depends on that order.
        for (PridarixDevice device : SpartaManager.getInstance().getDevices(false)) {
            if (device instanceof SpartaDevice && ((SpartaDevice) device).isConnected()) {
                return (SpartaDevice) device;
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------------------------
    // Link set-up
    // -----------------------------------------------------------------------------------------

    /**
     * Called on the stream's reader thread; the set-up runs on the manager's thread so that the
     * reader stays free to deliver the answers.
     */
    void onStreamReady() {
        // Posting hands the chain to the manager's thread. Each later step runs in a transaction
        // callback, whose thread depends on StreamService.
        SpartaManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                requestProtocolVersion();
            }
        });
    }

    void onDeviceInfoRead() {
        // The three values are logged as read, and any of them may be null.
        JBLog.info(TAG, "Device info > serial " + deviceInfoService.serialNumber + ", firmware "
                + deviceInfoService.firmwareRevision + ", model " + deviceInfoService.modelNumber);
        // Only a non-null firmware revision is stored; serial and model stay in deviceInfoService
        // alone.
        if (deviceInfoService.firmwareRevision != null) {
            DeviceInfo.updateFirmwareVersion(deviceInfoService.firmwareRevision, this);
        }
    }

    private void requestProtocolVersion() {
        send(new BtleLink.ProtocolVersionRequest(), new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                // A successful transaction whose response has another type is handled as a
                // failure, the same as a timeout.
                if (!success || !(transaction.response instanceof BtleLink.ProtocolVersion)) {
                    disconnect(DisconnectReason.PROTOCOL_VER_REQ_FAILED);
                    return;
                }
                protocolVersion = (BtleLink.ProtocolVersion) transaction.response;
                // The event fires before the version is checked, so listeners see it even for a
                // band that is then rejected.
                SpartaManager.getInstance().onDeviceEvent(DeviceEvent.PROTOCOL_VERSION_READ, SpartaDevice.this);
                if (protocolVersion.major < MIN_PROTOCOL_MAJOR) {
                    disconnect(DisconnectReason.WRONG_PROTOCOL_VER);
                } else if (getPairingKey() == null) {
                    exchangeKey();
                } else {
                    authenticate();
                }
            }
        });
    }

    /**
     * Pairing: the phone makes a new random key and hands it to the band; the band takes it while
     * it is in pairing mode. The key is stored with the device row when the pairing is saved.
     */
    private void exchangeKey() {
        // PAIRING is reported before the request is sent, and PAIR_FAILED follows on failure, so
        // listeners can tell the two apart.
        SpartaManager.getInstance().onDeviceEvent(DeviceEvent.PAIRING, this);
        final BtleLink.KeyExchangeRequest request = new BtleLink.KeyExchangeRequest();
        send(request, new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                if (!success) {
                    SpartaManager.getInstance().onDeviceEvent(DeviceEvent.PAIR_FAILED, SpartaDevice.this);
                    disconnect(DisconnectReason.KEY_EXCHANGE_TIMEOUT);
                    return;
                }
                // The request's own payload becomes the key, in hex. getPairingKey returns
                // pendingKey before it looks in the database, so authenticate, called next, picks
                // up this key without a stored row.
                pendingKey = HexBin.toHexString(request.payload);
                // Registers the band with the manager before authentication, once the band has
                // taken the key.
                SpartaManager.getInstance().addSpartaDevice(SpartaDevice.this);
                authenticate();
            }
        });
    }

    /**
     * The phone sends its challenge encrypted with the pairing key. The band answers with its own
     * challenge, encrypted the same way, and the phone proves the key by returning both
     * challenges combined.
     */
    private void authenticate() {
        // The stored key is hex; a parse that yields null or the wrong length ends the link before
        // any request is sent.
        final byte[] key = HexBin.fromHexString(getPairingKey());
        if (key == null || key.length != BtleLink.KEY_SIZE) {
            disconnect(DisconnectReason.AUTHENTICATE_NULL_KEYREQ);
            return;
        }
        // One array of KEY_SIZE bytes serves as the CBC IV for both decryptions below.
        final byte[] zeroIv = new byte[BtleLink.KEY_SIZE];
        final BtleLink.AuthenticateRequest request = new BtleLink.AuthenticateRequest(key);
        send(request, new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                byte[] bandChallenge = null;
                // Only the first KEY_SIZE bytes of the answer are decrypted; a shorter or missing
                // payload leaves bandChallenge null.
                if (success && transaction.response.payload != null
                        && transaction.response.payload.length >= BtleLink.KEY_SIZE) {
                    byte[] encrypted = new byte[BtleLink.KEY_SIZE];
                    System.arraycopy(transaction.response.payload, 0, encrypted, 0, BtleLink.KEY_SIZE);
                    bandChallenge = SecuredStream.crypt(encrypted, key, zeroIv,
                            SecuredStream.DECRYPT, SecuredStream.MODE_CBC);
                }
                // bandChallenge is also null when crypt fails, which it reports by returning null
                // instead of throwing.
                if (bandChallenge == null) {
                    disconnect(DisconnectReason.AUTHENTICATE_NOT_SUCCESS);
                    return;
                }
                // The request's payload is decrypted with the same key and IV, giving back the
                // phone's own challenge in clear for the combined answer.
                byte[] phoneChallenge = SecuredStream.crypt(request.payload, key, zeroIv,
                        SecuredStream.DECRYPT, SecuredStream.MODE_CBC);
                sendChallenge(key, bandChallenge, phoneChallenge);
            }
        });
    }

    private void sendChallenge(final byte[] key, byte[] bandChallenge, byte[] phoneChallenge) {
        send(new BtleLink.ChallengeRequest(key, bandChallenge, phoneChallenge),
                new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                BtleLink.ChallengeResponse result = null;
                if (success) {
                    // The generic response is encoded back to bytes and decoded as a
                    // ChallengeResponse, so the result field is read however the stream typed the
                    // message.
                    byte[] raw = new byte[transaction.response.getLength()];
                    transaction.response.encode(raw);
                    result = new BtleLink.ChallengeResponse();
                    result.decode(raw);
                }
                // Only a result byte of 0 counts as success; a failed transaction leaves result
                // null and takes the same disconnect path.
                if (result == null || result.result != 0) {
                    disconnect(DisconnectReason.CHALLENGE_NOT_SUCCESS);
                    return;
                }
                openSecureChannel(key);
            }
        });
    }

    /**
     * The phone sends a fresh nonce and the band answers with a token. Both sides derive the two
     * direction keys from them with the pairing key; from then on every packet is encrypted.
     */
    private void openSecureChannel(final byte[] key) {
        final BtleLink.SecureChannelRequest request = new BtleLink.SecureChannelRequest();
        send(request, new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                if (!success || transaction.response.payload == null
                        || transaction.response.payload.length < BtleLink.KEY_SIZE) {
                    disconnect(DisconnectReason.SECURE_CHANNEL_REQ_FAILED);
                    return;
                }
                // The token is the first KEY_SIZE bytes of the answer; anything after them is
                // ignored.
                byte[] token = new byte[BtleLink.KEY_SIZE];
                System.arraycopy(transaction.response.payload, 0, token, 0, BtleLink.KEY_SIZE);
                // Session key: the phone's nonce encrypted with the pairing key in CBC mode, with
                // the token as IV.
                byte[] sessionKey = SecuredStream.crypt(request.nonce, key, token,
                        SecuredStream.ENCRYPT, SecuredStream.MODE_CBC);
                // IV: the token encrypted with the pairing key, with the nonce as IV. Swapping
                // either input or the order of arguments to setKeys would give keys the two ends
                // don't share.
                byte[] initVector = SecuredStream.crypt(token, key, request.nonce,
                        SecuredStream.ENCRYPT, SecuredStream.MODE_CBC);
                // Keys must be in place before onConnected, because every request it sends needs
                // the encrypted channel.
                streamService.setKeys(token, initVector, sessionKey);
                onConnected();
            }
        });
    }

    private void onConnected() {
        // Must come first: isRequestAllowed and isConnected read this flag, so without it the
        // requests below and startSync would be refused or skipped.
        connected.set(true);
        recordHandler.start();
        loadEpochs();
        SpartaManager.getInstance().onDeviceEvent(DeviceEvent.CONNECTED, this);
        // Runs after the CONNECTED event, and time, OTA notifications and speed are all set before
        // the user mode query and the sync.
        controlService.syncTime();
        otaService.enableControlNotifications();
        if (!SpartaLibrary.isSpeedChangeDisabled()) {
            // A null listener means no callback; whether the speed changes is reported later
            // through SpeedChangeCompleteResponse.
            send(new BtleLink.SetConnectionSpeedRequest(true), null);
        }
        send(new Settings.UserModeRequest(), new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                if (success && transaction.response instanceof Settings.UserModeResponse) {
                    byte mode = ((Settings.UserModeResponse) transaction.response).mode;
                    // The band's mode byte is matched against each enum code. An unknown code
                    // leaves recordingMode unchanged, and a failed query leaves it as it was.
                    for (Settings.RecordingMode m : Settings.RecordingMode.values()) {
                        if (m.getCode() == mode) {
                            recordingMode = m;
                        }
                    }
                }
            }
        });
        // The sync starts without waiting for the user mode answer.
        startSync();
    }

    /**
     * Link requests are always allowed; everything else waits for the secure channel.
     */
    boolean isRequestAllowed(BtleLink.Request request) {
        // Link requests are the commands from REQ_PROTOCOL_VERSION to REQ_ERROR_CURSOR, both ends
        // included. This range has to cover every command sent before onConnected sets the flag.
        return connected.get() || (request.command >= BtleLink.RequestType.REQ_PROTOCOL_VERSION
                && request.command <= BtleLink.RequestType.REQ_ERROR_CURSOR);
    }

    public boolean isConnected() {
        // The flag alone isn't enough: a GATT drop without clearCachedData would leave it set.
        return connected.get() && isGattConnected();
    }

    public boolean isBusy() {
        // True while a record sync or a firmware update holds its flag; a heart-rate query doesn't
        // count.
        return syncing.get() || firmwareUpdating.get();
    }

    // -----------------------------------------------------------------------------------------
    // Requests
    // -----------------------------------------------------------------------------------------

    private boolean send(BtleLink.Request request, StreamService.OnTransactionListener listener) {
        // Returns false when the service doesn't take the request, and then no listener callback
        // is to be expected.
        return streamService.write(request, listener);
    }

    /**
     * Sends a request and blocks until its transaction ends. Only for worker threads (OTA
     * staging), never for the manager's or the stream reader's thread.
     */
    private BtleLink.Response sendAndWait(BtleLink.Request request) {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand the response back to this thread.
        final BtleLink.Response[] result = new BtleLink.Response[1];
        boolean queued = send(request, new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                // The listener copes with a null transaction and still counts the latch down, so
                // the waiting thread is released either way.
                if (transaction != null) {
                    result[0] = transaction.response;
                }
                done.countDown();
            }
        });
        // A request that was never queued returns null at once instead of waiting out the timeout.
        if (!queued) {
            return result[0];
        }
        try {
            // The await's boolean result is ignored: on timeout result[0] is normally still null,
            // so timeout and failure look the same to callers.
            done.await(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Puts the interrupt flag back for the worker thread's owner and returns whatever has
            // arrived, often null.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /**
     * Dispatches the band's unsolicited messages.
     */
    void onNotification(BtleLink.Response response) {
        if (response instanceof Alert.BatteryReading) {
            Alert.BatteryReading reading = (Alert.BatteryReading) response;
            BatteryInfo info = new BatteryInfo();
            // The masks read the fields as unsigned, so a level byte of -1 becomes 255. The
            // voltage is later divided by 1000 in getBatteryVoltage, so 3700 reads as 3.7.
            info.level = reading.level & 0xff;
            info.voltage = reading.voltage & 0xffff;
            info.timestamp = System.currentTimeMillis() / 1000;
            batteryInfo = info;
            // Any non-zero state byte counts as charging.
            charging = reading.state != 0;
            DeviceInfo.updateBatteryPercent(this, info.level);
            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.BATTERY_READING, this);
        } else if (response instanceof Heartrate.HeartRateNotification) {
            heartRateNotification = (Heartrate.HeartRateNotification) response;
            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.HEART_RATE_PROGRESS, this);
        } else if (response instanceof Alarms.SmartAlarmFiredResponse) {
            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.ALARM_FIRED_INITIAL, this);
        } else if (response instanceof Alarms.IdleAlertFiredResponse) {
            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.REMINDER_MOVE, this);
        } else if (response instanceof Alarms.ReminderFiredResponse) {
            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.REMINDER_GENERIC, this);
        } else if (response instanceof Tick.ActivitySummary) {
            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.DAILY_SUMMARY, this);
        } else if (response instanceof BtleLink.SpeedChangeCompleteResponse) {
            boolean fast = ((BtleLink.SpeedChangeCompleteResponse) response).speed == BtleLink.SPEED_FAST;
            SpartaManager.getInstance().onDeviceEvent(fast ? DeviceEvent.SPEED_FAST_CHANGED
                    : DeviceEvent.SPEED_NORMAL_CHANGED, this);
        } else if (response.command == LemondLink_TICK_RECORD && response.payload != null
                && response.payload.length >= Tick.TickRecord.SIZE) {
            recordHandler.onNewRecord(Tick.TickRecord.parse(response.payload, 0));
        } else if (response instanceof com.pridarix.ble.sparta.protocol.Motion.BeginWalkingNotification) {
            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.BEGIN_WALKING, this);
        } else if (response instanceof com.pridarix.ble.sparta.protocol.Motion.EndWalkingNotification) {
            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.END_WALKING, this);
        } else {
            // Unknown notifications are only logged, so a new message type does nothing until it
            // gets a branch here.
            JBLog.debug(TAG, "onNotification > not handled: " + response.toString());
        }
    }

    /** Real-time tick record notification (TICK_1). */
    private static final byte LemondLink_TICK_RECORD = 0x31;

    // -----------------------------------------------------------------------------------------
    // Records
    // -----------------------------------------------------------------------------------------

    @Override
    public void startSync() {
        // Nothing is reported when the sync is skipped here, whether the band is disconnected, a
        // mandatory firmware update is pending or replay is turned off.
        if (!isConnected() || newFirmwareStatus == NewFirmwareStatus.MANDATORY
                || SpartaLibrary.isReplayDisabled()) {
            return;
        }
        // compareAndSet lets just one caller start the replay; a call while a sync runs does
        // nothing and sends no event.
        if (syncing.compareAndSet(false, true)) {
            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.SYNC_START, this);
            recordHandler.startReplay();
        }
    }

    /**
     * Asks the band to replay its records from the last stored one up to now.
     */
    void requestReplay() {
        // Both bounds are in seconds, so start must be a time in seconds from the record handler.
        final long start = recordHandler.getLastRecordTime();
        final long now = System.currentTimeMillis() / 1000;
        logEvent(EventLog.EventName.REPLAY);
        boolean sent = send(new Tick.ReplayRequest(start, now, (byte) 0), new StreamService.OnTransactionListener() {
            @Override
            public void onRead(StreamService.Transaction transaction) {
                // The handler is told how many minutes the replay spans: a start 7200 seconds
                // before now gives 120.
                recordHandler.onReplayBegin((int) ((now - start) / 60), start);
            }

            @Override
            public void onContinue(StreamService.Transaction transaction) {
                // Partial replay answers are passed on as they arrive; the final one comes through
                // onEnd instead.
                if (transaction.response instanceof Tick.ReplayResponse) {
                    recordHandler.onReplayResponse((Tick.ReplayResponse) transaction.response);
                }
            }

            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                // On success the last response is handed over before onReplayEnd, so the handler
                // has every chunk before it wraps up.
                if (success && transaction.response instanceof Tick.ReplayResponse) {
                    recordHandler.onReplayResponse((Tick.ReplayResponse) transaction.response);
                    recordHandler.onReplayEnd();
                } else {
                    // A failed replay stops the handler, frees the sync flag so startSync can run
                    // again, and reports SYNC_FAILED.
                    recordHandler.stopReplay();
                    syncing.set(false);
                    SpartaManager.getInstance().onDeviceEvent(DeviceEvent.SYNC_FAILED, SpartaDevice.this);
                }
            }
        });
        // A request the stream refuses never reaches the listener, so the flag is freed here,
        // without a SYNC_FAILED event.
        if (!sent) {
            syncing.set(false);
        }
    }

    void finishReplay() {
        // Clears the flag that startSync set, then reports SYNC_SUCCEEDED.
        recordHandler.stopReplay();
        syncing.set(false);
        SpartaManager.getInstance().onDeviceEvent(DeviceEvent.SYNC_SUCCEEDED, this);
    }

    /**
     * Called by the app once it has imported the synced records: the sync is logged as complete,
     * with the time of the last record it took.
     */
    public void onImportFinished() {
        JBLog.debug(TAG, "onImportFinished");
        // logEvent records the record handler's last record time with the event.
        logEvent(EventLog.EventName.SYNC);
    }

    private void loadEpochs() {
        // Entries are added or replaced by number but never removed, so calling this again only
        // refreshes the cache.
        Epoch[] stored = Epoch.getEpochs(getUserXid(), getProductId());
        if (stored != null) {
            for (Epoch epoch : stored) {
                epochs.put(epoch.number, epoch);
            }
        }
    }

    Epoch getEpoch(int epochId) {
        // Looks in the cache only; findEpoch is the variant that reloads from storage on a miss.
        return epochs.get(epochId);
    }

    public Epoch findEpoch(int epochId) {
        // On a miss the cache is reloaded from storage once; an epoch missing from both still
        // gives null.
        Epoch epoch = epochs.get(epochId);
        if (epoch == null) {
            loadEpochs();
            epoch = epochs.get(epochId);
        }
        return epoch;
    }

    /**
     * Fetches the band's epochs after the last one stored and saves them.
     */
    void requestEpochs() {
        Epoch last = Epoch.getLastEpoch(getUserXid(), getProductId());
        // With nothing stored the request starts at index 0; otherwise it starts at the last
        // stored epoch's number.
        int index = last == null ? 0 : last.number;
        send(new Tick.EpochRequest(index), new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                if (success && transaction.response instanceof Tick.EpochResponse) {
                    Tick.EpochResponse response = (Tick.EpochResponse) transaction.response;
                    for (Tick.EpochEntry entry : response.parseEpochs()) {
                        Epoch epoch = new Epoch(entry, getProductId());
                        // Only epochs that save successfully are cached. A failed request adds
                        // nothing and reports no event.
                        if (epoch.save()) {
                            epochs.put(epoch.number, epoch);
                        }
                    }
                }
            }
        });
    }

    public Settings.RecordingMode getRecordingMode() {
        return recordingMode;
    }

    /**
     * Mode change reported by the band's own records; nothing is sent.
     */
    void setRecordingMode(Settings.RecordingMode mode, long startDate) {
        // Updates local state only; startDate is expected in seconds, like eventTime.
        recordingMode = mode;
        eventTime = startDate;
    }

    /**
     * Starts a sleep or workout timer on the band, or stops the running one for NONE.
     */
    public boolean setRecordingMode(final Settings.RecordingMode mode) {
        // Stopping sends the mode that is running now, not NONE, so the band is told which timer
        // to end.
        BtleLink.Request request = mode == Settings.RecordingMode.NONE
                ? new Settings.StopTimerRequest(recordingMode) : new Settings.StartTimerRequest(mode);
        return send(request, new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                if (!success) {
                    SpartaManager.getInstance().onDeviceEvent(mode == Settings.RecordingMode.NONE
                            ? DeviceEvent.BAND_EVENT_STOP_MODE_FAILED : DeviceEvent.BAND_EVENT_START_MODE_FAILED,
                            SpartaDevice.this);
                    return;
                }
                // Local state changes only after the band confirms, and eventTime is taken from
                // the phone's clock.
                recordingMode = mode;
                eventTime = System.currentTimeMillis() / 1000;
                // SLEEP and WORKOUT have their own events; NONE and any other mode report
                // BAND_EVENT_RESET_MODE.
                SpartaManager.getInstance().onDeviceEvent(mode == Settings.RecordingMode.SLEEP
                        ? DeviceEvent.BAND_EVENT_SLEEP_MODE : mode == Settings.RecordingMode.WORKOUT
                        ? DeviceEvent.BAND_EVENT_ACTIVITY_MODE : DeviceEvent.BAND_EVENT_RESET_MODE, SpartaDevice.this);
            }
        });
    }

    /**
     * Seconds: when the band last entered or left a recording mode.
     */
    public long getEventTime() {
        return eventTime;
    }

    // -----------------------------------------------------------------------------------------
    // Settings
    // -----------------------------------------------------------------------------------------

    private boolean sendSetting(BtleLink.Request request, final DeviceEvent start,
            final DeviceEvent succeeded, final DeviceEvent failed) {
        // The start event fires even when send refuses the request, and in that case neither the
        // success nor the failure event follows.
        SpartaManager.getInstance().onDeviceEvent(start, this);
        return send(request, new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                SpartaManager.getInstance().onDeviceEvent(success ? succeeded : failed, SpartaDevice.this);
            }
        });
    }

    public void setCurrentDateTime() {
        controlService.syncTime();
    }

    public boolean setUserProfile(boolean female, short heightCm, short weightKg, Calendar dob) {
        Calendar now = Calendar.getInstance();
        // Whole years, less one when this year's day-of-year is still before the birth
        // day-of-year; a birthday on day 69 checked on day 32 gives one year fewer than the year
        // difference.
        int years = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) {
            years--;
        }
        // Stored before the request is sent, so getHeartRateLimit uses it even if the band rejects
        // the profile.
        age = years;
        // Stride in centimetres from height, the usual 0.415 x height estimate.
        byte stride = (byte) Math.round(heightCm * 0.415f);
        // The first argument is the negation of female. A height of 180 cm gives a stride of 74.7,
        // rounded to 75.
        return sendSetting(new Settings.PersonRequest(!female, heightCm, weightKg, (byte) years, stride, (short) 0),
                DeviceEvent.SET_PERSON_SYNC_START, DeviceEvent.SET_PERSON_SYNC_SUCCEEDED,
                DeviceEvent.SET_PERSON_SYNC_FAILED);
    }

    public boolean setGoals(int sleepGoal, int stepGoal) {
        // DailyGoals takes the step goal first and the sleep goal second, the reverse of this
        // method's parameter order.
        return sendSetting(new Settings.DailyGoals(stepGoal, sleepGoal), DeviceEvent.DAILY_GOALS_SYNC_START,
                DeviceEvent.DAILY_GOALS_SYNC_SUCCEEDED, DeviceEvent.DAILY_GOALS_SYNC_FAILED);
    }

    public boolean setIdleAlerts(Alarms.IdleAlertCommand[] alerts) {
        return sendSetting(new Alarms.SetIdleAlertRequest(alerts), DeviceEvent.IDLE_ALERT_SYNC_START,
                DeviceEvent.IDLE_ALERT_SYNC_SUCCEEDED, DeviceEvent.IDLE_ALERT_SYNC_FAILED);
    }

    public boolean setSmartAlarms(Alarms.SmartAlarmCommand[] alarms) {
        return sendSetting(new Alarms.SetAlarmRequest(alarms), DeviceEvent.ALARM_SYNC_START,
                DeviceEvent.ALARM_SYNC_SUCCEEDED, DeviceEvent.ALARM_SYNC_FAILED);
    }

    public boolean setReminders(Alarms.ReminderCommand[] reminders) {
        return sendSetting(new Alarms.SetReminderRequest(reminders), DeviceEvent.REMINDER_SYNC_START,
                DeviceEvent.REMINDER_SYNC_SUCCEEDED, DeviceEvent.REMINDER_SYNC_FAILED);
    }

    public boolean sendAlert(Alert.AlertType alertType) {
        return send(new Alert.AlertCommand(alertType.getCode()), null);
    }

    /**
     * A request given as hex payload bytes under the command messageId.
     */
    public boolean sendHexMessage(String hexString, byte messageId) {
        // A hex string that won't parse is refused here, and nothing is sent.
        byte[] payload = HexBin.fromHexString(hexString);
        if (payload == null) {
            return false;
        }
        return send(new RawRequest(messageId, payload), null);
    }

    /**
     * A text notification shown on the band: the message and the name it comes from.
     */
    public boolean sendStringMessage(String message, String sender) {
        if (message == null || sender == null) {
            return false;
        }
        // Sender bytes come before message bytes. String.getBytes() uses the platform default
        // charset.
        return sendSetting(new Notifications.SetSMSNotification(sender.getBytes(), message.getBytes()),
                DeviceEvent.SET_SMS_DATA_SYNC_START, DeviceEvent.SET_SMS_DATA_SYNC_SUCCEEDED,
                DeviceEvent.SET_SMS_DATA_SYNC_FAILED);
    }

    static class RawRequest extends BtleLink.Request {
        RawRequest(byte command, byte[] payload) {
            super(RawRequest.class, command);
            this.payload = payload;
            // The payload length is stored as a byte.
            this.length = (byte) payload.length;
        }
    }

    public void reset(MaintenanceCmd.DeviceResetType type) {
        send(new MaintenanceCmd.ResetDeviceRequest(type), new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                // The result is reported only as an event; the method itself returns nothing.
                SpartaManager.getInstance().onDeviceEvent(success ? DeviceEvent.RESET_OK : DeviceEvent.RESET_FAIL,
                        SpartaDevice.this);
            }
        });
    }

    // -----------------------------------------------------------------------------------------
    // Heart rate
    // -----------------------------------------------------------------------------------------

    private boolean requestHeartRate(byte option, final DeviceEvent start, final DeviceEvent succeeded,
            final DeviceEvent failed) {
        // A second query while one is outstanding returns false at once and fires no event.
        if (!heartRateInProgress.compareAndSet(false, true)) {
            return false;
        }
        SpartaManager.getInstance().onDeviceEvent(start, this);
        boolean sent = send(new Heartrate.HeartRateRequest(option), new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                // The flag is cleared before the events fire, so a listener may start a new query
                // straight away.
                heartRateInProgress.set(false);
                if (success && transaction.response instanceof Heartrate.HeartRateResponse) {
                    // The previous reading moves to lastHeartRateResponse, and a failed query
                    // leaves both fields as they were.
                    lastHeartRateResponse = heartRateResponse;
                    heartRateResponse = (Heartrate.HeartRateResponse) transaction.response;
                    SpartaManager.getInstance().onDeviceEvent(succeeded, SpartaDevice.this);
                } else {
                    SpartaManager.getInstance().onDeviceEvent(failed, SpartaDevice.this);
                }
            }
        });
        // A refused request never reaches the listener, so the flag is cleared here.
        if (!sent) {
            heartRateInProgress.set(false);
        }
        return sent;
    }

    public boolean getCurrentHeartRate() {
        return requestHeartRate(Heartrate.HeartRateQueryOption.QUERY_OPTION_1,
                DeviceEvent.HEART_RATE_CURRENT_SYNC_START, DeviceEvent.HEART_RATE_CURRENT_SYNC_SUCCEEDED,
                DeviceEvent.HEART_RATE_CURRENT_SYNC_FAILED);
    }

    public boolean cancelGetHeartRate() {
        // Clearing the flag first lets the cancel request through while a query is still pending.
        // That query's own callback clears the flag again when it ends.
        heartRateInProgress.set(false);
        return requestHeartRate(Heartrate.HeartRateQueryOption.QUERY_OPTION_0,
                DeviceEvent.HEART_RATE_CANCEL_START, DeviceEvent.HEART_RATE_CANCEL_SUCCEEDED,
                DeviceEvent.HEART_RATE_CANCEL_FAILED);
    }

    public boolean isHeartRateRequestInProgress() {
        return heartRateInProgress.get();
    }

    public boolean isWorkoutHeartRateActive() {
        // The volatile field is read once into a local, so the null check and isActive() work on
        // the same object.
        Heartrate.HeartRateResponse response = heartRateResponse;
        return response != null && response.isActive() && recordingMode == Settings.RecordingMode.WORKOUT;
    }

    public Heartrate.HeartRateResponse getHeartRateResponse() {
        return heartRateResponse;
    }

    public Heartrate.HeartRateResponse getLastHeartRateResponse() {
        return lastHeartRateResponse;
    }

    public Heartrate.HeartRateNotification getHeartRateNotification() {
        return heartRateNotification;
    }

    /**
     * 220 minus the age from the profile last sent, or null before a profile was sent.
     */
    public Integer getHeartRateLimit() {
        // With age 33 this gives 187.
        return age == null ? null : MAX_HEART_RATE_BASE - age;
    }

    // -----------------------------------------------------------------------------------------
    // Firmware
    // -----------------------------------------------------------------------------------------

    public void setFirmwareStatus(NewFirmwareStatus status, long lastSyncTimeSec) {
        newFirmwareStatus = status;
        // The replay cursor is moved to the given time in seconds whatever the status is.
        recordHandler.resetReplayCursor(lastSyncTimeSec);
    }

    public boolean startFirmwareUpdate(File file) {
        if (!firmwareUpdating.compareAndSet(false, true)) {
            return false;
        }
        // Kept so that getFirmwareBytes can read the image back while it is being staged.
        firmwareFile = file;
        try {
            if (otaService.startImageUpload(file)) {
                return true;
            }
        } catch (IOException e) {
            JBLog.error(TAG, "startFirmwareUpdate > " + e.getMessage());
        }
        // Reached when the upload didn't start or threw, so the flag is freed for a later attempt.
        firmwareUpdating.set(false);
        return false;
    }

    public void cancelFirmwareUpdate() {
        otaService.cancelStaging();
        firmwareUpdating.set(false);
        // Cancelling always reports OTA_UPGRADE_FAILED.
        SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_UPGRADE_FAILED, this);
    }

    /**
     * The image given to the last startFirmwareUpdate, or null.
     */
    public byte[] getFirmwareBytes() {
        File file = firmwareFile;
        if (file == null || !file.exists()) {
            return null;
        }
        // The array takes the file's length as an int.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked for, so the loop keeps going until the array
            // is full or the stream ends.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        } catch (IOException e) {
            JBLog.error(TAG, "getFirmwareBytes > " + e.getMessage());
            return null;
        }
    }

    Ota.GetStageFirmwareInfoResponse getStageFirmwareInfo() {
        BtleLink.Response response = sendAndWait(new Ota.GetStageFirmwareInfo());
        if (response instanceof Ota.GetStageFirmwareInfoResponse) {
            Ota.GetStageFirmwareInfoResponse info = (Ota.GetStageFirmwareInfoResponse) response;
            // The staged image info is also handed to otaService so it can track the staging.
            otaService.setStageInfo(info);
            return info;
        }
        // Only a missing response (timeout or refused request) drops the link; a response of
        // another type just returns null.
        if (response == null) {
            disconnect(DisconnectReason.OTA_FW_INFO_REQ_FAILED);
        }
        return null;
    }

    /**
     * Announces the image to stage: its digest and size.
     */
    BtleLink.Response setStageFirmwareInfo(byte[] digest, byte[] imageBytes) throws IOException {
        ByteArrayOutputStream check = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(check);
        out.write(digest);
        // writeInt always adds 4 bytes, so the size check below passes only when the digest is
        // exactly DIGEST_SIZE bytes long.
        out.writeInt(imageBytes.length);
        out.close();
        // The bad digest is rejected before anything is sent, so the band is never told a wrong
        // size.
        if (check.size() != Ota.DIGEST_SIZE + 4) {
            throw new IOException("Digest must be " + Ota.DIGEST_SIZE + " bytes");
        }
        return sendAndWait(new Ota.SetStageFirmwareInfo(digest, imageBytes.length));
    }

    Ota.OtaProgressResponse getOtaProgress() {
        BtleLink.Response response = sendAndWait(new Ota.GetOtaProgress());
        // Null covers timeouts, refusals and any other response type.
        return response instanceof Ota.OtaProgressResponse ? (Ota.OtaProgressResponse) response : null;
    }

    BtleLink.Response eraseStagedFirmware() {
        return sendAndWait(new Ota.EraseStageFirmware());
    }

    /**
     * The band holds the whole image: ask it to install it. It restarts, so the link drops.
     */
    void onFirmwareStaged(Ota.GetStageFirmwareInfoResponse stageInfo) {
        byte[] digest = stageInfo != null ? stageInfo.digest : null;
        // Without a digest no install request is sent; the flag is freed and the failure reported.
        if (digest == null) {
            firmwareUpdating.set(false);
            SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_UPGRADE_FAILED, this);
            return;
        }
        SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_UPGRADE_START, this);
        send(new Ota.PerformFirmwareUpdate(digest), new StreamService.OnSimpleTransactionListener() {
            @Override
            public void onEnd(StreamService.Transaction transaction, boolean success) {
                // The flag is cleared before either outcome is reported.
                firmwareUpdating.set(false);
                if (success) {
                    newFirmwareStatus = NewFirmwareStatus.UNAVAILABLE;
                    SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_UPGRADE_SUCCEEDED, SpartaDevice.this);
                    // The link is closed from this side once the band accepts the install, with
                    // FW_UPDATE_START as the reason.
                    disconnect(DisconnectReason.FW_UPDATE_START);
                } else {
                    SpartaManager.getInstance().onDeviceEvent(DeviceEvent.OTA_UPGRADE_FAILED, SpartaDevice.this);
                }
            }
        });
    }

    // -----------------------------------------------------------------------------------------
    // PridarixDevice
    // -----------------------------------------------------------------------------------------

    @Override
    public String getName() {
        // Null when no BluetoothDevice is held.
        return device == null ? null : device.getName();
    }

    @Override
    public String getDisplayName() {
        String name = deviceInfoService.modelNumber;
        // Prefers the model number from device information and falls back to the Bluetooth name.
        return name != null ? name : getName();
    }

    @Override
    protected String getPairingKey() {
        // During pairing the key lives only in memory, and it takes priority over any stored row.
        if (pendingKey != null) {
            return pendingKey;
        }
        DeviceInfo info = DeviceInfo.fromDb(getUserXid(), getProductId());
        // Null when there is no stored row, which sends the link set-up into key exchange.
        return info == null ? null : info.key;
    }

    @Override
    public void eraseKey() {
        // The key in memory is cleared too, so getPairingKey can't keep returning it after
        // erasure.
        pendingKey = null;
        super.eraseKey();
    }

    @Override
    public int getBatteryLevel() {
        // A live reading wins over the stored percent, and -1 means that neither exists.
        if (batteryInfo != null) {
            return batteryInfo.level;
        }
        DeviceInfo info = DeviceInfo.fromDb(getUserXid(), getProductId());
        return info == null ? -1 : info.batteryPercent;
    }

    @Override
    public float getBatteryVoltage() {
        // Zero until the band sends a battery reading.
        return batteryInfo == null ? 0 : batteryInfo.voltage / 1000f;
    }

    /**
     * From the state byte of the last battery reading.
     */
    @Override
    public boolean isCharging() {
        return charging;
    }

    @Override
    public float getTemperature() {
        // Always 0, as no reading is taken from this band.
        return 0;
    }

    @Override
    public boolean isWorn() {
        // Always false, as no reading is taken from this band.
        return false;
    }

    @Override
    public String getSerialNumber() {
        return deviceInfoService.serialNumber;
    }

    /**
     * The serial, as PridarixDevice's callers read it (band type and bid come from it).
     */
    @Override
    public String getFirmwareVersion() {
        if (deviceInfoService.serialNumber != null) {
            return deviceInfoService.serialNumber;
        }
        // Falls back to the stored serial before device information has been read.
        DeviceInfo info = DeviceInfo.fromDb(getUserXid(), getProductId());
        return info == null ? null : info.serialNumber;
    }

    @Override
    public String getHardwareVersion() {
        // Masked to the low 16 bits, so -1 prints as 65535.
        return Integer.toString(systemInfo.hardwareVersion & 0xffff);
    }

    @Override
    public String getSoftwareVersion() {
        return deviceInfoService.softwareRevision;
    }

    /**
     * The firmware revision, as PridarixDevice's callers read it (the band's firmware version).
     */
    @Override
    public String getModelName() {
        // Falls back to the version stored by onDeviceInfoRead before device information is read
        // again.
        return deviceInfoService.firmwareRevision != null ? deviceInfoService.firmwareRevision
                : DeviceInfo.getFirmwareVersion(this);
    }

    @Override
    public String getColor() {
        return deviceInfoService.manufacturerName;
    }

    @Override
    public BandType getBandType() {
        // The raw hardware version, without the mask used in getHardwareVersion, is compared with
        // each type's band id. Default is the fallback when none matches.
        int bandId = systemInfo.hardwareVersion;
        for (BandType type : BandType.values()) {
            if (type.getBandId() == bandId) {
                return type;
            }
        }
        return BandType.Default;
    }

    @Override
    protected void setAlertFlags(boolean alertMorning, boolean alertAway) {
        if (isConnected()) {
            // Only alertMorning is sent, with 0 as the second value, and nothing is sent while
            // disconnected.
            send(new Tick.RealTimeSummaryStateRequest(alertMorning, 0), null);
        }
    }

    @Override
    public void clearCachedData() {
        // Clearing connected first makes isRequestAllowed refuse non-link requests before the
        // stream is reset.
        connected.set(false);
        syncing.set(false);
        heartRateInProgress.set(false);
        streamService.reset();
        recordHandler.stop();
        epochs.clear();
    }

    @Override
    public void reset() {
        reset(MaintenanceCmd.DeviceResetType.SOFT);
    }

    @Override
    public void logEvent(EventLog.EventName eventName) {
        // Each call saves a new EventLog row with the app's foreground state and the last record
        // time at that moment.
        new EventLog(this, eventName, SpartaManager.getInstance().isForeground() ? EventLog.AppState.FG
                : EventLog.AppState.BG, recordHandler.getLastRecordTime()).save();
    }
}
