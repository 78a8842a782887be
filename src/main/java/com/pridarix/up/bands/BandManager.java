/*
 * Routes wearable device activity from two device libraries into a single BandEvent stream, keeps
 * one JBand wrapper per known band, and drives pairing, user switching, sync bookkeeping and
 * analytics from it. Sparta-family devices report through deviceEventListener, which translates
 * each DeviceEvent, updates recording, pairing-failure and sync flags, and forwards to
 * onBandEvent. onBandEvent sets sticky fields on the band on the caller's thread, then posts the
 * per-event side effects, listener dispatch and system-event recording to the single bandThread,
 * and posts post-sync work further on to importThread. The createBandFrom* factories and
 * getBandBySerial fill bandCache, and every access to it locks on the map itself. init must run
 * before getInstance, and each onBandEvent call that gets past its null check acquires the wake
 * lock that its posted runnable releases.
 */
package com.pridarix.up.bands;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABDeviceInfo;
import com.telnonex.activeband.ABLibrary;
import com.pridarix.ble.common.DeviceManager;
import com.pridarix.ble.common.PridarixDevice;
import com.pridarix.ble.sparta.SpartaDevice;
import com.pridarix.ble.sparta.SpartaLibrary;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.ble.sparta.datamodel.ErrorRecord;
import com.pridarix.ble.sparta.protocol.TickRecordGap;
import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.UPService;
import com.pridarix.up.api.BandEventRequest;
import com.pridarix.up.bandless.BandlessStepCollector;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.BandTimestamp;
import com.pridarix.up.datamodel.LastKnownBandSyncInfo;
import com.pridarix.up.datamodel.SleepProcessingState;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.heartrates.HeartHealthUtils;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.FabricCustomLog;
import com.pridarix.up.utils.LocationUtils;
import com.pridarix.up.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance exists per process; the constructor is private and only init builds it.
 */
public class BandManager {

    public static final String logTag = BandManager.class.getSimpleName();
    /**
     * Assigned only by init; getInstance throws until then, and a second init replaces the
     * instance along with its handler threads and wake lock.
     */
    private static BandManager instance;
    /**
     * Read only when ArmstrongApplication.debugEnabled is set: getBand then returns a MockJBand of
     * this type, or null if setDefaultBandType was given null.
     */
    private static BandType defaultBandType = BandType.Armstrong;

    /**
     * A weak reference, so this alone does not keep a band alive; once the cache and all callers
     * drop it, getLastSelectedBand returns null. It is set on PAIRING_SUCCESSFUL and cleared by
     * deleteAllBands.
     */
    private WeakReference<JBand> currentBandRef = new WeakReference<>(null);
    /**
     * Weak references let a registered screen or service be collected without unregistering.
     * Referents that are gone, or that removeBandListener cleared, are pruned during dispatch in
     * onBandEvent. Adding, clearing and dispatching also lock on this queue.
     */
    private final Queue<WeakReference<OnBandEventListener>> listenerRefs = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by serial for ActiveBand devices, database records and wear bands, but by
     * getFirmwareVersion() for Pridarix devices. Every read and write locks on this map.
     */
    private final Map<String, JBand> bandCache = new HashMap<>();

    /**
     * Epoch seconds, set on SYNC_START in recordBandSystemEvent and passed along with the
     * SYNC_SUCCEEDED and failure sync analytics events.
     */
    private long syncStartTime = 0;
    /**
     * Epoch seconds, set on LONG_SYNC_START and reported with LONG_SYNC_END.
     */
    private long longSyncStartTime = 0;
    /**
     * Used only in log lines. It goes up on every acquire and down only when release does not
     * throw.
     */
    private int wakeLockCount = 0;

    private PowerManager.WakeLock wakeLock;
    /**
     * Cleared on the band or import thread when a sync ends. While it is true, a CONNECTED event
     * skips setting the LED mode.
     */
    protected boolean syncInProgress = false;
    //to check user switching situation
    public boolean userSwitching = false;
    /**
     * Milliseconds at the last CONNECTING event; 0 means no connect is being timed. Example:
     * CONNECTING at 10000 and CONNECTED at 14500 log 4500 / 1000 = 4 seconds, and the value then
     * goes back to 0.
     */
    private long connectStartTime = 0;

    /**
     * Mirrors the recording state of whichever Sparta band last reported a mode event.
     * getRecordingStateName and getRecordingStateCode read it, and it starts as UNKNOWN.
     */
    protected JBand.RecordingState recordingState = JBand.RecordingState.UNKNOWN;

    /**
     * Set by every startPairing call. The Sparta failure events do not say which type was being
     * paired, so failures are filed under this type.
     */
    private BandType pairingBandType = null;

    /**
     * Receives every Sparta device event before it is translated, including the ones the listener
     * drops without forwarding.
     */
    private SpartaHealthDetector healthDetector;
    /**
     * Starts as WAKE and is rewritten only by sleepProcessingListener.
     */
    private JBand.AutoSleepState autoSleepState = JBand.AutoSleepState.WAKE;

    /**
     * Atomic because it is written from the Sparta listener callback (LONG_SYNC_START and
     * LONG_SYNC_END) and from the band thread (BAND_DELETED and RESET_OK).
     */
    private AtomicBoolean syncRunning = new AtomicBoolean(false);
    public boolean isSyncRunning() {
        return syncRunning.get();
    }

    public void setSyncRunning(boolean val) {
        syncRunning.set(val);
    }

    public JBand.AutoSleepState getAutoSleepState() {
        return this.autoSleepState;
    }

    /**
     * Resets the state to WAKE before parsing, so a null result or a missing sleep_onset_state
     * leaves WAKE rather than the previous value.
     */
    private ArmstrongTask.OnTaskResultListener<SleepProcessingState> sleepProcessingListener = new ArmstrongTask.OnTaskResultListener<SleepProcessingState>() {
        @Override
        public void onResult(SleepProcessingState sleepState, ArmstrongTask<SleepProcessingState> task) {
            autoSleepState = JBand.AutoSleepState.WAKE;
            JBLog.debug(logTag, "AUTO-SLEEP: onResult: sleepState obj =" + sleepState);
            if (sleepState != null && sleepState.sleep_onset_state != null) {
                JBLog.debug(logTag, "AUTO-SLEEP: sleepState found = " + sleepState.sleep_onset_state);
                autoSleepState = JBand.AutoSleepState.parseState(sleepState.sleep_onset_state);
                JBLog.debug(logTag, "AUTO-SLEEP: autoSleepState = " + autoSleepState);
            } else {
                JBLog.debug(logTag, "AUTO-SLEEP: sleepState = NULL");
            }
        }
    };

    /**
     * Registered with SpartaManager by getBandBySerial for Sparta records and by startPairing for
     * Sparta types. Device events reach BandManager only through this listener.
     */
    private DeviceManager.OnDeviceEventListener deviceEventListener = new DeviceManager.OnDeviceEventListener() {

        @Override
        public void onDeviceEvent(DeviceManager.DeviceEvent what, PridarixDevice device) {

            // stubOnFailure is true, so a null device or an empty firmware version yields a
            // BandStub rather than null. Sparta bands are cached under getFirmwareVersion(), not
            // under bid. A deleted device's band already left the cache when it was unpaired, so
            // none is made (and cached) for it again.
            JBand band = what == DeviceManager.DeviceEvent.DELETED ? new BandStub() : createBandFromPridarixDevice(device, null, true);
            String logMessage = "UP3SpartaEvent: " + what.toString();

            // The health detector sees the raw event, even for the cases below that return before
            // forwarding.
            healthDetector.onDeviceEvent(what, device);

            // Pass the event along to all listeners
            BandEvent bandEvent = BandEvent.fromDeviceEvent(what);

            // The value appended to the log is only added for the four sync events; every other
            // event logs just its name.
            if (bandEvent == BandEvent.SYNC_PROGRESS || bandEvent == BandEvent.SYNC_FAILED
                || bandEvent == BandEvent.SYNC_START || bandEvent == BandEvent.SYNC_SUCCEEDED) {
                logMessage = logMessage + " : " + device.getBatteryVoltage() + "%";
            }

            JBLog.debugToLogcat(logTag, logMessage);

            // Cases that break go on to onBandEvent and reach listeners. Cases that return stop
            // here, so listeners never see those events.
            switch (what) {
                case PAIRED:
                case PAIRING:
                case FOUND_PAIRABLE:
                    // Any sign of pairing progress clears the failure stored for this band's type,
                    // so the UI no longer shows the earlier failure.
                    pairFailures.remove(band.getBandType());
                    break;
                case PAIR_TIMEOUT:
                case TOO_MANY_DEVICES:
                case NO_DEVICE_FOUND:
                case GATT_CONNECT_TIMEOUT:
                    // Failures are filed under the type passed to the most recent startPairing and
                    // are ignored if it was never called. Example: startPairing(Thorpe) followed
                    // by TOO_MANY_DEVICES stores TOO_MANY_BANDS_FOUND under Thorpe, which
                    // getPairFailure(Thorpe) then returns.
                    if (pairingBandType != null) {
                        pairFailures.put(pairingBandType, PairFailureCode.fromDeviceEvent(what));
                    }
                    break;
                // These return without forwarding. GATT_CONNECTING maps to CONNECTING in
                // fromDeviceEvent, but it is dropped here, so only the plain CONNECTING device
                // event starts the connect timing and the connection timeout.
                case GATT_CONNECTING:
                case SPEED_FAST_CHANGED:
                case SPEED_NORMAL_CHANGED:
                case SIGNAL_STRENGTH_CHANGED:
                case PROTOCOL_VERSION_READ:
                    return;

                case BAND_EVENT_START_SLEEP:
                    // The recording request is sent only on a real state change, so a repeated
                    // START_SLEEP for a band already in SLEEP sends nothing. The band's new state
                    // is then copied into the manager-wide recordingState.
                    if (band.recordingState != JBand.RecordingState.SLEEP) {
                        band.recordingState = JBand.RecordingState.SLEEP;
                        BandEventRequest.startSpartaRecording(what, device);
                        synchronized (recordingState) {
                            recordingState = band.recordingState;
                        }
                    }

                    break;
                case BAND_EVENT_START_ACTIVITY:
                    // Same pattern as sleep, with WORKOUT; getRecordingStateName reports it as
                    // "stopwatch".
                    if (band.recordingState != JBand.RecordingState.WORKOUT) {
                        band.recordingState = JBand.RecordingState.WORKOUT;
                        BandEventRequest.startSpartaRecording(what, device);
                        synchronized (recordingState) {
                            recordingState = band.recordingState;
                        }
                    }

                    break;
                case BAND_EVENT_STOP_SLEEP:
                case BAND_EVENT_STOP_ACTIVITY:
                    // Both stop events move the band to IDLE and send one stop request, and only
                    // if the band was not already idle.
                    if (band.recordingState != JBand.RecordingState.IDLE) {
                        band.recordingState = JBand.RecordingState.IDLE;
                        BandEventRequest.stopSpartaRecording(what, device);
                        synchronized (recordingState) {
                            recordingState = band.recordingState;
                        }
                    }
                    break;
                // A mode reset copies the band's current state into the manager without changing
                // it or sending any request.
                case BAND_EVENT_RESET_MODE: {
                    synchronized (recordingState) {
                        recordingState = band.recordingState;
                    }
                }
                break;
                case BATTERY_READING:
                    // Saves a battery snapshot system event tagged with the device's firmware
                    // version string.
                    SystemEvent.getBandBatterySnapshotEvent(device.getBatteryInfo(), device.getFirmwareVersion()).save();
                    break;

                case HEART_RATE_CANCEL_SUCCEEDED:
                    JBLog.debug(logTag, "<Heart Rate> ODHR cancel succeeded");
                    // Completes a pending on-demand heart rate cancel, true for success and false
                    // for failure.
                    HeartHealthUtils.finishOdhrCancel(true);
                    break;

                case HEART_RATE_CANCEL_FAILED:
                    JBLog.debug(logTag, "<Heart Rate> ODHR cancel failed");
                    HeartHealthUtils.finishOdhrCancel(false);
                    break;

                case SYNC_SUCCEEDED:
                    // A battery-state-changed event is saved only when isEnabled() and
                    // isConnecting() disagree, and it carries the isConnecting() value.
                    if (device.isEnabled() != device.isConnecting()) {
                        SystemEvent.getBandBatteryStateChangedEvent(device.isConnecting(), device.getFirmwareVersion()).save();
                    }
                    break;

                case OTA_PUSH_PROGRESS:
                    band.firmwareStageProgress = device.getTemperature();
                    break;

                case LONG_SYNC_START:
                    JBLog.debug(logTag, "LONG_SYNC_START");
                    // syncRunning stays true from LONG_SYNC_START until LONG_SYNC_END,
                    // BAND_DELETED or RESET_OK. The event is still forwarded, so
                    // recordBandSystemEvent stamps longSyncStartTime.
                    setSyncRunning(true);
                    break;

                case LONG_SYNC_END:
                    JBLog.debug(logTag, "LONG_SYNC_END");
                    setSyncRunning(false);
                    break;

                case GATT_CONNECTED:
                    // GATT connect and disconnect are saved as system events and then dropped;
                    // listeners get only the translated CONNECTED and DISCONNECTED events.
                    SystemEvent.wirelessGattConnectEvent(band).save();
                    return;

                case GATT_DISCONNECTED:
                    SystemEvent.wirelessGattDisconnectEvent(band).save();
                    return;

                case NEW_ERROR_RECORD:
                    // Each stored error record for this product becomes a system event. A record
                    // is deleted only when its save returns true, so records that failed to save
                    // are retried on the next NEW_ERROR_RECORD.
                    ErrorRecord[] errorRecords = ErrorRecord.getRecords(device.getProductId());
                    for (ErrorRecord errorRecord : errorRecords) {
                        if (SystemEvent.wirelessErrorReportEvent(band, errorRecord).save())
                            errorRecord.delete();
                    }
                    break;
            }

            // Forwarding goes through onBandEvent, which posts to the band thread, so this
            // callback returns before listeners run.
            onBandEvent(bandEvent, band);
        }
    };

