/*
 * Declares the abstract transport a band is reached through. Implementations report their
 * transport type and status, send commands, requests, stream, pair and byte-transfer operations,
 * and connect or release the link. All the operations except getTransportType and release report
 * their outcome as an ErrorCode.
 */
package com.telnonex.synchromesh;

import galmerio.ErrorCode;
import galmerio.Record;
import galmerio.ValueCarrier;
import galmerio.ValueHolder;

import java.nio.ByteBuffer;

public abstract class DeviceLink {
    public abstract DeviceLink.TransportType getTransportType();

    public abstract ErrorCode getStatus();

    public abstract ErrorCode sendCommand(int ref, Object... args);

    public abstract ErrorCode sendRequest(int ref, ValueHolder valueHolder);

    public abstract ErrorCode openStream(Record stream, Record[] items, int ref);

    public abstract ErrorCode sendPair(int ref, int option);

    public abstract ErrorCode transfer(ByteBuffer dst, byte[] record, ValueHolder item, int count);

    public abstract ErrorCode connect();

    public abstract void release();

    /**
     * Each transport kind carries a fixed int that value() returns for ValueCarrier; for example,
     * Wireless.value() is 3 and Null.value() is 0.
     */
    public enum TransportType implements ValueCarrier {
        Null(0),
        Modem(1),
        USBHid(2),
        Wireless(3),
        Local(4);

        private static DeviceLink.TransportType[] valueCache = null;
        private final int code;

        TransportType(final int i) {
            this.code = i;
        }

        @Override
        public int value() {
            return this.code;
        }
    }
}
