/*
 * Defines the request that sets an error cursor (command -126) and the layout of an error entry, a
 * 6-byte head followed by 16 data bytes. It also lists the ErrorCode kinds.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.protocol.BitField;
import com.pridarix.ble.common.protocol.ProtocolMeta;

public class ErrorReport {
    public static final int MAX_ERROR_CONTEXT = 4;
    public static final int ERROR_PAYLOAD_SIZE = 16;

    public enum ErrorCode {
        Invalid,
        HardFault,
        DoubleFault,
        DbgPrintReentered,
        HardwareWatchDog,
        SoftwareWatchDog,
        Storage,
        Radio,
        Assert,
        Accelerometer,
    }

    public static class SetErrorCursor extends BtleLink.Request {
        public @BitField(offset=4,swap=true) int cursorOffset;
        public @BitField(offset=8)           byte cursorType;

        public SetErrorCursor(int offset, byte type) {
            super(SetErrorCursor.class,(byte) -126);
            // 5 is the 4-byte cursorOffset at offset 4 plus the cursorType byte at offset 8, so
            // serialize builds a 9-byte frame.
            length = 5;
            cursorOffset=offset;
            cursorType=  type;
        }
    }

    public static class ErrorPayload extends ProtocolMeta {
        public @BitField(offset=0,swap=true) short errorCode;
        public @BitField(offset=2,swap=true) short errorLine;
        public @BitField(offset=4) byte errorType;
        public @BitField(offset=5) byte errorFlags;
        /**
         * len fixes errorData at 16 bytes, which makes a full entry 22 bytes.
         */
        public @BitField(offset=6,len=ERROR_PAYLOAD_SIZE) byte[] errorData;

        public ErrorPayload() {
            super(ErrorPayload.class);
        }
    }
}
