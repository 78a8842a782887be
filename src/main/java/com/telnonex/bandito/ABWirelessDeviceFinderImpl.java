/*
 * Finds one nearby wireless band by signal strength, connects to it, runs a pairing handshake and
 * ends with a band device built from a stored or newly created record, reporting progress and
 * failures to a listener. Public calls and band callbacks become WirelessFinderFsm events, which
 * dispatchEvent queues on the finder's own executor. The package-private fsm_* methods carry out
 * each step, and they move the flow on by dispatching further events. Timeouts are delayed events
 * kept in pendingFutures, and each step cancels them through fsm_flush_delayed_events. Listener
 * events go out on the default TaskExecutor, apart from the finder's executor.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDefs.ABDeviceFinderState;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDeviceFinder;
import com.telnonex.activeband.BandStats;
import com.telnonex.support.Logger;
import com.telnonex.support.TaskExecutor;
import com.telnonex.synchromesh.BandCommander;
import com.telnonex.synchromesh.RecordingConfig;
import com.telnonex.synchromesh.ResultCode;

import galmerio.BandDevice;
import galmerio.BandConnection;
import galmerio.BandListener;
import galmerio.BandManager;
import galmerio.ConnectionType;
import galmerio.DeviceProfile;
import galmerio.GeneratorCursor;
import galmerio.GeneratorRepository;
import galmerio.GeneratorType;
import galmerio.Generator;
import galmerio.GeoPoint;
import galmerio.ManagerListener;
import galmerio.PayloadWrapper;
import galmerio.ProfileRecord;
import galmerio.RecordFilter;
import galmerio.ShakeRecord;
import galmerio.SleepDatabase;
import galmerio.SortField;
import galmerio.TimelineManager;
import galmerio.TaggedValueRecord;
import galmerio.Window;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ABWirelessDeviceFinderImpl extends ABWirelessDeviceFinder implements BandListener,
        ManagerListener {
    private static final Logger log;

    /**
     * Band names that are never copied onto a record as its display name; the list holds both the
     * empty string and null, so a band with no name is skipped too.
     */
    private static final ArrayList ignoredNames;

    /**
     * Lazily created singleton; release clears it so the next getInstance builds a fresh finder.
     */
    private static ABWirelessDeviceFinderImpl instance = null;

    ABBandEventListener bandEventListener;

    /**
     * Non-null only between startScanner and stopScanner, so the scan-stopping steps must run
     * while a scan is active.
     */
    private BandManager scanner;

    /**
     * The single band chosen by fsm_scan_timeout; the connect, pair and sign-on steps all act on
     * it, and it is cleared after pairing, sign-on or a return to idle.
     */
    private BandConnection connectedBand;

    /**
     * Set by fsm_start_scan so that the first onBandsFound callback of a scan always goes through
     * RSSI voting, even when it reports only one band.
     */
    private boolean singleResultPending;

    /**
     * Interval taken from an active sign-on notification, later used as the hardware version in
     * fsm_bsl_sign_on, which then resets it to 0.
     */
    private int bslSignOnCode;

    /**
     * Filled by matchStoredDevice when the band matches a stored record; fsm_pair_ok checks its
     * type to choose between reusing it and creating a new record.
     */
    private Generator pairingRecord;

    /**
     * Bands whose RSSI is at or below this value lose their vote during a scan; the default is
     * -80.
     */
    private double rssiVotingThreshold;

    private int retryLimit;

    /**
     * Backed by a one-thread scheduled pool; FSM events, delayed timeouts and band callbacks
     * (through setCallbackExecutor and SessionHolder) are all submitted here.
     */
    private TaskExecutor executor;

    WirelessFinderFsm callback;

    /**
     * Futures of delayed FSM events; every access locks on the list itself because scheduleState
     * and the flush may run on different threads.
     */
    private final ArrayList pendingFutures;

    /**
     * Candidate bands of the current scan; scan timeout treats exactly one entry as success.
     */
    private ArrayList foundDevices;

    /**
     * Sets the defaults (threshold -80) and registers this finder, with its executor, as the
     * SessionHolder listener.
     */
    private ABWirelessDeviceFinderImpl() {
        this.pairingRecord = new Generator();
        this.rssiVotingThreshold = -80.0;
        this.retryLimit = 3;
        this.executor = new TaskExecutor(Executors.newScheduledThreadPool(1));
        this.callback = new WirelessFinderFsm(this);
        SessionHolder.setListeners(this, this.executor);
        this.pendingFutures = new ArrayList();
        this.foundDevices = new ArrayList();
        Logger.setGlobalLevel(Logger.LogLevel.LOG_LEVEL_VERBOSE);
    }

    @Override
    public void setBandEventListener(ABBandEventListener listener) {
        this.bandEventListener = listener;
    }

    @Override
    public ABDeviceFinderState getDeviceFinderState() {
        return ABDeviceFinderState.fromValue(SessionHolder.getSessionState().getValue());
    }

    /**
     * Creates the finder on the first call or after release; later calls return the same object.
     */
    public static ABWirelessDeviceFinder getInstance() {
        if (instance == null)
            instance = new ABWirelessDeviceFinderImpl();
        return instance;
    }

    @Override
    public void startDiscoveryAndPairOfNewDevice() {
        Logger.setGlobalLevel(Logger.LogLevel.LOG_LEVEL_VERBOSE);
        Window range = SessionHolder.getConnection();
        // Refuses to scan once the open session count reaches the window minimum; with a minimum
        // of 2 and 2 sessions it posts ABDF_MAX_BANDS_PAIRED and no scan starts.
        if (com.telnonex.synchromesh.BandSessionManager.getInstance().getSessionCount() >= range.getMin()) {
            postBandEvent(ABDefs.ABBandEventCode.ABDF_MAX_BANDS_PAIRED, (ABDevice) null);
        } else {
            dispatchEvent(WirelessFinderFsm.Event.START_SCAN);
        }
    }

    @Override
    public void cancel() {
        dispatchEvent(WirelessFinderFsm.Event.CANCEL);
    }

    @Override
    public void setRSSIVotingThreshold(double rssi) {
        this.rssiVotingThreshold = rssi;
    }

    @Override
    public double getRSSIVotingThreshold() {
        return this.rssiVotingThreshold;
    }

    @Override
    public void setShakeTimeout(int timeout) {
        // Bogus NOP
    }

    @Override
    public void setSensitivity(int sensitivity) {
        // Maps sensitivity 1..10 onto the threshold with integer arithmetic: 1 gives -55 - 4 =
        // -59, 3 gives -55 - 12 = -67, 10 gives -95; values outside 1..10 leave the threshold
        // unchanged.
        if (sensitivity >= 1 && sensitivity <= 10) {
            setRSSIVotingThreshold(-55 - 40 * sensitivity / 10);
            return;
        }
    }

    @Override
    public int getSensitivity() {
        // Inverts setSensitivity and clamps to 1..10; the default -80 gives (25 * 10 / 40) = 6.25,
        // truncated to 6, and a threshold above -59 such as -50 clamps up to 1.
        return Math.max(1,
                Math.min((int) ((-55.0f - (float) getRSSIVotingThreshold()) * 10.0f / 40.0f), 10));
    }

    @Override
    public boolean deviceSupportsBle() {
        return ABDeviceFinderState.fromValue(SessionHolder.getSessionState().getValue()) != ABDeviceFinderState.UNSUPPORTED;
    }

    @Override
    public int getShakeTimeout() {
        return -1;
    }

    private void postBandEvent(ABDefs.ABBandEventCode code, ABDevice device) {
        postBandEventWithData(code, device, null, null);
    }

    /**
     * The listener receives the event asynchronously through a BandEventNotifier on the default
     * executor, so callers continue before it is delivered.
     */
    private void postBandEventWithData(ABDefs.ABBandEventCode code,
            ABDevice device,
            Object data1,
            Object data2) {
        ABBandEvent event = ABBandEvent.createWithEvent(code, device, data1, data2);
        BandEventNotifier notify = new BandEventNotifier(this, event);
        TaskExecutor.getDefault().submit(notify);
    }

    /**
     * Same as postBandEventWithData but wrapped in a BandEventDispatcher; in this class only
     * fsm_pair_ok uses it, for a band stored for the first time.
     */
    private void scheduleBandEvent(ABDefs.ABBandEventCode code,
            ABDevice device,
            Object data1,
            Object data2) {
        ABBandEvent event = ABBandEvent.createWithEvent(code, device, data1, data2);
        BandEventDispatcher dispatch = new BandEventDispatcher(this, event);
        TaskExecutor.getDefault().submit(dispatch);
    }

    /**
     * Pairing-failed event that carries only a fail code, used for no bands, too many bands and
     * the timeouts.
     */
    private void postPairFailure(ABDefs.ABPairFailCode failCode) {
        ABBandEvent event = ABBandEvent.createWithEvent(ABDefs.ABBandEventCode.ABDF_PAIRING_FAILED,
                failCode);
        BandEventForwarder forward = new BandEventForwarder(this, event);
        TaskExecutor.getDefault().submit(forward);
    }

    /**
     * Pairing-failed event with fail code ABRESULT_ERROR plus a more specific result such as
     * DB_ERROR or NOCOMM.
     */
    private void postPairFailedResult(ABDefs.ABResult result) {
        ABBandEvent event = ABBandEvent.createWithEvent(ABDefs.ABBandEventCode.ABDF_PAIRING_FAILED,
                ABDefs.ABPairFailCode.ABRESULT_ERROR,
                result);
        BandEventRelay relay = new BandEventRelay(this, event);
        TaskExecutor.getDefault().submit(relay);
    }

    /**
     * Queues the event instead of handling it inline, so code after a dispatchEvent call still
     * runs before the FSM reacts.
     */
    private void dispatchEvent(WirelessFinderFsm.Event event) {
        ResultDispatcher dispatch = new ResultDispatcher(this, event);
        this.executor.submit(dispatch);
    }

    /**
     * Runs the event after secs seconds unless a flush cancels it first; the future is recorded so
     * fsm_flush_delayed_events can find it.
     */
    private void scheduleState(int secs, WirelessFinderFsm.Event event) {
        ResultForwarder forward = new ResultForwarder(this, event);
        Future future = this.executor.scheduleDelayed(forward, secs, TimeUnit.SECONDS);
        synchronized (this.pendingFutures) {
            this.pendingFutures.add(future);
        }
    }

    /**
     * Passes the scanner state on both to the listener, as a state-change event, and to the
     * session manager.
     */
    @Override
    public void onStateChanged(BandManager manager) {
        postBandEventWithData(ABDefs.ABBandEventCode.ABDF_STATE_CHANGE,
                (ABDevice) null,
                ABDeviceFinderState.fromValue(manager.getState().getValue()),
                null);
        com.telnonex.synchromesh.BandSessionManager.getInstance().onDeviceFinderState(ABDeviceFinderState.fromValue(manager.getState()
                .getValue()));
    }

    /**
     * Null or empty result lists are ignored.
     */
    @Override
    public void onBandsFound(ArrayList results) {
        int resultsLen;
        if (results != null)
            resultsLen = results.size();
        else
            resultsLen = 0;
        if (resultsLen == 0)
            return;

        if (!this.singleResultPending && resultsLen == 1) {
            // A single band reported outside the first scan callback is taken without voting.
            this.foundDevices.clear();
            this.foundDevices.add(results.get(0));
            // Cancels the pending 10-second scan timeout and runs its step at once, which stops
            // the scanner and picks the single candidate.
            fsm_flush_delayed_events();
            fsm_scan_timeout();
        } else {
            // From here on, later single-band callbacks skip voting.
            this.singleResultPending = false;

            Iterator iterator = results.iterator();
            while (iterator.hasNext()) {
                BandConnection band = (BandConnection) iterator.next();
                // Votes are kept across callbacks: with threshold -80, A at -60 joins the
                // candidates and B at -85 is dropped, even if B was added by an earlier callback.
                if (band.getRssi() > this.rssiVotingThreshold) {
                    if (!this.foundDevices.contains(band)) {
                        this.foundDevices.add(band);
                    }
                } else {
                    this.foundDevices.remove(band);
                }
            }

            // Ranking runs over all voted candidates kept so far. With one or no voted candidate
            // nothing happens here, and the scan waits for later callbacks or its 10-second
            // timeout.
            if (this.foundDevices.size() > 1) {
                // Pick the two strongest signals; a clear winner is paired, otherwise too many bands.
                BandConnection best = null;
                BandConnection next = null;
                iterator = this.foundDevices.iterator();
                BandConnection other;
                // When a band beats the current best, the old best moves down to second place;
                // with candidates at -70, -50 and -60 this ends with best -50 and next -60.
                while (iterator.hasNext()) {
                    other = (BandConnection) iterator.next();
                    if (best == null) {
                        best = other;
                    } else if (other.getRssi() > best.getRssi()) {
                        next = best;
                        best = other;
                    } else if (next == null) {
                        next = other;
                    } else if (other.getRssi() > next.getRssi()) {
                        next = other;
                    }
                }

                // next is set here because at least two candidates exist. A gap over 10 wins: -50
                // against -65 (gap 15) keeps only the -50 band and pairs it, while -50 against -55
                // (gap 5) counts as too many.
                if (best.getRssi() - next.getRssi() > 10.0) {
                    this.foundDevices.clear();
                    this.foundDevices.add(best);
                    fsm_flush_delayed_events();
                    fsm_scan_timeout();
                } else {
                    // fsm_scan_timeout is not run on this path, so the scanner stop and session
                    // pause are done here directly.
                    fsm_flush_delayed_events();
                    dispatchEvent(WirelessFinderFsm.Event.TOO_MANY);
                    this.scanner.onReset();
                    stopScanner();
                    com.telnonex.synchromesh.BandSessionManager.getInstance().pauseAll();
                }
            }
        }
    }

    @Override
    public void onConnected(BandConnection band) {
        dispatchEvent(WirelessFinderFsm.Event.CONNECTED);
    }

    @Override
    public void onPacket(BandConnection band, PayloadWrapper packet) {
        // Each packet is handled on its own ProbeThread instead of on the callback executor.
        new ProbeThread(this, band, packet).start();
    }

    @Override
    public void onConnectionChanged(BandConnection band, boolean authenticated) {
        // Every connection change is reported as DISCONNECTED, whatever the authenticated flag is.
        dispatchEvent(WirelessFinderFsm.Event.DISCONNECTED);
    }

    @Override
    public void onNotification(BandConnection band, PayloadWrapper notification) {
        if (notification != null) {
            // Header 8210 carries a recording config; only an active one triggers the sign-on
            // path, and its interval is saved first so fsm_bsl_sign_on can read it.
            if (8210 == notification.header) {
                RecordingConfig info = new RecordingConfig((ProfileRecord) notification.item);
                if (info.isActive()) {
                    this.bslSignOnCode = info.getInterval();
                    dispatchEvent(WirelessFinderFsm.Event.BSL_SIGN_ON);
                }
            } else if (8196 == notification.header) {
                TaggedValueRecord valueRecord = (TaggedValueRecord) notification.item;
                if (ResultCode.fromCode(valueRecord.value) == ResultCode.NOERR) {
                    dispatchEvent(WirelessFinderFsm.Event.BAND_PAIR_ACTION);
                } else {
                    fsm_flush_delayed_events();
                    dispatchEvent(WirelessFinderFsm.Event.PAIR_TIMEOUT);
                }
            }
        }
    }

    /**
     * A failed authentication takes the same path as a connect timeout, after the pending timeout
     * is cancelled so it cannot fire a second time.
     */
    void handleAuthResult(BandConnection band, boolean success) {
        if (success)
            dispatchEvent(WirelessFinderFsm.Event.AUTH_OK);
        else {
            fsm_flush_delayed_events();
            dispatchEvent(WirelessFinderFsm.Event.CONNECT_TIMEOUT);
        }
    }

    /**
     * Reads the band's serial number and finds the newest BLE record stored under it, then
     * confirms the match by comparing register 19 with the record's storage UUID. On a match it
     * returns true and fills record: a record that is not invalid is copied, with matchFound set,
     * while an invalid one is reinitialised with the band's address. Otherwise record stays reset
     * and the result is false.
     */
    private boolean matchStoredDevice(String address,
            BandCommander commander,
            Generator record,
            boolean[] matchFound) {
        boolean result = false;
        matchFound[0] = false;
        record.reset();
        String bandName = commander.readSerialNumber(new BandCommander.Timeout(45));
        if (bandName.length() != 0) {
            GeneratorRepository generators = ActiveBandDatabaseImpl.getInstance().getDatabase()
                    .getGeneratorRepository();
            ArrayList types = new ArrayList(1);
            types.add(ConnectionType.BLE);
            // Asks for at most one record of type BLE with this serial as its name, sorted by
            // creation time.
            GeneratorCursor cursor = generators.queryGenerators(null,
                    types,
                    0L,
                    bandName,
                    RecordFilter.ALL,
                    SortField.CREATE_TIME,
                    true,
                    1);
            Generator peerRecord = cursor.getGenerator();
            cursor.close();
            if (peerRecord != null && isValidRecord(peerRecord)) {
                int[] bandUuid = new int[1];
                ResultCode response = commander.readRegister((byte) 19,
                        bandUuid,
                        new BandCommander.Timeout[] {new BandCommander.Timeout(2)});
                // A zero UUID never matches, even when the stored UUID is also zero.
                if (response == ResultCode.NOERR && bandUuid[0] != 0
                        && peerRecord.getStorageUuid() == bandUuid[0]) {
                    result = true;
                    if (!peerRecord.isInvalid()) {
                        peerRecord.setBleMacAddress(address);
                        matchFound[0] = true;
                        record.copyFrom(peerRecord);
                    } else {
                        record.reinitFrom(peerRecord, address);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Cancels delayed events first so that no timeout fires into the cleared fields, then shuts
     * down the executor and clears the singleton.
     */
    public void release() {
        fsm_flush_delayed_events();
        this.bandEventListener = null;
        this.scanner = null;
        this.foundDevices.clear();
        this.foundDevices = null;
        this.connectedBand = null;
        this.pairingRecord = null;
        this.callback = null;
        this.pendingFutures.clear();
        this.executor.shutdown();
        this.executor = null;
        instance = null;
    }

    void fsm_flush_delayed_events() {
        synchronized (this.pendingFutures) {
            // Walks backwards so that removing by index does not skip entries. A future that is
            // still live is cancelled without interrupting it and stays in the list until a later
            // flush removes it: [done, pending] becomes [cancelled pending].
            for (int i = this.pendingFutures.size() - 1; i >= 0; --i) {
                final Future prevHandle = (Future) this.pendingFutures.get(i);
                if (prevHandle.isDone() || prevHandle.isCancelled()) {
                    this.pendingFutures.remove(i);
                } else {
                    prevHandle.cancel(false);
                }
            }

        }
    }

    void fsm_no_bands() {
        postPairFailure(ABDefs.ABPairFailCode.NO_BANDS_FOUND);
    }

    void fsm_too_many() {
        postPairFailure(ABDefs.ABPairFailCode.TOO_MANY_BANDS_FOUND);
    }

    void fsm_cancel_scan() {
        // Same teardown as the scan timeout, but it ends with a canceled event instead of judging
        // the candidates.
        this.scanner.onReset();
        stopScanner();
        com.telnonex.synchromesh.BandSessionManager.getInstance().pauseAll();
        postBandEventWithData(ABDefs.ABBandEventCode.ABDF_CANCELED, (ABDevice) null, null, null);
    }

    void fsm_start_scan() {
        // Any state other than READY fails at once, with UNSUPPORTED_DEVICE when the device lacks
        // support and NOCOMM otherwise, and the flow is then cancelled.
        if (ABDeviceFinderState.fromValue(SessionHolder.getSessionState().getValue()) != ABDeviceFinderState.READY) {

            postPairFailedResult(ABDeviceFinderState.fromValue(SessionHolder.getSessionState()
                    .getValue()) == ABDeviceFinderState.UNSUPPORTED ? ABDefs.ABResult.UNSUPPORTED_DEVICE
                    : ABDefs.ABResult.NOCOMM);
            dispatchEvent(WirelessFinderFsm.Event.CANCEL);

        } else {
            // Drops the previous scan's candidates, resumes sessions, starts scanning and arms a
            // 10-second SCAN_TIMEOUT that onBandsFound may cancel early.
            this.foundDevices.clear();
            com.telnonex.synchromesh.BandSessionManager.getInstance().resumeAll();
            startScanner();
            this.singleResultPending = true;
            this.scanner.isScanning();
            scheduleState(10, WirelessFinderFsm.Event.SCAN_TIMEOUT);
        }
    }

    void fsm_scan_timeout() {
        this.scanner.onReset();
        stopScanner();
        com.telnonex.synchromesh.BandSessionManager.getInstance().pauseAll();

        // The candidate count decides the outcome: 0 gives NO_BANDS, 2 or more gives TOO_MANY, and
        // exactly 1 becomes connectedBand.
        if (this.foundDevices.size() == 0) {
            dispatchEvent(WirelessFinderFsm.Event.NO_BANDS);
        } else if (this.foundDevices.size() != 1) {
            dispatchEvent(WirelessFinderFsm.Event.TOO_MANY);
        } else {
            BandConnection tmp = (BandConnection) this.foundDevices.get(0);
            tmp.setAuthenticated();
            tmp.getAddress();
            this.connectedBand = tmp;
            // From here the chosen band's callbacks come to this finder on the finder's executor,
            // which fsm_disconnect_to_idle later undoes.
            this.connectedBand.setListener(this);
            this.connectedBand.setCallbackExecutor(this.executor);
            dispatchEvent(WirelessFinderFsm.Event.WB_FOUND);
        }
    }

    void fsm_start_pair_connect() {
        int levelsKnown;

        Integer signalLevel;
        Integer batteryLevel;

        // Signal and battery levels are reported only when both are known (not -1); otherwise both
        // event values are null.
        if (this.connectedBand != null && this.connectedBand.signalLevel != -1
                && this.connectedBand.batteryLevel != -1) {
            levelsKnown = 1;
        } else {
            levelsKnown = 0;
        }
        signalLevel = null;
        batteryLevel = null;
        if (levelsKnown != 0) {
            signalLevel = new Integer(this.connectedBand.signalLevel);
            batteryLevel = new Integer(this.connectedBand.batteryLevel);
        }

        // Leftover delayed events are cancelled before the 30-second CONNECT_TIMEOUT is armed, and
        // the timeout is armed before connect so it covers the whole attempt.
        fsm_flush_delayed_events();
        postBandEventWithData(ABDefs.ABBandEventCode.ABDF_CONNECTING,
                (ABDevice) null,
                signalLevel,
                batteryLevel);
        scheduleState(30,
                WirelessFinderFsm.Event.CONNECT_TIMEOUT);
        this.connectedBand.connect();
    }

    /**
     * A retry repeats the first attempt step by step: it reports levels, arms a fresh 30-second
     * timeout and reconnects.
     */
    void fsm_start_pair_connect_retry() {
        int levelsKnown;

        Integer signalLevel;
        Integer batteryLevel;

        if (this.connectedBand != null && this.connectedBand.signalLevel != -1
                && this.connectedBand.batteryLevel != -1) {
            levelsKnown = 1;
        } else {
            levelsKnown = 0;
        }
        signalLevel = null;
        batteryLevel = null;
        if (levelsKnown != 0) {
            signalLevel = new Integer(this.connectedBand.signalLevel);
            batteryLevel = new Integer(this.connectedBand.batteryLevel);
        }

        fsm_flush_delayed_events();
        postBandEventWithData(ABDefs.ABBandEventCode.ABDF_CONNECTING,
                (ABDevice) null,
                signalLevel,
                batteryLevel);
        scheduleState(30,
                WirelessFinderFsm.Event.CONNECT_TIMEOUT);
        this.connectedBand.connect();
    }

    void fsm_connect_timeout() {
        BandConnection tmp = this.connectedBand;
        // Disconnects before reporting, so the listener learns of the failure only after the link
        // is dropped.
        tmp.disconnect();
        postPairFailure(ABDefs.ABPairFailCode.CONNECT_TIMEOUT);
    }

    void fsm_cancel_connect() {
        fsm_flush_delayed_events();
        this.connectedBand.disconnect();
        postBandEventWithData(ABDefs.ABBandEventCode.ABDF_CANCELED, (ABDevice) null, null, null);
    }

    void fsm_start_pair() {
        boolean[] matchFound;
        Integer signalLevel;
        Integer batteryLevel;
        PayloadWrapper ebaPacket;
        ShakeRecord shakeRecord;

        // Cancels the connect timeout; if the command channel cannot be opened the flow goes
        // straight to PAIR_TIMEOUT.
        fsm_flush_delayed_events();
        WirelessChannel transport = new WirelessChannel(this.connectedBand);
        transport.setPacket(new BandStats());
        if (transport == null)
            dispatchEvent(WirelessFinderFsm.Event.PAIR_TIMEOUT);
        else {
            BandCommander bandQueries = new BandCommander(transport, BandCommander.Mode.ONE);
            if (bandQueries.getStatus() != ResultCode.NOERR) {
                dispatchEvent(WirelessFinderFsm.Event.PAIR_TIMEOUT);
            } else {
                matchFound = new boolean[1];
                // Only the effect on pairingRecord is used here; fsm_pair_ok later reads it to
                // decide whether the band is already known.
                matchStoredDevice(this.connectedBand.getAddress(),
                        bandQueries,
                        this.pairingRecord,
                        matchFound);
                // Builds the request, header 4100 with a button-press record holding 0x10 and 1,
                // that starts pairing on the band.
                ebaPacket = new PayloadWrapper();
                ebaPacket.header = 4100;
                shakeRecord = new ShakeRecord(ShakeRecord.ShakeType.BUTTON_PRESS);
                shakeRecord.firstValue = 0x10;
                shakeRecord.secondValue = 1;
                ebaPacket.item = shakeRecord;
                int levelsKnown;
                if (this.connectedBand != null && this.connectedBand.signalLevel != -1
                        && this.connectedBand.batteryLevel != -1) {
                    levelsKnown = 1;
                } else {
                    levelsKnown = 0;
                }
                signalLevel = null;
                batteryLevel = null;
                if (levelsKnown != 0) {
                    signalLevel = new Integer(this.connectedBand.signalLevel);
                    batteryLevel = new Integer(this.connectedBand.batteryLevel);
                }
                // On a failed send the pair times out at once; on success a 16-second PAIR_TIMEOUT
                // is armed and the listener is told pairing began. Either way the commander is
                // resumed afterwards.
                if (bandQueries.sendRequest(ebaPacket, bandQueries.newTimeout(5)) != ResultCode.NOERR) {
                    dispatchEvent(WirelessFinderFsm.Event.PAIR_TIMEOUT);
                } else {
                    scheduleState(16,
                            WirelessFinderFsm.Event.PAIR_TIMEOUT);
                    postBandEventWithData(ABDefs.ABBandEventCode.ABDF_PAIRING_START,
                            (ABDevice) null,
                            signalLevel,
                            batteryLevel);
                }
                bandQueries.resume();
            }
        }
    }

    void fsm_pair_ok() {
        BandDevice hbb;
        boolean wasPaired;

        fsm_flush_delayed_events();

        hbb = null;
        wasPaired = false;
        SleepDatabase database = ActiveBandDatabaseImpl.getInstance().getDatabase();
        // A known band reuses its matched record, renamed unless the advertised name is ignored.
        // An unknown band gets a new record built from the device info it reports, and wasPaired
        // is set only on that path.
        if (isValidRecord(this.pairingRecord)) {
            String intendedName = this.connectedBand.getName();
            if (!ignoredNames.contains(intendedName)) {
                this.pairingRecord.setGeneratorName(intendedName);
            }
            TimelineManager tm = new TimelineManager(database);
            if (tm.insertGenerator(this.pairingRecord)) {
                hbb = BandDevice.acquire(this.pairingRecord, this.connectedBand);
            }
        } else {
            WirelessChannel transport = new WirelessChannel(this.connectedBand);
            transport.setPacket(new BandStats());
            if (transport != null) {
                BandCommander bandQueries = new BandCommander(transport, BandCommander.Mode.ONE);
                if (bandQueries.getStatus() == ResultCode.NOERR) {
                    BandCommander.DeviceInfo deviceInfo = new BandCommander.DeviceInfo();
                    if (bandQueries.loadDeviceInfo(deviceInfo, false, new BandCommander.Timeout[] {}) == ResultCode.NOERR) {
                        Generator generator = Generator.create(deviceInfo.hardwareVersion,
                                deviceInfo.serialNumber,
                                deviceInfo.protocolVersion,
                                deviceInfo.getVersionString(),
                                new GeoPoint(),
                                this.connectedBand.getAddress(),
                                deviceInfo.pduBits);
                        java.lang.String stringVal = this.connectedBand.getName();
                        if (!ignoredNames.contains(stringVal)) {
                            generator.setGeneratorName(stringVal);
                        }
                        if (this.connectedBand.signalLevel != -1
                                && this.connectedBand.batteryLevel != -1) {
                            DeviceProfile pi = generator.getProductInfo();
                            // Keeps every other profile field and writes the band's signal and
                            // battery levels into the fifth and seventh slots.
                            pi.setFields(pi.getSex(),
                                    pi.getAge(),
                                    pi.getHeightCm(),
                                    pi.getWeightKg(),
                                    this.connectedBand.signalLevel,
                                    pi.getStepLength(),
                                    this.connectedBand.batteryLevel);
                            generator.setProductInfo(pi);
                        }
                        TimelineManager tm = new TimelineManager(database);
                        if (tm.insertGenerator(generator)) {
                            wasPaired = true;
                            hbb = BandDevice.acquire(generator, this.connectedBand);
                        }
                    }
                    bandQueries.resume();
                }
            }
        }

        // A failed insert or device-info read leaves hbb null and is reported as DB_ERROR. A
        // first-time band gets ABDF_PAIRING_SUCCESSFUL with TRUE through the dispatcher, and a
        // known band gets it with no data.
        if (hbb == null)
            postPairFailedResult(ABDefs.ABResult.DB_ERROR);
        else {
            if (wasPaired) {
                scheduleBandEvent(ABDefs.ABBandEventCode.ABDF_PAIRING_SUCCESSFUL,
                        hbb,
                        Boolean.TRUE,
                        null);
                hbb.requestRefresh();

            } else {
                postBandEventWithData(ABDefs.ABBandEventCode.ABDF_PAIRING_SUCCESSFUL,
                        hbb,
                        null,
                        null);
                if (hbb != null)
                    hbb.requestRefresh();
            }
        }
        // This cleanup runs whether pairing succeeded or not, so the next scan starts with no
        // matched record or sign-on code.
        this.pairingRecord.reset();
        this.bslSignOnCode = 0;
        this.connectedBand = null;
    }

    void fsm_pair_timeout() {
        // connectedBand is checked for null because this step can run after it has been cleared.
        postPairFailure(ABDefs.ABPairFailCode.PAIR_TIMEOUT);
        if (this.connectedBand != null)
            this.connectedBand.disconnect();
    }

    void fsm_cancel_pairing() {
        fsm_flush_delayed_events();
        postBandEventWithData(ABDefs.ABBandEventCode.ABDF_CANCELED, (ABDevice) null, null, null);
        this.connectedBand.disconnect();
    }

    void fsm_disconnect_to_idle() {
        // Detaches the band so that late callbacks no longer reach this finder.
        this.connectedBand.setListener(null);
        this.connectedBand.setCallbackExecutor(null);
        this.connectedBand = null;
    }

    void fsm_bsl_sign_on() {
        fsm_flush_delayed_events();

        BandDevice hbb = null;
        BandCommander.DeviceInfo deviceInfo = new BandCommander.DeviceInfo();
        // Builds device info from the sign-on code alone; the byte cast keeps only the low 8 bits,
        // so an interval of 300 becomes hardware version 44.
        deviceInfo.protocolVersion = 13;
        deviceInfo.hardwareVersion = (byte) this.bslSignOnCode;
        deviceInfo.serialNumber = this.connectedBand.getAddress();

        // Cleared before use, so each sign-on notification is consumed only once.
        this.bslSignOnCode = 0;
        Generator generator = Generator.create(deviceInfo.hardwareVersion,
                deviceInfo.serialNumber,
                deviceInfo.protocolVersion,
                deviceInfo.getVersionString(),
                new GeoPoint(),
                this.connectedBand.getAddress(),
                deviceInfo.pduBits);

        // Only a defined generator yields a band device; this path creates it directly with a
        // fixed name and adds no database insert.
        if (generator.isDefined()) {
            java.lang.String friendlyName = "Recovering Device";
            generator.setGeneratorName(friendlyName);
            hbb = BandDevice.createNew(generator, this.connectedBand);
            hbb.requestRefresh();
        }

        // Success reports that a firmware update is required rather than that pairing succeeded;
        // an undefined generator is reported as DB_ERROR.
        if (hbb == null)
            postPairFailedResult(ABDefs.ABResult.DB_ERROR);
        else {
            postBandEventWithData(ABDefs.ABBandEventCode.ABDF_FIRMWARE_UPDATE_REQUIRED,
                    hbb,
                    null,
                    null);
            this.connectedBand = null;
        }
    }

    private void startScanner() {
        // The scanner comes from SessionHolder with this finder and its executor as the callback
        // target.
        this.scanner = SessionHolder.acquireSession(this, this.executor);
    }

    private void stopScanner() {
        SessionHolder.releaseSession();
        this.scanner = null;
    }

    private boolean isValidRecord(Generator host) {
        // Null and UNDEFINED-type records both count as invalid, so a reset record makes
        // fsm_pair_ok take the new-device path.
        return host != null && host.getType() != GeneratorType.UNDEFINED;
    }

    static {
        log = Logger.forClass(ABWirelessDeviceFinderImpl.class);
        // Advertised names in this list are treated as carrying no useful name.
        ignoredNames = new ArrayList();
        ignoredNames.add("_BLANK_");
        ignoredNames.add("UP24");
        ignoredNames.add("UP");
        ignoredNames.add("UP CC");
        ignoredNames.add("UP_CC");
        ignoredNames.add("UP MOVE");
        ignoredNames.add("");
        ignoredNames.add(null);
    }
}
