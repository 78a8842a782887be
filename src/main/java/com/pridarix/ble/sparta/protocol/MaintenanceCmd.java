/*
 * Builds the device-reset request: the chosen DeviceResetType supplies a 32-bit code written at
 * offset 4 with swap = true, sent under command byte -116 (0x8C) with length 4 for that code; a
 * null type throws NullPointerException in the constructor.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.protocol.BitField;

public class MaintenanceCmd {
    public static class ResetDeviceRequest extends BtleLink.Request {
        @BitField(offset = 4, swap = true)
        public int code;

        public ResetDeviceRequest(DeviceResetType deviceResetType) {
            super(ResetDeviceRequest.class, (byte) -116);
            this.length = 4;
            this.code = deviceResetType.getCode();
        }
    }

    public enum DeviceResetType {
        SOFT(0xf82dba08), HARD(0x6b624bd5), HARD_PARK(0xe1c070e4);

        private int code;

        DeviceResetType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

}