    /**
     * Holds the last pairing failure per type. Entries are cleared by progress events, by
     * clearPairFailure, and on PAIRING_SUCCESSFUL in recordBandSystemEvent.
     */
    protected final Map<BandType, PairFailureCode> pairFailures = new HashMap<>();
    /**
     * Indexed by BandType.ordinal(), not by getCode(). startPairing increments it, and
     * PAIRING_SUCCESSFUL reports count - 1 and resets it. Example: three startPairing(Thorpe)
     * calls and then success report 2. Armstrong never increments it, so a successful Armstrong
     * pairing reports -1.
     */
    protected final int[] pairAttempts = new int[BandType.values().length];

    /**
     * Returns null when no failure is stored for the type.
     */
    public PairFailureCode getPairFailure(BandType bandType) {
        return pairFailures.get(bandType);
    }

    public void clearPairFailure(BandType bandType) {
        pairFailures.remove(bandType);
    }


    // Band Event Queue
    private final HandlerThread bandThread;
    /**
     * A single looper, so the posted runnables run one at a time in the order onBandEvent was
     * called, and listeners see events in that order.
     */
    protected final Handler bandHandler;

    private final HandlerThread importThread;
    /**
     * A separate looper for post-sync work (onReset, updateLastSync, assignCurrentUser). This work
     * does not hold up the band thread, and it stays ordered with resetBandSync, which posts here
     * too.
     */
    private final Handler importHandler;

    /**
     * A plain flag set and read through the accessors below; nothing in this class changes it on
     * its own.
     */
    private boolean importingRecords;

