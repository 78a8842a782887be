/*
 * Defines the heart-rate messages carried over BtleLink: a request that sends one mode byte, a
 * response reporting an active flag, mode and timestamp, and a notification with status, rate,
 * confidence, sequence and timestamp. Payload fields are placed by @BitField offsets starting at
 * 4, with the 4-byte timestamps marked swap = true. The getters widen the signed byte fields to
 * 0..255 with & 0xff.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.protocol.BitField;

public class Heartrate {
    public static final class HeartRateQueryOption {
        public static byte QUERY_OPTION_0 = 0;
        public static byte QUERY_OPTION_1 = 1;
        public static byte QUERY_OPTION_2 = 2;
    }

    public static final class HeartRateStatus {
        public static final byte STATUS_0 = 0;
        public static final byte STATUS_1 = 1;
        public static final byte STATUS_2 = 2;
        public static final byte STATUS_3 = 3;
        public static final byte STATUS_4 = 4;
    }

    public static class HeartRateRequest extends BtleLink.Request {
        @BitField(offset = 4)
        public byte mode;

        public HeartRateRequest(byte mode) {
            // (byte) -60 is 0xC4, the same value as LemondLink.SettingsCommand.SETTINGS_4; length
            // 1 covers only the mode byte at offset 4.
            super(HeartRateRequest.class, (byte) -60);
            this.length = 1;
            this.mode = mode;
        }
    }

    public static class HeartRateResponse extends BtleLink.Response {
        @BitField(offset = 4)
        public byte active;
        @BitField(offset = 5)
        public byte mode;
        @BitField(offset = 6, swap = true)
        public int timestamp;

        public HeartRateResponse() {
            super(HeartRateResponse.class);
        }

        public boolean isActive() {
            // Only exactly 1 reads as active; 0, 2 or any other byte gives false.
            return (active == 1);
        }

        public int getMode() {
            // Masking undoes sign extension, so a stored byte of -56 returns 200.
            return mode & 0xff;
        }

        public long getTimestamp() {
            return timestamp & ~0;
        }
    }

    public static class HeartRateNotification extends BtleLink.Response {
        @BitField(offset = 4)
        public byte status3;
        @BitField(offset = 5)
        public byte heartRate;
        @BitField(offset = 6)
        public byte confidence;
        @BitField(offset = 7)
        public byte sequence2;
        @BitField(offset = 8, swap = true)
        public int timestamp;

        public HeartRateNotification() {
            super(HeartRateNotification.class);
        }

        public int getStatus() {
            return status3 & 0xff;
        }

        public int getHeartRate() {
            // Rates of 128 or more arrive as negative bytes, e.g. -106, and come back as 150.
            return heartRate & 0xff;
        }

        public int getConfidence() {
            return confidence & 0xff;
        }

        public int getSequence() {
            return sequence2 & 0xff;
        }

        public long getTimestamp() {
            return timestamp & ~0;
        }
    }
}
