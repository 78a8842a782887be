/*
 * Base for one band link: it runs request/response exchanges over a transport the subclass
 * supplies, tracks connection state and smoothed signal strength, and routes incoming packets.
 * exchange takes the single-permit semaphore, stages the request in outgoingBuffer and calls
 * sendPendingData. It then waits on responseLock until signalResponse and the subclass's
 * end-of-response step have both run, or the timeout passes. sendPdu adds parsing and checksum
 * checks on top of exchange. handlePacket answers challenge packets with a reply built by
 * deriveKey, feeds values into the manager's counters and passes other packets to the BandListener
 * through queued tasks.
 */
package galmerio;

import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;
import com.telnonex.support.TaskExecutor;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class BandConnection {

    private static final Logger LOG = Logger.forClass(BandConnection.class);

    // Key material for deriveKey (33 entries); fill in the real values before use.
    private static final int[] keyTable = new int[33];
    /**
     * Set by setAuthenticated; BandManager.disconnectAll releases bands whose flag is still false.
     */
    private boolean authenticated;
    /**
     * Set only by release; disconnectAll reads it so a band already released is not released
     * again.
     */
    private boolean released;
    protected BandListener listener;
    final protected BandManager manager;

    protected String deviceName;
    protected String deviceAddress;
    protected ConnectionState connectionState;
    protected ByteBuffer outgoingBuffer;
    protected ByteBuffer responseBuffer;
    protected boolean sendStarted;
    /**
     * awaitingResponse stays true until the subclass sees the last response frame; exchange maps a
     * still-true flag to NO_DATA, and responseError to BAD_RSP.
     */
    protected boolean awaitingResponse;
    protected boolean responseError;
    /**
     * Incremented once per exchange; its low bit is the parity the subclass stamps on the first
     * frame and expects back on the response.
     */
    protected int sequenceNumber;
    protected int bandState;
    /**
     * responseReceived (set by signalResponse once outgoing data is used up) and responseReady
     * (set when a full response arrives) must both be true before a waiting exchange is woken.
     */
    protected boolean responseReceived;
    protected boolean responseReady;
    protected final Object responseLock;
    /**
     * One permit, so only one exchange is in flight per band; other callers wait up to their
     * timeout and then get BUSY_ERROR.
     */
    protected final Semaphore transactionSemaphore;
    /**
     * Starts at negative infinity, which updateRssi treats as having no sample yet.
     */
    public double smoothedRssi;
    private ProfileRecord deviceInfo;
    public int signalLevel;
    public int batteryLevel;
    protected TaskExecutor callbackExecutor;

    /**
     * Response buffer reused by every sendPdu call; sendPdu is synchronized, so two calls never
     * fill it at once.
     */
    private final byte[] rawBuffer = new byte[255];
    private final ByteBuffer rawBufferWrap;
    /**
     * True only between a challenge packet and the next packet; it lets a following 8193 packet
     * seed the manager's counters.
     */
    private boolean encryptionPending;
    public String label;

    public Logger log;

    protected BandConnection(final BandManager manager) {
        this.responseLock = new Object();
        this.transactionSemaphore = new Semaphore(1);
        this.deviceInfo = new ProfileRecord();
        this.signalLevel = -1;
        this.batteryLevel = -1;
        this.rawBufferWrap = ByteBuffer.wrap(this.rawBuffer);
        this.log = Logger.forClass(this.getClass());
        this.log.debug("WB constructor : " + this + ": manager = " + manager);
        this.manager = manager;
        this.connectionState = ConnectionState.UNCONNECTED;
        // exchange copies each request into this 1024-byte buffer, so a larger request makes put
        // throw BufferOverflowException.
        this.outgoingBuffer = ByteBuffer.allocateDirect(1024);
        this.smoothedRssi = Double.NEGATIVE_INFINITY;
    }

    public final BandManager getManager() {
        return this.manager;
    }

    public void setListener(final BandListener listener) {
        this.log.debug("WB " + this + ": setBandListener = " + listener);
        this.listener = listener;
    }

    public double getRssi() {
        return this.smoothedRssi;
    }

    public String getName() {
        return this.deviceName;
    }

    public String getAddress() {
        return this.deviceAddress;
    }

    public ConnectionState getState() {
        return this.connectionState;
    }

    public void setCallbackExecutor(final TaskExecutor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Sends pdu and parses the reply into responses[0], so the array needs at least one slot. Only
     * header.length + 3 bytes of the serialized record are sent. Result order: LOST_COMM if the
     * band is no longer connected; otherwise the exchange error if there is one; otherwise BAD_RSP
     * if nothing parsed, CHECKSUM if ByteUtil.verifyChecksum fails, else NOERR. responses[0] is
     * set whenever the band is still connected, even when an error is returned.
     */
    public synchronized ErrorCode sendPdu(final Record pdu, final Record[] responses, final int timeout) {
        final byte[] bytes = pdu.toBytes();
        this.log.warning("PDU length: " + bytes.length);
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.limit(pdu.header.length + 3);
        ErrorCode result = this.exchange(buffer, this.rawBufferWrap, timeout);
        this.log.warning("sendToBandAndGetResponse: got bytes back: " + this.rawBufferWrap.array().length);
        // Checked after the exchange because a disconnect wakes the wait early; that case reports
        // LOST_COMM instead of the NO_DATA that exchange returns.
        if (this.getState() != ConnectionState.CONNECTED) {
            result = ErrorCode.LOST_COMM;
        }
        else {
            if (this.rawBufferWrap.limit() > 255) {
                this.log.warning("Received data is bigger than any known PDU");
            }
            responses[0] = Record.parse(this.rawBufferWrap.array());
            final boolean checksumOk = ByteUtil.verifyChecksum(this.rawBufferWrap.array(), this.rawBufferWrap.limit() - 1);
            if (result == ErrorCode.NOERR) {
                if (responses[0] == null) {
                    this.log.warning("no response parsed from response byte 0x%02x", this.rawBufferWrap.array()[0] & 0x7f);
                    result = ErrorCode.BAD_RSP;
                }
                else if (!checksumOk) {
                    result = ErrorCode.CHECKSUM;
                }
            }
        }
        return result;
    }

    // Send data to band and wait for response.
    public ErrorCode exchange(final ByteBuffer byteBuffer, final ByteBuffer responseBuffer, double n) {
        // Starting value covers a band that isn't CONNECTED: nothing is sent and LOST_COMM is
        // returned.
        ErrorCode noerr = ErrorCode.LOST_COMM;
        if (this.connectionState == ConnectionState.CONNECTED) {
            noerr = ErrorCode.TIMEOUT;
            // n is in seconds with a floor of 60: n = 5 gives 60000 ms and n = 90 gives 90000 ms.
            // The same limit applies to getting the semaphore and to the response wait.
            final long timeoutMs = (long)(Math.max(n, 60.0) * 1000.0);
            try {
                if (!this.transactionSemaphore.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)) {
                    return ErrorCode.BUSY_ERROR;
                }
            }
            catch (InterruptedException ex) {
                // Interrupted while waiting for the permit: the interrupt flag is restored and
                // TIMEOUT is returned without sending.
                Thread.currentThread().interrupt();
                return noerr;
            }
            // The request is staged and every per-exchange flag reset before sendPendingData,
            // because the subclass's callbacks read them as soon as frames go out.
            this.outgoingBuffer.clear();
            this.outgoingBuffer.put(byteBuffer);
            this.outgoingBuffer.flip();
            this.sendStarted = true;
            this.responseBuffer = responseBuffer;
            this.responseBuffer.clear();
            this.responseReceived = false;
            this.responseReady = false;
            this.awaitingResponse = true;
            this.responseError = false;
            ++this.sequenceNumber;
            // Sends the first frame; once no data is left, sendPendingData calls signalResponse
            // instead.
            this.sendPendingData();
            try {
                synchronized (this.responseLock) {
                    // The wait is skipped if both flags are already set, since their notify
                    // happened before this thread could wait. A single wait, ended by a notify
                    // (wakeWaiter on disconnect included) or by the timeout, decides the result.
                    if (!(this.responseReceived && this.responseReady)) {
                        this.responseLock.wait(timeoutMs);
                    }
                }
                if (this.awaitingResponse) {
                    noerr = ErrorCode.NO_DATA;
                }
                else if (this.responseError) {
                    noerr = ErrorCode.BAD_RSP;
                }
                else {
                    noerr = ErrorCode.NOERR;
                }
            }
            catch (InterruptedException ex) {
                // Interrupted during the wait: the flag is restored and TIMEOUT is returned, but
                // the cleanup below still runs.
                Thread.currentThread().interrupt();
            }
            // Cleanup drops the caller's buffer and sets the outgoing limit to 0, so a later
            // sendPendingData finds nothing to send and only signals. It then frees the permit for
            // the next exchange.
            this.responseBuffer = null;
            this.awaitingResponse = false;
            this.outgoingBuffer.limit(0);
            this.transactionSemaphore.release();
        }
        return noerr;
    }

    /**
     * Wakes a thread blocked in exchange without setting the response flags, so that exchange ends
     * with NO_DATA.
     */
    void wakeWaiter() {
        synchronized (this.responseLock) {
            this.responseLock.notify();
        }
    }

    public void connect() {
        // Only acts from UNCONNECTED; repeated calls while pending or connected do nothing. The
        // manager files the band through addPending.
        if (this.connectionState == ConnectionState.UNCONNECTED) {
            this.connectionState = ConnectionState.PENDING_CONNECT;
            this.manager.addPending(this);
        }
    }

    public void disconnect() {
        // Goes through BandManager.connectBand. For a band in the connected list, that queues
        // notifyDisconnected(true) and drops the band from the manager's lists; any other band is
        // added to the unconnected list.
        this.manager.connectBand(this);
    }

    public void notifyDisconnected(final boolean b) {
        // State goes to UNCONNECTED before the callback is queued, and a pending exchange is woken
        // so it stops waiting.
        this.setUnconnected();
        final Runnable runnable = new ConnectionStateTask(this, b);
        // Callbacks run on callbackExecutor when it is set, otherwise on
        // TaskExecutor.getDefault(); the other queued dispatches in this class follow the same
        // rule.
        if (this.callbackExecutor != null) {
            this.callbackExecutor.submit(runnable);
        }
        else {
            TaskExecutor.getDefault().submit(runnable);
        }
    }

    public void onClose() {
    }

    /**
     * Subclass transport: sends the next piece of outgoingBuffer, and calls signalResponse when
     * nothing remains so that exchange can be woken.
     */
    protected abstract void sendPendingData();

    private void setConnected() {
        this.log.warning("WB: set state connected");
        this.log.debug("setting state to CONNECTED");
        this.connectionState = ConnectionState.CONNECTED;
        this.log.warning("WB: setConnected, state set done");
    }

    private void setUnconnected() {
        this.connectionState = ConnectionState.UNCONNECTED;
        this.log.debug("WB: setting state to UNCONNECTED");
        if (this.awaitingResponse) {
            this.wakeWaiter();
        }
    }

    public void updateRssi(final double n) {
        // Exponential smoothing with weight 1/3 for the new sample: from -60, a reading of -75
        // gives -65. The first reading replaces the negative-infinity start value as it is.
        if (this.smoothedRssi <= Double.NEGATIVE_INFINITY) {
            this.smoothedRssi = n;
        }
        else {
            this.smoothedRssi = n * 0.3333333333333333 + this.smoothedRssi * 0.6666666666666666;
        }
    }

    public ProfileRecord getDeviceInfo() {
        return this.deviceInfo;
    }

    public void onReset() {
    }

    public void release() {
        // Drops both buffers, marks the band released and removes it from every manager list;
        // GattBand.release builds on this.
        this.responseBuffer = null;
        this.outgoingBuffer = null;
        this.released = true;
        this.manager.removeBand(this);
    }

    // Challenge response: MD5 over the unscrambled key table followed by the challenge, truncated to 15 bytes.
    private static void deriveKey(final byte[] input, final byte[] array) {
        // Builds 32 key bytes from the 33-entry table by XORing neighbours, key[j] = keyTable[j+1]
        // ^ keyTable[j]; for example, i = 0 gives key[31] from entries 32 and 31.
        final byte[] key = new byte[32];
        for (int i = 0; i < 32; ++i) {
            key[31 - i] = (byte)(BandConnection.keyTable[32 - i] ^ BandConnection.keyTable[31 - i]);
        }
        MessageDigest instance = null;
        try {
            instance = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex) {}
        // If MD5 is unavailable the output array is left untouched, and the caller still sends it.
        if (instance != null) {
            instance.reset();
            instance.update(key);
            // The derived key is wiped once it has been fed to the digest; only the first 15 of
            // the 16 digest bytes are copied out.
            Arrays.fill(key, (byte)0);
            instance.update(input);
            System.arraycopy(instance.digest(), 0, array, 0, 15);
        }
    }

    /**
     * Called by the transport when outgoing data is used up. It wakes the waiter only if the
     * complete response has already arrived; otherwise the response side does the notify.
     */
    protected void signalResponse() {
        synchronized (this.responseLock) {
            this.responseReceived = true;
            if (this.responseReady) {
                this.responseLock.notify();
            }
        }
    }

    /**
     * Dispatches on the packet header. Every branch except the challenge clears encryptionPending,
     * so the flag lasts only until the next packet.
     */
    protected void handlePacket(final PayloadWrapper payloadWrapper) {
        // Challenge: the first 15 bytes of the chunk, which must hold at least 15, go through
        // deriveKey. The 15-byte reply with header 4101 is handed to onPacket directly on this
        // thread rather than through an executor.
        if (payloadWrapper.header == 8207) {
            this.encryptionPending = true;
            final byte[] data = ((ChunkRecord)payloadWrapper.item).data;
            final byte[] array = new byte[15];
            final byte[] input = new byte[15];
            System.arraycopy(data, 0, input, 0, 15);
            deriveKey(input, array);
            final PayloadWrapper e = new PayloadWrapper();
            e.header = 4101;
            final ChunkRecord item = new ChunkRecord(15);
            e.item = item;
            System.arraycopy(array, 0, item.data, 0, 15);
            if (this.listener != null) {
                this.listener.onPacket(this, e);
            }
        }
        else if (payloadWrapper.header == 8193) {
            // The value is recorded as bandState. When the packet directly follows a challenge,
            // its low 16 bits seed the counters; for example, 0x12345 gives 0x2345.
            final TaggedValueRecord valueRecord = (TaggedValueRecord) payloadWrapper.item;
            this.bandState = valueRecord.value;
            if (this.encryptionPending) {
                this.manager.getCounters().setInitialValue(valueRecord.value & 0xFFFF);
            }
            this.encryptionPending = false;
            if (this.listener != null) {
                final Runnable runnable = new PacketNotifyTask(this, payloadWrapper);
                if (this.callbackExecutor != null) {
                    this.callbackExecutor.submit(runnable);
                }
                else {
                    TaskExecutor.getDefault().submit(runnable);
                }
            }
        }
        else if (payloadWrapper.header == 8213) {
            // The low 16 bits become the counters' maximum before listeners are told.
            this.manager.getCounters().setMax(((TaggedValueRecord) payloadWrapper.item).value & 0xFFFF);
            this.encryptionPending = false;
            if (this.listener != null) {
                final Runnable runnable = new StatusNotifyTask(this, payloadWrapper);
                if (this.callbackExecutor != null) {
                    this.callbackExecutor.submit(runnable);
                }
                else {
                    TaskExecutor.getDefault().submit(runnable);
                }
            }
        }
        else {
            // Any other header goes to onNotification; header 8210 also replaces the stored device
            // info first.
            if (payloadWrapper.header == 8210) {
                this.deviceInfo = (ProfileRecord) payloadWrapper.item;
            }
            this.encryptionPending = false;
            if (this.listener != null) {
                final Runnable runnable = new EventNotifyTask(this, payloadWrapper);
                if (this.callbackExecutor != null) {
                    this.callbackExecutor.submit(runnable);
                }
                else {
                    TaskExecutor.getDefault().submit(runnable);
                }
            }
        }
    }

    /**
     * Synchronized with isAuthenticated, so BandManager threads see the flag set here.
     */
    public synchronized void setAuthenticated() {
        this.authenticated = true;
    }

    synchronized boolean isAuthenticated() {
        return this.authenticated;
    }

    boolean isReleased() {
        return this.released;
    }

    public void onConnected() {
        // CONNECTED is set before BandConnectedTask is queued, so exchange calls made from the
        // listener's onConnected find the band connected.
        this.log.warning("WB: bandIsConnected");
        this.setConnected();
        final Runnable runnable = new BandConnectedTask(this);
        this.log.debug("submitting to an executor to tell listener that we connected, listener is " + this.listener);
        if (this.callbackExecutor != null) {
            this.callbackExecutor.submit(runnable);
        }
        else {
            TaskExecutor.getDefault().submit(runnable);
        }
    }
}
