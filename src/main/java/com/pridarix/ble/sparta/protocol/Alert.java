/*
 * Builds the command 64 request carrying a one-byte alert code and lists the codes 0 to 5 as
 * AlertType. It also lays out the battery reply that BtleLink.Response.create builds for command
 * -124.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.protocol.BitField;

public class Alert {

    public static class AlertCommand extends BtleLink.Request {
        @BitField(offset=BtleLink.Header.HEADER_SIZE) public byte alertType;

        public AlertCommand(int alertType) {
            super(AlertCommand.class, (byte) 64);
            // The payload is the single alertType byte, so serialize emits a 5-byte frame. Values
            // from AlertType.getCode() fit after the 8-bit mask.
            this.length = 1;
            this.alertType = (byte)(alertType & 0xff);
        }
    }

    public enum AlertType {
        BAND_ALERT_CELEBRATION(0),
        BAND_ALERT_MINI_CELEBRATION(1),
        BAND_ALERT_NUDGE(2),
        BAND_ALERT_NOTIFICATION(3),
        BAND_ALERT_LONG_BUZZ(4),
        BAND_ALERT_SHORT_BUZZ(5);

        private int code;

        AlertType(int alertId) {
            code = alertId;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Fields sit at frame offsets 4, 5 and 6 to 7.
     */
    public static class BatteryReading extends BtleLink.Response {
        @BitField(offset=BtleLink.Header.HEADER_SIZE) public byte level;
        @BitField(offset=BtleLink.Header.HEADER_SIZE+1) public byte state;
        @BitField(offset=BtleLink.Header.HEADER_SIZE+2,swap=true) public short voltage;

        public BatteryReading() { super(BatteryReading.class); }
    }
}
