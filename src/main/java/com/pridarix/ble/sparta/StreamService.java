/*
 * Carries framed, optionally encrypted request and response messages over a BLE GATT service for a
 * SpartaDevice. Outgoing requests become Transactions, and one at a time is split into sequenced
 * packets on the write characteristic, each next packet sent from onWriteComplete; later requests
 * wait in transactionQueue. handleIncoming appends bytes from the read characteristic to rxBuffer.
 * A separate reader thread blocks in readBytes until a 4-byte header and its body are available;
 * handleResponse then matches the message to a pending transaction by sequence or hands it to the
 * device as a notification. The transactionQueue monitor guards the sending side, lock guards the
 * receive buffer and cipher streams, and reset tears both down and stops the reader.
 */
package com.pridarix.ble.sparta;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pridarix.ble.common.GattService;
import com.pridarix.ble.common.protocol.Characteristic;
import com.pridarix.ble.common.protocol.CharacteristicMeta;
import com.pridarix.ble.common.security.SecuredStream;
import com.pridarix.ble.common.utils.HexBin;
import com.pridarix.ble.sparta.protocol.BtleLink;
import com.pridarix.framework.utils.JBLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class StreamService extends GattService {

    private static final String TAG = StreamService.class.getSimpleName();

    public static final String SERVICE_UUID                 = "151c1000-4580-4111-9ca1-5056f3454fbc";

    // Stream characteristics
    public static final String WRITE_CHARACTERISTIC_UUID    = "151c1001-4580-4111-9ca1-5056f3454fbc";
    public static final String READ_CHARACTERISTIC_UUID     = "151c1002-4580-4111-9ca1-5056f3454fbc";
    public static final String CHARACTERISTIC_1003_UUID     = "151c1003-4580-4111-9ca1-5056f3454fbc";
    public static final String CHARACTERISTIC_2000_UUID     = "151c2000-4580-4111-9ca1-5056f3454fbc";
    public static final String CHARACTERISTIC_2001_UUID     = "151c2001-4580-4111-9ca1-5056f3454fbc";
    public static final String CHARACTERISTIC_2002_UUID     = "151c2002-4580-4111-9ca1-5056f3454fbc";


    /**
     * Pairs one request with its listener. handleResponse fills response from the first answer and
     * grows it with continuation answers, so listeners read the accumulated result from it.
     */
    static class Transaction {
        final BtleLink.Request request;
        final StreamService.OnTransactionListener listener;
        BtleLink.Response response;

        Transaction(BtleLink.Request request, OnTransactionListener listener) {
            this.request = request;
            this.listener = listener;
        }

        void complete(boolean success) {
            if (listener != null) {
                listener.onEnd(this, success);
            }
        }

        void notifyRead() {
            if (listener != null) {
                listener.onRead(this);
            }
        }

        void notifyContinue() {
            if (listener != null) {
                listener.onContinue(this);
            }
        }
    }

    /**
     * onEnd gets success true only after a final (-2) answer. write calls it with a null
     * transaction when it rejects a request, so implementations must accept null.
     */
    public static interface OnTransactionListener {
        public void onEnd(Transaction transaction, boolean success);

        public void onRead(Transaction transaction);

        public void onContinue(Transaction transaction);
    }

    /**
     * Empty onRead and onContinue let callers that only need the outcome implement onEnd alone.
     */
    public static abstract class OnSimpleTransactionListener implements OnTransactionListener {
        @Override
        public void onRead(Transaction transaction) {
        }

        @Override
        public void onContinue(Transaction transaction) {
        }
    }

    final SpartaDevice device;

    /**
     * sendNextPacket fills writeValue before each write, and onValueReceived takes incoming data
     * from readValue.
     */
    @Characteristic(uuid = WRITE_CHARACTERISTIC_UUID)
    byte[] writeValue;

    @Characteristic(uuid = READ_CHARACTERISTIC_UUID)
    byte[] readValue;

    /**
     * Cleared by stopReader. readBytes checks it after each wakeup, so a stopped reader returns
     * null instead of waiting again.
     */
    private boolean running = false;

    /**
     * Keyed by the request's sequence byte, which the band echoes in its answer. Requests with
     * status 1 are never added, so a response to one of them is logged as not pending.
     */
    private Map<Byte, Transaction> pendingTransactions = new ConcurrentHashMap<>();

    /**
     * Only the first rxBufferLength bytes are valid and the array may be longer. reset and a parse
     * error set it to null, and handleIncoming recreates it.
     */
    private byte[] rxBuffer = new byte[0];

    private int rxBufferLength = 0;

    /**
     * Set together by setKeys; while null, packets are sent and read as plain bytes.
     */
    SecuredStream encryptStream;

    SecuredStream decryptStream;

    /**
     * Per-packet counters, separate from the request sequence used by pendingTransactions. Both
     * are bytes, so they wrap from 127 to -128.
     */
    private byte txSequence = 0;
    private byte rxSequence = 0;
    private int missedPackets = 0;

    /**
     * Holds the encoded bytes of the current request; its position advances as each packet takes
     * its slice.
     */
    ByteBuffer outputBuffer;
    /**
     * Its monitor guards currentTransaction, outputBuffer and the queue together.
     */
    final Queue<Transaction> transactionQueue = new ConcurrentLinkedQueue<Transaction>();
    Transaction currentTransaction;

    StreamService(SpartaDevice device) {
        super(StreamService.class, SERVICE_UUID, device);
        this.device = device;
    }

    /**
     * Guards rxBuffer, rxBufferLength and both cipher streams; readBytes waits on it and
     * handleIncoming notifies it.
     */
    private Object lock = new Object();

    /**
     * Runs until readBytes returns null, and an interrupt while waiting ends it through the catch.
     * The assembled message is dispatched outside lock, so listener code does not stop
     * handleIncoming from appending bytes.
     */
    private final Runnable reader = new Runnable() {
        @Override
        public void run() {
            running = true;
            device.onStreamReady();
            try {
                while (running) {
                    byte[] headerBuffer, bodyBuffer;
                    synchronized (lock) {
                        headerBuffer = readBytes(4);
                        if (headerBuffer == null) break;
                        BtleLink.Header header = new BtleLink.Header();
                        header.decode(headerBuffer);
                        // A length byte of 0xC8 is -56 as a Java byte and becomes 200 here.
                        int len = header.length & 0xFF; // the length byte is unsigned
                        bodyBuffer = readBytes(len);
                        if (bodyBuffer == null) break;
                    }
                    byte[] buffer = new byte[headerBuffer.length + bodyBuffer.length];
                    System.arraycopy(headerBuffer, 0, buffer, 0, headerBuffer.length);
                    System.arraycopy(bodyBuffer, 0, buffer, headerBuffer.length, bodyBuffer.length);
                    handleResponse(buffer);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * This first instance is never started; onServiceReady creates a fresh thread whenever it
     * starts the reader.
     */
    private Thread readerThread = new Thread(reader);

    @Override
    public void finalize() {
        stopReader();
    }

    /**
     * Posted through SpartaManager instead of run on the caller's thread.
     */
    void enableNotifications() {
        SpartaManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                enableIndicationAndNotification(READ_CHARACTERISTIC_UUID, true, true);
            }
        });
    }

    /**
     * Order matters. First, under the send monitor, queued and current transactions are failed and
     * cleared. Then, under lock, the buffer is emptied, the waiting reader is notified and running
     * is cleared before lock is released, so the reader sees !running when it resumes and returns
     * null.
     */
    void reset() {
        synchronized (transactionQueue) {
            pendingTransactions.clear();
            txSequence = 0;
            rxSequence = 0;
            for (Transaction t : transactionQueue) {
                t.complete(false);
            }
            if (currentTransaction != null) {
                currentTransaction.complete(false);
                currentTransaction = null;
            }
            transactionQueue.clear();
            outputBuffer = null;
            writeValue = null;
            readValue = null;
        }
        synchronized (lock) {
            rxBuffer = null;
            rxBufferLength = 0;
            lock.notify();
            stopReader();
            clearKeys();
        }
    }

    /**
     * Needs both streams; setKeys sets both at once and clearKeys removes both.
     */
    boolean isSecured() {
        return decryptStream != null && encryptStream != null;
    }

    /**
     * Incoming data is decrypted with a stream built from sessionKey, and outgoing data is
     * encrypted with one built from initVector, both using token.
     */
    void setKeys(byte[] token, byte[] initVector, byte[] sessionKey) {
        synchronized (lock) {
            decryptStream = new SecuredStream(sessionKey, token);
            encryptStream = new SecuredStream(initVector, token);
        }
    }

    void clearKeys() {
        synchronized (lock) {
            decryptStream = null;
            encryptStream = null;
        }
    }

    boolean write(final BtleLink.Request request) {
        return write(request, null);
    }

    /**
     * Returns true when the request was queued or its first packet was written. A null or
     * disallowed request fails at once through listener.onEnd(null, false). A queued request
     * starts only after the current one has sent all its packets.
     */
    boolean write(final BtleLink.Request request, final OnTransactionListener listener) {
        boolean success = false;
        if (request == null) {
            JBLog.error(TAG, "writeToDevice > Request is null");
            if (listener != null) {
                listener.onEnd(null, false);
            }
        } else if (!device.isRequestAllowed(request)) {
            JBLog.warn(TAG, "writeToDevice > Request not allowed: " + request.getClass().getSimpleName());
            if (listener != null) {
                listener.onEnd(null, false);
            }
        } else {
            synchronized (transactionQueue) {
                Transaction transaction = new Transaction(request, listener);
                if (currentTransaction != null) {
                    transactionQueue.add(transaction);
                    success = true;
                    JBLog.info(TAG, "writeToDevice > Transaction queued: " + request.getClass().getSimpleName());
                } else {
                    success = startTransaction(transaction);
                }
            }
        }
        return success;
    }

    /**
     * A null transaction from an empty queue clears currentTransaction, so the next write starts
     * at once instead of queueing. Requests with status 1 are never made pending, and
     * writeCharacteristic gets true as its second argument for them.
     */
    private boolean startTransaction(Transaction transaction) {
        synchronized (transactionQueue) {
            if (transaction == null) {
                JBLog.warn(TAG, "writeOutputStream > Transaction is null");
                currentTransaction = null;
                return false;
            }
            JBLog.info(TAG, "writeOutputStream > " + transaction.request.toString());
            currentTransaction = transaction;
            // The whole request is encoded up front into a buffer of getLength bytes, which
            // sendNextPacket then slices.
            outputBuffer = ByteBuffer.allocate(transaction.request.getLength());
            transaction.request.encode(outputBuffer.array());

            if (transaction.request.status != 1) {
                pendingTransactions.put(transaction.request.sequence, transaction);
            }

            // Schedule the send the next packet immediately
            // If successful, calling function should return true
            // If unsuccessful, calling function should return false
            return sendNextPacket();
        }
    }

    /**
     * Sends one packet per call, and onWriteComplete calls it again after each successful write.
     * When nothing is left, or the write call fails, it posts startTransaction for the next queued
     * request and returns false. After its last packet the transaction stays pending, so
     * handleResponse matches its answer later while the next request is already being sent.
     */
    private boolean sendNextPacket() {
        if (outputBuffer != null && outputBuffer.hasRemaining()) {
            // The packet takes txSequence as its number. Its data array is filled from
            // outputBuffer's current position, which advances outputBuffer.
            BtleLink.Packet packet = new BtleLink.Packet(outputBuffer,
                    txSequence++);
            outputBuffer.get(packet.data);

            // Each packet's data is encrypted separately, in send order.
            synchronized (lock) {
                if (encryptStream != null) {
                    packet.data = encryptStream.process(packet.data);
                }
            }

            writeValue = new byte[packet.getLength()];
            packet.encode(writeValue);

            if (writeCharacteristic(WRITE_CHARACTERISTIC_UUID, currentTransaction.request.status == 1)) {
                return true;
            }

            // A failed write call fails the transaction, removes it from pending and falls through
            // to start the next request.
            currentTransaction.complete(false);
            pendingTransactions.remove(currentTransaction.request.sequence);
        }

        // Proceed to next request
        SpartaManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (transactionQueue) {
                    startTransaction(transactionQueue.poll());
                }
            }
        });

        return false;
    }

    /**
     * An unexpected packet number is logged and adopted. For example, expecting 5 and getting 7
     * sets rxSequence to 7 and counts one miss, and the increment below makes 8 the next expected
     * value. The packet's data is kept either way.
     */
    private void handleIncoming(byte[] value) {
        if (value == null) return;
        JBLog.debug(TAG, "RxBuffer (0) > " + HexBin.toHexString(value));

        BtleLink.Packet response = new BtleLink.Packet(value);
        if (response.packetType != rxSequence) {
            JBLog.warn(TAG, "Sequence number is out of sync, got " + response.packetType + ", expected " + rxSequence);
            rxSequence = response.packetType;
            missedPackets += 1;
            JBLog.warn(TAG, "Missed " + missedPackets + " packets so far!!");
        }
        rxSequence++;

        if (response.data == null) return;

        synchronized (lock) {
            // Grows to twice the needed size. For example, 10 valid bytes in a 16-byte array plus
            // 20 new bytes gives a 60-byte array with the 10 copied over.
            if (rxBuffer == null || rxBuffer.length < rxBufferLength + response.data.length) {
                byte[] extendedBuffer = new byte[(rxBufferLength + response.data.length) * 2];
                if (rxBuffer != null) {
                    System.arraycopy(rxBuffer, 0, extendedBuffer, 0, rxBufferLength);
                }
                rxBuffer = extendedBuffer;
            }
            System.arraycopy(response.data, 0, rxBuffer, rxBufferLength, response.data.length);
            rxBufferLength += response.data.length;
            JBLog.debug(TAG, "RxBuffer > " + rxBufferLength + " bytes");
            // Wakes the reader blocked in readBytes so it checks again whether enough bytes have
            // arrived.
            lock.notify();
        }
    }

    /**
     * The interrupt makes a reader blocked in lock.wait throw InterruptedException, which ends its
     * loop.
     */
    private void stopReader() {
        running = false;
        readerThread.interrupt();
    }

    /**
     * Blocks until length bytes are buffered, then takes them from the front and decrypts them if
     * keys are set. It shifts the rest down and zeroes the freed tail, so reading 4 of 10 buffered
     * bytes leaves 6 at the start. Returns null if woken after running was cleared. Body lengths
     * come from the unsigned header byte, so only bodies of 128 to 255 bytes take the error-level
     * log.
     */
    private byte[] readBytes(int length) throws InterruptedException {
        if (length > 127){
            JBLog.error(TAG,"Reading " + length + " bytes ...");
        }else{
            JBLog.debug(TAG,"Reading " + length + " bytes ...");
        }
        byte[] raw = new byte[length];

        synchronized (lock) {
            while (rxBufferLength < length) {
                lock.wait();
                if (!running) {
                    return null;
                }
            }
            System.arraycopy(rxBuffer, 0, raw, 0, length);
            if (decryptStream != null) {
                raw = decryptStream.process(raw);
            }
            System.arraycopy(rxBuffer, length, rxBuffer, 0, rxBufferLength - length);
            rxBufferLength -= length;
            Arrays.fill(rxBuffer, rxBufferLength, rxBuffer.length, (byte) 0);
        }
        return raw;
    }

    // Dispatches a complete message read by the reader thread
    private void handleResponse(byte[] raw) {
        // Answers for which isError() is true are matched to a pending transaction by sequence,
        // and all others go to device.onNotification. Command values other than -4, -3 and -2 are
        // ignored.
        BtleLink.Response response = BtleLink.Response.parse(raw);
        if (response.isError()) {
            Transaction transaction = pendingTransactions.get(response.sequence);
            if (transaction == null) {
                JBLog.error(TAG, "Response is not from a pending transaction: " + response.toString());
            } else if (response.status != BtleLink.ResponseStatus.STATUS_OK) {
                if (transaction.response == null) {
                    // The request's command is passed so the response is built for that request
                    // type.
                    transaction.response = BtleLink.Response.create(raw, transaction.request.command);
                }
                JBLog.error(TAG, "Request failed: " + response.toString());
                transaction.complete(false);
            } else {
                switch (response.command) {
                    case -4: // continuation of an earlier response
                        if (transaction.response == null) {
                            JBLog.error(TAG, "Continue transaction without initial response: " + response.toString());
                            transaction.complete(false);
                        } else {
                            if (response.payload != null) {
                                transaction.response.appendPayload(response.payload);
                            }
                            transaction.notifyContinue();
                        }
                        break;
                    case -3: // initial response, transaction stays pending
                        transaction.response = BtleLink.Response.create(raw, transaction.request.command);
                        JBLog.debug(TAG, "readFromDevice > " + transaction.response.toString());
                        transaction.notifyRead();
                        break;
                    case -2: // final response, ends the transaction
                        if (transaction.response == null) {
                            transaction.response = BtleLink.Response.create(raw, transaction.request.command);
                        } else if (response.payload != null) {
                            transaction.response.appendPayload(response.payload);
                        }

                        JBLog.debug(TAG, "readFromDevice > " + transaction.response.toString());

                        // Only a final answer removes the transaction, so -3 and -4 answers may
                        // come before it.
                        pendingTransactions.remove(response.sequence);

                        // A ClassCastException from the listener is logged to Crashlytics and
                        // swallowed, so the reader thread keeps running.
                        try {
                            transaction.complete(true);
                        } catch (ClassCastException cce) {
                            //crashlytics
                            Crashlytics.log(Log.INFO, TAG,
                                    String.format("onTransactionEnd ClassCastException > request_id:%02X | connected:%s | response:%s",
                                            transaction.request.command & 0xFF, device.isConnected() ? "true" : "false",
                                            transaction.response.toString()));
                            Crashlytics.logException(cce);
                            cce.printStackTrace();

                            JBLog.error(TAG, "ClassCatchException > onTransactionEnd: " + cce.getMessage());
                        }
                        break;
                }
            }
        } else {
            JBLog.debug(TAG, "readFromDevice > " + response.toString());
            // Notification handlers get the same ClassCastException handling, which keeps the
            // reader loop alive.
            try {
                device.onNotification(response);
            } catch (ClassCastException cce) {
                //crashlytics
                Crashlytics.log(Log.INFO, TAG,
                        String.format("onNotification ClassCastException > request_id:%02X | connected:%s | response:%s"
                                , raw[0] & 0xFF, device.isConnected() ? "true" : "false",
                                response.toString()));
                Crashlytics.logException(cce);
                cce.printStackTrace();

                JBLog.error(TAG, "ClassCatchException > onNotification: " + cce.getMessage());
            }
        }
    }

    @Override
    protected void onServiceReady() {
        // Indications and notifications on the read characteristic are requested on every
        // service-ready call.
        enableNotifications();
        // A Thread can be started only once, so a reader stopped by reset is replaced by a new one.
        // While the reader is running, onStreamReady is called here instead.
        if (!running) {
            readerThread = new Thread(reader);
            readerThread.start();
        } else {
            device.onStreamReady();
        }
        JBLog.info(TAG, toString());
    }

    boolean isRunning() {
        return running;
    }

    @Override
    protected void onValueReceived(CharacteristicMeta meta, int gatt_status) {
        if (meta.matchesUuid(READ_CHARACTERISTIC_UUID)) { // Read
            try {
                // A parse failure while appending discards all buffered bytes, and buffering
                // restarts with the next value.
                handleIncoming(readValue);
            } catch (IndexOutOfBoundsException ioob) {
                ioob.printStackTrace();
                synchronized (lock) {
                    rxBuffer = null;
                    rxBufferLength = 0;
                }
            }
        }
    }

    @Override
    protected void onWriteComplete(CharacteristicMeta meta, int gatt_status) {
        if (meta.matchesUuid(WRITE_CHARACTERISTIC_UUID)) { // Write
            // Only success advances to the next packet. A failed write ends the current
            // transaction without sending more of it and moves on to the next one.
            if (gatt_status == BluetoothGatt.GATT_SUCCESS) {
                // if successful sendNextPacket would proceed to the next transaction.
                sendNextPacket();
            } else {
                // If unsuccessful call onEnd
                if (currentTransaction != null) {
                    currentTransaction.complete(false);
                    pendingTransactions.remove(currentTransaction.request.sequence);
                }
                // With outputBuffer null, the next call skips sending and goes straight to posting
                // the next transaction.
                outputBuffer = null;
                sendNextPacket();
            }
        }
    }

}