    /**
     * Starts both looper threads and makes a single wake lock. Android wake locks are reference
     * counted by default, so every acquire in onBandEvent needs one matching release.
     */
    private BandManager(Context context) {
        for (int i = 0; i < pairAttempts.length; i++) {
            pairAttempts[i] = 0;
        }

        bandThread = new HandlerThread(logTag);
        bandThread.start();

        bandHandler = new Handler(bandThread.getLooper());

        importThread = new HandlerThread("import_records");
        importThread.start();

        importHandler = new Handler(importThread.getLooper());

        importingRecords = false;
        healthDetector = new SpartaHealthDetector(context);

        PowerManager pm = (PowerManager) ArmstrongApplication.getInstance().getSystemService(Context.POWER_SERVICE);

        // From API 17 a partial lock keeps only the CPU running. Older devices get a full lock,
        // which also keeps the screen and keyboard lit.
        if (Build.VERSION.SDK_INT >= 17) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
        } else {
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, logTag);
        }
    }

    /**
     * The device libraries are set up first and the instance is assigned last, so getInstance
     * keeps throwing until the constructor has finished.
     */
    public static void init(Context context) {
        SpartaLibrary.init(context);
        JBWear.init(context);
        ActiveBand.init(context);
        instance = new BandManager(context);
    }

    public static BandManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("BandManager not initialized");
        }

        return instance;
    }

    /**
     * Acquires with no timeout, so the lock is held until the matching releaseWakeLock. The stack
     * lookup only picks a frame for the log, and an out-of-range index is caught and logged.
     */
    protected void acquireWakeLock() {
        wakeLockCount++;
        wakeLock.acquire();
        try {
            StackTraceElement[] e = Thread.currentThread().getStackTrace();
            JBLog.info(logTag, "acquireWakeLock >>> (" + wakeLockCount + ") > " + e[3].toString());
        } catch (Exception e) {
            JBLog.error(logTag, "acquireWakeLock >>> Exception: " + e.getMessage());
        }

    }

    /**
     * release() throws if the lock is not held. That is caught and logged, and the count is then
     * left unchanged.
     */
    protected void releaseWakeLock() {
        try {
            wakeLock.release();
            wakeLockCount--;
        } catch (Exception e) {
            JBLog.error(logTag, "releaseWakeLock >>> Exception: " + e.getMessage());
        }

        try {
            StackTraceElement[] e = Thread.currentThread().getStackTrace();
            JBLog.info(logTag, "releaseWakeLock >>> (" + wakeLockCount + ") > " + e[3].toString());
        } catch (Exception e) {
            JBLog.error(logTag, "releaseWakeLock >>> Exception: " + e.getMessage());
        }

    }

    /**
     * The copy is made under the cache lock, so callers get a snapshot array that later cache
     * changes do not affect.
     */
    public JBand[] getSortedBands() {
        synchronized (bandCache) {
            List<JBand> bands = new ArrayList<>(bandCache.values());
            // Sort the bands by last save time in ascending order
            Collections.sort(bands, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareBands((JBand) o1, (JBand) o2);
                }

                public int compareBands(JBand band1, JBand band2) {
                    // The sort is ascending by lastSaveTime, so index 0 holds the smallest value.
                    // For example, times 100 and 250 give a negative result, and 100 sorts first.
                    return band1.lastSaveTime < band2.lastSaveTime ? -1 : (band1.lastSaveTime == band2.lastSaveTime ? 0 : 1);
                }
            });

            return bands.toArray(new JBand[bands.size()]);
        }
    }

    /**
     * Keeps the ascending lastSaveTime order of getSortedBands and returns an empty array when no
     * band matches.
     */
    public JBand[] getBandsByType(BandType bandType) {
        List<JBand> bands = new ArrayList<>();

        for (JBand band : getSortedBands()) {
            if (band.getBandType() == bandType) {
                bands.add(band);
            }
        }

        return bands.toArray(new JBand[bands.size()]);
    }

    /**
     * Returns the same band as element 0 of getBandsByType, the one with the smallest
     * lastSaveTime, or null when none matches.
     */
    public JBand getFirstBandByType(BandType bandType) {
        List<JBand> bands = new ArrayList<>();

        for (JBand band : getSortedBands()) {
            if (band.getBandType() == bandType) {
                bands.add(band);
            }
        }

        return bands.size() == 0 ? null : bands.get(0);
    }

    /**
     * Returns the most recently paired band if one exists, otherwise the first band of
     * {@link #getSortedBands()}.
     *
     * @return the most recently paired band, the first cached band, or null if there are no bands
     */
    public JBand peekBand() {
        // The weak reference may already be cleared, in which case this falls back to the cache.
        JBand band = getLastSelectedBand();
        if (null != band) {
            JBLog.info(logTag, "peek > Returning newly paired band");
            return band;
        }
        JBand[] bands = getSortedBands();

        if (bands.length == 0) {
            JBLog.warn(logTag, "peek > No bands");
            return null;
        }
        JBLog.info(logTag, "peek > Returning latest band created");
        return bands[0];
    }

    /**
     * Only the ActiveBand device list is consulted. With a stored bid, the result is true only
     * when a Band row exists and ActiveBand knows that bid. Without a bid, any devices in the
     * ActiveBand database count as unowned: all bands are deleted and false is returned. An empty
     * or absent database returns true.
     */
    public boolean validateBandOwnership() {
        boolean valid = false;
        User user = User.getCurrent();
        // With no signed-in user the check fails at once; an analytics event records why.
        if (user == null) {
            CustomEvent customEvent = new CustomEvent("user.band.no_user");
            Answers.getInstance().logCustom(customEvent);
            return valid;
        }
        if (user.bid != null && !user.bid.isEmpty()) {
            Band band = Band.getBand(user.bid, user.xid);
            if (band != null) {
                valid = (ActiveBand.getInstance().getDevice(band.bid) != null);
                if (valid) {
                    JBLog.info(logTag, "validateBandOwnership > BAND CHECK OK !");
                } else {
                    JBLog.warn(logTag, "validateBandOwnership > User has a valid band, but no device found.");
                    CustomEvent customEvent = new CustomEvent("user.band.no_device");
                    Answers.getInstance().logCustom(customEvent);
                }
            } else {
                JBLog.warn(logTag, "validateBandOwnership > User has a bid assigned, but no match in bands table.");
                CustomEvent customEvent = new CustomEvent("user.band.no_band");
                Answers.getInstance().logCustom(customEvent);
            }
        } else {

            // Becomes true when the database lists at least one device sorted by creation time.
            boolean noOwnership = false;
            ABDatabase abdb = ABDatabase.database();
            ABDevice[] devices;
            if (abdb != null) {
                devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.CREATE_TIME, true);
                if (devices != null && devices.length > 0) {
                    noOwnership = true;
                }
            }

            if (noOwnership) {
                CustomEvent customEvent = new CustomEvent("user.band.no_ownwership");
                Answers.getInstance().logCustom(customEvent);
                // Removes every band record and cached band, not only the ActiveBand ones found
                // above.
                deleteAllBands();
            } else {
                valid = true;
            }
        }

        return valid;
    }

    public JBand getCurrentBand() {
        return getBand(User.getCurrent());
    }

    /**
     * In debug builds a mock band is returned before the user is even checked.
     */
    public JBand getBand(User user) {
        if (ArmstrongApplication.debugEnabled) {
            return defaultBandType == null ? null : MockJBand.getInstance(defaultBandType);
        }

        if (user == null) {
            JBLog.error(logTag, "getBand > User is null");
            return null;
        }

        // The user's bid is the lookup key, so a user without a bid gets null.
        return getBandBySerial(user.bid);
    }

    /**
     * Looks first in the cache, then at the first database row whose bid matches, then builds the
     * band through that type's library. Returns null for an empty serial, for no row, and for
     * types that have no case below, such as Default or Gecko.
     */
    public JBand getBandBySerial(String serial) {
        if (serial == null || serial.length() == 0) {
            JBLog.warn(logTag, "getBand > Serial is null or empty");
            return null;
        }

        synchronized (bandCache) {
            JBand band = bandCache.get(serial);
            if (band != null) {
                return band;
            }
        }

        Band[] records = Band.builder.query(ArmstrongProvider.getDatabase(), "bid", serial);
        if (records != null && records.length > 0) {
            switch (records[0].getBandType()) {
                case Armstrong:
                case Pottier:
                case Pele:
                    // stubOnFailure is false, so an ActiveBand device unknown to the library gives
                    // null instead of a stub.
                    ABDevice device = ActiveBand.getInstance().getDevice(serial);
                    return createBandFromDevice(device, false);
                case Thorpe:
                case Spitz:
                case Phelps:
                case Sky:
                case Deion:
                    // The device is found by the record's serialHash, and the listener is
                    // registered so its later events are handled. The result is cached under the
                    // device's firmware version, so a later call with this serial misses the bid
                    // lookup and queries the database again, and the factory then finds the band
                    // in the cache.
                    PridarixDevice pridarixDevice = SpartaManager.getInstance().getDevice(records[0].serialHash);
                    SpartaManager.getInstance().addEventListener(deviceEventListener);
                    return createBandFromPridarixDevice(pridarixDevice, records[0], false);
                case Android_coprocessor:
                    // Coprocessor bands are neither cached nor reused; each call builds a new
                    // wrapper from the record.
                    return new BandCoProcessor(records[0]);
                case Android_wear: {
                    // Runs only after a cache miss, and it caches the wear band under the serial
                    // so the next lookup hits.
                    JBand pridarixAWBand = JBWear.createBand(serial);
                    synchronized (bandCache) {
                        bandCache.put(serial, pridarixAWBand);
                    }
                    return pridarixAWBand;
                }
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Only drops the entry and returns it, or null. The band is not unpaired or marked.
     */
    public JBand removeBandFromCache(String serial) {
        synchronized (bandCache) {
            return bandCache.remove(serial);
        }
    }

    /**
     * Marks the bands unpaired before the clear, so code still holding a JBand can see it is no
     * longer valid.
     */
    private void invalidateBandCache() {
        JBLog.debug(logTag, "invalidateBandCache - marking all bands invalid and purging the cache");

        synchronized (bandCache) {
            // mark everything in it invalid
            for (JBand band : bandCache.values()) {
                band.markUnpaired();
            }

            // clear the cache
            bandCache.clear();
        }
    }

    /**
     * Clears the last-paired reference first. Each database record's band is then looked up, which
     * may build and cache it, unpaired, and the record deleted. Last, anything still in the cache
     * is unpaired and removed.
     */
    public void deleteAllBands() {
        setCurrentBand(null);
        List<Band> records = Band.query(ArmstrongProvider.getDatabase());
        for (Band record : records) {
            JBand band = BandManager.getInstance().getBandBySerial(record.bid);
            if (band != null)
                band.unpair();
            record.delete();
        }

        synchronized (bandCache) {
            // Removing through the iterator before unpair keeps the iteration valid. The final
            // clear() runs on a map that is already empty.
            Iterator<JBand> iterator = bandCache.values().iterator();
            while (iterator.hasNext()) {
                JBand band = iterator.next();
                iterator.remove();
                band.unpair();
            }
            bandCache.clear();
        }
    }

    public void setImportingRecords(boolean importingRecords) {
        this.importingRecords = importingRecords;
    }

    public boolean isImportingRecords() {
        return this.importingRecords;
    }

    public void setSyncInProgress(boolean syncInProgress) {
        this.syncInProgress = syncInProgress;
    }

    public boolean isSyncInProgress() {
        return this.syncInProgress;
    }

    /**
     * pairingBandType is recorded for any type, including the ones that return false. Pottier,
     * Pele and the Sparta types count an attempt; Armstrong only turns on detection.
     */
    public boolean startPairing(BandType bandType) {
        boolean result = false;
        pairingBandType = bandType;

        switch (bandType) {
            case Armstrong:
                result = true;
                ActiveBand.getInstance().setBandDetection(true);
                break;
            case Pottier:
                result = true;
                pairAttempts[bandType.ordinal()]++;
                ActiveBand.getInstance().setBandDetection(false);
                ActiveBand.getInstance().setBandType(bandType);
                // Passes false only when the last stored failure for this type was
                // TOO_MANY_BANDS_FOUND, and true otherwise.
                ActiveBand.getInstance().startPairing(getPairFailure(bandType) != PairFailureCode.TOO_MANY_BANDS_FOUND);
                break;
            case Pele:
                result = true;
                pairAttempts[BandType.Pele.ordinal()]++;
                ActiveBand.getInstance().setBandDetection(false);
                ActiveBand.getInstance().setBandType(bandType);
                ActiveBand.getInstance().startPairing(getPairFailure(bandType) != PairFailureCode.TOO_MANY_BANDS_FOUND);
                break;
            case Spitz:
            case Thorpe:
            case Phelps:
            case Sky:
            case Deion:
                result = true;
                pairAttempts[bandType.ordinal()]++;
                JBLog.debug(logTag, "AppCONNECT: startDiscovery - DiscoveryMode.PAIR_NEW - no of tries = %d", pairAttempts[bandType.ordinal()]);
                // The listener is registered before pairing mode starts so the first pairing
                // events are not missed.
                SpartaManager.getInstance().addEventListener(deviceEventListener);
                SpartaManager.getInstance().startPairingMode();
                break;
            case Android_coprocessor:
                // Offered only on a phone that can count steps itself.
                result = isCoprocessorPairingAvailable();
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Returns true for every type it knows how to cancel. A coprocessor band has no pairing
     * session, so it just returns true; unlisted types return false.
     */
    public boolean cancelPairing(BandType bandType) {
        boolean result = false;

        switch (bandType) {
            case Armstrong:
                result = true;
                ActiveBand.getInstance().setBandDetection(false);
                break;
            case Pottier:
            case Pele:
                result = true;
                ActiveBand.getInstance().cancelPairing();
                break;
            case Spitz:
            case Thorpe:
            case Phelps:
            case Deion:
            case Sky:
                result = true;
                JBLog.debug(logTag, "AppCONNECT: cancelPairing:stopDiscovery");
                SpartaManager.getInstance().stopDiscovery();
                break;
            case Android_coprocessor:
                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // False when the device has no Bluetooth adapter at all, as well as when the adapter is
        // off.
        return adapter != null && adapter.isEnabled();
    }

    public boolean isCoprocessorPairingAvailable() {
        SensorManager sensorManager = (SensorManager) ArmstrongApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
        // Only checks that a step counter sensor exists; nothing is registered here.
        return sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    public void switchUser(User user) {
        switchUserWithCacheReset(user, false);
    }

    /**
     * userSwitching is true for the whole call, and recordBandSystemEvent skips events while it is
     * set. The cache is rebuilt only when forced, or when the new user (or its xid) is null and
     * the stored xid is also null; in that case each cached band gets onReconnect first. Example:
     * logout after the stored xid is cleared takes that path.
     */
    public void switchUserWithCacheReset(User user, boolean forceCacheRefresh) {
        boolean invalidateBandCache = false;
        userSwitching = true;
        String userXid = Utils.getUserXid();
        JBLog.debugToLogcat(logTag, "UserXID switchUser:Utils.getUserXid =" + userXid);

        if (user == null || user.xid == null) {
            if (userXid == null) {
                JBLog.debug(logTag, "switchUser ReleaseDevice");
                JBand[] bands = getSortedBands();
                for (JBand jBand : bands) {
                    jBand.onReconnect();
                }

                invalidateBandCache = true;
            }


        }

        if (invalidateBandCache || forceCacheRefresh) {
            JBLog.debug(logTag, "Invalidating the band cache during switch user.");
            invalidateBandCache();
        }

        // The library is always told about the switch, whether or not the cache was invalidated.
        if (user == null) {
            ActiveBand.getInstance().switchUser(null, forceCacheRefresh);
        } else {
            ActiveBand.getInstance().switchUser(user.xid, forceCacheRefresh);
        }

        userSwitching = false;
    }

    /**
     * ActiveBand detection is turned on in the foreground only when there is no current band or it
     * is a legacy one. Sparta bands leave detection as it was.
     */
    public void onForeground() {
        ABLibrary.foreground();

        JBand band = getCurrentBand();

        if (null == band || band.isLegacy()) {
            ActiveBand.getInstance().setBandDetection(true);
        }

        if (BandlessStepCollector.getInstance().isCoProcessorOn()) {
            BandlessStepCollector.getInstance().onAppForeground();
        }
    }

    /**
     * Mirrors onForeground: detection is turned off for a missing or legacy band, and the
     * coprocessor collector is told the app went to the background.
     */
    public void onBackground() {
        ABLibrary.background();
        JBand band = getCurrentBand();

        if (null == band || band.isLegacy()) {
            ActiveBand.getInstance().setBandDetection(false);
        }

        if (BandlessStepCollector.getInstance().isCoProcessorOn()) {
            BandlessStepCollector.getInstance().onAppBackground();
        }

    }

    /**
     * The same instance is added at most once, compared by identity. The replay goes through
     * onBandEvent, so every registered listener gets it again and a system event may be recorded.
     * A band whose currentEvent is still null makes onBandEvent log an error and return.
     */
    public void addBandListener(OnBandEventListener listener) {
        synchronized (listenerRefs) {
            if (!containsWeakReference(listener, listenerRefs)) {
                listenerRefs.add(new WeakReference<>(listener));
                JBLog.info(logTag, "addBandListener >>> " + listener.getClass().getSimpleName());

                JBand band = getCurrentBand();

                // Replay the last event of an Armstrong band to the new listener
                if (band instanceof BandArmstrong) {
                    onBandEvent(band.currentEvent, band);
                }

            }
        }
    }

    /**
     * The reference is only cleared here; the queue entry itself goes during the next dispatch.
     */
    public void removeBandListener(OnBandEventListener listener) {
        if (removeWeakReference(listener, listenerRefs)) {
            JBLog.info(logTag, "removeBandListener >>> " + listener.getClass().getSimpleName());
        }
    }

    /**
     * Drops every listener, even live ones; logout relies on this.
     */
    public void clearBandListeners() {
        synchronized (listenerRefs) {
            listenerRefs.clear();
        }
    }

    /**
     * Maps IDLE, SLEEP and WORKOUT to "normal", "sleep" and "stopwatch". Any other state gives
     * null, except that debug builds give "normal".
     */
    public String getRecordingStateName() {
        String recordingStateName = null;
        JBLog.debug(logTag, "band_mode BandManager >> getRecordingState =" + recordingState);
        if (recordingState == JBand.RecordingState.IDLE) {
            recordingStateName = "normal";
        } else if (recordingState == JBand.RecordingState.SLEEP) {
            recordingStateName = "sleep";
        } else if (recordingState == JBand.RecordingState.WORKOUT) {
            recordingStateName = "stopwatch";
        }

        if (ArmstrongApplication.debugEnabled && recordingStateName == null) {
            recordingStateName = "normal";
        }

        return recordingStateName;
    }

    public int getRecordingStateCode() {
        JBLog.debug(logTag, "band_mode BandManager >> getRecordingState =" + recordingState);
        // Delegates to the enum, so an UNKNOWN state returns whatever flags UNKNOWN defines.
        return recordingState.getSleepFlags();
    }

    /**
     * Runs in two phases. On the caller's thread it handles connection timeouts and connect
     * timing, sets the sticky pendingEvent, syncEvent and otaEvent fields, and updates the
     * last-paired band. It then posts the event-specific work, listener dispatch and analytics to
     * the band thread. A null event returns before the wake lock is taken, so acquires and
     * releases stay paired.
     */
    protected void onBandEvent(final BandEvent what, final JBand band) {
        if (what == null) {
            JBLog.error(logTag, "onBandEvent >>> BandEvent is null");
            return;
        }

        acquireWakeLock();

        // CONNECTING starts the band's connection timeout, and any other event for a known band
        // cancels it.
        if (what == BandEvent.CONNECTING) {
            band.scheduleConnectionTimeout(true);
        } else if (band != null) {
            band.scheduleConnectionTimeout(false);
        }

        if (what == BandEvent.CONNECTING) {
            connectStartTime = System.currentTimeMillis();
        } else if (what == BandEvent.CONNECTED && connectStartTime != 0) {
            FabricCustomLog.logConnectingTime((System.currentTimeMillis() - connectStartTime) / 1000);
            connectStartTime = 0;
        } else if (what == BandEvent.DISCONNECTED) {
            connectStartTime = 0;
        }

        // The returned user is discarded.
        User.getCurrent();

        // pendingEvent keeps the latest OTA event, so a screen opened later can show firmware
        // progress.
        switch (what) {
            case OTA_DOWNLOAD_FAILED:
            case OTA_DOWNLOAD_START:
            case OTA_DOWNLOAD_SUCCEEDED:
            case OTA_STAGE_START:
            case OTA_STAGE_FAILED:
            case OTA_UPGRADE_START:
            case OTA_UPGRADE_SUCCEEDED:
            case OTA_UPGRADE_FAILED:
            case OTA_STAGE_PROGRESS:
            case OTA_STAGE_COMPLETED:
            case OTA_STAGE_BATTERY_TOO_LOW:
                if (band != null)
                    band.pendingEvent = what;
                break;
            default:
                break;
        }

        // syncEvent keeps the latest connection-state event. The missing break only falls into the
        // empty default.
        switch (what) {
            case CONNECTION_TIMEOUT:
            case CONNECTED:
            case CONNECTING:
            case DISCONNECTED:
            case FATAL_FAULT:
                if (band != null)
                    band.syncEvent = what;
            default:
                break;
        }

        // otaEvent keeps the latest pairing or discovery event; the field name is not a guide to
        // what it holds.
        switch (what) {
            case IDLE:
            case BT_STATE_CHANGE:
            case PAIR_BAND_AGAIN:
            case PAIRED_BAND_NOT_FOUND:
            case DISCOVERY_STARTED:
            case PAIR_CONNECTING:
            case PAIRING_FAILED:
            case PAIRING_START:
            case PAIRING_SUCCESSFUL:
            case CANCEL_BAND_SEARCH:
                if (band != null) {
                    band.otaEvent = what;
                }
            default:
                break;

        }

        // make our new current band reference
        if (BandEvent.PAIRING_SUCCESSFUL == what) {
            // Set before the post, so getLastSelectedBand already returns the new band when
            // listeners run.
            setCurrentBand(band);
        }

        bandHandler.post(new Runnable() {
            @Override
            public void run() {

                // currentEvent is written on the band thread, and addBandListener later replays it
                // for Armstrong bands.
                band.currentEvent = what;
                switch (what) {
                    case OTA_DOWNLOAD_FAILED:
                    case OTA_DOWNLOAD_START:
                    case OTA_STAGE_START:
                    case OTA_STAGE_FAILED:
                        // Progress is reset to 0 when a download or staging starts or fails, so a
                        // new push starts from 0.
                        band.firmwareStageProgress = 0;
                        break;
                    case SYNC_FAILED:
                    case AUDIO_SESSION_INTERRUPTED:
                    case CANCELED:
                    case BAD_PROTOCOL:
                    case LOW_AUDIO:
                    case INTERRUPT:
                    case REPLUG_DEVICE:
                    case UNSUPPORTED_DEVICE:
                    case NO_BANDS_FOUND:
                        // Any of these ends a sync: distance is reset and syncInProgress cleared.
                        // INTERRUPT is handled here but not in recordBandSystemEvent's failure
                        // list, so it saves no sync analytics event.
                        band.distance = 0;

                        setSyncInProgress(false);
                        break;

                    case SYNC_GAP_FOUND:
                        // Drains every queued gap, saving one gap system event and one log line
                        // for each.
                        while (TickRecordGap.peek() != null) {
                            TickRecordGap.RecordGap gap = TickRecordGap.poll();
                            SystemEvent.bandGap(gap.startTime, gap.endTime);
                            JBLog.error(logTag, "band gap found: lastTick:" + gap.startTime + ", currentTick:" + gap.endTime
                                    + ", logging android.band.gap event..");
                        }
                        break;

                    case DATA_IMPORT_END:
                        // When a data import ends, a server sync starts.
                        UPService.triggerSync();
                        break;

                    case SYNC_SUCCEEDED:
                        // Post-sync work runs on the import thread, after the listeners below have
                        // been told of SYNC_SUCCEEDED. So syncInProgress is still true while they
                        // handle it.
                        importHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                band.onReset();
                                band.updateLastSync();
                                band.assignCurrentUser();
                                band.distance = 0;
                                setSyncInProgress(false);
                            }
                        });
                        break;

                    case CONNECTED:
                        // The LED mode depends on the days since the last known sync and is set
                        // only when no sync is running. A NullPointerException from setLedMode is
                        // logged so that the firmware check below still runs.
                        if (!syncInProgress) {
                            LastKnownBandSyncInfo lastSyncInfo = LastKnownBandSyncInfo.load();
                            int syncDaysDelta = lastSyncInfo.calculateSyncDaysDelta(null);
                            try {
                                band.setLedMode(syncDaysDelta);
                            } catch (NullPointerException exception) {
                                JBLog.error(logTag, "Error syncing", exception);
                            }
                        }

                        JBand.NewFirmwareStatus newFirmwareStatus = FirmwareUpdater.getInstance().checkForFirmwareUpdates(WhatsNew.getWhatsNew(), band);

                        // Staging starts for an AVAILABLE update, or for a MANDATORY one once the
                        // mandatory dialog has been recorded as shown for this firmware version
                        // and band.
                        if ((JBand.NewFirmwareStatus.AVAILABLE == newFirmwareStatus) ||
                                (JBand.NewFirmwareStatus.MANDATORY == newFirmwareStatus && isMandatoryUpgradeDialogShown(band))) {
                            FirmwareUpdater.getInstance().downloadAndStageFirmware(band);
                        }

                        break;

                    case PAIRING_SUCCESSFUL: {
                        band.assignCurrentUser();
                        break;
                    }
                    // Unpairs the current user's band, which may differ from the band carried by
                    // the event, and removes its ownership from the user.
                    case BAND_DELETED: {
                        JBand currentBand = getCurrentBand();
                        if (currentBand != null) {
                            currentBand.unpair();
                        }
                        User user = User.getCurrent();
                        if (user != null) {
                            user.disOwnBand();
                        }
                        setSyncRunning(false);
                        break;
                    }
                    // Same as BAND_DELETED, and it also deletes the stored timestamp for the event
                    // band's bid and the current user's xid.
                    case RESET_OK: {
                        JBand currentBand = getCurrentBand();
                        if (currentBand != null) {
                            currentBand.unpair();
                        }
                        User user = User.getCurrent();
                        if (user != null) {
                            user.disOwnBand();
                        }
                        BandTimestamp bandTimestamp = BandTimestamp.getTimestamp(band.getBid(), Utils.getUserXid());
                        if (bandTimestamp != null) {
                            bandTimestamp.delete();
                        }

                        setSyncRunning(false);
                        break;
                    }
                }

                // Dispatch holds the queue lock, so adding or clearing listeners from another
                // thread waits until every listener has run. Each listener's exceptions are
                // caught, so one failure does not skip the rest or the wake lock release.
                synchronized (listenerRefs) {
                    Iterator<WeakReference<OnBandEventListener>> iterator = listenerRefs.iterator();

                    JBLog.info(logTag, "onBandEvent >>> what > " + what.name());

                    while (iterator.hasNext()) {
                        OnBandEventListener listener = iterator.next().get();

                        if (listener != null) {
                            String className = listener.getClass().getSimpleName();
                            if (className == null || className.length() == 0) {
                                className = listener.getClass().getName();
                            }

                            JBLog.info(logTag, "onBandEvent >>> \twhere > " + className);

                            try {
                                listener.onBandEvent(what, band);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Entries whose listener was collected or cleared are removed here,
                            // the only place the queue shrinks apart from clearBandListeners.
                            iterator.remove();
                        }
                    }
                }

                try {
                    // Analytics run after the listeners; exceptions are caught so releaseWakeLock
                    // below is always reached.
                    recordBandSystemEvent(what, band);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                releaseWakeLock();
            }
        });
    }

    /**
     * Does nothing while a user switch is in progress or when the band's pairing is not valid.
     * Otherwise it builds at most one analytics event for the band event and saves it. Some cases
     * only stamp start times or refresh location and save nothing.
     */
    private void recordBandSystemEvent(BandEvent what, JBand band) {
        AnalyticsEvent event = null;
        if (!userSwitching) {
            if (band == null || band.isPairingValid()) {
                switch (what) {
                    case PAIRING_SUCCESSFUL:
                        // pairing successful
                        event = SystemEvent.bandPairedEvent(band, pairAttempts[band.getBandType().ordinal()] - 1);
                        pairAttempts[band.getBandType().ordinal()] = 0;
                        clearPairFailure(band.getBandType());
                        break;
                    case CONNECTION_TIMEOUT:
                        event = SystemEvent.wirelessBandConnectionTimeout(band);
                        break;
                    case CONNECTED:
                        LocationUtils.refreshLocation(null, false);
                        SystemEvent.setBandInfo(band);
                        event = SystemEvent.wirelessBandConnectEvent(band);
                        break;
                    case DISCONNECTED:
                        event = SystemEvent.wirelessBandDisconnectEvent(band);
                        break;

                    case FATAL_FAULT:
                        event = SystemEvent.getBandFaultEvent(band.lastHeartRate);
                        break;
                    case SYNC_SUCCEEDED:
                        // The low-battery warning is saved on its own, apart from the sync event,
                        // and is skipped for Default-type bands.
                        if (band.isBatteryLow() && band.getBandType() != BandType.Default) {
                            SystemEvent.getBandLowBatterWarningEvent(band).save();
                        }

                        if (band.isWearableType()) {
                            // Only wearable-type bands report syncs. The fourth argument is true
                            // when the app is not in the foreground, and the duration is measured
                            // from syncStartTime.
                            event = SystemEvent.wirelessBandSyncEvent(band, syncStartTime, true, !ArmstrongApplication.getInstance().isForeground(), what, true);
                        }
                        break;

                    case SYNC_FAILED:
                    case AUDIO_SESSION_INTERRUPTED:
                    case CANCELED:
                    case BAD_PROTOCOL:
                    case LOW_AUDIO:
                    case REPLUG_DEVICE:
                    case UNSUPPORTED_DEVICE:
                    case NO_BANDS_FOUND:
                        if (band.isWearableType()) {
                            event = SystemEvent.wirelessBandSyncEvent(band, syncStartTime, true, !ArmstrongApplication.getInstance().isForeground(), what, false);
                        }
                        break;
                    case SYNC_DISABLED: {
                        event = SystemEvent.bandSyncDisabledEvent();
                        break;
                    }

                    case LONG_SYNC_START: {
                        LocationUtils.refreshLocation(null, false);
                        // Whole seconds, from milliseconds divided by 1000, to match
                        // syncStartTime.
                        longSyncStartTime = Calendar.getInstance().getTimeInMillis() / 1000;
                        break;
                    }
                    case LONG_SYNC_END: {
                        event = SystemEvent.wirelessBandSyncEvent(band, longSyncStartTime, true, !ArmstrongApplication.getInstance().isForeground(), what, true);
                        break;
                    }

                    case SYNC_START: {
                        LocationUtils.refreshLocation(null, false);
                        // Every SYNC_START overwrites the start time, so a sync started twice is
                        // measured from the later start.
                        syncStartTime = Calendar.getInstance().getTimeInMillis() / 1000;
                        break;
                    }
                }

                if (event != null) {
                    event.save();
                }
            } else {
                JBLog.debug(logTag, "Band is invalid, ignoreing the systemevent call");
            }

        }
    }

    public static String formatElapsedSeconds(int elapsedSeconds) {
        // The 1000L makes the product a long. Example: 3000000 seconds times an int 1000 would
        // exceed Integer.MAX_VALUE, but as a long it is 3000000000.
        return Utils.formatTimestamp(elapsedSeconds * 1000L);
    }

    /**
     * @param listener listener to look for
     * @return true if a reference to `listener` was found and cleared; false if `listener` was not in the queue
     */
    private static <T> boolean removeWeakReference(T listener, Queue<WeakReference<T>> queue) {
        // Compares by identity, not equals(), and clears only the first matching reference.
        synchronized (queue) {
            for (WeakReference<T> ref : queue) {
                if (listener == ref.get()) {
                    ref.clear(); // cleared refs are dropped from the queue on the next event dispatch
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Takes no lock itself; addBandListener calls it while holding the queue lock.
     */
    private static <T> boolean containsWeakReference(T object, Queue<WeakReference<T>> queue) {
        for (WeakReference<T> ref : queue) {
            if (object == ref.get()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the three ActiveBand types reset the library database. The whole band cache is then
     * invalidated, Sparta and wear bands included. Other types return false and change nothing.
     */
    public boolean resetBandLibrary(BandType bandType) {
        boolean result = false;

        switch (bandType) {
            case Armstrong:
            case Pottier:
            case Pele: {
                JBLog.debug(logTag, "Resetting fullpower library");
                ABDatabase.database().reset();
                result = true;
                break;
            }
            default:
                break;
        }

        if (result) {
            invalidateBandCache();
        }

        return result;
    }

    protected static JBand createBandFromRecord(Band band) {
        return createBandFromRecord(band, true);
    }

    /**
     * A record without a bid gives a stub, or null if stubOnFailure is false. Known types are
     * cached under the bid.
     */
    private static JBand createBandFromRecord(Band band, boolean stubOnFailure) {
        JBand jBand = null;

        if (band == null || band.bid == null || band.bid.length() == 0) {
            JBLog.info(logTag, "Band from local db doesn't have a valid serial number");
            return stubOnFailure? new BandStub(): jBand;
        }

        Map<String, JBand> cache = getInstance().bandCache;
        synchronized (cache) {
            jBand = cache.get(band.bid);
            if (jBand != null) {
                JBLog.debugToLogcat(logTag, "createBand > Got band from cache: " + jBand.getClass().getSimpleName());
            } else {
                // band.type is compared with the enum ordinal, not getCode(): Armstrong is ordinal
                // 1 but code 0, and Thorpe is ordinal 12 but code 13. Reordering the enum
                // constants changes which stored values match.
                if (band.type == BandType.Armstrong.ordinal()) {
                    jBand = new BandArmstrong(band);
                } else if (band.type == BandType.Pottier.ordinal()) {
                    jBand = new BandPottier(band);
                } else if (band.type == BandType.Spitz.ordinal()) {
                    jBand = new BandSparta(band, BandType.Spitz);
                } else if (band.type == BandType.Thorpe.ordinal()) {
                    jBand = new BandSparta(band, BandType.Thorpe);
                } else if (band.type == BandType.Sky.ordinal()) {
                    jBand = new BandSparta(band, BandType.Sky);
                } else if (band.type == BandType.Deion.ordinal()) {
                    jBand = new BandSparta(band, BandType.Deion);
                } else if (band.type == BandType.Phelps.ordinal()) {
                    jBand = new BandSparta(band, BandType.Phelps);
                } else if (band.type == BandType.Pele.ordinal()) {
                    jBand = new BandPele(band);
                }

                // unknown types get an uncached stub
                if (jBand == null) {
                    jBand = new BandStub();
                } else {
                    cache.put(band.bid, jBand);
                }
            }
        }

        return jBand;
    }

    protected static JBand createBandFromDevice(ABDevice device) {
        return createBandFromDevice(device, true);
    }

    /**
     * Checks the cache by serial. A hit refreshes the battery percent and returns without saving
     * the record. A miss creates the wrapper for the record's type, caches it, tells ActiveBand
     * the type, and only then saves the record. Any type other than Pottier or Pele becomes an
     * Armstrong wrapper.
     */
    private static JBand createBandFromDevice(ABDevice device, boolean stubOnFailure) {
        JBand jBand = null;

        if (device == null) {
            JBLog.warn(logTag, "createBand > ABDevice is null");
            return stubOnFailure? new BandStub(): jBand;
        }

        // The record is built from the device with disk writes off; they are turned back on just
        // before the explicit save below.
        Band band = Band.createFrom(device);
        if (band != null)
            band.allowSaveToDisk(false);

        Map<String, JBand> cache = getInstance().bandCache;
        synchronized (cache) {
            jBand = cache.get(device.serialNumber());
            if (jBand != null) {
                JBLog.debugToLogcat(logTag, "createBand > Got band from cache: " + jBand.getClass().getSimpleName());
                jBand.setBattery(device.batteryLevelPercent());
                return jBand;
            }

            switch (band.getBandType()) {
                case Pottier:
                    jBand = new BandPottier(band);
                    break;
                case Pele:
                    jBand = new BandPele(band);
                    break;
                case Armstrong:
                default:
                    jBand = new BandArmstrong(band);
                    break;
            }

            cache.put(device.serialNumber(), jBand);

            // The library's band type is updated only when a new wrapper is made, not on a cache
            // hit.
            ActiveBand.getInstance().setBandType(jBand.getBandType());
        }

        band.allowSaveToDisk(true);
        band.save();

        return jBand;
    }

    protected static JBand createBandFromDeviceInfo(ABDeviceInfo deviceInfo) {
        return createBandFromDeviceInfo(deviceInfo, true);
    }

    /**
     * Works like createBandFromDevice but reads serial and battery from ABDeviceInfo, and it does
     * not update the library's band type on a cache miss.
     */
    private static JBand createBandFromDeviceInfo(ABDeviceInfo deviceInfo, boolean stubOnFailure) {
        JBand jBand = null;

        if (deviceInfo == null) {
            JBLog.warn(logTag, "createBand > ABDeviceInfo is null");
            return stubOnFailure? new BandStub(): jBand;
        }

        Band band = Band.createFrom(deviceInfo);

        band.allowSaveToDisk(false);

        Map<String, JBand> cache = getInstance().bandCache;
        synchronized (cache) {
            jBand = cache.get(deviceInfo.getSerialNumber());
            if (jBand != null) {
                JBLog.debugToLogcat(logTag, "createBand > Got band from cache: " + jBand.getClass().getSimpleName());
                jBand.setBattery(deviceInfo.getBatteryChargePercent());
                return jBand;
            }

            switch (band.getBandType()) {
                case Pottier:
                    jBand = new BandPottier(band);
                    break;
                case Pele:
                    jBand = new BandPele(band);
                    break;
                case Armstrong:
                default:
                    jBand = new BandArmstrong(band);
            }
            cache.put(deviceInfo.getSerialNumber(), jBand);
        }

        band.allowSaveToDisk(true);

        band.save();

        return jBand;
    }

    /**
     * Keys the cache by the device's firmware version, and that value must be non-empty. A cache
     * hit refreshes the battery level. A miss derives the type from the last character of that
     * version and wraps it as BandSparta. Unlike the ActiveBand factories, no record is saved
     * here.
     */
    private static JBand createBandFromPridarixDevice(PridarixDevice pridarixDevice, Band band, boolean stubOnFailure) {
        JBand jBand = null;

        if (pridarixDevice == null) {
            JBLog.warn(logTag, "createBand > PridarixDevice is null");
            return stubOnFailure? new BandStub(): jBand;
        }

        if (pridarixDevice.getFirmwareVersion() == null || pridarixDevice.getFirmwareVersion().length() == 0) {
            JBLog.warn(logTag, "createBand > PridarixDevice has no serial number");
            return stubOnFailure? new BandStub(): jBand;
        }

        // A record is built only for SpartaDevice instances. A caller's record, such as the one
        // from getBandBySerial, is used as given.
        if (band == null && pridarixDevice instanceof SpartaDevice) {
            band = Band.createFrom(pridarixDevice);
        }

        if (band != null) band.allowSaveToDisk(false);

        Map<String, JBand> cache = getInstance().bandCache;
        synchronized (cache) {
            jBand = cache.get(pridarixDevice.getFirmwareVersion());
            if (jBand != null) {
                JBLog.debugToLogcat(logTag, "createBand > Got band from cache: " + jBand.getClass().getSimpleName());
                jBand.setBattery(pridarixDevice.getBatteryLevel());
                return jBand;
            }

            if (pridarixDevice != null) {
                BandType bandType = BandType.fromDevice(pridarixDevice);
                jBand = new BandSparta(band, bandType);
                cache.put(pridarixDevice.getFirmwareVersion(), jBand);

            } else if (band != null) {
                jBand = new BandSparta(band);
            } else if (stubOnFailure) {
                jBand = new BandStub();
            }
        }

        if (band != null) {
            band.allowSaveToDisk(true);
        }

        return jBand;
    }

    // Intentionally empty.
    public void noOp() {
    }

    /**
     * Sync is disabled on the current band before listeners are dropped and the user is cleared.
     * switchUser(null) then rebuilds the cache only if the stored xid is already null.
     */
    public void logout() {
        JBand band = getCurrentBand();
        if (band != null) {
            band.setSyncEnabled(false);
        }
        clearBandListeners();
        switchUser(null);
    }

    /**
     * A cache hit sets the battery to a fixed 50; a miss builds the wear band and caches it under
     * the serial.
     */
    public JBand createAndroidWearBand(String serialNumber) {
        JBLog.debugToLogcat(logTag, "Creating an AndroidWear band with serialNumber = " + serialNumber);

        Map<String, JBand> cache = getInstance().bandCache;
        synchronized (cache) {
            JBand band = cache.get(serialNumber);
            if (band != null) {
                JBLog.debugToLogcat(logTag, "createBand > Got band from cache: " + band.getClass().getSimpleName());
                band.setBattery(50);
                return band;
            }

            band = JBWear.createBand(serialNumber);

            cache.put(serialNumber, band);
            return band;
        }
    }

    public static void setFirmwareStagingAllowed(boolean firmwareStagingAllowed) {
        // commit() writes to disk on the calling thread, unlike the apply() used for the
        // mandatory-dialog flag.
        PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance()).edit().putBoolean("SP_FIRMWARE_STAGING_ALLOWED", firmwareStagingAllowed).commit();
    }

    private static final String SP_MANDATORY_DIALOG_SHOWN = "SP_MANDATORY_DIALOG_SHOWN";

    /**
     * The preference stores the latest firmware version joined with the bid, for example "1.2"
     * plus "X9" stored as "1.2X9". The dialog counts as shown only for that exact pair and a
     * non-empty version. A null band, or nothing stored, gives false.
     */
    public static boolean isMandatoryUpgradeDialogShown(JBand band) {
        if (band != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance());
            String firmwareVersion = FirmwareUpdater.getInstance().getLatestFirmwareVersion(band);
            String shownVersion = prefs.getString(SP_MANDATORY_DIALOG_SHOWN, "");
            JBLog.debugToLogcat(logTag, "hasShownMandatoryUpgradeDialog > " + firmwareVersion + band.getBid() + " vs. " + shownVersion);
            return (shownVersion.equals(firmwareVersion + band.getBid()) && !"".equals(firmwareVersion));
        }
        return false;
    }

    public static void setMandatoryUpgradeDialogShown(JBand band) {
        if (band != null) {
            // Overwrites any earlier pair, so only one band-and-version pair is remembered at a
            // time.
            String firmwareVersion = FirmwareUpdater.getInstance().getLatestFirmwareVersion(band);
            JBLog.debugToLogcat(logTag, "setShownMandatoryUpgradeDialog > " + firmwareVersion + band.getBid());
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance()).edit();
            editor.putString(SP_MANDATORY_DIALOG_SHOWN, firmwareVersion + band.getBid());
            editor.apply();
        }
    }

    public static void setDefaultBandType(BandType bandType) {
        // Only affects debug builds; see getBand.
        defaultBandType = bandType;
    }

    /**
     * Runs on the import thread, so it waits behind any post-sync work still queued there.
     */
    public void resetBandSync(){
        importHandler.post(new Runnable() {
            @Override
            public void run() {
                JBand band = getCurrentBand();
                if(band != null){
                    band.onReset();
                    band.distance = 0;
                }
            }
        });

    }

    //Tracks the band that was most recently paired.

    private void setCurrentBand(JBand newCurrent){
        // Locking on this guards both the write here and the read in getLastSelectedBand.
        synchronized (this) {
            currentBandRef = new WeakReference<>(newCurrent);
        }
    }

    public JBand getLastSelectedBand(){
        synchronized (this){
            return currentBandRef == null? null: currentBandRef.get();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // ENUMS

    public enum BandEvent {
        IDLE,
        UNKNOWN,
        PAIRING_FAILED,
        PAIRING_SUCCESSFUL,
        PAIR_BAND_AGAIN,
        PAIRING_START,
        PAIR_CONNECTING,
        CANCEL_BAND_SEARCH,
        BT_STATE_CHANGE,
        MAYBE_CONNECTED,
        DEVICE_INFO,
        SYNC_ENABLED,
        SYNC_DISABLED,
        RESET_FAIL,
        RESET_OK,
        DISCOVERY_STARTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        PAIRED_BAND_NOT_FOUND,
        CONNECTION_TIMEOUT,
        FATAL_FAULT,
        BATTERY_STATE,
        BUTTON_PRESS,
        SMART_ALARM_FIRED,
        SNOOZE_ALARM_FIRED,
        ALARM_DISMISSED,
        GET_ACTIVE_ALERT_FIRED,
        BAND_DELETED,
        LIVE_STEP,
        RECORDING_STARTED,
        RECORDING_STOPPED,
        HEART_RATE_CURRENT_SYNC_START,
        HEART_RATE_CURRENT_SYNC_SUCCEEDED,
        HEART_RATE_LAST_SYNC_START,
        HEART_RATE_LAST_SYNC_SUCCEEDED,
        HEART_RATE_CANCEL_START,
        HEART_RATE_CANCEL_SUCCEEDED,
        HEART_RATE_PROGRESS,
        HEART_RATE_CURRENT_SYNC_FAILED,
        HEART_RATE_LAST_SYNC_FAILED,
        HEART_RATE_CANCEL_FAILED,
        SYNC_GAP_FOUND,
        NFC_ID,

        OTA_DOWNLOAD_START,
        OTA_DOWNLOAD_FAILED,
        OTA_DOWNLOAD_SUCCEEDED,
        OTA_STAGE_START,
        OTA_STAGE_COMPLETED,
        OTA_STAGE_PROGRESS,
        OTA_STAGE_FAILED,
        OTA_STAGE_BATTERY_TOO_LOW,
        OTA_UPGRADE_START,
        OTA_UPGRADE_SUCCEEDED,
        OTA_UPGRADE_FAILED,

        AUDIO_SESSION_INTERRUPTED,
        CANCELED,
        BAD_PROTOCOL,
        LOW_AUDIO,
        INTERRUPT,
        NO_BANDS_FOUND,
        REPLUG_DEVICE,
        UNSUPPORTED_DEVICE,
        VOLUME_OVERRIDE,
        SYNC_FAILED,
        SYNC_SUCCEEDED,
        SYNC_PROGRESS,
        SYNC_START,
        DATA_IMPORT_START,
        DATA_IMPORT_END,
        DATA_IMPORT_PROGRESS,
        SYNC_REMINDER_START,
        SYNC_REMINDER_FAILED,
        SYNC_REMINDER_SUCCEEDED,
        SYNC_ALARM_START,
        SYNC_ALARM_SUCCEEDED,
        SYNC_ALARM_FAILED,
        SYNC_IDLE_ALERT_START,
        SYNC_IDLE_ALERT_SUCCEEDED,
        SYNC_IDLE_ALERT_FAILED,
        USER_CONFIG_SENT,
        SYNC_START_SLEEP_SUCCEEDED,
        SYNC_STOP_SLEEP_SUCCEEDED,
        SYNC_START_ACTIVITY_SUCCEEDED,
        SYNC_STOP_ACTIVITY_SUCCEEDED,
        SYNC_START_MODE_FAILED,
        SYNC_STOP_MODE_FAILED,
        SYNC_MODE_SET,
        SYNC_MODE_RESET,
        SYNC_MODE_FAILED,
        LONG_SYNC_START,
        LONG_SYNC_END,;

        /**
         * Maps ActiveBand library events. Several map to one value: both recording-start results
         * give RECORDING_STARTED, and a host-seen recording start gives SYNC_START. Firmware
         * download events give OTA_STAGE_* values, not OTA_DOWNLOAD_*, and anything unlisted gives
         * UNKNOWN.
         */
        public static BandEvent fromBandEvent(ABBandEvent event) {
            BandEvent retVal;

            switch (event.event) {
                case ABDF_PAIRING_FAILED:
                    retVal = PAIRING_FAILED;
                    break;
                case ABDF_PAIRING_SUCCESSFUL:
                    retVal = PAIRING_SUCCESSFUL;
                    break;
                case PAIR_BAND_AGAIN:
                    retVal = PAIR_BAND_AGAIN;
                    break;
                case ABDF_PAIRING_START:
                    retVal = PAIRING_START;
                    break;
                case ABDF_CONNECTING:
                    retVal = PAIR_CONNECTING;
                    break;
                case ABDF_CANCELED:
                    retVal = CANCEL_BAND_SEARCH;
                    break;
                case ABDF_STATE_CHANGE:
                    retVal = BT_STATE_CHANGE;
                    break;
                case BAND_DELETE_COMPLETE:
                    retVal = BAND_DELETED;
                    break;
                case BAND_FATAL_FAULT:
                    retVal = FATAL_FAULT;
                    break;
                case BAND_RESET_FAIL:
                    retVal = RESET_FAIL;
                    break;
                case BAND_RESET_OK:
                    retVal = RESET_OK;
                    break;

                case SYNC_ENABLED:
                    retVal = SYNC_ENABLED;
                    break;
                case SYNC_DISABLED:
                    retVal = SYNC_DISABLED;
                    break;
                case ALARM_DISMISSED:
                    retVal = ALARM_DISMISSED;
                    break;
                case BATTERY_STATE:
                    retVal = BATTERY_STATE;
                    break;
                case BUTTON_PRESS:
                    retVal = BUTTON_PRESS;
                    break;
                case CONNECTING:
                    retVal = CONNECTING;
                    break;
                case CONNECTED:
                    retVal = CONNECTED;
                    break;
                case DISCONNECTED:
                    retVal = DISCONNECTED;
                    break;
                case GET_ACTIVE_ALERT_FIRED:
                    retVal = GET_ACTIVE_ALERT_FIRED;
                    break;
                case SMART_ALARM_FIRED:
                    retVal = SMART_ALARM_FIRED;
                    break;
                case SNOOZE_ALARM_FIRED:
                    retVal = SNOOZE_ALARM_FIRED;
                    break;
                case LIVE_STEP_DATA:
                    retVal = LIVE_STEP;
                    break;
                case START_RECORDING_RESULT:
                    retVal = RECORDING_STARTED;
                    break;
                case RECORDING_START_SEEN_BY_BAND:
                    retVal = RECORDING_STARTED;
                    break;
                case STOP_RECORDING_RESULT:
                    retVal = RECORDING_STOPPED;
                    break;
                case RECORDING_STOP_SEEN_BY_BAND:
                    retVal = RECORDING_STOPPED;
                    break;
                case SYNC_END_OK:
                    retVal = SYNC_SUCCEEDED;
                    break;
                case SYNC_PROGRESS:
                    retVal = SYNC_PROGRESS;
                    break;

                case RECORDING_START_SEEN_BY_HOST:
                    retVal = SYNC_START;
                    break;
                case SYNC_START:
                    retVal = SYNC_START;
                    break;
                case SYNC_USER_CONFIG_SENT:
                    retVal = USER_CONFIG_SENT;
                    break;
                case SYNC_END_FAIL:
                    retVal = SYNC_FAILED;
                    break;
                case FIRMWARE_DOWNLOAD_PROGRESS:
                    retVal = OTA_STAGE_PROGRESS;
                    break;
                case FIRMWARE_DOWNLOAD_COMPLETE:
                    retVal = OTA_STAGE_COMPLETED;
                    break;
                case FIRMWARE_DOWNLOAD_FAIL:
                    retVal = OTA_STAGE_FAILED;
                    break;

                default:
                    retVal = BandEvent.UNKNOWN;
                    break;
            }
            return retVal;
        }

        /**
         * Maps a library result code. OK becomes SYNC_SUCCEEDED, and any result not listed becomes
         * SYNC_FAILED, so every outcome here counts as a sync ending.
         */
        public static BandEvent fromResult(ABDefs.ABResult result) {
            BandEvent retVal;
            switch (result) {
                case NO_BANDS_FOUND:
                    retVal = NO_BANDS_FOUND;
                    break;

                case OK:
                    retVal = SYNC_SUCCEEDED;
                    break;

                case CANCEL:
                    retVal = CANCELED;
                    break;

                case BAD_PROTOCOL:
                    retVal = BAD_PROTOCOL;
                    break;

                case LOW_AUDIO:
                    retVal = LOW_AUDIO;
                    break;

                case INTERRUPT:
                    retVal = INTERRUPT;
                    break;

                case REPLUG_DEVICE:
                    retVal = REPLUG_DEVICE;
                    break;

                case UNSUPPORTED_DEVICE:
                    retVal = UNSUPPORTED_DEVICE;
                    break;

                default:
                    retVal = SYNC_FAILED;
                    break;

            }
            return retVal;
        }

        /**
         * Events not listed stay UNKNOWN. Four different failures become PAIRING_FAILED, and
         * DISCOVERY_FAILED becomes FATAL_FAULT, which records a fault event. Both sleep and
         * activity mode events become SYNC_MODE_SET, and a push timeout counts as
         * OTA_STAGE_FAILED.
         */
        public static BandEvent fromDeviceEvent(DeviceManager.DeviceEvent event) {
            BandEvent retVal = BandEvent.UNKNOWN;
            switch (event) {
                case IDLE:
                    retVal = BandEvent.IDLE;
                    break;
                case DISCOVERY_STARTED:
                    retVal = BandEvent.DISCOVERY_STARTED;
                    break;
                case DISCOVERY_FAILED:
                    retVal = BandEvent.FATAL_FAULT;
                    break;
                case FOUND_PAIRABLE:
                    retVal = BandEvent.PAIRING_START;
                    break;
                case PAIR_TIMEOUT:
                    retVal = BandEvent.PAIRING_FAILED;
                    break;
                case PAIR_FAILED:
                    retVal = BandEvent.PAIRING_FAILED;
                    break;
                case PAIRED_BAND_NOT_FOUND:
                    retVal = BandEvent.PAIRED_BAND_NOT_FOUND;
                    break;
                case TOO_MANY_DEVICES:
                    retVal = BandEvent.PAIRING_FAILED;
                    break;
                case NO_DEVICE_FOUND:
                    retVal = BandEvent.PAIRING_FAILED;
                    break;

                case PAIRED:
                    retVal = BandEvent.PAIRING_SUCCESSFUL;
                    break;
                case PAIRING:
                    retVal = BandEvent.PAIR_CONNECTING;
                    break;

                case CONNECTED:
                    retVal = BandEvent.CONNECTED;
                    break;
                case GATT_CONNECTING:
                    retVal = BandEvent.CONNECTING;
                    break;
                case CONNECTING:
                    retVal = BandEvent.CONNECTING;
                    break;
                case DISCONNECTED:
                    retVal = BandEvent.DISCONNECTED;
                    break;
                case CONNECT_TIMEOUT:
                    retVal = BandEvent.CONNECTION_TIMEOUT;
                    break;
                case GATT_CONNECT_TIMEOUT:
                    retVal = BandEvent.CONNECTION_TIMEOUT;
                    break;

                case ALARM_FIRED_INITIAL:
                    retVal = BandEvent.SMART_ALARM_FIRED;
                    break;
                case ALARM__FIRED_SNOOZE:
                    retVal = BandEvent.SNOOZE_ALARM_FIRED;
                    break;
                case ALARM_FIRED_DISABLED:
                    retVal = BandEvent.ALARM_DISMISSED;
                    break;
                case BAND_EVENT_START_SLEEP:
                    retVal = SYNC_START_SLEEP_SUCCEEDED;
                    break;
                case BAND_EVENT_START_ACTIVITY:
                    retVal = SYNC_START_ACTIVITY_SUCCEEDED;
                    break;
                case BAND_EVENT_STOP_SLEEP:
                    retVal = SYNC_STOP_SLEEP_SUCCEEDED;
                    break;
                case BAND_EVENT_STOP_ACTIVITY:
                    retVal = SYNC_STOP_ACTIVITY_SUCCEEDED;
                    break;
                case BAND_EVENT_START_MODE_FAILED:
                    retVal = SYNC_START_MODE_FAILED;
                    break;
                case BAND_EVENT_STOP_MODE_FAILED:
                    retVal = SYNC_STOP_MODE_FAILED;
                    break;
                case BAND_EVENT_SLEEP_MODE:
                    retVal = SYNC_MODE_SET;
                    break;
                case BAND_EVENT_ACTIVITY_MODE:
                    retVal = SYNC_MODE_SET;
                    break;
                case BAND_EVENT_RESET_MODE:
                    retVal = SYNC_MODE_RESET;
                    break;
                case BAND_EVENT_MODE_FAILED:
                    retVal = SYNC_MODE_FAILED;
                    break;

                case DELETED:
                    retVal = BAND_DELETED;
                    break;
                case BATTERY_READING:
                    retVal = BATTERY_STATE;
                    break;
                case HEART_RATE_CURRENT_SYNC_START:
                    retVal = HEART_RATE_CURRENT_SYNC_START;
                    break;
                case HEART_RATE_CURRENT_SYNC_SUCCEEDED:
                    retVal = HEART_RATE_CURRENT_SYNC_SUCCEEDED;
                    break;
                case HEART_RATE_CURRENT_SYNC_FAILED:
                    retVal = HEART_RATE_CURRENT_SYNC_FAILED;
                    break;
                case HEART_RATE_CANCEL_START:
                    retVal = HEART_RATE_CANCEL_START;
                    break;
                case HEART_RATE_CANCEL_SUCCEEDED:
                    retVal = HEART_RATE_CANCEL_SUCCEEDED;
                    break;
                case HEART_RATE_CANCEL_FAILED:
                    retVal = HEART_RATE_CANCEL_FAILED;
                    break;
                case HEART_RATE_LAST_SYNC_START:
                    retVal = HEART_RATE_LAST_SYNC_START;
                    break;
                case HEART_RATE_LAST_SYNC_SUCCEEDED:
                    retVal = HEART_RATE_LAST_SYNC_SUCCEEDED;
                    break;
                case HEART_RATE_LAST_SYNC_FAILED:
                    retVal = HEART_RATE_LAST_SYNC_FAILED;
                    break;
                case HEART_RATE_PROGRESS:
                    retVal = HEART_RATE_PROGRESS;
                    break;
                case SYNC_GAP_FOUND:
                    retVal = SYNC_GAP_FOUND;
                    break;
                case NFC_ID:
                    retVal = NFC_ID;
                    break;

                case RESET_OK:
                    retVal = RESET_OK;
                    break;
                case RESET_FAIL:
                    retVal = RESET_FAIL;
                    break;

                case SYNC_FAILED:
                    retVal = SYNC_FAILED;
                    break;
                case SYNC_SUCCEEDED:
                    retVal = SYNC_SUCCEEDED;
                    break;
                case SYNC_PROGRESS:
                    retVal = SYNC_PROGRESS;
                    break;
                case SYNC_START:
                    retVal = SYNC_START;
                    break;

                case OTA_PUSH_START:
                    retVal = OTA_STAGE_START;
                    break;
                case OTA_PUSH_COMPLETED:
                    retVal = OTA_STAGE_COMPLETED;
                    break;
                case OTA_PUSH_PROGRESS:
                    retVal = OTA_STAGE_PROGRESS;
                    break;
                case OTA_PUSH_FAILED:
                    retVal = OTA_STAGE_FAILED;
                    break;
                case OTA_PUSH_TIMEOUT:
                    retVal = OTA_STAGE_FAILED;
                    break;
                case OTA_UPGRADE_START:
                    retVal = OTA_UPGRADE_START;
                    break;
                case OTA_UPGRADE_SUCCEEDED:
                    retVal = OTA_UPGRADE_SUCCEEDED;
                    break;
                case OTA_UPGRADE_FAILED:
                    retVal = OTA_UPGRADE_FAILED;
                    break;
                case REMINDER_SYNC_START:
                    retVal = SYNC_REMINDER_START;
                    break;
                case REMINDER_SYNC_FAILED:
                    retVal = SYNC_REMINDER_FAILED;
                    break;
                case REMINDER_SYNC_SUCCEEDED:
                    retVal = SYNC_REMINDER_SUCCEEDED;
                    break;
                case ALARM_SYNC_START:
                    retVal = SYNC_ALARM_START;
                    break;
                case ALARM_SYNC_SUCCEEDED:
                    retVal = SYNC_ALARM_SUCCEEDED;
                    break;
                case ALARM_SYNC_FAILED:
                    retVal = SYNC_ALARM_FAILED;
                    break;
                case IDLE_ALERT_SYNC_START:
                    retVal = SYNC_IDLE_ALERT_START;
                    break;
                case IDLE_ALERT_SYNC_SUCCEEDED:
                    retVal = SYNC_IDLE_ALERT_SUCCEEDED;
                    break;
                case IDLE_ALERT_SYNC_FAILED:
                    retVal = SYNC_IDLE_ALERT_FAILED;
                    break;

                case LONG_SYNC_START:
                    retVal = LONG_SYNC_START;
                    break;
                case LONG_SYNC_END:
                    retVal = LONG_SYNC_END;
                    break;
                case BT_STATE_CHANGE:{
                    retVal = BT_STATE_CHANGE;
                    break;
                }

            }
            return retVal;
        }
    }

    /**
     * code is a separate value from ordinal(), and the codes have gaps. Labels are empty for types
     * with no display name, and Phelps and Sky share one label.
     */
    public enum BandType {
        // General
        Default(-1, ""),
        // ActiveBand
        Armstrong(0, "UP"),
        Pottier(2, "UP24"),
        Gecko(3, ""),
        Pre_gecko_bm(4, ""),
        Challenges_phone(5, ""),
        IOS_coprocessor(6, ""),
        Pele(7, "UP Move"),
        Android_coprocessor(8, ""),
        Android_wear(16, ""),
        AppleHealthKit(11, ""),
        // Sparta
        Spitz(14, "UP2"),
        Thorpe(13, "UP3"),
        Phelps(12, "UP4"),
        Sky(19, "UP4"),
        Deion(22, "UPX");

        private final int code;
        private final String label;

        BandType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public int getCode() {
            return code;
        }

        /**
         * The same five types are matched by isSpartaCode and by the last-character switch in
         * fromDevice.
         */
        public boolean isSparta() {
            return this == Spitz || this == Thorpe || this == Phelps || this == Sky || this == Deion;
        }

        /**
         * Covers Thorpe, Sky and Deion but not Spitz or Phelps, and both heart-rate checks below
         * follow it.
         */
        public boolean isThorpeOrLater() {
            return this == Thorpe || this == Sky || this == Deion;
        }

        public boolean supportsHeartRate() {
            return isThorpeOrLater();
        }

        public boolean supportsOnDemandHeartRate() {
            return isThorpeOrLater();
        }

        /**
         * Compares against code, not ordinal. Example: isSpartaCode(13) is true for Thorpe, while
         * 12, Thorpe's ordinal, matches Phelps's code.
         */
        public static boolean isSpartaCode(int code) {
            return code == Spitz.code || code == Thorpe.code || code == Phelps.code || code == Sky.code || code == Deion.code;
        }

        /**
         * The type comes from the last character of the firmware version string. Example: a
         * version ending in '7' is Thorpe. The match is case-sensitive, so 'a' gives Default, as
         * does a null version. An empty string makes charAt throw, and this class's callers reject
         * empty versions first.
         */
        public static BandType fromDevice(PridarixDevice device) {
            BandType bandType;

            String serial = device.getFirmwareVersion();
            JBLog.debugToLogcat(logTag, "Serial no =" + serial);

            if (serial != null) {
                char c = serial.charAt(serial.length() - 1);
                JBLog.debug(logTag, "SLP band char =" + c);
                switch (c) {
                    case '7':
                        bandType = Thorpe;
                        break;
                    case '8':
                        bandType = Spitz;
                        break;
                    case '9':
                        bandType = Phelps;
                        break;
                    case 'A':
                        bandType = Sky;
                        break;
                    case 'B':
                        bandType = Deion;
                        break;
                    default:
                        bandType = Default;
                        break;
                }
            } else
                bandType = Default;

            return bandType;
        }

        /**
         * Returns null for every type without a case, such as Default, the coprocessor types and
         * Android_wear.
         */
        public String getApiName() {
            String name = null;
            switch (this) {
                case Armstrong:
                    name = "armstrong";
                    break;
                case Pottier:
                    name = "pottier";
                    break;
                case Pele:
                    name = "pele";
                    break;
                case Spitz:
                    name = "spitz";
                    break;
                case Thorpe:
                    name = "thorpe";
                    break;
                case Phelps:
                    name = "phelps";
                    break;
                case Sky:
                    name = "sky";
                    break;
                case Deion:
                    name = "deion";
                    break;
            }

            return name;
        }

        public String getLabel() {
            return label;
        }
    }

    public enum PairFailureCode {
        UNKNOWN_ERROR,
        CONNECT_TIMEOUT,
        NEED_SIMULTANEOUS_SHAKE,
        NO_BANDS_FOUND,
        PAIR_TIMEOUT,
        TOO_MANY_BANDS_FOUND;

        /**
         * Maps the ActiveBand pairing failure code one to one; anything else becomes
         * UNKNOWN_ERROR.
         */
        public static PairFailureCode fromLibraryCode(ABDefs.ABPairFailCode code) {
            PairFailureCode retVal;

            switch (code) {
                case NO_BANDS_FOUND:
                    retVal = NO_BANDS_FOUND;
                    break;
                case TOO_MANY_BANDS_FOUND:
                    retVal = TOO_MANY_BANDS_FOUND;
                    break;
                case NEED_SIMULTANEOUS_SHAKE:
                    retVal = NEED_SIMULTANEOUS_SHAKE;
                    break;
                case CONNECT_TIMEOUT:
                    retVal = CONNECT_TIMEOUT;
                    break;
                case PAIR_TIMEOUT:
                    retVal = PAIR_TIMEOUT;
                    break;

                default:
                    retVal = UNKNOWN_ERROR;
                    break;
            }

            return retVal;
        }

        /**
         * Covers exactly the four device events that deviceEventListener files as pairing
         * failures, so UNKNOWN_ERROR is not stored from that path.
         */
        public static PairFailureCode fromDeviceEvent(DeviceManager.DeviceEvent event) {
            PairFailureCode retVal;

            switch (event) {
                case PAIR_TIMEOUT:
                    retVal = PAIR_TIMEOUT;
                    break;
                case TOO_MANY_DEVICES:
                    retVal = TOO_MANY_BANDS_FOUND;
                    break;
                case NO_DEVICE_FOUND:
                    retVal = NO_BANDS_FOUND;
                    break;
                case GATT_CONNECT_TIMEOUT:
                    retVal = CONNECT_TIMEOUT;
                    break;

                default:
                    retVal = UNKNOWN_ERROR;
                    break;
            }

            return retVal;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Listeners

    public interface OnBandEventListener {
        /**
         * Called on the band thread after the per-event side effects, with exceptions caught and
         * logged per listener.
         */
        void onBandEvent(BandEvent what, JBand band);
    }

    public interface OnBandEventsImportListener {
        void onImportProgress(float progress);
    }
}
