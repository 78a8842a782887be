/*
 * Describes fixed byte layouts, decoded through ProtocolMeta, for the context that goes with each
 * kind of error. These cover an assert's line and file name, four fault words, watchdog details, a
 * storage state and offset, a radio state and error, and an accelerometer failure byte. The three
 * package-private enums list failure kinds for the Btle, accelerometer and storage groups.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.protocol.BitField;
import com.pridarix.ble.common.protocol.ProtocolMeta;

public class ErrorContext {

    enum BtleFailureType {
        Btle_CommandError,
        Btle_SleepingTooLong,
        Btle_NotAdvertising,
    }

    enum AccelerometerFailureType {
        Accel_InvalidRegisters,
        Accel_NoInterrupts,
    }

    enum StorageFailureType {
        HeaderInvalid,
        ComponentCorrupted,
    }

    public static class ErrorContextAssert extends ProtocolMeta {
        public @BitField(offset=0,swap=true) short assertLine;
        /**
         * A 2-byte line plus a 14-byte name make 16 bytes, the same as
         * ErrorReport.ERROR_PAYLOAD_SIZE.
         */
        public @BitField(offset=2,len=14) String assertFile;

        public ErrorContextAssert() {
            super(ErrorContextAssert.class);
        }
    }

    /**
     * Four 4-byte words at offsets 0, 4, 8 and 12, also 16 bytes in total.
     */
    public static class ErrorContextFault extends ProtocolMeta {
        public @BitField(offset=0,swap=true) int faultStatus;
        public @BitField(offset=4,swap=true) int faultAddress;
        public @BitField(offset=8,swap=true) int faultPc;
        public @BitField(offset=12,swap=true) int faultLr;

        public ErrorContextFault() {
            super(ErrorContextFault.class);
        }
    }

    /**
     * 12 bytes: two single bytes, a 2-byte timeout at offset 2, then two 4-byte words at offsets 4
     * and 8.
     */
    public static class ErrorContextWatchdog extends ProtocolMeta {
        public @BitField(offset=0) byte watchdogId;
        public @BitField(offset=1) byte watchdogFlags;
        public @BitField(offset=2,swap=true) short watchdogTimeout;
        public @BitField(offset=4,swap=true) int watchdogPc;
        public @BitField(offset=8,swap=true) int watchdogLr;

        public ErrorContextWatchdog() {
            super(ErrorContextWatchdog.class);
        }
    }

    public static class ErrorContextStorage extends ProtocolMeta {
        public @BitField(offset=0) byte storageState;
        /**
         * The 4-byte offset starts at odd offset 1, directly after the state byte, with no
         * padding.
         */
        public @BitField(offset=1,swap=true) int storageOffset;

        public ErrorContextStorage() {
            super(ErrorContextStorage.class);
        }
    }

    public static class ErrorContextRadio extends ProtocolMeta {
        public @BitField(offset=0) byte radioState;
        public @BitField(offset=1) byte radioError;

        public ErrorContextRadio() {
            super(ErrorContextRadio.class);
        }
    }

    public static class ErrorContextAccelerometer extends ProtocolMeta {
        public @BitField(offset=0) byte failureType;

        public ErrorContextAccelerometer() {
            super(ErrorContextAccelerometer.class);
        }
    }
}
